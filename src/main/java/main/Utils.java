/*
 * Static helpers that build function symbols, sorts and lists of TRS objects, and infer a most
 * general sort for each symbol of a signature. getMostGeneralMap drives the inference: it takes
 * initial equivalence classes of atom types from the signature and lets refineEquivClasses and
 * refineClassesTerms merge classes wherever a rule side or subterm has a sort that differs from
 * the one expected at its position. getMostGeneralSort then rebuilds each symbol's sort from the
 * merged classes. The class list is shared and changed in place by mergeClasses, so all merging
 * must finish before sorts are rebuilt.
 */
package main;

import funs.FunSymbol;
import funs.Signature;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import sorts.AtomType;
import sorts.FunType;
import sorts.NeutralType;
import sorts.Sort;

import trss.FunTerm;
import trss.Rule;
import trss.TRS;
import trss.Term;

// various tool methods
public class Utils {
	
	// count from start to end
	public static List<Integer> countTo(int end, int start) {
		List<Integer> list = new LinkedList<Integer>();
		// Both ends are inclusive, e.g. countTo(3, 1) gives [1, 2, 3]; if start exceeds end the
		// list is empty.
		for (int i = start; i <= end; i++) {
			list.add(i);
		}
		return list;
	}
	
	// gets maximal arity of function symbols in array
	public static int getMaxArity(FunSymbol[] array) {
		// Starting at 0 means an empty array yields 0.
		int max = 0;
		for (FunSymbol f : array) {
			int arity = f.getArity();
			if (arity > max) {
				max = arity;
			}
		}
		return max;
	}
	
	// gives function symbol with specified arity and name
	// same arity and same number always has same function symbol
	public static FunSymbol getFunSymbol(int arity, int number) {
		String name;
		switch(arity) {
			case 0 :
				name = "c";
				break;
			case 1 :
				name = "g";
				break;
			case 2 : 
				name = "f";
				break;
			default :
				name = "h";
				break;
		}
		// The number follows the arity prefix, e.g. arity 2 and number 3 give f3, and arity 5 and
		// number 0 give h0; each call builds a new FunSymbol.
		name += number;
		return new FunSymbol(name, arity);
	}
	
	public static TRS getUnionTRS(List<TRS> trss) {
		TRS unionTRS = new TRS();
		// Rules from every system are added into one fresh TRS in list order.
		for (TRS trs : trss) {
			unionTRS.addRules(trs.getRules());
		}
		return unionTRS;
	}
	
	public static List<TRS> getTRSList(TRS trs) {
		List<TRS> list = new LinkedList<TRS>();
		list.add(trs);
		return list;
	}
	
	public static String printTRSs(List<TRS> list) {
		// A single system prints without a header; otherwise each gets a header numbered from 0.
		if (list.size() == 1) {
			return list.get(0).toString();
		}
		StringBuilder buff = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			buff.append("TRS " + i + ":\n" + list.get(i));
			if (i+1 < list.size()) {
				buff.append('\n');
			}
		}
		return buff.toString();
	}
	
	public static Sort getSort(int arity) {
		NeutralType anyType = NeutralType.getType();
		// Arity 0 gives the neutral type itself; arity n gives a function type with n neutral
		// arguments and a neutral result.
		if (arity == 0) {
			return anyType;
		}
		else {
			Sort[] argSorts = new Sort[arity];
			Arrays.fill(argSorts, anyType);
			return new FunType(anyType, argSorts);
		}
	}
	
	public static boolean isSimple(TRS trs, Signature sig) {
		if (trs.isGround()) {
			return true;
		}
		if (sig.atMostUnary() && sig.isOneSorted()) {
			return true;
		}
		return false;
	}
	
	// merges the equivalence classes containing the two given sorts
	private static void mergeClasses(Sort sort1, Sort sort2, List<Set<AtomType>> equivClasses) {
		Set<AtomType> merged = null;
		Iterator<Set<AtomType>> classIt = equivClasses.iterator();
		while (classIt.hasNext()) {
			Set<AtomType> atomSet = classIt.next();
			boolean contains1 = atomSet.contains(sort1);
			boolean contains2 = atomSet.contains(sort2);
			if (contains1 && contains2) {
				break;
			}
			// The first class holding either sort is removed and copied; the next such class
			// absorbs that copy. Example: merging a and b in {a},{b},{c} leaves {a,b},{c}.
			if (contains1 || contains2) {
				if (merged != null) {
					atomSet.addAll(merged);
					break;
				}
				else {
					merged = new HashSet<AtomType>();
					merged.addAll(atomSet);
					classIt.remove();
				}
			}
		}
	}
	
	// walks through the queued terms and merges classes where a term's sort differs from its expected sort
	private static void refineClassesTerms(Queue<Term> terms, Queue<Sort> sorts, Map<String, AtomType[]> sortMap, List<Set<AtomType>> equivClasses) {
		// Terms and expected sorts sit at matching queue positions; the loop stops once one class
		// remains, as no merge can then change anything.
		while (!terms.isEmpty() && equivClasses.size() > 1) {
			Term term = terms.poll();
			Sort sort = sorts.poll();
			// Variables are skipped and their subterms are not walked.
			if (!term.isVariable()) {
				FunTerm funTerm = (FunTerm) term;
				// compute sort of this term
				Sort termSort = term.getSortSimpleSig(sortMap);
				if (!termSort.equals(sort)) {
					mergeClasses(sort, termSort, equivClasses);
				}
				// Arguments and their expected sorts are queued together to keep both queues
				// aligned.
				terms.addAll(Arrays.asList(funTerm.getArgs()));
				sorts.addAll(funTerm.getArgSortsSimpleSig(sortMap));
			}
		}
	}
	
	// refines equivalence classes over the atom types of a signature
	private static void refineEquivClasses(TRS trs, Map<String, AtomType[]> sortMap, List<Set<AtomType>> equivClasses) {
		Queue<Term> terms = new LinkedList<Term>();
		Queue<Sort> sorts = new LinkedList<Sort>();
		for (Rule rule : trs.getRules()) {
			Term lhs = rule.getLhs();
			Term rhs = rule.getRhs();
			
			Sort lhsSort = lhs.getSortSimpleSig(sortMap);
			Sort rhsSort = rhs.getSortSimpleSig(sortMap);
			// Sides merge only when neither is a variable, but both are queued so their subterms
			// are still checked.
			if (!lhs.isVariable() && !rhs.isVariable()) {
				mergeClasses(lhsSort, rhsSort, equivClasses);
			}
			
			terms.add(lhs);
			terms.add(rhs);
			sorts.add(lhsSort);
			sorts.add(rhsSort);
		}
		refineClassesTerms(terms, sorts, sortMap, equivClasses);
	}
	
	// builds a sort from atom types; the last one is the result type
	private static Sort getMostGeneralSort(AtomType[] atomTypes, List<Set<AtomType>> equivClasses) {
		// One atom type is a constant's sort; otherwise the last entry is the result, e.g. [a, b,
		// c] gives a function from (a, b) to c, each mapped through its class.
		if (atomTypes.length == 1) {
			return atomTypes[0].getMostGeneralSort(equivClasses);
		}
		else {
			AtomType[] argTypes = new AtomType[atomTypes.length - 1];
			int i;
			for (i = 0; i < argTypes.length; i++) {
				argTypes[i] = atomTypes[i].getMostGeneralSort(equivClasses);
			}
			// After the loop i equals argTypes.length, so this reads the last atom type.
			AtomType resultType = atomTypes[i].getMostGeneralSort(equivClasses);
			return new FunType(resultType, argTypes);
		}
	}
	
	public static Map<String, Sort> getMostGeneralMap(Signature sig, TRS trs) {
		Pair<List<Set<AtomType>>, Map<String, AtomType[]>> equivs = sig.getInitialEquivs();
		List<Set<AtomType>> equivClasses = equivs.getFirst();
		Map<String, AtomType[]> equivMap = equivs.getSecond();
		// Refinement must run first, since it merges the classes in place before any sort is
		// built.
		refineEquivClasses(trs, equivMap, equivClasses);
		
		Map<String, Sort> typeMap = new HashMap<String, Sort>();
		for (Map.Entry<String, AtomType[]> entry : equivMap.entrySet()) {
			typeMap.put(entry.getKey(), getMostGeneralSort(entry.getValue(), equivClasses));
		}
		return typeMap;
	}
	
	public static List<TRS> getCorrespondingTRSs(List<TRS> trss, Signature sig) {
		List<TRS> corrTrss = new LinkedList<TRS>();
		for (TRS trs : trss) {
			// One corresponding TRS per input system, kept in the same order.
			corrTrss.add(trs.getCorrespTRS(sig));
		}
		return corrTrss;
	}
	
}
