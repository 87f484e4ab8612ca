/*
 * Caches GTTs, relation automata and normal-form automata for each TRS and signature, so that each
 * one is computed once and shared across threads. The first caller for a key puts an unfinished
 * Entry into the map while holding the map's lock. It then computes outside that lock and
 * publishes the result through the Entry. Later callers find the Entry and wait on it until it is
 * ready. Every caller gets a clone, and most relation automata are built from the cached GTT of
 * the same key.
 */
package automata;

import decision.TermVarMap;

import formulas.And;
import formulas.BinaryRelation;
import formulas.Exists;
import formulas.RelationType;

import funs.Signature;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import main.Pair;
import main.Printing;
import main.Utils;

import sorts.Sort;

import trss.TRS;

public class BaseAutomata {
	
	/**
	 * One-shot holder that starts not ready and whose getObject throws until setObject has run
	 * once. A null object is allowed and still counts as ready.
	 */
	private static class Entry<A> {
		private A object = null;
		private Boolean ready = false;
		
		public synchronized boolean isReady() {
			return ready;
		}
		
		public synchronized void setObject(A object) {
			// A second publication throws instead of replacing a value that other threads may
			// already have read.
			if(ready) { throw new RuntimeException("Automaton or GTT was already computed!"); }
			this.object = object;
			ready = true;
			// Wakes every thread blocked in the wait loops of the get methods, which wait on this
			// same Entry.
			this.notifyAll();
		}
		
		public synchronized A getObject() {
			if(ready) { return object; }
			throw new RuntimeException("Automaton or GTT not available!");
		}
	}
	
	// save all gtts for a given TRS and signature
	private static Map<Pair<TRS, Signature>, Entry<GTT>> gtts = new HashMap<>();
	
	/** base automata for each type of relation **/
	private static Map<Pair<Pair<TRS, Signature>, RelationType>, Entry<RRnAutomaton>> baseAutomata = new HashMap<>();
	/** base automata for NF */
	private static Map<Pair<TRS, Signature>, Entry<RRnAutomaton>> NFAutomata = new HashMap<>();
	
	/**
	 * Returns a clone of the automaton for rel over trs and sig, computing it on the first
	 * request. Concurrent callers for the same key block until the first caller finishes, and an
	 * interrupt while waiting is thrown as InterruptedException.
	 */
	public static RRnAutomaton getAutomaton(TRS trs, Signature sig, RelationType rel) throws InterruptedException {
		Pair<Pair<TRS, Signature>, RelationType> key = new Pair<Pair<TRS, Signature>, RelationType>(new Pair<TRS, Signature>(trs, sig), rel);
		// A new Entry is made in advance but is stored only if the key is absent; otherwise it is
		// replaced by the existing Entry.
		Entry<RRnAutomaton> value = new Entry<>();
		boolean knownAutomaton = false;
		// Checking and inserting under one lock ensures that exactly one thread becomes the
		// computing thread for a key.
		synchronized(baseAutomata) {
			if(baseAutomata.containsKey(key)) {
				knownAutomaton = true;
				value = baseAutomata.get(key);
			} else { baseAutomata.put(key, value); }
		}
		if(knownAutomaton) {
			// The loop guards against spurious wakeups, and wait releases the Entry's monitor so
			// that setObject can run.
			synchronized(value) { while(!value.isReady()) { value.wait(); } }
			RRnAutomaton result = value.getObject();
			// A null result means the computing thread was interrupted or failed, so each waiter
			// fails with InterruptedException.
			if(result == null) { throw new InterruptedException(); }
			return result.clone();
		}
		RRnAutomaton result = null;
		try {
			// Runs outside the map lock, so other keys can be requested meanwhile, including
			// recursive requests such as RBEps asking for REps.
			result = computeAutomaton(trs, sig, rel);
			synchronized(value) { value.setObject(result); }
		} catch(InterruptedException | RuntimeException e) {
			// Storing null marks the Entry ready, so waiters wake up instead of blocking for good,
			// also when the computation failed. The Entry stays in the map, so later callers for
			// this key get InterruptedException until the cache is deleted.
			value.setObject(null);
			throw e;
		}
		// The cached automaton is shared, so callers get a copy; ToNF, for example, intersects the
		// RStar automaton it receives in place.
		return result.clone();
	}
	
	/**
	 * Follows the same protocol as getAutomaton but is keyed only by TRS and signature, so all
	 * GTT-based relations of one pair share one GTTCreator run.
	 */
	private static GTT getGTT(TRS trs, Signature sig) throws InterruptedException {
		Pair<TRS, Signature> key = new Pair<TRS, Signature>(trs, sig);
		Entry<GTT> value = new Entry<>();
		boolean knownGTT = false;
		synchronized(gtts) {
			if(gtts.containsKey(key)) {
				knownGTT = true;
				value = gtts.get(key);
			} else { gtts.put(key, value); }
		}
		if(knownGTT) {
			synchronized(value) { while(!value.isReady()) { value.wait(); } }
			GTT result = value.getObject();
			if(result == null) { throw new InterruptedException(); }
			return result.clone();
		}
		GTT result = null;
		try {
			GTTCreator gttCreator = new GTTCreator();
			result = gttCreator.createGTT(trs, sig);
			synchronized(value) { value.setObject(result); }
		} catch(InterruptedException | RuntimeException e) {
			value.setObject(null);
			throw e;
		}
		return result.clone();
	}
	
	/**
	 * Builds the automaton for rel without caching; cached access goes through getAutomaton. Most
	 * cases convert the cached GTT with GTTtoRRn, while Eq, ToNF, Join and Meet are built in other
	 * ways.
	 */
	private static RRnAutomaton computeAutomaton(TRS trs, Signature sig, RelationType rel) throws InterruptedException {
		RRnAutomaton automaton = null;
		Set<Sort> sorts = sig.getBasicSorts();
		switch(rel) {
		case RRel: {
			GTT gtt = getGTT(trs, sig);
			GTTtoRRn gttToRRn = new GTTtoRRn(gtt, sorts);
			automaton = gttToRRn.getAutomatonR(sig);
			break;
		} 
		case RStar: {
			GTT gtt = getGTT(trs, sig);
			GTTtoRRn gttToRRn = new GTTtoRRn(gtt, sorts);
			automaton = gttToRRn.getAutomatonRStar(sig);
			break;
		}
		case RPlus: { 
			GTT gtt = getGTT(trs, sig);
			GTTtoRRn gttToRRn = new GTTtoRRn(gtt, sorts);
			automaton = gttToRRn.getAutomatonRPlus(sig);
			break; 
		}
		case RPar: { 
			GTT gtt = getGTT(trs, sig);
			GTTtoRRn gttToRRn = new GTTtoRRn(gtt, sorts);
			automaton = gttToRRn.getAutomatonRPar(sig);
			break;
		}
		case REps: {
			GTT gtt = getGTT(trs, sig);
			GTTtoRRn gttToRRn = new GTTtoRRn(gtt, sorts);
			automaton = gttToRRn.getAutomatonREps(sig);
			break;
		}
		case RBEps: {
			// Triggers or waits for the cached REps automaton before converting it, so REps is
			// computed at most once even when RBEps is requested first.
			RRnAutomaton repsAutomaton = getAutomaton(trs, sig, RelationType.REps);
			GTT gtt = getGTT(trs, sig);
			GTTtoRRn gttToRRn = new GTTtoRRn(gtt, sorts);
			automaton = gttToRRn.rEpsToRBEps(repsAutomaton, sig);
			break;
		}
		case REpsPlus: {
			GTT gtt = getGTT(trs, sig);
			GTTtoRRn gttToRRn = new GTTtoRRn(gtt, sorts);
			automaton = gttToRRn.getAutomatonREpsPlus(sig);
			break;
		}
		case RBEpsPlus: {
			GTT gtt = getGTT(trs, sig);
			GTTtoRRn gttToRRn = new GTTtoRRn(gtt, sorts);
			automaton = gttToRRn.getAutomatonRBEpsPlus(sig);
			break;
		}
		case Eq: {
			// Needs no GTT; it is built directly from the final rules over the basic sorts.
			automaton = new RRnAutomaton(AutomataUtils.getFinalRules(sig, sorts), 2);
			break;
		}
		case Conv: {
			// Conv uses the RStar automaton of the TRS united with its reversed rules, so its GTT
			// is cached under the combined TRS rather than under trs.
			TRS invTRS = trs.getRevTRS();
			invTRS.union(trs);
			GTT gtt = getGTT(invTRS, sig);
			GTTtoRRn gttToRRn = new GTTtoRRn(gtt, sorts);
			automaton = gttToRRn.getAutomatonRStar(sig);
			break;
		}
		case ToNF: { 
			// Both operands are clones, so cylindrify and the in-place intersect below leave the
			// RStar and NF caches unchanged.
			automaton = getAutomaton(trs, sig, RelationType.RStar);
			RRnAutomaton nfComon = getNFComon(trs, sig);
			nfComon.cylindrify(0, sig);
			boolean constSig = sig.onlyConstants();
			automaton.intersect(nfComon, constSig);
			break; 
		}
		case Join: {
			// Join is expressed as a formula, exists t2 with t0 ->* t2 and t1 ->* t2, whose
			// automaton is built through the RStar automata and may re-enter these caches.
			int x0 = TermVarMap.addMapping("t0");
			int x1 = TermVarMap.addMapping("t1");
			int x2 = TermVarMap.addMapping("t2");
			BinaryRelation rl = new BinaryRelation(RelationType.RStar, x0, x2);
			BinaryRelation rr = new BinaryRelation(RelationType.RStar, x1, x2);
			And andFor = new And(rl, rr);
			Exists existsFor = new Exists(andFor, x2);
			automaton = existsFor.getAutomaton(Utils.getTRSList(trs), sig);
			break;
		}
		case Meet: {
			int x0 = TermVarMap.addMapping("t0");
			int x1 = TermVarMap.addMapping("t1");
			int x2 = TermVarMap.addMapping("t2");
			// Meet mirrors Join with the arrows reversed: exists t2 with t2 ->* t0 and t2 ->* t1.
			BinaryRelation rl = new BinaryRelation(RelationType.RStar, x2, x0);
			BinaryRelation rr = new BinaryRelation(RelationType.RStar, x2, x1);
			And andFor = new And(rl, rr);
			Exists existsFor = new Exists(andFor, x2);
			automaton = existsFor.getAutomaton(Utils.getTRSList(trs), sig);
			break;
		}
		default: { throw new RuntimeException("Failed to get base automata!"); }
		}
		if(Printing.printingPossible()) { Printing.writeOut("automaton for " + rel + ":\n" + automaton); }
		return automaton;
	}
	
	/**
	 * Clears the maps under their own locks. Threads already waiting on an Entry still receive its
	 * result.
	 */
	public static void deleteAutomata() {
		synchronized(gtts) { gtts.clear(); }
		synchronized(NFAutomata) { NFAutomata.clear(); }
		synchronized(baseAutomata) { baseAutomata.clear(); }
	}
	
	/**
	 * Removes only the entries whose pair equals (trs, sig); the iterator's remove lets every
	 * relation type stored under that pair be dropped while iterating.
	 */
	public static void deleteAutomata(TRS trs, Signature sig) {
		Pair<TRS, Signature> key = new Pair<TRS, Signature>(trs, sig);
		synchronized(gtts) { gtts.remove(key); }
		synchronized(NFAutomata) { NFAutomata.remove(key); }
		synchronized(baseAutomata) {
			Iterator<Pair<Pair<TRS, Signature>, RelationType>> keyIterator = baseAutomata.keySet().iterator();
			while(keyIterator.hasNext()) {
				Pair<TRS, Signature> aKey = keyIterator.next().getFirst();
				if(aKey.equals(key)) { keyIterator.remove(); }
			}
		}
	}
	
	/**
	 * Follows the same caching protocol for the normal-form automaton, which ToNF uses for its
	 * intersection.
	 */
	public static RRnAutomaton getNFComon(TRS trs, Signature sig) throws InterruptedException {
		Pair<TRS, Signature> key = new Pair<TRS, Signature>(trs, sig);
		Entry<RRnAutomaton> value = new Entry<>();
		boolean knownAutomaton = false;
		synchronized(NFAutomata) {
			if(NFAutomata.containsKey(key)) {
				knownAutomaton = true;
				value = NFAutomata.get(key);
			} else { NFAutomata.put(key, value); }
		}
		if(knownAutomaton) {
			synchronized(value) { while(!value.isReady()) { value.wait(); } }
			RRnAutomaton result = value.getObject();
			if(result == null) { throw new InterruptedException(); }
			return result.clone();
		}
		RRnAutomaton result = null;
		try {
			result = AutomataUtils.getNFComon(trs, sig);
			synchronized(value) { value.setObject(result); }
		} catch(InterruptedException | RuntimeException e) {
			value.setObject(null);
			throw e;
		}
		// Printed only by the computing thread, so the automaton appears once per computation and
		// not once per waiter.
		if(Printing.printingPossible()) { Printing.writeOut("automaton for NF:\n" + result); }
		return result.clone();
	}
}
