/*
 * Orders StudyItem objects for sorting by comparing their modality strings.
 */
package app.screen;

import java.util.Comparator;

/**
 * Ascending by modality, case-sensitive; items whose modality is null go last.
 */
public final class ModalityComparator implements Comparator{

    @Override
    public int compare(Object o1, Object o2) {
        StudyItem item1 = (StudyItem)o1;
        StudyItem item2 = (StudyItem)o2;
        if (item1.modality == null && item2.modality == null) {
            return 0;
        }
        if (item1.modality == null) {
            return 1;
        }
        if (item2.modality == null) {
            return -1;
        }
        // String.compareTo compares UTF-16 code units, so "CT" sorts before "MR" and uppercase
        // ASCII letters sort before lowercase ones.
        return item1.modality.compareTo(item2.modality);
    }
}
