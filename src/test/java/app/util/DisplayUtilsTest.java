/*
 * Pins DisplayUtils' text, geometry and window rules with fixed inputs and exact outputs. It runs
 * under Robolectric because applyWindow works on android Bitmap and Color.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// A plain Application: these classes need none of the app's start-up.
@Config(application = android.app.Application.class)
@RunWith(RobolectricTestRunner.class)
public class DisplayUtilsTest {

    /**
     * Builds a segment from (x1, y1) to (x2, y2). Argument order fixes the line's direction, and
     * angleBetween depends on that direction.
     */
    private static CoordinateLine line(float x1, float y1, float x2, float y2) {
        return new CoordinateLine(new Coordinate(x1, y1), new Coordinate(x2, y2));
    }

    @Test
    public void textRules() {
        // Caret-separated name parts become words, empty parts and surrounding spaces are dropped,
        // and runs of spaces collapse to one.
        assertEquals("Doe John", DisplayUtils.formatDicomString("Doe^John^^^ "));
        assertEquals("CT thorax", DisplayUtils.formatDicomString(" CT  thorax "));
        // Under 100 a distance stays in whole millimetres, while 153 becomes 15.3 cm, so the
        // switch to centimetres lies between 99 and 153.
        assertEquals("7 mm", DisplayUtils.formatDistance(7.0));
        assertEquals("99 mm", DisplayUtils.formatDistance(99.0));
        assertEquals("15.3 cm", DisplayUtils.formatDistance(153.0));
        // Leading zeros count as digits, a minus sign does not, and an empty string is not
        // numeric; parseInt of "" gives 0 instead of throwing.
        assertTrue(DisplayUtils.isNumeric("0420"));
        assertFalse(DisplayUtils.isNumeric("-420"));
        assertFalse(DisplayUtils.isNumeric(""));
        assertEquals(3, DisplayUtils.parseInt("3"));
        assertEquals(0, DisplayUtils.parseInt(""));
        // baseName drops the directory and the extension, and a name with neither comes back
        // unchanged.
        assertEquals("study", DisplayUtils.baseName("/data/files/study.zip"));
        assertEquals("1a2b", DisplayUtils.baseName("1a2b"));
        // "IMG0012.dcm" gives 12 from its digits, and a name with no digits gives 0.
        assertEquals(12, NameParser.parseIndex("IMG0012.dcm"));
        assertEquals(0, NameParser.parseIndex("slice"));
    }

    @Test
    public void geometryRules() {
        // A right angle reads 90 one way and 270 the other: the viewer keeps the smaller.
        CoordinateLine horizontal = line(0, 0, 10, 0);
        CoordinateLine vertical = line(0, 0, 0, 10);
        // angleBetween is not symmetric: swapping the two lines gives 270 instead of 90, and the
        // 45 degree diagonal reads 45.
        assertEquals(90.0, DisplayUtils.angleBetween(horizontal, vertical), 1e-9);
        assertEquals(270.0, DisplayUtils.angleBetween(vertical, horizontal), 1e-9);
        assertEquals(45.0, DisplayUtils.angleBetween(horizontal, line(5, 5, 10, 10)), 1e-9);

        // A vertical and a horizontal line through the middle of 512 meet at (128, 256), and the
        // two diagonals meet at (5, 5) even though the first is only one unit long; parallel lines
        // give null.
        assertEquals(new Coordinate(128, 256), DisplayUtils.intersect(line(128, 0, 128, 512), line(0, 256, 512, 256)));
        assertEquals(new Coordinate(5, 5), DisplayUtils.intersect(line(0, 0, 1, 1), line(0, 10, 10, 0)));
        assertNull(DisplayUtils.intersect(line(0, 0, 10, 0), line(0, 5, 10, 5)));
        // compareWith orders by x first, then by y: (1, 2) comes before (1, 3), and (2, 0) comes
        // after (1, 3).
        assertTrue(new Coordinate(1, 2).compareWith(new Coordinate(1, 3)) < 0);
        assertTrue(new Coordinate(2, 0).compareWith(new Coordinate(1, 3)) > 0);
    }

    @Test
    public void windowCentresOnMinusLevel() {
        Bitmap picture = Bitmap.createBitmap(new int[] {Color.rgb(0, 128, 255), Color.rgb(100, 110, 120)}, 2, 1, Bitmap.Config.ARGB_8888);
        // Full window centred on 128 keeps the picture; a window of 20 around 110 stretches it.
        Bitmap same = DisplayUtils.applyWindow(picture, 256, -128);
        assertEquals(Color.rgb(0, 128, 255), same.getPixel(0, 0));
        Bitmap narrow = DisplayUtils.applyWindow(picture, 20, -110);
        // A window of 20 around 110 covers 100 to 120. In the first pixel, 128 and 255 lie above
        // it and saturate to 255, while 0 lies below and stays 0. In the second pixel, 100, 110
        // and 120 map to 0, 128 and 255.
        assertEquals(Color.rgb(0, 255, 255), narrow.getPixel(0, 0));
        assertEquals(Color.rgb(0, 128, 255), narrow.getPixel(1, 0));
    }
}
