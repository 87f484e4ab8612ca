package funs;

import sorts.BottomType;

/**
 * The special singleton function symbol "#" of the bottom type.
 */
public class Bottom extends FunSymbol {

	private static Bottom bottom;
	
	private Bottom() {
		super("#", BottomType.getType());
	}

	/**
	 * Creates the one instance on first call; synchronized so concurrent first calls cannot build
	 * two.
	 */
	public synchronized static Bottom getBottom() {
		if (bottom == null)
			bottom = new Bottom();
		return bottom;
	}
	
	@Override
	public boolean isBottom() {
		return true;
	}
	
}
