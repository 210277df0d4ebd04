/*
 * Orders picker items by label, ignoring case; a null item or null label throws.
 */
package app.dragdrop

import java.util.Comparator

internal object WidgetLabelComparator : Comparator<WidgetPickerItem?> {
	override fun compare(a: WidgetPickerItem?, b: WidgetPickerItem?): Int {
		val la = a!!.label!!
		val lb = b!!.label!!
		return la.compareTo(lb, ignoreCase = true)
	}
}
