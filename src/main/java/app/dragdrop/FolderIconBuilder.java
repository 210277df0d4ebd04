/*
 * Builds and caches the preview icons shown for folders. getFolderIcon returns a FolderIcon cached
 * by label in AppSettings' folderIcons, else a custom picture from drawer_edit_table when the
 * folder has that enabled, else loadFolder's result. loadFolder reads the folder's apps in
 * position order, gathers up to gridSize icons (recursing into nested folders) and has
 * composeIcons draw them two per row onto a scaled copy of the placeholder bitmap. A folder with
 * no usable entries is deleted from the folder database and gets an icon-less FolderIcon.
 * folderIcons must be non-null before any call.
 */
package app.dragdrop;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import app.dragdrop.AppSettings.FolderIcon;
import app.drag.DragDropDao;
import g.app.gl.al.setup.AppDatabaseHolder.AppDatabase;
import g.app.gl.al.setup.CalendarIconResolver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class FolderIconBuilder {
    /**
     * Returns a FolderIcon labelled with the id; selected becomes true if any included app or
     * nested folder is selected, and the icon is null whenever the folder was removed.
     */
    private final FolderIcon loadFolder(String id, Context context) {

        ArrayList icons = new ArrayList();
        if (id == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        // Column 1 is read as the class name and column 2 as the package name below, so the query
        // relies on that column order.
        Cursor cursor = AppDatabase.Companion.getFolderDatabase().rawQuery("SELECT * FROM folderapps WHERE id=? ORDER BY position ASC", new String[]{id});
        Intrinsics.checkNotNullExpressionValue(cursor, "e");
        int count = cursor.getCount();
        boolean selected = false;
        // An empty folder is removed at once: rows whose pname is its id, its own folder row and
        // its cache entry.
        if (count <= 0) {
            cursor.close();
            AppDatabase.Companion.getFolderDatabase().execSQL("DELETE FROM folderapps WHERE pname=?", new Object[]{id});
            AppDatabase.Companion.getFolderDatabase().execSQL("DELETE FROM folder WHERE id=?", new Object[]{id});
            CacheCleaner.INSTANCE.clear(id);
            FolderIcon folderIcon = new FolderIcon();
            folderIcon.setIcon(null);
            folderIcon.setLabel(id);
            folderIcon.setSelected(selected);
            return folderIcon;
        }
        // Stops after gridSize icons (4 by default); skipped self-references and nested folders
        // without an icon do not count toward that limit.
        while (cursor.moveToNext() && icons.size() != AppSettings.INSTANCE.getGridSize()) {
            AppDetail entry = new AppDetail();
            entry.setClassName(cursor.getString(1));
            entry.setPackageName(cursor.getString(2));
            String entryPackage = entry.getPackageName();
            if (Intrinsics.areEqual(entryPackage, AppSettings.INSTANCE.getFolderPackage())) {
                // Nested folder: reuse its preview icon, skipping a reference to itself.
                if (!Intrinsics.areEqual(entry.getClassName(), id)) {
                    // Going through getFolderIcon reuses a cached preview of the nested folder or
                    // builds and caches one; its selected flag carries up to this folder.
                    FolderIcon subFolderIcon = getFolderIcon(entry.getClassName(), context);
                    if (subFolderIcon != null && subFolderIcon.getIcon() != null) {
                        icons.add(subFolderIcon.getIcon());
                        if (subFolderIcon.isSelected()) {
                            selected = true;
                        }
                    }
                }
            } else {
                try {
                    Drawable drawable = null;
                    HomeActivity.Companion companion = HomeActivity.Companion;
                    String component = entry.getClassName();
                    if (component != null) {
                        String packageName = entry.getPackageName();
                        if (packageName == null) {
                            Intrinsics.throwNpe();
                            throw null;
                        }
                        // An app that is no longer found still takes a slot, filled with the
                        // default Android icon, instead of being skipped.
                        AppDetail foundApp = companion.findApp(component, packageName);
                        if (foundApp != null) {
                            if (foundApp.isSelected()) {
                                selected = true;
                            }
                            Drawable icon = foundApp.getIcon();
                            if (icon != null) {
                                // mutate() keeps later changes to this drawable's state from
                                // reaching other drawables made from the same resource.
                                drawable = icon.mutate();
                            } else {
                                Intrinsics.throwNpe();
                                throw null;
                            }
                        } else {
                            drawable = new CalendarIconResolver(context).loadIcon(R.drawable.android_icon).mutate();
                        }
                        icons.add(drawable);
                    } else {
                        Intrinsics.throwNpe();
                        throw null;
                    }
                } catch (Exception e2) {
                    // A failure for one entry, such as a missing package name or app icon, is
                    // logged, the rows whose pname is that entry's class name are deleted, and the
                    // loop goes on to the next row.
                    ErrorLogger.INSTANCE.logException(e2);
                    AppDatabase.Companion.getFolderDatabase().execSQL("DELETE FROM folderapps WHERE pname=?", new Object[]{entry.getClassName()});
                }
            }
        }
        cursor.close();
        if (!icons.isEmpty()) {
            FolderIcon folderIcon2;
            try {
                folderIcon2 = new FolderIcon();
                // Only a composed preview is added to the shared cache.
                folderIcon2.setIcon(new BitmapDrawable(context.getResources(), composeIcons(icons)));
                folderIcon2.setLabel(id);
                folderIcon2.setSelected(selected);
                List<FolderIcon> folderIcons = AppSettings.INSTANCE.getFolderIcons();
                if (folderIcons != null) {
                    folderIcons.add(folderIcon2);
                    return folderIcon2;
                }
                Intrinsics.throwNpe();
                throw null;
            } catch (Exception exception) {
                // Reached if composing or caching throws: returns a generic folder drawable
                // without caching it, so the next request rebuilds the preview.
                folderIcon2 = new FolderIcon();
                folderIcon2.setIcon(CalendarIconResolver.IconResolver.getDrawable(context, R.drawable.augl_folder));
                folderIcon2.setLabel(id);
                folderIcon2.setSelected(selected);
                return folderIcon2;
            }
        } else {
            // Rows existed but none yielded an icon, so the folder is removed completely,
            // including its own member rows.
            AppDatabase.Companion.getFolderDatabase().execSQL("DELETE FROM folderapps WHERE id=?", new Object[]{id});
            AppDatabase.Companion.getFolderDatabase().execSQL("DELETE FROM folderapps WHERE pname=?", new Object[]{id});
            AppDatabase.Companion.getFolderDatabase().execSQL("DELETE FROM folder WHERE id=?", new Object[]{id});
            CacheCleaner.INSTANCE.clear(id);
            FolderIcon folderIcon4 = new FolderIcon();
            folderIcon4.setIcon(null);
            folderIcon4.setLabel(id);
            folderIcon4.setSelected(selected);
            return folderIcon4;
        }
    }

    // Draws the icons two per row, each at half the placeholder size, onto an enlarged placeholder bitmap.
    private final Bitmap composeIcons(List<? extends Drawable> list) {
        // Throws a NullPointerException when no placeholder bitmap is set; getFolderIcon tries to
        // create one before loadFolder runs.
        Bitmap result;
        Bitmap bitmap = AppSettings.INSTANCE.getPlaceholderIcon();
        if (bitmap == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        int width = bitmap.getWidth() / 2;
        Bitmap bitmap2 = AppSettings.INSTANCE.getPlaceholderIcon();
        if (bitmap2 != null) {
            int height = bitmap2.getHeight() / 2;
            try {
                Bitmap placeholder = AppSettings.INSTANCE.getPlaceholderIcon();
                if (placeholder != null) {
                    // The canvas is 2.5 cells plus 5 px each way: with a 96 px square placeholder,
                    // width = 48 and the result is 48*2 + 24 + 5 = 125 px per side.
                    result = Bitmap.createScaledBitmap(placeholder, (width * 2) + (width / 2) + 5, (height * 2) + (height / 2) + 5, false);
                } else {
                    Intrinsics.throwNpe();
                    throw null;
                }
            } catch (OutOfMemoryError error) {
                Bitmap placeholder = AppSettings.INSTANCE.getPlaceholderIcon();
                if (placeholder != null) {
                    return placeholder;
                }
                Intrinsics.throwNpe();
                throw null;
            }
            Intrinsics.checkNotNullExpressionValue(result, "Bitmap.createScaledBitma\u2026 height / 2 + gap, false)");
            Canvas canvas = new Canvas(result);
            if (list != null) {
                int size = list.size();
                // Rows round up: 3 icons give 2 rows, the second holding one icon.
                int rows = size / 2;
                if (size % 2 != 0) {
                    ++rows;
                }
                int index = 0;
                for (int row = 0; row < rows; row++) {
                    int column = 0;
                    while (column <= 1 && size - 1 >= index) {
                        canvas.save();
                        Drawable drawable = list.get(index);
                        int intrinsicHeight = drawable.getIntrinsicHeight();
                        int intrinsicWidth = drawable.getIntrinsicWidth();
                        if (column == 0) {
                            if (row == 0) {
                                // A cell starts column*(width+5) + width/gridSize across and
                                // row*(height+5) + height/gridSize down; with 48 px cells and
                                // gridSize 4, the second icon lands at (65, 12) and the third at
                                // (12, 65).
                                canvas.translate((float) (width / AppSettings.INSTANCE.getGridSize()), (float) (height / AppSettings.INSTANCE.getGridSize()));
                            } else {
                                canvas.translate((float) (width / AppSettings.INSTANCE.getGridSize()), (float) ((height * row) + (height / AppSettings.INSTANCE.getGridSize()) + (row * 5)));
                            }
                        } else if (row == 0) {
                            canvas.translate((float) ((width * column) + (width / AppSettings.INSTANCE.getGridSize()) + (column * 5)), (float) (height / AppSettings.INSTANCE.getGridSize()));
                        } else {
                            canvas.translate((float) ((width * column) + (width / AppSettings.INSTANCE.getGridSize()) + (column * 5)), (float) ((height * row) + (height / AppSettings.INSTANCE.getGridSize()) + (row * 5)));
                        }
                        // Bounds are set to the cell size for drawing, then reset to the intrinsic
                        // size, so the drawable is left at its natural size; save and restore undo
                        // the translate.
                        drawable.setBounds(0, 0, width, height);
                        drawable.draw(canvas);
                        drawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
                        canvas.restore();
                        index++;
                        column++;
                    }
                }
                return result;
            }
            Intrinsics.throwNpe();
            throw null;
        }
        Intrinsics.throwNpe();
        throw null;
    }

    /**
     * Returns null when the bytes do not decode as an image or decoding throws; a null array also
     * gives null, as reading its length throws inside the try.
     */
    private final Drawable decodeIcon(Context context, byte[] bArr) {
        Bitmap decodeByteArray;
        Drawable drawable = null;
        try {
            decodeByteArray = BitmapFactory.decodeByteArray(bArr, 0, bArr.length);
        } catch (Exception unused) {
            decodeByteArray = null;
        }
        if (decodeByteArray != null) {
            drawable = new BitmapDrawable(context.getResources(), decodeByteArray);
        }
        return drawable;
    }

    /**
     * Ids containing a dot are ignored; otherwise only the first cached FolderIcon with that label
     * is dropped, so the next getFolderIcon call rebuilds it.
     */
    public final void removeFolder(String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        if (!StringsKt.contains(id, ".", false)) {
            List<FolderIcon> folderIcons = AppSettings.INSTANCE.getFolderIcons();
            if (folderIcons != null) {
                Iterator<FolderIcon> it = folderIcons.iterator();
                while (true) {
                    if (it.hasNext()) {
                        FolderIcon next = it.next();
                        if (Intrinsics.areEqual(next.getLabel(), id)) {
                            FolderIcon folderIconToRemove = next;
                            if (folderIconToRemove != null) {
                                List<FolderIcon> folderIcons2 = AppSettings.INSTANCE.getFolderIcons();
                                if (folderIcons2 != null) {
                                    folderIcons2.remove(folderIconToRemove);
                                    return;
                                }
                                Intrinsics.throwNpe();
                                throw null;
                            }
                            return;
                        }
                    } else {
                        break;
                    }
                }
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
    }

    /**
     * Returns null for a null id; otherwise the cache is checked first, then a stored custom
     * picture, then a rebuild from the folder's apps.
     */
    public final FolderIcon getFolderIcon(String id, Context context) {
        Cursor cursor;
        Intrinsics.checkNotNullParameter(context, "context");
        FolderIcon folderIcon = null;
        if (id == null) {
            return null;
        }
        // A CacheInitializer is constructed while no placeholder bitmap is set, because
        // composeIcons throws if it is still null.
        if (AppSettings.INSTANCE.getPlaceholderIcon() == null) {
            new CacheInitializer(context);
        }
        List<FolderIcon> folderIconList = AppSettings.INSTANCE.getFolderIcons();
        if (folderIconList != null) {
            Iterator it = folderIconList.iterator();
            while (true) {
                if (it.hasNext()) {
                    FolderIcon folderIcon2 = (FolderIcon) it.next();
                    if (Intrinsics.areEqual(folderIcon2.getLabel(), id)) {
                        folderIcon = folderIcon2;
                        break;
                    }
                } else {
                    break;
                }
            }
            FolderIcon folderIcon3 = folderIcon;
            if (folderIcon3 != null) {
                return folderIcon3;
            }
            // The custom picture is the blob in column 2 of the row matching the id and
            // folderPackage; it is never marked selected, and an empty or undecodable blob falls
            // through to a rebuild.
            if (DragDropDao.INSTANCE.isDiyEnabled(id)) {
                cursor = AppDatabase.Companion.getDrawerEditDatabase().rawQuery("SELECT * FROM drawer_edit_table WHERE pname=? AND cname=?", new String[]{id, AppSettings.INSTANCE.getFolderPackage()});
                if (cursor.moveToNext()) {
                    byte[] blob = cursor.getBlob(2);
                    if (blob != null) {
                        if (!(blob.length == 0)) {
                            FolderIcon folderIcon4 = new FolderIcon();
                            folderIcon4.setLabel(id);
                            folderIcon4.setSelected(false);
                            folderIcon4.setIcon(decodeIcon(context, blob));
                            Drawable icon = folderIcon4.getIcon();
                            if (icon != null) {
                                List<FolderIcon> folderIcons = AppSettings.INSTANCE.getFolderIcons();
                                if (folderIcons != null) {
                                    folderIcons.add(folderIcon4);
                                    cursor.close();
                                    return folderIcon4;
                                }
                                Intrinsics.throwNpe();
                                throw null;
                            }
                        }
                    }
                }
                // Closes the cursor on every path that does not return a custom picture.
                cursor.close();
            }
            return loadFolder(id, context);
        }
        Intrinsics.throwNpe();
        throw null;
    }
}
