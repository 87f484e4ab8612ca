package automata;

import funs.Bottom;
import funs.FunSymbol;
import funs.Signature;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import main.Pair;

import sorts.Sort;

/**
 * Builds RR_2 automata for the rewrite relations from the GTT of a TRS: track 0 holds s, track 1
 * holds t. The product of A on track 0 and B on track 1, padded with bottom, gives the holes: the
 * pairs (u, v) with u in A(q) and v in B(q) for an interface state q. A context of (f, f) rules
 * then places such holes.
 */
public class GTTtoRRn {
	
	private final GTT gtt;
	private final Set<Sort> sorts;
	/** the next free state id */
	private int nextId = 0;
	
	public GTTtoRRn(GTT gtt, Set<Sort> sorts) {
		this.gtt = gtt;
		this.sorts = sorts;
	}
	
	/** s -> t: exactly one hole, one step */
	public RRnAutomaton getAutomatonR(Signature sig) throws InterruptedException {
		Map<Sort, RRnState> changed = getSortStates(true);
		Map<Sort, RRnState> same = getSortStates(false);
		Set<RRnRule> rules = getHoleRules(changed);
		rules.addAll(AutomataUtils.getMonotonicRules(sig, same));
		rules.addAll(AutomataUtils.getOneChangeRules(sig, changed, same));
		return getAutomaton(rules);
	}
	
	/** s ->* t: any number of holes of the closed GTT */
	public RRnAutomaton getAutomatonRStar(Signature sig) throws InterruptedException {
		gtt.buildTransitiveClosure();
		return getAutomatonRPar(sig);
	}
	
	/** s ->+ t: at least one hole of the closed GTT */
	public RRnAutomaton getAutomatonRPlus(Signature sig) throws InterruptedException {
		gtt.buildTransitiveClosure();
		Map<Sort, RRnState> changed = getSortStates(true);
		Map<Sort, RRnState> same = getSortStates(false);
		Set<RRnRule> rules = getHoleRules(changed);
		rules.addAll(AutomataUtils.getMonotonicRules(sig, same));
		rules.addAll(AutomataUtils.getChangeRules(sig, changed, same));
		return getAutomaton(rules);
	}
	
	/** parallel step: any number of holes, one step each */
	public RRnAutomaton getAutomatonRPar(Signature sig) throws InterruptedException {
		Map<Sort, RRnState> top = getSortStates(true);
		Set<RRnRule> rules = getHoleRules(top);
		rules.addAll(AutomataUtils.getMonotonicRules(sig, top));
		return getAutomaton(rules);
	}
	
	/** s ->e t: one step at the root */
	public RRnAutomaton getAutomatonREps(Signature sig) throws InterruptedException {
		return getAutomaton(getHoleRules(getSortStates(true)));
	}
	
	/**
	 * s ->>e t: one step strictly below the root. The final states of the REps automaton become
	 * the states of a step anywhere, which one argument of the root carries.
	 */
	public RRnAutomaton rEpsToRBEps(RRnAutomaton repsAutomaton, Signature sig) throws InterruptedException {
		int maxState = repsAutomaton.getMaxState() + 1;
		nextId = 2 * maxState;
		Map<Sort, RRnState> changed = getSortStates(false);
		for (RRnRule rule : repsAutomaton.getTransitions()) {
			RRnState rhs = rule.getRhsState();
			if (rhs.isFinal())
				changed.put(rule.getFunSymbols()[0].getSort().getRhs(), new RRnState(rhs.getId() + maxState, false));
		}
		repsAutomaton.replaceRhsState(maxState);
		Map<Sort, RRnState> same = getSortStates(false);
		Map<Sort, RRnState> top = getSortStates(true);
		Set<RRnRule> rules = AutomataUtils.getMonotonicRules(sig, same);
		rules.addAll(AutomataUtils.getOneChangeRules(sig, changed, same));
		rules.addAll(AutomataUtils.getOneChangeRules2(sig, top, changed, same));
		repsAutomaton.addTransitions(rules);
		repsAutomaton.simplifyNeeded();
		return repsAutomaton;
	}
	
	/** (->e)+: holes at the root only, of the GTT closed between interface states */
	public RRnAutomaton getAutomatonREpsPlus(Signature sig) throws InterruptedException {
		gtt.buildTransitiveClosureEps();
		return getAutomatonREps(sig);
	}
	
	/**
	 * (->>e)+: s = f(s1..sn), t = f(t1..tn), one si ->+ ti and the others si ->* ti.
	 */
	public RRnAutomaton getAutomatonRBEpsPlus(Signature sig) throws InterruptedException {
		gtt.buildTransitiveClosure();
		Map<Sort, RRnState> star = getSortStates(false);
		Map<Sort, RRnState> plus = getSortStates(false);
		Map<Sort, RRnState> top = getSortStates(true);
		Set<RRnRule> rules = getHoleRules(star, plus);
		rules.addAll(AutomataUtils.getMonotonicRules(sig, star));
		rules.addAll(AutomataUtils.getOneChangeRules2(sig, plus, plus, star));
		rules.addAll(AutomataUtils.getOneChangeRules2(sig, top, plus, star));
		return getAutomaton(rules);
	}
	
	private RRnAutomaton getAutomaton(Set<RRnRule> rules) throws InterruptedException {
		RRnAutomaton automaton = new RRnAutomaton(rules, 2);
		automaton.simplifyNeeded();
		return automaton;
	}
	
	/** one fresh state for each sort */
	private Map<Sort, RRnState> getSortStates(boolean isFinal) {
		Map<Sort, RRnState> states = AutomataUtils.getStatesForSorts(sorts, nextId, isFinal);
		nextId += sorts.size();
		return states;
	}
	
	/**
	 * The rules of the product of A and B that lead to the pairs (q, q) of interface states, and
	 * their copies that put such a hole of sort s into the state of s of each map.
	 */
	@SafeVarargs
	private final Set<RRnRule> getHoleRules(Map<Sort, RRnState>... holeStates) throws InterruptedException {
		Map<State, List<RRule>> rulesA = getRulesByRhs(gtt.getA());
		Map<State, List<RRule>> rulesB = getRulesByRhs(gtt.getB());
		Map<Pair<State, State>, RRnState> pairStates = new HashMap<>();
		Queue<Pair<State, State>> todo = new LinkedList<>();
		Set<RRnRule> rules = new HashSet<>();
		for (State q : gtt.getInterfaceStates()) {
			getPairState(q, q, pairStates, todo);
		}
		while (!todo.isEmpty()) {
			AutomataUtils.checkInterrupted();
			Pair<State, State> pair = todo.poll();
			State p = pair.getFirst();
			State q = pair.getSecond();
			RRnState rhs = pairStates.get(pair);
			boolean isHole = p.equals(q) && gtt.getInterfaceStates().contains(p);
			for (RRule ruleA : getRules(rulesA, p)) {
				for (RRule ruleB : getRules(rulesB, q)) {
					State[] lhsA = ruleA.getLhsStates();
					State[] lhsB = ruleB.getLhsStates();
					RRnState[] lhs = new RRnState[Math.max(lhsA.length, lhsB.length)];
					for (int i = 0; i < lhs.length; i++) {
						// a missing argument on one side is bottom
						State argA = i < lhsA.length ? lhsA[i] : BottomState.getBottomState();
						State argB = i < lhsB.length ? lhsB[i] : BottomState.getBottomState();
						lhs[i] = getPairState(argA, argB, pairStates, todo);
					}
					FunSymbol[] funs = {ruleA.getFunSymbol(), ruleB.getFunSymbol()};
					rules.add(new RRnRule(funs, lhs, rhs));
					Sort sort = funs[0].getSort().getRhs();
					if (isHole && sort.equals(funs[1].getSort().getRhs())) {
						for (Map<Sort, RRnState> states : holeStates) {
							rules.add(new RRnRule(funs, lhs, states.get(sort)));
						}
					}
				}
			}
		}
		return rules;
	}
	
	private RRnState getPairState(State p, State q, Map<Pair<State, State>, RRnState> pairStates, Queue<Pair<State, State>> todo) {
		Pair<State, State> pair = new Pair<>(p, q);
		RRnState state = pairStates.get(pair);
		if (state == null) {
			state = new RRnState(nextId++, false);
			pairStates.put(pair, state);
			todo.add(pair);
		}
		return state;
	}
	
	/** the rules into the state; bottom has the one rule that reads bottom */
	private List<RRule> getRules(Map<State, List<RRule>> rules, State state) {
		if (state.isBottomState())
			return Arrays.asList(new RRule(Bottom.getBottom(), new State[0], state));
		List<RRule> result = rules.get(state);
		return result == null ? new LinkedList<RRule>() : result;
	}
	
	private Map<State, List<RRule>> getRulesByRhs(IAutomaton automaton) {
		Map<State, List<RRule>> rules = new HashMap<>();
		for (RRule rule : automaton.getRRules()) {
			rules.computeIfAbsent(rule.getRhsState(), s -> new LinkedList<RRule>()).add(rule);
		}
		return rules;
	}
}
