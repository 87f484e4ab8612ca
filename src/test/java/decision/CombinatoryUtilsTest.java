/*
 * Steps getNextSorted through every sorted 3-element choice from 0 to 5, with and without
 * repetition, checking order, uniqueness and count. It also checks the lists from generateNCombis,
 * generateCombisSum and generateCombinations on small inputs.
 */
package decision;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import main.Pair;
import main.Utils;

import org.junit.jupiter.api.Test;

/**
 * The enumerations that the synthesis and the automata constructions rest on.
 */
public class CombinatoryUtilsTest {
	
	// from [0..k-1] with cMin = k-1, as the synthesis starts, every k-subset of [0, max] comes once
	@Test
	public void nextSortedGivesEverySubsetOnce() {
		for (boolean repeat : new boolean[] {false, true}) {
			Set<List<Integer>> seen = new HashSet<>();
			// With repetition the walk starts at [0, 0, 0] with cMin 0; without it, at countTo(2,
			// 0) with cMin 2.
			List<Integer> combi = repeat ? List.of(0, 0, 0) : Utils.countTo(2, 0);
			int cMin = repeat ? 0 : 2;
			while (combi != null) {
				assertEquals(true, seen.add(combi), "twice: " + combi);
				for (int i = 1; i < combi.size(); i++)
					assertEquals(true, repeat ? combi.get(i - 1) <= combi.get(i) : combi.get(i - 1) < combi.get(i), "" + combi);
				// The second part of the result is the cMin for the next call, and null ends the
				// walk.
				Pair<List<Integer>, Integer> next = CombinatoryUtils.getNextSorted(combi, 5, cMin, repeat);
				combi = next == null ? null : next.getFirst();
				cMin = next == null ? cMin : next.getSecond();
			}
			// 6 choose 3 without repetition, (6+2) choose 3 with
			assertEquals(repeat ? 56 : 20, seen.size());
		}
	}
	
	@Test
	public void tuplesAndSums() {
		// Length 0 gives one empty tuple; length 2 over two symbols gives 2 × 2 = 4 tuples, the
		// last position changing fastest.
		assertEquals(List.of(List.of()), CombinatoryUtils.generateNCombis(List.of("a", "b"), 0));
		assertEquals(List.of(List.of("a", "a"), List.of("a", "b"), List.of("b", "a"), List.of("b", "b")), CombinatoryUtils.generateNCombis(List.of("a", "b"), 2));
		// The ways to write 4 as two positive parts, in order (1, 3), (2, 2), (3, 1); for 2 only
		// (1, 1).
		assertEquals(List.of(List.of(1, 3), List.of(2, 2), List.of(3, 1)), CombinatoryUtils.generateCombisSum(2, 4));
		assertEquals(List.of(List.of(1, 1)), CombinatoryUtils.generateCombisSum(2, 2));
		assertEquals(List.of(List.of(1, "x"), List.of(2, "x")), CombinatoryUtils.generateCombinations(List.of(List.<Object>of(1, 2), List.<Object>of("x"))));
	}
	
}
