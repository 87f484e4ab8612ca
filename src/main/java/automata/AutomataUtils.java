package automata;

import decision.CombinatoryUtils;

import funs.Bottom;
import funs.FunSymbol;
import funs.Signature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import main.Utils;

import sorts.BottomType;
import sorts.NeutralType;
import sorts.Sort;

import trss.FunTerm;
import trss.Rule;
import trss.TRS;
import trss.Term;
import trss.Variable;
import trss.WronglyTypedTerm;

/**
 * Utility methods for automata
 */
public class AutomataUtils {

	/**
	 * @return An automaton with no arity 0 transitions that accepts nothing (L_arity(auto) = emptyset)
	 */
	public static RRnAutomaton getAcceptNothingAutomaton(int arity, Signature signature) throws InterruptedException {
		// Builds one rule per tuple of `arity` symbols that holds at least one non-bottom symbol.
		// Every state is created non-final, so the result accepts nothing at any arity.
		Set<RRnRule> rrules = new HashSet<RRnRule>();
		
		// all n combinations with repeats from the alphabet
		List<FunSymbol> funs = new LinkedList<>();
		Map<List<Sort>, RRnState> states = new HashMap<>();
		
		funs.addAll(signature.getFuns());
		
		if (!signature.onlyConstants()) {
			// bottom is only added in the case it is possible to avoid it!
			funs.add(Bottom.getBottom());
		}
		
		// Bottom is in `funs` only when the signature has a non-constant symbol, so with constants
		// only no tuple holds bottom.
		List<ArrayList<FunSymbol>> funsC = CombinatoryUtils.generateNCombis(funs, arity);
		
		checkInterrupted();
		
		for (ArrayList<FunSymbol> l : funsC) {
			
			FunSymbol[] fs = l.toArray(new FunSymbol[0]);
			
			// The loop only tests whether some position is non-bottom: the rule built does not
			// depend on `i`, and `break` keeps it to one rule per tuple. A tuple made only of
			// bottom gets no rule.
			for (int i=0; i<l.size(); i++) {
				if (!fs[i].isBottom()) {
					// Argument and result states come from the same map, so any position whose
					// sort list equals another one reuses that state.
					RRnState[] ss = getStatesForFuns(fs, states);
					RRnState rs = getRightState(fs, states);
					RRnRule r = new RRnRule(fs, ss, rs); 
					rrules.add(r);
					break;
				}
			}
		}
		
		return new RRnAutomaton(rrules, arity);
	}
	
	/**
	 * Gives the sorts of argument position `i` across all symbols in order. A symbol with fewer
	 * than `i+1` arguments contributes the bottom type. Example: f:(A,B)->C and a:()->A at i=1
	 * give [B, bottom].
	 */
	private static List<Sort> getCurrentSorts(List<Sort[]> argSorts, int i) {
		List<Sort> currentSorts = new ArrayList<>(argSorts.size());
		
		BottomType bottomType = BottomType.getType();
		
		for (int x=0; x<argSorts.size(); x++) {
			
			Sort[] args = argSorts.get(x);
			
			currentSorts.add(args.length > i ? args[i] : bottomType);
		}
		
		return currentSorts;
	}
	
	private static RRnState getRightState(FunSymbol[] fs, Map<List<Sort>, RRnState> states) {
		List<Sort> resSorts = new ArrayList<>(fs.length);
		
		for (FunSymbol f : fs) {
			resSorts.add(f.getSort().getRhs());
		}
		
		if (states.containsKey(resSorts))
			return states.get(resSorts);
		else {
			// The state id is the map size, so ids run 0,1,2... in creation order. They stay
			// unique only because entries are never removed.
			RRnState s = new RRnState(states.size(), false);
			states.put(resSorts, s);
			return s;
		}
	}
	
	/**
	 * Returns one state per argument position, up to the largest arity in `fs`. When every symbol
	 * is a constant it returns an empty array.
	 */
	private static RRnState[] getStatesForFuns(FunSymbol[] fs, Map<List<Sort>, RRnState> states) {
		int[] arities = new int[fs.length];
		
		// list of the arg sorts for all functions
		// each entry of a list represents one function symbol
		List<Sort[]> argSorts = new ArrayList<>(fs.length);
		
		// now we check arity and add bottom type states if necessary!
		int maxArity = 0;
		for (int i=0; i<fs.length; i++) {
			
			argSorts.add(fs[i].getSort().getArgs());

			
			arities[i] = fs[i].getArity();
			
			if (arities[i] > maxArity)
				maxArity = arities[i];
		}
		
		RRnState[] newStates = new RRnState[maxArity];
		
		for (int i=0; i<maxArity; i++) {

			List<Sort> currentSorts = getCurrentSorts(argSorts, i);
			
			// now we search if the current combination was already created, and if not, we create a new state and add the bottom-sname to the sorts
			if (!states.containsKey(currentSorts)) {
				newStates[i] = new RRnState(states.size(), false);
				states.put(currentSorts, newStates[i]);
			} else {
				newStates[i] = states.get(currentSorts);
			}
		}
		
		return newStates;
	}
	
	/**
	 * Computes Fin(automaton)
	 */
	public static RRnAutomaton getAutomatonFin(RRnAutomaton automaton, Signature signature) throws InterruptedException {
		// The very special cases with no transitions and ignited states
		if (automaton.isTrueAutomaton()) {
			if (signature.onlyConstants())
				// L_0(t) = L_0(ALL) -> Fin(t) should accept nothing!
				return new RRnAutomaton(1, true);
			
			return new RRnAutomaton(1, false);
		} else if (automaton.isFalseAutomaton()) {
			// accept nothing -> Fin(t) should accept nothing!
			return new RRnAutomaton(1, true);
		}
		
		// automaton is shifted to avoid possible name conflicts with added states.
		// We shift by maximum state plus 1
		int shiftAmount = automaton.getMaxState() + 1;
		
		// qInf is taken from the bottom-left restriction of the unshifted automaton.
		Set<RRnState> qInf = automaton.restrictToBotLeft().getQInf();
		
		checkInterrupted();
		
		// The FinR copy uses ids shifted past the largest original state, so they never collide
		// with the originals. Example: max state 4 gives shift 5.
		RRnAutomaton finR = automaton.getFinR(qInf, shiftAmount);
		
		// adding rules that transfer states from the original automaton to the FinR automaton
		Set<RRnRule> propagationRules = new HashSet<>();
		
		for (RRnRule r : automaton.getTransitions()) {
			
			propagationRules.addAll(r.getPropagationRules(shiftAmount));
			
		}
		
		finR.addTransitions(propagationRules);
		
		// The propagation rules are in place before simplifying, projecting to track 0 and
		// complementing. Fin is the complement of that projection.
		finR.simplifyNeeded();
		
		// projection of state 0 type
		finR.project(new int[] {0}, signature);
		
		finR.complement(signature);
		
		return finR;
	}
	
	/**
	 * Builds the minimal automaton accepting NF(comon) for a left-linear TRS (linearity is necessary to avoid
	 * rules with pairs of lhs inside rhs that might require equality check between subterms, which is not possible
	 * with constant amount of memory as in automata)
	 * 
	 * @return language of 1 = L_1(NF(comon)) = NF(comon) intersect C
	 * L_0(NF(comon)) = C
	 * 
	 */
	public static RRnAutomaton getNFComon(TRS trs, Signature signature) throws InterruptedException {
		// The check comes before anything is built. A TRS that is not linear makes the method
		// throw a RuntimeException.
		if (!trs.isLinear())
			throw new RuntimeException("The TRS should be left-linear (or at least no sharing between variables of a lhs and the corresponding rhs)!");
		
		Set<Sort> bSorts = signature.getBasicSorts();
		
		HashSet<RRnRule> rules = new HashSet<>();
		
		// States are current going to be final state, since we will erase the null states with Fin in the (f) step!
		Map<Term, RRnState> termStates = new HashMap<>();
		
		Map<Sort, RRnState> sortStates = getStatesForSorts(bSorts, 0, true);
		
		// variable terms
		// we first add the states associated with the variables of the proper sorts and, after, for all the other non-variables terms
		int i=0;
		// Placeholder variables are numbered from 0 in map order. getVarRules removes exactly
		// Variable(0..n-1), so the numbering must start at 0.
		for (RRnState s : sortStates.values()) {
			// just putting 0, 1, ... n for fake "variables"
			termStates.put(new Variable(i++), s);
		}
		
		// set of all the left-hand sides of the rules
		Set<Term> lhsTerms = new HashSet<>();
		
		for (Rule r : trs.getRules()) {
			lhsTerms.add(r.getLhs());
		}
		
		// non-variable terms
		getTermRules(termStates, sortStates, lhsTerms, rules);
		
		// transitions for variables
		getVarRules(termStates, lhsTerms, rules, signature, sortStates);
		
		RRnAutomaton result = new RRnAutomaton(rules, 1);
		result.simplifyNeeded();
		
		return result;
	}
	
	/**
	 * Computes the rules where the lhs is a non-variable term from Xrtl
	 */
	private static void getTermRules(Map<Term, RRnState> termStates, Map<Sort, RRnState> sortStates,
									 Set<Term> lhsTerms, Set<RRnRule> rules) {
		// just a special type state
		NeutralType nType = NeutralType.getType();
		for (Term t : lhsTerms) {
			Set<RRnRule> newRules = new HashSet<>();
			t.addRulesForNF(nType, termStates, sortStates, lhsTerms, newRules);
			rules.addAll(newRules);
		}
	}
	
	/**
	 * A term that is an instance of some lhs gets no transition in getVarRules.
	 */
	private static boolean instanceOfAnyLhs(Set<Term> lhsTerms, Term term) {
		for (Term lhsTerm : lhsTerms) {
			if (term.instanceOf(lhsTerm))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Matches on symbols and lhs states only; the rhs state is ignored. Only rules already in
	 * `rules` count, not those collected during the current getVarRules pass.
	 */
	private static boolean containsLhs(Set<RRnRule> rules, FunSymbol[] lhsFuns, RRnState[] lhsStates) {
		
		for (RRnRule rrule : rules) {
			
			if (Arrays.equals(rrule.getFunSymbols(), lhsFuns))
				if (Arrays.equals(rrule.getLhsStates(), lhsStates))
					return true;
			
		}
		
		return false;
	}
	
	/**
	 * Returns the state of the first non-variable key in `termStates` that `term` is an instance
	 * of, in HashMap order. Returns null when none matches.
	 */
	private static RRnState getStateOfSuperterm(Map<Term, RRnState> termStates, Term term) {
		for (Term t : termStates.keySet()) {
			if (!t.isVariable() && term.instanceOf(t)) {
				return termStates.get(t);
			}
		}
		
		return null;
	}
	
	/**
	 * Computes the rules when the left-hand side is a variable
	 */
	private static void getVarRules(Map<Term, RRnState> termStates, Set<Term> lhsTerms, Set<RRnRule> rules,
			Signature signature, Map<Sort, RRnState> sortStates) {
		
		// erasing previous sort states map. We only need them for the following loops
		for (int i=0; i<sortStates.size(); i++) {
			// Removes the placeholders put in getNFComon. Variable(0) is then reused as the key
			// for the state with id 0.
			termStates.remove(new Variable(i));
		}
		
		RRnState nfState = new RRnState(0, true);
		
		// we also erase the previous states of variables and add the special empty state
		// the empty state will be used twice
		termStates.put(new Variable(0), nfState);
		
		Set<RRnRule> newRules = new HashSet<>();
		
		for (FunSymbol bFun : signature.getFuns()) {
			
			FunSymbol[] lhsFuns = {bFun};
			
			List<Map.Entry<Term, RRnState>> terms = new LinkedList<>();
			List<RRnState> states = new LinkedList<>();
			
			terms.addAll(termStates.entrySet());
			
			// we don't need to take all cases with repetitions into account for this
			List<ArrayList<Map.Entry<Term, RRnState>>> termsC = CombinatoryUtils.generateNCombis(terms, bFun.getArity());
			
			for (ArrayList<Map.Entry<Term, RRnState>> l : termsC) {
				
				Term[] ts = new Term[bFun.getArity()];
				RRnState[] lhsStates = new RRnState[bFun.getArity()];
				
				FunTerm lhsTerm = null;
				
				Sort[] argsSort = bFun.getSort().getArgs();
				
				for (int i=0; i<l.size(); i++) {
					ts[i] = l.get(i).getKey();
					
					// A variable position takes the state of the declared argument sort, not the
					// state stored for the variable.
					if (ts[i].isVariable()) {
						lhsStates[i] = sortStates.get(argsSort[i]);
					} else {
						lhsStates[i] = l.get(i).getValue();
					}
				}
				
				// this exception is used to control generation with inconsistent automaton!
				try {
					// Combinations that are not well sorted throw WronglyTypedTerm and are skipped
					// by the empty catch.
					lhsTerm = new FunTerm(bFun, ts);

					if (!instanceOfAnyLhs(lhsTerms, lhsTerm)) {
						// avoiding example, where we would have the tranisition:
						// 0 -> 1+ (i.e. [Xrtl]-somethingt -> [Xrtl]-subterm)
						// in general, we can only want x -> L if x is in the form [Xrtl,...]-X
						if (!containsLhs(rules, lhsFuns, lhsStates)) {
							RRnState rhsState = getStateOfSuperterm(termStates, lhsTerm);

							// When no stored term matches, or only the variable does, the target
							// is the state of the symbol's result sort.
							if (rhsState == null || rhsState.equals(nfState))
								rhsState = sortStates.get(bFun.getSort().getRhs());

							newRules.add(new RRnRule(lhsFuns, lhsStates, rhsState));
						}
					}
				} catch (WronglyTypedTerm e) {
				}
			}
		}
		
		rules.addAll(newRules);
	}
	
	/**
	 * Ids are consecutive from `startFrom` in set iteration order. Example: 3 sorts from 5 give 5,
	 * 6, 7, but which sort gets which id follows the set order.
	 */
	protected static Map<Sort, RRnState> getStatesForSorts(Set<Sort> sorts, int startFrom, boolean isFinal) {
		Map<Sort, RRnState> sortStates = new HashMap<>();
		
		int i=startFrom;
		for (Sort bSort : sorts) {
			sortStates.put(bSort, new RRnState(i, isFinal));
			i++;
		}
		
		return sortStates;
	}
	
	/**
	 * One rule per symbol, with the symbol paired with itself and each argument in the state of
	 * its sort. Constants get empty lhs states.
	 */
	protected static Set<RRnRule> getMonotonicRules(Signature signature, Map<Sort, RRnState> sortStates) {
		Set<RRnRule> rrules = new HashSet<>();
		
		// monotinic rules to avoid reaching the last final states before transferring all previous final states
		for (FunSymbol bFun : signature.getFuns()) {
			
			FunSymbol[] lhsFuns = {bFun, bFun};
			
			RRnState[] lhsStates = new RRnState[bFun.getArity()];
			
			Sort[] argsSort = bFun.getSort().getArgs();
			
			Sort rhsSort = bFun.getSort().getRhs();
			
			for (int i = 0; i < lhsStates.length; i++) {
				lhsStates[i] = sortStates.get(argsSort[i]);
			}
			
			RRnState rhsState = sortStates.get(rhsSort);
			
			rrules.add(new RRnRule(lhsFuns, lhsStates, rhsState));
		}
		
		return rrules;
	}
	
	/**
	 * monotonic rules connecting all last final states together! (only cross connecting rules on different orders!)
	 */
	protected static Set<RRnRule> getFinalRules(Signature signature, Set<Sort> sorts) {
		// All sorts get final states numbered from 0.
		return getMonotonicRules(signature, getStatesForSorts(sorts, 0, true));
	}
	
	/**
	 * This one is similar to Failure from the paper, so it can have only one “failure state occurrence” per path, can be used only once
	 */
	protected static Set<RRnRule> getOneChangeRules(Signature signature,
			Map<Sort, RRnState> failureStates, Map<Sort, RRnState> nonFinalStates) {
		// For arity r this gives r rules per symbol, each with exactly one argument in its failure
		// state and the rest non-final. Example: arity 2 gives (fail,nf) and (nf,fail). Constants
		// give no rule.
		Set<RRnRule> rrules = new HashSet<>();
		
		// rules to go to the next sort only once
		// p1 p2 ... pr qi1 ... qr s -> s+
		for (FunSymbol bFun : signature.getFuns()) {
			
			FunSymbol[] lhsFuns = {bFun, bFun};
			
			int arity = bFun.getArity();
			
			Sort[] argsSort = bFun.getSort().getArgs();
			
			RRnState rhsState = failureStates.get(bFun.getSort().getRhs());
			
			RRnState[] defaultLhsStates = new RRnState[arity];
			
			for (int i = 0; i < arity; i++) {
				defaultLhsStates[i] = nonFinalStates.get(argsSort[i]);
			}
			
			for (int i = 0; i < arity; i++) {
				
				RRnState[] lhsStates = Arrays.copyOf(defaultLhsStates, arity);
				
				lhsStates[i] = failureStates.get(argsSort[i]);
				
				rrules.add(new RRnRule(lhsFuns, lhsStates, rhsState));
			}
		}
		
		return rrules;
	}
	
	/**
	 * In this version, we give the states for the "already changed args" and for the "default not changed args"
	 */
	protected static Set<RRnRule> getOneChangeRules2(Signature signature,
			Map<Sort, RRnState> failureStates, Map<Sort, RRnState> nonFinalStates, Map<Sort, RRnState> alreadyChanged) {
		// Mirrors getOneChangeRules: exactly one argument is non-final and the rest are in their
		// already-changed states.
		Set<RRnRule> rrules = new HashSet<>();
		
		// rules to go to the next sort only once
		for (FunSymbol bFun : signature.getFuns()) {
			
			FunSymbol[] lhsFuns = {bFun, bFun};
			
			int arity = bFun.getArity();
			
			Sort[] argsSort = bFun.getSort().getArgs();
			
			RRnState rhsState = failureStates.get(bFun.getSort().getRhs());
			
			RRnState[] defaultLhsStates = new RRnState[arity];
			
			for (int i = 0; i < arity; i++) {
				defaultLhsStates[i] = alreadyChanged.get(argsSort[i]);
			}
			
			for (int i = 0; i < arity; i++) {
				
				RRnState[] lhsStates = Arrays.copyOf(defaultLhsStates, arity);
				
				lhsStates[i] = nonFinalStates.get(argsSort[i]);
				
				rrules.add(new RRnRule(lhsFuns, lhsStates, rhsState));
				
			}
		}
		
		return rrules;
	}
	
	/**
	 * monotonic rules connecting all states of the same type together!
	 */
	protected static Set<RRnRule> getChangeRules(Signature signature, Map<Sort, RRnState> nextStates, Map<Sort, RRnState> currentStates) {
		// Each index list from generateNCombis marks the argument positions taken from
		// `nextStates`; the other positions stay in `currentStates`. The target is always the next
		// state of the result sort.
		Set<RRnRule> rrules = new HashSet<>();
		
		// rules to go to the next sort
		for (FunSymbol bFun : signature.getFuns()) {
			
			FunSymbol[] lhsFuns = {bFun, bFun};
			
			int arity = bFun.getArity();
			
			List<Integer> countUntilArity = Utils.countTo(arity - 1, 0);
			
			Sort[] argsSort = bFun.getSort().getArgs();
			
			RRnState rhsState = nextStates.get(bFun.getSort().getRhs());
			
			RRnState[] defaultLhsStates = new RRnState[arity];
			RRnState[] nextStatesForLhs = new RRnState[arity];
			
			for (int i = 0; i < arity; i++) {
				defaultLhsStates[i] = currentStates.get(argsSort[i]);
				nextStatesForLhs[i] = nextStates.get(argsSort[i]);
			}
			
			for (int i = 1; i <= arity; i++) {
				List<ArrayList<Integer>> cc = CombinatoryUtils.generateNCombis(countUntilArity, i); 
				for (ArrayList<Integer> l : cc) {
					RRnState[] lhsStates = new RRnState[arity];
					
					// defining changes for each possible combination
					for (int j = 0; j < bFun.getArity(); j++) {
						if (l.contains(j)) {
							lhsStates[j] = nextStatesForLhs[j];
						} else {
							lhsStates[j] = defaultLhsStates[j];
						}
					}
					
					// creating the rule for this combination of changed args (i == arity is the case where all change at the same time)
					rrules.add(new RRnRule(lhsFuns, lhsStates, rhsState));
				}
			}
		}
		
		return rrules;
	}
	
	/**
	 * isInterrupted leaves the flag set, so callers further up still see the interruption after
	 * catching the exception.
	 */
	public static void checkInterrupted() throws InterruptedException {
		if (Thread.currentThread().isInterrupted()) {
			Thread.currentThread().interrupt();
			throw new InterruptedException();
		}
	}

}
