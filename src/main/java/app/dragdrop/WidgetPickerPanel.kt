/*
 * Shows a two-level widget picker as full-size panels stacked inside a host RelativeLayout.
 * Building the object loads package names from the preferences and opens the first panel, a grid
 * of apps: this app first, then the rest sorted by label. Tapping an app opens a second panel on
 * top, listing that app's widget providers and shortcut activities. A long press hands the chosen
 * item and its cell view to the WidgetPickListener. previewView and optionsView hold the two open
 * panels; hideAll closes both, and dismissTopmost closes the options panel before the app grid.
 */
package app.dragdrop

import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.dragdrop.AppSettings as AppConfig
import g.app.gl.al.setup.CalendarIconResolver.IconResolver
import java.util.Collections

/**
 * Both panels are added to host with FILL_PARENT size; enterAnimation starts when a panel is added
 * and exitAnimation when it is removed.
 */
class WidgetPickerPanel(
	private val mContext: Context,
	private val host:     RelativeLayout,
	private val mlistener: WidgetPickListener,
	private val enterAnimation: Animation,
	private val exitAnimation:  Animation
) {

	/**
	 * Receives the picked item and the cell's widget_item_host view, after a long press in the
	 * options panel.
	 */
	interface WidgetPickListener {
		fun onWidgetPicked(info: WidgetPickerItem, view: View)
	}

	/**
	 * previewView is the app grid panel and optionsView the per-app panel; each is null while that
	 * panel is not shown.
	 */
	private var previewView: View? = null
	private var optionsView: View? = null
	private var allowedPackages: MutableList<String>? = null

	/**
	 * The app grid appears as soon as the object is constructed; no separate call is needed.
	 */
	init { setUp() }

	/**
	 * Copies AppConfig.Prefs.listNames into a new list, which showPreview uses to drop apps from
	 * the grid; a null listNames throws here.
	 */
	private fun loadAllowedPackages() {
		allowedPackages = ArrayList()
		allowedPackages!!.addAll(AppConfig.Prefs.listNames!!)
	}


	/**
	 * Any failure is logged and swallowed, so callers can use this to clear the options panel
	 * whether or not it is open.
	 */
	private fun removeOptionsView() {
		try {
			if (optionsView == null) return
			optionsView!!.startAnimation(exitAnimation)
			host.removeView(optionsView)
			optionsView = null
		} catch (e: Exception) {
			ErrorLogger.logException(e)
		}
	}

	/**
	 * Collects the apps offered in the grid, with at most one entry per key, sorted by label, with
	 * this app's own entry placed first.
	 */
	private fun buildWidgetList(context: Context): MutableList<AppDetail?> {
		val pm             = context.packageManager
		val excludedPkgs   = ExcludedPackages.excluded()
		val favoritePkgs   = PackageLister.listPackages(pm)
		val hubList: MutableList<AppDetail?> = ArrayList()
		val addedPackages  = ArrayList<String?>()
		val allApps        = AppConfig.Prefs.allApps!!

		// Each key is removed from both package sets once it is handled, so the loops over
		// leftover packages below never add it a second time.
		for (app in allApps) {
			val key = app.key
			// Hidden and folder apps are listed without being marked locked or favorite.
			if (app.isHidden || app.isFolderItem) {
				if (!addedPackages.contains(key)) {
					hubList.add(app)
					addedPackages.add(key!!)
					excludedPkgs.remove(key)
					favoritePkgs.remove(key)
				}
				continue
			}
			// An app in both sets ends up locked but not favorite: this block removes its key from
			// favoritePkgs, so the favorite check below fails.
			if (excludedPkgs.contains(key)) {
				app.locked = true
				excludedPkgs.remove(key)
				favoritePkgs.remove(key)
				// This continue also skips the favorite check.
				if (addedPackages.contains(key)) continue
				hubList.add(app)
				addedPackages.add(key!!)
			}
			if (favoritePkgs.contains(key)) {
				app.favorite = true
				excludedPkgs.remove(key)
				favoritePkgs.remove(key)
				if (addedPackages.contains(key)) continue
				hubList.add(app)
				addedPackages.add(key!!)
			}
		}

		// Packages left here have no entry in allApps, so an entry is built from PackageManager;
		// these entries are not marked locked.
		for (pkg in excludedPkgs) {
			if (addedPackages.contains(pkg)) continue
			val app = AppDetail()
			var label: String? = null
			var icon: Drawable? = null
			try {
				// An uninstalled package throws NameNotFoundException and is skipped; any other
				// failure keeps the package but with a fallback icon and the label "App".
				val info = pm.getPackageInfo(pkg!!, 0).applicationInfo
				label  = info.loadLabel(pm).toString()
				icon   = pm.getDrawable(pkg, info.icon, info)
			} catch (e: PackageManager.NameNotFoundException) { continue }
			catch (e: Exception) {
				try { icon = pm.getApplicationIcon(pkg!!) }
				catch (e2: Exception) { icon = pm.getDefaultActivityIcon() }
			}
			app.label = label ?: "App"
			app.icon  = icon  ?: pm.getDefaultActivityIcon()
			app.key   = pkg
			hubList.add(app)
			addedPackages.add(pkg)
		}

		// Same as the loop above, for leftover packages from PackageLister; these entries are not
		// marked favorite.
		for (pkg in favoritePkgs) {
			if (addedPackages.contains(pkg)) continue
			val app = AppDetail()
			var label: String? = null
			var icon: Drawable? = null
			try {
				val info = pm.getPackageInfo(pkg!!, 0).applicationInfo
				label  = info.loadLabel(pm).toString()
				icon   = pm.getDrawable(pkg, info.icon, info)
			} catch (e: PackageManager.NameNotFoundException) { continue }
			catch (e: Exception) {
				try { icon = pm.getApplicationIcon(pkg!!) }
				catch (e2: Exception) { icon = pm.getDefaultActivityIcon() }
			}
			app.label = label ?: "App"
			app.icon  = icon  ?: pm.getDefaultActivityIcon()
			app.key   = pkg
			hubList.add(app)
			addedPackages.add(pkg)
		}

		// The sort runs before this app's entry is inserted, so that entry stays at index 0
		// whatever its label.
		Collections.sort(hubList, AppLabelComparator)

		val selfApp = AppDetail()
		selfApp.key   = context.packageName
		selfApp.group = "Widgets"
		selfApp.icon  = IconResolver.resolve(context, R.mipmap.ic_launcher)
		selfApp.label = context.getString(R.string.app_name)
		hubList.add(0, selfApp)

		return hubList
	}

	/**
	 * Queries every activity that handles ACTION_CREATE_SHORTCUT on each call and keeps those of
	 * pkg. Each match becomes a fixed 1x1 item that needs no configuration.
	 */
	private fun shortcutsFor(pm: PackageManager, pkg: String): MutableList<WidgetPickerItem> {
		val result = ArrayList<WidgetPickerItem>()
		val resolved = pm.queryIntentActivities(Intent(Intent.ACTION_CREATE_SHORTCUT), 0)
		for (res in resolved) {
			val ai = res.activityInfo
			if (pkg != ai.packageName) continue
			val item = WidgetPickerItem()
			item.label = ai.loadLabel(pm).toString()
			item.component = ComponentName(ai.packageName, ai.name)
			try { item.icon = pm.getDrawable(ai.packageName, ai.iconResource, null) } catch (ignored: Exception) {}
			// Falls back to loadIcon when the icon resource cannot be loaded.
			if (item.icon == null) item.icon = ai.loadIcon(pm)
			item.configurable = false
			item.spanX = 1; item.spanY = 1
			result.add(item)
		}
		return result
	}

	// Converts the provider's minimum size to dp and maps it to 1..4 cells: [0] height, [1] width.
	private fun spanSize(info: AppWidgetProviderInfo, context: Context): IntArray {
		val out = IntArray(2)
		// Pixels per dp. At density 2.0 it is 2, so a minHeight of 360 px gives 180 dp and 3 rows.
		val cellPx = TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, 1f, context.resources.displayMetrics
		)
		// Division is in floats, so 179.5 dp still maps to 2; at density 3.0, a minWidth of 330 px
		// is 110 dp and gives 2 columns.
		val rows = info.minHeight / cellPx
		val cols = info.minWidth / cellPx
		out[0] = when {
			rows >= 250 -> 4
			rows >= 180 -> 3
			rows >= 110 -> 2
			else        -> 1
		}
		out[1] = when {
			cols >= 250 -> 4
			cols >= 180 -> 3
			cols >= 110 -> 2
			else        -> 1
		}
		return out
	}

	/**
	 * For this app's own package it returns the three built-in items without querying providers.
	 * For other packages it returns their widget providers plus their shortcuts, sorted by label.
	 */
	private fun widgetsFor(app: AppDetail, context: Context): MutableList<WidgetPickerItem?> {
		val result = ArrayList<WidgetPickerItem?>()
		if (app.key == context.packageName) {
			val clock1 = WidgetPickerItem()
			clock1.icon        = IconResolver.resolve(context, R.mipmap.ic_launcher)
			clock1.label       = context.getString(R.string.side_clock)
			clock1.component   = ComponentName(context.packageName, "g.app.gl.widgets.SideClockWidget")
			clock1.spanX       = 4
			clock1.spanY       = 2
			clock1.configurable = true
			result.add(clock1)

			val clock2 = WidgetPickerItem()
			clock2.icon        = IconResolver.resolve(context, R.mipmap.ic_launcher)
			clock2.label       = context.getString(R.string.round_clock)
			clock2.component   = ComponentName(context.packageName, "g.app.gl.widgets.CenterClockWidget")
			clock2.spanX       = 2
			clock2.spanY       = 2
			clock2.configurable = true
			result.add(clock2)

			val shortcut = WidgetPickerItem()
			shortcut.icon        = IconResolver.resolve(context, R.drawable.sh_appdrawer)
			shortcut.label       = context.getString(R.string.aug_shortcut)
			shortcut.component   = ComponentName(context.packageName, "g.app.gl.al.Shortcuts")
			shortcut.spanX       = 1
			shortcut.spanY       = 1
			shortcut.configurable = false
			result.add(shortcut)
			return result
		}

		val pkg = app.key
		val pm  = context.packageManager
		// From Lollipop onward the label comes from loadLabel; older versions read the label
		// field.
		val useLabel = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
		var installed: List<AppWidgetProviderInfo>? = null
		// If the provider list cannot be read, the result is empty and no shortcuts are added.
		try {
			installed = AUGApplication.mAppWidgetManager.installedProviders
		} catch (e: Exception) { return result }

		// The result is also empty when no providers are installed, so shortcuts are skipped in
		// that case too.
		if (installed!!.size < 1) return result
		for (info in installed) {
			val provider = info.provider
			val providerPkg = provider.packageName
			if (pkg != providerPkg) continue
			val item = WidgetPickerItem()
			var iconDrawable: Drawable? = null
			// A preview image is used only when its resource id is positive and it loads;
			// otherwise the app's own icon is used.
			if (info.previewImage > 0) {
				try { iconDrawable = pm.getDrawable(providerPkg, info.previewImage, null) }
				catch (ignored: Exception) {}
			}
			if (iconDrawable == null) iconDrawable = app.icon
			item.icon  = iconDrawable
			item.label = if (useLabel) info.loadLabel(pm).toString() else info.label
			item.component = info.provider
			item.configurable = true
			val span = spanSize(info, context)
			// spanSize returns the height first, so index 1 feeds spanX and index 0 feeds spanY.
			item.spanX = span[1]
			item.spanY = span[0]
			result.add(item)
		}

		result.addAll(shortcutsFor(context.packageManager, pkg!!))
		Collections.sort(result, WidgetLabelComparator)
		return result
	}

	private fun showPreview() {
		val panelView = LayoutInflater.from(mContext).inflate(R.layout.widget_prev_original, null, false)
		previewView = panelView
		val params = RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.FILL_PARENT,
			RelativeLayout.LayoutParams.FILL_PARENT
		)
		host.addView(panelView, params)
		panelView.startAnimation(enterAnimation)

		val hostPanel = panelView.findViewById<View>(R.id.widget_prev_original_host)
		// Top and bottom padding come from the STATUSHEIGHT and NAVHEIGHT preferences, defaulting
		// to 25 and 0.
		hostPanel.setPadding(0, AppConfig.Prefs.sharedPrefs.getInt("STATUSHEIGHT", 25), 0,
			AppConfig.Prefs.sharedPrefs.getInt("NAVHEIGHT", 0))

		val gridView = panelView.findViewById<GridView>(R.id.widget_prev_img_gridView)
		val apps     = buildWidgetList(mContext)

		// When isBusy is false, apps whose key is in allowedPackages are left out of the grid.
		if (!AppConfig.Prefs.isBusy) {
			val toRemove = ArrayList<AppDetail?>()
			// Matches are collected first and removed afterwards, because removing from apps while
			// iterating over it would throw ConcurrentModificationException.
			for (app in apps) if (allowedPackages!!.contains(app!!.key)) toRemove.add(app)
			apps.removeAll(toRemove)
		}

		gridView.adapter = object : ArrayAdapter<AppDetail?>(mContext, R.layout.widgetitem, apps) {
			// Giving each position its own view type means a recycled view is only reused for the
			// same position.
			override fun getItemViewType(i: Int): Int = i
			override fun getViewTypeCount(): Int = count
			override fun getView(pos: Int, convert: View?, parent: ViewGroup): View {
				val view = convert ?: LayoutInflater.from(mContext).inflate(R.layout.widgetitem, null, false)
				view.findViewById<ImageView>(R.id.wimview).setImageDrawable(apps[pos]!!.icon)
				view.findViewById<TextView>(R.id.wtxtview).text = apps[pos]!!.label
				return view
			}
		}
		gridView.onItemClickListener = object : AdapterView.OnItemClickListener {
			override fun onItemClick(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
				// Tapping an app replaces any open options panel with one for that app.
				showOptions(parent!!.adapter.getItem(pos) as AppDetail)
			}
		}
	}

	private fun showOptions(app: AppDetail) {
		// Closing the old panel first keeps at most one options panel stacked over the app grid.
		removeOptionsView()
		val panelView = LayoutInflater.from(mContext).inflate(R.layout.widget_prev_original, null, false)
		optionsView = panelView
		panelView.findViewById<TextView>(R.id.widget_prev_original_title).setText(R.string.long_tap_to_pick_widget)
		val params = RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.FILL_PARENT,
			RelativeLayout.LayoutParams.FILL_PARENT
		)
		host.addView(panelView, params)
		panelView.startAnimation(enterAnimation)

		val hostPanel = panelView.findViewById<View>(R.id.widget_prev_original_host)
		hostPanel.setPadding(0, AppConfig.Prefs.sharedPrefs.getInt("STATUSHEIGHT", 25), 0,
			AppConfig.Prefs.sharedPrefs.getInt("NAVHEIGHT", 0))

		val gridView = panelView.findViewById<GridView>(R.id.widget_prev_img_gridView)
		val widgets  = widgetsFor(app, mContext)
		Collections.sort(widgets, WidgetTitleComparator)
		// With no widgets the panel stays shown, but no adapter or listener is set, so its grid is
		// empty.
		if (widgets.size < 1) return

		gridView.adapter = object : ArrayAdapter<WidgetPickerItem?>(mContext, R.layout.widgetitem, widgets) {
			override fun getItemViewType(i: Int): Int = i
			override fun getViewTypeCount(): Int = count
			override fun getView(pos: Int, convert: View?, parent: ViewGroup): View {
				val view = convert ?: LayoutInflater.from(mContext).inflate(R.layout.widgetitem, null, false)
				view.findViewById<ImageView>(R.id.wimview).setImageDrawable(widgets[pos]!!.icon)
				view.findViewById<TextView>(R.id.wtxtview).text = widgets[pos]!!.label
				return view
			}
		}
		// Picking needs a long press; returning true consumes it, so no click follows.
		gridView.onItemLongClickListener = object : AdapterView.OnItemLongClickListener {
			override fun onItemLongClick(parent: AdapterView<*>?, v: View?, pos: Int, id: Long): Boolean {
				val chosen     = parent!!.adapter.getItem(pos) as WidgetPickerItem
				val hostRoot   = v!!.findViewById<View>(R.id.widget_item_host)
				mlistener.onWidgetPicked(chosen, hostRoot)
				return true
			}
		}
	}

	/**
	 * Removes both panels and nulls their fields; failures are logged rather than thrown.
	 */
	fun hideAll() {
		try {
			if (previewView != null) {
				previewView!!.startAnimation(exitAnimation)
				host.removeView(previewView)
				previewView = null
			}
			if (optionsView == null) return
			optionsView!!.startAnimation(exitAnimation)
			host.removeView(optionsView)
			optionsView = null
		} catch (e: Exception) {
			ErrorLogger.logException(e)
		}
	}

	// Returns false when only the options panel was closed, true when the whole picker was dismissed.
	fun dismissTopmost(): Boolean {
		return try {
			if (optionsView != null) {
				optionsView!!.startAnimation(exitAnimation)
				host.removeView(optionsView)
				optionsView = null
				return false
			}
			// With no options panel open, the app grid is removed; if previewView is null, !!
			// throws, and the catch logs it and still returns true.
			previewView!!.startAnimation(exitAnimation)
			host.removeView(previewView)
			true
		} catch (e: Exception) {
			ErrorLogger.logException(e)
			true
		}
	}

	/**
	 * loadAllowedPackages must run first, because showPreview dereferences allowedPackages when
	 * isBusy is false.
	 */
	fun setUp() {
		loadAllowedPackages()
		showPreview()
	}
}
