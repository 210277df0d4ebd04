package app.dragdrop;

import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

/**
 * One app or launcher entry: an installed activity, or an item of a page, the dock or a folder.
 * The label is also read as name, display name or title; the icon also as drawable.
 */
public class AppDetail {
    private int id;
    private int pageId;
    private int position;
    private String packageName;
    private String className;
    private String label;
    private String displayName;
    private String title;
    private Drawable icon;
    private Drawable defaultIcon;
    private Drawable placeholderIcon;
    private Drawable badgedIcon;
    private Drawable calendarIcon;
    private byte[] currentIcon;
    private String iconPackage;
    private int iconArrayRes;
    private int dynamicResId;
    private boolean calendar;
    private boolean icCalendar;
    private boolean widget;
    private boolean shortcut;
    private boolean selected;
    private boolean dirty;
    private int state;
    private int defaultState;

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

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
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

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getName() {
        return label;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public Drawable getDefaultIcon() {
        return defaultIcon;
    }

    public void setDefaultIcon(Drawable defaultIcon) {
        this.defaultIcon = defaultIcon;
    }

    public void setPlaceholderIcon(Drawable placeholderIcon) {
        this.placeholderIcon = placeholderIcon;
    }

    public void setBadgedIcon(Drawable badgedIcon) {
        this.badgedIcon = badgedIcon;
    }

    public Drawable getCalendarIcon() {
        return calendarIcon;
    }

    public void setCalendarIcon(Drawable calendarIcon) {
        this.calendarIcon = calendarIcon;
    }

    /** The stored custom icon of a page or folder entry (PNG bytes). */
    public byte[] getCurrentIcon() {
        return currentIcon;
    }

    public void setCurrentIcon(byte[] currentIcon) {
        this.currentIcon = currentIcon;
    }

    /** The package that owns the activity's icon resource: the app's own unless set. */
    public String getIconPackage() {
        return iconPackage != null ? iconPackage : packageName;
    }

    public int getIconArrayRes() {
        return iconArrayRes;
    }

    public void setIconArrayRes(int iconArrayRes) {
        this.iconArrayRes = iconArrayRes;
    }

    public int getDynamicResId() {
        return dynamicResId;
    }

    public void setDynamicResId(int dynamicResId) {
        this.dynamicResId = dynamicResId;
    }

    public boolean isCalendar() {
        return calendar;
    }

    public void setCalendar(boolean calendar) {
        this.calendar = calendar;
    }

    public boolean isIcCalendar() {
        return icCalendar;
    }

    public void setIcCalendar(boolean icCalendar) {
        this.icCalendar = icCalendar;
    }

    public boolean isWidget() {
        return widget;
    }

    public void setWidget(boolean widget) {
        this.widget = widget;
    }

    public boolean isShortcut() {
        return shortcut;
    }

    public void setShortcut(boolean shortcut) {
        this.shortcut = shortcut;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDynamic() {
        return dynamicResId != 0;
    }

    /** True once the icon differs from the app's own (an icon pack or calendar icon is shown). */
    public boolean isIconApplied() {
        return icon != null && icon != defaultIcon;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getDefaultState() {
        return defaultState;
    }

    /** The entry's package, by which the widget picker lists and matches it. */
    public String getKey() {
        return packageName;
    }

    public void setKey(String key) {
        this.packageName = key;
    }

    private boolean hidden;
    private boolean folderItem;
    private boolean locked;
    private boolean favorite;
    private String group;

    /** Hidden from the drawer. */
    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /** Shown inside a folder. */
    public boolean isFolderItem() {
        return folderItem;
    }

    public void setFolderItem(boolean folderItem) {
        this.folderItem = folderItem;
    }

    /** In the widget picker: the package offers widgets. */
    public boolean getLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /** In the widget picker: the package offers shortcut activities. */
    public boolean getFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /** The picker group of the launcher's own entry. */
    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    private String homeName;
    private String intentUri;
    private ApplicationInfo appInfo;
    private ComponentName componentInfo;

    /** Set on entries read from drag_drop_table (pages, dock and home folders). */
    public String getHomeName() {
        return homeName;
    }

    public void setHomeName(String homeName) {
        this.homeName = homeName;
    }

    /** The stored custom icon (PNG bytes) as the folder overlay names it. */
    public byte[] getIconBlob() {
        return currentIcon;
    }

    public void setIconBlob(byte[] iconBlob) {
        this.currentIcon = iconBlob;
    }

    public String getAppName() {
        return label;
    }

    public Drawable getAppIcon() {
        return icon;
    }

    public ApplicationInfo getAppInfo() {
        return appInfo;
    }

    public void setAppInfo(ApplicationInfo appInfo) {
        this.appInfo = appInfo;
    }

    public ComponentName getComponentInfo() {
        return componentInfo;
    }

    public void setComponentInfo(ComponentName componentInfo) {
        this.componentInfo = componentInfo;
    }

    /** The intent (Intent.toUri) a shortcut entry starts. */
    public String getIntentUri() {
        return intentUri;
    }

    public void setIntentUri(String intentUri) {
        this.intentUri = intentUri;
    }

    private String originalLabel;
    private boolean hasCustomIcon;

    /** The app's own label, kept when a label of the user's is shown instead. */
    public String getOriginalLabel() {
        return originalLabel != null ? originalLabel : label;
    }

    public void setOriginalLabel(String originalLabel) {
        this.originalLabel = originalLabel;
    }

    /** Whether the icon shown is the user's own (drawer_edit_table). */
    public boolean getHasCustomIcon() {
        return hasCustomIcon;
    }

    /** Clearing the flag shows the app's default icon again. */
    public void setHasCustomIcon(boolean hasCustomIcon) {
        this.hasCustomIcon = hasCustomIcon;
        if (!hasCustomIcon && defaultIcon != null) {
            icon = defaultIcon;
        }
    }

    public Drawable getDrawable() {
        return icon;
    }

    public void setDrawable(Drawable drawable) {
        this.icon = drawable;
    }
}
