package app.dragdrop

/** The state a folder entry shows in the grid of its parent folder. */
object FolderStore {

    /** 1 while the folder's cached preview marks an item inside it as selected, else 0. */
    fun stateOf(folderId: String): Int {
        val preview = AppSettings.INSTANCE.getSecondaryFolderIcons().firstOrNull { it.label == folderId }
        return if (preview != null && preview.isSelected) 1 else 0
    }
}
