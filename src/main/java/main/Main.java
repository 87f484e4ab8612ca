package main;

// SKELETON, being written
public class Main {
	public static OS getOS() { return OS.LINUX; }
	public static Pair<Integer, Integer> getNRules(String s) { return null; }
}
