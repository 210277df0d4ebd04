// Stand-in: the Kotlin runtime's null and equality checks under the short names that the
// project's Java files call. Each member hands on to kotlin-stdlib's Intrinsics.
package e.l.b;

import kotlin.jvm.internal.Intrinsics;

public final class f {
    private f() {
    }

    public static boolean a(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    public static void b(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    public static void c(Object value, String paramName) {
        Intrinsics.checkNotNullParameter(value, paramName);
    }

    public static void h() {
        Intrinsics.throwNpe();
    }

    public static void k(String propertyName) {
        Intrinsics.throwUninitializedPropertyAccessException(propertyName);
    }
}
