package g.app.gl.al.home

/** What a drag in the page overview tells the adapter and the dragged entry. */
interface ItemDragCallback {

    fun onItemSelected(position: Int)

    fun onItemCleared(position: Int)

    /** Returns whether the entry moved. */
    fun onItemMove(fromPosition: Int, toPosition: Int): Boolean
}
