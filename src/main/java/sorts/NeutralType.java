/*
 * Provides one shared instance of this sort, created lazily under the class lock, which prints as
 * 'a.
 */
package sorts;

public final class NeutralType extends Sort {

    private static NeutralType type = null;

    private NeutralType() {
    }

    public static synchronized NeutralType getType() {
        return type == null ? type = new NeutralType() : type;
    }

    @Override
    public String toString() {
        return "'a";
    }
}
