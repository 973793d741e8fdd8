/*
 * Orders slices by their Base64 names decoded as UTF-8 text, comparing the decoded strings
 * lexicographically.
 */
package app.sort;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Comparator;

import app.image.Slice;
import app.util.NameParser;

public final class EncodedNameComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        Slice slice1 = (Slice) o1;
        Slice slice2 = (Slice) o2;

        try {
            String name1 = new String( Base64.decode(slice1.name, Base64.DEFAULT), "UTF-8");
            String name2 = new String( Base64.decode(slice2.name, Base64.DEFAULT), "UTF-8");

            // Each comparison also stores the index parsed from each decoded name into both
            // slices, as a side effect of sorting.
            slice1.index = NameParser.parseIndex(name1);
            slice2.index = NameParser.parseIndex(name2);

            return name1.compareTo(name2);
        } catch (UnsupportedEncodingException e) {
            // If UTF-8 is unsupported, the failure is logged and the pair compares as equal.
            Log.e("JPEGHelper", e.getMessage());
        }

        return 0;
    }
}
