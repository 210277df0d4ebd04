package app.dragdrop

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity

/** The light or dark look of the launcher's own screens, from the pref THEME (0 light, else dark). */
object ThemeHelper {

    private fun isLight(): Boolean = AppSettings.INSTANCE.getPrefs().getInt("THEME", 0) == 0

    /** The screen theme, set before the activity's onCreate. */
    fun themeStyle(): Int = if (isLight()) R.style.ScreenThemeLight else R.style.ScreenThemeDark

    /** Gives the screen its background and an up button that leads back. */
    fun applyTheme(activity: Activity) {
        activity.window.setBackgroundDrawableResource(listBackgroundRes())
        if (activity is AppCompatActivity) {
            activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
    }

    /** The background of the screens' buttons. */
    fun backgroundRes(): Int = if (isLight()) R.drawable.button_light else R.drawable.button_dark

    fun textColor(): Int = if (isLight()) 0xFF212121.toInt() else 0xFFEEEEEE.toInt()

    fun listBackgroundRes(): Int = if (isLight()) R.color.list_light else R.color.list_dark
}
