package decision;

import automata.BaseAutomata;
import automata.WitnessGenerationException;

import formulas.Exists;
import formulas.Formula;
import formulas.Not;

import funs.Signature;

import java.math.BigInteger;
import java.util.List;

import main.Config;
import main.Pair;
import main.Printing;

import synthesis.Synthesis;

import trss.TRS;
import trss.Term;

/**
 * Decides a closed formula for a list of TRSs, either alone (synthesis == null) or as one
 * candidate of a synthesis, which gets the TRSs reported when the formula holds.
 */
public class Decision implements Runnable {
	
	private final Formula formula;
	private final List<TRS> trss;
	private final Signature sig;
	private final Synthesis synthesis;
	private final BigInteger id;
	
	// set once a candidate with a lower id has succeeded; this one then needs no work
	private volatile boolean dropped = false;
	
	public Decision(Formula formula, List<TRS> trss, Signature sig, Synthesis synthesis, BigInteger id) {
		this.formula = formula;
		this.trss = trss;
		this.sig = sig;
		this.synthesis = synthesis;
		this.id = id;
	}
	
	// tells this decision of a result; gives true if the decision may be dropped
	public boolean informOfResult(BigInteger resultID) {
		if (id.compareTo(resultID) > 0) {
			dropped = true;
		}
		return dropped;
	}
	
	@Override
	public void run() {
		try {
			if (!dropped && decide()) {
				synthesis.setResult(new Pair<List<TRS>, Signature>(trss, sig), id, Thread.currentThread().getId());
			}
		}
		catch (InterruptedException e) {
			// the synthesis is over or no longer needs this candidate
		}
		finally {
			for (TRS trs : trss) {
				BaseAutomata.deleteAutomata(trs, sig);
			}
			synthesis.removeCallable(this);
		}
	}
	
	// decides the formula; with witnesses, writes terms for the outer existential variables
	public boolean decide() throws InterruptedException {
		boolean holds = formula.getAutomaton(trss, sig).isTrueAutomaton();
		if (Config.needsWitnesses()) {
			Formula f = formula;
			boolean exists = holds;
			// ~ exists x . phi fails exactly when exists x . phi holds
			if (f instanceof Not && ((Not) f).getFormula() instanceof Exists) {
				f = ((Not) f).getFormula();
				exists = !holds;
			}
			if (exists && f instanceof Exists) {
				while (f instanceof Exists) {
					f = ((Exists) f).getBody();
				}
				writeWitnesses(f);
			}
		}
		return holds;
	}
	
	// writes one tuple of terms that satisfies phi, one line per free variable
	private void writeWitnesses(Formula phi) throws InterruptedException {
		Printing.setupWitnessBuffer();
		if (phi.getFreeVars().isEmpty()) {
			return;
		}
		try {
			Term[] terms = phi.getAutomaton(trss, sig).getWitnesses();
			StringBuilder lines = new StringBuilder();
			int i = 0;
			for (int var : phi.getFreeVars()) {
				if (terms[i] == null) {
					throw new WitnessGenerationException();
				}
				lines.append((i > 0 ? "\n" : "") + TermVarMap.getName(var) + " = " + terms[i++]);
			}
			Printing.writeWitnesses(lines.toString());
		}
		catch (WitnessGenerationException e) {
			Printing.writeWitnesses("no witness could be built");
		}
	}
	
}
