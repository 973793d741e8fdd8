package app.screen;

import java.util.Comparator;

/**
 * Newest date first; an item with no date sorts ahead of a dated one.
 */
public final class DateDescendingComparator implements Comparator{

    @Override
    public int compare(Object o1, Object o2) {
        StudyItem item1 = (StudyItem)o1;
        StudyItem item2 = (StudyItem)o2;

        if (item1.date == null && item2.date == null) {
            return 0;
        }
        if (item1.date == null) {
            return -1;
        }
        if (item2.date == null) {
            return 1;
        }
        return item2.date.compareTo(item1.date);
    }
}
