package g.app.gl.al.home

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import app.dragdrop.R

/**
 * One entry of the page overview: a home page ("Page N", marked when it is the home page) or the
 * placeholder that adds a page. While bound to a view holder's host its views follow every change
 * of position, home flag and placeholder flag.
 */
class HomeScreenItem {
    private var index = 0
    private var placeholder = false
    private var home = false
    private var id = 0
    private var packageName: String? = null
    private var host: RelativeLayout? = null

    val position: Int
        get() = index

    val isPlaceholder: Boolean
        get() = placeholder

    val isHomePage: Boolean
        get() = home

    fun setPosition(position: Int) {
        index = position
        render()
    }

    fun setPlaceholder(placeholder: Boolean) {
        this.placeholder = placeholder
        render()
    }

    fun setHome(home: Boolean) {
        this.home = home
        render()
    }

    fun getPageId(): Int = id

    fun setPageId(pageId: Int) {
        id = pageId
    }

    /** The package the entry stands for; a placeholder has none. */
    fun setPackage(packageName: String?) {
        this.packageName = packageName
    }

    /** Shows this entry in the host; an entry that showed there before lets go of it. */
    fun bind(host: RelativeLayout, position: Int) {
        val previous = host.tag as? HomeScreenItem
        if (previous !== this) previous?.host = null
        this.host = host
        index = position
    }

    /** Writes the label, the home mark and the delete view; a placeholder cannot be deleted. */
    fun render() {
        val host = host ?: return
        host.findViewById<TextView>(R.id.home_screen_item_label)!!.text =
            if (placeholder) host.context.getString(R.string.home_screen_add)
            else host.context.getString(R.string.home_screen_page, index + 1)
        host.findViewById<View>(R.id.home_screen_item_home)!!.visibility =
            if (home && !placeholder) View.VISIBLE else View.GONE
        host.findViewById<View>(R.id.home_screen_item_delete)!!.visibility =
            if (placeholder) View.GONE else View.VISIBLE
    }

    /** The delete view. */
    fun getPrimaryView(): View? = host?.findViewById(R.id.home_screen_item_delete)

    /** The page itself: tap to make it home (or add a page), long press to drag. */
    fun getSecondaryView(): View? = host

    /** Drops the picked-up look a drag may have left on the host. */
    fun clear() {
        host?.scaleX = 1f
        host?.scaleY = 1f
    }

    /** Tags the views with this entry, which the adapter's listeners read. */
    fun attachListeners() {
        getPrimaryView()?.tag = this
        getSecondaryView()?.tag = this
    }
}
