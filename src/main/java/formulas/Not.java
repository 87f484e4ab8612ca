/*
 * Negates a formula by complementing its automaton in place with respect to the signature. The
 * free variables, and so the tracks, stay those of the inner formula.
 */
package formulas;

import automata.RRnAutomaton;

import funs.Signature;

import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import trss.TRS;

/**
 * Negation of a formula.
 */
public class Not extends Formula {
	
	private final Formula formula;
	
	public Not(Formula formula) {
		this.formula = formula;
	}
	
	public Formula getFormula() {
		return formula;
	}
	
	@Override
	public RRnAutomaton getAutomaton(List<TRS> trss, Signature sig) throws InterruptedException {
		RRnAutomaton automaton = formula.getAutomaton(trss, sig);
		automaton.complement(sig);
		return automaton;
	}
	
	@Override
	public SortedSet<Integer> getFreeVars() {
		return formula.getFreeVars();
	}
	
	@Override
	public Formula normalize() {
		// A double negation is dropped and the rest is normalized. For example, ~ ~ ~ phi gives ~
		// phi: the outer call skips to ~ phi, whose inner formula is no Not.
		if (formula instanceof Not)
			return ((Not) formula).getFormula().normalize();
		return new Not(formula.normalize());
	}
	
	@Override
	public void collectIndices(Set<Integer> indices) {
		formula.collectIndices(indices);
	}
	
	@Override
	public String toString() {
		return "~ " + formula;
	}
	
}
