/*
 * Drives Main.run in the same JVM with System.out and System.err swapped for byte buffers. Each
 * test can then check the exit status, the first output line as the answer, and the error lines.
 * Input files are written into a per-test temporary directory. Cases cover decisions with and
 * without witnesses, every output style including HTML to a file, and a synthesis whose result is
 * fed back into a decision. Synthesis must also end on awkward inputs, and errors must give a
 * single line.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// runs the tool as a user does, through Main.run
class MainTest {
	
	@TempDir
	Path dir;
	
	private String out;
	private String err;
	
	// runs Main with the arguments, keeps its output and gives the exit status
	private int run(String... args) {
		// The finally block restores both streams even when run throws, and stores the captured
		// text in out and err for the assertions.
		PrintStream oldOut = System.out, oldErr = System.err;
		ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
		System.setOut(new PrintStream(o, true));
		System.setErr(new PrintStream(e, true));
		try {
			return Main.run(args);
		}
		finally {
			System.setOut(oldOut);
			System.setErr(oldErr);
			out = o.toString();
			err = e.toString();
		}
	}
	
	private String file(String name, String content) throws IOException {
		return Files.writeString(dir.resolve(name), content).toString();
	}
	
	private void assertAnswer(String answer, String... args) {
		assertEquals(0, run(args), err);
		// In the default PURE style the answer is the first line of stdout.
		assertEquals(answer, out.lines().findFirst().orElse(""), out);
	}
	
	private void assertError(String... args) {
		assertEquals(1, run(args));
		assertEquals(1, err.lines().count(), err);
	}
	
	@Test
	void decidesAndWitnesses() throws IOException {
		String peak = file("peak.trs", "(RULES a -> b a -> c)");
		String joined = file("joined.trs", "(RULES a -> b a -> c b -> c)");
		assertAnswer("NO", peak, "CR");
		assertAnswer("YES", joined, "CR");
		assertAnswer("NO", peak, "exists x . x -> x");
		assertAnswer("YES", peak, "forall x y . x ->* y => x join y");
		// b and c are the normal forms of PEAK, so the witness for x must be one of them.
		assertAnswer("YES", "-w", peak, "exists x . forall y . ~ x -> y");
		assertTrue(out.lines().anyMatch(l -> l.equals("x = b") || l.equals("x = c")), out);
	}
	
	@Test
	void stylesShowTheAnswer() throws IOException, InterruptedException {
		String peak = file("peak.trs", "(RULES a -> b a -> c)");
		for (String style : new String[] {"-m", "-f", "-l"}) {
			assertEquals(0, run(style, peak, "CR"), err);
			// LaTeX prints the arrow as \to, so either spelling of the rule is accepted.
			assertTrue(out.contains("a -> b") || out.contains("a \\to b"), out);
			assertTrue(out.lines().anyMatch("NO"::equals), out);
		}
		// COMP prints the answer first, then the buffered text holding the formula line.
		assertAnswer("NO", "-c", peak, "CR");
		assertTrue(out.contains("formula: CR"), out);
		// -o leaves Printing's file writer behind, so it runs in a JVM of its own
		Path html = dir.resolve("out.html");
		// The child JVM uses the running java.home and class path, so it sees the same compiled
		// classes.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "main.Main", "-o", html.toString(), peak, "CR").start();
		assertEquals(0, p.waitFor());
		assertTrue(Files.readAllLines(html).contains("NO"));
	}
	
	@Test
	void synthesizesANonConfluentTRS() throws IOException {
		String synth = file("peak.syn", "(FUN a 0 b 0 c 0)\n(FORMULA ~ CR)\n(RULES 0 2)");
		assertEquals(0, run("-s", synth), err);
		// Lines containing " -> " are taken as the found rules and fed back as a TRS, which must
		// then be non-confluent.
		List<String> rules = out.lines().filter(l -> l.contains(" -> ")).collect(Collectors.toList());
		assertTrue(!rules.isEmpty(), out);
		String found = file("found.trs", "(FUN a 0 b 0 c 0)\n(RULES " + String.join(" ", rules) + ")");
		assertAnswer("NO", found, "CR");
	}
	
	@Test
	void synthesisSearchesEveryTupleAndEnds() throws IOException {
		// TRS 1 must be back at its first candidate, a -> a, once TRS 0 moves on to a -> b
		String two = file("two.syn", "(FUN a 0 b 0)\n(FORMULA exists x y . x ->_0 y & x ->_1 x & ~ x = y)\n(RULES 1)");
		assertEquals(0, run("-s", two), err);
		assertTrue(out.contains("TRS 0:\na -> b\n\nTRS 1:\na -> a"), out);
		String opt = file("opt.syn", "(SIG_GEN (0 1)*)\n(FORMULA ~ CR)\n(RULES 0 2)\n(OPT)");
		String trailing = file("trailing.syn", "(FUN a 0 b 0 c 0)\n(FORMULA ~ CR)\n(RULES 0 2) trailing");
		for (String synth : new String[] {opt, trailing}) {
			// A signature generator with OPT, and text after the last block, must each still end
			// within 60 seconds and print a TRS.
			assertTimeoutPreemptively(Duration.ofSeconds(60), () -> assertEquals(0, run("-s", synth), err));
			assertTrue(out.contains("TRS:\n"), out);
		}
	}
	
	@Test
	void errorsGiveOneLineAndStatusOne() throws IOException {
		String peak = file("peak.trs", "(RULES a -> b a -> c)");
		// A missing file, a truncated formula, a non-linear rule and an index beyond the single
		// TRS each fail with one line.
		assertError(dir.resolve("missing.trs").toString(), "CR");
		assertError(peak, "exists x . x ->");
		assertError(file("nonlinear.trs", "(VAR x)\n(RULES f(x, x) -> a)"), "CR");
		assertError(peak, "exists x y . x ->_1 y");
		// A formula without its FILE, or the reverse, is too few positional arguments, so the
		// usage text is printed.
		assertEquals(1, run(peak));
		assertTrue(err.startsWith("usage"), err);
	}
	
}
