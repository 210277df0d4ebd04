package app.dragdrop

import android.content.Intent

/** The running home screen, told of the system's broadcasts (AppSettings' receivers). */
interface AppCleanup {

    fun onScreenOn()

    fun onPackageChanged(intent: Intent)

    fun onWidgetBroadcast(intent: Intent)
}
