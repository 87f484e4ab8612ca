/*
 * Represents one transition f(q1, ..., qn) -> q of a tree automaton as a value. Equality and
 * hashing compare the symbol, the lhs states in order and the rhs state, so equal rules collapse
 * in hash sets.
 */
package automata;

import funs.FunSymbol;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Transition f(lhs states) -> rhs state of a tree automaton.
 */
public class RRule {
	private final FunSymbol f;
	private final State[] lhs;
	private final State rhs;
	
	public RRule(FunSymbol f, State[] lhs, State rhs) {
		this.f = f;
		this.lhs = lhs;
		this.rhs = rhs;
	}
	
	public FunSymbol getFunSymbol() { return f; }
	
	public State[] getLhsStates() { return lhs; }
	
	public State getRhsState() { return rhs; }
	
	/**
	 * Collects the distinct states of the rule. A state that repeats among the arguments, or that
	 * equals the rhs, appears once; a constant's rule gives only its rhs.
	 */
	public Set<State> getStates() {
		Set<State> result = new HashSet<>(Arrays.asList(lhs));
		result.add(rhs);
		return result;
	}
	
	@Override
	public int hashCode() {
		return 31 * (31 * f.hashCode() + Arrays.hashCode(lhs)) + rhs.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		RRule other = (RRule) obj;
		return f.equals(other.f) && Arrays.equals(lhs, other.lhs) && rhs.equals(other.rhs);
	}
	
	@Override
	public String toString() {
		return f + Arrays.toString(lhs) + " -> " + rhs;
	}
}
