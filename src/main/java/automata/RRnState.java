package automata;

/**
 * State of an RR_n automaton. Equality and hashing use the id and the finality, so a state and
 * its complement are different states.
 */
public class RRnState {
	private final int id;
	private final boolean isFinal;
	
	public RRnState(int id, boolean isFinal) {
		this.id = id;
		this.isFinal = isFinal;
	}
	
	public int getId() {
		return id;
	}
	
	public boolean isFinal() {
		return isFinal;
	}
	
	public RRnState getComplement() {
		return new RRnState(id, !isFinal);
	}
	
	public RRnState getNonFinal() {
		return new RRnState(id, false);
	}
	
	public RRnState getRenamed(int offset) {
		return new RRnState(id + offset, isFinal);
	}
	
	@Override
	public int hashCode() {
		return 2 * id + (isFinal ? 1 : 0);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		RRnState other = (RRnState) obj;
		return id == other.id && isFinal == other.isFinal;
	}
	
	@Override
	public String toString() {
		return (isFinal ? "F" : "q") + id;
	}
}
