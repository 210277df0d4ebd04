/*
 * Backs a RecyclerView of home screen pages, where the list may end with a placeholder slot that
 * becomes a new page when clicked. Clicks, long-clicks and drag callbacks from an ItemTouchHelper
 * edit the list in place, mirror each change to DragDropDao by page id and renumber each item's
 * position. The home page index is kept in shared preferences under MAINHOMEPAGE and rewritten
 * after removals and moves. setItemTouchHelper must be called before a long-click can start a
 * drag, and isModified reports whether any page was added, removed or moved.
 */
package g.app.gl.al.home

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.dragdrop.AppSettings as AppConfig
import app.dragdrop.ErrorLogger
import app.dragdrop.R
import app.drag.DragDropDao
import java.util.Collections

class HomeScreenAdapter(
        private val items: MutableList<HomeScreenItem>,
        private val itemWidth: Int,
        private val itemHeight: Int)
    : RecyclerView.Adapter<HomeScreenAdapter.HomeViewHolder>(), ItemDragCallback {
    /**
     * Set by appendItem, removeItem and onItemMove; nothing in this class resets it.
     */
    private var modified = false
    /**
     * Must be set through setItemTouchHelper before any long-click, or the forced unwrap in
     * onLongClick throws.
     */
    private var itemTouchHelper: ItemTouchHelper? = null

    private inner class ItemClickListener : View.OnClickListener {

        override fun onClick(v: View) {
            // One listener class serves both buttons: the delete button removes its page, and any
            // other view marks its page as home.
            if (v.id == R.id.home_screen_item_delete) {
                // Relies on the clicked view's tag holding its HomeScreenItem; any other tag makes
                // the cast throw.
                val item = v.tag as HomeScreenItem
                removeItem(item.position)
            } else {
                val item = v.tag as HomeScreenItem
                // A placeholder cannot become the home page, so it turns into a new page
                if (!setHomePage(item)) {
                    appendItem()
                }
            }
        }
    }

    private inner class ItemLongClickListener(private val holder: HomeViewHolder)
        : View.OnLongClickListener {

        override fun onLongClick(v: View): Boolean {
            val item = v.tag as HomeScreenItem
            // Placeholders cannot be dragged, yet returning true still consumes the long-click.
            if (item.isPlaceholder) {
                return true
            }
            itemTouchHelper!!.startDrag(holder)
            return true
        }
    }

    inner class HomeViewHolder(itemView: View)
        : RecyclerView.ViewHolder(itemView), ItemDragCallback {
        val itemHost: RelativeLayout
        /**
         * Grows the dragged page to 110% over 200 ms as feedback; onItemCleared scales it back to
         * 100%.
         */
        override fun onItemSelected(position: Int) {
            val animSet = AnimatorSet()
            val anim = ObjectAnimator.ofPropertyValuesHolder(
                    itemView,
                    PropertyValuesHolder.ofFloat("scaleX", 1.1f),
                    PropertyValuesHolder.ofFloat("scaleY", 1.1f))
                    .setDuration(200)
            animSet.play(anim)
            animSet.start()
        }

        override fun onItemCleared(position: Int) {
            val animSet = AnimatorSet()
            val anim = ObjectAnimator.ofPropertyValuesHolder(
                    itemView,
                    PropertyValuesHolder.ofFloat("scaleX", 1f),
                    PropertyValuesHolder.ofFloat("scaleY", 1f))
                    .setDuration(200)
            animSet.play(anim)
            animSet.start()
        }

        /**
         * Moves are handled by the adapter's own onItemMove, so the holder refuses them.
         */
        override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
            return false
        }

        init {
            itemHost = itemView.findViewById(R.id.home_screen_item_host)
        }
    }

    // Adds an empty slot at the end while the page limit allows it
    private fun addPlaceholder() {
        // Expects a non-empty list, since an empty one makes this index -1. Returning when the
        // last item is already a placeholder keeps at most one slot at the end.
        val lastItem = items[items.size - 1]
        if (lastItem.isPlaceholder) {
            return
        }
        // With a limit of 5, a list of four items gets a fifth slot, while a list of five gets
        // none.
        if (items.size < AppConfig.Prefs.getMaxCols()) {
            val item = HomeScreenItem()
            item.setPlaceholder(true)
            item.setPackage(null)
            items.add(item)
            notifyItemInserted(items.size - 1)
        }
    }
    private fun saveHomePage() {
        // If more than one item is marked home, the last one's position is the value left stored.
        for (homeScreenItem in items) {
            if (homeScreenItem.isHomePage) {
                AppConfig.Prefs.getPrefs().edit().putInt("MAINHOMEPAGE", homeScreenItem.position).apply()
            }
        }
    }

    private fun applyItemSize(itemContainer: RelativeLayout) {
        val layoutParams = itemContainer.layoutParams
        layoutParams.height = itemHeight
        layoutParams.width = itemWidth
    }

    fun appendItem() {
        // Converts the trailing slot into a real page. With a limit of 5 and four pages plus a
        // placeholder, the placeholder becomes the fifth page and addPlaceholder adds nothing, so
        // no slot is left to click.
        if (items.size <= AppConfig.Prefs.getMaxCols()) {
            val newPage = items[items.size - 1]
            newPage.setPlaceholder(false)
            newPage.clear()
            // Runs after the placeholder flag is cleared, so addPlaceholder sees a real page at
            // the end and may append a new slot behind it.
            addPlaceholder()
            newPage.setPageId(DragDropDao.nextPageId)
            modified = true
        }
    }

    val isModified: Boolean
        get() = modified

    override fun onBindViewHolder(holder: HomeViewHolder, position: Int) {
        // Any exception while binding is caught and dropped without logging, leaving that item
        // partly set up.
        try {
            val item = items[position]
            item.bind(holder.itemHost, position)
            applyItemSize(holder.itemHost)
            item.render()
            item.getPrimaryView()!!.setOnClickListener(ItemClickListener())
            item.getSecondaryView()!!.setOnClickListener(ItemClickListener())
            item.clear()
            // Only the secondary view starts a drag on long-click.
            item.getSecondaryView()!!.setOnLongClickListener(ItemLongClickListener(holder))
            item.attachListeners()
        } catch (ignored: Exception) {}
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.home_screen_item, parent, false)
        return HomeViewHolder(itemView)
    }

    fun removeItem(position: Int) {
        try {
            modified = true
            val item = items[position]
            // The stored page is deleted by its id before the item leaves the list.
            DragDropDao.deletePage(item.getPageId())
            items.removeAt(position)
            notifyItemRemoved(position)
            // Removal frees room under the limit, so a placeholder may be appended again.
            addPlaceholder()
            // Items after the removed one shift down by one: removing page 1 of pages 0, 1, 2
            // renumbers page 2 to 1.
            for (i in position until items.size) {
                val itemI = items[i]
                itemI.setPosition(itemI.position - 1)
            }
            // A deleted home page hands its mark to the page now in its place, or to the new last
            // page, so the stored index stays within the pages.
            val pageCount = items.count { !it.isPlaceholder }
            if (item.isHomePage && pageCount > 0) {
                items[Math.min(position, pageCount - 1)].setHome(true)
            }
            saveHomePage()
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    override fun onItemCleared(position: Int) {}
    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        try {
            val fromItem = items[fromPosition]
            val toItem = items[toPosition]
            // Refusing moves onto or off a placeholder keeps it at the end of the list.
            if (fromItem.isPlaceholder || toItem.isPlaceholder) {
                return false
            }
            modified = true
            // Swap neighbours one step at a time so the stored pages follow the moved item
            if (fromPosition < toPosition) {
                for (i in fromPosition until toPosition) {
                    val movedItem = items[i]
                    val neighbour = items[i + 1]
                    DragDropDao.swapPages(movedItem.getPageId(),
                            neighbour.getPageId())
                    movedItem.setPosition(i + 1)
                    neighbour.setPosition(i)
                    Collections.swap(items, i, i + 1)
                }
            } else if (fromPosition >= toPosition) {
                for (i in fromPosition downTo toPosition + 1) {
                    val movedItem = items[i]
                    val neighbour = items[i - 1]
                    DragDropDao.swapPages(movedItem.getPageId(),
                            neighbour.getPageId())
                    movedItem.setPosition(i - 1)
                    neighbour.setPosition(i)
                    Collections.swap(items, i, i - 1)
                }
            }
            notifyItemMoved(fromPosition, toPosition)
            // The home mark travels with its item, so the stored index is rewritten from that
            // item's new position.
            saveHomePage()
            return true
        } catch (e: Exception) {
            ErrorLogger.logException(e)
            return false
        }
    }

    override fun onItemSelected(position: Int) {}
    override fun getItemCount(): Int {
        return items.size
    }

    private fun setHomePage(item: HomeScreenItem): Boolean {
        if (item.isPlaceholder) {
            return false
        }
        if (item.isHomePage) {
            return true
        }
        // The stored index, not the items' flags, picks the page to unmark; an index at or past
        // the list size unmarks nothing.
        val curHome = AppConfig.Prefs.getPrefs().getInt("MAINHOMEPAGE", 0)
        if (items.size > curHome) {
            items[curHome].setHome(false)
        }
        item.setHome(true)
        AppConfig.Prefs.getPrefs().edit().putInt("MAINHOMEPAGE", item.position).apply()
        return true
    }

    fun setItemTouchHelper(helper: ItemTouchHelper) {
        itemTouchHelper = helper
    }
}
