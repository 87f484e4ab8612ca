/*
 * Parses command line options into the global settings of Config and Printing, then either decides
 * one formula against the TRSs read from a file or runs a synthesis that a file describes. It
 * prints the answer and turns each caught failure into exit status 1 with a one-line message. run
 * first resets the style, witnesses and sorts to their defaults, so repeated calls in one JVM
 * start alike. Options must precede the positional arguments. Printing's output target is chosen
 * before any work starts. Its file and Config are released in run's finally block on both success
 * and caught failure.
 */
package main;

import decision.Decision;
import decision.UnsupportedTRSException;

import formulas.Formula;

import funs.Signature;

import java.io.IOException;
import java.math.BigInteger;
import java.util.List;
import java.util.NoSuchElementException;

import parser.FormulaParser;
import parser.Parser;

import trss.TRS;

// command line entry: decides a formula for the TRSs of a file, or synthesizes TRSs
public class Main {
	
	private static final String USAGE =
			"usage: java -jar trs-decide.jar [options] FILE FORMULA   decide FORMULA for the TRSs in FILE\n"
			+ "       java -jar trs-decide.jar [options] -s FILE        synthesize TRSs as FILE describes\n"
			+ "options: -w witnesses   -ns no sort attachment\n"
			+ "         -m medium, -f full, -l latex, -c comp, -o OUT html into OUT";
	
	public static void main(String[] args) {
		System.exit(run(args));
	}
	
	// runs the tool on the command line arguments and gives the exit status
	public static int run(String[] args) {
		// Defaults are reset here, not left to static state, so a second call of run does not
		// inherit the options of the first.
		Printing.setStyle(Printing.Style.PURE);
		Config.deactivateWitnesses();
		Config.activateSorts();
		boolean synth = false;
		String out = null;
		int i = 0;
		// Scanning stops at the first argument not starting with "-", leaving i at the first
		// positional argument; an unknown option ends the run with usage.
		for (; i < args.length && args[i].startsWith("-"); i++) {
			switch (args[i]) {
				case "-w": Config.activateWitnesses(); break;
				case "-ns": Config.deactivateSorts(); break;
				case "-s": synth = true; break;
				case "-m": Printing.setStyle(Printing.Style.MEDIUM); break;
				case "-f": Printing.setStyle(Printing.Style.FULL); break;
				case "-l": Printing.setStyle(Printing.Style.LATEX); break;
				case "-c": Printing.setStyle(Printing.Style.COMP); break;
				case "-o":
					// -o takes the following argument as the HTML output path; when -o is last
					// there is no path, so usage is printed.
					if (++i == args.length) {
						return usage();
					}
					out = args[i];
					break;
				default: return usage();
			}
		}
		// Deciding needs FILE and FORMULA, synthesis only FILE; for example "-w peak.trs CR"
		// leaves i = 1 and two arguments after it.
		if (args.length - i != (synth ? 1 : 2)) {
			return usage();
		}
		try {
			// An HTML file takes precedence: with both -c and -o, no buffer is set up.
			if (out != null) {
				Printing.setFileWriterHTML(out);
			}
			else if (Printing.getStyle() == Printing.Style.COMP) {
				Printing.setupBuffer();
			}
			String answer = synth ? synthesize(args[i]) : decide(args[i], args[i + 1]);
			// In COMP style the answer goes straight to System.out, followed by the buffered
			// output; in every other style it goes through Printing, ahead of any witnesses.
			boolean comp = Printing.getStyle() == Printing.Style.COMP;
			if (!comp) {
				Printing.writeOut(answer);
			}
			if (Config.needsWitnesses()) {
				Printing.writeWitnessBufferString();
			}
			if (comp) {
				System.out.print(answer + "\n" + Printing.getBufferString());
			}
			return 0;
		}
		catch (IOException e) {
			return error("cannot open " + e.getMessage());
		}
		catch (UnsupportedTRSException e) {
			return error("a variable occurs twice in a rule; only linear, variable-separated rules are supported");
		}
		catch (InterruptedException e) {
			return error("interrupted");
		}
		catch (RuntimeException e) {
			// Some runtime exceptions carry no message, so their toString, which names the
			// exception class, is shown instead.
			return error(e.getMessage() == null ? e.toString() : e.getMessage());
		}
		finally {
			Printing.closeFile();
			Config.shutdown();
		}
	}
	
	// decides the formula for the TRSs of the file and gives YES or NO
	private static String decide(String file, String formulaText) throws IOException, UnsupportedTRSException, InterruptedException {
		Parser parser = new Parser();
		// getTRSs and getSignature read what parseTestFile stored, so it must run first.
		parser.parseTestFile(file);
		List<TRS> trss = parser.getTRSs();
		// The whole text must be one formula (inParenth false); it is normalized before printing,
		// so the normalized form is what the output shows.
		Formula formula = new FormulaParser().parseFormulaHelper(formulaText, false).getFirst().normalize();
		if (Printing.printingPossible()) {
			Printing.writeOut(Utils.printTRSs(trss) + Printing.getLine());
			Printing.writeOut("formula: " + formula + Printing.getLine());
		}
		boolean holds = new Decision(formula, trss, parser.getSignature(), null, BigInteger.ZERO).decide();
		if (Printing.printingPossible()) {
			Printing.writeOut(Printing.getLine());
		}
		return holds ? "YES" : "NO";
	}
	
	// synthesizes TRSs and gives the signature and the TRSs found
	private static String synthesize(String file) throws IOException, InterruptedException {
		// The style is saved so that the finally block restores it even when parsing or synthesis
		// throws.
		Printing.Style style = Printing.getStyle();
		Pair<List<TRS>, Signature> result;
		try {
			result = new Parser().parseSynthFile(file).synthesize();
		}
		catch (NoSuchElementException e) {
			// A NoSuchElementException becomes the answer text itself, so run prints it and still
			// returns 0.
			return e.getMessage();
		}
		finally {
			// the synthesis switches the style to NOTHING
			Printing.setStyle(style);
		}
		return "signature:\n" + result.getSecond() + "TRS:\n" + Utils.printTRSs(result.getFirst()).stripTrailing();
	}
	
	private static int usage() {
		System.err.println(USAGE);
		return 1;
	}
	
	private static int error(String message) {
		// Newlines are replaced so that every error occupies exactly one line on stderr.
		System.err.println("error: " + message.replace('\n', ' '));
		return 1;
	}
	
	// the operating system this runs on
	public static OS getOS() {
		// A missing os.name becomes "", and any name not starting with windows or mac, ""
		// included, yields LINUX.
		String name = System.getProperty("os.name", "").toLowerCase();
		if (name.startsWith("windows")) {
			return OS.WINDOWS;
		}
		return name.startsWith("mac") ? OS.MAC : OS.LINUX;
	}
	
	// the rule bounds of a synthesis block (RULES m n), where (RULES n) means exactly n rules
	public static Pair<Integer, Integer> getNRules(String s) {
		// For example " 0 2 " splits into ["0", "2"] giving (0, 2), and "3" gives (3, 3); ""
		// splits into [""], whose parseInt fails.
		String[] bounds = s.trim().split("\\s+");
		try {
			if (bounds.length == 1) {
				int n = Integer.parseInt(bounds[0]);
				return new Pair<Integer, Integer>(n, n);
			}
			if (bounds.length == 2) {
				return new Pair<Integer, Integer>(Integer.parseInt(bounds[0]), Integer.parseInt(bounds[1]));
			}
		}
		catch (NumberFormatException e) {
		}
		// Reached for three or more parts and for any part that is not an int.
		throw new RuntimeException("(RULES " + s.trim() + ") needs one or two numbers");
	}
	
}
