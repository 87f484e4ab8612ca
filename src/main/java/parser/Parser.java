/*
 * Turns the text of a rewriting test file or a synthesis settings file into a signature, a
 * signature generator, a variable table and term rewrite systems. Either file is joined into one
 * line and scanned as a series of parenthesised sections, where the keyword picks a handler. Each
 * handler leaves the text so that dropping everything through the next ')' reaches the next
 * section. dropUntilMatchingParenth cuts out nested section bodies, parseTerm builds terms
 * recursively against the current signature, and parseTRS splits rule text on "->" and calls
 * parseTerm for both sides. The parsed signature, generator and variables stay in fields, so
 * earlier sections shape how later rules are parsed.
 */
package parser;

import decision.UnsupportedTRSException;

import formulas.CrAll;
import formulas.Formula;

import funs.CombinedGen;
import funs.FiniteGen;
import funs.FunSymbol;
import funs.InfiniteGen;
import funs.Signature;
import funs.SignatureGenerator;
import funs.StandardGen;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import main.Main;
import main.Pair;

import sorts.AtomType;
import sorts.FunType;
import sorts.NeutralType;
import sorts.Sort;

import synthesis.Synthesis;

import trss.FunTerm;
import trss.Rule;
import trss.TRS;
import trss.Term;
import trss.Variable;
import trss.WronglyTypedTerm;

public class Parser {
    /**
     * Replaced by a new Signature whenever a signature section is parsed; parseTerm resolves
     * function symbols and constants against whichever one is current.
     */
    private Signature sig;
    /**
     * Starts as StandardGen; unsorted signatures and SIG_GEN sections overwrite it, and
     * parseSynthFile hands the final value to the Synthesis.
     */
    private SignatureGenerator sigGen;
    /**
     * Maps a variable name to its index and sort. A new name takes the current map size as its
     * index, so indices count up from 0 in order of first appearance. The map is never cleared, so
     * names persist across sections and across calls.
     */
    private final HashMap<String, Pair<Integer, Sort>> vars;
    /**
     * Gets one TRS per RULES section, in file order.
     */
    private List<TRS> trss = new LinkedList<TRS>();
    private final Pattern idPattern;

    public Parser() {
        this.sig = new Signature();
        this.sigGen = new StandardGen();
        this.vars = new HashMap<String, Pair<Integer, Sort>>();
        this.trss = new LinkedList<TRS>();
        //read in identifier if no spaces, commas, (, ), # occur in it
        this.idPattern = Pattern.compile("[^([(][)],#\\s)]+");
    }

    /**
     * Line breaks become single spaces, so a section may span lines; the joined text is then
     * parsed as a whole.
     */
    public void parseTestFile(String filePath) throws IOException, UnsupportedTRSException {
        FileReader fr = new FileReader(filePath);
        BufferedReader br = new BufferedReader(fr);

        String line;
        StringBuilder sb = new StringBuilder();

        while ((line = br.readLine()) != null) {
            sb.append(line + " ");
        }

        String input = sb.toString().trim();

        br.close();
        fr.close();

        this.parseTestFileString(input);
    }

    public void parseTestFileString(String testFileString) throws IOException, UnsupportedTRSException {
        String input = testFileString;
        Pair<String, String> r;

        // The (FUNS test must come before (FUN, because every (FUNS prefix also starts with (FUN.
        while (input.length() > 0) {
            if (input.startsWith("(FUNS")) {
                this.parseUnsortedSignature(input.substring(5, input.indexOf(')')));

            } else if (input.startsWith("(FUN")) {
                this.parseUnsortedSignature(input.substring(4, input.indexOf(')')));

            } else if (input.startsWith("(SIG")) {
                try {
                    // A SIG body may hold nested groups such as (f a -> b), so the body ends at
                    // the matching parenthesis, not the first ')'. The returned rest starts with
                    // that ')', which the end of the loop strips.
                    r = dropUntilMatchingParenth(input.substring(4));
                    this.parseSortedSigComp(r.getFirst().trim());
                    input = r.getSecond();
                } catch (Exception ex) {
                    throw new RuntimeException("Failed to parse signature!", ex);
                }

            } else if (input.startsWith("(VAR")) {
                this.parseVars(input.substring(4, input.indexOf(')')));

            } else if (input.startsWith("(RULES")) {
                // parseTRS returns the text from the rules section's closing ')' on.
                Pair<TRS, String> t = this.parseTRS(input.substring(6));
                this.trss.add(t.getFirst());
                input = t.getSecond();

            } else if (myStartsWith(input, '(')) {
                input = dropUntilMatchingParenth(input.substring(1)).getSecond();

            } else {
                throw new RuntimeException("Failed to parse test file!");
            }

            input = input.substring(input.indexOf(')') + 1).trim();
        }
    }

    /**
     * Settings the file does not give keep the defaults below: a CrAll formula, 0 to 3 rules, one
     * variable, size 4, depth -1, and sigFix and opt false.
     */
    public Synthesis parseSynthFile(String filePath) throws IOException {
        FileReader fr = new FileReader(filePath);
        BufferedReader br = new BufferedReader(fr);

        String line;
        StringBuilder sb = new StringBuilder();

        while ((line = br.readLine()) != null) {
            sb.append(line + " ");
        }

        String input = sb.toString().trim();

        br.close();
        fr.close();

        Formula formula = new CrAll();
        int minOfRules = 0;
        int maxOfRules = 3;
        int numOfVars = 1;
        int size = 4;
        int maxDepth = -1;
        boolean sigFix = false;
        boolean opt = false;
        Pair<String, String> r;

        while (input.length() > 0) {
            // Formulas nest, so the FORMULA body is cut at its matching parenthesis, and only the
            // formula from the returned pair is kept.
            if (input.startsWith("(FORMULA")) {
                r = dropUntilMatchingParenth(input.substring(8));
                String formStr = r.getFirst();
                input = r.getSecond();
                FormulaParser formParser = new FormulaParser();
                formula = formParser.parseFormulaHelper(formStr, false).getFirst();
                
            } else if (input.startsWith("(FUNS")) {
                this.parseUnsortedSignature(input.substring(5, input.indexOf(')')));

            } else if (input.startsWith("(FUN")) {
                this.parseUnsortedSignature(input.substring(4, input.indexOf(')')));

            } else if (input.startsWith("(SIG_GEN")) {
                // A generator body such as (0 1)* nests parentheses, so it is cut at the matching
                // one; parseSignatureGenerator then replaces sigGen.
                r = dropUntilMatchingParenth(input.substring(8));
                String genStr = r.getFirst();
                input = r.getSecond();
                this.parseSignatureGenerator(genStr.trim());

            } else if (input.startsWith("(VARIABLES")) {
                numOfVars = Integer.parseInt(input.substring(10, input.indexOf(')')).trim());

            } else if (input.startsWith("(RULES")) {
                Pair<Integer, Integer> rules = Main.getNRules(input.substring(6, input.indexOf(')')));
                minOfRules = rules.getFirst();
                maxOfRules = rules.getSecond();

            } else if (input.startsWith("(SIZE")) {
                size = Integer.parseInt(input.substring(5, input.indexOf(')')).trim());

            } else if (input.startsWith("(DEPTH")) {
                maxDepth = Integer.parseInt(input.substring(6, input.indexOf(')')).trim());

            } else if (input.startsWith("(FIXED_SIG")) {
                sigFix = true;

            } else if (input.startsWith("(OPT")) {
                opt = true;

            } else if (myStartsWith(input, '(')) {
                r = dropUntilMatchingParenth(input.substring(1));
                input = r.getSecond();
                System.out.println("Ignoring unparsable: (" + r.getFirst() + ")");
            }

            // Text with no ')' left is dropped whole, so the loop always shrinks the input.
            input = input.indexOf(')') < 0 ? "" : input.substring(input.indexOf(')') + 1).trim();
        }

        // The Synthesis gets a fresh Signature and an empty list. A signature read from FUN or
        // FUNS therefore reaches it only through the FiniteGen that parseUnsortedSignature stored
        // in sigGen, unless a later SIG_GEN replaced that generator.
        return new Synthesis(formula, sigGen, new ArrayList<>(0), new Signature(), minOfRules, maxOfRules, numOfVars, size, maxDepth, sigFix, opt);
    }

    /**
     * Given the text just after an opening parenthesis, returns the text up to its matching ')'
     * and the rest starting at that ')'. A group without inner parentheses is copied whole; a
     * group that nests another is handled by recursing past its '(' and adding the ')' back.
     * Example: "(f 1) (g 2)) x" yields "(f 1) (g 2)" and ") x". The input must contain the
     * matching ')'.
     */
    private Pair<String, String> dropUntilMatchingParenth(String s) {
        StringBuilder res = new StringBuilder("");
        boolean stop = false;

        while (!stop) {
            int posO = s.indexOf('(');
            int nPosO = s.indexOf('(', posO + 1);
            int posC = s.indexOf(')');

            // A '(' before the first ')' opens a group inside the body; a second '(' before that
            // ')' means the group itself nests.
            if (posO != -1 && posO < posC) {
                if (nPosO != -1 && nPosO < posC) {
                    Pair<String, String> r = dropUntilMatchingParenth(s.substring(posO + 1));
                    res.append(s.substring(0, posO + 1) + r.getFirst() + ")");
                    s = r.getSecond().substring(1);//+1 because of ')'
                } else {
                    res.append(s.substring(0, posC + 1));
                    s = s.substring(posC + 1);
                }

            } else {
                stop = true;
                res.append(s.substring(0, posC));
                s = s.substring(posC);
            }
        }

        return new Pair<String, String>(res.toString(), s);
    }

    /**
     * Reads name/arity pairs such as "f 2, g:0" into a new signature and makes sigGen a FiniteGen
     * over it.
     */
    public void parseUnsortedSignature(String funs) {
        this.sig = new Signature();
        String[] funContents = funs.split(",|:|\\s+|[(]|[)]");

        // Splitting yields empty tokens, for example between ',' and a following space. The i--
        // together with the loop's i += 2 moves on by one, so such a token is skipped without
        // breaking the name/arity alternation.
        for (int i = 0; i < funContents.length; i += 2) {
            String funName = funContents[i].trim();
            if (funName.length() == 0) {
                i--;
                continue;
            }

            try {
                int argNum = Integer.valueOf(funContents[i + 1].trim());
                this.sig.addFun(new FunSymbol(funName, argNum));

            } catch (NumberFormatException e) {
                throw new RuntimeException("Missing arity in specified signature!");
            }
        }

        this.sigGen = new FiniteGen(this.sig);
    }

    /**
     * Parses "name : sort" entries that have no separator between them. Each piece after a ':'
     * holds a sort followed by the next name after its last space, except the final piece, which
     * is all sort. Example: "f : a -> b g : b" gives f the sort a -> b and g the sort b. sigGen is
     * left as it is.
     */
    public void parseSortedSignature(String funs) {
        this.sig = new Signature();
        String[] funContents = funs.split(":");

        for (int i = 0; i < funContents.length - 1; i++) {
            String funName = funContents[i].trim();
            funContents[i + 1] = funContents[i + 1].trim();
            int spacePos = funContents[i + 1].lastIndexOf(' ');
            if (i + 1 == funContents.length - 1) {
                spacePos = funContents[i + 1].length();
            }

            Sort funSort = parseSort(funContents[i + 1].substring(0, spacePos));
            funContents[i + 1] = funContents[i + 1].substring(spacePos);

            this.sig.addFun(new FunSymbol(funName, funSort));
        }
    }

    public void parseSortedSigComp(String funs) {
        // Without "->" the text is read as unsorted name/arity pairs. Otherwise it must be a run
        // of (name sort) groups such as "(f a b -> c) (z c)", and reading stops at the first text
        // that does not open a group. The sorted branch leaves sigGen unchanged.
        if (!funs.contains("->")) {
            this.parseUnsortedSignature(funs);
        } else {
            this.sig = new Signature();
            while (funs.startsWith("(")) {
                int parPos = funs.indexOf(')');
                String funWithType = funs.substring(1, parPos).trim();
                funs = funs.substring(parPos + 1).trim();

                // The name is the text before the first space in the group; the rest is the sort.
                String funName = funWithType.substring(0, funWithType.indexOf(' '));
                Sort funSort = parseSort(funWithType.substring(funWithType.indexOf(' ')));
                this.sig.addFun(new FunSymbol(funName, funSort));
            }
        }
    }

    /**
     * Only the trimmed text before the first comma names the atom.
     */
    private Sort parseAtomType(String type) {
        String[] atomContent = type.split(",");
        return new AtomType(atomContent[0].trim());
    }

    /**
     * Splits on "->". A single piece is an atom; otherwise the argument sorts are the comma- or
     * space-separated names before the arrow and the result is the atom after it, and pieces after
     * a second arrow are ignored. Example: " a b -> c" gives FunType(c, [a, b]), while "-> c" has
     * no arguments and gives plain c.
     */
    private Sort parseSort(String sort) {
        String[] typesFrom = sort.split("->");
        if (typesFrom.length == 1) {
            return this.parseAtomType(typesFrom[0]);
        }

        String first = typesFrom[0];
        Sort second = this.parseAtomType(typesFrom[1]);
        String[] args = first.split(",|\\s");
        List<Sort> argSort = new ArrayList<Sort>(args.length);
        for (int i = 0; i < args.length; ++i) {
            if (!args[i].isEmpty()) {
                argSort.add(new AtomType(args[i].trim()));
            }
        }

        if (argSort.isEmpty()) {
            return second;
        }

        Sort[] argSorts = argSort.toArray(new Sort[argSort.size()]);
        return new FunType(second, argSorts);
    }

    /**
     * Reads arities up to a ')', and the text after that ')' picks the generator: nothing gives a
     * FiniteGen of those arities, '*' gives an InfiniteGen, and '(' starts another group that is
     * parsed recursively and merged in. With no arities before ')' or ')*' the result is a
     * FiniteGen over a new Signature. If the text ends without any ')', the result is StandardGen
     * when no arity was read, else a FiniteGen.
     */
    public void parseSignatureGenerator(String sigGenStr) {
        while (this.myStartsWith(sigGenStr, '(')) {
            sigGenStr = sigGenStr.substring(1);
        }

        StringTokenizer st = new StringTokenizer(sigGenStr);
        List<Integer> generatedCons = new LinkedList<Integer>();
        // Null means "not decided yet"; the loop ends as soon as a branch sets a generator.
        this.sigGen = null;

        while (this.sigGen == null && st.hasMoreTokens()) {
            String token = st.nextToken();
            int posRightP = token.indexOf(')');

            if (posRightP == -1) {
                if (!token.isEmpty()) {
                    addArity(token, generatedCons);
                }
                continue;
            }

            String nextToken = token.substring(posRightP + 1);
            String arityAsStr = token.substring(0, posRightP);
            if (!arityAsStr.isEmpty()) {
                addArity(arityAsStr, generatedCons);
            }

            if (nextToken.isEmpty()) {
                if (generatedCons.isEmpty()) {
                    this.sigGen = new FiniteGen(new Signature());
                } else {
                    this.sigGen = new FiniteGen(generatedCons);
                }

            } else if (this.myStartsWith(nextToken, '*')) {
                if (generatedCons.isEmpty()) {
                    this.sigGen = new FiniteGen(new Signature());
                } else {
                    this.sigGen = new InfiniteGen(generatedCons);
                }

            } else if (this.myStartsWith(nextToken, '(')) {
                // nextToken("") has no delimiters, so it returns the whole remainder and the
                // recursive call sees the rest of the text, not just this token. The call
                // overwrites sigGen. When arities came before this group, its finite part is
                // appended to them, and its infinite part, if any, yields a CombinedGen. Example:
                // "0 1)(2)*" joins arities 0 and 1 with what "(2)*" builds.
                this.parseSignatureGenerator(nextToken + (st.hasMoreTokens() ? st.nextToken("") : ""));
                if (!generatedCons.isEmpty()) {
                    List<Integer> finG = this.sigGen.getFinitePart();
                    List<Integer> infG = this.sigGen.getInfinitePart();
                    generatedCons.addAll(finG);
                    if (infG.isEmpty()) {
                        this.sigGen = new FiniteGen(generatedCons);
                    } else {
                        this.sigGen = new CombinedGen(generatedCons, infG);
                    }
                }

            } else {
                throw new RuntimeException("Failed to parse signature generator!");
            }
        }

        if (this.sigGen == null) {
            if (generatedCons.isEmpty()) {
                this.sigGen = new StandardGen();
            } else {
                this.sigGen = new FiniteGen(generatedCons);
            }
        }
    }

    /**
     * Arity text that is not numeric is reported as a generator parse failure.
     */
    private void addArity(String arityString, List<Integer> addTo) {
        int arity;
        try {
            arity = Integer.valueOf(arityString);
            addTo.add(arity);

        } catch (NumberFormatException e) {
            throw new RuntimeException("Failed to parse signature generator!");
        }
    }

    /**
     * Names separated by commas or whitespace get NeutralType, and a name already known keeps its
     * entry. Example: starting from an empty map, "x y, x" gives x index 0 and y index 1.
     */
    private void parseUnsortedVars(String vars) {
        Sort s = NeutralType.getType();
        String[] varsArr = vars.split(",|\\s");
        for (int i = 0; i < varsArr.length; ++i) {
            varsArr[i] = varsArr[i].trim();
            if (varsArr[i].length() > 0 && !this.vars.containsKey(varsArr[i])) {
                this.vars.put(varsArr[i], new Pair<Integer, Sort>(this.vars.size(), s));
            }
        }
    }

    /**
     * Text without ':' is an unsorted list. Otherwise entries are split like parseSortedSignature:
     * each piece after a ':' holds the sort, then the next name after its last space, and a piece
     * with no space is all sort. Example: "x : a y : b" gives x the sort a and y the sort b.
     */
    private void parseVars(String vars) {
        if (vars.indexOf(':') == -1) {
            this.parseUnsortedVars(vars);
            return;
        }

        String[] varCont = vars.split(":");

        for (int i = 0; i < varCont.length - 1; i++) {
            String varName = varCont[i].trim();
            varCont[i + 1] = varCont[i + 1].trim();
            int spacePos = varCont[i + 1].lastIndexOf(' ');
            if (spacePos == -1) {
                spacePos = varCont[i + 1].length();
            }

            Sort varSort = new AtomType(varCont[i + 1].substring(0, spacePos).trim());
            varCont[i + 1] = varCont[i + 1].substring(spacePos);

            // A name already present keeps its index, as in parseUnsortedVars.
            int index = this.vars.containsKey(varName) ? this.vars.get(varName).getFirst() : this.vars.size();
            this.vars.put(varName, new Pair<Integer, Sort>(index, varSort));
        }
    }

    /**
     * Takes the text after "(RULES" and returns the rules together with the text from the
     * section's closing ')' on. After splitting on "->", each piece holds one right-hand side
     * followed by the next left-hand side. Once a right-hand side is parsed, its leftover is
     * written back into the array and becomes the next iteration's left-hand side.
     */
    public Pair<TRS, String> parseTRS(String rules) throws UnsupportedTRSException {
        List<Rule> rs = new LinkedList<Rule>();
        rules = rules.trim();
        // In an empty section the ')' stays at the front of the returned rest.
        if (rules.startsWith(")")) {
            return new Pair<TRS, String>(new TRS(), rules);
        }

        String[] lhsAndRhs = rules.split("->");

        for (int i = 0; i < lhsAndRhs.length; ++i) {
            // One fresh set per rule is shared by both sides. parseTerm throws
            // UnsupportedTRSException whenever adding a variable to this set reports it as already
            // present.
            Set<Variable> ruleVars = new HashSet<Variable>();
            Pair<Term, String> lhsT = this.parseTerm(lhsAndRhs[i], ruleVars);
            if (lhsT.getSecond().trim().length() > 0) {
                throw new RuntimeException("Could not parse left hand side term!");
            }

            Pair<Term, String> rhsT = this.parseTerm(lhsAndRhs[i + 1], ruleVars);
            lhsAndRhs[i + 1] = rhsT.getSecond().trim();

            Rule r = new Rule(lhsT.getFirst(), rhsT.getFirst());
            r.getSort();
            rs.add(r);

            // An empty leftover or a leading ')' means the section has ended, and any later "->"
            // pieces belong to following sections, so they are joined back. Example: "f(x) -> x)
            // (C a -> b)" parses one rule, then returns the leftover ") (C a" plus " -> b)".
            if (lhsAndRhs[i + 1].isEmpty() || lhsAndRhs[i + 1].charAt(0) == ')') {
                // re-join the remaining parts that belong to the rest of the input
                rules = lhsAndRhs[i + 1];
                for (int j = i + 2; j < lhsAndRhs.length; ++j) {
                    rules += (" ->" + lhsAndRhs[j]);
                }

                lhsAndRhs[lhsAndRhs.length - 1] = rules;
                break;
            }
        }

        return new Pair<TRS, String>(new TRS(rs), lhsAndRhs[lhsAndRhs.length - 1]);
    }

    /**
     * Returns the first term in the text and the unparsed rest. Matcher.find skips separators
     * before the name, so in "f(x, y)" the ", " before y is passed over. A name followed by '(' is
     * a function application whose arguments are parsed until a ')'. Otherwise a declared variable
     * wins over a constant of the same name, and a name that is neither becomes a new variable.
     */
    public Pair<Term, String> parseTerm(String term, Set<Variable> vars) throws UnsupportedTRSException {
        if (term == null) {
            throw new RuntimeException("Term not parsable!");
        }

        List<Term> args = new LinkedList<Term>();
        Matcher m = idPattern.matcher(term);
        String rest;
        String funName;

        if (m.find()) {
            funName = m.group();
            rest = term.substring(m.end()).trim();

        } else {
            throw new RuntimeException("Term not parsable!");
        }

        if (this.myStartsWith(rest, '(')) {
            String nextArg = rest.substring(1);
            while (!this.myStartsWith(nextArg, ')')) {
                Pair<Term, String> arg = this.parseTerm(nextArg, vars);
                args.add(arg.getFirst());
                nextArg = arg.getSecond().trim();
            }

            // The symbol is looked up by name and by the number of arguments read; the closing ')'
            // is then dropped from the rest.
            FunSymbol fs = this.sig.getSortedFunForced(funName, args.size());
            nextArg = nextArg.substring(1);

            try {
                return new Pair<Term, String>(new FunTerm(fs, args), nextArg);

            } catch (WronglyTypedTerm ex) {
                throw new RuntimeException(ex);
            }

        } else if (this.vars.containsKey(funName)) {
            Variable v = new Variable(this.vars.get(funName).getFirst());
            if (!vars.add(v)) {
                throw new UnsupportedTRSException();

            } else {
                return new Pair<Term, String>(v, rest);
            }

        } else {
            // An unknown bare name is registered in this.vars with NeutralType at the next index,
            // so it stays a variable in every later rule too.
            FunSymbol cons = this.sig.tryGetConstant(funName);
            if (cons == null) {
                int newVSize = this.vars.size();
                this.vars.put(funName, new Pair<Integer, Sort>(newVSize, NeutralType.getType()));
                Variable v = new Variable(newVSize);
                if (!vars.add(v)) {
                    throw new UnsupportedTRSException();

                } else {
                    return new Pair<Term, String>(v, rest);
                }

            } else {
                try {
                    return new Pair<Term, String>(new FunTerm(cons), rest);
                } catch (WronglyTypedTerm ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
    }

    /**
     * Checks the first character, returning false for the empty string instead of failing in
     * charAt.
     */
    private boolean myStartsWith(String toTest, char c) {
        return !toTest.isEmpty() && toTest.charAt(0) == c;
    }

    /**
     * Returns the signature from the most recently parsed signature section, or the one built by
     * the constructor.
     */
    public Signature getSignature() {
        return sig;
    }

    public SignatureGenerator getSignatureGenerator() {
        return this.sigGen;
    }

    public List<TRS> getTRSs() {
        return this.trss;
    }

    /**
     * Returns the live map, not a copy; parseTerm keeps adding names to it.
     */
    public HashMap<String, Pair<Integer, Sort>> getVars() {
        return this.vars;
    }
}
