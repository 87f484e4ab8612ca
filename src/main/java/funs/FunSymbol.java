/*
 * Represents a named function symbol whose arity comes from its sort, with ordering, equality and
 * hashing built from name and sort; sorted signatures rely on this ordering.
 */
package funs;

import java.util.Set;

import main.Utils;

import sorts.Sort;

public class FunSymbol implements Comparable<FunSymbol> {

	private final String name;
	private Sort sort;
	
	public FunSymbol(String name, Sort sort) {
		this.name = name;
		this.sort = sort;
	}

	public FunSymbol(String name, int arity) {
		// The sort is obtained from Utils.getSort for the given arity.
		this(name, Utils.getSort(arity));
	}

	public boolean isBottom() {
		return false;
	}

	public Sort getSort() {
		return sort;
	}

	public void setSort(Sort sort) {
		this.sort = sort;
	}
	
	public Set<Sort> getBasicSorts() {
		return sort.getBasicSorts();
	}

	public int getArity() {
		return sort.getArity();
	}

	public String getName() {
		return name;
	}

	@Override
	public int compareTo(FunSymbol o) {
		int cmp = Integer.valueOf(getArity()).compareTo(o.getArity());
		if (cmp == 0)
			cmp = Integer.valueOf(name.length()).compareTo(o.name.length());
		if (cmp == 0)
			cmp = name.compareTo(o.name);
		if (cmp == 0)
			cmp = sort.toString().compareTo(o.sort.toString());
		return cmp;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((sort == null) ? 0 : sort.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FunSymbol other = (FunSymbol) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (sort == null) {
			if (other.sort != null)
				return false;
		} else if (!sort.equals(other.sort))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	protected FunSymbol clone() {
		return new FunSymbol(name, sort);
	}
	
}
