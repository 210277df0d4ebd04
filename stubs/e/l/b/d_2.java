// Stand-in: the marker type of a Kotlin synthetic constructor, under the short name that the
// project's Java files use; kotlin-stdlib's DefaultConstructorMarker is the same thing.
package e.l.b;

public final class d_2 {
    private d_2() {
    }
}
