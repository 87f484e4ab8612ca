/*
 * Checked exception for arity or argument-sort mismatches when building a FunTerm.
 */
package trss;

public class WronglyTypedTerm extends Exception {
	private static final long serialVersionUID = 1L;

	public WronglyTypedTerm(String msg) {
		super(msg);
	}
}
