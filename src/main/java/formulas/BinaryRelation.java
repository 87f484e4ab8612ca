/*
 * Turns an atom x R y into the automaton of relation R for one TRS of the list, with tracks in
 * ascending order of the variable numbers. The base automaton comes from BaseAutomata, and the
 * cases of equal variables and of reversed order are handled afterward. toString prints the
 * relation back in its input notation.
 */
package formulas;

import automata.BaseAutomata;
import automata.RRnAutomaton;

import decision.TermVarMap;

import funs.Signature;

import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import trss.TRS;

/**
 * x R y for a relation R of the TRS with the given index.
 */
public class BinaryRelation extends Formula {
	
	private final RelationType type;
	private final int x;
	private final int y;
	private final int index;
	
	public BinaryRelation(RelationType type, int x, int y) {
		this(type, x, y, 0);
	}
	
	public BinaryRelation(RelationType type, int x, int y, int index) {
		this.type = type;
		this.x = x;
		this.y = y;
		this.index = index;
	}
	
	@Override
	public RRnAutomaton getAutomaton(List<TRS> trss, Signature sig) throws InterruptedException {
		// An index past the end of the list is an error in the formula, and the message states how
		// many TRSs were given. For example, index 2 with two TRSs fails.
		if (index >= trss.size())
			throw new RuntimeException("The formula speaks of TRS " + index + ", but there " + (trss.size() == 1 ? "is 1 TRS" : "are " + trss.size() + " TRSs") + "!");
		TRS trs = trss.get(index);
		RRnAutomaton automaton = BaseAutomata.getAutomaton(trs, sig, type);
		// For x R x only pairs of equal terms count. Intersecting with Eq keeps the diagonal, and
		// projecting to track 0 leaves one track, which matches the single free variable.
		if (x == y) {
			automaton.intersect(BaseAutomata.getAutomaton(trs, sig, RelationType.Eq), false);
			automaton.project(new int[] {0}, sig);
		}
		else if (x > y) {
			// With x > y the free variables sort as y, x, so the two tracks are swapped to put y
			// first. For example, x = 5 and y = 2 needs track 0 to hold variable 2.
			automaton.permute(new int[] {1, 0});
		}
		return automaton;
	}
	
	@Override
	public SortedSet<Integer> getFreeVars() {
		SortedSet<Integer> vars = new TreeSet<Integer>();
		vars.add(x);
		vars.add(y);
		return vars;
	}
	
	@Override
	public Formula normalize() {
		return this;
	}
	
	@Override
	public void collectIndices(Set<Integer> indices) {
		indices.add(index);
	}
	
	@Override
	public String toString() {
		String rel;
		switch (type) {
			case RRel: rel = "->"; break;
			case RStar: rel = "->*"; break;
			case RPlus: rel = "->+"; break;
			case RPar: rel = "->||"; break;
			case REps: rel = "->e"; break;
			case RBEps: rel = "->be"; break;
			case REpsPlus: rel = "->e+"; break;
			case RBEpsPlus: rel = "->be+"; break;
			case Conv: rel = "<->*"; break;
			case ToNF: rel = "->!"; break;
			case Join: rel = "join"; break;
			case Meet: rel = "meet"; break;
			default: rel = "="; break;
		}
		// TRS 0 is printed without a suffix, and any other TRS gets one, as in ->*_1.
		if (index != 0)
			rel += "_" + index;
		return TermVarMap.getName(x) + " " + rel + " " + TermVarMap.getName(y);
	}
	
}
