/*
 * Gathers stateless display helpers: pixel conversion, DICOM text and distance labels, line angles
 * and crossings, text parsing, and bitmap work such as windowing, fitting and turning. The public
 * methods do not call one another; only applyWindow uses the private window step, and no state is
 * kept between calls.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.InputStream;
import java.util.Locale;

/**
 * Display helpers: sizes, labels, measures and pictures.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * Density-independent pixels to rounded screen pixels; 0 without resources.
     */
    public static int dpToPx(int dp, Resources resources) {
        if (resources == null) return 0;
        // Adds 0.5 before truncating, which rounds. For example, 3 dp at density 1.5 gives 4.5 +
        // 0.5 = 5 px.
        return (int) (dp * resources.getDisplayMetrics().density + 0.5f);
    }

    /**
     * A DICOM person name or text value for display: component separators '^' become spaces,
     * runs of spaces collapse and the padding is trimmed ("Doe^John^^^" gives "Doe John").
     */
    public static String formatDicomString(String value) {
        // Collapses every whitespace run, including tabs and newlines, not only the spaces made
        // from '^'.
        return value.replace('^', ' ').replaceAll("\\s+", " ").trim();
    }

    /**
     * Label of a measured distance in millimetres: whole millimetres below 10 cm, centimetres with
     * one decimal from there.
     */
    public static String formatDistance(Double distance) {
        double mm = distance == null ? 0 : distance;
        // For example, 42.6 gives "43 mm", 99.4 gives "99 mm" and 123.4 gives "12.3 cm"; a null
        // distance prints as "0 mm". Locale.ENGLISH keeps the decimal separator a dot.
        if (Math.abs(mm) < 100) return String.format(Locale.ENGLISH, "%d mm", Math.round(mm));
        return String.format(Locale.ENGLISH, "%.1f cm", mm / 10);
    }

    /**
     * Angle in degrees, 0 to 360, turning from the direction of the first line to that of the
     * second. The two orders add up to 360, so the smaller one is the angle between the lines.
     */
    public static Double angleBetween(CoordinateLine first, CoordinateLine second) {
        double from = Math.atan2(first.end.y - first.start.y, first.end.x - first.start.x);
        double to = Math.atan2(second.end.y - second.start.y, second.end.x - second.start.x);
        double degrees = Math.toDegrees(to - from);
        // to - from lies strictly between -360 and 360, so one wrap is enough. A first line along
        // +x and a second along +y give 90; the reverse order gives -90 + 360 = 270.
        return degrees < 0 ? degrees + 360 : degrees;
    }

    /**
     * The crossing point of the two lines (taken as infinite), or null when they are parallel.
     */
    public static Coordinate intersect(CoordinateLine first, CoordinateLine second) {
        // Each line is written as a·x + b·y = c, with a = dy and b = start.x - end.x, and the pair
        // is then solved by Cramer's rule.
        float dy1 = first.end.y - first.start.y;
        float dx1 = first.start.x - first.end.x;
        float c1 = dy1 * first.start.x + dx1 * first.start.y;
        float dy2 = second.end.y - second.start.y;
        float dx2 = second.start.x - second.end.x;
        float c2 = dy2 * second.start.x + dx2 * second.start.y;
        float denom = dy1 * dx2 - dy2 * dx1;
        // Only an exact zero counts as parallel, and a line whose two points coincide also ends
        // here.
        if (denom == 0f) return null;
        // For example, (0,0)-(2,2) and (0,2)-(2,0) give denom = -8, and both coordinates come to
        // -8 / -8 = 1, so the crossing is (1, 1).
        return new Coordinate((dx2 * c1 - dx1 * c2) / denom, (dy1 * c2 - dy2 * c1) / denom);
    }

    /**
     * True for a non-empty string of digits only, such as a PIN.
     */
    public static boolean isNumeric(String value) {
        if (value == null || value.isEmpty()) return false;
        for (int i = 0; i < value.length(); i++) {
            // Character.isDigit also accepts non-ASCII Unicode digits.
            if (!Character.isDigit(value.charAt(i))) return false;
        }
        return true;
    }

    /**
     * The integer in the text, or 0 when there is none (an empty stored list gives "").
     */
    public static int parseInt(String value) {
        try {
            // Leading and trailing spaces are trimmed first. An empty string, null, non-numeric
            // text and values beyond the int range all give 0.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    /**
     * The file name of a path without its folders and extension ("/a/b/study.zip" gives "study").
     */
    public static String baseName(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // A dot at position 0 is kept, so ".hidden" stays whole, and only the last extension is
        // removed: "a.tar.gz" gives "a.tar". A path without '/' makes lastIndexOf return -1, so
        // the whole path is used.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Decodes an encoded picture (PNG, JPEG...); null when the data is not one.
     */
    public static Bitmap decodeBitmap(InputStream stream) {
        return BitmapFactory.decodeStream(stream);
    }

    /**
     * A copy of a picture with a window applied to each colour channel: the window is width wide
     * and level is added to each value first, so level -c centres it on c.
     */
    public static Bitmap applyWindow(Bitmap bitmap, int width, int level) {
        if (bitmap == null) return null;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // scale spreads width source values over 256 grey steps; a width of 0 or less counts as 1.
        float scale = 256f / Math.max(1, width);
        for (int p = 0; p < pixels.length; p++) {
            int argb = pixels[p];
            int r = window((argb >> 16) & 0xff, level, scale);
            int g = window((argb >> 8) & 0xff, level, scale);
            int b = window(argb & 0xff, level, scale);
            // The alpha byte is copied unchanged; only red, green and blue are windowed.
            pixels[p] = (argb & 0xff000000) | (r << 16) | (g << 8) | b;
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Scales the matrix so that a bitmap of bitmapWidth x bitmapHeight fits toWidth x toHeight once
     * turned by the series' gantry angle (a quarter turn swaps the two sides).
     */
    public static void applyOrientation(Matrix matrix, int bitmapWidth, int bitmapHeight, app.model.Plane plane,
                                        float toWidth, float toHeight, app.model.Series series) {
        // Only exactly 90 or -90 swaps the sides; any other angle fits the unturned size.
        boolean turned = Math.abs(series.gantryAngle) == 90;
        float width = turned ? bitmapHeight : bitmapWidth;
        float height = turned ? bitmapWidth : bitmapHeight;
        // Takes the smaller ratio so both sides fit. For example, 512 x 256 into 400 x 300 gives
        // min(0.78, 1.17) = 0.78 unturned and min(1.56, 0.59) = 0.59 turned.
        float scale = Math.min(toWidth / width, toHeight / height);
        // setScale replaces whatever the matrix held before.
        matrix.setScale(scale, scale);
    }

    /**
     * A copy of the bitmap turned by the gantry angle and mirrored left to right when flipped.
     */
    public static Bitmap applyOrientation(Context context, float gantryAngle, boolean flipped, Bitmap bitmap,
                                          app.model.Series series) {
        Matrix matrix = new Matrix();
        matrix.postRotate(gantryAngle);
        // postScale comes after postRotate, so it mirrors the already turned picture left to right
        // on screen.
        if (flipped) matrix.postScale(-1f, 1f);
        // filter true smooths the resampled pixels, and the new bitmap is sized to the turned
        // bounds.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Dynamic window: the cell's current image spans the whole grey range, from its lowest to its
     * highest value.
     */
    public static void resetWindow(app.layout.CellFragment cell) {
        // Nothing changes when the cell has no pixel buffer or no pixel array.
        if (cell.pixelBuffer == null || cell.pixelBuffer.pixels == null) return;
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for (int value : cell.pixelBuffer.pixels) {
            min = Math.min(min, value);
            max = Math.max(max, value);
        }
        // For example, values 0 to 4095 give width 4095 and level (4095 + 0) / 2 = 2047. A flat
        // image still gets width 1.
        cell.updateWindowLevel(Math.max(1, max - min), (max + min) / 2);
    }

    private static int window(int value, int level, float scale) {
        // For example, with width 128 (scale 2) and level -100, value 100 gives 0·2 + 128 = 128,
        // value 36 gives 0, and value 164 gives 256, which is clamped to 255.
        return Math.max(0, Math.min(255, (int) Math.floor((value + level) * scale + 128)));
    }
}
