/*
 * Keeps a list of rewrite rules and lifts the per-rule predicates to the whole system, which holds
 * one only when every rule does. It also checks whether an ordering of constants is canonical by
 * counting constant occurrences over all rules, and derives reversed, renamed and re-signed
 * systems as new TRS objects. Equality and hashing treat the rules as a set.
 */
package trss;

import funs.FunSymbol;
import funs.Signature;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sorts.Sort;

public class TRS {
	private final List<Rule> rules;

	/**
	 * The given list becomes the field itself, so later addRule calls also change the caller's
	 * list.
	 */
	public TRS(List<Rule> rules) {
		this.rules = rules;
	}

	public TRS() {
		this.rules = new LinkedList<Rule>();
	}

	/**
	 * Duplicates by Rule.equals are skipped, using a linear scan on each call.
	 */
	public void addRule(Rule r) {
		if(!rules.contains(r))
			rules.add(r);
	}

	public void addRule(Term lhs, Term rhs) {
		addRule(new Rule(lhs, rhs));
	}

	public void addRules(List<Rule> rules) {
		for(Rule r: rules)
			addRule(r);
	}

	public boolean isLeftLinear() {
		for(Rule r: rules)
			if(!r.isLeftLinear())
				return false;
		return true;
	}

	public boolean isLinear() {
		for(Rule r: rules)
			if(!r.isLinear())
				return false;
		return true;
	}

	public boolean isLeftGround() {
		for(Rule r: rules)
			if(!r.isLeftGround())
				return false;
		return true;
	}

	public boolean isRightGround() {
		for(Rule r: rules)
			if(!r.isRightGround())
				return false;
		return true;
	}

	public boolean isGround() {
		for(Rule r: rules)
			if(!r.isGround())
				return false;
		return true;
	}

	/**
	 * True when every rule rewrites one constant to another.
	 */
	public boolean isARS() {
		for(Rule r: rules)
			if(!r.getLhs().isConstant() || !r.getRhs().isConstant())
				return false;
		return true;
	}

	/**
	 * Reports which of x and y appears first in the occurrence list; when neither appears, it
	 * throws.
	 */
	private boolean xBeforeY(Term x, Term y, List<Term> orderedOccurences) {
		for(Term t: orderedOccurences) {
			if(t.equals(x))
				return true;
			if(t.equals(y))
				return false;
		}
		throw new RuntimeException("Failed to check canonicity of TRS!");
	}

	private void countConsts(List<Term> constants, List<Integer> counts, List<Term> occurences) {
		for(Rule r: rules) {
			r.getLhs().countConsts(constants, counts, occurences);
			r.getRhs().countConsts(constants, counts, occurences);
		}
	}

	private boolean isSmallest(List<Term> constants, List<Integer> counts, List<Term> occurences) {
		// Adjacent constants are compared by count, and two zero counts in a row end the check as
		// true. Equal nonzero counts require the earlier constant to occur first in the rules, so
		// xBeforeY always finds one of them.
		for(int i = 0; i < counts.size()-1; ++i) {
			int n1 = counts.get(i), n2 = counts.get(i+1);
			if(n1 == 0 && n2 == 0)
				return true;
			if(n2 > n1 || (n1 == n2 && !xBeforeY(constants.get(i), constants.get(i+1), occurences)))
				return false;
		}
		return true;
	}

	/**
	 * constants must be non-empty and contain every constant in the rules. Canonical means counts
	 * never increase along the list and ties follow first occurrence: for rules a -> b and b -> a
	 * both counts are 2 and a occurs first, so [a, b] is canonical and [b, a] is not.
	 */
	public boolean isCanonical(List<Term> constants) {
		List<Integer> counts = new LinkedList<Integer>();
		List<Term> occurences = new LinkedList<Term>();
		for(int i = 0; i < constants.size(); ++i)
			counts.add(0);
		countConsts(constants, counts, occurences);
		int oldN = counts.get(0);
		for(int n: counts)
			if(n > oldN)
				return false;
			else
				oldN = n;
		return isSmallest(constants, counts, occurences);
	}

	public void union(TRS trs) {
		// Unlike addRule, this does not filter duplicates.
		rules.addAll(trs.getRules());
	}

	/**
	 * Holds only the reversed rules not already present, without the originals; for a -> b and b
	 * -> a the result is empty.
	 */
	public TRS getRevTRS() {
		List<Rule> revRules = new LinkedList<Rule>();
		for(Rule r: rules) {
			Rule revR = r.getReversed();
			if(!rules.contains(revR))
				revRules.add(revR);
		}
		return new TRS(revRules);
	}

	public boolean containsFun(FunSymbol fun) {
		for(Rule rule: rules)
			if(rule.containsFun(fun))
				return true;
		return false;
	}

	public Set<Sort> getVarSorts() {
                Set<Sort> result = new HashSet<Sort>();
		// A variable side has no sort of its own, so it takes the sort of the other side, while
		// variables inside function terms get theirs from collectVarSorts; x -> y offers no sort
		// and is rejected.
		for(Rule r: rules)
			if(r.getLhs().isVariable())
				if(r.getRhs().isVariable())
					throw new RuntimeException("Rules of the shape \"x -> y\" are not allowed!");
				else {
					result.add(r.getRhs().getSort());
                                        r.getRhs().collectVarSorts(result);
                                }
			else {
                                r.getLhs().collectVarSorts(result);
				if(r.getRhs().isVariable())
					result.add(r.getLhs().getSort());
				else
                                        r.getRhs().collectVarSorts(result);
                        }
                return result;
	}

	public TRS getRenamed(Map<FunSymbol, FunSymbol> map) {
		List<Rule> newRules = new LinkedList<Rule>();
		for(Rule r : rules)
			newRules.add(r.getRenamed(map));
		return new TRS(newRules);
	}

	public TRS getCorrespTRS(Signature sig) {
		List<Rule> newRules = new LinkedList<Rule>();
		for(Rule r : rules)
			newRules.add(r.getCorrespRule(sig));
		return new TRS(newRules);
	}

	public int size() {
		return rules.size();
	}

	public List<Rule> getRules() {
		return rules;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashed as a set, since equals ignores rule order and duplicates.
		result = prime * result + ((rules == null) ? 0 : new HashSet<Rule>(rules).hashCode());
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
		TRS other = (TRS) obj;
		if(rules == null) {
			if(other.rules != null)
				return false;
		} else {
			// Order and duplicates are ignored, so rules a, b equal b, a, a.
			Set<Rule> thisRules = new HashSet<Rule>();
			thisRules.addAll(this.rules);
			Set<Rule> otherRules = new HashSet<Rule>();
			otherRules.addAll(other.rules);
			if(!thisRules.equals(otherRules))
				return false;
		}
		return true;
	}

	@Override
	public String toString() {
		if(rules.isEmpty())
			return "empty TRS\n";
		StringBuilder builder = new StringBuilder();
		for(Rule r: rules)
			builder.append(r + "\n");
		return builder.toString();
	}
}
