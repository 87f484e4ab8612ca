/*
 * Builds the automaton of a disjunction. Both subformula automata are computed and widened to the
 * tracks of the union of their free variables, then the left one takes the union in place and is
 * returned.
 */
package formulas;

import automata.RRnAutomaton;

import funs.Signature;

import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import trss.TRS;

/**
 * At least one of the formulas holds.
 */
public class Or extends Formula {
	
	private final Formula left;
	private final Formula right;
	
	public Or(Formula left, Formula right) {
		this.left = left;
		this.right = right;
	}
	
	@Override
	public RRnAutomaton getAutomaton(List<TRS> trss, Signature sig) throws InterruptedException {
		RRnAutomaton[] automata = getAutomata(left, right, trss, sig);
		// getAutomata has given both sides matching tracks. A variable that is free only in one
		// side is left open in that side's automaton, so a tuple is accepted when either side
		// accepts it.
		automata[0].union(automata[1]);
		return automata[0];
	}
	
	@Override
	public SortedSet<Integer> getFreeVars() {
		return getFreeVars(left, right);
	}
	
	@Override
	public Formula normalize() {
		return new Or(left.normalize(), right.normalize());
	}
	
	@Override
	public void collectIndices(Set<Integer> indices) {
		left.collectIndices(indices);
		right.collectIndices(indices);
	}
	
	@Override
	public String toString() {
		return "(" + left + " | " + right + ")";
	}
	
}
