package automata;

import funs.FunSymbol;
import funs.Signature;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import main.Pair;

import sorts.Sort;

import trss.FunTerm;
import trss.Rule;
import trss.TRS;
import trss.Term;

/**
 * Builds a GTT from a TRS. Rule i puts the root of its lhs in A and the root of its rhs in B into
 * the same state i. Example: with two rules, roots use states 0 and 1, and all other states start
 * at 2.
 */
public class GTTCreator {
	
	/** the next interface state */
	private int interfaceState = 0;
	/** the next state to be created */
	private int currentState;
	
	/** states of each sort for variables on the lefthside */
	private Map<Sort, State> varStatesA;
	
	/** states of each sort for variables on the righthside */
	private Map<Sort, State> varStatesB;
	
	/** set of rules for StatesA (A->Sigma(StatesA) */
	private final Set<RRule> transitionsA = new HashSet<>(); 
	/** set of rules for StatesB (B->Sigma(StatesB) */
	private final Set<RRule> transitionsB = new HashSet<>(); 
	
	/** indicates if the TRS has variables on its lhs */
	private boolean hasVarsLeft;
	/** indicates if the TRS has variables on its rhs */
	private boolean hasVarsRight;
	
	/** interface states for variables on the left hand side */
	private Set<Pair<State, Sort>> leftVarIStates = new HashSet<>();
	/** interface states for variables on the right hand side */
	private Set<Pair<State, Sort>> rightVarIStates = new HashSet<>();
	
	/** 
	 * Add all new transitions for the recognition of t. Add a set of transitions to
	 * the automaton which recognizes the term t, i.e. any state which is a label of
	 * a sub-term is final after the transition rules dicate that t should be
	 * recognized. If t is a variable, the corresponding variable state of the
	 * correct sort is output, or a new interface state if createsIStates is set.
	 * Note that variable states do not have recognizing transitions!
	 * 
	 * Provide a mapping to track already recognized terms, and a boolean 
	 * stating if we are in the left automaton or not:
	 * left -> transitionsA ; !left -> transitionsB
	 */
	private State addRecognizer(Term t, Sort varSort, Map<Term, State> recognizedTerms, boolean left, boolean createsIStates) {
		if (t instanceof FunTerm) {
			// prevent recomputation of states
			if (!createsIStates && recognizedTerms.containsKey(t)) { return recognizedTerms.get(t); }
			FunTerm funt = (FunTerm) t;
			Term[] args = funt.getArgs();
			State[] argStates = new State[args.length];
			Sort[] argSorts = funt.getArgSorts();
			for (int i = 0; i < args.length; i++) {
				// Arguments are never roots, so they always get ordinary or variable states.
				argStates[i] = addRecognizer(args[i], argSorts[i], recognizedTerms, left, false);
			}
			State groundState;
			if(!createsIStates) {
				groundState = new State(currentState++);
				recognizedTerms.put(funt, groundState);
			} else { groundState = new State(interfaceState); }
			if(left) { transitionsA.add(new RRule(funt.getF(), argStates, groundState)); }
			else { transitionsB.add(new RRule(funt.getF(), argStates, groundState)); }
			return groundState;
		}
		State varState;
		if(left) { 
			hasVarsLeft = true;
			// A variable at the root becomes the interface state. Its sort is recorded so that
			// addVariableRules lets it accept every term of that sort.
			if(createsIStates) {
				varState = new State(interfaceState);
				leftVarIStates.add(new Pair<>(varState, varSort));
			} else { varState = varStatesA.get(varSort); }
		} else { 
			hasVarsRight = true;
			if(createsIStates) {
				varState = new State(interfaceState);
				rightVarIStates.add(new Pair<>(varState, varSort));
			} else { varState = varStatesB.get(varSort); }
		}
		return varState;
	}
	
	/** Add transitions for all variables lefthandside states. */
	private void addVariableRulesA(Signature sig) {
		for(FunSymbol f : sig.getFuns()) {
			State[] args = new State[f.getArity()];
			Sort[] argSorts = f.getSort().getArgs();
			Sort rhs = f.getSort().getRhs();
			for(int i = 0; i < args.length; i++) { args[i] = varStatesA.get(argSorts[i]); }
			transitionsA.add(new RRule(f, args, varStatesA.get(rhs)));
			for(Pair<State, Sort> iStatePair : leftVarIStates) {
				if(iStatePair.getSecond().equals(rhs)) {
					transitionsA.add(new RRule(f, args, iStatePair.getFirst()));
				}
			}
		}
	}
	
	/** Add transitions for all variables righthandside states. */
	private void addVariableRulesB(Signature sig) {
		for(FunSymbol f : sig.getFuns()) {
			State[] args = new State[f.getArity()];
			Sort[] argSorts = f.getSort().getArgs();
			Sort rhs = f.getSort().getRhs();
			for(int i = 0; i < args.length; i++) { args[i] = varStatesB.get(argSorts[i]); }
			transitionsB.add(new RRule(f, args, varStatesB.get(rhs)));
			for(Pair<State, Sort> iStatePair : rightVarIStates) {
				if(iStatePair.getSecond().equals(rhs)) {
					transitionsB.add(new RRule(f, args, iStatePair.getFirst()));
				}
			}
		}
	}
	
	/** set var states for each sort */
	private Map<Sort, State> getVarStates(Set<Sort> sorts) {
		Map<Sort, State> result = new HashMap<>();
		for(Sort s : sorts) {
			result.put(s, new State(currentState));
			currentState++;
		}
		return result;
	}
	
	/** creates a GTT, otherwise an exception is thrown */
	public GTT createGTT(TRS trs, Signature sig) throws InterruptedException {
		// Non-linear TRSs are rejected before any state is allocated.
		if(!trs.isLinear()) { throw new RuntimeException("The TRS should be left-linear " +
				"(or at least no sharing between variables of a lhs and the corresponding rhs)!"); }
		// states below the size of the TRS are reserved for the interface states of its rules
		currentState = trs.size();
		Set<Sort> basicSorts = sig.getBasicSorts();
		List<Rule> rules = trs.getRules();
		Map<Term, State> recognizedTermsA = new HashMap<Term, State>();
		Map<Term, State> recognizedTermsB = new HashMap<Term, State>();
		// set the var states
		if(!trs.isLeftGround()) { varStatesA = getVarStates(basicSorts); }
		if(!trs.isRightGround()) { varStatesB = getVarStates(basicSorts); }
		// add recognizing rules for every term
		for (Rule r : rules) {
			AutomataUtils.checkInterrupted();
			Sort s = r.getSort();
			addRecognizer(r.getLhs(), s, recognizedTermsA, true, true);
			addRecognizer(r.getRhs(), s, recognizedTermsB, false, true);
			// The next rule gets the next interface state, which stays below trs.size().
			interfaceState++;
		}
		// set the variable rules
		if(hasVarsLeft) { addVariableRulesA(sig); }
		if(hasVarsRight) { addVariableRulesB(sig); }
		IAutomaton aTRS = new Automaton(transitionsA);
		IAutomaton bTRS = new Automaton(transitionsB);
		// The GTT constructor derives the interface states as the states shared by A and B, that
		// is, the rule-indexed root states.
		return new GTT(aTRS, bTRS);
	}
}
