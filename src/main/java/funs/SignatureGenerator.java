/*
 * Base of the generators: next yields successive signatures, and hasNext says whether more remain.
 * By default a generator is unbounded, has empty pattern parts and cannot be fixed.
 */
package funs;

import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public abstract class SignatureGenerator {

	protected int numSymbols = 0;
	protected List<FunSymbol> currentFuns = new LinkedList<FunSymbol>();

	public abstract Signature next();

	public boolean hasNext() {
		return true;
	}

	protected SortedSet<FunSymbol> getFunsCopy() {
		// Snapshots the current symbols into a new sorted set, so later additions do not change
		// signatures already returned.
		SortedSet<FunSymbol> cs = new TreeSet<FunSymbol>();
		cs.addAll(currentFuns);
		return cs;	
	}

	public List<Integer> getFinitePart() {
		return new LinkedList<Integer>();
	}

	public List<Integer> getInfinitePart() {
		return new LinkedList<Integer>();
	}

	public boolean isFinite() {
		return false;
	}

	public void setFixedSig() {
		throw new RuntimeException("Signature can only be fixed if the signature (generator) is finite!");
	}
	
	@Override
	public abstract String toString();
	
}
