/*
 * Orders app entries by label, ignoring case; a null entry or null label throws.
 */
package app.dragdrop

import java.util.Comparator

internal object AppLabelComparator : Comparator<AppDetail?> {
	override fun compare(a: AppDetail?, b: AppDetail?): Int {
		val la = a!!.label!!
		val lb = b!!.label!!
		return la.compareTo(lb, ignoreCase = true)
	}
}
