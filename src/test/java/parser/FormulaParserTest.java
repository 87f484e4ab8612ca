/*
 * Tests the formula parser by parsing strings and checking either the fully parenthesized printout
 * or the thrown message. Most cases go through parseXY, which binds x and y and strips the printed
 * wrapper, so each expected string pins down grouping, desugaring and subscripts.
 */
package parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import formulas.Exists;
import formulas.Formula;

import java.util.Set;

import main.Pair;

import org.junit.jupiter.api.Test;

public class FormulaParserTest {
	
	/**
	 * The false flag parses a top-level formula; the leftover input in the pair's second half is
	 * dropped.
	 */
	private static Formula parse(String input) {
		return new FormulaParser().parseFormulaHelper(input, false).getFirst();
	}
	
	// parses body with x and y bound and returns the printed body
	private static String parseXY(String body) {
		String s = parse("exists x y . " + body).toString();
		// "exists x y" prints as two nested exists, so this prefix and the closing "))" are cut to
		// leave the body.
		String prefix = "(exists x . (exists y . ";
		assertTrue(s.startsWith(prefix) && s.endsWith("))"), s);
		return s.substring(prefix.length(), s.length() - 2);
	}
	
	@Test
	public void precedenceAndDesugaring() {
		// & binds tighter than |, and a chain of one operator groups to the left, as the third
		// case shows.
		assertEquals("(x -> y | (x = y & y -> x))", parseXY("x -> y | x = y & y -> x"));
		assertEquals("((x -> y & y -> x) | x = y)", parseXY("x -> y & y -> x | x = y"));
		assertEquals("((x -> y | y -> x) | x = y)", parseXY("x -> y | y -> x | x = y"));
		assertEquals("((x -> y & y -> x) & CR)", parseXY("x -> y & y -> x & CR"));
		assertEquals("(~ x -> y & ~ ~ y -> x)", parseXY("~ x -> y & ~ ~ y -> x"));
		assertEquals("~ (x -> y & (y -> x | x = y))", parseXY("~(x -> y & ((y -> x)| x = y))"));
		// => becomes ~a | b and groups to the right: a => b => c gives ~a | (~b | c); it binds
		// looser than | and &.
		assertEquals("(~ x -> y | (~ y -> x | x = y))", parseXY("x -> y => y -> x => x = y"));
		assertEquals("(~ (x -> y | y -> x) | (x = y & CR))", parseXY("x -> y | y -> x => x = y & CR"));
		// forall z . P becomes ~ (exists z . ~ P), with its scope running to the end.
		assertEquals("~ (exists z . ~ (z -> x | CR))", parseXY("forall z . z -> x | CR"));
		assertEquals("(CR & ~ (exists z . (exists w . ~ z = w)))", parseXY("CR & forall z w . z = w"));
		assertEquals("CR", parse(" \t( (CR) ) ").toString());
		// inside parentheses the formula ends before the unmatched ")"
		Pair<Formula, String> p = new FormulaParser().parseFormulaHelper("exists x . (x -> x) | CR) & rest)", true);
		// With the true flag the parser stops before the first unmatched ")" and returns the rest
		// unread.
		assertEquals("(exists x . (x -> x | CR))", p.getFirst().toString());
		assertEquals(") & rest)", p.getSecond());
	}
	
	@Test
	public void relations() {
		String[] rels = {"->", "->*", "->+", "->||", "->e", "->be", "->e+", "->be+", "<->*", "->!", "join", "meet"};
		for (String rel : rels) {
			assertEquals("x " + rel + " y", parseXY("x " + rel + " y"));
			assertEquals("y " + rel + "_1 x", parseXY("y " + rel + "_1 x"));
			assertEquals("x " + rel + "_12 x", parseXY("x " + rel + "_12 x"));
			// Subscript 0 prints with no suffix, while 1 and 12 are kept.
			assertEquals("x " + rel + " y", parseXY("x " + rel + "_0 y"));
		}
		assertEquals("x = y", parseXY("x = y"));
	}
	
	@Test
	public void quantifierScopeAndShadowing() {
		// the quantifier reaches to the right end
		assertEquals("(exists x . (x -> x & x = x))", parse("exists x . x -> x & x = x").toString());
		// two bindings of x: the inner one shadows the outer one only inside its scope
		Exists outer = (Exists) parse("exists x . (exists x . x -> x) & x = x");
		// The x in x = x refers to the outer binding, so only the outer variable is free in the
		// body.
		assertTrue(outer.getFreeVars().isEmpty());
		assertEquals(Set.of(outer.getVar()), outer.getBody().getFreeVars());
		Exists nested = (Exists) parse("exists x x . x ->* x");
		Exists inner = (Exists) nested.getBody();
		// Rebinding a name makes a distinct variable, so the inner x differs from the outer one.
		assertNotEquals(nested.getVar(), inner.getVar());
		assertEquals(Set.of(inner.getVar()), inner.getBody().getFreeVars());
	}
	
	@Test
	public void errors() {
		// Each pair is an input and a fragment the error message must contain.
		String[][] cases = {
			{"exists x . x -> z", "Unbound variable \"z\""},
			{"(exists x . x -> x) & x = x", "Unbound variable \"x\""},
			{"exists x . x ->? x", "Unknown token \"->?\""},
			{"exists x . x -> ~x", "\"~x\""},
			{"exists x . (x -> x", "Missing \")\""},
			{"exists x . x -> x)", "Unmatched \")\""},
			{"exists x . (x -> x x)", "\"x\""},
			{"exists x x -> x", "Missing \".\""},
			{"exists . CR", "Missing variable"},
			{"exists x . x ->", "Unexpected end of formula"},
			{"", "Unexpected end of formula"},
			{"exists x . x ->_a x", "\"->_a\""},
			{"exists x . x =_1 x", "\"=_1\""},
		};
		for (String[] c : cases) {
			RuntimeException e = assertThrows(RuntimeException.class, () -> parse(c[0]), c[0]);
			assertTrue(e.getMessage().contains(c[1]), c[0] + ": " + e.getMessage());
		}
		// Parenthesized mode needs an unmatched ")" before the end, so plain "CR" fails.
		RuntimeException e = assertThrows(RuntimeException.class, () -> new FormulaParser().parseFormulaHelper("CR", true));
		assertTrue(e.getMessage().contains("Missing \")\""), e.getMessage());
	}
	
}
