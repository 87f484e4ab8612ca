package formulas;

import automata.RRnAutomaton;

import funs.Signature;

import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import main.Config;

import trss.TRS;

/**
 * A first-order formula over term variables and the rewrite relations of a list of TRSs. Its
 * automaton has one track for each free variable, in ascending order of the variables' numbers.
 */
public abstract class Formula {
	
	// computes the automaton of this formula for the TRSs (a relation without index means TRS 0)
	public abstract RRnAutomaton getAutomaton(List<TRS> trss, Signature sig) throws InterruptedException;
	
	// the free variables, in ascending order (the tracks of the automaton)
	public abstract SortedSet<Integer> getFreeVars();
	
	// the same formula without double negations
	public abstract Formula normalize();
	
	// adds the indices of all TRSs that this formula speaks of
	public abstract void collectIndices(Set<Integer> indices);
	
	@Override
	public abstract String toString();
	
	/**
	 * Computes the automata of both formulas, the left one on the pool when that is allowed, each
	 * with the tracks of the free variables of both.
	 */
	protected static RRnAutomaton[] getAutomata(Formula left, Formula right, List<TRS> trss, Signature sig) throws InterruptedException {
		RRnAutomaton[] automata = new RRnAutomaton[2];
		if (!Config.allowsMultithreadedDecision()) {
			automata[0] = left.getAutomaton(trss, sig);
			automata[1] = right.getAutomaton(trss, sig);
		}
		else {
			Future<RRnAutomaton> leftFuture = Config.submitTask(() -> left.getAutomaton(trss, sig));
			automata[1] = right.getAutomaton(trss, sig);
			try {
				automata[0] = leftFuture.get();
			} catch (InterruptedException e) {
				Config.shutdownInterrupt();
			} catch (ExecutionException e) {
				Throwable cause = e.getCause();
				if (cause instanceof InterruptedException)
					throw (InterruptedException) cause;
				if (cause instanceof RuntimeException)
					throw (RuntimeException) cause;
				throw new RuntimeException(cause);
			}
		}
		SortedSet<Integer> allVars = getFreeVars(left, right);
		cylindrify(automata[0], left.getFreeVars(), allVars, sig);
		cylindrify(automata[1], right.getFreeVars(), allVars, sig);
		return automata;
	}
	
	// the free variables of both formulas
	protected static SortedSet<Integer> getFreeVars(Formula left, Formula right) {
		SortedSet<Integer> vars = new TreeSet<Integer>(left.getFreeVars());
		vars.addAll(right.getFreeVars());
		return vars;
	}
	
	// adds a track for each variable of allVars that is not among vars
	private static void cylindrify(RRnAutomaton automaton, SortedSet<Integer> vars, SortedSet<Integer> allVars, Signature sig) {
		int pos = 0;
		for (int var : allVars) {
			if (!vars.contains(var))
				automaton.cylindrify(pos, sig);
			pos++;
		}
	}
	
}
