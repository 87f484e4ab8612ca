/*
 * Checks the automaton that BaseAutomata builds for each rewrite relation of a single parsed TRS.
 * Each pair "s > t" is encoded as a two-track automaton that reads only the convolution of s and
 * t, and this is intersected with the relation's automaton. Small TRSs over fixed signatures
 * supply the cases for one step, many steps, parallel, root and below-root steps. Further tests
 * cover epsilon-rule elimination, emptiness, the finiteness automaton, and TRS equality as cache
 * keys. A failing construction must fail again rather than block.
 */
package automata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import formulas.RelationType;

import funs.Bottom;
import funs.FunSymbol;
import funs.Signature;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import parser.Parser;

import trss.FunTerm;
import trss.Rule;
import trss.TRS;
import trss.Term;
import trss.Variable;

/**
 * Each relation against rewriting worked out by hand: a pair is in the relation when its one-pair
 * automaton meets the relation's automaton.
 */
public class GTTtoRRnTest {
	
	private static final String CHAIN = "(FUN f 2 a 0 b 0 c 0) (RULES a -> b b -> c)";
	private static final String COLLAPSE = "(VAR x) (FUN f 2 a 0 b 0) (RULES f(x, a) -> b)";
	private static final String UNARY = "(VAR x) (FUN g 1 a 0 b 0) (RULES g(x) -> a)";
	
	/**
	 * Set by check and fin before term is used, since term parses with whatever signature the last
	 * file gave.
	 */
	private Parser parser;
	
	// pairs "s > t" that must be in the relation, then those that must not
	private void check(String file, RelationType rel, String[] in, String[] out) throws Exception {
		parser = new Parser();
		parser.parseTestFileString(file);
		TRS trs = parser.getTRSs().get(0);
		Signature sig = parser.getSignature();
		for (String pair : in)
			assertEquals(true, contains(trs, sig, rel, pair), rel + ": " + pair);
		for (String pair : out)
			assertEquals(false, contains(trs, sig, rel, pair), rel + ": " + pair);
	}
	
	private boolean contains(TRS trs, Signature sig, RelationType rel, String pair) throws Exception {
		// The pair strings hold no ">" inside terms, so splitting gives exactly s and t; term
		// trims the surrounding blanks.
		String[] terms = pair.split(">");
		Set<RRnRule> rules = new HashSet<>();
		// Only the outermost call passes root as true, so just the state reached by reading the
		// whole pair is marked that way.
		encode(term(terms[0]), term(terms[1]), rules, true);
		RRnAutomaton automaton = BaseAutomata.getAutomaton(trs, sig, rel);
		automaton.intersect(new RRnAutomaton(rules, 2), false);
		return automaton.hasNonEmptyLanguage();
	}
	
	private Term term(String s) throws Exception {
		return parser.parseTerm(s.trim(), new HashSet<Variable>()).getFirst();
	}
	
	// the rules that read the convolution of s and t (null is a missing term) into one state
	private RRnState encode(Term s, Term t, Set<RRnRule> rules, boolean root) {
		// Non-null terms are cast to FunTerm, so every pair here uses only function symbols.
		Term[] argsS = s == null ? new Term[0] : ((FunTerm) s).getArgs();
		Term[] argsT = t == null ? new Term[0] : ((FunTerm) t).getArgs();
		// The width is the larger arity; positions the shorter term lacks get null and are read as
		// ⊥ below.
		RRnState[] lhs = new RRnState[Math.max(argsS.length, argsT.length)];
		for (int i = 0; i < lhs.length; i++)
			lhs[i] = encode(i < argsS.length ? argsS[i] : null, i < argsT.length ? argsT[i] : null, rules, false);
		FunSymbol[] funs = {s == null ? Bottom.getBottom() : ((FunTerm) s).getF(), t == null ? Bottom.getBottom() : ((FunTerm) t).getF()};
		// Each state is numbered by the rule count at that moment; children are added first, so a
		// parent's number is higher than its children's.
		RRnState rhs = new RRnState(rules.size(), root);
		rules.add(new RRnRule(funs, lhs, rhs));
		return rhs;
	}
	
	@Test
	public void oneStep() throws Exception {
		// "a > c" needs two steps and "f(a, a) > f(b, b)" needs two positions, so neither is one
		// step; "c > b" goes against the rules.
		check(CHAIN, RelationType.RRel, new String[] {"a > b", "b > c", "f(a, a) > f(b, a)", "f(c, f(a, c)) > f(c, f(b, c))"},
				new String[] {"a > c", "a > a", "f(a, a) > f(b, b)", "c > b"});
		// f(x, a) -> b matches at the root with x = f(a, a), but "f(a, b) > b" fails since the
		// second argument must be a.
		check(COLLAPSE, RelationType.RRel, new String[] {"f(f(a, a), a) > b", "f(a, f(b, a)) > f(a, b)"},
				new String[] {"f(a, b) > b", "f(f(a, a), b) > b", "f(f(a, a), a) > f(a, a)"});
	}
	
	@Test
	public void manySteps() throws Exception {
		// RStar includes zero steps ("a > a"); no rule produces a, so nothing other than a reaches
		// it.
		check(CHAIN, RelationType.RStar, new String[] {"a > c", "a > a", "f(a, b) > f(c, c)", "f(b, a) > f(b, a)"},
				new String[] {"c > a", "f(a, a) > a", "f(c, a) > f(b, c)"});
		check(COLLAPSE, RelationType.RStar, new String[] {"f(f(b, a), a) > b", "f(a, f(f(a, a), a)) > f(a, b)", "f(f(a, a), f(b, a)) > f(f(a, a), b)"},
				new String[] {"f(f(a, a), a) > a", "b > f(b, a)"});
		// g(g(b)) reaches a by a root step and g(a) by a step inside; b is normal, so it reaches
		// only itself.
		check(UNARY, RelationType.RStar, new String[] {"g(g(b)) > a", "g(g(b)) > g(a)", "b > b"},
				new String[] {"g(b) > b", "b > a"});
	}
	
	@Test
	public void atLeastOneStep() throws Exception {
		// CHAIN has no cycle, so no term reaches itself in one or more steps.
		check(CHAIN, RelationType.RPlus, new String[] {"a > c", "f(a, c) > f(b, c)", "f(a, a) > f(c, c)"},
				new String[] {"a > a", "f(c, c) > f(c, c)", "c > a"});
	}
	
	@Test
	public void parallelStep() throws Exception {
		// One parallel step rewrites any set of positions at most once each, the empty set
		// included; "a > c" needs two steps at the same position.
		check(CHAIN, RelationType.RPar, new String[] {"f(a, b) > f(b, c)", "f(a, a) > f(a, a)", "f(f(a, b), a) > f(f(b, c), b)"},
				new String[] {"a > c", "f(a, b) > f(c, c)"});
	}
	
	@Test
	public void rootSteps() throws Exception {
		// Only root steps count: f(a, a) > f(b, a) rewrites below the root.
		check(CHAIN, RelationType.REps, new String[] {"a > b"}, new String[] {"f(a, a) > f(b, a)", "a > c"});
		check(COLLAPSE, RelationType.REps, new String[] {"f(f(a, a), a) > b"}, new String[] {"f(a, f(b, a)) > f(a, b)"});
		check(CHAIN, RelationType.REpsPlus, new String[] {"a > c", "a > b"}, new String[] {"f(a, a) > f(b, a)", "a > a"});
	}
	
	@Test
	public void stepsBelowRoot() throws Exception {
		// The mirror image of rootSteps: steps strictly below the root are in, root steps are out.
		check(CHAIN, RelationType.RBEps, new String[] {"f(a, a) > f(b, a)", "f(f(b, c), a) > f(f(c, c), a)"},
				new String[] {"a > b", "f(a, a) > f(b, b)"});
		check(COLLAPSE, RelationType.RBEps, new String[] {"f(a, f(b, a)) > f(a, b)"}, new String[] {"f(f(a, a), a) > b"});
		check(CHAIN, RelationType.RBEpsPlus, new String[] {"f(a, a) > f(c, b)", "f(a, c) > f(b, c)"},
				new String[] {"f(a, a) > f(a, a)", "a > c"});
	}
	
	@Test
	public void epsilonChains() {
		// States 0 to 5, with a reaching state 0 by its only rule.
		Set<State> states = new HashSet<>();
		for (int i = 0; i <= 5; i++)
			states.add(new State(i));
		Set<RRule> rules = new HashSet<>();
		rules.add(new RRule(new FunSymbol("a", 0), new State[0], new State(0)));
		Automaton automaton = new Automaton(rules, states);
		for (int i = 0; i < 5; i++)
			automaton.addEpsilonRule(new ERule(new State(i), new State(i + 1)));
		// a reaches state 5 only through the chain of five epsilon rules
		assertEquals(1, automaton.getSubAutomaton(new State(5)).getUsableRules(new State(5)).size());
		// After elimination, state 5 must still have a as its one usable rule, the chain folded
		// into it.
		automaton.eliminateEpsilonRules();
		assertEquals(1, automaton.getUsableRules(new State(5)).size());
	}
	
	@Test
	public void emptinessAndFin() throws Exception {
		assertEquals(true, new RRnAutomaton(1, true).hasNonEmptyLanguage());
		// a has infinitely many reducts under a -> f(a), b has finitely many
		assertEquals(false, fin("(FUN f 1 a 0 b 0) (RULES a -> f(a))").isTrueAutomaton());
		assertEquals(true, fin("(FUN f 1 a 0 b 0) (RULES a -> b)").isTrueAutomaton());
	}
	
	private RRnAutomaton fin(String file) throws Exception {
		parser = new Parser();
		parser.parseTestFileString(file);
		TRS trs = parser.getTRSs().get(0);
		return AutomataUtils.getAutomatonFin(BaseAutomata.getAutomaton(trs, parser.getSignature(), RelationType.RStar), parser.getSignature());
	}
	
	/**
	 * Rules in another order with a duplicate must give equal TRSs with equal hashes, so both
	 * serve as the same cache key.
	 */
	@Test
	public void cacheKeysAndFailures() throws Exception {
		parser = new Parser();
		parser.parseTestFileString("(VAR x) (RULES a -> b b -> c) (RULES b -> c a -> b a -> b)");
		assertEquals(parser.getTRSs().get(0), parser.getTRSs().get(1));
		assertEquals(parser.getTRSs().get(0).hashCode(), parser.getTRSs().get(1).hashCode());
		// a variable on both sides: the NF automaton fails, and a later caller must not wait for it
		TRS shared = new TRS(List.of(new Rule(term("g(x)"), term("x"))));
		Signature sig = parser.getSignature();
		assertThrows(RuntimeException.class, () -> BaseAutomata.getNFComon(shared, sig));
		// A second call must end within ten seconds with some exception, whichever kind it is.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(Exception.class, () -> BaseAutomata.getNFComon(shared, sig)));
	}
	
}
