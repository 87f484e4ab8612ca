package decision;

/**
 * Thrown by the parser for a variable that occurs twice in one rule: only linear,
 * variable-separated rules are supported.
 */
public class UnsupportedTRSException extends Exception {
	private static final long serialVersionUID = 1L;

	public UnsupportedTRSException() {
		super();
	}
}
