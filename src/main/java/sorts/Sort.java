package sorts;

import java.util.HashSet;
import java.util.Set;

/**
 * Base of all sorts. The defaults describe a basic sort: no arguments, and the sort itself as
 * result. Sorts of the same class are equal here; subclasses add their own parts.
 */
public abstract class Sort {

    public int getArity() {
        return 0;
    }

    public Sort[] getArgs() {
        return new Sort[0];
    }

    public Sort getRhs() {
        return this;
    }

    /**
     * A new set on each call, so callers may add to it.
     */
    public Set<Sort> getBasicSorts() {
        final Set<Sort> basicSorts = new HashSet<Sort>();
        basicSorts.add(getRhs());
        return basicSorts;
    }

    public boolean isSorted() {
        return false;
    }

    @Override
    public int hashCode() {
        return getClass().getName().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        return obj != null && getClass() == obj.getClass();
    }
}
