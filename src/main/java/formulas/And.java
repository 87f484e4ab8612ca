/*
 * Builds the automaton of a conjunction. Both subformula automata are computed and widened to the
 * tracks of the union of their free variables, then the left one is intersected in place and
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
 * Both formulas hold.
 */
public class And extends Formula {
	
	private final Formula left;
	private final Formula right;
	
	public And(Formula left, Formula right) {
		this.left = left;
		this.right = right;
	}
	
	@Override
	public RRnAutomaton getAutomaton(List<TRS> trss, Signature sig) throws InterruptedException {
		RRnAutomaton[] automata = getAutomata(left, right, trss, sig);
		// getAutomata has already given both automata the same tracks in ascending variable order,
		// so track i names the same variable on each side. A variable that is free only on the
		// right is left open on the left.
		automata[0].intersect(automata[1], false);
		return automata[0];
	}
	
	@Override
	public SortedSet<Integer> getFreeVars() {
		return getFreeVars(left, right);
	}
	
	@Override
	public Formula normalize() {
		return new And(left.normalize(), right.normalize());
	}
	
	@Override
	public void collectIndices(Set<Integer> indices) {
		left.collectIndices(indices);
		right.collectIndices(indices);
	}
	
	@Override
	public String toString() {
		return "(" + left + " & " + right + ")";
	}
	
}
