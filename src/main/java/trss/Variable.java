/*
 * Represents a variable identified only by its integer id; equality, hashing and printing depend
 * on that id alone. Its sort is the neutral type inherited from Term, so callers infer its sort
 * from the enclosing function symbol or from the other side of a rule.
 */
package trss;

import automata.RRnRule;
import automata.RRnState;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import main.Pair;
import main.Printing;

import sorts.AtomType;
import sorts.NeutralType;
import sorts.Sort;

public class Variable extends Term {
	private final int id;

	public Variable(int id) {
		this.id = id;
	}

	@Override
	public Set<Integer> getVars() {
		Set<Integer> vars = new HashSet<Integer>();
		vars.add(id);
		return vars;
	}

	@Override
	public boolean isLinear() {
		return true;
	}

	@Override
	public boolean isGround() {
		return false;
	}

	@Override
	public boolean instanceOf(Term t) {
		if(t.isVariable())
			return true;
		return false;
	}

	@Override
	public boolean hasCorrectVars() {
		return hasCorrectVarsHelper(0).getFirst();
	}

	@Override
	protected Pair<Boolean, Integer> hasCorrectVarsHelper(Integer var) {
		return new Pair<Boolean,Integer>(id == var, var+1);
	}

	@Override
	public boolean isVariable() {
		return true;
	}

	public int getId() {
		return id;
	}

	@Override
	public Pair<RRnState,Boolean> addRulesForNF(
			Sort s,
			Map<Term,RRnState> states,
			Map<Sort,RRnState> defaultStates,
			Set<Term> negStates,
			Set<RRnRule> rules) {
		// Yields the default state for the sort the parent expects, is never rejected and adds no
		// rules.
		return new Pair<RRnState,Boolean>(defaultStates.get(s), false);
	}

	@Override
	public void collectVarSorts(Set<Sort> sorts) {
                throw new RuntimeException("Cannot infer the sort of a variable without context!");
        }

	@Override
	public Sort getSortSimpleSig(Map<String, AtomType[]> sig) {
		return NeutralType.getType();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj)
			return true;
		if(obj == null)
			return false;
		if(getClass() != obj.getClass())
			return false;
		Variable other = (Variable) obj;
		if(id != other.id)
			return false;
		return true;
	}

	@Override
	public String toString() {
		switch(Printing.getStyle()) {
		default:
			return "x" + id;
		case HTML:
			return "x<sub>" + id + "</sub>";
		case LATEX:
			return "x_" + id;
		}
	}
}
