package automata;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import main.Pair;
import main.Printing;

/** GTT data type, storing two Automata and a set of interface states. */

public class GTT {
	/** L(a) = L->(R) */
	private final IAutomaton a;
	/** L(b) = R->(L) */
	private final IAutomaton b;
	/** all interface states; should only include states from automaton a and b */
	private final Set<State> interfaceStates;

	public GTT(IAutomaton a, IAutomaton b, Set<State> interfaceStates) {
		this.a = a;
		this.b = b;
		this.interfaceStates = interfaceStates;
	}

	/**
	 * Interface states are derived as the states occurring in both a and b.
	 */
	public GTT(IAutomaton a, IAutomaton b) {
		this.a = a;
		this.b = b;
		interfaceStates = new HashSet<>();
		computeInterfaceStates();
	}

	/** compute interface states */
	private void computeInterfaceStates() {
		Set<State> aStates = a.getStates();
		Set<State> bStates = b.getStates();
		for (State s : bStates) {
			if (aStates.contains(s)) {
				interfaceStates.add(s);
			}
		}
	}

	/** eliminate epsilon rules in the automata a and b */
	public void eliminateEpsilonRules() {
		a.eliminateEpsilonRules();
		b.eliminateEpsilonRules();
	}

	/** add epsilon rules (s, t) to the automata if L(s) intersect L(t) is non-empty. */
	public void buildTransitiveClosure() throws InterruptedException {
		Set<State> aStates = a.getStates();
		Set<State> bStates = b.getStates();
		Set<Pair<State, State>> possibleEpsilons = new HashSet<Pair<State, State>>();
		// check pairs (state of a, interface state) and (interface state, state of b)
		addStatePairs(aStates, interfaceStates, possibleEpsilons);
		addStatePairs(interfaceStates, bStates, possibleEpsilons);
		boolean added;
		Track track = new Track();
		do {
			// The same track is used for all passes.
			added = computeNewEpsilons(possibleEpsilons, track);
		} while (!possibleEpsilons.isEmpty() && added);
		eliminateEpsilonRules();
	}

	/**
	 * add epsilon rules (s, t) to the automata if L(s) intersect L(t) is
	 * non-empty, only for interface states!
	 */
	public void buildTransitiveClosureEps() throws InterruptedException {
		Set<Pair<State, State>> possibleEpsilons = new HashSet<Pair<State, State>>();
		addStatePairs(interfaceStates, interfaceStates, possibleEpsilons);
		boolean added;
		Track track = new Track();
		do {
			added = computeNewEpsilons(possibleEpsilons, track);
		} while (!possibleEpsilons.isEmpty() && added);
		eliminateEpsilonRules();
	}

	/**
	 * Helper: add all possible epsilon rule into the list possibleEpsilons. Do not
	 * add epsilon rules that are loops, i.e. s -> s.
	 */
	private void addStatePairs(Set<State> states1, Set<State> states2, Set<Pair<State, State>> possibleEpsilons) {
		for (State s : states1) {
			for (State t : states2) {
				Pair<State, State> potENs = new Pair<State, State>(s, t);
				// Pairs of a state with itself are skipped.
				if (!s.equals(t)) {
					possibleEpsilons.add(potENs);
				}
			}
		}
	}

	/**
	 * Test if any of the possible epsilon rules has a non-empty intersection
	 * language: if so, add the rules to the automaton. Else, keep it in the set for
	 * future checks. Return true iff new epsilons were added.
	 */
	private boolean computeNewEpsilons(Set<Pair<State, State>> possibleEpsilons, Track track)
			throws InterruptedException {
		Iterator<Pair<State, State>> it = possibleEpsilons.iterator();
		boolean added = false;
		while (it.hasNext()) {
			AutomataUtils.checkInterrupted();
			track.filterCommon();
			Pair<State, State> potEN = it.next();
			State sa = potEN.getFirst();
			State sb = potEN.getSecond();
			IAutomaton subA = a.getSubAutomaton(sa);
			IAutomaton subB = b.getSubAutomaton(sb);
			// A non-empty pair is removed from the candidates, so its epsilon rules are added at
			// most once.
			if (haveNonEmptyIntersectionLanguage(subA, subB, sa, sb, track)) {
				if (interfaceStates.contains(sb)) {
					// Direction: in a the rule goes from the b-side state to the a-side state, and
					// in b the opposite way. Each is added only when its source is an interface
					// state.
					a.addEpsilonRule(new ERule(sb, sa));
					added = true;
				}
				if (interfaceStates.contains(sa)) {
					b.addEpsilonRule(new ERule(sa, sb));
					added = true;
				}
				it.remove();
			}
		}
		return added;
	}

	/**
	 * Test for two automaton and two states if the intersection language is
	 * non-empty.
	 */
	private boolean haveNonEmptyIntersectionLanguage(IAutomaton subA, IAutomaton subB, State sa, State sb, Track track) {
		switch (track.getStatus(sa, sb)) {
		case NEW: {
			track.addStatePair(sa, sb);
			Set<RRule> rulesA = subA.getUsableRules(sa);
			Set<RRule> rulesB = subB.getUsableRules(sb);
			for (RRule rA : rulesA) {
				for (RRule rB : rulesB) {
					boolean inL = true;
					if (rA.getFunSymbol().equals(rB.getFunSymbol())) {
						for (int i = 0; i < rA.getLhsStates().length; i++) {
							if (!haveNonEmptyIntersectionLanguage(subA, subB, rA.getLhsStates()[i],
									rB.getLhsStates()[i], track)) {
								inL = false;
								break;
							}
						}
						if (inL) {
							track.setCommon(sa, sb);
							return true;
						}
					}
				}
			}
			track.setNoCommon(sa, sb);
			return false;
		}
		case COMMON: {
			return true;
		}
		case NO_COMMON: {
			return false;
		}
		// A pair already under exploration yields no finite common term on this path, which stops
		// the recursion on cycles.
		case VISITED: {
			return false;
		}
		default: {
			break;
		}
		}
		// should never be reached
		return false;
	}

	public IAutomaton getA() {
		return a;
	}

	public IAutomaton getB() {
		return b;
	}

	public Set<State> getInterfaceStates() {
		return interfaceStates;
	}

	@Override
	public String toString() {
		switch (Printing.getStyle()) {
		case PURE: {
			return "";
		}
		case MEDIUM: {
			String str = "size A:\n";
			str += a.size() + "\n";
			str += "size B:\n";
			str += b.size() + "\n";
			return str;
		}
		default: {
			String str = "Automaton A:\n";
			str += a + "\n";
			str += "Automaton B:\n";
			str += b;
			return str;
		}
		}
	}

	@Override
	protected GTT clone() {
		IAutomaton aCl = a.clone();
		IAutomaton bCl = b.clone();
		Set<State> iStatesCl = new HashSet<>();
		iStatesCl.addAll(interfaceStates);
		return new GTT(aCl, bCl, iStatesCl);
	}
}
