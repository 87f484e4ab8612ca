/*
 * Holds two values: the first is fixed at construction, the second replaceable through setSecond.
 * equals and hashCode combine both, with null allowed in either place.
 */
package main;

/**
 * A mutable pair; equality and hashing use both parts, so pairs serve as map keys.
 */
public class Pair<A, B> {
	
	private final A first;
	private B second;
	
	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}
	
	public A getFirst() {
		return first;
	}
	
	public B getSecond() {
		return second;
	}
	
	/**
	 * The hash code depends on second, so a pair must not be changed while it is stored as a hash
	 * key.
	 */
	public void setSecond(B second) {
		this.second = second;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((first == null) ? 0 : first.hashCode());
		result = prime * result + ((second == null) ? 0 : second.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Comparing classes means that an instance of a subclass never equals a plain Pair.
		if (obj == null || getClass() != obj.getClass())
			return false;
		Pair<?, ?> other = (Pair<?, ?>) obj;
		if (first == null ? other.first != null : !first.equals(other.first))
			return false;
		return second == null ? other.second == null : second.equals(other.second);
	}
	
	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
	
}
