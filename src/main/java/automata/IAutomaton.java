package automata;

import java.util.Set;

/**
 * Tree automaton with epsilon rules, as the two sides of a GTT.
 */
public interface IAutomaton {
	
	int size();
	
	void addEpsilonRule(ERule erule);
	
	void eliminateEpsilonRules();
	
	IAutomaton getSubAutomaton(State state);
	
	Set<RRule> getUsableRules(State finalState);
	
	Set<RRule> getRRules();
	
	Set<ERule> getERules();
	
	Set<State> getStates();
	
	IAutomaton clone();
}
