/*
 * Shows the folder section of the settings and saves each choice to the default shared preferences
 * as soon as it is checked. The position group stores the index of its checked child as FOLDERPOS.
 * Each colour group gets one radio button per COLOURS entry, with that colour kept in the button's
 * tag. Every group is checked from its stored value before its listener is attached, so opening
 * the screen writes nothing.
 */
package app.dragdrop

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

/**
 * The settings screen; the extra "which" names the section. "folder": where a folder opens
 * (FOLDERPOS) and its colours (FOLDERBACKCLR, FOLDERICONCOLR, FOLDERTITLECLR). A choice is saved
 * at once; an open home screen applies it the next time a folder opens.
 */
class GLsettings : AppCompatActivity() {

    private val prefs by lazy { PreferenceManager.getDefaultSharedPreferences(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any other section, or no extra at all, closes the screen before a layout is set.
        if (intent.getStringExtra("which") != "folder") {
            finish()
            return
        }
        setTitle(R.string.folder_settings_title)
        setContentView(R.layout.glsettings_folder)
        val positions = findViewById<RadioGroup>(R.id.folder_pos_group)
        // The default is 1, the second child; a stored index outside the group's children leaves
        // nothing checked.
        val position = prefs.getInt("FOLDERPOS", 1)
        if (position in 0 until positions.childCount) positions.check(positions.getChildAt(position).id)
        positions.setOnCheckedChangeListener { group, checkedId ->
            prefs.edit().putInt("FOLDERPOS", group.indexOfChild(group.findViewById(checkedId))).apply()
        }
        addColours(findViewById(R.id.folder_back_colours), "FOLDERBACKCLR", Color.WHITE)
        addColours(findViewById(R.id.folder_icon_colours), "FOLDERICONCOLR", Color.BLACK)
        addColours(findViewById(R.id.folder_title_colours), "FOLDERTITLECLR", Color.BLACK)
    }

    /** One button per colour choice, with a swatch; the stored colour (or its default) is checked. */
    private fun addColours(group: RadioGroup, key: String, default: Int) {
        val current = prefs.getInt(key, default)
        // Swatches are square at half the system icon size, so a 48 px icon size gives 24 px
        // swatches.
        val swatchSize = resources.getDimensionPixelSize(android.R.dimen.app_icon_size) / 2
        for ((name, colour) in COLOURS) {
            val button = RadioButton(this)
            button.id = View.generateViewId()
            button.setText(name)
            // The listener below reads the colour back from this tag and stores it under the key.
            button.tag = colour
            val swatch = ColorDrawable(colour)
            swatch.setBounds(0, 0, swatchSize, swatchSize)
            button.setCompoundDrawables(null, null, swatch, null)
            group.addView(button)
            // Only a colour equal to the stored one is checked, so a stored value not in COLOURS
            // leaves the group unchecked.
            if (colour == current) group.check(button.id)
        }
        group.setOnCheckedChangeListener { _, checkedId ->
            prefs.edit().putInt(key, group.findViewById<RadioButton>(checkedId).tag as Int).apply()
        }
    }

    private companion object {
        /**
         * Pairs of label string and colour, in the order the buttons appear in each group.
         */
        val COLOURS = listOf(
            R.string.colour_white to Color.WHITE,
            R.string.colour_black to Color.BLACK,
            R.string.colour_grey to Color.LTGRAY,
            R.string.colour_dark to Color.DKGRAY,
            R.string.colour_blue to Color.rgb(0x1e, 0x50, 0xa0),
            R.string.colour_red to Color.rgb(0xb0, 0x20, 0x20)
        )
    }
}
