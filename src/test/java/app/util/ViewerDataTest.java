/*
 * Checks Utils' data path on a study archive written by TestStudy. readSeries gives two series of
 * three slices in z order, and createPreviews renders one preview per series. An unreadable
 * archive becomes an AppException carrying the error_zip text. decodePixels masks, signs and
 * rescales raw bytes, and applyWindow turns values into ARGB greys in place. crossReferenceLines
 * keeps only the planes that cut the shown slice.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Color;

import com.ixrivan.imaiosdicomviewer.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.TestStudy;
import app.geometry.Plane;
import app.geometry.Segment;
import app.geometry.Vector2;
import app.geometry.Vector3;
import app.image.ImageHolder;
import app.image.Series;
import app.image.Slice;
import app.layout.LayoutType;
import app.viewer.SeriesInfo;

/**
 * The viewer's data rules in Utils: reading a study archive, pixel values, window and cross lines.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewerDataTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Wraps one archive as the single entry readSeries takes; the list from singletonList cannot
     * be changed.
     */
    private List<SeriesInfo> entries(File archive) {
        SeriesInfo info = new SeriesInfo("Study T");
        info.seriesPath = archive.getAbsolutePath();
        return Collections.singletonList(info);
    }

    @Test
    public void studyArchiveGivesOrderedSeriesAndPreviews() throws Exception {
        List<Series> series = Utils.readSeries(context, entries(TestStudy.write(folder.getRoot(), "study.zip")), "1.2.3", false);

        assertEquals(2, series.size());
        for (int s = 0; s < 2; s++) {
            assertEquals(3, series.get(s).slices.size());
            for (int i = 0; i < 3; i++) {
                Slice slice = series.get(s).slices.get(i);
                assertEquals("1.2.3." + (s + 1), slice.seriesId);
                assertEquals(2f * i, slice.origin.z, 0f);
            }
        }
        // With both series carrying slice geometry, cross-referencing must be reported as
        // possible.
        assertTrue(Utils.canCrossReference(series));

        List<ImageHolder> previews = Utils.createPreviews(context, series);
        Slice first = series.get(1).slices.get(0);
        assertEquals("Axial B", first.description);
        // Window 128/256 and the 0.5 pixel spacing are read from the second series' first slice,
        // and its preview is drawn with that window.
        assertEquals(128, first.windowCenter);
        assertEquals(256, first.windowWidth);
        assertEquals(0.5f, first.pixelSpacing.x, 0f);
        // pixel x * 4 at window 128/256 is the grey x * 4
        assertEquals(Color.rgb(40, 40, 40), previews.get(1).bitmap.getPixel(10, 7));
        // The preview's size is its series' slice count, 3.
        assertEquals(3, previews.get(1).size);
    }

    @Test
    public void unreadableArchiveIsAnArchiveError() throws Exception {
        // Three bytes are not a zip, so the read must surface as an AppException with the
        // localized error_zip message.
        File archive = folder.newFile("broken.zip");
        Files.write(archive.toPath(), new byte[] {1, 2, 3});
        try {
            Utils.readSeries(context, entries(archive), null, false);
            // Reached only if readSeries returned normally. AssertionError is not an AppException,
            // so the catch below does not swallow it.
            throw new AssertionError("no error");
        } catch (AppException e) {
            assertEquals(context.getString(R.string.error_zip), e.getMessage());
        }
    }

    @Test
    public void pixelsAreMaskedSignedRescaledAndWindowed() {
        // 12 bits stored in 16, signed: 0xFFFF is -1 and 0x07FF is 2047; slope 2, intercept 10
        int[] values = Utils.decodePixels(context, new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x07}, 12, 2, 1, 2, 10, true, 2);
        // Bytes are taken low byte first, so FF 07 is 0x07FF. Rescaled, -1 * 2 + 10 gives 8 and
        // 2047 * 2 + 10 gives 4104.
        assertEquals(Arrays.toString(new int[] {8, 4104}), Arrays.toString(values));

        int[] grey = {-500, 100, 1000};
        // applyWindow rewrites the array in place. With centre 128 and width 256, -500 clamps to
        // black, 100 becomes grey 100 and 1000 clamps to white.
        Utils.applyWindow(grey, 128, 256, false);
        assertEquals(Arrays.toString(new int[] {Color.BLACK, Color.rgb(100, 100, 100), Color.WHITE}), Arrays.toString(grey));
        int[] inverted = {-500};
        // With inversion on, the value that was black comes out white.
        Utils.applyWindow(inverted, 128, 256, true);
        assertEquals(Color.WHITE, inverted[0]);
    }

    /**
     * Builds a 64 by 64 slice with 0.5 spacing. Row and column vectors set its plane's
     * orientation, origin sets its position, and color is what a cross line drawn from it must
     * carry.
     */
    private static Slice slice(Vector3 row, Vector3 column, Vector3 origin, int color) {
        Slice slice = new Slice(new Vector2(0.5f, 0.5f), 64, 64, new ArrayList<>(), new ArrayList<>());
        slice.segment = new Segment(row, column);
        slice.origin = origin;
        slice.color = color;
        return slice;
    }

    @Test
    public void crossLinesAreWhereOtherPlanesCutTheShownOne() {
        Slice axial = slice(new Vector3(1, 0, 0), new Vector3(0, 1, 0), new Vector3(0, 0, 0), 1);
        Slice sagittal = slice(new Vector3(0, 1, 0), new Vector3(0, 0, -1), new Vector3(10, 0, 0), 7);
        // The sagittal plane at x 10 cuts the axial plane along x = 10. The parallel slice at z 5
        // never meets it, and the shown slice itself is not a line, so exactly one line comes
        // back.
        Slice parallel = slice(new Vector3(1, 0, 0), new Vector3(0, 1, 0), new Vector3(0, 0, 5), 3);

        List<Plane> lines = Utils.crossReferenceLines(axial, LayoutType.LAYOUT_TWO_H, Arrays.asList(axial, sagittal, parallel));

        assertEquals(1, lines.size());
        Plane line = lines.get(0);
        assertEquals(10f, line.origin.x, 1e-5f);
        assertEquals(0f, line.origin.y, 1e-5f);
        assertEquals(0f, line.direction.x, 1e-5f);
        // Only the size of the direction along y is checked, so the line may point either way.
        assertEquals(1f, Math.abs(line.direction.y), 1e-5f);
        // colorRes is the sagittal slice's color, 7, and spacing carries the 0.5 pixel spacing.
        assertEquals(7, line.colorRes);
        assertEquals(0.5f, line.spacing.x, 0f);
    }
}
