package app.pacs.query;

import java.util.Comparator;

public final class SortOrderComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        Server ph1 = (Server)o1;
        Server ph2 = (Server)o2;
        // Ascending by order: order 1 comes before order 3, since 1 - 3 = -2.
        return ph1.order - ph2.order;
    }
}
