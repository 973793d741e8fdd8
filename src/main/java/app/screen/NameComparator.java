/*
 * Orders StudyItem objects by title ascending with case-sensitive String.compareTo, placing items
 * with a null title after titled ones; two null titles compare equal.
 */
package app.screen;

import java.util.Comparator;

public final class NameComparator implements Comparator{

    @Override
    public int compare(Object o1, Object o2) {
        StudyItem item1 = (StudyItem)o1;
        StudyItem item2 = (StudyItem)o2;
        if (item1.title == null && item2.title == null) {
            return 0;
        }
        if (item1.title == null) {
            return 1;
        }
        if (item2.title == null) {
            return -1;
        }
        return item1.title.compareTo(item2.title);
    }
}
