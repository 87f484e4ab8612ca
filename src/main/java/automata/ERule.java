/*
 * Represents an epsilon transition from a left state to a right state, printed as "left -> right";
 * getStates returns both states in a new set, which has one element when they are equal.
 */
package automata;

import java.util.HashSet;
import java.util.Set;

public class ERule {
	private final State leftState;
	private final State rightState;
	
	public ERule(State leftState, State rightState) {
		this.leftState = leftState;
		this.rightState = rightState;
	}
	
	public Set<State> getStates() {
		Set<State> result = new HashSet<>();
		result.add(leftState);
		result.add(rightState);
		return result;
	}
	
	public State getLeftState() { return this.leftState; }
	
	public State getRightState() { return this.rightState; }
	
	@Override
	public String toString() {
		return leftState + " -> " + rightState;
	}
}
