/*
 * Endlessly grows a signature by one symbol per call, starting with the constant c0.
 */
package funs;

import main.Utils;

public class StandardGen extends SignatureGenerator {

	@Override
	public Signature next() {
		if (numSymbols == 0)
			currentFuns.add(new FunSymbol("c0", 0));
		else {
			// compute arity for current number of symbols
			int i = 3, x = numSymbols;
			// Subtracts block sizes 3, 4, 5 and so on, and the remainder minus one is the arity:
			// counts 1-3 give arities 0-2, counts 4-7 give 0-3, and 8 restarts at 0.
			while (x > i) {
				x -= i;
				i++;
			}
			currentFuns.add(Utils.getFunSymbol(x - 1, numSymbols));
		}
		numSymbols++;
		return new Signature(getFunsCopy());
	}

	@Override
	public String toString() {
		return "standard generator";
	}

}
