package decision;

import java.util.ArrayList;
import java.util.List;

/**
 * Numbers the term variables of formulas. Every call gives a fresh number, also for a name seen
 * before; decisions run in parallel, so access is synchronized.
 */
public class TermVarMap {
	
	private static final List<String> names = new ArrayList<String>();
	
	public static synchronized int addMapping(String name) {
		names.add(name);
		return names.size() - 1;
	}
	
	public static synchronized String getName(int var) {
		return names.get(var);
	}
	
}
