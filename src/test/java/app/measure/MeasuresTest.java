/*
 * Drives the ruler, protractor and study-annotation tools end to end in a Robolectric-built viewer
 * activity. open() writes the test study to a temp folder, launches the activity with it, and
 * polls until the first cell shows a bitmap. The helpers act on the cell like a user: selectTool
 * clicks the tool switch row, screen maps image pixels to view coordinates, and touch, tap and
 * longPress dispatch MotionEvents and then idle the main looper. draw renders views into a
 * recording Canvas so the tests can read measure labels. Every test must call open() first,
 * because nav and cell start out null.
 */
package app.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.TestStudy;
import app.layout.CellFragment;
import app.layout.LayoutFragment;
import app.navigation.NavigationFragment;
import app.navigation.SwitchAdapter;
import app.navigation.ToolType;
import app.viewer.SeriesInfo;
import com.ixrivan.imaiosdicomviewer.R;
import com.ixrivan.imaiosdicomviewer.activity.ViewerActivity;

/**
 * Measures and study annotations drawn through the cell's own touch listeners, on TestStudy's
 * slices (64x64, 0.5 mm pixel spacing).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MeasuresTest {

    /**
     * Gives each test its own folder for the study archive, removed once the test ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Navigation fragment of the activity under test, set by open().
     */
    private NavigationFragment nav;
    /**
     * First cell of the current layout, read again by awaitRendered because loading a series
     * replaces the layout fragment.
     */
    private CellFragment cell;
    /**
     * Kept so the annotation test can pass the same series list to loadSeries.
     */
    private final ArrayList<SeriesInfo> entries = new ArrayList<>();

    private void open() throws Exception {
        SeriesInfo entry = new SeriesInfo("Study T");
        entry.seriesPath = TestStudy.write(folder.getRoot(), "study.zip").getAbsolutePath();
        entries.add(entry);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewerActivity.class)
                .putExtra("studyTitle", "Study T").putExtra("entries", entries);
        // setup() takes the activity through create, start and resume, so its fragments exist
        // before they are reached through viewer.viewer.
        nav = Robolectric.buildActivity(ViewerActivity.class, intent).setup().get().viewer.viewer;
        // Passing null makes any layout fragment count as new.
        awaitRendered(null);
    }

    private void awaitRendered(LayoutFragment old) throws InterruptedException {
        // Polls at most 1000 times, 20 ms apart (about 20 s): the sleep lets work on other threads
        // go on, and idle() runs whatever they posted back to the main thread.
        for (int i = 0; i < 1000 && !rendered(old); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Fails here, rather than letting the test go on with a cell that has not rendered.
        assertTrue(rendered(old));
        cell = nav.cellFragment.cellOne;
    }

    private boolean rendered(LayoutFragment old) {
        // A fragment equal to old is ignored, so after loadSeries only the new layout's cell can
        // count as rendered.
        CellFragment first = nav == null || nav.cellFragment == null || nav.cellFragment == old ? null : nav.cellFragment.cellOne;
        return first != null && first.imageView != null && first.imageView.getDrawable() instanceof BitmapDrawable;
    }

    /** Picks a tool as the utils switch row does. */
    private void selectTool(ToolType tool) {
        RecyclerView utils = nav.rootView.findViewById(R.id.recyclerViewSwitchUtils);
        ((SwitchAdapter.SwitchViewHolder) utils.findViewHolderForAdapterPosition(tool.ordinal())).container.performClick();
        // Checks the cell's selected tool against the tool's code, which shows the click reached
        // the cell.
        assertEquals(tool.code, cell.selectedTool.intValue());
    }

    /** Screen position of an image point in the first cell. */
    private float[] screen(float x, float y) {
        float[] point = {x, y};
        // The image matrix carries the fit scale and any pan, so tests can name points in image
        // pixels.
        cell.imageView.getImageMatrix().mapPoints(point);
        return point;
    }

    private void touch(int action, float[] at) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, at[0], at[1], 0);
        // Goes to the cell's root view, so the cell's own touch listeners handle it; the meta
        // state is 0.
        cell.rootView.dispatchTouchEvent(event);
        event.recycle();
        // Runs whatever the listeners posted, so state is settled before the next step or
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(float[] at) {
        touch(MotionEvent.ACTION_DOWN, at);
        // The move at the same spot matters: the ruler test shows the marker only appears after a
        // move.
        touch(MotionEvent.ACTION_MOVE, at);
        touch(MotionEvent.ACTION_UP, at);
    }

    private void longPress(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, new float[] {x, y});
        // Holds the press for 400 ms of looper time, so a long-press callback posted on down can
        // run before the release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        touch(MotionEvent.ACTION_UP, new float[] {x, y});
    }

    /** Draws the views and returns the texts they wrote. */
    private static List<String> draw(View... views) {
        List<String> texts = new ArrayList<>();
        // Records each four-argument drawText string in call order instead of painting it; all
        // other drawing still goes into the 400x400 bitmap.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        };
        for (View view : views)
            view.draw(canvas);
        return texts;
    }

    private DistanceMeasureView ruler(float x0, float y0, float x1, float y1) {
        tap(screen(x0, y0));
        tap(screen(x1, y1));
        // With the ruler tool, the first tap sets the start and the second the end; the newest
        // ruler is last in the slice's list.
        return cell.slice.rulerViews.get(cell.slice.rulerViews.size() - 1);
    }

    @Test
    public void rulerDragDrawsTheDistanceInMillimetresAndItsEndMoves() throws Exception {
        open();
        selectTool(ToolType.RULER);
        touch(MotionEvent.ACTION_DOWN, screen(10, 10));
        touch(MotionEvent.ACTION_MOVE, screen(10, 10));
        // The marker is attached while the finger is down and is dropped on release.
        assertNotNull(nav.marker.getParent());
        touch(MotionEvent.ACTION_UP, screen(10, 10));
        assertNull(nav.marker);
        tap(screen(50, 40));
        // The segment from (10,10) to (50,40) is sqrt(40² + 30²) = 50 pixels, so 25 mm, and the
        // label text is drawn twice.
        DistanceMeasureView ruler = cell.slice.rulerViews.get(0);
        assertSame(cell.cellLayout, ruler.getParent());
        // 40 x 30 pixels of 0.5 mm
        assertEquals(List.of("25 mm", "25 mm"), draw(ruler));

        float[] end = screen(50, 40);
        touch(MotionEvent.ACTION_DOWN, end);
        // Starting on the end point, a drag moves only that end and adds no new ruler.
        touch(MotionEvent.ACTION_MOVE, new float[] {end[0] - 30, end[1]});
        touch(MotionEvent.ACTION_MOVE, new float[] {end[0] - 60, end[1]});
        touch(MotionEvent.ACTION_UP, new float[] {end[0] - 60, end[1]});
        assertEquals(1, cell.slice.rulerViews.size());
        // mapRadius(1) gives screen pixels per image pixel, so the 60 screen pixels dragged are 60
        // divided by that scale in image pixels.
        assertEquals(50 - 60 / cell.imageView.getImageMatrix().mapRadius(1), ruler.endX, 0.01);
        assertEquals(List.of("17 mm", "17 mm"), draw(ruler));

        // The ruler follows a pan, leaves with its slice and hides with the annotation switch.
        cell.translateImage(-10, 0);
        // The screen position of the arrow is worked out while drawing, so the pan only reaches
        // arrowStartX after this draw.
        draw(ruler);
        assertEquals(screen(10, 10)[0], ruler.arrowStartX, 0.01);
        // Rulers belong to their slice: leaving it detaches the view, and coming back attaches the
        // same instance again.
        cell.setSliceIndex(1);
        assertNull(ruler.getParent());
        cell.setSliceIndex(0);
        assertSame(cell.cellLayout, ruler.getParent());
        nav.annotationSwitch.setChecked(false);
        assertNull(ruler.getParent());
    }

    @Test
    public void protractorDrawsTwoSegmentsAndTheSmallerAngle() throws Exception {
        open();
        selectTool(ToolType.PROTRACTOR);
        // Each tap moves segmentState to the next value, and the fourth tap wraps it back to the
        // first.
        CellFragment.SegmentState[] states = CellFragment.SegmentState.values();
        // The first segment runs flat along x, and the second goes 30 right and 30 down, so it
        // lies at 45 degrees.
        float[][] points = {{5, 5}, {45, 5}, {5, 30}, {35, 60}};
        for (int i = 0; i < 4; i++) {
            tap(screen(points[i][0], points[i][1]));
            assertEquals(states[(i + 1) % 4], cell.segmentState);
        }
        AngleView angle = cell.slice.angleViews.get(0);
        assertEquals(DistanceMeasureView.CapStyle.ARROW, angle.segmentView2.endStyle);
        // 0 and 45 degrees: 45 one way round, 315 the other.
        assertEquals(List.of("45°", "45°"), draw(angle.segmentView1, angle.segmentView2, angle));

        // On the label only, away from both segments.
        longPress(angle.labelX + 25, angle.labelY - 5);
        // The long press selects the angle alone as the layout's annotation selection.
        assertEquals(List.of(angle), nav.cellFragment.annotations);
    }

    @Test
    public void aLongPressedMeasureIsSelectedAndTheSelectionScreenDeletesIt() throws Exception {
        open();
        selectTool(ToolType.RULER);
        DistanceMeasureView first = ruler(10, 10, 50, 40);
        DistanceMeasureView second = ruler(10, 50, 40, 60);
        // The labels get their positions while drawing, and the long presses below aim at them.
        draw(first, second);
        LayoutFragment layout = nav.cellFragment;

        // On the label only, away from the line and its ends.
        longPress(first.labelX - 10, first.labelY);
        // A long press on the label opens the selection bar with one measure counted.
        assertTrue(layout.annotationBarVisible);
        assertEquals("1 measure selected", layout.annotSelectText.getText().toString());
        // Cancel only closes the bar; both rulers stay.
        layout.cancelButton.performClick();
        assertFalse(layout.annotationBarVisible);
        assertEquals(2, cell.slice.rulerViews.size());

        longPress(first.labelX - 10, first.labelY);
        layout.selectAllCheck.performClick();
        assertEquals("2 measures selected", layout.annotSelectText.getText().toString());
        // Delete removes every selected ruler from the slice list and from the layout.
        layout.deleteAnnotButton.performClick();
        assertFalse(layout.annotationBarVisible);
        assertTrue(cell.slice.rulerViews.isEmpty());
        assertNull(first.getParent());
        assertNull(second.getParent());
    }

    @Test
    public void studyAnnotationsAreDrawnFromTheJsonAndInterpolatedBetweenKeySlices() throws Exception {
        open();
        LayoutFragment old = nav.cellFragment;
        // Keyed by series: the arrow has key slices 0 and 2, with one start and end point for
        // each, and the rectangle is on slice 1 only.
        nav.loadSeries(entries, "{'1.2.3.1': [{'type': 'arrow', 'color': '#FF0000', 'instance': {"
                + "'start': [{'x': 10, 'y': 10}, {'x': 30, 'y': 10}], 'end': [{'x': 20, 'y': 20}, {'x': 40, 'y': 40}],"
                + " 'pos': ['0', '2']}}, {'type': 'rectangle', 'color': '#00FF00', 'instance': {"
                + "'start': [{'x': 1, 'y': 2}], 'end': [{'x': 8, 'y': 9}], 'pos': ['1']}}]}");
        awaitRendered(old);
        // Slice 0 is a key slice of the arrow alone.
        assertEquals(1, cell.annotationViews.size());
        ArrowView arrow = (ArrowView) cell.annotationViews.values().iterator().next();
        assertEquals(screen(10, 10)[0], arrow.startX, 0.01);

        // On slice 1, halfway between the keys, the start goes from (10,10) and (30,10) to
        // (20,10), and the end from (20,20) and (40,40) to (30,30).
        cell.setSliceIndex(1);
        assertEquals(2, cell.annotationViews.size());
        // The same arrow view is reused across slices, looked up by its slice filter.
        assertSame(arrow, cell.annotationViews.get(cell.series.sliceFilters.get(0)));
        float[] halfway = screen(20, 10);
        assertEquals(halfway[0], arrow.startX, 0.01);
        assertEquals(screen(30, 30)[1], arrow.endY, 0.01);
        assertTrue(cell.annotationViews.get(cell.series.sliceFilters.get(1)) instanceof RectangleView);
        // The annotations reach only the cell that shows that series.
        assertTrue(nav.cellFragment.cellTwo.annotationViews.isEmpty());

        nav.annotationSwitch.setChecked(false);
        assertNull(arrow.getParent());
    }
}
