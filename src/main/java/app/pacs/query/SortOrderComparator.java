/*
 * Sorts Server objects in ascending order of their order field. Orders 2 and 5 give -3, which puts
 * 2 first.
 */
package app.pacs.query;

import java.util.Comparator;

public final class SortOrderComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        Server server1 = (Server)o1;
        Server server2 = (Server)o2;
        return server1.order - server2.order;
    }
}
