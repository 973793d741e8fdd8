/*
 * Sorts StudyItem objects by ascending sortOrder, computed by subtracting the second item's value
 * from the first's.
 */
package app.screen;

import java.util.Comparator;

public final class PositionComparator implements Comparator{

    @Override
    public int compare(Object o1, Object o2) {
        StudyItem item1 = (StudyItem)o1;
        StudyItem item2 = (StudyItem)o2;
        return item1.sortOrder - item2.sortOrder;
    }
}
