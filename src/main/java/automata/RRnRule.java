package automata;

import funs.FunSymbol;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Transition (f1, ..., fn)(lhs states) -> rhs of an RR_n automaton; there are as many lhs states
 * as the largest arity of the symbols.
 */
public class RRnRule {
	private final FunSymbol[] symbols;
	private final RRnState[] lhs;
	private final RRnState rhs;
	
	public RRnRule(FunSymbol[] symbols, RRnState[] lhs, RRnState rhs) {
		this.symbols = symbols;
		this.lhs = lhs;
		this.rhs = rhs;
	}
	
	public FunSymbol[] getFunSymbols() {
		return symbols;
	}
	
	public RRnState[] getLhsStates() {
		return lhs;
	}
	
	public RRnState getRhsState() {
		return rhs;
	}
	
	public Set<RRnState> getStates() {
		Set<RRnState> result = new HashSet<>(Arrays.asList(lhs));
		result.add(rhs);
		return result;
	}
	
	public RRnRule getRenamed(Map<RRnState, RRnState> map) {
		RRnState[] newLhs = new RRnState[lhs.length];
		for (int i = 0; i < lhs.length; ++i) {
			newLhs[i] = map.get(lhs[i]);
		}
		return new RRnRule(symbols, newLhs, map.get(rhs));
	}
	
	/**
	 * For each argument, a copy that reads it in its shifted (marked) state and the other
	 * arguments non-final, and leads to the shifted rhs state.
	 */
	public Set<RRnRule> getPropagationRules(int shift) {
		Set<RRnRule> result = new HashSet<>();
		for (int i = 0; i < lhs.length; ++i) {
			RRnState[] newLhs = new RRnState[lhs.length];
			for (int j = 0; j < lhs.length; ++j) {
				newLhs[j] = lhs[j].getNonFinal();
			}
			newLhs[i] = lhs[i].getRenamed(shift);
			result.add(new RRnRule(symbols, newLhs, rhs.getRenamed(shift)));
		}
		return result;
	}
	
	@Override
	public int hashCode() {
		return 31 * (31 * Arrays.hashCode(symbols) + Arrays.hashCode(lhs)) + rhs.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		RRnRule other = (RRnRule) obj;
		return Arrays.equals(symbols, other.symbols) && Arrays.equals(lhs, other.lhs) && rhs.equals(other.rhs);
	}
	
	@Override
	public String toString() {
		return Arrays.toString(symbols) + Arrays.toString(lhs) + " -> " + rhs;
	}
}
