package app.pacs.query;

import java.util.Comparator;

/**
 * Raw Comparator. Elements other than Server throw ClassCastException.
 */
public final class NameComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        Server ph1 = (Server)o1;
        Server ph2 = (Server)o2;
        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
        return ph1.name.compareTo(ph2.name);
    }
}
