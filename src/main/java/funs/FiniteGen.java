/*
 * Produces a bounded sequence of signatures, each one symbol larger, built either from a list of
 * arities or as growing prefixes of a given signature in its sorted order. Once fixed, the next
 * call returns the whole signature at once and ends the sequence. The inherited numSymbols counts
 * the symbols handed out and drives hasNext.
 */
package funs;

import java.util.LinkedList;
import java.util.List;

import main.Utils;

public class FiniteGen extends SignatureGenerator {

	private final List<Integer> pattern;
	private final Signature signature;
	private final int size;
	
	private boolean isFixed;
	
	public FiniteGen(List<Integer> pattern) {
		if (pattern.isEmpty())
			throw new RuntimeException("Empty signature generators are not allowed!");
		this.pattern = pattern;
		this.signature = null;
		this.size = pattern.size();
		this.isFixed = false;
	}

	public FiniteGen(Signature signature) {
		this.pattern = new LinkedList<Integer>();
		this.signature = signature;
		this.size = signature.size();
		this.isFixed = false;
	}

	@Override
	public Signature next() {
		Signature res;
		if (isFixed) {
			res = new Signature(getAllFuns());
			// Setting the count to the full size makes hasNext false after this call.
			numSymbols = size;
		}
		else if (signature != null) {
			numSymbols++;
			res = signature.getSubSig(numSymbols);
		}
		else {
			// Symbol k gets arity pattern[k] and index k, so pattern (0 2) yields one constant,
			// then that constant plus a binary symbol. Callers must check hasNext first, since a
			// further call makes pattern.get throw.
			currentFuns.add(Utils.getFunSymbol(pattern.get(numSymbols), numSymbols));
			res = new Signature(getFunsCopy());
			numSymbols++;
		}
		return res;
	}

	public List<FunSymbol> getAllFuns() {
		List<FunSymbol> res = new LinkedList<FunSymbol>();
		if (signature != null)
			res.addAll(signature.getFuns());
		else {
			int i = 0;
	 		for (Integer arity : pattern) {
				res.add(Utils.getFunSymbol(arity, i));
				i++;
			}
		}
		return res;
	}

	@Override
	public boolean hasNext() {
		return size > numSymbols;
	}

	@Override
	public List<Integer> getFinitePart() {
		return pattern;
	}

	@Override
	public boolean isFinite() {
		return true;
	}
	
	@Override
	public void setFixedSig() {
		isFixed = true;
	}

	@Override
	public String toString() {
		if (signature != null)
			return signature.toString();
		StringBuilder sb = new StringBuilder("(" + pattern.get(0));
		for (int i = 1; i < pattern.size(); i++)
			sb.append(" " + pattern.get(i));
		return sb + ")";
	}
	
}
