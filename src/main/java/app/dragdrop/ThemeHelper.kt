package app.dragdrop

/** The themes the launcher's dialogs and screens take from the preferences. */
object ThemeHelper {

    /** The alert theme chosen in the settings (DALERTTHEME), the light one when none is. */
    @JvmStatic
    fun getDialogTheme(): Int = AppSettings.INSTANCE.getPrefs().getInt("DALERTTHEME", R.style.AppThemeforPrefW)
}
