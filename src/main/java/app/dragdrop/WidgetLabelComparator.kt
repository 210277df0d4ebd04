package app.dragdrop

import java.util.Comparator

/**
 * Case-insensitive label order; a null item or label throws.
 */
internal object WidgetLabelComparator : Comparator<widgetpickercls?> {
	override fun compare(a: widgetpickercls?, b: widgetpickercls?): Int {
		val la = a!!.label!!
		val lb = b!!.label!!
		return la.compareTo(lb, ignoreCase = true)
	}
}
