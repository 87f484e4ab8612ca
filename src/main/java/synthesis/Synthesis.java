/*
 * Searches for term rewriting systems that make a formula hold, one signature from the generator
 * at a time. For each signature it builds linear terms up to a size bound and keeps the ground
 * ones; every linear-term and ground-term pair is one candidate rule with its own integer index.
 * It first picks a tuple of rule counts, one per system to find, and then walks sorted index
 * combinations for each system. Each candidate, together with the initial systems, becomes a
 * Decision submitted to a small thread pool with an increasing search ID. setResult stores the
 * answer in shared fields that stop the search loops; in opt mode the lowest ID wins, and pending
 * decisions are told the current best ID.
 */
package synthesis;

import automata.AutomataUtils;

import decision.CombinatoryUtils;
import decision.Decision;

import formulas.Formula;

import funs.FiniteGen;
import funs.FunSymbol;
import funs.Signature;
import funs.SignatureGenerator;
import funs.StandardGen;

import java.math.BigInteger;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import main.Config;
import main.Pair;
import main.Printing;
import main.Utils;

import trss.FunTerm;
import trss.Rule;
import trss.TRS;
import trss.Term;
import trss.Variable;
import trss.WronglyTypedTerm;

public class Synthesis {

    private final Formula formula;
    private final SignatureGenerator sigGen;
    private final List<TRS> initialTRSs;
    private final Signature initialSig;
    private final int minRules;
    private final int maxRules;
    private final int nVars;
    private final int termSize;
    private final int depth;
    private final boolean fixedSig;
    private final boolean opt;
    /**
     * Stands for "no ID yet", both for resultID and for the last ID sent in shutdown.
     */
    private final BigInteger minusOne;
    /**
     * Grows by one for each submitted Decision, so candidates generated earlier get lower IDs.
     */
    private BigInteger searchID;
    private BigInteger resultID;
    private Pair<List<TRS>, Signature> result;
    private final ThreadPoolExecutor executor;
    private final HashSet<Decision> callables;
    /**
     * Rebuilt for every signature and read by getTRS to decode rule indices, together with
     * groundTerms.
     */
    private List<Term> linearTerms;
    private List<Term> groundTerms;
    /**
     * The thread that called synthesize; setResult compares against it to tell pool threads apart
     * from the synthesis thread.
     */
    private long threadID;
    /**
     * Set once a result arrives from a pool thread; shutdown then interrupts the remaining tasks.
     */
    private boolean finished;

    public Synthesis(Formula formula, SignatureGenerator sigGen, List<TRS> initialTRSs, Signature initialSig,
            int minRules, int maxRules, int nVars, int termSize, int depth, boolean fixedSig, boolean opt) {
        this.formula = formula.normalize();
        // A standard generator combined with a non-empty initial signature is replaced by a finite
        // generator over that signature, and the signature is then forced to be fixed.
        if (sigGen instanceof StandardGen && !initialSig.getFuns().isEmpty()) {
            this.sigGen = new FiniteGen(initialSig);
            this.fixedSig = true;
        } else {
            this.sigGen = sigGen;
            this.fixedSig = fixedSig;
        }
        this.initialTRSs = initialTRSs;
        this.initialSig = initialSig;
        this.minRules = minRules;
        this.maxRules = maxRules;
        this.nVars = nVars;
        this.termSize = termSize;
        this.opt = opt;
        minusOne = new BigInteger("-1");
        searchID = BigInteger.ZERO;
        resultID = minusOne;
        result = null;
        executor = newFixedThreadPoolWithQueueSize(3, 1200);
        callables = new HashSet<>();
        finished = false;
        // A fixed signature only works with a finite generator; anything else ends the process
        // with exit code 1.
        if (this.fixedSig) {
            if (this.sigGen.isFinite()) {
                this.sigGen.setFixedSig();
            } else {
                System.err.println("Signature can only be fixed if the signature (generator) is finite!");
                System.exit(1);
            }
        }
        // A depth of -1 means no separate bound: it becomes termSize - 1.
        if (depth == -1) {
            this.depth = termSize - 1;
        } else {
            this.depth = depth;
        }
        // These checks run only after the fields are assigned, but a negative value still exits
        // before any search starts.
        if (minRules < 0 || maxRules < 0 || nVars < 0 || termSize < 0) {
            System.err.println("All numeral parameters should be natural numbers!");
            System.exit(1);
        }
        // Both switches are global settings, turned off before any Decision is created here.
        Config.deactivateMultithreadedDecision();
        Config.deactivateWitnesses();
    }

    private ThreadPoolExecutor newFixedThreadPoolWithQueueSize(int nThreads, int queueSize) {
        // Three threads share a fair queue of the given size. Under CallerRunsPolicy a full queue
        // makes the submitting thread run the task itself, which slows candidate generation down
        // to the rate the pool can handle.
        return new ThreadPoolExecutor(nThreads, nThreads, 1, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(queueSize, true),
                new ThreadPoolExecutor.CallerRunsPolicy());
    }

    /**
     * levels.get(k-1) holds the terms of size k. Size 1 is the constants plus the variables, and
     * each higher size is built from smaller levels. The result lists all levels in increasing
     * size, keeping only terms that pass hasCorrectVars.
     */
    private List<Term> getLinearTerms(Signature sig, List<Variable> vars) {
        final List<List<Term>> levels = new LinkedList<>();
        final List<FunSymbol> funsWithArgs = new LinkedList<>();
        List<Term> constTerms = getConstTerms(sig, funsWithArgs);

        if (funsWithArgs.isEmpty()) { // sig contains only constants
            return constTerms;
        }

        // Variables are added only when a non-constant symbol exists, so a constants-only
        // signature yields no variable terms at all.
        constTerms.addAll(vars);
        levels.add(constTerms);

        for (int level = 2; level <= termSize; level++) {
            final List<Term> newTerms = new LinkedList<>();
            for (final FunSymbol f : sig.getFuns()) {
                if (f.getArity() >= level) continue; // there isn't a term of this size
                // Each combination gives the argument sizes for f's arguments at this level.
                for (final List<Integer> combi : CombinatoryUtils.generateCombisSum(f.getArity(), level - 1)) {
                    newTerms.addAll(getNewTerms(f, combi, levels, level));
                }
            }
            levels.add(newTerms);
        }
        final List<Term> linearTerms = new LinkedList<>();
        for (List<Term> terms : levels) {
            for (Term t : terms) {
                if (t.hasCorrectVars()) {
                    linearTerms.add(t);
                }
            }
        }
        return linearTerms;
    }

    /**
     * Sorts the symbols in signature order: constants become terms that are returned, and every
     * other symbol is appended to funsWithArgs as a side effect.
     */
    private List<Term> getConstTerms(Signature sig, List<FunSymbol> funsWithArgs) {
        final List<Term> constTerms = new LinkedList<>();
        for (final FunSymbol f : sig.getFuns()) {
            if (f.getArity() == 0) {
                try {
                    constTerms.add(new FunTerm(f));
                } catch (WronglyTypedTerm e) {
                    throw new RuntimeException(e);
                }
            } else {
                funsWithArgs.add(f);
            }
        }
        return constTerms;
    }

    private List<Term> getNewTerms(FunSymbol f, List<Integer> subSizes, List<List<Term>> levels, int level) {
        final List<Term> newTerms = new LinkedList<>();
        final List<List<Term>> relevantTerms = new LinkedList<>();
        // A sub-size of i selects levels.get(i-1); for example, [1,2] for a binary f takes its
        // first argument from size-1 terms and its second from size-2 terms.
        for (final int i : subSizes) {
            relevantTerms.add(levels.get(i - 1));
        }
        for (List<Term> args : CombinatoryUtils.generateCombinations(relevantTerms)) {
            Term t;
            try {
                t = new FunTerm(f, args);
            } catch (WronglyTypedTerm e) {
                throw new RuntimeException(e);
            }
            // Non-linear terms are dropped. When the size is at most depth the term is accepted
            // without computing its depth; otherwise its actual depth must not exceed depth.
            if (t.isLinear() && (level <= depth || t.getDepth() <= depth)) {
                newTerms.add(t);
            }
        }
        return newTerms;
    }

    /**
     * Enumerates non-decreasing tuples of rule counts, one per system, from minRules to maxRules.
     * With 2 systems and counts 0..2 the order is [0,0], [0,1], [0,2], [1,1], [1,2], [2,2].
     */
    private void searchTRSWithFuns(int nTRSs, int minRules, int maxRules, Signature sig, Signature extendedSig) throws InterruptedException {
        final int listSize = nTRSs - 1;
        int firstZeroPos = listSize;
        final List<Integer> combi = new LinkedList<>();
        combi.addAll(Collections.nCopies(nTRSs, null));
        Collections.fill(combi, minRules);
        generateAndTest(combi, sig, extendedSig);
        // result is written by setResult, so a hit stops the enumeration after the current
        // generateAndTest returns.
        while (result == null && firstZeroPos >= 0) {
            int indexCount = combi.get(firstZeroPos);
            // A position already at the maximum can't grow, so the cursor moves left to the next
            // position.
            if (indexCount >= maxRules) {
                firstZeroPos--;
            } else {
                // Raising one position also sets every later position to the same value, which
                // keeps the tuple non-decreasing; the cursor then returns to the last position.
                int newValue = indexCount + 1;
                for (int i = firstZeroPos; i < nTRSs; i++) {
                    combi.set(i, newValue);
                }
                firstZeroPos = listSize;
                generateAndTest(combi, sig, extendedSig);
            }
        }
    }

    /**
     * Each candidate rule is an index in [0, maxRuleIndex]. Per TRS, an index combination of the
     * given rule count is advanced like an odometer, with the last TRS turning fastest.
     */
    private void generateAndTest(List<Integer> ruleCounts, Signature sig, Signature extendedSig) throws InterruptedException {
        final int nLinearTerms = linearTerms.size();
        final int nGroundTerms = groundTerms.size();
        // For example, 4 linear terms and 2 ground terms give indices 0 to 7.
        final int maxRuleIndex = nLinearTerms*nGroundTerms-1;
        // The last symbol of this signature. When the signature isn't fixed, a candidate must use
        // it, which skips systems that an earlier, smaller signature could already produce.
        final FunSymbol newestSymbol = sig.getLastFun();
        final List<Integer> c_mins = new LinkedList<>(); // minimum indeces of allowed rules
        final List<Integer> combiNumbers = new LinkedList<>();  // number of the current combination per TRS
        final List<List<Integer>> combis = new LinkedList<>(); // generated combinations for rules
        // Each system starts from its initial index combination, built by countTo, with its own
        // c_min and a combination counter of 0.
        for (final Integer ruleCount : ruleCounts) {
            c_mins.add(ruleCount-1);
            combiNumbers.add(0);
            combis.add(Utils.countTo(ruleCount-1, 0));
        }
        // Only the constant terms of sig are collected here; the list of non-constant symbols
        // passed in is thrown away.
        final List<Term> nonVarTerms = getConstTerms(sig, new LinkedList<FunSymbol>());
        List<TRS> trss = getTRSs(combis, nGroundTerms);
        int indexToUpdate = ruleCounts.size()-1;
        // print header for TRSs
        if (ruleCounts.size() == 1) {
            Printing.writeOutSynth("\n #rules | #TRS | rule indices");
            Printing.writeOutSynth("----------------------------------------");
        } else {
            final StringBuilder s = new StringBuilder("\n #rules ");
            for (int i = 0; i < ruleCounts.size(); i++) {
                s.append("| #TRS " + i + " ");
            }
            s.append("\n---------------");
            for (int i = 0; i < ruleCounts.size(); i++) {
                s.append("----------");
            }
            Printing.writeOutSynth(s.toString());
        }
        // The combination of the last system; it is printed as the rule indices when there is only
        // one system.
        List<Integer> combi = combis.get(indexToUpdate);
        // print first TRS
        if (trss.size() == 1) {
            Printing.writeOutSynth(" "+ruleCounts.get(0)+" | #"+combiNumbers.get(0)+" | "+combi);
        } else {
            printSizesAndIndices(ruleCounts, combiNumbers);
        }
        // create new TRS
        TRS newRules = Utils.getUnionTRS(trss);
        // unless the signature is fixed, only test TRSs that use the newest function symbol
        if (fixedSig || newRules.getRules().isEmpty() || newRules.containsFun(newestSymbol)) {
            final List<TRS> combined = new LinkedList<>();
            combined.addAll(initialTRSs);
            combined.addAll(trss);
            AutomataUtils.checkInterrupted();
            Decision decision = new Decision(formula, combined, extendedSig, this, searchID);
            // IDs follow submission order, which makes "lowest ID" mean "first in enumeration
            // order".
            searchID = searchID.add(BigInteger.ONE);
            // The decision is registered before submit, so informCallables can reach it even if it
            // hasn't started yet.
            synchronized (callables) {
                callables.add(decision);
            }
            executor.submit(decision);
        }
        do {
            combi = combis.get(indexToUpdate);
            int c_min = c_mins.get(indexToUpdate);
            // The caller passes non-decreasing counts, so an empty combination here means every
            // earlier system is empty too, and nothing is left to advance.
            if (combi.isEmpty()) {
                break;
            }
            Pair<List<Integer>, Integer> tuple = CombinatoryUtils.getNextSorted (combi, maxRuleIndex, c_min, false);
            // Null means this system's combinations are used up, so the odometer carries over to
            // the previous system.
            if (tuple == null) {
                indexToUpdate--;
            } else {
                combi = tuple.getFirst();
                int newC_min = tuple.getSecond();
                combis.set(indexToUpdate, combi);
                c_mins.set(indexToUpdate, newC_min);
                combiNumbers.set(indexToUpdate, combiNumbers.get(indexToUpdate) + 1);
                trss.set(indexToUpdate, getTRS(combi, nGroundTerms));
                // skip this combination if the first TRS isn't canonical w.r.t. the constants
                if (indexToUpdate == 0 && nonVarTerms.size() > 1) {
                    if (!trss.get(0).isCanonical(nonVarTerms)) {
                        // continue jumps to the loop condition with indexToUpdate still 0, so the
                        // next pass advances the first system again; the later systems are reset
                        // only once an accepted combination is found.
                        continue;
                    }
                }
                // set the following TRSs back to their initial value
                for (int i = indexToUpdate+1; i < trss.size(); i++) {
                    int newMin = ruleCounts.get(i);
                    c_mins.set(i, newMin-1);
                    combiNumbers.set(i, 0);
                    combis.set(i, Utils.countTo(newMin-1, 0));
                    trss.set(i, getTRS(combis.get(i), nGroundTerms));
                }
                // After every advance, enumeration restarts from the fastest-turning last system.
                indexToUpdate = ruleCounts.size()-1;
                // print results
                if (trss.size() == 1) {
                    Printing.writeOutSynth(" "+ruleCounts.get(0)+" | #"+combiNumbers.get(0)+" | "+combi);
                } else {
                    printSizesAndIndices(ruleCounts, combiNumbers);
                }
                newRules = Utils.getUnionTRS(trss);
                // Unlike the first candidate, this one doesn't need an empty-rules check: the
                // system just advanced has a non-empty combination, so the union has at least one
                // rule.
                if (fixedSig || newRules.containsFun(newestSymbol)) {
                    final List<TRS> combined = new LinkedList<>();
                    combined.addAll(initialTRSs);
                    combined.addAll(trss);
                    AutomataUtils.checkInterrupted();
                    Decision decision = new Decision(formula, combined, extendedSig, this, searchID);
                    searchID = searchID.add(BigInteger.ONE);
                    synchronized (callables) {
                        callables.add(decision);
                    }
                    executor.submit(decision);
                }
            }
        } while (result == null && indexToUpdate >= 0);
    }

    /**
     * Prints every system's rule count first, followed by every system's combination counter.
     */
    private void printSizesAndIndices(List<Integer> ruleCounts, List<Integer> combiNumbers) {
        final StringBuilder s = new StringBuilder("  ");
        for (Integer trsSize : ruleCounts) {
            s.append(" " + trsSize);
        }
        for (Integer c : combiNumbers) {
            s.append("  |  #" + c + " ");
        }
        Printing.writeOutSynth(s.toString());
    }

    private List<TRS> getTRSs(List<List<Integer>> combis, int nGroundTerms) {
        final List<TRS> trss = new LinkedList<>();
        for (final List<Integer> inds : combis) {
            trss.add(getTRS(inds, nGroundTerms));
        }
        return trss;
    }

    /**
     * Decodes each index: with nGroundTerms = 3, index 7 becomes the rule linearTerms[2] ->
     * groundTerms[1].
     */
    private TRS getTRS(List<Integer> inds, int nGroundTerms) {
        // Every index must lie below linearTerms.size() * nGroundTerms, otherwise a list lookup
        // fails.
        final List<Rule> rules = new LinkedList<>();
        for (final int i : inds) {
            Term l = linearTerms.get(i/nGroundTerms);
            Term r = groundTerms.get(i%nGroundTerms);
            rules.add(new Rule(l,r));
        }
        return new TRS(rules);
    }

    public Pair<List<TRS>, Signature> synthesize() throws InterruptedException {
        Printing.setStyle(Printing.Style.NOTHING);
        // Recorded so setResult can tell whether a result came from this thread, which happens
        // when CallerRunsPolicy runs a decision here.
        threadID = Thread.currentThread().getId();
        // Variables are numbered from 0 to nVars - 1, and the same objects are reused for every
        // signature.
        List<Variable> vars = new LinkedList<>();
        for (int i = 0; i < nVars; i++) {
            vars.add(new Variable(i));
        }
        main_loop: while (sigGen.hasNext()) {
            Signature sig = sigGen.next();
            Printing.writeOutSynth("\nTry signature:\n"+sig);
            Printing.writeOutSynth("with "+nVars+" variable"+(nVars!=1?"s":""));
            HashSet<Integer> indices = new HashSet<>();
            formula.collectIndices(indices);
            // The formula's TRS indices must be 0..n-1, with none meaning one system. Systems
            // already given as initial TRSs are subtracted, which leaves the number to synthesize.
            final int nTRSs = checkIndicesGetN(indices)-initialTRSs.size();
            linearTerms = getLinearTerms(sig, vars);
            // Without variables every linear term is ground, so the same list serves both roles.
            if (nVars == 0) {
                groundTerms = linearTerms;
            } else {
                groundTerms = new LinkedList<>();
                for (final Term t : linearTerms) {
                    if (t.isGround()) groundTerms.add(t);
                }
            }
            // Every linear term paired with every ground term; for example, 4 × 2 gives 8 possible
            // rules.
            final int pRules = linearTerms.size()*groundTerms.size();
            Printing.writeOutSynth("=> "+pRules+" possible rule"+(pRules!=1?"s":""));
            final int minimum = Math.max(0, minRules);
            // The upper bound is capped by the number of possible rules. If minRules exceeds that
            // cap, this signature is skipped without any search.
            final int maximum = Math.min(pRules, maxRules);
            if (maximum >= minimum) {
                try {
                    // Decisions see the initial symbols plus this signature's symbols, while sig
                    // alone supplies the newest symbol for filtering.
                    final Signature extendedSig = initialSig.clone();
                    extendedSig.addFuns(sig.getFuns());
                    searchTRSWithFuns(nTRSs, minimum, maximum, sig, extendedSig);
                } catch (InterruptedException e) {
                    // Stops the pool before the interrupt is passed on, so no decision keeps
                    // running afterwards.
                    immediateShutdown();
                    Printing.writeOutSynth("\nI got interrupted.");
                    throw new InterruptedException();
                }
                // When a result arrives after its signature's search has ended, it is seen at this
                // check for the next signature.
                if (result == null) {
                    continue main_loop;
                } else if (opt) {
                    // Later signatures only give higher IDs, so the search ends here and shutdown
                    // waits for the lower IDs still pending.
                    informCallables();
                    break main_loop;
                } else {
                    immediateShutdown();
                    Printing.writeOutSynth("\nTRS #"+resultID+" (overall)");
                    return result;
                }
            }
        }
        // Reached in opt mode after a hit, or when the generator runs out. Either way it waits for
        // the submitted decisions, which may still produce a lower-ID result.
        shutdown();
        if (result == null) {
            throw new NoSuchElementException("No TRS was found with these parameters!");
        } else {
            immediateShutdown();
            Printing.writeOutSynth("\nTRS #"+resultID+" (overall)");
            return result;
        }
    }

    /**
     * Every value from 0 to size - 1 must be present. For example, {0,1,2} gives 3, while {0,2}
     * throws because 1 is missing.
     */
    private int checkIndicesGetN(Set<Integer> indices) {
        if (indices.isEmpty()) {
            return 1;
        }
        for (int i = 0; i < indices.size(); i++) {
            if (!indices.contains(i)) {
                throw new RuntimeException("Indices should start with 0 and no index should be skipped!");
            }
        }
        return indices.size();
    }

    /**
     * Holds the callables lock for the whole pass, so no decision can be added or removed
     * meanwhile. Every decision that returns true from informOfResult is dropped from the set.
     */
    private void informCallables() {
        synchronized(callables) {
            for (Iterator<Decision> iter = callables.iterator(); iter.hasNext();) {
                try {
                    if (iter.next().informOfResult(resultID)) {
                        iter.remove();
                    }
                } catch (NullPointerException e) {
                    System.err.println(e);
                }
            }
        }
    }

    private void immediateShutdown() {
        executor.shutdown();
        // Queued tasks are discarded and running ones are interrupted. The one-minute wait then
        // blocks until they stop, and an interrupt during that wait is ignored.
        executor.shutdownNow();
        try {
            executor.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
        }
    }

    private void shutdown() {
        // The last resultID sent to the callables. Each new or lower ID is sent once: for example,
        // 57 is sent, then 42, while a repeated 42 is not.
        BigInteger sent = minusOne;
        executor.shutdown();
        // Without opt, a stored result ends the wait at once. In opt mode the loop runs until the
        // pool terminates.
        while (result == null || opt) {
            // A result from a pool thread triggers shutdownNow on every pass, which interrupts
            // whatever decisions are still running.
            if (finished) {
                executor.shutdownNow();
            }
            try {
                // Polls every 200 ms. Returning as soon as the pool terminates is the only way out
                // in opt mode.
                if (!executor.awaitTermination(200, TimeUnit.MILLISECONDS)) {
                    if (!resultID.equals(minusOne) && (sent.equals(minusOne) || resultID.compareTo(sent) < 0)) {
                        sent = resultID;
                        informCallables();
                    }
                } else return;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public Formula getFormula() {
        return formula;
    }

    /**
     * Synchronized, so concurrent decisions can't interleave their updates to result and resultID.
     */
    public synchronized void setResult(Pair<List<TRS>, Signature> input, BigInteger decisionID, long callerThreadID) {
        // Parsed as result == null || (opt && lower ID). The first result always wins; with opt, a
        // stored ID of 57 is replaced by 42, while 80 is ignored.
        if (result == null || opt && decisionID.compareTo(resultID) < 0) {
            resultID = decisionID;
            result = input;
        }
        // A result computed on the synthesis thread under CallerRunsPolicy leaves finished unset.
        if (callerThreadID != threadID) {
            finished = true;
        }
    }

    /**
     * Uses the same lock as every other access to callables, so removal doesn't race with
     * informCallables iterating the set.
     */
    public void removeCallable(Decision callable) {
        synchronized(callables) {
            callables.remove(callable);
        }
    }
}
