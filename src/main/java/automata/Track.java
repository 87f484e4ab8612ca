package automata;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import main.Pair;

/**
 * Remembers, for pairs of states, what the intersection check of a GTT found out so far.
 */
public class Track {
	
	public static enum Status {NEW, VISITED, COMMON, NO_COMMON};
	
	private final Map<Pair<State, State>, Status> status = new HashMap<>();
	
	public Status getStatus(State sa, State sb) {
		Status s = status.get(new Pair<>(sa, sb));
		return s == null ? Status.NEW : s;
	}
	
	public void addStatePair(State sa, State sb) {
		status.put(new Pair<>(sa, sb), Status.VISITED);
	}
	
	public void setCommon(State sa, State sb) {
		status.put(new Pair<>(sa, sb), Status.COMMON);
	}
	
	public void setNoCommon(State sa, State sb) {
		status.put(new Pair<>(sa, sb), Status.NO_COMMON);
	}
	
	/**
	 * Languages only grow between checks, so only a common term stays known.
	 */
	public void filterCommon() {
		for (Iterator<Status> it = status.values().iterator(); it.hasNext();) {
			if (it.next() != Status.COMMON)
				it.remove();
		}
	}
}
