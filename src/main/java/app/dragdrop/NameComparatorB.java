/*
 * Compares two AppDetail entries by name, ignoring case, via the shared INSTANCE; either name
 * being null throws a NullPointerException.
 */
package app.dragdrop;

import java.util.Comparator;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

final class NameComparatorB<T> implements Comparator<AppDetail> {

    public static final NameComparatorB INSTANCE = new NameComparatorB<>();

    @Override
    public final int compare(AppDetail appDetail, AppDetail appDetail2) {
        String name = appDetail.getName();
        if (name != null) {
            String name2 = appDetail2.getName();
            if (name2 != null) {
                // Names differing only in case give 0, so a stable sort leaves them in their
                // original order.
                return StringsKt.compareTo(name, name2, true);
            }
            Intrinsics.throwNpe();
            throw null;
        }
        Intrinsics.throwNpe();
        throw null;
    }
}
