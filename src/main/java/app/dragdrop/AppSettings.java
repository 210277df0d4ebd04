/*
 * Holds launcher state for the whole process, reached through the single INSTANCE (also exposed as
 * Prefs): the app lists, the folder icon cache, page and folder position, grid settings and the
 * SharedPreferences read throughout. Most members are plain static getters and setters with no
 * checks, but getRepo and getPrefs throw Kotlin's UninitializedPropertyAccessException until a
 * value has been stored. The static initializer fixes the marker strings and builds four broadcast
 * receivers; three of them forward to the home listener set with setHomeListener and do nothing
 * while it is null. Many methods are aliases returning the same field under another name.
 */
package app.dragdrop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.preference.PreferenceManager;

import g.app.gl.al.cache.IconCache;
import g.app.gl.al.setup.AppDatabaseHolder.AppDatabase;
import g.app.gl.al.support.SettingsStore.SettingsHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kotlin.jvm.internal.Intrinsics;

public final class AppSettings {

    public static final class FolderIcon {
        private Drawable icon;
        private String label;
        private boolean selected;

        public final Drawable getIcon() {
            return icon;
        }

        public final String getLabel() {
            return label;
        }

        public final boolean isSelected() {
            return selected;
        }

        public final void setIcon(Drawable drawable) {
            icon = drawable;
        }

        public final void setLabel(String str) {
            label = str;
        }

        public final void setSelected(boolean z) {
            selected = z;
        }
    }
    public static final AppSettings INSTANCE = new AppSettings();
    /**
     * Starts as an empty list, unlike hiddenApps, allApps, pinnedApps, drawerApps and appsByKey,
     * which stay null until their setters run.
     */
    private static List<AppDetail> allItems = new ArrayList<>();
    private static SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
    private static BroadcastReceiver widgetReceiver;
    /**
     * Cache of built folder previews, matched by label; FolderIconBuilder reads it, appends to it
     * and removes from it, and throws a NullPointerException while it is still null, so
     * setFolderIcons must run first.
     */
    private static List<FolderIcon> folderIcons;
    /**
     * Created empty and has no setter, so callers can change its contents but never replace the
     * list.
     */
    private static List<FolderIcon> secondaryFolderIcons = new ArrayList<>();
    private static List<AppDetail> hiddenApps;
    private static List<AppDetail> allApps;
    private static List<AppDetail> pinnedApps;
    private static List<AppDetail> drawerApps;
    private static Map<String, AppDetail> appsByKey;
    /**
     * Public, so it can be assigned directly; getRepo and its aliases throw while it is null.
     */
    public static AppRepository repo;
    private static AppCleanup homeListener;
    private static IconCache iconCache;
    private static boolean busy;
    /**
     * Public and null until initPrefs or setPrefs; getPrefs throws while it is null.
     */
    public static SharedPreferences prefs;
    private static int currentPage;
    private static String currentFolderId;
    private static LayoutConfig layoutConfig;
    /**
     * The base bitmap FolderIconBuilder scales for each folder preview, whose width and height set
     * the cell size there; getFolderIcon constructs a CacheInitializer while it is still null.
     */
    private static Bitmap placeholderIcon;
    private static int flagOne = 1;
    private static List<String> listNames;
    private static int maxItems;
    /**
     * maxCols has no setter, so it stays 10; maxRows defaults to 15 and is also what
     * getHomeMarginDp returns.
     */
    private static int maxCols = 10;
    private static int maxRows = 15;
    private static List<String> tagList;
    private static int rowCount;
    /**
     * No setter, so it stays 4; FolderIconBuilder uses it both as the most icons in one folder
     * preview and as the divisor for each icon's inset.
     */
    private static int gridSize = 4;
    /**
     * pageIndex starts at 1 and currentPage at 0; they are separate fields and nothing here keeps
     * them in step.
     */
    private static int pageIndex = 1;
    /**
     * 10 until setIconSize is called.
     */
    private static int iconSize = 10;
    private static String folderPackage;
    private static String contactSearchPackage;
    private static String noneLabel;
    /**
     * Returned by getEmptyMarker, getWidgetPrefix, getWidgetMarker and getPendingClassPrefix, so
     * all four always give the same string.
     */
    private static String emptyMarker;
    /**
     * Returned by getPlusMarker, getShortcutMarker and shortcutSuffix, which therefore always
     * agree.
     */
    private static String plusMarker;
    private static String shortcutPrefix;
    private static String shortcutPrefix2;
    private static String doublePlus;
    private static String triplePlus;
    private static String drawerTag;
    private static String drawerName;
    private static String homeName;
    private static String secondName;
    private static String plusSeparator;
    private static int barHeightDp;

    private static BroadcastReceiver screenOnReceiver;
    private static BroadcastReceiver badgeReceiver;
    private static BroadcastReceiver packageReceiver;


    private AppSettings() {
    }
    /**
     * Only the first call builds the preferences, from the default SharedPreferences of the
     * context given; later calls, including the crash handler's, leave the existing instance in
     * place.
     */
    public final void initPrefs(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (prefs == null) {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            Intrinsics.checkNotNullExpressionValue(defaultSharedPreferences, "androidx.preference.Pref\u2026haredPreferences(context)");
            prefs = defaultSharedPreferences;
        }
    }

    public final BroadcastReceiver getScreenOnReceiver() {
        return screenOnReceiver;
    }

    public final List<AppDetail> getDrawerApps() {
        return drawerApps;
    }

    public final BroadcastReceiver getPackageReceiver() {
        return packageReceiver;
    }

    public final List<AppDetail> getAllApps() {
        return allApps;
    }

    public final Map<String, AppDetail> getAppsByKey() {
        return appsByKey;
    }

    /**
     * Throws UninitializedPropertyAccessException under the name AUG_L_REPO until a repository is
     * stored; getApp and instance delegate here and throw the same way.
     */
    public final AppRepository getRepo() {
        AppRepository appRepository = repo;
        if (appRepository == null) {
            Intrinsics.throwUninitializedPropertyAccessException("AUG_L_REPO");
            throw null;
        }
        return appRepository;
    }

    public final IconCache getIconCache() {
        return iconCache;
    }

    /**
     * Throws UninitializedPropertyAccessException until initPrefs or setPrefs has run; prefs,
     * getPreferences and getSharedPrefs delegate here, and ProText's visibility depends on whether
     * this throws.
     */
    public final SharedPreferences getPrefs() {
        SharedPreferences sharedPreferences = prefs;
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sp");
            throw null;
        }
        return sharedPreferences;
    }

    public final SharedPreferences.OnSharedPreferenceChangeListener getPrefsListener() {
        return prefsListener;
    }

    public final void setPrefsListener(SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {
        prefsListener = onSharedPreferenceChangeListener;
    }

    /**
     * Rejects null, so once set the preferences cannot return to unset.
     */
    public final void setPrefs(SharedPreferences sharedPreferences) {
        Intrinsics.checkNotNullParameter(sharedPreferences, "<set-?>");
        prefs = sharedPreferences;
    }

    public final int getPageIndex() {
        return pageIndex;
    }

    public final void setPageIndex(int i) {
        pageIndex = i;
    }

    public final boolean isBusy() {
        return busy;
    }

    public final BroadcastReceiver getBadgeReceiver() {
        return badgeReceiver;
    }

    public final void setBusy(boolean z) {
        busy = z;
    }

    public final void setSettingsHolder(SettingsHolder settingsHolder) {
    }

    public final int getCurrentPage() {
        return currentPage;
    }

    public final void setCurrentPage(int i) {
        currentPage = i;
    }

    public final AppCleanup getHomeListener() {
        return homeListener;
    }

    public final void setHomeListener(AppCleanup homeListener) {
        AppSettings.homeListener = homeListener;
    }

    public final Bitmap getPlaceholderIcon() {
        return placeholderIcon;
    }

    public final void setPlaceholderIcon(Bitmap bitmap) {
        placeholderIcon = bitmap;
    }

    public final void setAllApps(List<AppDetail> list) {
        allApps = list;
    }

    public final List<AppDetail> getPinnedApps() {
        return pinnedApps;
    }

    public final void setPinnedApps(List<AppDetail> list) {
        pinnedApps = list;
    }

    public final List<AppDetail> getHiddenApps() {
        return hiddenApps;
    }

    public final void setHiddenApps(List<AppDetail> list) {
        hiddenApps = list;
    }

    public final List<AppDetail> getAllItems() {
        return allItems;
    }

    public final void setAllItems(List<AppDetail> list) {
        allItems = list;
    }

    public final void setDrawerApps(List<AppDetail> list) {
        drawerApps = list;
    }

    public final void setAppsByKey(Map<String, AppDetail> map) {
        appsByKey = map;
    }

    public final void setRepo(AppRepository appRepository) {
        Intrinsics.checkNotNullParameter(appRepository, "<set-?>");
        repo = appRepository;
    }

    public final void setIconCache(IconCache iconCache2) {
        iconCache = iconCache2;
    }

    public final List<FolderIcon> getFolderIcons() {
        return folderIcons;
    }

    public final void setFolderIcons(List<FolderIcon> list) {
        folderIcons = list;
    }

    public final List<FolderIcon> getSecondaryFolderIcons() {
        return secondaryFolderIcons;
    }

    public final int getFlagOne() {
        return flagOne;
    }

    public final void setFlagOne(int i) {
        flagOne = i;
    }

    public final int getMaxItems() {
        return maxItems;
    }

    public final void setMaxItems(int i) {
        maxItems = i;
    }

    public final int getMaxCols() {
        return maxCols;
    }

    public final int getMaxRows() {
        return maxRows;
    }

    public final void setMaxRows(int i) {
        maxRows = i;
    }

    public final List<String> getTagList() {
        return tagList;
    }

    public final void setTagList(List<String> list) {
        tagList = list;
    }

    public final int getRowCount() {
        return rowCount;
    }

    public final void setRowCount(int i) {
        rowCount = i;
    }

    public final int getGridSize() {
        return gridSize;
    }

    public final int getIconSize() {
        return iconSize;
    }

    public final List<String> getListNames() {
        return listNames;
    }

    /**
     * Reports whether the app's files directory has more than i bytes free: "true" if so, "false"
     * at i or fewer, and "notmounted" if reading it throws. Example: with i = 1000, 5000 free
     * bytes give "true" and exactly 1000 give "false", because the test is strictly greater; i is
     * widened to long for the comparison.
     */
    public final String getFreeSpaceState(Context context, int i) {
        Intrinsics.checkNotNullParameter(context, "context");
        boolean z = false;
        String str = "notmounted";
        try {
            File filesDir = context.getFilesDir();
            Intrinsics.checkNotNullExpressionValue(filesDir, "mk");
            if (filesDir.getFreeSpace() > i) {
                z = true;
            }
            if (z) {
                str = "true";
            } else {
                str = "false";
            }
        } catch (Exception unused) {
        }
        return str;
    }

    public final LayoutConfig getLayoutConfig() {
        return layoutConfig;
    }

    public final void setLayoutConfig(LayoutConfig layoutConfig2) {
        layoutConfig = layoutConfig2;
    }


    public final void setListNames(List<String> list) {
        listNames = list;
    }

    /**
     * Null until setFolderId stores an id.
     */
    public final String getFolderId() {
        return currentFolderId;
    }

    public final String getNoneLabel() {
        return noneLabel;
    }

    public final String getEmptyMarker() {
        return emptyMarker;
    }

    public final void setFolderId(String str) {
        currentFolderId = str;
    }

    public final String getFolderPackage() {
        return folderPackage;
    }

    public final String getContactSearchPackage() {
        return contactSearchPackage;
    }

    public final String getPlusMarker() {
        return plusMarker;
    }

    public final String getShortcutPrefix() {
        return shortcutPrefix;
    }

    public final String getShortcutPrefix2() {
        return shortcutPrefix2;
    }

    /**
     * Fixed at 68 by the static block, with no setter.
     */
    public final int getBarHeightDp() {
        return barHeightDp;
    }

    public final String getDoublePlus() {
        return doublePlus;
    }

    public final String getTriplePlus() {
        return triplePlus;
    }

    public final String getDrawerTag() {
        return drawerTag;
    }

    public final String getDrawerName() {
        return drawerName;
    }

    public final String getSecondName() {
        return secondName;
    }

    public final String getHomeName() {
        return homeName;
    }

    public final String getPlusSeparator() {
        return plusSeparator;
    }

    public final BroadcastReceiver getWidgetReceiver() {
        return widgetReceiver;
    }

    /** The class name of the launcher's own entries in the app lists. */
    public final String getOwnPackage() {
        return "g.app.gl.al";
    }

    /** Widget rows carry the empty marker before the provider's class name. */
    public final String getWidgetPrefix() {
        return emptyMarker;
    }

    public final String getWidgetMarker() {
        return emptyMarker;
    }

    /** Shortcut rows carry the plus marker in their class name. */
    public final String getShortcutMarker() {
        return plusMarker;
    }

    public final String getDefaultName() {
        return noneLabel;
    }

    /** Whether the locker is on (the last row of the locked table holds 1). */
    public final boolean isLocked() {
        // Reads every row but checks only the last one the cursor returns; an empty table makes
        // moveToLast false, so the locker counts as off. The cursor is closed before the result is
        // returned.
        Cursor cursor = AppDatabase.Companion.getLockDb().rawQuery("SELECT no FROM locked", null);
        boolean on = cursor.moveToLast() && cursor.getInt(0) == 1;
        cursor.close();
        return on;
    }

    /**
     * Widgets are hidden exactly when the locker is on; each call runs the same database query.
     */
    public final boolean isWidgetsHidden() {
        return isLocked();
    }

    /** Pinned apps are hidden while there are none to show. */
    public final boolean isPinnedHidden() {
        // A null list counts as having none.
        return pinnedApps == null || pinnedApps.isEmpty();
    }

    /** The class name of folder entries, whose icon is drawn from the folder's apps. */
    public final String homeClassName() {
        return folderPackage;
    }

    /**
     * The same folderPackage value as homeClassName and getInternalItemClassName.
     */
    public final String diyClassName() {
        return homeClassName();
    }

    /** The source of an edit opened from a page or dock item, which is kept in drag_drop_table. */
    public final String dragDropSource() {
        return homeName;
    }

    /**
     * Returns homeName through dragDropSource, the same value as that method.
     */
    public final String drawerSourceName() {
        return dragDropSource();
    }

    /** The end of a shortcut entry's class name: the shortcut marker the pages store. */
    public final String shortcutSuffix() {
        return getShortcutMarker();
    }

    /** The running home screen, told of saved icon, label and picture edits. */
    public final AppCleanup cleanup() {
        return getHomeListener();
    }

    /**
     * Same as cleanup: the current home listener, which may be null.
     */
    public final AppCleanup cleanupService() {
        return getHomeListener();
    }

    /**
     * Alias for the Context overload of getFreeSpaceState, with the same three results.
     */
    public final String checkFreeSpace(Context context, int i) {
        return getFreeSpaceState(context, i);
    }

    /** The size in pixels that icon-pack icons are drawn at. */
    public final void setIconSize(int i) {
        iconSize = i;
    }

    // Members under the names the backup sections call.

    public final AppRepository getApp() {
        return getRepo();
    }

    public final AppRepository instance() {
        return getRepo();
    }

    public final SharedPreferences prefs() {
        return getPrefs();
    }

    /** The label of a stored entry that shows its app's own label: the drawer tag. */
    public final String getDefaultLabel() {
        return drawerTag;
    }

    public final String defaultLabel() {
        return getDefaultLabel();
    }

    /** The margin in dp the first-run setup keeps off the home pages' height. */
    public final int getHomeMarginDp() {
        // Shares its field with getMaxRows, so setMaxRows changes this margin too; it is 15 until
        // then.
        return maxRows;
    }

    /** Home folders are stored under this class name, with the folder id as the package. */
    public final String getInternalItemClassName() {
        return folderPackage;
    }

    /** Widget rows carry this prefix before the provider's class name. */
    public final String getPendingClassPrefix() {
        return emptyMarker;
    }

    /** As getFreeSpaceState(Context, int), for the folder at path. */
    public final String getFreeSpaceState(String path, int i) {
        // A null path makes the File constructor throw, which yields "notmounted"; a path that
        // names no partition reports 0 free bytes, so it gives "false" for any i of zero or more,
        // not "notmounted".
        try {
            return new File(path).getFreeSpace() > i ? "true" : "false";
        } catch (Exception unused) {
            return "notmounted";
        }
    }

    /** The preferences, under the name the folder overlay reads them by. */
    public final SharedPreferences getPreferences() {
        return getPrefs();
    }

    /** Kotlin callers that name this holder AppConfig reach it as AppConfig.Prefs. */
    public static final AppSettings Prefs = INSTANCE;

    /** The launcher's preferences, as the widget picker names them. */
    public final SharedPreferences getSharedPrefs() {
        return getPrefs();
    }

    static {
        // Runs after INSTANCE and the field initializers above, so these strings and receivers are
        // set before code outside the class can call a getter; FolderIconBuilder matches stored
        // package and cname values against folderPackage.
        folderPackage = "g.glauncher.folder";
        contactSearchPackage = "g.gl.contactsearch";
        noneLabel = "None";
        emptyMarker = "!";
        plusMarker = "+";
        shortcutPrefix = "!sh!";
        shortcutPrefix2 = "!sh!!";
        doublePlus = "++";
        triplePlus = "+++";
        drawerTag = "[!]";
        drawerName = "DRAWER";
        homeName = "HOME";
        secondName = "second";
        plusSeparator = "+";
        barHeightDp = 68;
        // Acts only on SCREEN_ON and only while a home listener is set; other actions and a null
        // action are ignored.
        screenOnReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intrinsics.checkNotNullParameter(context, "context");
                Intrinsics.checkNotNullParameter(intent, "intent");
                if (intent.getAction() == null) {
                    return;
                }
                if (Intrinsics.areEqual(intent.getAction(), "android.intent.action.SCREEN_ON")) {
                    AppCleanup homeListener = AppSettings.INSTANCE.getHomeListener();
                    if (homeListener != null) {
                        homeListener.onScreenOn();
                    }
                }
            }
        };
        // Every action other than BADGE_COUNT_UPDATE, whatever it is, goes to ShortcutReceiver; a
        // new handler object is created for each broadcast.
        badgeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intrinsics.checkNotNullParameter(context, "context");
                Intrinsics.checkNotNullParameter(intent, "intent");
                if (intent.getAction() == null) {
                    return;
                }
                if (Intrinsics.areEqual(intent.getAction(), "android.intent.action.BADGE_COUNT_UPDATE")) {
                    new BadgeHandler().onBadgeUpdate(intent);
                } else {
                    new ShortcutReceiver().handle(intent);
                }
            }
        };
        // Failures in the home listener are logged, as in widgetReceiver.
        packageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intrinsics.checkNotNullParameter(context, "context");
                Intrinsics.checkNotNullParameter(intent, "intent");
                // No action check here: every intent delivered goes to onPackageChanged, so which
                // actions arrive depends only on the filter the receiver is registered with.
                try {
                    AppCleanup homeListener = AppSettings.INSTANCE.getHomeListener();
                    if (homeListener != null) {
                        homeListener.onPackageChanged(intent);
                    }
                } catch (Exception exception) {
                    ErrorLogger.INSTANCE.logException(exception);
                }
            }
        };
        widgetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intrinsics.checkNotNullParameter(context, "context");
                Intrinsics.checkNotNullParameter(intent, "intent");
                // Like packageReceiver, forwards every intent regardless of action and logs
                // anything the listener throws instead of letting it leave onReceive.
                try {
                    AppCleanup homeListener = AppSettings.INSTANCE.getHomeListener();
                    if (homeListener != null) {
                        homeListener.onWidgetBroadcast(intent);
                    }
                } catch (Exception exception) {
                    ErrorLogger.INSTANCE.logException(exception);
                }
            }
        };
    }
}
