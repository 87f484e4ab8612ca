package formulas;

/**
 * The binary relations a formula can speak of.
 */
public enum RelationType {
	RRel, RStar, RPlus, RPar, REps, RBEps, REpsPlus, RBEpsPlus, Eq, Conv, ToNF, Join, Meet;
}
