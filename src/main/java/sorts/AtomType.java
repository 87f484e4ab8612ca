package sorts;

import java.util.List;
import java.util.Set;

/**
 * A named basic sort. Equality and hashing use the name.
 */
public class AtomType extends Sort {

    private final String name;

    public AtomType(String name) {
        this.name = name;
    }

    @Override
    public boolean isSorted() {
        return true;
    }

    /**
     * The representative of the class holding this sort: its member with the smallest name. A
     * sort in no class stands for itself.
     */
    public AtomType getMostGeneralSort(List<Set<AtomType>> classes) {
        for (Set<AtomType> atomClass : classes) {
            if (atomClass.contains(this)) {
                AtomType min = this;
                for (AtomType atom : atomClass) {
                    if (atom.name.compareTo(min.name) < 0) {
                        min = atom;
                    }
                }
                return min;
            }
        }
        return this;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        return name.equals(((AtomType) obj).name);
    }

    @Override
    public String toString() {
        return name;
    }
}
