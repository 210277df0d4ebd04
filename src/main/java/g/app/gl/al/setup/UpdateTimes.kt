package g.app.gl.al.setup

import android.content.pm.PackageManager
import app.dragdrop.AppSettings

/** When each package was last installed or updated. */
object UpdateTimes {

    /** -1 for a package that is not installed. */
    fun lastUpdated(packageName: String): Long {
        return try {
            AppSettings.INSTANCE.getRepo().getContext().packageManager
                .getPackageInfo(packageName, 0).lastUpdateTime
        } catch (e: PackageManager.NameNotFoundException) {
            -1L
        }
    }
}
