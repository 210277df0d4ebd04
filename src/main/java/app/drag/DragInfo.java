package app.drag;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import app.dragdrop.AppSettings;

/**
 * One row of drag_drop_table: an app, shortcut, folder or widget placed on a page (pageId >= 0)
 * or in the dock (pageId -1), in columns 0 id, 1 pageid, 2 x, 3 y, 4 spanx, 5 spany, 6 pname,
 * 7 cname, 8 label (the entry's tag), 9 current_icon, 10 icon, 11 intent, 12 widgetid.
 */
public class DragInfo {
    private int id;
    private int pageId;
    private int x;
    private int y;
    private int spanX = 1;
    private int spanY = 1;
    private String packageName;
    private String className;
    private String tag;
    private String label;
    private byte[] currentIcon;
    private byte[] icon;
    private String intentUri;
    private int widgetId;
    private Drawable drawable;
    private Bitmap bitmap;
    private int prevX;
    private int prevY;
    private int homeX;
    private int homeY;
    private Intent intent;
    private View view;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPageId() {
        return pageId;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getSpanX() {
        return spanX;
    }

    public void setSpanX(int spanX) {
        this.spanX = spanX;
    }

    public int getSpanY() {
        return spanY;
    }

    public void setSpanY(int spanY) {
        this.spanY = spanY;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    /** Column 8: the drawer tag for an entry that follows its app's label, else its own label. */
    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * The label shown: the user's own label when column 8 holds one (not the drawer tag), else the
     * label found for the item. Saving an item with no tag stores this label in column 8.
     */
    public String getLabel() {
        boolean ownLabel = tag != null && !tag.isEmpty() && !tag.equals(AppSettings.INSTANCE.getDrawerTag());
        return ownLabel ? tag : label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /** Column 9: the user's own icon, which wins over the app's. */
    public byte[] getIconBytes() {
        return currentIcon;
    }

    public void setIconBytes(byte[] iconBytes) {
        this.currentIcon = iconBytes;
    }

    /** Column 10: the icon of the item's source, such as a shortcut's own icon. */
    public byte[] getIcon() {
        return icon;
    }

    public void setIcon(byte[] icon) {
        this.icon = icon;
    }

    /** The icon shown, decoded or looked up when the item is loaded. */
    public void setIcon(Drawable drawable) {
        this.drawable = drawable;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    /** Column 11: the shortcut's intent as a URI, or an extra string. */
    public String getIntentUri() {
        return intentUri;
    }

    public void setIntentUri(String intentUri) {
        this.intentUri = intentUri;
    }

    public void setExtras(String extras) {
        this.intentUri = extras;
    }

    public int getWidgetId() {
        return widgetId;
    }

    public void setWidgetId(int widgetId) {
        this.widgetId = widgetId;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    // The names the page, dock, drag and resize code give the same values.

    /** The cell the item was in before the current move. */
    public int getPrevX() {
        return prevX;
    }

    public void setPrevX(int prevX) {
        this.prevX = prevX;
    }

    public int getPrevY() {
        return prevY;
    }

    public void setPrevY(int prevY) {
        this.prevY = prevY;
    }

    /** The stored cell, where the item goes back to when a move is refused. */
    public int getHomeX() {
        return homeX;
    }

    public void setHomeX(int homeX) {
        this.homeX = homeX;
    }

    public int getHomeY() {
        return homeY;
    }

    public void setHomeY(int homeY) {
        this.homeY = homeY;
    }

    public int getColumn() {
        return x;
    }

    public void setColumn(int column) {
        x = column;
    }

    public int getRow() {
        return y;
    }

    public void setRow(int row) {
        y = row;
    }

    public int getCellX() {
        return x;
    }

    public void setCellX(int cellX) {
        x = cellX;
    }

    public int getCellY() {
        return y;
    }

    public void setCellY(int cellY) {
        y = cellY;
    }

    /** Where a move sends the view: the item's current cell. */
    public int getTargetColumn() {
        return x;
    }

    public int getTargetRow() {
        return y;
    }

    public int getOriginColumn() {
        return homeX;
    }

    public void setOriginColumn(int column) {
        homeX = column;
    }

    public int getOriginRow() {
        return homeY;
    }

    public void setOriginRow(int row) {
        homeY = row;
    }

    public void setSavedCellX(int cellX) {
        homeX = cellX;
    }

    public void setSavedCellY(int cellY) {
        homeY = cellY;
    }

    public int getLastColumn() {
        return prevX;
    }

    public void setLastColumn(int column) {
        prevX = column;
    }

    public int getLastRow() {
        return prevY;
    }

    public void setLastRow(int row) {
        prevY = row;
    }

    public void setLastCellX(int cellX) {
        prevX = cellX;
    }

    public void setLastCellY(int cellY) {
        prevY = cellY;
    }

    public int getPage() {
        return pageId;
    }

    public int getWidth() {
        return spanX;
    }

    public int getHeight() {
        return spanY;
    }

    /** Column 8 as the page loader reads it. */
    public String getAction() {
        return tag;
    }

    public void setAction(String action) {
        tag = action;
    }

    public byte[] getIconBlob() {
        return icon;
    }

    public void setIconBlob(byte[] iconBlob) {
        icon = iconBlob;
    }

    public String getExtra() {
        return intentUri;
    }

    public void setExtra(String extra) {
        intentUri = extra;
    }

    /** The app's own name, the fallback for an empty label. */
    public String getName() {
        return tag != null && !tag.startsWith("[") ? tag : label;
    }

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    // The dock's call forms.

    public String title() {
        return getLabel();
    }

    public void setTitle(String title) {
        label = title;
    }

    public String packageLabel() {
        return getName();
    }

    public String packageName() {
        return packageName;
    }

    public String className() {
        return className;
    }

    public Drawable icon() {
        return drawable;
    }

    public int row() {
        return y;
    }

    public int column() {
        return x;
    }

    public int currentRow() {
        return y;
    }

    public int currentColumn() {
        return x;
    }

    public int spanX() {
        return spanX;
    }

    public int spanY() {
        return spanY;
    }

    public View view() {
        return view;
    }

    public void setStartColumn(int column) {
        homeX = column;
    }

    public void setStartRow(int row) {
        homeY = row;
    }

    public void setPrevColumn(int column) {
        prevX = column;
    }

    public void setPrevRow(int row) {
        prevY = row;
    }

    public String iconRes() {
        return tag;
    }

    public void setIconRes(String iconRes) {
        tag = iconRes;
    }

    public byte[] iconBytes() {
        return currentIcon;
    }

    public String intentUri() {
        return intentUri;
    }

    public int widgetId() {
        return widgetId;
    }

    private int itemType;
    private int container;
    private String iconPackage;

    /** The kind of item a request made (1 for a shortcut); not stored. */
    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    /** Where a request puts the item (1 for the pages); not stored. */
    public int getContainer() {
        return container;
    }

    public void setContainer(int container) {
        this.container = container;
    }

    /** The package whose resource the icon came from, if any; not stored. */
    public String getIconPackage() {
        return iconPackage;
    }

    public void setIconPackage(String iconPackage) {
        this.iconPackage = iconPackage;
    }

    /** The title is the label shown. */
    public String getTitle() {
        return label;
    }

    /** Column 9 (iconBytes) under the name the backup calls. */
    public void setCurrentIcon(byte[] currentIcon) {
        this.currentIcon = currentIcon;
    }

    /** Column 11 (intentUri) under the name the backup calls. */
    public void setIntent(String intentUri) {
        this.intentUri = intentUri;
    }

    /** The label shown (WallpaperSet's name for it). */
    public String getCurrentLabel() {
        return label;
    }

    public void setCurrentLabel(String currentLabel) {
        this.label = currentLabel;
    }
}
