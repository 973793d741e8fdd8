package app.screen;

import java.util.Comparator;

/**
 * Ascending by path, case-sensitive; items whose path is null go last.
 */
public final class ModalityComparator implements Comparator{

    @Override
    public int compare(Object o1, Object o2) {
        StudyItem item1 = (StudyItem)o1;
        StudyItem item2 = (StudyItem)o2;
        if (item1.path == null && item2.path == null) {
            return 0;
        }
        if (item1.path == null) {
            return 1;
        }
        if (item2.path == null) {
            return -1;
        }
        return item1.path.compareTo(item2.path);
    }
}
