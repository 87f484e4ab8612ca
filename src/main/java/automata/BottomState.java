/*
 * Provides one shared state with number -1 that reports itself as the bottom state.
 */
package automata;

public class BottomState extends State {
	
	private static BottomState bottomState;
	
	private BottomState() {
		super(-1);
	}
	
	public static BottomState getBottomState() {
		if(bottomState == null) { bottomState = new BottomState(); }
		return bottomState;
	}
	
	@Override
	public boolean isBottomState() { return true; }
}
