/*
 * Converts the folder appearance settings between SharedPreferences and one text record for
 * backup. serialize first pulls every value from preferences through loadFromPrefs, then writes
 * them as key=value pairs between the folder prefix and the end marker. deserialize parses such a
 * record into the same fields, clamps them to the current screen with adjustLayout, and writes
 * them back with saveToPrefs. The private fields are the state shared by these steps, so each
 * public entry point fills them before reading them.
 */
package app.launcher.backup

import android.graphics.Color
import app.dragdrop.AppSettings.INSTANCE as AppConfig
import app.dragdrop.BadgeUtils
import app.dragdrop.HomeActivity
import app.dragdrop.GridCalculator as LayoutCalculator

/**
 * utilRepo supplies the screen width and the skipLayout switch that adjustLayout checks.
 */
class FolderBackup(private val utilRepo: UtilRepository) {

    /**
     * Separates pairs in the record; every value written is an int or a boolean, so none contains
     * a comma and split in deserialize yields one pair per piece.
     */
    private val separator = ","
    private val keyValueSeparator = "="

    // Keys
    private val backColorKey = "bkClr"
    private val iconBackColorKey = "icBkClr"
    private val titleColorKey = "titleClr"
    private val iconColorKey = "icClr"

    private val columnCountKey = "clmnNo"
    private val imgHeightKey = "imgHeight"
    private val imgVisibleKey = "imgVisibility"
    /**
     * imgHeight is a prefix of this key, as textSize is of textSizeCurrentKey; deserialize depends
     * on testing the longer key first.
     */
    private val imgHeightCurrentKey = "imgHeightCurrent"
    private val cellWidthKey = "cellWidth"
    private val txtHeightKey = "txtHeight"
    private val txtVisibleKey = "txtVisibility"

    private val textSizeKey = "textSize"
    private val textSizeCurrentKey = "textSizeCurrent"
    private val textColorKey = "textClr"

    private val positionKey = "position"
    private val closeOnItemClickKey = "closeOnItemClick"

    /**
     * In deserialize, a key absent from the record leaves its field unchanged, which is the
     * initializer here unless loadFromPrefs ran earlier on this instance.
     */
    private var folderBackColor: Int = 0
    private var iconBackColor: Int = 0
    private var titleColor: Int = 0
    private var iconColor: Int = 0

    private var columnCount: Int = 0
    private var imgHeight: Int = 0
    private var imgHeightCurrent: Int = 0
    private var cellWidth: Int = 0
    private var txtHeight: Int = 0

    private var textSize: Int = 0
    private var textSizeCurrent: Int = 0
    private var textColor: Int = 0

    private var position: Int = 0
    private var closeOnItemClick: Boolean = false

    private var imgVisible: Boolean = true
    private var txtVisible: Boolean = true

    // clamps the restored values to what fits the current screen width
    fun adjustLayout() {
        // When skipLayout is true, restored values are stored without clamping.
        if(utilRepo.skipLayout()) return
        // The grid width is the screen width less a 16 dp margin converted by HomeActivity.dp.
        val usableWidth = (utilRepo.getScreenWidth()-HomeActivity.dp(16))
        // Only indices 1 to 5 of the returned array are read: 1 caps imgHeightCurrent, 2 bounds
        // both text sizes, and 3, 4 and 5 replace imgHeight, txtHeight and cellWidth outright.
        val resultArray = LayoutCalculator.GridCalculator.calculate(usableWidth, columnCount, imgHeight)
        // Text sizes are held two below the calculated value; for example resultArray[2] = 14
        // gives 12, so a restored textSize of 16 becomes 12 while 10 is kept.
        val maxTextSize = resultArray[2]-2
        imgHeight = resultArray[3]
        if(maxTextSize <= textSize) textSize = maxTextSize
        // Positions above 3 are pulled back to 3; lower values, negatives included, pass
        // unchanged.
        if(position > 3) position = 3
        // Keeps the smaller of the restored height and resultArray[1], e.g. 60 against 48 gives
        // 48.
        imgHeightCurrent = if(resultArray[1] > imgHeightCurrent) imgHeightCurrent else resultArray[1]
        txtHeight = resultArray[4]
        cellWidth = resultArray[5]
        // Same minimum rule as above, against maxTextSize: a restored 13 with maxTextSize 12
        // becomes 12.
        textSizeCurrent = if(maxTextSize > textSizeCurrent) textSizeCurrent else maxTextSize
    }

    /**
     * Returns the folder prefix, sixteen comma-joined key=value pairs in a fixed order, then the
     * end marker, e.g. starting [FOLDER]->bkClr=. Values come fresh from preferences, so any field
     * state left by an earlier deserialize on this instance is overwritten.
     */
    fun serialize(): String {
        loadFromPrefs()
        return getFolderPrefix() +
                backColorKey + getKeyValueSeparator() + folderBackColor + getSeparator() +
                iconBackColorKey + getKeyValueSeparator() + iconBackColor + getSeparator() +
                titleColorKey + getKeyValueSeparator() + titleColor + getSeparator() +
                iconColorKey + getKeyValueSeparator() + iconColor + getSeparator() +
                columnCountKey + getKeyValueSeparator() + columnCount + getSeparator() +
                imgHeightKey + getKeyValueSeparator() + imgHeight + getSeparator() +
                imgHeightCurrentKey + getKeyValueSeparator() + imgHeightCurrent + getSeparator() +
                cellWidthKey + getKeyValueSeparator() + cellWidth + getSeparator() +
                txtHeightKey + getKeyValueSeparator() + txtHeight + getSeparator() +
                textSizeKey + getKeyValueSeparator() + textSize + getSeparator() +
                textSizeCurrentKey + getKeyValueSeparator() + textSizeCurrent + getSeparator() +
                textColorKey + getKeyValueSeparator() + textColor + getSeparator() +
                positionKey + getKeyValueSeparator() + position + getSeparator() +
                closeOnItemClickKey + getKeyValueSeparator() + closeOnItemClick + getSeparator() +
                imgVisibleKey + getKeyValueSeparator() + imgVisible + getSeparator() +
                txtVisibleKey + getKeyValueSeparator() + txtVisible + " <-[END]->"
    }

    /**
     * Shared by serialize and deserialize so both sides join and split on the same text.
     */
    fun getSeparator(): String {
        return separator
    }

    fun getKeyValueSeparator(): String {
        return keyValueSeparator
    }

    /**
     * deserialize skips exactly this many characters without checking that they match.
     */
    fun getFolderPrefix(): String {
        return "[FOLDER]->"
    }

    /**
     * Each read falls back to a default when the key is missing; the keys match those saveToPrefs
     * writes, with cellWidth stored under FOLDERTXTWIDTH.
     */
    fun loadFromPrefs() {
        folderBackColor = AppConfig.getPrefs().getInt("FOLDERBACKCLR", Color.WHITE)
        iconBackColor = AppConfig.getPrefs().getInt("FOLDERICCLR", -1761607681)
        titleColor = AppConfig.getPrefs().getInt("FOLDERTITLECLR", Color.BLACK)
        iconColor = AppConfig.getPrefs().getInt("FOLDERICONCOLR", Color.BLACK)
        columnCount = AppConfig.getPrefs().getInt("FOLDERCLNNO", 4)
        imgHeight = AppConfig.getPrefs().getInt("FOLDERIMGHEIGHT", 50)
        cellWidth = AppConfig.getPrefs().getInt("FOLDERTXTWIDTH", 70)
        imgHeightCurrent = AppConfig.getPrefs().getInt("FOLDERIMGHEIGHTCURRENT", 50)
        txtHeight = AppConfig.getPrefs().getInt("FOLDERTXTHEIGHT", 20)
        textSize = AppConfig.getPrefs().getInt("FOLDERTXTSIZE", 10)
        textSizeCurrent = AppConfig.getPrefs().getInt("FOLDERTXTSIZECURRENT", 10)
        textColor = AppConfig.getPrefs().getInt("FOLDERTXTCLR", Color.BLACK)
        position = AppConfig.getPrefs().getInt("FOLDERPOS", 1)
        imgVisible = AppConfig.getPrefs().getBoolean("FOLDERIMGVISIBLE", true)
        txtVisible = AppConfig.getPrefs().getBoolean("FOLDERTXTVISIBLE", true)
        closeOnItemClick = AppConfig.getPrefs().getBoolean("FOLDERCLOSEONLAUNCH", false)
    }

    /**
     * Drops as many leading characters as the prefix is long plus the trailing space and end
     * marker, splits the rest on commas and assigns each piece by the key it starts with. Unknown
     * keys are ignored. A number that fails toInt throws NumberFormatException out of this method
     * before anything is saved, while toBoolean turns any text other than true, ignoring case,
     * into false.
     */
    fun deserialize(encodedString: String) {
        val realString = encodedString.substring(getFolderPrefix().length).removeSuffix(" <-[END]->")

        realString.split(getSeparator()).forEach {
            when {
                it.startsWith(backColorKey) -> {
                    folderBackColor = it.substring(backColorKey.length + getKeyValueSeparator().length).toInt()
                }
                it.startsWith(columnCountKey) -> {
                    columnCount = it.substring(columnCountKey.length + getKeyValueSeparator().length).toInt()
                }
                // Must come before the imgHeightKey branch: imgHeightCurrent=40 also starts with
                // imgHeight, and that branch would cut at index 10 and call toInt on urrent=40,
                // which throws.
                it.startsWith(imgHeightCurrentKey) -> {
                    imgHeightCurrent = it.substring(imgHeightCurrentKey.length + getKeyValueSeparator().length).toInt()
                }
                it.startsWith(cellWidthKey) -> {
                    cellWidth = it.substring(cellWidthKey.length + getKeyValueSeparator().length).toInt()
                }
                it.startsWith(imgHeightKey) -> {
                    imgHeight = it.substring(imgHeightKey.length + getKeyValueSeparator().length).toInt()
                }
                it.startsWith(imgVisibleKey) -> {
                    imgVisible = it.substring(imgVisibleKey.length + getKeyValueSeparator().length).toBoolean()
                }
                it.startsWith(txtVisibleKey) -> {
                txtVisible = it.substring(txtVisibleKey.length+getKeyValueSeparator().length).toBoolean()
                }
                it.startsWith(txtHeightKey) -> {
                    txtHeight = it.substring(txtHeightKey.length + getKeyValueSeparator().length).toInt()
                }
                // Placed ahead of the textSizeKey branch for the same prefix reason as
                // imgHeightCurrentKey.
                it.startsWith(textSizeCurrentKey) -> {
                    textSizeCurrent = it.substring(textSizeCurrentKey.length + getKeyValueSeparator().length).toInt()
                }
                it.startsWith(textSizeKey) -> {
                    textSize = it.substring(textSizeKey.length + getKeyValueSeparator().length).toInt()
                }

                it.startsWith(textColorKey) -> {
                    textColor = it.substring(textColorKey.length + getKeyValueSeparator().length).toInt()
                }
                it.startsWith(iconBackColorKey) -> {
                    iconBackColor = it.substring(iconBackColorKey.length + getKeyValueSeparator().length).toInt()
                }
                it.startsWith(titleColorKey) -> {
                    titleColor = it.substring(titleColorKey.length + getKeyValueSeparator().length).toInt()
                }
                it.startsWith(iconColorKey) -> {
                    iconColor = it.substring(iconColorKey.length + getKeyValueSeparator().length).toInt()
                }

                it.startsWith(positionKey) -> {
                    position = it.substring(positionKey.length + getKeyValueSeparator().length).toInt()
                }
                it.startsWith(closeOnItemClickKey) -> {
                    closeOnItemClick = it.substring(closeOnItemClickKey.length + getKeyValueSeparator().length).toBoolean()
                }
            }
        }
        // Clamping runs before saving, so the stored values and the badge radius derived from
        // imgHeight fit this device.
        adjustLayout()
        saveToPrefs()

    }



    /**
     * Writes every field to the keys loadFromPrefs reads, adds a badge radius computed from
     * imgHeight, and commits with apply, which updates the in-memory preferences at once and
     * writes to disk in the background.
     */
    fun saveToPrefs() {
        val editor = AppConfig.getPrefs().edit()
        editor.putInt("FOLDERBACKCLR", folderBackColor)
        editor.putInt("FOLDERICCLR", iconBackColor)
        editor.putInt("FOLDERTITLECLR", titleColor)
        editor.putInt("FOLDERICONCOLR", iconColor)

        editor.putInt("FOLDERCLNNO", columnCount)
        editor.putInt("FOLDERIMGHEIGHT", imgHeight)
        editor.putInt("FOLDERTXTWIDTH", cellWidth)
        editor.putInt("FOLDERIMGHEIGHTCURRENT", imgHeightCurrent)
        editor.putInt("FOLDERTXTHEIGHT", txtHeight)

        editor.putInt("FOLDERTXTSIZE", textSize)
        editor.putInt("FOLDERTXTSIZECURRENT", textSizeCurrent)
        editor.putInt("FOLDERTXTCLR", textColor)

        editor.putInt("FOLDERPOS", position)
        editor.putBoolean("FOLDERIMGVISIBLE", imgVisible)
        editor.putBoolean("FOLDERTXTVISIBLE", txtVisible)
        editor.putBoolean("FOLDERCLOSEONLAUNCH", closeOnItemClick)
        editor.putInt("UNREADBADGEFOLDERRADIUS",
            BadgeUtils.calculateRadius(
                imgHeight
            ))
        editor.apply()
    }

}
