/*
 * Provides one shared instance of this sort, created lazily under the class lock, which prints as
 * '#.
 */
package sorts;

public final class BottomType extends Sort {

    private static BottomType type = null;

    private BottomType() {
    }

    public static synchronized BottomType getType() {
        return type == null ? type = new BottomType() : type;
    }

    @Override
    public String toString() {
        return "'#";
    }
}
