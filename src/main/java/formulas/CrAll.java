package formulas;

import automata.RRnAutomaton;

import decision.TermVarMap;

import funs.Signature;

import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import main.Config;
import main.Utils;

import trss.TRS;

/**
 * TRS 0 is confluent on all terms, open ones included.
 */
public class CrAll extends Formula {
	
	@Override
	public RRnAutomaton getAutomaton(List<TRS> trss, Signature sig) throws InterruptedException {
		TRS trs = trss.get(0);
		Signature crSig = sig;
		// confluence is persistent, so the answer for the most general sorts is the answer
		if (Config.needsSortAttachment()) {
			crSig = sig.getMostGeneralSig(trs);
			trs = trs.getCorrespTRS(crSig);
		}
		// one fresh constant per variable sort stands for the variables
		crSig = crSig.getExtended(trs);
		int t = TermVarMap.addMapping("t");
		int u = TermVarMap.addMapping("u");
		Formula peak = new And(new BinaryRelation(RelationType.Meet, t, u), new Not(new BinaryRelation(RelationType.Join, t, u)));
		Formula cr = new Not(new Exists(new Exists(peak, u), t));
		return cr.getAutomaton(Utils.getTRSList(trs), crSig);
	}
	
	@Override
	public SortedSet<Integer> getFreeVars() {
		return new TreeSet<Integer>();
	}
	
	@Override
	public Formula normalize() {
		return this;
	}
	
	@Override
	public void collectIndices(Set<Integer> indices) {
		indices.add(0);
	}
	
	@Override
	public String toString() {
		return "CR";
	}
	
}
