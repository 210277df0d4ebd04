package app.dragdrop

import android.content.Intent
import android.content.pm.PackageManager

/** The packages that offer shortcuts: those with an ACTION_CREATE_SHORTCUT activity. */
object PackageLister {

    fun listPackages(pm: PackageManager): MutableCollection<String?> {
        val packages = LinkedHashSet<String?>()
        for (info in pm.queryIntentActivities(Intent(Intent.ACTION_CREATE_SHORTCUT), 0)) {
            packages.add(info.activityInfo.packageName)
        }
        return packages
    }
}
