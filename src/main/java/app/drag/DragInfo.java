package app.drag;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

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

    /** The label shown; saving an item with no tag stores this label in column 8. */
    public String getLabel() {
        return label;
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

    /** The label shown (WallpaperSet's name for it). */
    public String getCurrentLabel() {
        return label;
    }

    public void setCurrentLabel(String currentLabel) {
        this.label = currentLabel;
    }
}
