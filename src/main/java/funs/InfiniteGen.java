/*
 * Generates an unbounded sequence of signatures by cycling through an arity pattern, adding one
 * symbol per call to the current list.
 */
package funs;

import java.util.List;

import main.Utils;

public class InfiniteGen extends SignatureGenerator {
	
	private final List<Integer> pattern;
	private final int offset;
	
	public InfiniteGen(List<Integer> pattern) {
		this.pattern = pattern;
		this.offset = 0;
	}
	
	public InfiniteGen(List<Integer> pattern, List<FunSymbol> currentFuns) {
		this.pattern = pattern;
		this.currentFuns = currentFuns; // note that the list gets modified now!
		this.offset = currentFuns.size();
	}
	
	@Override
	public Signature next() {
		// Symbol k gets arity pattern[k mod length] and index k plus offset; with pattern (1 2)
		// and offset 2, three calls add arities 1, 2, 1 with indexes 2, 3, 4.
		currentFuns.add(Utils.getFunSymbol(pattern.get(numSymbols % pattern.size()), numSymbols + offset));
		numSymbols++;
		return new Signature(getFunsCopy());
	}
	
	@Override
	public List<Integer> getInfinitePart() {
		return pattern;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("(" + pattern.get(0));
		for (int i = 1; i < pattern.size(); i++)
			sb.append(" " + pattern.get(i));
		return sb + ")*";
	}

}
