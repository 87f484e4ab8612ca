/*
 * Declares the operations every term supports and gives defaults for a term with no structure:
 * depth 0, neither constant nor variable, no function symbols, the neutral sort, and renaming as
 * the identity. Variable relies on these defaults, while FunTerm overrides them by recursing over
 * its arguments.
 */
package trss;

import automata.RRnRule;
import automata.RRnState;

import funs.FunSymbol;
import funs.Signature;

import java.util.List;
import java.util.Map;
import java.util.Set;

import main.Pair;

import sorts.AtomType;
import sorts.NeutralType;
import sorts.Sort;

public abstract class Term {
	public abstract Set<Integer> getVars();
	public abstract boolean isLinear();
	public abstract boolean isGround();
	public int getDepth(){
                return 0;
        }
	public abstract boolean instanceOf(Term t);
	public abstract boolean hasCorrectVars();
	/**
	 * Takes the next expected variable id and returns whether the term fits, together with the id
	 * that follows it.
	 */
	protected abstract Pair<Boolean,Integer> hasCorrectVarsHelper(Integer var);
	public boolean isConstant(){
                return false;
        }
	public boolean isVariable(){
                return false;
        }
	public void countConsts(List<Term> constants, List<Integer> counts, List<Term> occurences){
        }
	public abstract Pair<RRnState,Boolean> addRulesForNF(Sort s, Map<Term,RRnState> states, Map<Sort,RRnState> defaultStates, Set<Term> negStates, Set<RRnRule> rules);
	public boolean containsFun(FunSymbol fun){
            return false;
        }
        public abstract void collectVarSorts(Set<Sort> sorts);
	public Sort getSort(){
            return NeutralType.getType();
        }
	public Term getRenamed(Map<FunSymbol, FunSymbol> map){
                return this;
        }
	public Term getCorrespTerm(Signature sig){
                return this;
        }
	public abstract Sort getSortSimpleSig(Map<String, AtomType[]> sig);

	@Override
	public abstract int hashCode();
	@Override
	public abstract boolean equals(Object obj);
	@Override
	public abstract String toString();
}
