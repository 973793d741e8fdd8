/*
 * Orders slices by index, ascending.
 */
package app.image;

import java.util.Comparator;

public final class SliceIndexComparator implements Comparator {
    @Override
    public int compare(Object firstSlice, Object secondSlice) {
        Slice firstTarget = (Slice) firstSlice;
        Slice secondTarget = (Slice) secondSlice;
        // A negative result puts the first slice first; equal indexes compare as 0.
        return firstTarget.index - secondTarget.index;
    }
}
