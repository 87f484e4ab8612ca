/*
 * Builds the automaton of an existential by projecting the bound variable's track out of the
 * body's automaton. This leaves one track for each remaining free variable, in ascending order. A
 * bound variable that is not free in the body leaves the automaton unchanged.
 */
package formulas;

import automata.RRnAutomaton;

import decision.TermVarMap;

import funs.Signature;

import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import trss.TRS;

/**
 * There is a ground term for the variable such that the body holds.
 */
public class Exists extends Formula {
	
	private final Formula body;
	private final int var;
	
	public Exists(Formula body, int var) {
		this.body = body;
		this.var = var;
	}
	
	public Formula getBody() {
		return body;
	}
	
	public int getVar() {
		return var;
	}
	
	@Override
	public RRnAutomaton getAutomaton(List<TRS> trss, Signature sig) throws InterruptedException {
		RRnAutomaton automaton = body.getAutomaton(trss, sig);
		SortedSet<Integer> bodyVars = body.getFreeVars();
		if (bodyVars.contains(var)) {
			// keep the tracks of all other variables
			int[] order = new int[bodyVars.size() - 1];
			// pos walks the body's tracks in ascending variable order, and order collects the
			// positions that are kept. For example, body variables {1, 3, 4} with var 3 give order
			// [0, 2].
			int pos = 0, i = 0;
			for (int v : bodyVars) {
				if (v != var)
					order[i++] = pos;
				pos++;
			}
			automaton.project(order, sig);
		}
		return automaton;
	}
	
	@Override
	public SortedSet<Integer> getFreeVars() {
		SortedSet<Integer> vars = body.getFreeVars();
		vars.remove(var);
		return vars;
	}
	
	@Override
	public Formula normalize() {
		return new Exists(body.normalize(), var);
	}
	
	@Override
	public void collectIndices(Set<Integer> indices) {
		body.collectIndices(indices);
	}
	
	@Override
	public String toString() {
		return "(exists " + TermVarMap.getName(var) + " . " + body + ")";
	}
	
}
