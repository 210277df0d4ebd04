// Stand-in: Kotlin's string helpers under the short names that the project's Java files call.
// Each member hands on to kotlin-stdlib's StringsKt; the int and Object arguments are the
// default-argument mask and marker of Kotlin's bridge methods, with ignoreCase as given.
package e.p;

import kotlin.text.StringsKt;

public final class f {
    private f() {
    }

    public static int c(String first, String second, boolean ignoreCase) {
        return StringsKt.compareTo(first, second, ignoreCase);
    }

    public static boolean k(String text, String prefix, boolean ignoreCase, int mask, Object marker) {
        return StringsKt.startsWith(text, prefix, ignoreCase);
    }

    public static boolean n(CharSequence text, CharSequence other, boolean ignoreCase, int mask, Object marker) {
        return StringsKt.contains(text, other, ignoreCase);
    }
}
