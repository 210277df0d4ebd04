/*
 * Shows one folder, or one drag-and-drop page, as an overlay on the home screen. open looks up a
 * title, loads that folder's items from the SQLite tables into an AppDetail list, hands the list
 * to the DragGridView and adds folderView to host, optionally with an enter animation. setupFolder
 * must run once before any of that, because it creates dragController and popupMenu and applies
 * the colour, position and size preferences. The id that open loads is kept in AppConfig.folderId,
 * which reloadApp and reloadDragDrop read to refresh single items later. Grid events come back
 * through the DragFolderCallback methods and are mostly passed on to the activity; close removes
 * the overlay at once, while hideFolder removes it only after the exit animation ends.
 */
package app.gl.al.folder

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper

import app.dragdrop.AppSettings.INSTANCE as AppConfig
import app.dragdrop.AppDetail
import app.dragdrop.FolderIconManager
import app.dragdrop.FolderStore
import app.dragdrop.GLsettings
import app.dragdrop.HomeActivity
import app.dragdrop.IconCodec
import app.dragdrop.R
import g.app.gl.al.drag.grid.DragController
import g.app.gl.al.drag.grid.DragFolderCallback
import g.app.gl.al.drag.grid.DragGridView
import g.app.gl.al.setup.AppDatabaseHolder

/**
 * host receives folderView on each open, dragHost is handed to the DragController, and
 * screenHeight sizes the folder host to two thirds of the screen for every folder position except
 * 0.
 */
class FolderController(
    private val activity: HomeActivity,
    private val host: RelativeLayout,
    private val dragHost: RelativeLayout,
    navigationBarInset: Int,
    private val screenHeight: Int
) : DragFolderCallback {

    /**
     * Inflated without a parent, so it has no layout params until open adds it to host with
     * layoutParams.
     */
    private val folderView: ViewGroup = LayoutInflater.from(activity)
        .inflate(R.layout.folder_view_main, null, false) as ViewGroup

    /**
     * Returned by getDragView; setupFolder tints its icons with the icon colour and makes its
     * background transparent, and hideChrome hides it on each open.
     */
    private val dragopView: ViewGroup = folderView.findViewById(R.id.dragop_folder)

    init {
        // The layout must contain the top gradient view
        folderView.findViewById<View?>(R.id.top_gradient_grid) as View
    }

    private val gridView: DragGridView = folderView.findViewById(R.id.folder_content)
    /**
     * Null until the first load; each load replaces it with a new list rather than clearing the
     * old one.
     */
    private var folderApps: MutableList<AppDetail>? = null
    /**
     * Assigned only in setupFolder; resetController and onTouchEvent throw
     * UninitializedPropertyAccessException if they run before it.
     */
    private lateinit var dragController: DragController

    private val exitAnimation: Animation = AnimationUtils.loadAnimation(activity, R.anim.folder_exit)
    private val enterAnimation: Animation =
        AnimationUtils.loadAnimation(activity, R.anim.folder_enter)
    /**
     * One instance is reused for every open, so the overlay always fills host.
     */
    private val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    /**
     * Set only after a successful load in open, and cleared by close and hideFolder. The
     * background thread started in open also reads it.
     */
    private var folderOpen: Boolean = false
    private lateinit var popupMenu: PopupMenu

    /** Whether a folder is open (from open until close or hideFolder). */
    val isOpen: Boolean
        get() = folderOpen

    init {
        // The view must stay attached while the exit animation plays, so removal waits until the
        // animation ends; hideFolder is what starts this animation.
        exitAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation) {
                removeFolderView()
            }

            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationStart(animation: Animation) {
            }
        })
    }

    private fun removeFolderView() {
        host.removeView(folderView)
    }


    /**
     * Looks the title up by folder id, not by name. It returns true and pushes the title to the
     * activity only when a folder row exists, and the cursor is closed on both paths.
     */
    private fun openFolderByName(id: String): Boolean {
        val cursor: Cursor = AppDatabaseHolder.AppDatabase.folderdb.rawQuery(
            "SELECT name FROM " + "folder" + " WHERE " + "id" + "=" + id,
            null
        )
        if (cursor.moveToNext()) {
            val title: String = cursor.getString(0)
            activity.updateFolderTitle(title)
            cursor.close()
            return true
        }
        cursor.close()
        return false
    }

    /**
     * Finds the page title by matching pname, passed as a bound argument, and reads the label
     * column; false means no row, and open then stops before touching the grid.
     */
    private fun openDragDropByPname(pname: String): Boolean {
        val viewDb = AppDatabaseHolder.AppDatabase.viewdb
        val nameColumn = "label"
        val packageColumn = "pname"

        val cursor: Cursor = viewDb.rawQuery(
            "SELECT $nameColumn FROM drag_drop_table WHERE $packageColumn=?",
            arrayOf(pname)
        )
        if (cursor.moveToNext()) {
            val title: String = cursor.getString(0)
            activity.updateFolderTitle(title)
            cursor.close()
            return true
        }
        cursor.close()
        return false
    }

    /**
     * Returns -1 when AppConfig.allApps is not loaded yet, otherwise the number of items kept.
     * AppConfig.folderId is stored even on the -1 path. Rows whose app can no longer be found are
     * dropped, so 5 rows with one removed app return 4. open treats both -1 and 0 as failure.
     */
    private fun loadFolderApps(folderId: String): Int {
        AppConfig.folderId = folderId
        if (AppConfig.allApps == null) {
            return -1
        }
        folderApps = null
        folderApps = ArrayList()
        // Throws NumberFormatException for a non-numeric id before any query runs.
        val pageNumber = Integer.parseInt(AppConfig.folderId!!)
        val cursor =
            AppDatabaseHolder.AppDatabase.folderdb.rawQuery(
                "SELECT * FROM " + "folderapps" +
                        " WHERE " + "id" + "=" + folderId +
                        " ORDER BY " + "position" + " ASC", null
            )
        while (true) {
            // Turns a null cursor into a NullPointerException instead of reading from it.
            val c = cursor ?: throw NullPointerException()
            if (!c.moveToNext()) {
                break
            }
            val folderDetail = appDetailFromCursor(cursor, pageNumber)
            if (folderDetail != null) {
                folderApps!!.add(folderDetail)
            }
        }
        val c = cursor ?: throw NullPointerException()
        c.close()
        return folderApps!!.size
    }

    /**
     * Works like loadFolderApps, but on drag_drop_table ordered by x. The column list is fixed so
     * that readDragDropItem can read by index (0 id through 7 intent), and that method may delete
     * broken rows while this loop is still reading.
     */
    private fun loadDragDropPage(pageId: String): Int {
        AppConfig.folderId = pageId
        if (AppConfig.allApps == null) {
            return -1
        }
        folderApps = null
        folderApps = ArrayList()
        val cursor = AppDatabaseHolder.AppDatabase.viewdb.rawQuery(
            "SELECT id,x,pname,cname,label," +
                    "current_icon,icon,intent" + " FROM drag_drop_table WHERE pageid=" + pageId +
                    " ORDER BY x ASC", null
        )
        val pageNumber = Integer.parseInt(pageId)
        while (true) {
            val c = cursor ?: throw NullPointerException()
            if (!c.moveToNext()) {
                break
            }
            val folderApp = readDragDropItem(cursor, pageNumber)
            if (folderApp != null) {
                folderApps!!.add(folderApp)
            }
        }
        val c = cursor ?: throw NullPointerException()
        c.close()
        return folderApps!!.size
    }

    private fun setTopView(grid: DragGridView, top: View) {
        grid.setTopView(top)
    }

    /**
     * Also refreshes the title text, so an open always shows the title that openFolderByName or
     * openDragDropByPname just set.
     */
    private fun hideChrome() {
        updateTitle()
        dragopView.visibility = View.INVISIBLE
        folderView.findViewById<View>(R.id.top_gradient_grid).visibility = View.INVISIBLE
    }

    /**
     * Used by the Sort menu item; it does nothing while no folder is open.
     */
    private fun refreshGrid() {
        if (folderOpen) {
            gridView.sortItems()
        }
    }

    /**
     * Fills the rect with the view's visible area in global coordinates; open passes the result to
     * the grid once layout is done.
     */
    private fun visibleRectOf(view: View): Rect {
        val rect = Rect()
        view.getGlobalVisibleRect(rect)
        return rect
    }

    /**
     * Sets position and page id on whatever findApp returns for the two string columns; it returns
     * null when no app matches, and the caller then skips the row.
     */
    private fun appDetailFromCursor(c: Cursor?, pageId: Int): AppDetail? {
        val app = activity.findApp(c!!.getString(1), c.getString(2))
        if (app != null) {
            app.setPosition(c.getInt(3))
            app.setPageId(pageId)
            return app
        }
        return null
    }

    /**
     * Chooses one of three kinds by class name. A class name equal to AppConfig.folderPackage is a
     * folder, a class name without AppConfig.plusMarker is an installed app, and anything else is
     * an entry that is launched from a stored intent URI. A folder or intent entry with no usable
     * icon has its row deleted and yields null. An app that findApp cannot resolve yields null,
     * but its row is kept.
     */
    private fun readDragDropItem(c: Cursor, pageId: Int): AppDetail? {
        val app = AppDetail()
        app.setId(c.getInt(0))
        app.setHomeName(AppConfig.homeName)
        app.setPageId(pageId)
        app.setPosition(c.getInt(1))
        app.setPackageName(c.getString(2))
        app.setClassName(c.getString(3))
        app.setLabel(c.getString(4))
        app.setIconBlob(c.getBlob(5))
        // getClassName()!! throws if the cname column was null.
        if (app.getClassName()!! == AppConfig.folderPackage) {
            val iconData = app.getIconBlob()
            if (iconData != null && iconData.isNotEmpty()) {
                app.setIcon(
                    IconCodec.decodeIcon(
                        activity,
                        iconData
                    )
                )
            }
            // The folder icon falls back from the stored blob to one built by FolderIconManager
            // from the package name; only when both are missing is the row removed.
            if (app.getIcon() == null) {
                app.setIcon(
                    FolderIconManager().getFolder(
                        app.getPackageName(), activity
                    ).getIcon()
                )
                if (app.getIcon() == null) {
                    AppDatabaseHolder.AppDatabase.viewdb.execSQL(
                        "DELETE FROM drag_drop_table WHERE id=" + app.getId()
                    )
                    return null
                }
            }
            app.setState(FolderStore.stateOf(app.getPackageName()!!))
            return app
        } else if (!app.getClassName()!!.contains(AppConfig.plusMarker)) {
            val existing = activity.findApp(
                app.getPackageName(),
                app.getClassName()
            ) ?: return null
            // A null label, or one equal to AppConfig.drawerTag, is replaced by the app's own
            // name.
            if (app.getLabel() == null || app.getLabel() == AppConfig.drawerTag) {
                app.setLabel(existing.getAppName())
            }
            val iconData = app.getIconBlob()
            // A non-empty blob is decoded; a null or empty blob uses the installed app's icon.
            val resolvedIcon =
                if (iconData != null) {
                    if (iconData.isNotEmpty()) {
                        IconCodec.decodeIcon(
                            activity,
                            iconData
                        )
                    } else {
                        existing.getAppIcon()
                    }
                } else {
                    existing.getAppIcon()
                }
            app.setIcon(resolvedIcon)
            app.setAppInfo(existing.getAppInfo())
            app.setComponentInfo(existing.getComponentInfo())
            app.setState(existing.getState())
            return app
        } else {
            // Tries current_icon (column 5) first and falls back to the icon column (6) only when
            // decoding the first gives null.
            val decodedIcon: Drawable? = IconCodec.decodeIcon(activity, app.getIconBlob())
                ?: run {
                    IconCodec.decodeIcon(
                        activity, c.getBlob(6)
                    )
                }
            app.setIcon(decodedIcon)
            if (app.getIcon() != null) {
                app.setIntentUri(c.getString(7))
                return app
            }
            AppDatabaseHolder.AppDatabase.viewdb.execSQL(
                "DELETE FROM drag_drop_table WHERE id=" + app.getId()
            )
            return null
        }
    }

    /**
     * Removes the overlay at once, without the exit animation. It needs setupPopupMenu to have
     * run, because popupMenu is lateinit.
     */
    fun close() {
        if (folderOpen) {
            folderOpen = false
            popupMenu.dismiss()
            removeFolderView()
        }
    }

    /**
     * Returns false, and adds nothing to host, when the title lookup fails or fewer than one item
     * loads. The title lookup runs before the grid is cleared, so a missing folder leaves the
     * previous grid contents in place. isDragDropMode selects which database and table are used.
     */
    fun open(
        folderId: String,
        animateOpen: Boolean,
        isDragDropMode: Boolean
    ): Boolean {
        if (if (isDragDropMode) {
                !openDragDropByPname(folderId)
            } else {
                !openFolderByName(folderId)
            }
        ) {
            return false
        }
        gridView.clearItems()

        if (if (isDragDropMode) {
                loadDragDropPage(folderId) < 1
            } else {
                loadFolderApps(folderId) < 1
            }
        ) {
            return false
        }
        gridView.setItems(folderApps!!, folderId)
        hideChrome()
        folderOpen = true
        folderView.clearAnimation()
        host.addView(folderView, layoutParams)
        folderView.viewTreeObserver.addOnGlobalLayoutListener(
            object :
                ViewTreeObserver.OnGlobalLayoutListener {
                // The listener removes itself first, so it runs only for the first layout after
                // this open.
                override fun onGlobalLayout() {
                    folderView.getViewTreeObserver().removeOnGlobalLayoutListener(this)
                    // Waits off the main thread until the grid is ready, then hands it the visible area
                    Thread(object : Runnable {
                        override fun run() {
                            gridView.getInitedLock()
                            // Re-checks folderOpen after the wait, so a folder closed in the
                            // meantime never gets its visible rect set.
                            if (folderOpen) {
                                folderView.post(object : Runnable {
                                    override fun run() {
                                        val hostView =
                                            folderView.findViewById<View>(R.id.folder_host)
                                        val visibleRect = this@FolderController.visibleRectOf(
                                            hostView
                                        )
                                        gridView.setVisibleRect(visibleRect)
                                    }
                                })
                            }
                        }
                    }).start()
                }
            })
        // onFolderOpened is scheduled 10 ms before the enter animation ends; with a 300 ms
        // animation it fires after 290 ms. postDelayed returns false if the message could not be
        // queued, and the method then falls through and calls onFolderOpened at once.
        if (animateOpen) {
            folderView.startAnimation(enterAnimation)
            if (Handler().postDelayed(object : Runnable {
                    override fun run() {
                        gridView.onFolderOpened()
                    }
                }, (enterAnimation.duration - 10).toLong())) {
                return true
            }
        }
        gridView.onFolderOpened()
        return true
    }

    fun updateTitle() {
        folderView.findViewById<TextView>(R.id.folder_name).text = activity.folderTitle()
    }


    /**
     * A THEME preference of 0 (also the default) picks the light style, and any other value picks
     * the dark one. The menu is anchored to the option view and aligned to its end.
     */
    fun setupPopupMenu() {
        var lightTheme = false
        if (AppConfig.preferences.getInt(
                "THEME",
                0
            ) == 0
        ) {
            lightTheme = true
        }
        val contextThemeWrapper: Context = ContextThemeWrapper(
            activity,
            (if (lightTheme) R.style.AppThemeforPrefW else R.style.AppThemeforPrefB)
        )
        popupMenu = PopupMenu(
            contextThemeWrapper,
            folderView.findViewById<View?>(R.id.option),
            Gravity.END
        )
        popupMenu.inflate(R.menu.folder_option)
        popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.folder_option_menu_settings -> {
                        val intent = Intent(activity, GLsettings::class.java)
                        val bundle = Bundle()
                        // The settings screen receives which=folder in its extras.
                        bundle.putString("which", "folder")
                        intent.putExtras(bundle)
                        activity.startActivity(intent)
                        return true
                    }

                    R.id.folder_option_menu_sort -> {
                        refreshGrid()
                        return true
                    }

                    else -> return false
                }
            }
        })
    }

    fun startDrag(
        view: View,
        offsetX: Float,
        offsetY: Float,
        shadowRect: Rect
    ) {
        gridView.startDrag(view, offsetX, offsetY, shadowRect)
    }

    override fun onBackgroundClick(backgroundView: View) {
        activity.onFolderBackgroundClick()
    }

    override fun onControllerReady(controller: DragController) {
        activity.onDragControllerReady(controller)
    }

    /**
     * The new position is saved first, then the grid clears its drag state and moves the item. The
     * folder preview is refreshed only when the move touched the first AppConfig.gridSize slots
     * and the position really changed. With gridSize 9, a move from 12 to 3 refreshes it, 12 to 15
     * does not, and 4 to 4 does not.
     */
    override fun onAppMoved(
        app: AppDetail,
        oldIndex: Int
    ) {
        FolderIconStore.savePosition(app)
        gridView.clearDragState()
        gridView.moveItem(app, app.getPosition())
        if ((oldIndex < AppConfig.gridSize || app.getPosition() < AppConfig.gridSize) && app.getPosition() != oldIndex) {
            activity.updateFolderPreview(app.getPageId().toString())
        }
    }

    override fun onPackageSelected(packageName: String) {
        activity.updateFolderPreview(packageName)
    }

    /**
     * The view's tag must be an AppDetail, or the cast throws ClassCastException.
     */
    override fun onItemLongClick(itemView: View) {
        activity.onFolderItemLongClick(
            itemView.tag as AppDetail,
            itemView
        )
    }

    override fun onItemClick(app: AppDetail) {
        activity.onFolderItemClick(app)
    }

    override fun onScroll(center: Int, height: Int) {
        gridView.handleScroll(center, height)
    }

    fun refreshGridView() {
        gridView.refresh()
    }

    /**
     * Needs setupFolder to have created dragController.
     */
    fun resetController() {
        dragController.reset()
        activity.onDragReset()
    }

    fun getDragView(): ViewGroup {
        return dragopView
    }

    fun onTouchEvent(event: MotionEvent) {
        dragController.onTouchEvent(event)

    }

    /**
     * Must run before open, close, hideFolder, resetController or onTouchEvent, because it
     * initialises dragController and popupMenu. Default colours: a white background, black icons
     * and a black title.
     */
    fun setupFolder() {
        dragController = DragController(activity, this, dragHost)
        gridView.setup(this, dragController)
        refreshGridView()
        val folderBackgroundColor =
            AppConfig.preferences.getInt("FOLDERBACKCLR", Color.WHITE)
        // The popup must exist before the option click listener below can show it.
        setupPopupMenu()
        folderView.findViewById<View>(R.id.option).setOnClickListener(object : View.OnClickListener {
            public override fun onClick(v: View?) {
                popupMenu.show()
            }
        })

        val iconColor = AppConfig.preferences.getInt("FOLDERICONCOLR", Color.BLACK)
        folderView.findViewById<ImageView>(R.id.option)
            .setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP)
        dragopView.findViewById<ImageView>(R.id.remove_frm_flder_img).setColorFilter(
            iconColor, PorterDuff.Mode.SRC_ATOP
        )
        dragopView.findViewById<ImageView>(R.id.uninstall_img).setColorFilter(
            iconColor, PorterDuff.Mode.SRC_ATOP
        )
        dragopView.findViewById<ImageView>(R.id.nav_info_img).setColorFilter(
            iconColor, PorterDuff.Mode.SRC_ATOP
        )
        dragopView.findViewById<ImageView>(R.id.hided_img).setColorFilter(
            iconColor, PorterDuff.Mode.SRC_ATOP
        )
        dragopView.findViewById<ImageView>(R.id.folder_img).setColorFilter(
            iconColor, PorterDuff.Mode.SRC_ATOP
        )
        dragopView.findViewById<ImageView>(R.id.selected_text_back_img)
            .setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP)
        dragopView.findViewById<TextView>(R.id.selected_text).setTextColor(iconColor)
        dragopView.setBackgroundColor(Color.TRANSPARENT)
        val host = folderView.findViewById<RelativeLayout>(R.id.folder_host)
        // The navigation-bar spacer is hidden and the grid gets 2 dp padding on every side by
        // default; only the 0 and 3 positions on a device with a navigation bar change both.
        folderView.findViewById<View>(R.id.navigation_bar).setVisibility(View.GONE)
        val dp2Px = HomeActivity.dpToPx(2)
        gridView.setGridPadding(
            dp2Px,
            dp2Px,
            dp2Px,
            dp2Px
        )

        val folderPosition = AppConfig.preferences.getInt("FOLDERPOS", 1)
        // Positions 0 and 3 leave room for the navigation bar when the activity reports one
        run {
            // Position 1 is top and 2 is center, and both skip the navigation-bar padding. Any
            // value outside 0 to 3 leaves the gravity unchanged.
            if (folderPosition != 0) {
                if (folderPosition == 1) {
                    folderView.findViewById<LinearLayout>(R.id.folder_host_all).gravity =
                        Gravity.TOP
                    return@run
                } else if (folderPosition == 2) {
                    folderView.findViewById<LinearLayout>(R.id.folder_host_all).gravity =
                        Gravity.CENTER
                    return@run
                } else if (folderPosition != 3) {
                    return@run
                } else {
                    folderView.findViewById<LinearLayout>(R.id.folder_host_all).gravity =
                        Gravity.BOTTOM
                    if (!activity.hasNavigationBar()) {
                        return@run
                    }
                }
            } else {
                folderView.findViewById<LinearLayout>(R.id.folder_host_all).gravity = Gravity.TOP
                if (!activity.hasNavigationBar()) {
                    return@run
                }
            }
            // The bottom padding adds the navigation bar height; if 2 dp is 4 px and the bar is 48
            // px, the bottom padding becomes 52 px.
            gridView.setGridPadding(
                dp2Px,
                dp2Px,
                dp2Px,
                HomeActivity.navigationBarHeight() + dp2Px
            )

            folderView.findViewById<View>(R.id.navigation_bar).setVisibility(View.VISIBLE)

            val navParams = folderView.findViewById<View>(R.id.navigation_bar).getLayoutParams()
            navParams.height = HomeActivity.navigationBarHeight()
            folderView.findViewById<View>(R.id.navigation_bar).setLayoutParams(navParams)
            folderView.findViewById<View>(R.id.navigation_bar).setBackgroundColor(activity.navigationBarColor())
        }

        // Consumes long presses on the whole folder area by returning true.
        folderView.findViewById<View>(R.id.folder_host_all)
            .setOnLongClickListener { true }
        val title = folderView.findViewById<TextView>(R.id.folder_name)
        title.text = activity.folderTitle()
        title.setTextColor(AppConfig.preferences.getInt("FOLDERTITLECLR", Color.BLACK))
        title.setOnClickListener(object : View.OnClickListener {
            public override fun onClick(v: View) {
                // Any exception thrown by the activity's title handler is swallowed, so a failed
                // title click never crashes the folder.
                try {
                    activity.onFolderTitleClick()
                } catch (e: Exception) {
                }
            }
        })
        val topView = folderView.findViewById<View>(R.id.top_gradient_grid)
        setTopView(gridView, topView)
        // The cast requires the parent of folder_host to be a LinearLayout.
        val hostParams = host.layoutParams as LinearLayout.LayoutParams


        // Integer division happens before doubling, so a screenHeight of 1000 gives 666 rather
        // than 667.
        hostParams.height =
            if (AppConfig.preferences.getInt("FOLDERPOS", 1) == 0) {
                ViewGroup.LayoutParams.MATCH_PARENT
            } else {
                (screenHeight / 3) * 2
            }
        host.layoutParams = hostParams
        // The top padding keeps the folder content below the status bar.
        host.setPadding(0, HomeActivity.statusBarHeight(), 0, 0)
        host.setBackgroundColor(folderBackgroundColor)
    }

    /**
     * Depends on AppConfig.folderId from the last folder load, and only the first matching row is
     * used. If the app can no longer be found, the grid is left unchanged.
     */
    fun reloadApp(
        packageName: String,
        className: String
    ) {
        val cursor: Cursor =
            AppDatabaseHolder.AppDatabase.folderdb.rawQuery(
                "SELECT * FROM " +
                        "folderapps" + " WHERE " + "id" + "=" + AppConfig.folderId +
                        " AND " + "pname" + "=?" + " AND " + "cname" + "=?",
                arrayOf(packageName, className)
            )
            ?: throw NullPointerException()
        if (cursor.moveToNext()) {
            val detail: AppDetail? = appDetailFromCursor(
                cursor, Integer.parseInt(
                    AppConfig.folderId ?: throw NullPointerException()
                )
            )
            if (detail != null) {
                gridView.updateApp(packageName, className, detail)
            }
        }
        cursor.close()
    }

    /**
     * Reads one row of the current page by id. readDragDropItem may delete that row and return
     * null, and the grid item is then left unchanged.
     */
    fun reloadDragDrop(appId: Int) {
        val cursor: Cursor? =
            AppDatabaseHolder.AppDatabase.viewdb.rawQuery(
                "SELECT id,x,pname,cname,label," +
                        "current_icon,icon,intent" + " FROM drag_drop_table WHERE pageid=" + AppConfig.folderId +
                        " AND id=" + appId, null
            )
        if (cursor == null) {
            throw NullPointerException()
        }
        if (cursor.moveToNext()) {
            val app: AppDetail? = readDragDropItem(
                cursor, Integer.parseInt(
                    AppConfig.folderId ?: throw NullPointerException()
                )
            )
            if (app != null) {
                gridView.updateItem(appId, app)
            }
        }
        cursor.close()
    }

    /**
     * Starts the exit animation; the view stays attached until the animation listener removes it.
     */
    fun hideFolder() {
        if (folderOpen) {
            folderOpen = false
            popupMenu.dismiss()
            folderView.startAnimation(exitAnimation)
        }
    }
}
