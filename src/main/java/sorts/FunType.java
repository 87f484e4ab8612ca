/*
 * Models a first-order function sort: one or more argument sorts mapped to a result sort. The
 * constructor rejects any argument or result that itself has arity above zero, so nesting is never
 * built. Arity, basic sorts and sortedness are derived from the stored arguments and result, and
 * equality and hashing cover both of them on top of the superclass's.
 */
package sorts;

import java.util.Arrays;
import java.util.Set;

public class FunType extends Sort {

    private final Sort[] args;
    private final Sort rhs;

    /**
     * Throws when there are no arguments, when rhs has positive arity, or when any argument has
     * positive arity, so every instance has at least one first-order argument.
     */
    public FunType(Sort rhs, Sort... args) {
        if (args.length == 0 || rhs.getArity() > 0) {
            throw new RuntimeException("Illegal sort!");
        } else {
            for (Sort sort : args) {
                if (sort.getArity() > 0) {
                    throw new RuntimeException("Higher-order types are not supported!");
                }
            }
            this.args = args;
            this.rhs = rhs;
        }
    }

    @Override
    public int getArity() {
        return args.length;
    }

    @Override
    public Sort[] getArgs() {
        return args;
    }

    @Override
    public Sort getRhs() {
        return rhs;
    }

    /**
     * Extends the superclass's set with every argument sort, so duplicates among the arguments
     * collapse into one entry.
     */
    @Override
    public Set<Sort> getBasicSorts() {
        final Set<Sort> basicSorts = super.getBasicSorts();
        basicSorts.addAll(Arrays.asList(args));
        return basicSorts;
    }

    /**
     * True as soon as any argument sort reports sorted, otherwise it falls back to the result
     * sort.
     */
    @Override
    public boolean isSorted() {
        for (Sort sort : args) {
            if (sort.isSorted()) {
                return true;
            }
        }
        return rhs.isSorted();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + Arrays.hashCode(args);
        return prime * result + ((rhs == null) ? 0 : rhs.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The superclass check runs first, so this method also depends on whatever the superclass
        // compares.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        FunType other = (FunType) obj;
        if (!Arrays.equals(args, other.args))
            return false;
        if (rhs == null) {
            if (other.rhs != null)
                return false;
        } else if (!rhs.equals(other.rhs))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Reading args[0] needs no guard because the constructor forbids an empty argument list;
        // arguments A and B with result C print as "A, B -> C".
        final StringBuilder s = new StringBuilder(args[0].toString());
        for (int i = 1; i < args.length; i++) {
            s.append(", " + args[i]);
        }
        return s + " -> " + rhs;
    }
}
