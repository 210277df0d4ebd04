/*
 * Resolves the icon and label shown for a dragged or placed item, and holds a set of one-shot
 * latches that let callers wait for loading stages. fillFromCache takes a stored icon first, then
 * the in-memory app map keyed "package/class". When fromStore is set, it also tries the persisted
 * cache and finally a package-manager query that also detects dynamic calendar icons.
 * fillFromFolder does the same for folders through FolderIconManager. The latches are static and
 * shared by the single instance: until initLatches runs, the await methods return at once, and
 * after it each waits only up to a fixed timeout.
 */
package g.app.gl.al.cache;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import app.dragdrop.AppSettings;
import app.dragdrop.AppDetail;
import app.dragdrop.ErrorLogger;
import app.dragdrop.FolderIconManager;
import app.dragdrop.IconCodec;
import app.drag.DragInfo;
import g.app.gl.al.setup.CalendarIconResolver;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class IconCache {
   /**
    * Both fields refer to the same object; the private constructor means no other instance exists.
    */
   public static final IconCache INSTANCE = new IconCache();
   public static final IconCache instance = INSTANCE;
   /**
    * Each latch stays null until initLatches runs and is then created with a count of one, so a
    * single countDown releases every thread waiting on that stage.
    */
   private static CountDownLatch activitiesLatch;
   private static CountDownLatch calendarLatch;
   private static CountDownLatch drawablesLatch;
   private static CountDownLatch foldersLatch;
   private static CountDownLatch iconsLatch;
   private static CountDownLatch labelsLatch;
   private static CountDownLatch packagesLatch;
   private static CountDownLatch shortcutsLatch;
   private static CountDownLatch widgetsLatch;

   private IconCache() {
   }

   /**
    * Builds an entry from the package manager for an item found in neither cache. Example: an icon
    * array of length 0 counts as no stored icon, so loadIcon is true and the full icon chain runs.
    */
   private final AppDetail buildEntry(DragInfo dragInfo) {
      String packageName = dragInfo.getPackageName();
      String className = dragInfo.getClassName();
      byte[] iconBytes = dragInfo.getIconBytes();
      // The icon is only loaded when the item carries no stored icon of its own
      boolean loadIcon;
      if(iconBytes != null && dragInfo.getIconBytes().length != 0) {
         loadIcon = false;
      } else {
         loadIcon = true;
      }

      return this.queryActivity(packageName, className, loadIcon);
   }

   /**
    * Returns null only when the activity is not found. A detail built with loadIcon false carries
    * the label and any calendar icon, but no default or placeholder icon.
    */
   private final AppDetail queryActivity(String packageName, String className, boolean loadIcon) {
      Context context = AppSettings.INSTANCE.getRepo().getContext();
      PackageManager packageManager = context.getPackageManager();
      AppDetail detail = new AppDetail();
      ActivityInfo info = null;

      try {
         // GET_META_DATA is needed: without it info.metaData stays null and calendar icons are
         // never detected.
         info = packageManager.getActivityInfo(new ComponentName(packageName, className), PackageManager.GET_META_DATA);
         Bundle metaData = info.metaData;
         detail.setPackageName(info.packageName);
         detail.setClassName(info.name);
         detail.setLabel(info.loadLabel(packageManager).toString());
         detail.setDisplayName(detail.getLabel());
         if(metaData != null) {
            // Dynamic calendar icons are declared through one of these meta-data keys
            int iconArrayRes = metaData.getInt("com.teslacoilsw.launcher.calendarIconArray");
            // Bundle.getInt yields 0 for a missing key, so a value below 1 means the first key is
            // absent and the second one is tried.
            if(iconArrayRes < 1) {
               iconArrayRes = metaData.getInt("com.google.android.calendar.dynamic_icons");
            }

            if(iconArrayRes >= 1) {
               detail.setIconArrayRes(iconArrayRes);
               // The calendar icon is used only when the resolver reports success and actually
               // produced a drawable; otherwise the normal icon chain below runs.
               if((new CalendarIconResolver(context)).resolve(detail) && detail.getCalendarIcon() != null) {
                  detail.setIcon(detail.getCalendarIcon());
                  detail.setCalendar(true);
               }
            }
         }

         if(!loadIcon) {
            return detail;
         }

         // A calendar icon set above skips this lookup. A failure here is logged and falls through
         // to loadIcon rather than dropping the entry.
         if(detail.getIcon() == null) {
            try {
               detail.setIcon(packageManager.getDrawable(detail.getIconPackage(), info.getIconResource(), null));
            } catch (Exception e) {
               ErrorLogger.INSTANCE.logException(e);
            }
         }

         if(detail.getIcon() == null) {
            detail.setIcon(info.loadIcon(packageManager));
         }

         // Default and placeholder both start as the resolved icon, whichever step supplied it.
         detail.setDefaultIcon(detail.getIcon());
         detail.setPlaceholderIcon(detail.getIcon());
      } catch (PackageManager.NameNotFoundException e) {
         ErrorLogger.INSTANCE.logException(e);
      }

      // info is assigned only on success, so a NameNotFoundException leaves it null and the caller
      // gets null instead of a half-filled detail.
      if(info != null) {
         return detail;
      } else {
         return null;
      }
   }

   /**
    * Blocks up to 5 seconds. A timeout is not reported, a null latch returns at once, and an
    * interruption is logged and swallowed.
    */
   public final void awaitActivities() {
      try {
         CountDownLatch latch = activitiesLatch;
         if(latch != null) {
            latch.await(5L, TimeUnit.SECONDS);
         }
      } catch (InterruptedException e) {
         ErrorLogger.INSTANCE.logException(e);
         return;
      }

   }

   /**
    * Same pattern as awaitActivities, with a 20-second limit.
    */
   public final void awaitCalendar() {
      try {
         CountDownLatch latch = calendarLatch;
         if(latch != null) {
            latch.await(20L, TimeUnit.SECONDS);
         }
      } catch (InterruptedException e) {
         ErrorLogger.INSTANCE.logException(e);
         return;
      }

   }

   /**
    * Same pattern, with a 10-second limit.
    */
   public final void awaitDrawables() {
      try {
         CountDownLatch latch = drawablesLatch;
         if(latch != null) {
            latch.await(10L, TimeUnit.SECONDS);
         }
      } catch (InterruptedException e) {
         ErrorLogger.INSTANCE.logException(e);
         return;
      }

   }

   /**
    * Same pattern, with a 10-second limit.
    */
   public final void awaitFolders() {
      try {
         CountDownLatch latch = foldersLatch;
         if(latch != null) {
            latch.await(10L, TimeUnit.SECONDS);
         }
      } catch (InterruptedException e) {
         ErrorLogger.INSTANCE.logException(e);
         return;
      }

   }

   /**
    * Same pattern, with a 20-second limit.
    */
   public final void awaitIcons() {
      try {
         CountDownLatch latch = iconsLatch;
         if(latch != null) {
            latch.await(20L, TimeUnit.SECONDS);
         }
      } catch (InterruptedException e) {
         ErrorLogger.INSTANCE.logException(e);
         return;
      }

   }

   /**
    * Same pattern, with a 10-second limit.
    */
   public final void awaitLabels() {
      try {
         CountDownLatch latch = labelsLatch;
         if(latch != null) {
            latch.await(10L, TimeUnit.SECONDS);
         }
      } catch (InterruptedException e) {
         ErrorLogger.INSTANCE.logException(e);
         return;
      }

   }

   /**
    * Same pattern, with a 5-second limit.
    */
   public final void awaitPackages() {
      try {
         CountDownLatch latch = packagesLatch;
         if(latch != null) {
            latch.await(5L, TimeUnit.SECONDS);
         }
      } catch (InterruptedException e) {
         ErrorLogger.INSTANCE.logException(e);
         return;
      }

   }

   /**
    * Same pattern, with a 10-second limit.
    */
   public final void awaitShortcuts() {
      try {
         CountDownLatch latch = shortcutsLatch;
         if(latch != null) {
            latch.await(10L, TimeUnit.SECONDS);
         }
      } catch (InterruptedException e) {
         ErrorLogger.INSTANCE.logException(e);
         return;
      }

   }

   /**
    * Same pattern, with a 10-second limit.
    */
   public final void awaitWidgets() {
      try {
         CountDownLatch latch = widgetsLatch;
         if(latch != null) {
            latch.await(10L, TimeUnit.SECONDS);
         }
      } catch (InterruptedException e) {
         ErrorLogger.INSTANCE.logException(e);
         return;
      }

   }

   /**
    * Clears the icon first so a previous item's drawable is never kept. A stored icon wins over
    * the cached one. The in-memory map (the app list, with the icon pack's icons) comes first;
    * fromStore looks up an app missing there in the persisted cache, then in a package query.
    */
   public final void fillFromCache(DragInfo dragInfo, boolean fromStore) {
      dragInfo.setIcon((Drawable)null);
      boolean noStoredIcon;
      if(dragInfo.getIconBytes() != null && dragInfo.getIconBytes().length != 0) {
         noStoredIcon = false;
      } else {
         noStoredIcon = true;
      }

      if(!noStoredIcon) {
         dragInfo.setIcon(IconCodec.INSTANCE.decode(dragInfo.getIconBytes()));
         // An item with a stored icon and a non-null tag other than the drawer tag stops here,
         // keeping the decoded icon and its current label.
         if(dragInfo.getTag() != null && !dragInfo.getTag().equals(AppSettings.INSTANCE.getDrawerTag())) {
            return;
         }
      }

      AppDetail entry;
      // Example: with fromStore true and the key missing from the map, findEntry is tried and then
      // buildEntry. With fromStore false, the map alone is used, so a missing app keeps no icon
      // unless one was decoded above.
      if(fromStore && this.getEntry(dragInfo.getPackageName(), dragInfo.getClassName()) == null) {
         entry = this.findEntry(dragInfo.getPackageName(), dragInfo.getClassName());
         if(entry == null) {
            entry = this.buildEntry(dragInfo);
         }
      } else {
         entry = this.getEntry(dragInfo.getPackageName(), dragInfo.getClassName());
      }

      if(entry != null) {
         // An icon already present is not overwritten, while the label is always taken from the
         // entry.
         if(dragInfo.getDrawable() == null) {
            dragInfo.setIcon(entry.getIcon());
         }

         dragInfo.setLabel(entry.getLabel());
      }

   }

   /**
    * Stored icon bytes take precedence. Otherwise the folder icon comes from FolderIconManager,
    * which receives the item's package name, the app context and the fromStore flag.
    */
   public final void fillFromFolder(DragInfo dragInfo, boolean fromStore) {
      Drawable icon;
      if(dragInfo.getIconBytes() != null && dragInfo.getIconBytes().length != 0) {
         icon = IconCodec.INSTANCE.decode(dragInfo.getIconBytes());
         dragInfo.setIcon(icon);
         return;
      }

      icon = new FolderIconManager().getFolder(dragInfo.getPackageName(), AppSettings.INSTANCE.getRepo().getContext(), fromStore).getIcon();
      dragInfo.setIcon(icon);
   }

   /**
    * Keys have the form package + "/" + class; for example "com.example" and ".Main" give
    * "com.example/.Main". Returns null when the map has no such key.
    */
   public final AppDetail getEntry(String pName, String cName) {
      Map apps = AppSettings.INSTANCE.getAppsByKey();
      return (AppDetail)apps.get(pName + "/" + cName);
   }

   /**
    * Looks in the persisted cache and converts a hit to an AppDetail; returns null when nothing is
    * stored.
    */
   public final AppDetail findEntry(String pName, String cName) {
      AppModel model = CachedInfo.INSTANCE.find(pName, cName);
      return model != null?model.toAppDetail():null;
   }

   /**
    * Each getter returns the current latch, or null before initLatches has run.
    */
   public final CountDownLatch getActivitiesLatch() {
      return activitiesLatch;
   }

   public final CountDownLatch getCalendarLatch() {
      return calendarLatch;
   }

   public final CountDownLatch getDrawablesLatch() {
      return drawablesLatch;
   }

   public final CountDownLatch getFoldersLatch() {
      return foldersLatch;
   }

   public final CountDownLatch getIconsLatch() {
      return iconsLatch;
   }

   public final CountDownLatch getLabelsLatch() {
      return labelsLatch;
   }

   public final CountDownLatch getPackagesLatch() {
      return packagesLatch;
   }

   public final CountDownLatch getShortcutsLatch() {
      return shortcutsLatch;
   }

   public final CountDownLatch getWidgetsLatch() {
      return widgetsLatch;
   }

   /**
    * Replaces all nine latches with fresh ones, each with a count of one. A thread already waiting
    * on an old latch keeps waiting on that old object.
    */
   public final void initLatches() {
      iconsLatch = new CountDownLatch(1);
      labelsLatch = new CountDownLatch(1);
      packagesLatch = new CountDownLatch(1);
      activitiesLatch = new CountDownLatch(1);
      drawablesLatch = new CountDownLatch(1);
      foldersLatch = new CountDownLatch(1);
      shortcutsLatch = new CountDownLatch(1);
      widgetsLatch = new CountDownLatch(1);
      calendarLatch = new CountDownLatch(1);
   }

   /**
    * Removes only the map entry; unlike removeFromCaches, the app lists still hold the detail.
    */
   public final void removeEntry(String pName, String cName) {
      Map apps = AppSettings.INSTANCE.getAppsByKey();
      apps.remove(pName + "/" + cName);
   }

   public final void removeFromCaches(String pName, String cName) {
      Map apps = AppSettings.INSTANCE.getAppsByKey();
      // The detail removed from the map is the object then removed from the lists, matched by
      // equals. When the key is absent, nothing else changes.
      AppDetail removed = (AppDetail)apps.remove(pName + "/" + cName);

      if(removed != null) {
         List<AppDetail> list = AppSettings.INSTANCE.getAllApps();
         list.remove(removed);
         // Calendar details are also taken out of the hidden list.
         if(removed.isCalendar() || removed.isIcCalendar()) {
            list = AppSettings.INSTANCE.getHiddenApps();
            list.remove(removed);
         }
      }
   }
}
