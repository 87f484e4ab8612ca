package automata;

/**
 * Thrown when no tuple of terms can be read off an RR_n automaton.
 */
public class WitnessGenerationException extends Exception {
	private static final long serialVersionUID = 1L;

	public WitnessGenerationException() {
		super();
	}
}
