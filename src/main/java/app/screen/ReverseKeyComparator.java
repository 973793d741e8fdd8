/*
 * Puts StudyItem objects in descending createdAt order by calling compareTo on the second item
 * with the first as argument.
 */
package app.screen;

import java.util.Comparator;

public final class ReverseKeyComparator implements Comparator{

    @Override
    public int compare(Object o1, Object o2) {
        StudyItem item1 = (StudyItem)o1;
        StudyItem item2 = (StudyItem)o2;
        return item2.createdAt.compareTo(item1.createdAt);
    }
}
