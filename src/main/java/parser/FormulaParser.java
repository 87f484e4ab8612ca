package parser;

import formulas.Formula;

import main.Pair;

// SKELETON, being written
public class FormulaParser {
	public Pair<Formula, String> parseFormulaHelper(String input, boolean inParenth) { throw new UnsupportedOperationException(); }
}
