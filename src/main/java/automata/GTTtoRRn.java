package automata;

import funs.Signature;

import java.util.Set;

import sorts.Sort;

// SKELETON, being written
public class GTTtoRRn {
	public GTTtoRRn(GTT gtt, Set<Sort> sorts) {}
	public RRnAutomaton getAutomatonR(Signature sig) throws InterruptedException { throw new UnsupportedOperationException(); }
	public RRnAutomaton getAutomatonRStar(Signature sig) throws InterruptedException { throw new UnsupportedOperationException(); }
	public RRnAutomaton getAutomatonRPlus(Signature sig) throws InterruptedException { throw new UnsupportedOperationException(); }
	public RRnAutomaton getAutomatonRPar(Signature sig) throws InterruptedException { throw new UnsupportedOperationException(); }
	public RRnAutomaton getAutomatonREps(Signature sig) throws InterruptedException { throw new UnsupportedOperationException(); }
	public RRnAutomaton rEpsToRBEps(RRnAutomaton reps, Signature sig) throws InterruptedException { throw new UnsupportedOperationException(); }
	public RRnAutomaton getAutomatonREpsPlus(Signature sig) throws InterruptedException { throw new UnsupportedOperationException(); }
	public RRnAutomaton getAutomatonRBEpsPlus(Signature sig) throws InterruptedException { throw new UnsupportedOperationException(); }
}
