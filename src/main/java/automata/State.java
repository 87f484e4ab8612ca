package automata;

/**
 * State of a tree automaton of a GTT. Equality and hashing use only the id.
 */
public class State {
	private final int id;
	
	public State(int id) {
		this.id = id;
	}
	
	public boolean isBottomState() { return false; }
	
	@Override
	public int hashCode() {
		return id;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof State))
			return false;
		return id == ((State) obj).id;
	}
	
	@Override
	public String toString() {
		return "" + id;
	}
}
