/*
 * Holds function symbols kept sorted by arity, then by name, and offers lookups by name, growth
 * and derived views: prefixes, extensions with variable symbols, initial atom type classes and a
 * most general variant. Lookups create unknown symbols only while no symbol is sorted. Derived
 * signatures use clones or fresh sets, so the receiver stays unchanged.
 */
package funs;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import main.Pair;
import main.Utils;

import sorts.AtomType;
import sorts.Sort;

import trss.TRS;

public class Signature {

	private final SortedSet<FunSymbol> funs;
	/**
	 * Set only through the constructor; marks a result of getMostGeneralSig.
	 */
	private final boolean mostGeneral;

	public Signature(SortedSet<FunSymbol> funs) {
		this.funs = funs;
		this.mostGeneral = false;
	}

	public Signature(SortedSet<FunSymbol> funs, boolean mostGeneral) {
		this.funs = funs;
		this.mostGeneral = mostGeneral;
	}

	public Signature(Collection<FunSymbol> funs) {
		this.funs = new TreeSet<FunSymbol>();
		this.funs.addAll(funs);
		this.mostGeneral = false;
	}

	public Signature() {
		this(new TreeSet<FunSymbol>());
	}
	
	public void addFun(FunSymbol f) {
		// Names must be unique. A matching name with the identical Sort object is ignored, and any
		// other sort for that name throws; the check is by reference, so an equal but distinct
		// sort object also throws.
		for (FunSymbol g : funs)
			if (g.getName().equals(f.getName())) {
				if (g.getSort() == f.getSort())
					return;
				throw new RuntimeException("Inconsistent usage of sorts!");
			}
		funs.add(f);
	}
	
	public void addFuns(Collection<FunSymbol> fs) {
		for (FunSymbol f : fs)
			addFun(f);
	}

	public FunSymbol tryGetConstant(String name) {
		boolean isSorted = false;
		for (FunSymbol f : funs) {
			if (f.getName().equals(name))
				return f;
			if (f.getSort().isSorted())
				isSorted = true;
		}
		// If any symbol is sorted, an unknown name yields null; for an empty or unsorted signature
		// a constant is created and stored.
		if (isSorted)
			return null;
		FunSymbol f = new FunSymbol(name, 0);
		funs.add(f);
		return f;
	}

	public FunSymbol getFun(String name) {
		for (FunSymbol f : funs)
			if (f.getName().equals(name))
				return f;
		throw new RuntimeException("Could not find function symbol \"" + name + "\" in signature!");
	}

	public FunSymbol getSortedFunForced(String name, int arity) {
		boolean isSorted = false;
		for (FunSymbol f : funs) {
			// An existing symbol is returned even if its arity differs from the requested one.
			if (f.getName().equals(name))
				return f;
			if (f.getSort().isSorted())
				isSorted = true;
		}
		if (isSorted)
			throw new RuntimeException("Sort attachment for signature is not complete (missing definition for \"" + name + "\")!");
		FunSymbol f = new FunSymbol(name, arity);
		funs.add(f);
		return f;
	}

	public boolean onlyConstants() {
		// The ordering puts the highest arity last, so checking funs.last() suffices; an empty
		// signature counts as constant-only.
		return funs.isEmpty() || funs.last().getArity() == 0;
	}

	public boolean atMostUnary() {
		return funs.isEmpty() || funs.last().getArity() <= 1;
	}
	
	public Signature getExtended(TRS trs) {
		Set<Sort> vs = trs.getVarSorts();
		Signature clone = this.clone(); 
		for (Sort s : vs)
			clone.addFun(new FunSymbol("$" + s, s));
		return clone;
	}

	public Signature getExtendedUNC(TRS trs) {
		Set<Sort> vs = trs.getVarSorts();
		Signature clone = this.clone(); 
		for (Sort s : vs) {
			clone.addFun(new FunSymbol("$" + s, s));
			clone.addFun(new FunSymbol("%" + s, s));
		}
		return clone;
	}
	
	public Set<Sort> getBasicSorts() {
		Set<Sort> bs = new HashSet<Sort>();
		for (FunSymbol f : funs)
			bs.addAll(f.getBasicSorts());
		return bs;
	}
	
	public boolean isSorted() {
		for (FunSymbol f : funs)
			if (f.getSort().isSorted())
				return true;
		return false;
	}
	
	public boolean isOneSorted() {
		return getBasicSorts().size() == 1;
	}
	
	public SortedSet<FunSymbol> getFuns() {
		return funs;
	}

	public Signature getSubSig(int n) {
		SortedSet<FunSymbol> s = new TreeSet<FunSymbol>();
		Iterator<FunSymbol> it = funs.iterator();
		// Takes the first n symbols in sort order; an n at or above the size gives all of them.
		for (int i = 0; it.hasNext() && i < n; i++)
			s.add(it.next());
		return new Signature(s);
	}

	public Pair<List<Set<AtomType>>, Map<String, AtomType[]>> getInitialEquivs() {
		List<Set<AtomType>> equivClasses = new LinkedList<Set<AtomType>>();
		Map<String, AtomType[]> equivMap = new HashMap<String, AtomType[]>();
		int count = 0;
		// A symbol of arity a gets a+1 fresh atom types from a running counter: arguments at 0 to
		// a-1 and the result at a, each in its own singleton class. For example, for c and then a
		// binary f, c gets [0] and f gets [1, 2, 3].
		for (FunSymbol fun : funs) {
			int arity = fun.getArity();
			AtomType[] atoms = new AtomType[arity + 1];
			for (int j = 0; j < arity; j++) {
				atoms[j] = new AtomType("" + count++);
				Set<AtomType> atomClass = new HashSet<AtomType>();
				atomClass.add(atoms[j]);
				equivClasses.add(atomClass);
			}
			atoms[arity] = new AtomType("" + count++);
			Set<AtomType> atomClass = new HashSet<AtomType>();
			atomClass.add(atoms[arity]);
			equivClasses.add(atomClass);
			equivMap.put(fun.getName(), atoms);
		}
		return new Pair<List<Set<AtomType>>, Map<String, AtomType[]>>(equivClasses, equivMap);
	}
	
	public Signature getMostGeneralSig(TRS trs) {
		// Repeated calls on a most general signature return the same object.
		if (mostGeneral)
			return this;
		Map<String, Sort> map = Utils.getMostGeneralMap(this, trs);
		SortedSet<FunSymbol> copy = new TreeSet<FunSymbol>();
		for (FunSymbol funSymbol : funs)
			copy.add(new FunSymbol(funSymbol.getName(), map.get(funSymbol.getName())));
		return new Signature(copy, true);
	}
	
	public boolean isMostGeneral() {
		return mostGeneral;
	}
	
	public FunSymbol getLastFun() {
		return funs.last();
	}

	public int size() {
		return funs.size();
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the symbols count, not the mostGeneral flag.
		result = prime * result + ((funs == null) ? 0 : funs.hashCode());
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
		Signature other = (Signature) obj;
		if (funs == null) {
			if (other.funs != null)
				return false;
		} else if (!funs.equals(other.funs))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (isSorted()) {
			for (FunSymbol f : funs)
				sb.append(f + ": " + f.getSort() + "\n");
		}
		else
			for (FunSymbol f : funs) {
				sb.append(f + ": ");
				switch (f.getArity()) {
					case 0: sb.append("constant\n"); break;
					case 1: sb.append("unary\n"); break;
					case 2: sb.append("binary\n"); break;
					case 3: sb.append("ternary\n"); break;
					default: sb.append(f.getArity() + "-ary\n"); break;
				}
			}
		return sb.toString();
	}

	@Override
	public Signature clone() {
		// Symbols are copied but share their Sort objects. The copy goes through the Collection
		// constructor, so it is never flagged as most general.
		Set<FunSymbol> newSet = new HashSet<FunSymbol>();
		for (FunSymbol f : funs)
			newSet.add(f.clone());
		return new Signature(newSet);
	}
	
}
