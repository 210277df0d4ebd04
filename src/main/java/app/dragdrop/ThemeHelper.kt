package app.dragdrop

import android.app.Activity
import android.graphics.Color
import androidx.appcompat.app.AppCompatActivity

/** The themes of the launcher's own screens and dialogs: light or dark after the THEME pref (0 = light). */
object ThemeHelper {

    private fun isLight(): Boolean = AppSettings.INSTANCE.getPrefs().getInt("THEME", 0) == 0

    /** The screen theme, set before the activity's onCreate. */
    fun getThemeRes(): Int = if (isLight()) R.style.ScreenThemeLight else R.style.ScreenThemeDark

    fun themeStyle(): Int = getThemeRes()

    /**
     * Gives the screen its background, an up button that leads back, and the home screen's bar
     * colours.
     */
    fun applyTheme(activity: Activity) {
        val prefs = AppSettings.INSTANCE.getPrefs()
        activity.window.setBackgroundDrawableResource(listBackgroundRes())
        activity.window.statusBarColor = prefs.getInt("STATUSBARCLR", Color.BLACK)
        activity.window.navigationBarColor = prefs.getInt("NAVBARCLR", Color.BLACK)
        if (activity is AppCompatActivity) {
            activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
    }

    /** The background of the screens' buttons. */
    fun backgroundRes(): Int = if (isLight()) R.drawable.button_light else R.drawable.button_dark

    fun textColor(): Int = if (isLight()) 0xFF212121.toInt() else 0xFFEEEEEE.toInt()

    fun listBackgroundRes(): Int = if (isLight()) R.color.list_light else R.color.list_dark

    /** The alert theme chosen in the settings (DALERTTHEME), the light one when none is. */
    @JvmStatic
    fun getDialogTheme(): Int = AppSettings.INSTANCE.getPrefs().getInt("DALERTTHEME", R.style.AppThemeforPrefW)
}
