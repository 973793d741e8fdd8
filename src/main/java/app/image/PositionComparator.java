/*
 * Orders series by the position of their first slice, ascending.
 */
package app.image;

import java.util.Comparator;

public class PositionComparator<T extends Comparable<T>> implements Comparator {
    @Override
    public int compare(Object object1, Object object2) {
        Series firstImageSlot = (Series) object1;
        Series secondImageSlot = (Series) object2;
        // Each series must hold at least one slice, or get(0) throws.
        Slice firstSlice = firstImageSlot.slices.get(0);
        Slice secondSlice = secondImageSlot.slices.get(0);
        return firstSlice.position - secondSlice.position;
    }
}
