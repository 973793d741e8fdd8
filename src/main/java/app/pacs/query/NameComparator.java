package app.pacs.query;

import java.util.Comparator;

/**
 * Raw Comparator. Elements other than Server throw ClassCastException.
 */
public final class NameComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        Server server1 = (Server)o1;
        Server server2 = (Server)o2;
        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
        return server1.name.compareTo(server2.name);
    }
}
