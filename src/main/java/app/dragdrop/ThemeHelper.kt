package app.dragdrop

import android.app.Activity
import android.graphics.Color

/** The themes of the launcher's own screens: light or dark after the THEME pref (0 = light). */
object ThemeHelper {

    fun getThemeRes(): Int =
        if (AppSettings.INSTANCE.getPrefs().getInt("THEME", 0) == 0) R.style.ScreenThemeLight
        else R.style.ScreenThemeDark

    fun themeStyle(): Int = getThemeRes()

    /** Gives the screen's system bars the home screen's bar colours. */
    fun applyTheme(activity: Activity) {
        val prefs = AppSettings.INSTANCE.getPrefs()
        activity.window.statusBarColor = prefs.getInt("STATUSBARCLR", Color.BLACK)
        activity.window.navigationBarColor = prefs.getInt("NAVBARCLR", Color.BLACK)
    }

    /** The alert theme chosen in the settings (DALERTTHEME), the light one when none is. */
    @JvmStatic
    fun getDialogTheme(): Int = AppSettings.INSTANCE.getPrefs().getInt("DALERTTHEME", R.style.AppThemeforPrefW)
}
