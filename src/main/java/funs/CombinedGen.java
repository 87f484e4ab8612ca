/*
 * Enumerates signatures by first drawing one symbol per call from a finite arity pattern. Once
 * that pattern is used up, it continues forever from a cyclic pattern that extends the complete
 * finite signature.
 */
package funs;

import java.util.List;

public class CombinedGen extends SignatureGenerator {
	
	private final FiniteGen finiteGen;
	private final InfiniteGen infiniteGen;
	
	public CombinedGen(List<Integer> finitePattern, List<Integer> infinitePattern) {
		finiteGen = new FiniteGen(finitePattern);
		// The infinite part starts from a fresh list holding all finite symbols and numbers its
		// own symbols after them.
		infiniteGen = new InfiniteGen(infinitePattern, finiteGen.getAllFuns());
	}
	
	@Override
	public Signature next() {
		if (finiteGen.hasNext())
			return finiteGen.next();
		return infiniteGen.next();
	}
	
	@Override
	public List<Integer> getFinitePart() {
		return finiteGen.getFinitePart();
	}
	
	@Override
	public List<Integer> getInfinitePart() {
		return infiniteGen.getInfinitePart();
	}
	
	@Override
	public String toString() {
		return "" + finiteGen + infiniteGen;
	}

}
