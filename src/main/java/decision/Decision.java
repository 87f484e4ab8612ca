package decision;

import formulas.Formula;

import funs.Signature;

import java.math.BigInteger;
import java.util.List;

import synthesis.Synthesis;

import trss.TRS;

// SKELETON, being written
public class Decision implements Runnable {
	public Decision(Formula formula, List<TRS> trss, Signature sig, Synthesis synthesis, BigInteger id) {}
	public boolean informOfResult(BigInteger resultID) { return false; }
	public void run() {}
}
