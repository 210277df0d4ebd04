/*
 * Backs up and restores a group of gesture, layout and colour preferences as one line of text.
 * toSettingsString first refreshes every field from preferences through loadSettings, then writes
 * the fields as key=value pairs between the prefix and the " <-[END]->" marker. parseSettings
 * reads such a line back into the same fields, clamps them through applyLimits and stores them
 * through saveSettings. The fields are the state shared by these steps, so a key missing from a
 * parsed line keeps whatever value its field held before.
 */
package app.launcher.backup

import android.graphics.Color
import app.dragdrop.AppSettings.INSTANCE as AppConfig
import app.dragdrop.BadgeUtils
import app.dragdrop.HomeActivity
import app.dragdrop.GridCalculator as LayoutCalculator

/**
 * utilRepo is used only by applyLimits, which asks it whether to skip clamping and for the screen
 * width.
 */
class HomeGestureBackup(private val utilRepo: UtilRepository) {
    // all settings
    private var backColour: Int = 0
    /**
     * imgHeight is the input to the grid calculation in applyLimits and is then overwritten by its
     * result; the unread badge radius saved in saveSettings is also derived from it.
     */
    private var imgHeight: Int = 0
    private var columnNo: Int = 0
    private var gestureColour: Int = 0
    private var gestureWidth: Int = 0
    private var textColour: Int = 0
    private var imgHeightCurrent: Int = 0
    private var imgVisible: Boolean = true
    private var textHeight: Int = 0
    private var textSize: Int = 0
    private var textSizeCurrent: Int = 0
    private var textSizeSpecial: Int = 0
    private var textVisible: Boolean = true
    /**
     * The initial values here count only for keys that a parsed line leaves out when no
     * loadSettings call came first; some differ from the preference defaults, e.g. homeFullGesture
     * starts false here but defaults to true in loadSettings.
     */
    private var homeFullGesture: Boolean = false
    /**
     * Serialized under the specialCase key, not under a key of its own name.
     */
    private var horizontalGestureSearch: Boolean = false
    private var gestureEnabled: Boolean = true
    private var gestureOnMainHomeOnly: Boolean = false
    private var closeOnItemClick: Boolean = false
    /**
     * position, verticalSize and horizontalSize take any string when parsed; applyLimits replaces
     * a value outside its list with "fill", "smallVertical" or "smallHorizontal", the same values
     * used as initial and preference defaults.
     */
    private var position: String = "fill"
    private var verticalSize: String = "smallVertical"
    private var horizontalSize: String = "smallHorizontal"

    // helpers
    val prefix: String
        get() = "[HOME-GES-UI]->"
    /**
     * Splits tokens in parseSettings, so no serialized value may contain a comma;
     * keyValueSeparator's length is added to each key's length to find where a value starts.
     */
    val separator = ","
    val keyValueSeparator = "="
    /**
     * The fixed indexes used in applyLimits pick the fallbacks: positionValues[2] is "fill",
     * verticalSizeValues[1] is "smallVertical", horizontalSizeValues[1] is "smallHorizontal".
     */
    private val positionValues = listOf("top", "bottom", "fill")
    private val verticalSizeValues = listOf("noneVertical", "smallVertical", "mediumVertical", "largeVertical")
    private val horizontalSizeValues = listOf("noneHorizontal", "smallHorizontal", "mediumHorizontal")

    // setting keys
    private val keyBackColour = "bkClr"
    /**
     * Keys for the text line, separate from the preference keys in loadSettings and saveSettings;
     * parseSettings matches them by substring, so a key contained in a longer one (imgHeight in
     * imgHeightCurrent, textSize in textSizeCurrent and textSizeSpecial) must be tested after it.
     */
    private val keyGestureColour = "gesColour"
    private val keyGestureWidth = "gesWidth"
    private val keyColumnNo = "clmnNo"
    private val keyImgHeight = "imgHeight"
    private val keyImgVisible = "imgVisibility"
    private val keyImgHeightCurrent = "imgHeightCurrent"
    private val keyTextHeight = "txtHeight"
    private val keyTextVisible = "txtVisibility"
    private val keyTextSize = "textSize"
    private val keyTextSizeCurrent = "textSizeCurrent"
    private val keyTextSizeSpecial = "textSizeSpecial"
    private val keyTextColour = "textClr"
    private val keyHomeFullGesture = "homeFullGesture"
    private val keySpecialCase = "specialCase"
    private val keyGestureEnabled = "gestureEnabled"
    private val keyGestureOnMainHomeOnly = "gestureOnMainHomeOnly"
    private val keyPosition = "position"
    private val keyVerticalSize = "verticalSize"
    private val keyHorizontalSize = "horizontalSize"
    private val keyCloseOnItemClick = "closeOnItemClick"

    /**
     * Fits parsed values to the sizes the grid calculation gives for this screen, and replaces
     * unknown choice strings with defaults.
     */
    fun applyLimits() {
        // Returning here also skips the checks on position, verticalSize and horizontalSize, so
        // unknown strings are kept and saved as they are.
        if (utilRepo.skipLayout()) return
        // The calculation uses the incoming imgHeight, before it is replaced; only entries 1 to 4
        // of the result are read below.
        val cellSizes = LayoutCalculator.GridCalculator.computeSizes(utilRepo.getScreenWidth(), imgHeight)
        // imgHeight and textHeight are overwritten without comparing with the parsed values,
        // unlike the text sizes, which are only capped.
        imgHeight = cellSizes[3]
        textHeight = cellSizes[4]
        // The text size caps sit two below cellSizes[1]. For example, cellSizes[1] = 14 gives a cap
        // of 12, so a textSize of 16 becomes 12 and a textSize of 10 stays 10.
        val size = cellSizes[1] - 1 - 1
        textSize = if (size <= textSize) size else textSize
        // textSizeSpecial has the same cap as textSize, though its preference default is
        // HomeActivity.dpToPx(10) rather than 10.
        textSizeSpecial = if (size <= textSizeSpecial) size else textSizeSpecial
        // default if doesnt match any value
        if (!positionValues.contains(position)) position = positionValues[2]
        if (!verticalSizeValues.contains(verticalSize)) verticalSize = verticalSizeValues[1]
        if (!horizontalSizeValues.contains(horizontalSize)) horizontalSize = horizontalSizeValues[1]
        // imgHeightCurrent is capped by cellSizes[2], unlike imgHeight, which is replaced outright
        // by cellSizes[3].
        imgHeightCurrent = if (cellSizes[2] <= imgHeightCurrent) cellSizes[2] else imgHeightCurrent
        // textSizeCurrent shares the same cap, two below cellSizes[1].
        textSizeCurrent = if (size <= textSizeCurrent) size else textSizeCurrent
    }

    /**
     * Reads preferences first, so the output shows stored values, not anything left in the fields
     * by an earlier parse; no applyLimits pass is made before writing.
     */
    fun toSettingsString(): String {
        loadSettings()
        // Output looks like "[HOME-GES-UI]->bkClr=…,homeFullGesture=true,…,textClr=-1 <-[END]->"
        // when textColour is Color.WHITE; the last pair is followed by the end marker instead of a
        // comma, and that marker is exactly the suffix parseSettings removes.
        return "${prefix}" +
                "$keyBackColour$keyValueSeparator${backColour}$separator" +
                "$keyHomeFullGesture$keyValueSeparator${homeFullGesture}$separator" +
                "$keyPosition$keyValueSeparator${position}$separator" +
                "$keyVerticalSize$keyValueSeparator${verticalSize}$separator" +
                "$keyHorizontalSize$keyValueSeparator${horizontalSize}$separator" +
                "$keyGestureEnabled$keyValueSeparator${gestureEnabled}$separator" +
                "$keyCloseOnItemClick$keyValueSeparator${closeOnItemClick}$separator" +
                "$keyGestureOnMainHomeOnly$keyValueSeparator${gestureOnMainHomeOnly}$separator" +
                "$keyGestureColour$keyValueSeparator${gestureColour}$separator" +
                "$keyGestureWidth$keyValueSeparator${gestureWidth}$separator" +
                "$keySpecialCase$keyValueSeparator${horizontalGestureSearch}$separator" +
                "$keyColumnNo$keyValueSeparator${columnNo}$separator" +
                "$keyImgHeight$keyValueSeparator${imgHeight}$separator" +
                "$keyImgVisible$keyValueSeparator${imgVisible}$separator" +
                "$keyImgHeightCurrent$keyValueSeparator${imgHeightCurrent}$separator" +
                "$keyTextHeight$keyValueSeparator${textHeight}$separator" +
                "$keyTextVisible$keyValueSeparator${textVisible}$separator" +
                "$keyTextSize$keyValueSeparator${textSize}$separator" +
                "$keyTextSizeCurrent$keyValueSeparator${textSizeCurrent}$separator" +
                "$keyTextSizeSpecial$keyValueSeparator${textSizeSpecial}$separator" +
                "$keyTextColour$keyValueSeparator${textColour} <-[END]->"
    }

    /**
     * Overwrites every settings field from preferences, using the given defaults for missing keys;
     * values are taken without clamping.
     */
    fun loadSettings() {
        backColour = AppConfig.prefs().getInt("HOMEGESBACK", 805306368)
        homeFullGesture = AppConfig.prefs().getBoolean("HOMEFULLGESTURE", true)
        position = AppConfig.prefs().getString("HOMEGESPOSITION", "fill")!!
        verticalSize = AppConfig.prefs().getString("HOMEGESVERTICALSIZE", "smallVertical")!!
        horizontalSize = AppConfig.prefs().getString("HOMEGESHORIZONTALSIZE", "smallHorizontal")!!
        gestureEnabled = AppConfig.prefs().getBoolean("HOMEGESTURE", true)
        gestureOnMainHomeOnly = AppConfig.prefs().getBoolean("HOMEGESONMAINHONLY", false)
        gestureColour = AppConfig.prefs().getInt("HOMEGESCOLOUR", Color.WHITE)
        gestureWidth = AppConfig.prefs().getInt("HOMEGESWIDTH", HomeActivity.dpToPx(5))
        horizontalGestureSearch = AppConfig.prefs().getBoolean("HORIZONTALGESSEARCH", false)
        columnNo = AppConfig.prefs().getInt("GESCOLUMNNO", 2)
        imgHeight = AppConfig.prefs().getInt("GESIMGHEIGHT", 50)
        imgVisible = AppConfig.prefs().getBoolean("GESIMGVISIBLE", true)
        imgHeightCurrent = AppConfig.prefs().getInt("GESIMGHEIGHTCURRENT", 50)
        textHeight = AppConfig.prefs().getInt("GESTXTHEIGHT", 20)
        textVisible = AppConfig.prefs().getBoolean("GESTXTVISIBLE", true)
        closeOnItemClick = AppConfig.prefs().getBoolean("GESCLOSEONLAUNCH", false)
        textSize = AppConfig.prefs().getInt("GESTXTSIZE", 10)
        textSizeCurrent = AppConfig.prefs().getInt("GESTXTSIZECURRENT", 10)
        textSizeSpecial = AppConfig.prefs().getInt("GESTXTSIZESPECIAL", HomeActivity.dpToPx(10))
        textColour = AppConfig.prefs().getInt("GESTXTCLR", Color.WHITE)
    }

    /**
     * Expects the line to start with the prefix: it cuts prefix.length characters without checking
     * them, and removes the end marker only when it is present.
     */
    fun parseSettings(settings: String) {
        val setting = settings.substring(prefix.length).removeSuffix(" <-[END]->")
        // Tokens that contain no known key are skipped, and a key that appears twice keeps its
        // last value.
        val tokens = setting.split(separator)
        for (s in tokens) {
            // Each token goes to the first key it contains, and its value starts key.length + 1
            // characters in, so the token must begin with that key; e.g. "imgHeightCurrent=64"
            // also contains imgHeight, so imgHeightCurrent is tested first and substring(17) gives
            // "64". A non-numeric integer value makes Integer.parseInt throw
            // NumberFormatException, leaving the fields partly updated and nothing saved; a
            // boolean value other than "true" in any letter case becomes false.
            if (s.contains(keyBackColour)) backColour = Integer.parseInt(s.substring((keyBackColour.length + keyValueSeparator.length)))
            else if (s.contains(keyGestureColour)) gestureColour = Integer.parseInt(s.substring((keyGestureColour.length + keyValueSeparator.length)))
            else if (s.contains(keyGestureWidth)) gestureWidth = Integer.parseInt(s.substring((keyGestureWidth.length + keyValueSeparator.length)))
            else if (s.contains(keyColumnNo)) columnNo = Integer.parseInt(s.substring((keyColumnNo.length + keyValueSeparator.length)))
            else if (s.contains(keyImgHeightCurrent)) imgHeightCurrent = Integer.parseInt(s.substring((keyImgHeightCurrent.length + keyValueSeparator.length)))
            else if (s.contains(keyImgHeight)) imgHeight = Integer.parseInt(s.substring((keyImgHeight.length + keyValueSeparator.length)))
            else if (s.contains(keyImgVisible)) imgVisible = (s.substring((keyImgVisible.length + keyValueSeparator.length))).toBoolean()
            else if (s.contains(keyTextVisible)) textVisible = (s.substring((keyTextVisible.length + keyValueSeparator.length))).toBoolean()
            else if (s.contains(keyTextHeight)) textHeight = Integer.parseInt(s.substring((keyTextHeight.length + keyValueSeparator.length)))
            else if (s.contains(keyTextSizeSpecial)) textSizeSpecial = Integer.parseInt(s.substring((keyTextSizeSpecial.length + keyValueSeparator.length)))
            else if (s.contains(keyTextSizeCurrent)) textSizeCurrent = Integer.parseInt(s.substring((keyTextSizeCurrent.length + keyValueSeparator.length)))
            else if (s.contains(keyTextSize)) textSize = Integer.parseInt(s.substring((keyTextSize.length + keyValueSeparator.length)))
            else if (s.contains(keyTextColour)) textColour = Integer.parseInt(s.substring((keyTextColour.length + keyValueSeparator.length)))
            else if (s.contains(keyHomeFullGesture)) homeFullGesture = (s.substring((keyHomeFullGesture.length + keyValueSeparator.length))).toBoolean()
            else if (s.contains(keySpecialCase)) horizontalGestureSearch = (s.substring((keySpecialCase.length + keyValueSeparator.length))).toBoolean()
            else if (s.contains(keyGestureEnabled)) gestureEnabled = (s.substring((keyGestureEnabled.length + keyValueSeparator.length))).toBoolean()
            else if (s.contains(keyGestureOnMainHomeOnly)) gestureOnMainHomeOnly = (s.substring((keyGestureOnMainHomeOnly.length + keyValueSeparator.length))).toBoolean()
            else if (s.contains(keyCloseOnItemClick)) closeOnItemClick = (s.substring((keyCloseOnItemClick.length + keyValueSeparator.length))).toBoolean()
            else if (s.contains(keyPosition)) position = (s.substring((keyPosition.length + keyValueSeparator.length)))
            else if (s.contains(keyVerticalSize)) verticalSize = (s.substring((keyVerticalSize.length + keyValueSeparator.length)))
            else if (s.contains(keyHorizontalSize)) horizontalSize = (s.substring((keyHorizontalSize.length + keyValueSeparator.length)))
        }
        // Clamping runs before saving so that preferences receive the fitted sizes.
        applyLimits()
        saveSettings()
    }

    /**
     * Writes every field under the same preference keys loadSettings reads, so a later load
     * returns these values.
     */
    fun saveSettings() {
        val editor = AppConfig.prefs().edit()
        editor.putInt("HOMEGESBACK", backColour)
        editor.putBoolean("HOMEFULLGESTURE", homeFullGesture)
        editor.putString("HOMEGESPOSITION", position)
        editor.putString("HOMEGESVERTICALSIZE", verticalSize)
        editor.putString("HOMEGESHORIZONTALSIZE", horizontalSize)
        editor.putBoolean("HOMEGESTURE", gestureEnabled)
        editor.putBoolean("HOMEGESONMAINHONLY", gestureOnMainHomeOnly)
        editor.putInt("HOMEGESCOLOUR", gestureColour)
        editor.putInt("HOMEGESWIDTH", gestureWidth)
        editor.putBoolean("HORIZONTALGESSEARCH", horizontalGestureSearch)
        editor.putInt("GESCOLUMNNO", columnNo)
        editor.putInt("GESIMGHEIGHT", imgHeight)
        editor.putInt("GESIMGHEIGHTCURRENT", imgHeightCurrent)
        editor.putInt("GESTXTHEIGHT", textHeight)
        editor.putInt("GESTXTSIZE", textSize)
        editor.putInt("GESTXTSIZECURRENT", textSizeCurrent)
        editor.putInt("GESTXTSIZESPECIAL", textSizeSpecial)
        editor.putInt("GESTXTCLR", textColour)
        editor.putBoolean("GESIMGVISIBLE", imgVisible)
        editor.putBoolean("GESTXTVISIBLE", textVisible)
        editor.putBoolean("GESCLOSEONLAUNCH", closeOnItemClick)
        // Derived from imgHeight, so after parseSettings the badge radius follows the height taken
        // from cellSizes[3].
        val radius = BadgeUtils.badgeRadius(imgHeight)
        editor.putInt("UNREADBADGEGESITEMRADIUS", radius)
        editor.apply()
    }
}
