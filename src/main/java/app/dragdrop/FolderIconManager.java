/*
 * Builds folder preview icons and caches them in AppSettings' secondary folder list, keyed by
 * label. getFolder first returns a cached entry with that label. Next it tries a stored custom
 * image on the folder's own row (pname equals the folder name). Otherwise buildFolderFromDb reads
 * the folder's member rows (pageid equals the folder name), collects up to grid-size drawables and
 * draws them onto a scaled placeholder through composeFolderBitmap. Nested folders recurse through
 * getFolder and share the cache. removeFolder evicts an entry so that the next getFolder call
 * rebuilds it.
 */
package app.dragdrop;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import g.app.gl.al.setup.AppDatabaseHolder.AppDatabase;
import g.app.gl.al.setup.CalendarIconResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import kotlin.text.StringsKt;

/**
 * Composes folder previews and manages cached folders.
 */
public final class FolderIconManager {

    /**
     * Returns a folder labelled pageId whose selected flag is set if any member reports selected.
     * When no member yields an image, the folder's rows are deleted and a folder with a null icon
     * is returned. pageId must be non-null.
     */
    private AppSettings.FolderIcon buildFolderFromDb(String pageId, Context context, boolean isPageItem) {
        ArrayList<Drawable> bitmaps = new ArrayList<>();
        AppSettings.FolderIcon folder;
        boolean isSelected = false;
        AppDetail item;

        if (pageId == null) {
            throw new NullPointerException();
        }
        // Column indices below rely on this order: 0 id, 1 pname, 2 cname, 3 current_icon, 4 icon,
        // 5 label; ordering by x keeps preview order matching the layout.
        Cursor cursor = AppDatabase.INSTANCE.getDatabase().rawQuery(
                "SELECT id,pname,cname,current_icon,icon,label FROM drag_drop_table WHERE pageid=?"
                        + " ORDER BY x ASC",
                new String[]{pageId});

        // A folder with no member rows counts as empty: its own row, its folder-table entry and
        // its cache are removed, and a null-icon result follows.
        if (cursor.getCount() <= 0) {
            cursor.close();
            AppDatabase.INSTANCE.getDatabase().execSQL("DELETE FROM drag_drop_table WHERE pname=?", new Object[]{pageId});
            AppDatabase.INSTANCE.getDatabase().execSQL("DELETE FROM drag_drop_folder_table WHERE id=?", new Object[]{pageId});
            CacheCleaner.INSTANCE.clear(pageId);
            folder = new AppSettings.FolderIcon();
        } else {
            while (cursor.moveToNext()) {
                // Stops once grid-size drawables are collected; with a grid size of 4 at most four
                // appear. Rows skipped or deleted below take no slot.
                if (bitmaps.size() == AppSettings.INSTANCE.getGridSize()) {
                    break;
                }
                item = new AppDetail();
                item.setId(cursor.getInt(0));
                // The package name comes from column 2 (cname) and the class name from column 1
                // (pname); for folder entries the class name is used as the nested folder's name.
                item.setPackageName(cursor.getString(2));
                item.setClassName(cursor.getString(1));

                if (Objects.equals(item.getPackageName(), AppSettings.INSTANCE.getFolderPackage())) {
                    // A folder listing itself is skipped, which prevents endless recursion through
                    // getFolder.
                    if (Objects.equals(item.getClassName(), pageId)) {
                        continue;
                    }
                    AppSettings.FolderIcon folderIcon = getFolder(item.getClassName(), context, isPageItem);
                    if (folderIcon.getIcon() != null) {
                        bitmaps.add(folderIcon.getIcon());
                        if (folderIcon.isSelected()) {
                            isSelected = true;
                        }
                    }
                } else {
                    AppDetail itemToAdd;
                    // Items whose package starts with the plus marker (case-sensitive) use only
                    // stored images: current_icon if non-empty, otherwise the icon column.
                    boolean isOverLay = StringsKt.startsWith(item.getPackageName(), AppSettings.INSTANCE.getPlusMarker(), false);
                    item.setCurrentIcon(cursor.getBlob(3));
                    if (isOverLay) {
                        if (item.getCurrentIcon() != null && item.getCurrentIcon().length != 0) {
                            item.setCurrentIcon(item.getCurrentIcon());
                        } else {
                            item.setCurrentIcon(cursor.getBlob(4));
                        }
                        Drawable bitmapDrawable = decodeIcon(item.getCurrentIcon(), context);
                        if (bitmapDrawable != null) {
                            bitmaps.add(bitmapDrawable);
                        } else {
                            // A stored image that cannot be decoded removes the item's row, and
                            // the preview gets no slot for it; the int id is concatenated into the
                            // SQL.
                            AppDatabase.INSTANCE.getDatabase().execSQL("DELETE FROM drag_drop_table WHERE id=" + item.getId());
                        }
                    } else {
                        // A regular item without a custom icon is looked up among page items when
                        // isPageItem is set, otherwise among apps; if it is not found, the default
                        // android icon is used.
                        if (item.getCurrentIcon() == null || item.getCurrentIcon().length == 0) {
                            if (isPageItem) {
                                itemToAdd = HomeActivity.helper.findItemInPage(item.getClassName(), item.getPackageName());
                            } else {
                                itemToAdd = HomeActivity.helper.findItem(item.getClassName(), item.getPackageName());
                            }

                            if (itemToAdd != null) {
                                if (itemToAdd.isSelected()) {
                                    isSelected = true;
                                }
                                // mutate() keeps this drawable's state from being shared with
                                // other drawables loaded from the same resource.
                                bitmaps.add(itemToAdd.getIcon().mutate());
                            } else {
                                bitmaps.add(new CalendarIconResolver(context).getIcon(R.drawable.android_icon).mutate());
                            }
                        } else {
                            Drawable bitmapDrawable = decodeIcon(item.getCurrentIcon(), context);
                            if (bitmapDrawable != null) {
                                bitmaps.add(bitmapDrawable);
                            } else {
                                AppDatabase.INSTANCE.getDatabase().execSQL("DELETE FROM drag_drop_table WHERE id=" + item.getId());
                            }
                        }
                    }
                }
            }
            cursor.close();

            // On success the folder is cached. If composing throws, the stock folder icon is used
            // and nothing is cached, so a later call composes again.
            if (!bitmaps.isEmpty()) {
                try {
                    folder = new AppSettings.FolderIcon();
                    folder.setIcon(new BitmapDrawable(context.getResources(), composeFolderBitmap(bitmaps)));
                    folder.setLabel(pageId);
                    folder.setSelected(isSelected);
                    AppSettings.INSTANCE.getSecondaryFolderIcons().add(folder);
                } catch (Exception e2) {
                    folder = new AppSettings.FolderIcon();
                    folder.setIcon(CalendarIconResolver.IconResolver.resolve(context, R.drawable.augl_folder));
                    folder.setLabel(pageId);
                    folder.setSelected(isSelected);
                }
                return folder;
            }
            // Rows existed but none yielded an image: member rows, the folder's own row and its
            // folder-table entry are deleted, and its cache is cleared.
            AppDatabase.INSTANCE.getDatabase().execSQL("DELETE FROM drag_drop_table WHERE pageid=?", new Object[]{pageId});
            AppDatabase.INSTANCE.getDatabase().execSQL("DELETE FROM drag_drop_table WHERE pname=?", new Object[]{pageId});
            AppDatabase.INSTANCE.getDatabase().execSQL("DELETE FROM drag_drop_folder_table WHERE id=?", new Object[]{pageId});
            CacheCleaner.INSTANCE.clear(pageId);
            folder = new AppSettings.FolderIcon();
        }
        // Both empty paths end here with a null icon and an unselected state.
        folder.setIcon(null);
        folder.setLabel(pageId);
        folder.setSelected(false);

        return folder;
    }

    /**
     * Draws the icons in a two-column grid over a scaled copy of the placeholder icon.
     */
    private Bitmap composeFolderBitmap(List<? extends Drawable> icons) {
        // Rows are ceil(n/2) because there are two columns; 3 icons give 2 rows.
        int rows = icons.size() / 2;
        if (icons.size() % 2 != 0) {
            rows++;
        }

        Bitmap bitmap1 = AppSettings.INSTANCE.getPlaceholderIcon();
        // Each cell is half the placeholder. With a 96px placeholder, width is 48 and the canvas
        // is 48*2+24+5 = 125px, leaving room for a grid-size offset and 5px gaps.
        int width = bitmap1.getWidth() / 2;
        Bitmap bitmap2 = AppSettings.INSTANCE.getPlaceholderIcon();
        int height = bitmap2.getHeight() / 2;
        Bitmap bitmap;
        try {
            bitmap = Bitmap.createScaledBitmap(
                    AppSettings.INSTANCE.getPlaceholderIcon(),
                    width * 2 + width / 2 + 5,
                    height * 2 + height / 2 + 5,
                    false
            );
        } catch (OutOfMemoryError e) {
            // When memory runs out, the unmodified placeholder is returned in place of a composed
            // preview.
            return AppSettings.INSTANCE.getPlaceholderIcon();
        }

        Canvas canvas = new Canvas(bitmap);
        int index = 0;
        for (int row = 0; row < rows; row++) {
            int column = 0;
            // Fills at most two columns per row and stops at the last icon, so an odd count leaves
            // the final row with one icon.
            while (column <= 1 && icons.size() - 1 >= index) {
                canvas.save();
                Drawable drawable = icons.get(index);
                int intrinsicHeight = drawable.getIntrinsicHeight();
                int intrinsicWidth = drawable.getIntrinsicWidth();
                // With grid size 4 and width 48, column 0 sits at x=12 and column 1 at 48+12+5=65;
                // row 1 sits at y=65 in the same way. The row-0 expression equals the general one
                // with row set to 0.
                if (column != 0) {
                    canvas.translate(
                            (float) (width * column + width / AppSettings.INSTANCE.getGridSize() + 5 * column),
                            (float) (row == 0 ? height / AppSettings.INSTANCE.getGridSize() : height * row + height / AppSettings.INSTANCE.getGridSize() + 5 * row)
                    );
                } else if (row == 0) {
                    canvas.translate(
                            (float) (width / AppSettings.INSTANCE.getGridSize()),
                            (float) (height / AppSettings.INSTANCE.getGridSize())
                    );
                } else {
                    canvas.translate(
                            (float) (width / AppSettings.INSTANCE.getGridSize()),
                            (float) (height * row + height / AppSettings.INSTANCE.getGridSize() + 5 * row)
                    );
                }
                // Drawn at cell size, then the bounds are reset to the intrinsic size so shared
                // drawables are not left at cell size.
                drawable.setBounds(0, 0, width, height);
                drawable.draw(canvas);
                drawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
                // Restore undoes this cell's translate, so every cell is offset from the origin
                // and not from the previous cell.
                canvas.restore();
                index++;
                column++;
            }
        }

        return bitmap;
    }

    public final AppSettings.FolderIcon getFolder(String name, Context context, boolean isPageItem) {
        // composeFolderBitmap reads the placeholder, so a CacheInitializer is constructed for the
        // context when none is loaded.
        if (AppSettings.INSTANCE.getPlaceholderIcon() == null) {
            new CacheInitializer(context);
        }
        AppSettings.FolderIcon result;

        // A cache hit returns the same cached object, with its selected state as it was when
        // cached.
        for (AppSettings.FolderIcon folder : AppSettings.INSTANCE.getSecondaryFolderIcons()) {
            if (Objects.equals(folder.getLabel(), name)) {
                return folder;
            }
        }
        // String.valueOf turns a null name into "null". Only the first matching row is checked: a
        // non-empty blob that decodes is cached and used as-is, with no composing.
        Cursor cursor = AppDatabase.INSTANCE.getDatabase().rawQuery(
                "SELECT current_icon FROM drag_drop_table WHERE pname=?", new String[]{String.valueOf(name)});
        if (cursor.moveToNext()) {
            byte[] blob = cursor.getBlob(0);
            if (blob != null && blob.length != 0) {
                result = new AppSettings.FolderIcon();
                result.setLabel(name);
                result.setSelected(false);
                result.setIcon(decodeIcon(blob, context));
                if (result.getIcon() != null) {
                    cursor.close();
                    AppSettings.INSTANCE.getSecondaryFolderIcons().add(result);
                    return result;
                }
            }
        }
        cursor.close();

        // With no cache entry and no usable stored image, the preview is composed from member
        // rows.
        return buildFolderFromDb(name, context, isPageItem);
    }

    /** isPageItem as the Kotlin default had it (false): items are looked up among the apps. */
    public final AppSettings.FolderIcon getFolder(String name, Context context) {
        return getFolder(name, context, false);
    }

    /**
     * Names containing a dot return at once and leave the cache untouched. Otherwise only the
     * first entry with that label is removed.
     */
    public final void removeFolder(String name) {
        AppSettings.FolderIcon folderIcon = null;
        if (StringsKt.contains(name, ".", false)) {
            return;
        }
        for (AppSettings.FolderIcon folder : AppSettings.INSTANCE.getSecondaryFolderIcons()) {
            if (Objects.equals(folder.getLabel(), name)) {
                folderIcon = folder;
                break;
            }
        }
        if (folderIcon != null) {
            AppSettings.INSTANCE.getSecondaryFolderIcons().remove(folderIcon);
        }
    }

    /**
     * Returns null for null bytes, data that BitmapFactory cannot decode, or any exception;
     * callers treat null as unusable.
     */
    private Drawable decodeIcon(byte[] bytes, Context context) {
        if (bytes == null) {
            return null;
        }
        try {
            Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (decoded != null) {
                return new BitmapDrawable(context.getResources(), decoded);
            }
        } catch (Exception e) {
        }
        return null;
    }
}
