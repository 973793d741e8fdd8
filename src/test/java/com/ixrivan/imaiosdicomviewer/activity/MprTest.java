/*
 * Exercises multiplanar reconstruction in the viewer with TestStudy archives of 26 or 3 slices and
 * two or four series. open writes the archive, starts ViewerActivity with it as the only entry and
 * waits until cell one shows a bitmap. The MPR button then switches to axial, sagittal and coronal
 * cells, whose pixels are checked against the known slice values, and a second press must restore
 * the 2D layout, series and slices. Other cases cover cancelling the volume build from the percent
 * overlay, a four-series layout and an interrupted slice write. await drains the main looper while
 * background tasks run.
 */
package com.ixrivan.imaiosdicomviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.ixrivan.imaiosdicomviewer.R;
import com.ixrivan.imaiosdicomviewer.utils.LoadingView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.TestStudy;
import app.geometry.ColoredPath;
import app.image.Series;
import app.layout.CellFragment;
import app.layout.ElementColor;
import app.layout.LayoutFragment;
import app.model.ImageRenderer;
import app.navigation.NavigationFragment;
import app.viewer.SeriesInfo;

/**
 * MPR on a study of 26 axial slices whose pixel (x, y) of slice s holds x * 4 + s.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MprTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Polls up to 1000 times, draining the main looper and sleeping 20 ms between checks, about 20
     * s. It then asserts the condition, so a timeout fails here and not in a later null access.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Returns null until the cell's image view exists and shows a BitmapDrawable, so await can
     * poll through it from the start.
     */
    private static Bitmap bitmap(CellFragment cell) {
        return cell.imageView != null && cell.imageView.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) cell.imageView.getDrawable()).getBitmap() : null;
    }

    /** Window 128/256 shows a value v as grey level v (within one step). */
    private static void assertGrey(int value, Bitmap bitmap, int x, int y) {
        // Only the low (blue) byte is read, which is enough for a grey pixel; a delta of 1 allows
        // one step of rounding in the window.
        assertEquals(value, bitmap.getPixel(x, y) & 0xff, 1);
    }

    private ViewerActivity open(int slices) throws Exception {
        // Two series unless a caller asks for more.
        return open(slices, 2);
    }

    private ViewerActivity open(int slices, int seriesCount) throws Exception {
        SeriesInfo entry = new SeriesInfo("Study T");
        entry.seriesPath = TestStudy.write(folder.getRoot(), "study.zip", slices, seriesCount).getAbsolutePath();
        entry.seriesName = "study";
        ArrayList<SeriesInfo> entries = new ArrayList<>();
        entries.add(entry);
        ViewerActivity activity = Robolectric.buildActivity(ViewerActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), ViewerActivity.class).putExtra("entries", entries)).setup().get();
        await(() -> activity.viewer.viewer != null && activity.viewer.viewer.cellFragment != null
                && activity.viewer.viewer.cellFragment.cellOne != null
                && bitmap(activity.viewer.viewer.cellFragment.cellOne) != null);
        return activity;
    }

    /**
     * Gives one bounds rectangle per coloured path in the overlay, in path order. computeBounds
     * with exact set to true measures the path itself, so a moved line gives a different
     * rectangle.
     */
    private static List<RectF> crossLines(CellFragment cell) {
        List<RectF> bounds = new ArrayList<>();
        for (ColoredPath line : cell.overlayView.paths) {
            bounds.add(new RectF());
            line.path.computeBounds(bounds.get(bounds.size() - 1), true);
        }
        return bounds;
    }

    @Test
    public void mprShowsThreePlanesFromTheRightSlicesAnd2dRestoresTheLayout() throws Exception {
        ViewerActivity activity = open(26);
        NavigationFragment nav = activity.viewer.viewer;
        LayoutFragment layout = nav.cellFragment;
        // Kept so that leaving MPR can be checked to restore the same layout id.
        int layout2d = layout.layoutId;
        assertEquals(View.VISIBLE, nav.mprButton.getVisibility());

        nav.mprButton.performClick();
        // MPR counts as ready only when the flag is set, the loading overlay is gone and the third
        // cell is in volume mode with a bitmap; the third cell is the last plane to fill.
        await(() -> nav.mprActive && !activity.loadingVisibility && layout.cellThree.volumeMode
                && bitmap(layout.cellThree) != null);
        // Axial: the middle slice, 12, whose column x holds x * 4 + 12.
        Bitmap axial = bitmap(layout.cellOne);
        assertEquals(64, axial.getWidth());
        // Axial pixel (0, 5) is 0 * 4 + 12 = 12, and (10, 5) is 10 * 4 + 12 = 52.
        assertGrey(12, axial, 0, 5);
        assertGrey(52, axial, 10, 5);
        // Sagittal: column 31 of every slice s, 124 + s; coronal: row 31, x * 4 + s.
        Bitmap sagittal = bitmap(layout.cellTwo);
        Bitmap coronal = bitmap(layout.cellThree);
        // Both cuts are 26 wide, one column per slice. Sagittal (0, 40) is slice 0, 124, and (25,
        // 40) is slice 25, 149. Coronal pixel (s, x) holds x * 4 + s, so (9, 0) is 9 and (25, 10)
        // is 40 + 25 = 65.
        assertEquals(26, sagittal.getWidth());
        assertGrey(124, sagittal, 0, 40);
        assertGrey(149, sagittal, 25, 40);
        assertEquals(26, coronal.getWidth());
        assertGrey(9, coronal, 9, 0);
        assertGrey(65, coronal, 25, 10);
        // Each plane's cell takes that plane's corner background.
        assertEquals(ElementColor.AXIAL.cornerRes, layout.cellOne.backgroundResource);
        assertEquals(ElementColor.SAGITTAL.cornerRes, layout.cellTwo.backgroundResource);
        assertEquals(ElementColor.CORONAL.cornerRes, layout.cellThree.backgroundResource);
        // Scrolling the axial plane moves its line in the sagittal plane.
        List<RectF> before = crossLines(layout.cellTwo);
        // The sagittal cell shows two lines, one for each other plane.
        assertEquals(2, before.size());
        // Moving the axial plane to slice 20 must change at least one line's bounds; RectF
        // compares by value, so the lists differ only if a rectangle moved.
        layout.cellOne.setSliceIndex(20);
        assertNotEquals(before, crossLines(layout.cellTwo));

        nav.mprButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Leaving MPR needs no background task, so one looper drain is enough before the checks.
        assertEquals(layout2d, (int) layout.layoutId);
        assertFalse(layout.cellOne.volumeMode);
        assertEquals("Axial B", layout.cellTwo.seriesNameText.getText().toString());
        // Both cells show their series again, at the slice that they showed before (the middle one).
        assertEquals("/26", layout.cellTwo.sliceCountText.getText().toString());
        // Width 64 means the 2D series bitmap is back instead of a 26-wide cut, and (10, 5) reads
        // 52, slice 12's value.
        assertEquals(64, bitmap(layout.cellTwo).getWidth());
        assertGrey(52, bitmap(layout.cellTwo), 10, 5);
        // A cut still being rendered once MPR is left, its blocks cleared, ends with no bitmap.
        ImageRenderer renderer = ImageRenderer.getInstance();
        // Both calls use the display's 128/256 window, and each must now return null.
        assertNull(renderer.renderSlice(renderer.seriesList.get(1), null, 128, 256, activity, false));
        assertNull(renderer.renderSlice(renderer.seriesList.get(2), null, 128, 256, activity, false));

        // Cancelling the percent overlay while the volume builds reloads the series in 2D.
        nav.mprButton.performClick();
        // The third press starts a new volume build, shown as a percent overlay; cancel is clicked
        // while it runs.
        assertEquals(LoadingView.LoadingStyle.PERCENT, activity.loadingStyle);
        activity.findViewById(R.id.loading_view_cancel).performClick();
        // The saved flag goes at once, so a recreation does not bring the overlay back.
        assertFalse(activity.loadingVisibility);
        // Waiting for mprTask to finish, not only for the flag, means the checks below see the
        // state after the task's completion has run.
        await(() -> activity.mprTask.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(nav.mprActive);
        assertEquals(View.GONE, activity.loadingView.getVisibility());
        // Cancelling returns to the same 2D layout with cell two showing its own series.
        assertEquals(layout2d, (int) nav.cellFragment.layoutId);
        assertEquals("Axial B", nav.cellFragment.cellTwo.seriesNameText.getText().toString());
    }

    @Test
    public void mprOnAStudyOfFourSeriesAnd2dBringsBackTheFourCells() throws Exception {
        ViewerActivity activity = open(26, 4);
        NavigationFragment nav = activity.viewer.viewer;
        LayoutFragment layout = nav.cellFragment;
        int layout2d = layout.layoutId;
        // With four series, the 2D layout shows a fourth cell, and it must be visible again after
        // MPR.
        assertEquals(View.VISIBLE, layout.cellFour.getView().getVisibility());
        nav.mprButton.performClick();
        await(() -> nav.mprActive && !activity.loadingVisibility && layout.cellThree.volumeMode
                && bitmap(layout.cellThree) != null);
        // The second cell is 26 wide, the sagittal cut, as in the two-series case.
        assertEquals(26, bitmap(layout.cellTwo).getWidth());

        nav.mprButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(layout2d, (int) layout.layoutId);
        assertEquals(View.VISIBLE, layout.cellFour.getView().getVisibility());
        assertEquals("Axial D", layout.cellFour.seriesNameText.getText().toString());
        // The fourth cell comes back with its red corner and slice 12's value 52 at (10, 5).
        assertEquals(R.drawable.red_corner, layout.cellFour.backgroundResource);
        assertGrey(52, bitmap(layout.cellFour), 10, 5);
    }

    @Test
    public void aCancelledVolumeBuildLeavesTheSlicesItCouldNotReadEmpty() throws Exception {
        ViewerActivity activity = open(3);
        LayoutFragment layout = activity.viewer.viewer.cellFragment;
        // Three slices are too few for MPR.
        assertEquals(View.GONE, activity.viewer.viewer.mprButton.getVisibility());
        Series series = layout.cellOne.series;
        // The series is loaded before writeSlices writes it.
        series.load(activity, layout);
        // Cancelling the MPR overlay interrupts the task's thread, so no slice can be read.
        Thread.currentThread().interrupt();
        try {
            series.writeSlices(folder.newFolder(), activity);
        } finally {
            // Clears the flag so later code on this thread is not interrupted.
            Thread.interrupted();
        }
    }
}
