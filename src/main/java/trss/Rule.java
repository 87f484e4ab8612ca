/*
 * Holds a rewrite rule as a left and a right term and answers questions about it by delegating to
 * the two sides; reversal, renaming and signature translation build a new Rule from transformed
 * sides.
 */
package trss;

import funs.FunSymbol;
import funs.Signature;

import java.util.Map;

import main.Printing;

import sorts.FunType;
import sorts.Sort;

public class Rule {
	private final Term lhs;
	private final Term rhs;

	public Rule(Term lhs, Term rhs) {
		this.lhs = lhs;
		this.rhs = rhs;
	}

	public boolean isLeftLinear() {
		return lhs.isLinear();
	}

	public boolean isLinear() {
            // Linear here means no variable repeats anywhere in the rule: both sides become
            // arguments of a temporary binary symbol, so FunTerm.isLinear also rejects a variable
            // shared between the sides, as in x0 -> x0.
            Sort[] domain = {lhs.getSort(), rhs.getSort()};
            try{
                FunSymbol f = new FunSymbol("f", new FunType(lhs.getSort(), domain));
                return (new FunTerm(f, lhs, rhs)).isLinear();
            }catch(WronglyTypedTerm e){
                throw new RuntimeException(e);
            }
	}

	public boolean isLeftGround() {
		return lhs.isGround();
	}

	public boolean isRightGround() {
		return rhs.isGround();
	}

	public boolean isGround() {
		return lhs.isGround() && rhs.isGround();
	}

	public Rule getReversed() {
		return new Rule(rhs, lhs);
	}

	public Rule getRenamed(Map<FunSymbol, FunSymbol> map) {
		return new Rule(lhs.getRenamed(map), rhs.getRenamed(map));
	}

	public Rule getCorrespRule(Signature sig) {
		return new Rule(lhs.getCorrespTerm(sig), rhs.getCorrespTerm(sig));
	}

	public boolean containsFun(FunSymbol fun) {
		return lhs.containsFun(fun) || rhs.containsFun(fun);
	}

	public Term getLhs() {
		return lhs;
	}

	public Term getRhs() {
		return rhs;
	}

	public Sort getSort() {
		// An unsorted side takes the other side's sort, and two different sorted sides are an
		// error; if neither side is sorted and they differ, the left sort is returned.
		Sort leftSort = lhs.getSort();
		Sort rightSort = rhs.getSort();
		if(leftSort.equals(rightSort))
			return leftSort;
		if(rightSort.isSorted()) {
			if(leftSort.isSorted())
				throw new RuntimeException(
					"Left and right hand side of a rule have to be of the same sort!\n"+
					"The rule " + this + " violates that.");
			else
				return rightSort;
		} else
			return leftSort;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((lhs == null) ? 0 : lhs.hashCode());
		result = prime * result + ((rhs == null) ? 0 : rhs.hashCode());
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
		Rule other = (Rule) obj;
		if(lhs == null) {
			if(other.lhs != null)
				return false;
		} else if(!lhs.equals(other.lhs))
			return false;
		if(rhs == null) {
			if(other.rhs != null)
				return false;
		} else if(!rhs.equals(other.rhs))
			return false;
		return true;
	}

	@Override
	public String toString() {
		String sep;
		// The arrow depends on the global print style, with plain text as the fallback.
		switch(Printing.getStyle()) {
		default:
			sep = " -> ";
			break;
		case HTML:
			sep = " &rarr; ";
			break;
		case LATEX:
			sep = " \\to ";
		}
		return lhs + sep + rhs;
	}
}
