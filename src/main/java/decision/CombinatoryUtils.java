package decision;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import main.Pair;

// combinatorial helpers for the automata constructions and the synthesis
public class CombinatoryUtils {
	
	// all n-tuples of elements of the list, with repetition; n = 0 gives one empty tuple
	public static <T> List<ArrayList<T>> generateNCombis(List<T> list, int n) {
		return getProduct(Collections.nCopies(n, list));
	}
	
	// the Cartesian product of the lists, one element of each list per combination
	public static <T> List<List<T>> generateCombinations(List<List<T>> lists) {
		return new LinkedList<List<T>>(getProduct(lists));
	}
	
	private static <T> List<ArrayList<T>> getProduct(List<List<T>> lists) {
		List<ArrayList<T>> result = new LinkedList<ArrayList<T>>();
		result.add(new ArrayList<T>(lists.size()));
		for (List<T> list : lists) {
			List<ArrayList<T>> longer = new LinkedList<ArrayList<T>>();
			for (ArrayList<T> prefix : result) {
				for (T t : list) {
					ArrayList<T> combi = new ArrayList<T>(prefix);
					combi.add(t);
					longer.add(combi);
				}
			}
			result = longer;
		}
		return result;
	}
	
	// every list of arity positive numbers that sum up to sum, e.g. (2, 3) gives [1, 2] and [2, 1]
	public static List<List<Integer>> generateCombisSum(int arity, int sum) {
		List<List<Integer>> result = new LinkedList<List<Integer>>();
		if (arity == 0) {
			if (sum == 0) {
				result.add(new ArrayList<Integer>());
			}
			return result;
		}
		for (int first = 1; first <= sum - arity + 1; first++) {
			for (List<Integer> rest : generateCombisSum(arity - 1, sum - first)) {
				rest.add(0, first);
				result.add(rest);
			}
		}
		return result;
	}
	
	/**
	 * Successor of an increasing index list within [0, max] in colex order, paired with its
	 * largest entry cMin: the entries below cMin advance first, then cMin grows and they start
	 * again from 0, 1, ... With repeat, equal neighbours are allowed and they start from 0. Gives
	 * null after the last list.
	 */
	public static Pair<List<Integer>, Integer> getNextSorted(List<Integer> combi, int max, int cMin, boolean repeat) {
		List<Integer> next = new ArrayList<Integer>(combi);
		int last = next.size() - 1;
		for (int i = 0; i < last; i++) {
			int bound = repeat ? next.get(i + 1) : next.get(i + 1) - 1;
			if (next.get(i) < bound) {
				next.set(i, next.get(i) + 1);
				resetBelow(next, i, repeat);
				return new Pair<List<Integer>, Integer>(next, cMin);
			}
		}
		if (cMin >= max) {
			return null;
		}
		next.set(last, cMin + 1);
		resetBelow(next, last, repeat);
		return new Pair<List<Integer>, Integer>(next, cMin + 1);
	}
	
	private static void resetBelow(List<Integer> combi, int pos, boolean repeat) {
		for (int j = 0; j < pos; j++) {
			combi.set(j, repeat ? 0 : j);
		}
	}
	
}
