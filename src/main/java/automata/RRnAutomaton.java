package automata;

import decision.CombinatoryUtils;

import funs.Bottom;
import funs.FunSymbol;
import funs.Signature;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import main.Pair;
import main.Printing;
import main.Utils;

import sorts.Sort;

import trss.FunTerm;
import trss.Term;
import trss.WronglyTypedTerm;

public class RRnAutomaton
{
	// set of transition rules
	private Set<RRnRule> transitions;
	// set of all states
	private Set<RRnState> states;
	// size/dimension of automaton's language (i.e., length of argument array of elements of the language's array)
	private int n;
	// true iff this automaton represents the set of all elements of the array of Herbrand universes
	private boolean isTrue;

	public RRnAutomaton(Set<RRnRule> transitions, Set<RRnState> states, int n)
	{
		// The given sets are stored, not copied, so the caller's sets become this automaton's.
		this.transitions = transitions;
		this.states = states;
		this.n = n;
		isTrue = false;
		assert sanityCheck();
	}

	public RRnAutomaton(Set<RRnRule> transitions, int n)
	{
		this.transitions = transitions;
		// States are collected from the rules so that the states invariant holds.
		states = new HashSet<>();
		for (RRnRule rule : transitions)
		{
			states.addAll(rule.getStates());
		}
		this.n = n;
		isTrue = false;
		assert sanityCheck();
	}

	public RRnAutomaton(int n, boolean isTrue)
	{
		// With no rules this is the empty language, unless isTrue is set, in which case it accepts
		// every array.
		transitions = new HashSet<>();
		states = new HashSet<>();
		this.n = n;
		this.isTrue = isTrue;
		assert sanityCheck();
	}

	public void addTransitions(Set<RRnRule> transitions)
	{
		for (RRnRule rule : transitions)
		{
			// Rules and their states are added without running sanityCheck.
			this.transitions.add(rule);
			states.addAll(rule.getStates());
		}
	}

	/**
	 * One sweep over a working copy. Each rule whose LHS states are all in reach fires and is
	 * removed, so it is never tried again; callers repeat until reach stops growing. With
	 * checkEmptiness, the first firing final rule without any ⊥ returns true at once, without
	 * adding its RHS.
	 */
	private boolean addNewReach(Set<RRnState> reach, Set<RRnRule> transitions, boolean checkEmptiness) throws InterruptedException
	{
		AutomataUtils.checkInterrupted();
		Iterator<RRnRule> iterator = transitions.iterator();
		int[] emptySet = new int[0];
		RRnRule rule;
		while (iterator.hasNext())
		{
			rule = iterator.next();
			if (reach.containsAll(Arrays.asList(rule.getLhsStates())))
			{
				RRnState newReach = rule.getRhsState();
				// An empty positions array makes containsBottom true for any ⊥ at all.
				if (checkEmptiness && newReach.isFinal() && !containsBottom(rule.getFunSymbols(), emptySet))
				{
					iterator.remove();
					return true;
				}
				reach.add(newReach);
				iterator.remove();
			}
		}
		return false;
	}

	/**
	 * @return the set of states that can be reached
	 */
	public Set<RRnState> getReachableStates() throws InterruptedException
	{
		// Rules with an empty LHS fire in the first sweep and seed reach.
		Set<RRnState> reach = new HashSet<>();
		Set<RRnRule> transitions = new HashSet<>();
		transitions.addAll(this.transitions);
		int reachSize;

		// (greedily) iterate until no new states can be reached anymore
		do
		{
			reachSize = reach.size();
			addNewReach(reach, transitions, false);
		}
		while (reach.size() > reachSize);

		assert sanityCheck();
		return reach;
	}

	/**
	 * @return true iff the language represented by this automaton is non-empty
	 */
	public boolean hasNonEmptyLanguage() throws InterruptedException
	{
		if (isTrueAutomaton() || isFalseAutomaton())
			return isTrueAutomaton();

		Set<RRnState> reach = new HashSet<>();
		Set<RRnRule> transitions = new HashSet<>();
		transitions.addAll(this.transitions);
		int reachSize;

		// (greedily) iterate until no new states can be reached anymore
		do
		{
			reachSize = reach.size();
			// Only a final rule without ⊥ proves non-emptiness; final rules with ⊥ still make
			// their RHS reachable.
			if (addNewReach(reach, transitions, true))
				return true;
		}
		while (reach.size() > reachSize);

		return false;
	}

	/**
	 * @return elements of the automaton's language, for each argument of the array; is null for arguments which are mapped to undefined automata
	 * throws WitnessGenerationException
	 */
	public Term[] getWitnesses() throws InterruptedException, WitnessGenerationException
	{
		Set<RRnState> reach = new HashSet<>();
		Set<RRnRule> transitions = new HashSet<>();
		transitions.addAll(this.transitions);
		int reachSize;

		// (greedily) iterate until a final state is reachable
		do
		{
			reachSize = reach.size();
			if (addNewReach(reach, transitions, true))
			{
				// The rules missing from the working copy are exactly those that fired, that is,
				// whose LHS states are all reachable. The witness search is limited to them.
				Set<RRnRule> remaining = this.transitions.stream().filter(rule -> !transitions.contains(rule)).collect(Collectors.toSet());
				for (RRnRule rule : remaining)
				{
					if (rule.getRhsState().isFinal() &&
							Arrays.stream(rule.getFunSymbols()).allMatch(funSym -> !funSym.isBottom()))
					{
						try
						{
							// we have found our final rule, now the witnesses can be generated
							HashSet<RRnState> visited = new HashSet<>();
							// A final rule whose witnesses fail is skipped. If none succeeds, the
							// outer loop keeps reaching states and tries again.
							return findTerms(rule.getRhsState(), visited, remaining);
						}
						catch (WitnessGenerationException ignored) {}
					}
				}
			}
		}
		while (reach.size() > reachSize);

		// language is empty
		throw new WitnessGenerationException();
	}

	/**
	 * @param state the state for which a witness should be generated
	 * @param visited the set of states that were already visited in the path that is explored for term generation (to avoid infinite loops)
	 * @param rules the set of transition rules considered for term generation
	 * @return an array of terms of length n, where arguments of which are mapped by this automaton to undefined states instead have the content null
	 * throws WitnessGenerationException
	 */
	private Term[] findTerms(RRnState state, Set<RRnState> visited, Set<RRnRule> rules) throws WitnessGenerationException
	{
		FunSymbol[] funSymbols;
		RRnState[] lhsStates;
		Term[] terms = null;
		RRnRule rule = null;
		Set<RRnRule> suitableRules = new HashSet<>();
		visited.add(state);

		// get best rule for generating a term for state:
		// a rule whose LHS does not contain any of the visited/visiting states and with LHS of smallest length, size 0 is ideal
		for (RRnRule r : rules)
		{
			// rules with LHS that contain states currently in the visiting stack will only create a loop and cannot be used to find a witness
			if (r.getRhsState().equals(state) && Collections.disjoint(visited, Arrays.asList(r.getLhsStates())))
			{
				// at the top level, only rules without ⊥ are usable
				if (visited.size() > 1 || Arrays.stream(r.getFunSymbols()).allMatch(funSym -> !funSym.isBottom()))
					suitableRules.add(r);
			}
		}

		// find rule(s) with minimum LHS length
		// if several such rules exist, then try each of them until witnesses can be found
		while (!suitableRules.isEmpty())
		{
			int minRuleHeight = -1;
			for (RRnRule r : suitableRules)
			{
				int ruleHeight = r.getLhsStates().length;
				// Ties in LHS length are broken by set iteration order. A rule with an empty LHS
				// ends the scan because it cannot be beaten.
				if (minRuleHeight == -1 || minRuleHeight > ruleHeight)
				{
					rule = r;
					minRuleHeight = ruleHeight;
					if (ruleHeight == 0)
						break;
				}
			}

			try
			{
				// macro terms which are generated by this rule
				funSymbols = rule.getFunSymbols();
				// corresponding states that are rewritten by this rule (= arguments of the function symbols)
				lhsStates = rule.getLhsStates();

				// list of term arrays, one per position; each array has length equal to the arity of the corresponding function symbol
				List<Term[]> termArrays = new LinkedList<>();
				for (int i = 0; i < n; ++i)
				{
					termArrays.add(new Term[funSymbols[i].getArity()]);
				}

				Set<RRnState> visiting;
				Term[] ith;
				for (int i = 0; i < lhsStates.length; ++i)
				{
					// Each child gets its own copy of visited, so only states on the current path
					// block rules, not states used in sibling subterms.
					visiting = new HashSet<>();
					visiting.addAll(visited);
					// recursively compute term for the i-th LHS state (lhsStates[i])
					ith = findTerms(lhsStates[i], visiting, rules);

					// loop through all computed witnesses for the state lhsStates[i] and set them as a
					// parameter of the corresponding macro term at position i
					for (int j = 0; j < ith.length; ++j)
					{
						if (ith[j] != null)
						{
							// ensure that the corresponding term array at position j is big enough (where the term should be placed)
							if (termArrays.get(j).length > i)
								termArrays.get(j)[i] = ith[j];
							else
								throw new WitnessGenerationException();
						}
					}
				}

				// an element of the RRn automaton's language
				terms = new Term[n];
				// generate and store terms for each position that is not ⊥
				for (int i = 0; i < n; ++i)
				{
					if (!funSymbols[i].isBottom())
					{
						try
						{
							terms[i] = new FunTerm(funSymbols[i], termArrays.get(i));
						} catch (WronglyTypedTerm e) {
							// A typing failure reported by FunTerm counts as failure of this rule,
							// so the next rule is tried.
							throw new WitnessGenerationException();
						}
					}
				}
				return terms;
			}
			catch (WitnessGenerationException ignored)
			{
				// try the rule with the next smallest LHS length
				suitableRules.remove(rule);
			}
		}

		// witnesses could not be found
		throw new WitnessGenerationException();
	}

	/**
	 * For every rule whose LHS uses keys of complements, adds copies with any subset of those
	 * positions switched to the mapped state; originals stay. Example: LHS [p, r] with both mapped
	 * yields [p, r], [p', r], [p, r'] and [p', r']. The states set is not changed here, so the
	 * mapped states must already be in it.
	 */
	private void eliminateDoubleStates(Map<RRnState,RRnState> complements)
	{
		if (complements.isEmpty())
			return;

		Set<RRnRule> addNewRules = new HashSet<>();
		List<RRnState[]> newLhss = new LinkedList<>();

		for (RRnRule rule : transitions)
		{
			FunSymbol[] funSyms = rule.getFunSymbols();
			RRnState[] lhss = rule.getLhsStates();
			RRnState rhs = rule.getRhsState();
			newLhss = new LinkedList<>();
			newLhss.add(lhss);
			int max = lhss.length;
			boolean changed = false;

			for (int i = 0; i < max; ++i)
			{
				if (complements.containsKey(lhss[i]))
				{
					RRnState q = complements.get(lhss[i]);
					int s = newLhss.size();
					for (int j = 0; j < s; ++j)
					{
						RRnState[] newStates = Arrays.copyOf(newLhss.get(j), max);
						newStates[i] = q;
						newLhss.add(newStates);
					}
					changed = true;
				}
			}

			if (changed)
			{
				for (RRnState[] states : newLhss)
				{
					addNewRules.add(new RRnRule(funSyms, states, rhs));
				}
			}
		}

		transitions.addAll(addNewRules);
		assert sanityCheck();
	}

	/**
	 * Keeps only rules into final states, then only final states. It is called only for
	 * constant-only signatures, where rules have no LHS states.
	 */
	private void simplifyNeededConsts()
	{
		FunSymbol[] nextFunSyms;
		Set<FunSymbol[]> seenFunSyms = new HashSet<>();
		boolean addNext;

		for (Iterator<RRnRule> iterator = transitions.iterator(); iterator.hasNext();)
		{
			RRnRule rule = iterator.next();
			nextFunSyms = rule.getFunSymbols();
			addNext = rule.getRhsState().isFinal() && !seenFunSyms.contains(nextFunSyms);

			if (addNext)
				seenFunSyms.add(nextFunSyms);
			else
				iterator.remove();
		}

		for (Iterator<RRnState> iterator = states.iterator(); iterator.hasNext(); )
		{
			if (!iterator.next().isFinal())
				iterator.remove();
		}
	}

	/**
	 * Remove transitions in which a state occurs that cannot be reached from the set of initial states.
	 * Preserves transitions that have final states associated, or lead (transitively) to final states.
	 */
	public void simplifyNeeded() throws InterruptedException
	{
		RRnRule rule;
		RRnState rhs;
		List<RRnState> lhsStates;
		Set<RRnState> reach = getReachableStates();
		Set<RRnState> transStates = new HashSet<>();
		Set<RRnRule> transitions = new HashSet<>();
		int transStatesSize;
		int transitionsSize;
		int reachSize;

		// (greedily) iterate until no new transitions can be added anymore
		do
		{
			AutomataUtils.checkInterrupted();
			transStatesSize = transStates.size();
			transitionsSize = transitions.size();
			reachSize = reach.size();
			for (Iterator<RRnRule> iterator = this.transitions.iterator(); iterator.hasNext(); )
			{
				rule = iterator.next();
				rhs = rule.getRhsState();
				lhsStates = Arrays.asList(rule.getLhsStates());
				if (rhs == null)
				{
					System.out.println("rule in simplifyNeeded: " + rule);
					Thread.sleep(20000);
				}
				// check if the final state of this transition is relevant (i.e., final or leading somehow to a final state) and that the transition can be fired
				if ((transStates.contains(rhs) || rhs.isFinal()) && reach.containsAll(lhsStates))
				{
					if (rhs.isFinal())
						transStates.add(rhs);
					transStates.addAll(lhsStates);
					transitions.add(rule);
					iterator.remove();
				}
			}
		}
		while (transStates.size() > transStatesSize || transitions.size() > transitionsSize || reach.size() > reachSize);

		// Rules never kept are dropped together with the old set.
		this.transitions = transitions;
		states = transStates;
		assert sanityCheck();
	}

	/**
	 * Renames all states of this automaton by an integer (starting from the given number).
	 * @param startingInt the starting state number
	 */
	public void renameStates(int startingInt)
	{
		Map<RRnState,RRnState> renamedStates = new HashMap<>();
		Set<RRnState> newStates = new HashSet<>();
		Set<RRnRule> newTransitions = new HashSet<>();

		for (RRnState state : states)
		{
			RRnState renamed = state.getRenamed(startingInt);
			newStates.add(renamed);
			renamedStates.put(state, renamed);
		}

		for (RRnRule rule : transitions)
		{
			newTransitions.add(rule.getRenamed(renamedStates));
		}

		transitions = newTransitions;
		states = newStates;
		assert sanityCheck();
	}

	/**
	 * Removes positions from this automaton, according to the positions given.
	 * Unfortunately, this may cause the automaton to expand in size.
	 * @param order the positions that should be kept
	 * @param sig the signature of this automaton
	 */
	public void project(int[] order, Signature sig) throws InterruptedException
	{
		// n is set before the true/false check so those automata also take the new size.
		n = order.length;
		if (isTrueAutomaton() || isFalseAutomaton())
			return;
		if (n == 0)
		{
			// 0-ary term array is in the language as soon as the language of the automaton is not empty
			if (hasNonEmptyLanguage())
			{
				transitions = new HashSet<>();
				states = new HashSet<>();
				isTrue = true;
			} else {
				transitions = new HashSet<>();
				states = new HashSet<>();
				isTrue = false;
			}
			return;
		}

		Set<RRnRule> newTransitions = new HashSet<>();
		Set<RRnState> newStates = new HashSet<>();
		FunSymbol[] funSyms;
		FunSymbol[] newFunSyms;
		RRnState rhs;

		Map<RRnState,RRnState> complementStates = new HashMap<>();

		// generate new transitions by removing irrelevant arguments
		for (RRnRule rule : transitions)
		{
			rhs = rule.getRhsState();
			funSyms = rule.getFunSymbols();
			newFunSyms = new FunSymbol[order.length];

			// if this rule will not be needed in the new automaton (this is only the case for final rules),
			// the rhs can be replaced by its complement
			if (rhs.isFinal() && containsBottom(funSyms, order))
			{
				if (complementStates.containsKey(rhs))
					rhs = complementStates.get(rhs);
				else
				{
					RRnState complement = rhs.getComplement();
					complementStates.put(rhs, complement);
					rhs = complement;
				}
			}

			// compute the new list of macro terms
			for (int j = 0; j < order.length; ++j)
			{
				newFunSyms[j] = funSyms[order[j]];
			}

			// rules that are ⊥ in all remaining positions are dropped
			if (allBottom(newFunSyms))
			{
				continue;
			} else {
				// if this projection removes rules from the automaton but not states,
				// then some of the remaining states might become unreachable
				// thus, this automaton must be simplified again in the end
				RRnState[] lhs = Arrays.copyOf(rule.getLhsStates(), Utils.getMaxArity(newFunSyms));
				newStates.addAll(Arrays.asList(lhs));
				newStates.add(rhs);
				newTransitions.add(new RRnRule(newFunSyms, lhs, rhs));
			}
		}

		transitions = newTransitions;
		states = newStates;
		// Must run after transitions is replaced. Rules taking an original state as argument get
		// copies taking its substitute, so a tuple that now reaches the substitute can still serve
		// as an argument.
		eliminateDoubleStates(complementStates);
		if (!sig.onlyConstants())
			simplifyNeeded();

		assert sanityCheck();
	}

	/**
	 * Walks funSyms and positions in step, so positions must be strictly increasing. Listed
	 * positions are skipped, and true is returned if any other position holds ⊥. Example: [f, ⊥,
	 * g] with positions [0, 2] checks only position 1 and returns true. With an empty positions
	 * array any ⊥ counts.
	 */
	private boolean containsBottom(FunSymbol[] funSyms, int[] positions)
	{
		int currentPos = 0;
		for (int i = 0; i < funSyms.length; ++i)
		{
			if (positions.length > currentPos && positions[currentPos] == i)
			{
				++currentPos;
				continue;
			}

			if (funSyms[i].isBottom())
				return true;
		}

		return false;
	}

	private boolean allBottom(FunSymbol[] funSyms)
	{
		for (FunSymbol sym : funSyms)
		{
			if (!sym.isBottom())
				return false;
		}

		return true;
	}

	/**
	 * Adds a fresh argument to all elements in the language at a given position.
	 * @param pos the argument position to add
	 * @param sig the set of basic functions and constants
	 */
	public void cylindrify(int pos, Signature sig)
	{
		// function symbol arrays of transition rules are of length n
		// fresh arguments are added as follows:
		//    - the signature contains only constants => every transition is extended by each constant at the new position
		//    - otherwise => transitions for all basic functions at the new position are added,
		//      and every transition is extended by each function symbol or ⊥ at the new position

		if (isTrueAutomaton() || isFalseAutomaton())
			return;

		Set<RRnRule> newTransitions = new HashSet<>();
		Set<FunSymbol> tempFunSyms = new HashSet<>();
		tempFunSyms.addAll(sig.getFuns());
		FunSymbol[] newFunSyms;
		FunSymbol[] origFunSyms;
		int newArgCounter;

		if (sig.onlyConstants())
		{
			RRnState[] emptyStateArray = new RRnState[0];
			for (RRnRule rule : transitions)
			{
				for (FunSymbol f : tempFunSyms)
				{
					newFunSyms = new FunSymbol[n + 1];
					origFunSyms = rule.getFunSymbols();

					// fill the new function symbol array
					newArgCounter = 0;
					for (int j = 0; j < newFunSyms.length; ++j)
					{
						if (j == pos)
							newFunSyms[j] = f;
						else
							newFunSyms[j] = origFunSyms[newArgCounter++];
					}
					newTransitions.add(new RRnRule(newFunSyms, emptyStateArray, rule.getRhsState()));
				}
			}

			transitions = newTransitions;
			++n;
			return;
		}

		Bottom bot = Bottom.getBottom();
		// Basic states are numbered from getMaxState() + 1 so they share no ID with existing
		// states.
		Map<Sort,RRnState> basicStates = AutomataUtils.getStatesForSorts(sig.getBasicSorts(), getMaxState() + 1, false);
		// Below a ⊥ at the new position the new track stays ⊥, so every state gets a copy for
		// that, numbered after the basic states; the original states read a symbol there.
		int bottomOffset = getMaxState() + 1 + basicStates.size();

		// add transitions for all basic functions and constants
		for (FunSymbol f : tempFunSyms)
		{
			newFunSyms = new FunSymbol[n + 1];
			Arrays.fill(newFunSyms, bot);
			newFunSyms[pos] = f;
			Sort[] argSorts = f.getSort().getArgs();
			Sort rhsSort = f.getSort().getRhs();
			RRnState[] argStates = new RRnState[f.getArity()];
			for (int j = 0; j < argStates.length; ++j)
			{
				argStates[j] = basicStates.get(argSorts[j]);
			}
			newTransitions.add(new RRnRule(newFunSyms, argStates, basicStates.get(rhsSort)));
		}

		// add transitions for bottom at new position
		tempFunSyms.add(bot);

		// extend all existing transitions at the new position
		for (RRnRule rule : transitions)
		{
			for (FunSymbol f : tempFunSyms)
			{
				int arity = rule.getLhsStates().length;

				newFunSyms = new FunSymbol[n + 1];
				origFunSyms = rule.getFunSymbols();

				// fill the new function symbol array
				newArgCounter = 0;
				for (int j = 0; j < newFunSyms.length; ++j)
				{
					if (j == pos)
						newFunSyms[j] = f;
					else
						newFunSyms[j] = origFunSyms[newArgCounter++];
				}
				Sort[] argSorts = f.getSort().getArgs();

				// f needs no more argument states than this rule already has, so the existing lhs states are used;
				// those beyond the arity of f take their copies for ⊥
				if (f.getArity() <= arity)
				{
					RRnState[] lhsStates = Arrays.copyOf(rule.getLhsStates(), arity);
					for (int j = f.getArity(); j < arity; ++j)
					{
						lhsStates[j] = lhsStates[j].getRenamed(bottomOffset);
					}
					newTransitions.add(new RRnRule(newFunSyms, lhsStates, f.isBottom() ? rule.getRhsState().getRenamed(bottomOffset) : rule.getRhsState()));
					continue;
				}

				// f needs more arguments than the rule has LHS states, so the extra slots get the
				// basic state of f's argument sort; existing states keep serving the lower slots.
				// Example: LHS [q1] and a binary f with argument sorts A and B give [q1, state for
				// B].
				RRnState[] argStates = Arrays.copyOf(rule.getLhsStates(), Math.max(f.getArity(), arity));
				for (int j = arity; j < argStates.length; ++j)
				{
					argStates[j] = basicStates.get(argSorts[j]);
				}

				newTransitions.add(new RRnRule(newFunSyms, argStates, rule.getRhsState()));
			}
		}

		transitions = newTransitions;
		states = new HashSet<>();
		for (RRnRule rule : transitions)
		{
			states.addAll(rule.getStates());
		}
		++n;
		assert sanityCheck();
	}

	/**
	 * Swaps positions of the function symbol arrays of all elements of the language of this automaton to generate the language of the new automaton.
	 * @param order an array where entry i denotes the old position that is moved to position i
	 */
	public void permute(int[] order)
	{
		if (isTrueAutomaton() || isFalseAutomaton())
			return;

		Set<RRnRule> newTransitions = new HashSet<>();
		Set<RRnState> newStates = new HashSet<>();
		newStates.addAll(states);
		FunSymbol[] originalFunSyms;
		FunSymbol[] permutedFunSyms;

		for (RRnRule rule : transitions)
		{
			originalFunSyms = rule.getFunSymbols();
			// n is not changed, so order must have length n. Entry i picks the old position placed
			// at new position i.
			permutedFunSyms = new FunSymbol[order.length];
			for (int i = 0; i < order.length; ++i)
			{
				permutedFunSyms[i] = originalFunSyms[order[i]];
			}
			newTransitions.add(new RRnRule(permutedFunSyms, rule.getLhsStates(), rule.getRhsState()));
		}

		transitions = newTransitions;
		assert sanityCheck();
	}

	/**
	 * Computes the intersection of this automaton with the automaton handed over to the method.
	 * The result is simplified to avoid redundant states.
	 * @param automaton an automaton which should be intersected with this one
	 * @param skipSimplify whether the simplifyNeeded-step should be skipped (to save computation time)
	 */
	public void intersect(RRnAutomaton automaton, boolean skipSimplify) throws InterruptedException
	{
		if (isFalseAutomaton() || automaton.isTrueAutomaton())
			return;
		if (automaton.isFalseAutomaton())
		{
			transitions = new HashSet<>();
			states = new HashSet<>();
			isTrue = false;
			return;
		}
		if (isTrueAutomaton())
		{
			// From here on this automaton shares the argument's sets, so later changes to either
			// show in both.
			transitions = automaton.getTransitions();
			states = automaton.getStates();
			n = automaton.getN();
			isTrue = false;
			assert sanityCheck();
			return;
		}

		if (n != automaton.getN())
			throw new RuntimeException("Cannot intersect automata of different sizes!");

		// make sure that this automaton is the bigger one, in order to save computation time
		if (size() < automaton.size())
		{
			automaton.intersect(this, skipSimplify);
			this.transitions = automaton.getTransitions();
			this.states = automaton.getStates();
			assert sanityCheck();
			return;
		}

		Set<RRnRule> automatonTransitions = automaton.getTransitions();
		Set<RRnRule> transitions = new HashSet<>();
		Map<Pair<RRnState,RRnState>,RRnState> pairedStates = new HashMap<>();

		boolean allFinal;
		for (RRnRule rule : this.transitions)
		{
			AutomataUtils.checkInterrupted();
			for (RRnRule otherRule : automatonTransitions)
			{
				// Only rules with equal symbol arrays pair up. Such rules have equal LHS lengths,
				// because LHS length equals the maximum arity.
				if (Arrays.equals(rule.getFunSymbols(), otherRule.getFunSymbols()))
				{
					RRnState[] lhss = rule.getLhsStates();
					RRnState[] otherLhss = otherRule.getLhsStates();
					RRnState[] newLhss = new RRnState[lhss.length];
					for (int i = 0; i < lhss.length; ++i)
					{
						try
						{
							Pair<RRnState,RRnState> pair = new Pair<>(lhss[i], otherLhss[i]);
							newLhss[i] = pairedStates.get(pair);
							if (newLhss[i] == null)
							{
								allFinal = lhss[i].isFinal() && otherLhss[i].isFinal();
								// Product states get fresh IDs 0, 1, 2, ... in creation order and
								// are final only if both components are final.
								newLhss[i] = new RRnState(pairedStates.size(), allFinal);
								pairedStates.put(pair, newLhss[i]);
							}
						} catch (ArrayIndexOutOfBoundsException e)
						{
							e.printStackTrace();
							System.exit(2);
						}
					}

					RRnState rhs = rule.getRhsState();
					RRnState otherRhs = otherRule.getRhsState();
					Pair<RRnState,RRnState> pair = new Pair<>(rhs, otherRhs);
					RRnState newRhs = pairedStates.get(pair);
					if (newRhs == null)
					{
						allFinal = rhs.isFinal() && otherRhs.isFinal();
						newRhs = new RRnState(pairedStates.size(), allFinal);
						pairedStates.put(pair, newRhs);
					}
					transitions.add(new RRnRule(rule.getFunSymbols(), newLhss, newRhs));
				}
			}
		}

		this.transitions = transitions;
		this.states = new HashSet<>();
		this.states.addAll(pairedStates.values());

		// simplify the automaton to avoid redundant transitions and states
		if (!skipSimplify)
			simplifyNeeded();
		assert sanityCheck();
	}

	/**
	 * Computes the union of this automaton with the argument automaton. The latter one is renamed due to technical reasons.
	 * @param automaton to be used for the union
	 */
	public void union(RRnAutomaton automaton)
	{
		if (isTrueAutomaton() || automaton.isFalseAutomaton())
			return;
		if (automaton.isTrueAutomaton())
		{
			transitions = new HashSet<>();
			states = new HashSet<>();
			isTrue = true;
			return;
		}
		if (isFalseAutomaton())
		{
			// Shares the argument's sets rather than copying them.
			transitions = automaton.getTransitions();
			states = automaton.getStates();
			n = automaton.getN();
			return;
		}

		if (n != automaton.getN())
			throw new RuntimeException("Cannot build union of automata with different sizes!");

		// The argument is renamed in place to IDs above this automaton's largest, so the two state
		// sets stay disjoint.
		automaton.renameStates(getMaxState() + 1);
		transitions.addAll(automaton.getTransitions());
		states.addAll(automaton.getStates());
		assert sanityCheck();
	}

	/**
	 * Complements all states of this automaton.
	 * Should only be called on a deterministic automaton, as otherwise, the result is a "union" of all complemented non-deterministic transitions.
	 */
	public void complementStates()
	{
		Set<RRnRule> newTransitions = new HashSet<>();
		Set<RRnState> newStates = new HashSet<>();
		Map<RRnState,RRnState> complements = new HashMap<>();

		for (RRnState p : states)
		{
			RRnState q = p.getComplement();
			newStates.add(q);
			complements.put(p, q);
		}

		RRnState[] lhss, newLhss;
		RRnState rhs, newRhs;
		FunSymbol[] newFunSyms;
		for (RRnRule rule : transitions)
		{
			lhss = rule.getLhsStates();
			newLhss = new RRnState[lhss.length];
			for (int i = 0; i < lhss.length; ++i)
			{
				// Every state used by a rule must be in states; otherwise the method throws.
				if (complements.containsKey(lhss[i]))
					newLhss[i] = complements.get(lhss[i]);
				else
					throw new RuntimeException("Failed in complementStates!");
			}
			if (complements.containsKey(rule.getRhsState()))
			{
				newRhs = complements.get(rule.getRhsState());
				newFunSyms = rule.getFunSymbols();
				newTransitions.add(new RRnRule(newFunSyms, newLhss, newRhs));
			} else {
				throw new RuntimeException("Failed in complementStates!");
			}
		}

		transitions = newTransitions;
		states = newStates;
		assert sanityCheck();
	}

	/**
	 * Makes this automaton deterministic.
	 * Should only be called on a complete automaton, as otherwise complementStates is not valid.
	 */
	public void determinize() throws InterruptedException
	{
		if (isTrueAutomaton() || isFalseAutomaton())
			return;

		// a mapping from pairs of function symbol lists and LHS state lists to sets of RHS states
		Map<Pair<List<FunSymbol>,List<RRnState>>,Set<RRnState>> transitionsMap = new HashMap<>();

		for (RRnRule rule : transitions)
		{
			Pair<List<FunSymbol>,List<RRnState>> transitionLhs = new Pair<>(Arrays.asList(rule.getFunSymbols()), Arrays.asList(rule.getLhsStates()));
			if (transitionsMap.containsKey(transitionLhs))
			{
				transitionsMap.get(transitionLhs).add(rule.getRhsState());
			} else {
				Set<RRnState> transitionRhs = new HashSet<>();
				transitionRhs.add(rule.getRhsState());
				transitionsMap.put(transitionLhs, transitionRhs);
			}
		}

		Set<RRnRule> newTransitions = new HashSet<>();
		Map<Set<RRnState>,RRnState> subsetStates = new HashMap<>();
		Map<List<FunSymbol>,Pair<Map<List<RRnState>,Set<RRnState>>,Integer>> listsOfStateTransitions = new HashMap<>();

		// compute the new transitions
		RRnState[] lhsStates;
		Set<RRnState> rhss;
		int currentSubsetId = 0;
		for (Map.Entry<Pair<List<FunSymbol>,List<RRnState>>,Set<RRnState>> transition : transitionsMap.entrySet())
		{
			List<FunSymbol> funSyms = transition.getKey().getFirst();
			lhsStates = transition.getKey().getSecond().toArray(new RRnState[0]);
			rhss = transition.getValue();

			// Rules without LHS states are the only seeds of subsetStates before the closure step.
			// currentSubsetId stays equal to subsetStates.size(), so later IDs continue without
			// gaps.
			if (lhsStates.length == 0)
			{
				RRnState rhs;
				if (subsetStates.containsKey(rhss))
					rhs = subsetStates.get(rhss);
				else
				{
					boolean isFinal = containsFinal(rhss);
					rhs = new RRnState(currentSubsetId++, isFinal);
					subsetStates.put(rhss, rhs);
				}

				newTransitions.add(new RRnRule(funSyms.toArray(new FunSymbol[0]), lhsStates, rhs));
			}
			// add all other relevant transitions that will be considered in the next processing step
			else
			{
				if (listsOfStateTransitions.containsKey(funSyms))
				{
					listsOfStateTransitions.get(funSyms).getFirst().put(Arrays.asList(lhsStates), rhss);
				} else {
					Map<List<RRnState>,Set<RRnState>> currentMap = new HashMap<>();
					currentMap.put(Arrays.asList(lhsStates), rhss);
					// -1 never equals a state count, so determinizeHelper processes this symbol
					// list at least once and treats every existing state as new.
					listsOfStateTransitions.put(funSyms, new Pair<>(currentMap, -1));
				}
			}
		}

		// closure step:
		// constantly iterate over transitions, until no new ones can be added,
		// only regarding combinations that contain a new state
		if (!listsOfStateTransitions.isEmpty())
			determinizeHelper(listsOfStateTransitions, subsetStates, newTransitions);

		transitions = newTransitions;
		states = new HashSet<>();
		states.addAll(subsetStates.values());
		assert sanityCheck();
	}

	/**
	 * Helper for method determinize.
	 * Checks for transitions with state combinations with at least one new state and adds the resulting new transitions and states.
	 * Is only left once no new states have been created since the last pass over a function symbol list.
	 * @param listsOfStateTransitions map from function symbol lists to the map of LHS state lists to RHS state sets, paired with the number of subset states at the last processing
	 * @param subsetStates the automaton that is currently generated
	 * @param newTransitions the set of transitions to be added onto
	 */
	private void determinizeHelper(Map<List<FunSymbol>,Pair<Map<List<RRnState>,Set<RRnState>>,Integer>> listsOfStateTransitions,
								   Map<Set<RRnState>,RRnState> subsetStates, Set<RRnRule> newTransitions) throws InterruptedException
	{
		while (true)
		{
			// Each entry records the subset-state count at the start of the pass that processed
			// it. If that record still equals the current count, the last full pass created no
			// state, so every combination has been tried.
			int finishedCycle = subsetStates.size();
			for (Map.Entry<List<FunSymbol>,Pair<Map<List<RRnState>,Set<RRnState>>,Integer>> stateTransitions : listsOfStateTransitions.entrySet())
			{
				// no new states were created since this entry was processed last
				if (stateTransitions.getValue().getSecond().equals(finishedCycle))
					return;

				newTransitions.addAll(calculateNewRules(stateTransitions.getKey().toArray(new FunSymbol[0]),
						stateTransitions.getValue().getFirst(), subsetStates, stateTransitions.getValue().getSecond()));
				stateTransitions.getValue().setSecond(finishedCycle);
			}
		}
	}

	/**
	 * Calculates the new rules (and possibly states) that can be obtained by combining the already existing LHS states together with a new one.
	 * @param funSampleArray the function symbols used for these transitions
	 * @param remainingStateTransitions the map from LHS state lists to RHS state sets for transitions with this sequence of function symbols
	 * @param subsetStates the part of the automaton that is currently generated, which is to be updated by the new states
	 * @param firstNewStateId states with an ID of at least this value are regarded as new
	 * @return the new rules that could be generated by combining already existing rules and/ or states with a new one
	 */
	private Set<RRnRule> calculateNewRules(FunSymbol[] funSampleArray, Map<List<RRnState>,Set<RRnState>> remainingStateTransitions,
										   Map<Set<RRnState>,RRnState> subsetStates, int firstNewStateId) throws InterruptedException
	{
		Set<RRnRule> newRules = new HashSet<>();
		RRnState[] lhsStates;
		int newTransitions;
		// loop until one iteration produces no new transitions
		do
		{
			newTransitions = 0;
			for (Map.Entry<List<RRnState>,Set<RRnState>> stateCombination : remainingStateTransitions.entrySet())
			{
				AutomataUtils.checkInterrupted();
				lhsStates = stateCombination.getKey().toArray(new RRnState[0]);
				List<List<Map.Entry<Set<RRnState>,RRnState>>> newStates = new LinkedList<>();
				// collect the subset states containing each LHS state
				for (RRnState state : lhsStates)
				{
					List<Map.Entry<Set<RRnState>,RRnState>> mapEntries = new LinkedList<>();
					for (Map.Entry<Set<RRnState>,RRnState> entry : subsetStates.entrySet())
					{
						if (entry.getKey().contains(state))
						{
							mapEntries.add(entry);
						}
					}
					newStates.add(mapEntries);
				}

				Set<RRnState> rhss;
				// all combinations of subset states for the LHS positions
				List<List<Map.Entry<Set<RRnState>,RRnState>>> stateCombinations = CombinatoryUtils.generateCombinations(newStates);
				Set<RRnState> transitionKey;
				RRnState[] lhsOptions;
				for (List<Map.Entry<Set<RRnState>,RRnState>> list : stateCombinations)
				{
					// check for new transitions
					AutomataUtils.checkInterrupted();

					// skip combinations that do not contain any new state
					if (!containsNewState(list, firstNewStateId))
						continue;

					rhss = new HashSet<>();
					// The RHS set is the union over every original LHS list of this symbol list
					// whose j-th state lies in the j-th chosen subset. All these lists have one
					// length, because LHS length equals the maximum arity.
					for (Map.Entry<List<RRnState>,Set<RRnState>> entry : remainingStateTransitions.entrySet())
					{
						lhsOptions = entry.getKey().toArray(new RRnState[0]);
						boolean possible = true;
						for (int j = 0; j < lhsOptions.length; ++j)
						{
							transitionKey = list.get(j).getKey();

							// states of this transition
							if (!transitionKey.contains(lhsOptions[j]))
							{
								possible = false;
								break;
							}
						}

						// this state combination can be rewritten to the RHS states of this transition
						if (possible)
							rhss.addAll(entry.getValue());
					}

					if (rhss.isEmpty())
						continue;

					RRnState newState;
					// add the new transition
					RRnState[] succStateArray = new RRnState[list.size()];
					for (int j = 0; j < succStateArray.length; ++j)
					{
						succStateArray[j] = list.get(j).getValue();
					}

					// if this new state is not part of the subset construction yet, then add it
					if (subsetStates.containsKey(rhss))
					{
						newState = subsetStates.get(rhss);
					} else {
						boolean newFinal = containsFinal(rhss);
						newState = new RRnState(subsetStates.size(), newFinal);
						subsetStates.put(rhss, newState);
					}

					if (newRules.add(new RRnRule(funSampleArray, succStateArray, newState)))
						newTransitions++;
				}
			}

			// States created in this pass get IDs below the new value, because IDs are assigned
			// consecutively as subsetStates.size(). A further pass therefore skips every
			// combination and the loop ends. The states created now count as new in
			// determinizeHelper's next round, which passes the count recorded before this call.
			firstNewStateId = subsetStates.size();
		}
		while (newTransitions > 0);
		assert sanityCheck();
		return newRules;
	}

	private boolean containsNewState(List<Map.Entry<Set<RRnState>,RRnState>> stateCombination, int firstNewStateId)
	{
		for (Map.Entry<Set<RRnState>,RRnState> entry : stateCombination)
		{
			if (entry.getValue().getId() >= firstNewStateId)
				return true;
		}
		return false;
	}

	/**
	 * Computes whether a set of states contains at least one final state.
	 */
	private boolean containsFinal(Set<RRnState> states)
	{
		for (RRnState state : states)
		{
			if (state.isFinal())
				return true;
		}

		return false;
	}

	/**
	 * Computes the complement of this automaton.
	 * Should guarantee that the automaton is marked "true" after the call if it is empty beforehand.
	 */
	public void complement(Signature sig) throws InterruptedException
	{
		if (isTrueAutomaton() || isFalseAutomaton())
		{
			// Toggling is enough. A true automaton already has no rules, so clearing isTrue leaves
			// an empty, false automaton, and the reverse holds too.
			isTrue = !isTrue;
			return;
		}

		try
		{
			// Order matters. determinize documents that it needs a complete automaton, and
			// complementStates is only valid on a deterministic one.
			union(AutomataUtils.getAcceptNothingAutomaton(n, sig));
			determinize();
			complementStates();
			if (sig.onlyConstants())
				simplifyNeededConsts();
			else
				simplifyNeeded();
			assert sanityCheck();
		} catch (InterruptedException e) {
			throw new InterruptedException();
		}
	}

	/**
	 * Replaces all final states by non-final states whose ID is shifted by the given offset.
	 * @param maxState the offset added to the IDs of the replaced states
	 */
	public void replaceRhsState(int maxState)
	{
		Set<RRnRule> newRules = new HashSet<>();
		Map<RRnState,RRnState> complements = new HashMap<>();

		Iterator<RRnState> iterator = states.iterator();
		RRnState next;
		while (iterator.hasNext())
		{
			next = iterator.next();
			if (next.isFinal())
			{
				complements.put(next, new RRnState(next.getId() + maxState, false));
				iterator.remove();
			}
		}
		states.addAll(complements.values());

		RRnState rhs;
		for (RRnRule rule : transitions)
		{
			rhs = rule.getRhsState();
			if (rhs.isFinal())
			{
				// Only RHS occurrences are redirected, and the old final states were removed from
				// states. A final state used as an LHS state would therefore make sanityCheck
				// fail. maxState must be large enough that the shifted IDs do not hit existing
				// ones.
				newRules.add(new RRnRule(rule.getFunSymbols(), rule.getLhsStates(), complements.get(rhs)));
			} else {
				newRules.add(rule);
			}
		}

		transitions = newRules;
		assert sanityCheck();
	}

	/**
	 * Returns an automaton consisting only of the rules whose first function symbol is ⊥.
	 *
	 * @return the restricted RRn automaton
	 */
	public RRnAutomaton restrictToBotLeft()
	{
		Set<RRnRule> rules = new HashSet<>();
		for (RRnRule rule : transitions)
		{
			// Reads index 0, so n must be at least 1.
			if (rule.getFunSymbols()[0].isBottom())
				rules.add(rule);
		}

		return new RRnAutomaton(rules, n);
	}

	/**
	 * Returns the set of states from which a cycle can be reached by following the rules from RHS to LHS states.
	 *
	 * @return the set states
	 */
	public Set<RRnState> getQInf()
	{
		Set<RRnState> result = new HashSet<>();

		// paths longer than the number of states must contain a cycle
		int maxPathLength = states.size() + 1;
		List<RRnState> path;
		for (RRnState state : states)
		{
			path = new LinkedList<>();
			path.add(state);
			if (isInQInf(state, path, maxPathLength))
				result.add(state);
		}

		return result;
	}

	private boolean isInQInf(RRnState state, List<RRnState> path, int pathLength)
	{
		// reached maximum path length => will lead to cycle at one point
		if (pathLength > 0)
		{
			Set<RRnState> reach = getReach(state);
			// if a state of the current path can be reached, there is a cycle
			for (RRnState s : reach)
			{
				if (path.contains(s))
					return true;
			}

			// if this state can reach any state that is part of Qinf, then it is part of Qinf, too
			for (RRnState s : reach)
			{
				// maintain list of previous states in this path
				path.add(s);
				if (isInQInf(s, path, pathLength - 1))
					return true;
			}

			// remove last state from path before returning one level higher
			path.remove(path.size() - 1);
			return false;
		}

		return true;
	}

	/**
	 * Returns the set of all states occurring on the LHS of a rule whose RHS is the given state.
	 *
	 * @param state the RHS state of the rules considered
	 * @return the set of LHS states
	 */
	private Set<RRnState> getReach(RRnState state)
	{
		Set<RRnState> reach = new HashSet<>();

		for (RRnRule rule : transitions)
		{
			if (rule.getRhsState().equals(state))
				reach.addAll(Arrays.asList(rule.getLhsStates()));
		}

		return reach;
	}

	/**
	 * Returns an automaton whose rules are the rules of this automaton with all states made non-final,
	 * plus, for every rule with a state of Qinf at an argument position beyond the arity of the first function symbol,
	 * a copy of that rule leading to the renamed RHS state.
	 *
	 * @return the restricted RRn automaton
	 */
	public RRnAutomaton getFinR(Set<RRnState> Qinf, int startingInt)
	{
		if (n != 2)
			throw new RuntimeException("Wrong automaton size for Fin!");

		Set<RRnRule> newTransitions = new HashSet<>();
		Set<RRnState> newStates = new HashSet<>();

		for (RRnRule rule : transitions)
		{
			FunSymbol[] funSyms = rule.getFunSymbols();
			RRnState[] lhss = rule.getLhsStates();
			RRnState rhs = rule.getRhsState();

			// LHS slots from the arity of the first symbol on are not arguments of that symbol.
			// Example: a first symbol of arity 1 with LHS length 3 checks slots 1 and 2 for Qinf
			// states.
			int infIndex = funSyms[0].getArity();
			int lhssLen = lhss.length;

			// copy of the rule with all states made non-final
			RRnState[] effectiveLhss = new RRnState[lhss.length];
			for (int i = 0; i < effectiveLhss.length; ++i)
			{
				effectiveLhss[i] = lhss[i].getNonFinal();
			}
			RRnRule effectiveRule = new RRnRule(funSyms, effectiveLhss, rhs.getNonFinal());
			newTransitions.add(effectiveRule);
			newStates.addAll(effectiveRule.getStates());

			// mark all positions that end up in states associated to Q^inf as "infinite"
			for (int i = infIndex; i < lhssLen; ++i)
			{
				if (Qinf.contains(lhss[i]))
				{
					// The renamed RHS is built from the original RHS, not the non-final copy. A
					// rule with several such slots adds the same copy again, which the set
					// absorbs.
					RRnState newRhs = rule.getRhsState().getRenamed(startingInt);
					newTransitions.add(new RRnRule(funSyms, effectiveLhss, newRhs));
					newStates.add(newRhs);
				}
			}
		}

		return new RRnAutomaton(newTransitions, newStates, n);
	}

	/**
	 * Checks the invariants every change must keep: LHS length equals the maximum arity of the
	 * rule's symbols, every symbol array has length n, states is exactly the set of states used in
	 * rules, and null is no state. It only runs with assertions enabled. A true or false automaton
	 * passes only with empty states.
	 */
	private boolean sanityCheck()
	{
		Set<RRnState> allStates = new HashSet<>();
		for (RRnRule rule : transitions)
		{
			if (Utils.getMaxArity(rule.getFunSymbols()) != rule.getLhsStates().length)
			{
				System.err.println("Wrong number of argument states in RRn automaton!");
				return false;
			}
			if (rule.getFunSymbols().length != n)
			{
				System.err.println("Wrong size of function symbol array " + Arrays.toString(rule.getFunSymbols()) + " (should be " + n + ")!");
				return false;
			}
			allStates.addAll(rule.getStates());
		}
		if (!states.containsAll(allStates))
		{
			System.err.println("Not all states of transitions are in the set of states of this RRn automaton!");
			return false;
		}
		if (!allStates.containsAll(states))
		{
			System.err.println("Not all states of this RRn automaton occur in the transitions!");
			return false;
		}
		if (states.contains(null))
		{
			System.err.println("Contains null state!");
			return false;
		}

		return true;
	}

	public int size()
	{
		return transitions.size();
	}

	public boolean isTrueAutomaton()
	{
		return isTrue;
	}

	public boolean isFalseAutomaton()
	{
		// Any automaton left without rules and without isTrue counts as false, for example after
		// simplifyNeeded drops every rule.
		return !isTrue && transitions.isEmpty();
	}

	public Set<RRnRule> getTransitions()
	{
		return transitions;
	}

	public int getMaxState()
	{
		// Starts from 0, so an empty automaton yields 0 and renaming from getMaxState() + 1 starts
		// at 1.
		int maxState = 0;
		int id;
		for (RRnState state : states)
		{
			id = state.getId();
			if (id > maxState)
				maxState = id;
		}
		return maxState;
	}

	public Set<RRnState> getStates()
	{
		return states;
	}

	public int getN()
	{
		return n;
	}

	@Override
	public String toString()
	{
		StringBuilder s = null;
		switch (Printing.getStyle())
		{
			case MEDIUM:
			case HTML:
				if (transitions.isEmpty())
					return ("automaton representing " + isTrue + "\n");
				return ("size: " + transitions.size() + "\n");
			case PURE:
			case NOTHING:
				return "";
			default:
				if (transitions.isEmpty())
					return ("automaton representing " + isTrue + "\n");
				// Above 200 rules only the size is printed.
				if (transitions.size() > 200)
					return ("size: " + transitions.size() + "\n");
				s = new StringBuilder("size: " + transitions.size() + "\n");
				for (RRnRule rule : transitions)
				{
					s.append(rule + "\n");
				}
				return s.toString();
		}
	}

	@Override
	public RRnAutomaton clone()
	{
		// copy the sets, so that changes to the clone's sets do not affect this automaton
		if (isTrue)
			return new RRnAutomaton(n, true);

		// Only the sets are copied; rules and states are shared with this automaton.
		Set<RRnRule> newTransitions = new HashSet<>();
		Set<RRnState> newStates = new HashSet<>();
		newTransitions.addAll(transitions);
		newStates.addAll(states);
		return new RRnAutomaton(newTransitions, newStates, n);
	}
}
