package parser;

import decision.TermVarMap;

import formulas.And;
import formulas.BinaryRelation;
import formulas.CrAll;
import formulas.Exists;
import formulas.Formula;
import formulas.Not;
import formulas.Or;
import formulas.RelationType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import main.Pair;

/**
 * Reads a first-order formula over the rewrite relations of TRSs, e.g.
 * "forall x y . x ->* y => x join y". Tokens are separated by blanks; "(" and ")" are tokens even
 * when glued to others. Precedence from weakest to strongest: quantifiers (reaching as far right
 * as possible), "=>" (right-associative), "|", "&" (both left-associative), "~".
 * Every binding of a variable by a quantifier gets a fresh number from TermVarMap.
 */
public class FormulaParser {
	
	private static final Pattern TOKEN = Pattern.compile("[()]|[^\\s()]+");
	private static final Pattern VAR_NAME = Pattern.compile("[\\w']+");
	private static final Map<String, RelationType> RELATIONS = new HashMap<String, RelationType>();
	private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList("forall", "exists", "CR", "~", "(", ")", "&", "|", "=>", "."));
	
	static {
		RELATIONS.put("->", RelationType.RRel);
		RELATIONS.put("->*", RelationType.RStar);
		RELATIONS.put("->+", RelationType.RPlus);
		RELATIONS.put("->||", RelationType.RPar);
		RELATIONS.put("->e", RelationType.REps);
		RELATIONS.put("->be", RelationType.RBEps);
		RELATIONS.put("->e+", RelationType.REpsPlus);
		RELATIONS.put("->be+", RelationType.RBEpsPlus);
		RELATIONS.put("<->*", RelationType.Conv);
		RELATIONS.put("->!", RelationType.ToNF);
		RELATIONS.put("join", RelationType.Join);
		RELATIONS.put("meet", RelationType.Meet);
		RELATIONS.put("=", RelationType.Eq);
	}
	
	private List<String> tokens;
	// offset of each token in the input
	private List<Integer> starts;
	private int pos;
	// variable name -> number of its innermost binding
	private Map<String, Integer> scope;
	
	public FormulaParser() {
	}
	
	/**
	 * Parses a formula from the start of input and returns it with the unread rest. Without
	 * inParenth the whole input must be one formula and the rest is "". With inParenth the
	 * formula ends before an unmatched ")", which starts the returned rest.
	 */
	public Pair<Formula, String> parseFormulaHelper(String input, boolean inParenth) {
		tokens = new ArrayList<String>();
		starts = new ArrayList<Integer>();
		Matcher m = TOKEN.matcher(input);
		while (m.find()) {
			tokens.add(m.group());
			starts.add(m.start());
		}
		pos = 0;
		scope = new HashMap<String, Integer>();
		
		Formula formula = parseFormula();
		if (inParenth) {
			expectClosing();
			return new Pair<Formula, String>(formula, input.substring(starts.get(pos)));
		}
		if (pos < tokens.size()) {
			if (peek().equals(")"))
				throw new RuntimeException("Unmatched \")\" in formula!");
			throw new RuntimeException("Unexpected token \"" + peek() + "\" in formula!");
		}
		return new Pair<Formula, String>(formula, "");
	}
	
	// formula ::= disjunction [ '=>' formula ]; quantifiers are handled by parseUnary
	private Formula parseFormula() {
		Formula left = parseDisjunction();
		if ("=>".equals(peek())) {
			pos++;
			return new Or(new Not(left), parseFormula());
		}
		return left;
	}
	
	private Formula parseDisjunction() {
		Formula formula = parseConjunction();
		while ("|".equals(peek())) {
			pos++;
			formula = new Or(formula, parseConjunction());
		}
		return formula;
	}
	
	private Formula parseConjunction() {
		Formula formula = parseUnary();
		while ("&".equals(peek())) {
			pos++;
			formula = new And(formula, parseUnary());
		}
		return formula;
	}
	
	private Formula parseUnary() {
		String token = next();
		switch (token) {
			case "~":
				return new Not(parseUnary());
			case "(":
				Formula formula = parseFormula();
				expectClosing();
				pos++;
				return formula;
			case "CR":
				return new CrAll();
			case "forall":
			case "exists":
				return parseQuantifier(token);
			default:
				int x = lookup(token);
				String relToken = next();
				Pair<RelationType, Integer> rel = parseRelation(relToken);
				int y = lookup(next());
				return new BinaryRelation(rel.getFirst(), x, y, rel.getSecond());
		}
	}
	
	// reads "VAR+ . formula" after the quantifier; "forall" is built as "~ exists ~"
	private Formula parseQuantifier(String quantifier) {
		List<String> names = new ArrayList<String>();
		while (pos < tokens.size() && isVarName(peek()))
			names.add(tokens.get(pos++));
		if (names.isEmpty())
			throw new RuntimeException("Missing variable after \"" + quantifier + "\"" + found() + "!");
		if (!".".equals(peek()))
			throw new RuntimeException("Missing \".\" after \"" + quantifier + " " + String.join(" ", names) + "\"" + found() + "!");
		pos++;
		
		int[] vars = new int[names.size()];
		Integer[] shadowed = new Integer[names.size()];
		for (int i = 0; i < vars.length; i++) {
			vars[i] = TermVarMap.addMapping(names.get(i));
			shadowed[i] = scope.put(names.get(i), vars[i]);
		}
		Formula body = parseFormula();
		for (int i = vars.length - 1; i >= 0; i--) {
			if (shadowed[i] == null)
				scope.remove(names.get(i));
			else
				scope.put(names.get(i), shadowed[i]);
		}
		
		boolean forall = quantifier.equals("forall");
		if (forall)
			body = new Not(body);
		for (int i = vars.length - 1; i >= 0; i--)
			body = new Exists(body, vars[i]);
		return forall ? new Not(body) : body;
	}
	
	// relation token with optional "_N" suffix (not for "=")
	private Pair<RelationType, Integer> parseRelation(String token) {
		int sep = token.indexOf('_');
		RelationType type = RELATIONS.get(sep < 0 ? token : token.substring(0, sep));
		if (type == null || (sep >= 0 && type == RelationType.Eq))
			throw badToken(token, "a relation");
		if (sep < 0)
			return new Pair<RelationType, Integer>(type, 0);
		String index = token.substring(sep + 1);
		if (!index.matches("[0-9]{1,9}"))
			throw new RuntimeException("Bad TRS index \"" + index + "\" in \"" + token + "\"!");
		return new Pair<RelationType, Integer>(type, Integer.parseInt(index));
	}
	
	// the number of the innermost binding of a variable
	private int lookup(String token) {
		if (!isVarName(token))
			throw badToken(token, "a variable");
		Integer var = scope.get(token);
		if (var == null)
			throw new RuntimeException("Unbound variable \"" + token + "\"!");
		return var;
	}
	
	private boolean isVarName(String token) {
		return VAR_NAME.matcher(token).matches() && !KEYWORDS.contains(token) && !isRelation(token);
	}
	
	// whether the token is a relation, with or without index
	private boolean isRelation(String token) {
		int sep = token.indexOf('_');
		return RELATIONS.containsKey(sep < 0 ? token : token.substring(0, sep));
	}
	
	private RuntimeException badToken(String token, String expected) {
		boolean known = KEYWORDS.contains(token) || (isRelation(token) && !token.startsWith("=_"));
		return new RuntimeException((known ? "Unexpected" : "Unknown") + " token \"" + token + "\" where " + expected + " was expected!");
	}
	
	private void expectClosing() {
		if (pos == tokens.size())
			throw new RuntimeException("Missing \")\" at the end of the formula!");
		if (!peek().equals(")"))
			throw new RuntimeException("Unexpected token \"" + peek() + "\" where \")\" was expected!");
	}
	
	private String peek() {
		return pos < tokens.size() ? tokens.get(pos) : null;
	}
	
	private String next() {
		if (pos == tokens.size())
			throw new RuntimeException("Unexpected end of formula!");
		return tokens.get(pos++);
	}
	
	// describes the current token for error messages
	private String found() {
		return pos < tokens.size() ? ", found \"" + peek() + "\"" : " (unexpected end of formula)";
	}
	
}
