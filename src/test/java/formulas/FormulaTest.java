/*
 * Parses formula text, normalizes it, and builds its automaton over all TRSs of a small file; a
 * formula holds when that automaton is the true automaton. Cases whose answers follow by hand
 * cover connectives, nested quantifiers, each base relation, CR, TRS indices in relation tokens,
 * and the printed form after normalization.
 */
package formulas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import parser.FormulaParser;
import parser.Parser;

/**
 * Formulas decided on small TRSs whose answers are known.
 */
public class FormulaTest {
	
	private static final String PEAK = "(RULES a -> b a -> c)";
	private static final String CLOSED_PEAK = "(RULES a -> b a -> c b -> c)";
	private static final String OVERLAP = "(VAR x) (FUN f 2 a 0 b 0) (RULES f(x, a) -> b f(b, x) -> a)";
	private static final String COLLAPSE = "(VAR x) (RULES f(x) -> a)";
	private static final String LOOP = "(FUN f 1 a 0) (RULES a -> f(a))";
	private static final String SWAP = "(RULES a -> b) (RULES b -> a)";
	
	private static Formula parse(String formula) {
		return new FormulaParser().parseFormulaHelper(formula, false).getFirst().normalize();
	}
	
	private static boolean holds(String file, String formula) throws Exception {
		Parser parser = new Parser();
		parser.parseTestFileString(file);
		// All TRSs of the file are passed, so an index such as _1 selects the second TRS.
		return parse(formula).getAutomaton(parser.getTRSs(), parser.getSignature()).isTrueAutomaton();
	}
	
	@Test
	public void connectives() throws Exception {
		assertEquals(false, holds(PEAK, "exists x y . x -> y & y -> x"));
		// a -> b and a -> c give two distinct one-step reducts.
		assertEquals(true, holds(PEAK, "exists x y z . x -> y & x -> z & ~ y = z"));
		// the second y has a lower track than x, so its relation is permuted
		assertEquals(true, holds(PEAK, "forall x . (exists y . x -> y) | (exists y . y -> x)"));
		assertEquals(false, holds(PEAK, "forall x . (exists y . x -> y) & (exists y . y -> x)"));
		assertEquals(true, holds(PEAK, "forall x . ~ x -> x"));
		assertEquals(true, holds(OVERLAP, "forall x y . x -> y => x ->* y"));
		// x = y = a satisfies ->* by zero steps, but a has no one step.
		assertEquals(false, holds(OVERLAP, "forall x y . x ->* y => x -> y"));
	}
	
	@Test
	public void quantifiers() throws Exception {
		// x = b has no step in PEAK.
		assertEquals(true, holds(PEAK, "exists x . forall y . ~ x -> y"));
		assertEquals(false, holds("(RULES a -> a)", "exists x . forall y . ~ x -> y"));
		// b and c have no step, so not every term has a successor.
		assertEquals(false, holds(PEAK, "forall x . exists y . x -> y"));
		// a -> b -> a closes a cycle.
		assertEquals(true, holds("(RULES a -> b b -> a)", "exists x . x ->+ x"));
		assertEquals(false, holds(PEAK, "exists x . x ->+ x"));
		// the track of y is ⊥ below a ⊥ in every tuple that the negation accepts
		assertEquals(false, holds(OVERLAP, "exists x y . ~ ((exists z . x -> z) | y = y)"));
		// a variable bound but not used
		assertEquals(true, holds(PEAK, "exists x y . x -> x | x = x"));
	}
	
	@Test
	public void baseRelations() throws Exception {
		assertEquals(true, holds(PEAK, "forall x y . x <->* y"));
		assertEquals(false, holds("(FUN f 2 a 0 b 0 c 0) (RULES a -> b a -> c)", "forall x y . x <->* y"));
		// In OVERLAP every term reaches a normal form; in LOOP a -> f(a) -> f(f(a)) never ends.
		assertEquals(true, holds(OVERLAP, "forall x . exists y . x ->! y"));
		assertEquals(false, holds(LOOP, "forall x . exists y . x ->! y"));
		// f(b, a) reaches b by the first rule and a by the second, two distinct normal forms.
		assertEquals(false, holds(OVERLAP, "forall x y z . x ->! y & x ->! z => y = z"));
		// In PEAK, b and c share the ancestor a but have no common reduct; b -> c in CLOSED_PEAK
		// joins them.
		assertEquals(false, holds(PEAK, "forall x y . x meet y => x join y"));
		assertEquals(true, holds(CLOSED_PEAK, "forall x y . x meet y => x join y"));
		// enough stored subterms that the catch-all variable is not the last key of the hash map
		StringBuilder many = new StringBuilder("(VAR x) (RULES h(b) -> a");
		for (int i = 0; i < 25; i++)
			many.append(" f(g" + i + "(x)) -> a");
		assertEquals(false, holds(many + ")", "exists x y . x ->! x & x -> y"));
	}
	
	@Test
	public void confluence() throws Exception {
		assertEquals(false, holds(PEAK, "CR"));
		assertEquals(true, holds(CLOSED_PEAK, "CR"));
		// f(b, a) rewrites to both a and b, and both are normal.
		assertEquals(false, holds(OVERLAP, "CR"));
		assertEquals(true, holds(COLLAPSE, "CR"));
		assertEquals(true, holds(LOOP, "CR"));
		// f(a, b) rewrites to a by the first rule and to c by the second, and neither a nor c has
		// a step.
		assertEquals(false, holds("(VAR x) (SIG (f A B -> A) (a -> A) (c -> A) (b -> B)) (RULES f(x, b) -> a f(a, x) -> c)", "CR"));
	}
	
	@Test
	public void trsIndices() throws Exception {
		// TRS 0 of SWAP is a -> b and TRS 1 is b -> a, so each step of one is reversed by the
		// other.
		assertEquals(true, holds(SWAP, "forall x y . x ->_0 y => y ->_1 x"));
		// An unindexed relation means TRS 0, whose a -> b is not a rule of TRS 1.
		assertEquals(false, holds(SWAP, "forall x y . x -> y => x ->_1 y"));
		RuntimeException e = assertThrows(RuntimeException.class, () -> holds(PEAK, "exists x y . x ->_2 y"));
		assertTrue(e.getMessage().contains("TRS 2"), e.getMessage());
		Set<Integer> indices = new HashSet<>();
		// The test expects the indices {0, 2}, so CR must add index 0.
		parse("forall x y . x ->_2 y | CR").collectIndices(indices);
		assertEquals(Set.of(0, 2), indices);
	}
	
	@Test
	public void normalize() {
		// Triple negation becomes one and double negation vanishes, so only one ~ is left in the
		// printed form.
		assertEquals("(exists x . ~ (exists y . x -> y))", parse("exists x . ~ ~ ~ exists y . ~ ~ x -> y").toString());
	}
	
}
