package automata;

import funs.FunSymbol;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The constructors store the given sets themselves, so changes a caller makes to them show up in
 * the automaton.
 */
public class Automaton implements IAutomaton {
	private final Set<RRule> _rRules;
	private Set<ERule> _eRules;
	private final Set<State> _states;

	public Automaton(Set<RRule> rRules, Set<ERule> eRules, Set<State> states) {
		_rRules = rRules;
		_eRules = eRules;
		_states = states;
	}

	public Automaton(Set<RRule> rRules, Set<State> states) {
		_rRules = rRules;
		_eRules = new HashSet<ERule>();
		_states = states;
	}

	public Automaton(Set<RRule> rRules) {
		_rRules = rRules;
		_eRules = new HashSet<ERule>();
		_states = new HashSet<State>();

		// The state set is gathered from the states of the given rules.
		for (RRule r : rRules) {
			_states.addAll(r.getStates());
		}
	}

	public Automaton() {
		_rRules = new HashSet<RRule>();
		_eRules = new HashSet<ERule>();
		_states = new HashSet<State>();
	}
	
	@Override
	public int size() {
		return _rRules.size() + _eRules.size();
	}
	
	@Override
	public void addEpsilonRule(ERule erule) {
		// Every state of an epsilon rule must already be a state of the automaton, otherwise a
		// RuntimeException is thrown.
		if (!_states.containsAll(erule.getStates()))
			throw new RuntimeException("Epsilon rules are only possible between states already in the automaton!");
		_eRules.add(erule);
	}

	/**
	 * Eliminates the epsilon-transitions by adding, for each rule, copies
	 * leading to the states reachable from its right-hand state.
	 */
	@Override
	public void eliminateEpsilonRules() {
		// The original rules are kept. States reached from a rule's rhs by a chain of epsilon
		// rules get copies, and the epsilon set is then replaced by a new empty one. Nothing
		// happens when there are no epsilon rules.
		Set<RRule> newRules = new HashSet<>();

		if (!_eRules.isEmpty()) {
			for (RRule rrule : _rRules) {
				FunSymbol fun = rrule.getFunSymbol();
				State[] lhsStates = rrule.getLhsStates();

				for (State reachable : getReachableStates(rrule.getRhsState())) {
					newRules.add(new RRule(fun, lhsStates, reachable));
				}
			}
			
			_rRules.addAll(newRules);
			_eRules = new HashSet<>();
		}
	}

	private Set<State> getReachableStates(State state) {
		Set<State> reachableStates = new HashSet<>();
		int lastSize = -1;

		// Repeated until no state is added, so chains of epsilon rules are followed to their end.
		while (lastSize != reachableStates.size()) {
			lastSize = reachableStates.size();
			for (ERule erule : _eRules) {
				if (erule.getLeftState().equals(state) || reachableStates.contains(erule.getLeftState()))
					reachableStates.add(erule.getRightState());
			}
		}

		return reachableStates;
	}

	/**
	 * @return General subautomaton for the given state
	 */
	@Override
	public Automaton getSubAutomaton(State state) {
		// Works on copies `r` and `e` so this automaton is left unchanged, as the final assert
		// checks.
		int size = size();
		
		Set<RRule> r = new HashSet<>();
		Set<ERule> e = new HashSet<>();

		r.addAll(_rRules);
		e.addAll(_eRules);

		Set<RRule> newR = new HashSet<>();
		Set<ERule> newE = new HashSet<>();
		Set<State> newStates = new HashSet<>();

		while (!r.isEmpty() || !e.isEmpty()) {
			int lastStatesSize = newStates.size();

			newStates.add(state);
		
			// A rule is kept when its rhs state has been reached; its lhs states then become
			// reached, and the rule leaves `r` so it is taken only once.
			for (Iterator<RRule> it = r.iterator(); it.hasNext();) {
				RRule rrule = it.next();
				State[] lhsStates = rrule.getLhsStates();

				if (newStates.contains(rrule.getRhsState())) {
					newR.add(rrule);
					newStates.addAll(Arrays.asList(lhsStates));

					it.remove();
				}
			}

			if (!e.isEmpty()) {
				for (Iterator<ERule> it = e.iterator(); it.hasNext();) {
					ERule erule = it.next();
					State leftState = erule.getLeftState();

					if (newStates.contains(erule.getRightState())) {
						newE.add(erule);
						newStates.add(leftState);

						it.remove();
					}
				}
			}

			// Stops when a pass over the rules and the epsilon rules adds no state, or when every
			// rule and epsilon rule has been taken.
			if (lastStatesSize == newStates.size())
				break;
		}

		Automaton subAutomaton = new Automaton(newR, newE, newStates);
		assert (_eRules.containsAll(subAutomaton._eRules) && _rRules.containsAll(subAutomaton._rRules));

		// eliminating epsilon in newAutomaton
		subAutomaton.eliminateEpsilonRules();
		
		assert(size() == size);
		
		return subAutomaton;
	}

	@Override
	public Set<RRule> getUsableRules(State finalState) {
		Set<RRule> usableRules = new HashSet<>();
		
		for (RRule rrule : _rRules) {
			if (rrule.getRhsState().equals(finalState))
				usableRules.add(rrule);
		}
		
		return usableRules;
	}
	
	@Override
	public Set<RRule> getRRules() {
		return _rRules;
	}

	@Override
	public Set<ERule> getERules() {
		return _eRules;
	}

	@Override
	public Set<State> getStates() {
		return _states;
	}

	@Override
	public String toString() {
		StringBuilder automatonString = new StringBuilder();

		for (RRule rrule : _rRules) {
			automatonString.append(rrule + "\n");
		}

		for (ERule erule : _eRules) {
			automatonString.append(erule + "\n");
		}

		return automatonString.toString();
	}

	@Override
	public IAutomaton clone() {
		// Only copies the sets; the rules and states themselves are shared with the clone.
		if (!_eRules.isEmpty())
			throw new RuntimeException("Epsilon rules should have been already eliminated!");

		Set<RRule> newRRules = new HashSet<>();
		Set<State> newStates = new HashSet<>();

		newRRules.addAll(_rRules);
		newStates.addAll(_states);

		return new Automaton(newRRules, newStates);
	}
}
