/*
 * Represents a function symbol applied to argument terms and implements the Term operations by
 * recursing over the arguments left to right and combining their results. The constructors check
 * arity and the sorts of non-variable arguments against the symbol's type, so every FunTerm is
 * well-sorted at its top level. Renaming and signature translation rebuild terms through the same
 * constructor and turn a typing failure into a RuntimeException. addRulesForNF walks the term
 * bottom-up, sharing a state map and rule set with its caller, and emits one automaton rule per
 * distinct non-variable subterm that is not an instance of a term in negStates.
 */
package trss;

import automata.RRnRule;
import automata.RRnState;

import funs.FunSymbol;
import funs.Signature;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import main.Pair;

import sorts.AtomType;
import sorts.Sort;

public class FunTerm extends Term {
	private final FunSymbol f;
	private final Term[] args;

	/**
	 * Builds a constant; the symbol's declared arity must be zero.
	 */
	public FunTerm(FunSymbol f) throws WronglyTypedTerm {
		this.f = f;
		if(f.getArity() != 0)
			throw new WronglyTypedTerm(
					"The function symbol \"" + f + "\" is used with inconsistent arities ("
					+ f.getArity() + " and " + 0 + ")!\n");
		this.args = new Term[0];
	}

	/**
	 * Variables are exempt from the sort check because their sort is the neutral type from
	 * Term.getSort, so only their position fixes their sort. Example: for g of type A, B -> C,
	 * g(x0, c) with c of sort B passes, while g(c) fails on arity.
	 */
	public FunTerm(FunSymbol f, Term... args) throws WronglyTypedTerm {
		int nargs = args.length;
		this.f = f;
		this.args = args;
		Sort[] expectedArgs = f.getSort().getArgs();
		if(nargs != expectedArgs.length)
			throw new WronglyTypedTerm(
					"The function symbol \"" + f + "\" is used with inconsistent arities ("
					+ nargs + " and " + expectedArgs.length + ")!\n");
		for(int i = 0; i < nargs; ++i)
			if(!args[i].isVariable() && !args[i].getSort().equals(expectedArgs[i]))
				throw new WronglyTypedTerm(
						"The function symbol \"" + f + "\" is used with inconsistent argument sorts!\n");
	}

	public FunTerm(FunSymbol f, List<Term> args) throws WronglyTypedTerm {
            this(f, args.toArray(new Term[]{}));
        }

	@Override
	public Set<Integer> getVars() {
		Set<Integer> vars = new HashSet<Integer>();
		for(Term t: args)
			vars.addAll(t.getVars());
		return vars;
	}

	@Override
	public boolean isLinear() {
		// Linear when each argument is linear and no variable id occurs in two different
		// arguments; vars holds the ids of earlier arguments, so f(x0, g(x0)) fails when g(x0)'s
		// ids are added.
		Set<Integer> vars = new HashSet<Integer>();
		for(Term t: args)
			if(!t.isLinear())
				return false;
			else
				for(Integer var: t.getVars())
					if(!vars.add(var))
						return false;
		return true;
	}

	@Override
	public boolean isGround() {
		for(Term t: args)
			if(!t.isGround())
				return false;
		return true;
	}

	@Override
	public int getDepth() {
		// Starting at -1 gives a constant depth 0; variables also report 0, so f(x0) has depth 1
		// and f(g(c)) depth 2.
		int n = -1;
		for(Term t: args) {
			int depth = t.getDepth();
			if(depth > n)
				n = depth;
		}
		return n + 1;
	}

	public boolean instanceOf(Term t) {
		// A variable pattern matches anything; any other pattern is cast to FunTerm, and equal
		// symbols are taken to mean equal argument counts.
		if(t.isVariable())
			return true;
		FunTerm funT = (FunTerm) t;
		if(!funT.getF().equals(f))
			return false;
		Term[] args2 = funT.getArgs();
		for(int i = 0; i < args.length; ++i)
			if(!args[i].instanceOf(args2[i]))
				return false;
		return true;
	}

	/**
	 * True when the variables, read left to right, are x0, x1, x2 and so on, each id used once:
	 * f(x0, g(x1)) passes, while f(x1, x0) and f(x0, x0) fail.
	 */
	public boolean hasCorrectVars() {
		return hasCorrectVarsHelper(0).getFirst();
	}

	protected Pair<Boolean,Integer> hasCorrectVarsHelper(Integer var) {
		// The next expected id is threaded through the arguments in order; each variable consumes
		// one id, and the first failure ends the walk.
		for(Term t: args) {
			Pair<Boolean,Integer> result = t.hasCorrectVarsHelper(var);
			if(!result.getFirst())
				return new Pair<Boolean,Integer>(false, 0);
			var = result.getSecond();
		}
		return new Pair<Boolean,Integer>(true, var);
	}

	@Override
	public boolean isConstant() {
		return args.length == 0;
	}

	@Override
	public void countConsts(List<Term> constants, List<Integer> counts, List<Term> occurences) {
		// Every constant met must be in constants, because its index there selects the counter to
		// bump; occurences receives constants in left-to-right preorder, which TRS.isCanonical
		// uses to break ties.
		if(this.isConstant()) {
			int ind = constants.indexOf(this);
			counts.set(ind, counts.get(ind) + 1);
			occurences.add(this);
		} else
		for(Term t: args)
			t.countConsts(constants, counts, occurences);
	}

	public FunSymbol getF() {
		return f;
	}

	public Term[] getArgs() {
		return args;
	}

	@Override
	public Pair<RRnState,Boolean> addRulesForNF(
			Sort sort,
			Map<Term,RRnState> states,
			Map<Sort,RRnState> defaultStates,
			Set<Term> negStates,
			Set<RRnRule> rules) {
		RRnState state;
		// Memoized: a subterm that already has a state reuses it and adds no new rule.
		if(states.containsKey(this))
			return new Pair<RRnState,Boolean>(states.get(this), false);
		RRnState[] preds = new RRnState[args.length];
		Sort[] sorts = getArgSorts();
                boolean containsNeg = false;
		// Arguments are handled first, so their states and rules remain in the shared collections
		// even if this term is rejected below.
		for(int i = 0; i < preds.length; ++i) {
			Pair<RRnState,Boolean> pair = args[i].addRulesForNF(sorts[i], states, defaultStates, negStates, rules);
			preds[i] = pair.getFirst();
			containsNeg = containsNeg || pair.getSecond();
		}
		// A term is rejected when any argument was rejected or when it is an instance of some term
		// in negStates; rejection returns a null state and adds nothing for this term.
		if(!containsNeg)
			for(Term negS: negStates)
				if(this.instanceOf(negS))
					containsNeg = true;
		if(containsNeg)
			return new Pair<RRnState,Boolean>(null, true);
		// State ids come from the map's size, so they count up as states are added to the shared
		// map.
		state = new RRnState(states.size(), true);
		states.put(this, state);
		FunSymbol[] symbols = new FunSymbol[1];
		symbols[0] = f;
		rules.add(new RRnRule(symbols, preds, state));
		return new Pair<RRnState,Boolean>(state, false);
	}

	@Override
	public boolean containsFun(FunSymbol fun) {
		if(f.equals(fun))
			return true;
		for(Term t: args)
			if(t.containsFun(fun))
				return true;
		return false;
	}

	@Override
	public void collectVarSorts(Set<Sort> sorts) {
        Sort[] expectedArgs = f.getSort().getArgs();
        // Variable.collectVarSorts throws, so a variable argument's sort is read from f's declared
        // argument sort at that position instead of by recursion.
        for(int i = 0; i < args.length; ++i)
            if(args[i].isVariable()) {
                sorts.add(expectedArgs[i]);
            } else {
                args[i].collectVarSorts(sorts);
            }
	}

	@Override
	public Sort getSort() {
		return f.getSort().getRhs();
	}

	public Sort[] getArgSorts() {
		return f.getSort().getArgs();
	}

	@Override
	public FunTerm getRenamed(Map<FunSymbol, FunSymbol> map) {
		// The constructor re-checks typing against the renamed symbol's sort.
		FunSymbol newf = map.get(f);
		int len = args.length;
		Term[] newArgs = new Term[len];
		for(int i = 0; i < len; ++i)
			newArgs[i] = args[i].getRenamed(map);
		try {
			return new FunTerm(newf, newArgs);
		} catch (WronglyTypedTerm e) {
			throw new RuntimeException("Failed to rename the term " + this + "!", e);
		}
	}

	@Override
	public FunTerm getCorrespTerm(Signature sig) {
		// Symbols are matched by name in sig, and the rebuilt term is re-checked.
		FunSymbol new_f = sig.getFun(f.getName());
		int len = args.length;
		Term[] newArgs = new Term[len];
		for(int i = 0; i < len; ++i)
			newArgs[i] = args[i].getCorrespTerm(sig);
		try {
			return new FunTerm(new_f, newArgs);
		} catch (WronglyTypedTerm e) {
			throw new RuntimeException("Failed to get the term corresponding to the most general signature!", e);
		}
	}

	@Override
	public Sort getSortSimpleSig(Map<String, AtomType[]> sig) {
		if(!sig.containsKey(f.getName()))
			throw new RuntimeException("Failed to get the sort corresponding to the given signature!");
		// sig maps a symbol name to its argument sorts followed by its result sort; for {A, B, C}
		// this returns C, and getArgSortsSimpleSig returns [A, B].
		AtomType[] sorts = sig.get(f.getName());
		return sorts[sorts.length - 1];
	}

	public List<AtomType> getArgSortsSimpleSig(Map<String, AtomType[]> sig) {
		if(!sig.containsKey(f.getName()))
			throw new RuntimeException("Failed to get the sort corresponding to the given signature!");
		AtomType[] sorts = sig.get(f.getName());
		List<AtomType> res = new LinkedList<AtomType>();
		for(int i = 0; i < sorts.length - 1; ++i)
			res.add(sorts[i]);
		return res;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hash and equality depend only on the symbol and the contents of the argument array,
		// which lets structurally equal terms share one entry in the states map of addRulesForNF.
		result = prime * result + Arrays.hashCode(args);
		result = prime * result + ((f == null) ? 0 : f.hashCode());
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
		FunTerm other = (FunTerm) obj;
		if(!Arrays.equals(args, other.args))
			return false;
		if(f == null) {
			if(other.f != null)
				return false;
		} else if(!f.equals(other.f))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Constants print by name alone; other terms print the symbol's own string form followed
		// by the arguments in parentheses, as f(x0, c).
		if(this.isConstant())
			return f.getName();
		StringBuilder res = new StringBuilder(f + "(" + args[0]);
		for(int i = 1; i < args.length; ++i)
			res.append(", " + args[i]);
		return res + ")";
	}
}
