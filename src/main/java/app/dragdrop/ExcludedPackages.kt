package app.dragdrop

/** The packages that offer widgets: those of the installed widget providers. */
object ExcludedPackages {

    fun excluded(): MutableCollection<String?> {
        val packages = LinkedHashSet<String?>()
        for (info in AUGApplication.mAppWidgetManager.installedProviders) {
            packages.add(info.provider.packageName)
        }
        return packages
    }
}
