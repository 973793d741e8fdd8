/*
 * Robolectric tests that open a ViewerActivity on a generated study, drive it with synthetic touch
 * events, clicks and dialog buttons, then assert on cell fragments, navigation state, labels and
 * image matrices. The open helpers wait for the first rendered bitmap. touch and its wrappers
 * (drag, pinch, release, doubleTap) build events on a shared fake clock, while clickItem, dialog
 * and dragFromStrip reach into lists, dialogs and drag and drop. Each test gets its own activity
 * and temporary folder.
 */
package app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.DragEvent;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrivan.imaiosdicomviewer.R;
import com.ixrivan.imaiosdicomviewer.activity.ViewerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomInputStream;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.TestStudy;
import app.measure.DistanceMeasureView;
import app.navigation.NavigationFragment;
import app.navigation.ToolType;
import app.radialmenu.RadialButtonView;
import app.viewer.SeriesInfo;

/**
 * The viewer's tools driven as a user drives them: touches on a cell, clicks on the navigation
 * switches and lists, dialog buttons; on a study that TestStudy writes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ViewerToolsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ViewerActivity activity;
    private NavigationFragment nav;
    private LayoutFragment layout;
    /**
     * Fake event clock in milliseconds, moved 50 ms forward by every touch, so gesture timings
     * such as double taps and long presses depend only on the events sent.
     */
    private long time = 10_000;
    /**
     * Set on each ACTION_DOWN and reused by every later event of that gesture, as MotionEvent
     * expects.
     */
    private long downTime;

    private void open(File zip) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SeriesInfo entry = new SeriesInfo("Study T");
        entry.seriesPath = zip.getAbsolutePath();
        entry.seriesName = "study";
        ArrayList<SeriesInfo> entries = new ArrayList<>();
        entries.add(entry);
        // setup() takes the activity through its start-up lifecycle; the study is passed as a
        // one-entry list of SeriesInfo pointing at the zip.
        activity = Robolectric.buildActivity(ViewerActivity.class, new Intent(context, ViewerActivity.class)
                .putExtra("studyTitle", "Study T").putExtra("entries", entries)).setup().get();
        // Rendering completes after work off the main thread, so the loop idles the main looper
        // and sleeps, at most 1000 times 20 ms (about 20 s), until a bitmap shows.
        for (int i = 0; i < 1000 && !rendered(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(rendered());
        // The fragments are read only after rendering, once they are known to exist.
        nav = activity.viewer.viewer;
        layout = nav.cellFragment;
    }

    private boolean rendered() {
        NavigationFragment n = activity.viewer.viewer;
        // Any drawable other than a BitmapDrawable, or none, counts as not rendered yet.
        return n != null && n.cellFragment != null && n.cellFragment.cellOne != null
                && n.cellFragment.cellOne.imageView.getDrawable() instanceof BitmapDrawable;
    }

    private void openStudy() throws Exception {
        open(TestStudy.write(folder.getRoot(), "study.zip"));
    }

    /** Changes the bytes TestStudy writes for one slice of a series. */
    interface Edit {
        byte[] apply(int series, int slice, byte[] dicom) throws Exception;
    }

    /** Opens a zip of TestStudy's slices, three per series, each passed through edit. */
    private void open(int seriesCount, Edit edit) throws Exception {
        // newFile fails when the file already exists, so a test may call this only once per series
        // count.
        File zip = folder.newFile("study" + seriesCount + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Entries run series by series, in slice order, named like "s12.dcm" for series 1
            // slice 2; unlike TestStudy.write, there are always three slices.
            for (int series = 1; series <= seriesCount; series++)
                for (int slice = 0; slice < 3; slice++) {
                    out.putNextEntry(new ZipEntry("s" + series + slice + ".dcm"));
                    out.write(edit.apply(series, slice, TestStudy.dicom(series, slice)));
                }
        }
        open(zip);
    }

    private static void idle() {
        // Runs every task now due on the paused main looper, without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends one touch event with one pointer per (x, y) pair to the view. */
    private void touch(View view, int action, float... xy) {
        // One pointer per pair, with ids 0, 1 and so on; an odd last value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Each event comes 50 ms after the previous one. downTime changes only on ACTION_DOWN, so
        // pointer-down, move and up events keep the gesture's start time.
        time += 50;
        if (action == MotionEvent.ACTION_DOWN) downTime = time;
        // The arguments after coords are meta state, button state, x and y precision, device id,
        // edge flags, source and flags.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, n, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /** One finger dragged from (x, y) by dy in steps, then lifted. */
    private void drag(View view, float x, float y, float dx, float dy, int steps) {
        // drag(view, 100, 20, 0, 30, 4) moves through y 50, 80, 110 and 140 and lifts at 140: 120
        // px in all, over 300 ms.
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= steps; i++)
            touch(view, MotionEvent.ACTION_MOVE, x + dx * i, y + dy * i);
        touch(view, MotionEvent.ACTION_UP, x + dx * steps, y + dy * steps);
    }

    private void pinch(View view, float from, float to) {
        // Both fingers sit on y 60, symmetric about x 160; the second goes down as pointer index
        // 1.
        float y = 60;
        touch(view, MotionEvent.ACTION_DOWN, 160 - from, y);
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 160 - from, y, 160 + from, y);
        for (int i = 1; i <= 4; i++) {
            // The half-gap grows in four equal steps: from 60 to 120 it gives 75, 90, 105 and 120,
            // so the finger gap doubles from 120 to 240. No finger is lifted, so the caller
            // continues the gesture or ends it with release.
            float half = from + (to - from) * i / 4;
            touch(view, MotionEvent.ACTION_MOVE, 160 - half, y, 160 + half, y);
        }
    }

    private void release(View view, float... xy) {
        // Lifts pointer index 1 first, then the last finger at the first pair's position.
        touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), xy);
        touch(view, MotionEvent.ACTION_UP, xy[0], xy[1]);
        time += 400; // the next touch is no double tap
    }

    private void doubleTap(View view) {
        // Two taps on one spot, with 50 ms between events; the looper then runs so that any posted
        // reaction happens before the caller asserts.
        touch(view, MotionEvent.ACTION_DOWN, 100, 60);
        touch(view, MotionEvent.ACTION_UP, 100, 60);
        touch(view, MotionEvent.ACTION_DOWN, 100, 60);
        touch(view, MotionEvent.ACTION_UP, 100, 60);
        idle();
    }

    private static float[] matrix(CellFragment cell) {
        // Android's 3x3 matrix in row order: index 0 is the x scale and index 2 the x translation,
        // the two values the zoom and pan tests compare.
        float[] values = new float[9];
        cell.imageView.getImageMatrix().getValues(values);
        return values;
    }

    private static String text(android.widget.TextView view) {
        return view.getText().toString();
    }

    private AlertDialog dialog(String tag) {
        // Idling first lets a pending fragment transaction show the dialog before it is looked up
        // by tag.
        idle();
        DialogFragment fragment = (DialogFragment) layout.getChildFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return (AlertDialog) fragment.getDialog();
    }

    private void clickItem(RecyclerView list, int position) {
        // The list is measured and laid out by hand at 1000x1000, so view holders exist for the
        // positions asked for.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        View clickable = holder.itemView;
        // Some item layouts put the click listener on an inner view rather than on the item root,
        // so the click falls back to relativeView, then to constraintLayoutPreset.
        if (!clickable.hasOnClickListeners())
            clickable = clickable.findViewById(R.id.relativeView) != null ? clickable.findViewById(R.id.relativeView) : clickable.findViewById(R.id.constraintLayoutPreset);
        // performClick returns true only when a listener handled the click.
        assertTrue(clickable.performClick());
        idle();
    }

    private void chooseTool(ToolType tool) {
        // Tool codes start at 1, while adapter positions start at 0.
        clickItem(activity.findViewById(R.id.recyclerViewSwitchUtils), tool.code - 1);
    }

    private void dragFromStrip(int position, CellFragment target) {
        RecyclerView strip = layout.cellRecycler;
        View item = strip.findViewHolderForAdapterPosition(position).itemView;
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        // A press on the item's centre, moved 60 px up in two steps, is enough for the adapter to
        // record the drag.
        touch(strip, MotionEvent.ACTION_DOWN, x, y);
        touch(strip, MotionEvent.ACTION_MOVE, x, y - 30);
        touch(strip, MotionEvent.ACTION_MOVE, x, y - 60);
        assertEquals(position, layout.cellAdapter.dragPosition);
        // A built drag start and then a drop are sent straight to the target cell's view, in place
        // of a system drag.
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP})
            target.getView().dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).build());
        // The finger is lifted only after the drop.
        touch(strip, MotionEvent.ACTION_UP, x, y - 60);
        idle();
    }

    private int visibleCells() {
        int count = 0;
        for (CellFragment cell : new CellFragment[]{layout.cellOne, layout.cellTwo, layout.cellThree, layout.cellFour})
            if (cell.getView().getVisibility() == View.VISIBLE) count++;
        return count;
    }

    @Test
    public void v2ListToolScrollsSlicesAndTheLabelFollows() throws Exception {
        openStudy();
        CellFragment cell = layout.cellOne;
        // With the default list tool, a 120 px downward drag moves from the first slice to index
        // 2; the label is one-based, hence "3".
        drag(cell.rootView, 100, 20, 0, 30, 4);
        idle();
        assertEquals(2, (int) cell.series.currentIndex);
        assertEquals("3", text(cell.sliceNumberText));
        drag(cell.rootView, 100, 150, 0, -30, 4);
        idle();
        assertEquals(0, (int) cell.series.currentIndex);
        assertEquals("1", text(cell.sliceNumberText));
        // With the study's file gone, the next slice of the other cell cannot be read: no crash.
        assertTrue(new File(folder.getRoot(), "study.zip").delete());
        // This drag on cell two needs a slice from the deleted zip, yet its label still moves to
        // "3".
        drag(layout.cellTwo.rootView, 100, 20, 0, 30, 4);
        idle();
        assertEquals("3", text(layout.cellTwo.sliceNumberText));
    }

    @Test
    public void v3WindowFromDragTypedValuesAndPresets() throws Exception {
        openStudy();
        CellFragment cell = layout.cellOne;
        chooseTool(ToolType.CONTRAST_LUMINOSITY);
        assertEquals(View.VISIBLE, nav.presetLayout.getVisibility());
        drag(cell.rootView, 60, 20, 0, 30, 3);
        idle();
        // The 90 px drag raises the window centre from the image's 128 to 131; the labels carry a
        // leading space.
        assertEquals(" 131", text(cell.windowCenterText));

        cell.windowCenterText.performClick();
        AlertDialog typed = dialog("DialogChangeWLWW");
        ((EditText) typed.findViewById(R.id.editTextWL)).setText("40");
        ((EditText) typed.findViewById(R.id.editTextWW)).setText("400");
        typed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(" 40", text(cell.windowCenterText));
        assertEquals(" 400", text(cell.windowWidthText));

        // CT: the navigation list holds the full list; LUNGS is -700/1400.
        assertEquals(6, nav.presenterAdapter.getItemCount());
        clickItem(nav.presetRecycler, 2);
        assertEquals(" -700", text(cell.windowCenterText));
        assertEquals(" 1400", text(cell.windowWidthText));
        // DEFAULT: the image's own window; DYNAMIC: its pixel range, 0 to 252.
        clickItem(nav.presetRecycler, 0);
        assertEquals(" 128", text(cell.windowCenterText));
        assertEquals(" 256", text(cell.windowWidthText));
        clickItem(nav.presetRecycler, 1);
        // Slice 0's range of 252 gives centre 252 / 2 = 126 and width 252.
        assertEquals(" 126", text(cell.windowCenterText));
        assertEquals(" 252", text(cell.windowWidthText));

        // A long click on the width label opens the same six presets in a dialog; choosing
        // position 3 applies 300/1500 and closes the dialog.
        assertTrue(cell.windowWidthText.performLongClick());
        AlertDialog presets = dialog("DialogPreset");
        RecyclerView list = presets.findViewById(R.id.recyclerViewDialogPreset);
        assertEquals(6, list.getAdapter().getItemCount());
        clickItem(list, 3);
        assertEquals(" 300", text(cell.windowCenterText));
        assertEquals(" 1500", text(cell.windowWidthText));
        assertFalse(presets.isShowing());
    }

    @Test
    public void v4PinchZoomTwoFingerPanDoubleTapReset() throws Exception {
        openStudy();
        CellFragment cell = layout.cellOne;
        float[] fit = matrix(cell);
        // A pinch from 60 to 120 doubles the finger gap; the check only asks for more than 1.2
        // times the fit scale.
        pinch(cell.rootView, 60, 120);
        float[] zoomed = matrix(cell);
        assertTrue(zoomed[0] > fit[0] * 1.2f);
        for (int i = 1; i <= 3; i++)
            touch(cell.rootView, MotionEvent.ACTION_MOVE, 40 + 10 * i, 60 + 10 * i, 280 + 10 * i, 60 + 10 * i);
        float[] panned = matrix(cell);
        assertEquals(zoomed[0], panned[0], 0.01f);
        assertTrue(panned[2] > zoomed[2] + 20);
        release(cell.rootView, 70, 90, 310, 90);
        // A double tap on the zoomed image brings back both the fit scale and the fit translation.
        doubleTap(cell.rootView);
        assertEquals(fit[0], matrix(cell)[0], 0.001f);
        assertEquals(fit[2], matrix(cell)[2], 0.001f);
        // A second pinch is reset to the same fit.
        pinch(cell.rootView, 60, 120);
        release(cell.rootView, 40, 60, 280, 60);
        doubleTap(cell.rootView);
        assertEquals(fit[0], matrix(cell)[0], 0.001f);
        assertEquals(2, visibleCells());
        // At fit, a double tap switches to a single visible cell, and the next one switches back
        // to two.
        doubleTap(cell.rootView);
        assertEquals(1, visibleCells());
        doubleTap(cell.rootView);
        assertEquals(2, visibleCells());
    }

    @Test
    public void v5GoToImageNumberAndItsErrorPath() throws Exception {
        openStudy();
        CellFragment cell = layout.cellOne;
        cell.sliceNumberText.performClick();
        AlertDialog go = dialog("DialogChangeImgNumber");
        EditText number = go.findViewById(R.id.editTextImgNumber);
        // The hint shows the current slice number, 1.
        assertEquals("1", number.getHint().toString());
        number.setText("3");
        go.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("3", text(cell.sliceNumberText));
        // Out of range clamps to the last image, text that is no number goes to the first.
        for (String typed : new String[]{"99", "x", ""}) {
            cell.sliceNumberText.performClick();
            // Each click opens a new dialog fragment, so it is looked up again.
            go = dialog("DialogChangeImgNumber");
            ((EditText) go.findViewById(R.id.editTextImgNumber)).setText(typed);
            go.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(typed.equals("99") ? "3" : "1", text(cell.sliceNumberText));
        }
    }

    @Test
    public void v6LayoutsStripAndDragIntoCells() throws Exception {
        // Four series, left unchanged by the edit.
        open(4, (series, slice, dicom) -> dicom);
        RecyclerView layouts = activity.findViewById(R.id.recyclerViewSwitchLayouts);
        assertEquals(6, layouts.getAdapter().getItemCount());
        // Visible cells per layout position; layoutId is checked against the LayoutType count for
        // each position.
        int[] cells = {1, 2, 2, 3, 3, 4};
        for (int position = 0; position < 6; position++) {
            clickItem(layouts, position);
            assertEquals(LayoutType.values()[position].count, (int) layout.layoutId);
            assertEquals(cells[position], visibleCells());
            // Lets 100 ms of delayed main-looper work run before view positions are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            View one = (View) layout.cellOne.getView().getParent(), two = (View) layout.cellTwo.getView().getParent();
            // Stacked (2H, 3H) or side by side (2V, 3V, and 4's first row).
            if (position > 0)
                assertEquals(position == 1 || position == 3, two.getTop() > one.getTop() && two.getLeft() == one.getLeft());
        }
        // Four cells: each series in the strip shows its cell's colour in its corner.
        RecyclerView strip = layout.cellRecycler;
        for (int i = 0; i < 4; i++) {
            View item = strip.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(View.VISIBLE, item.findViewById(R.id.viewCircle).getVisibility());
            assertEquals(new ElementColor[]{ElementColor.BLUE, ElementColor.YELLOW, ElementColor.GREEN, ElementColor.RED}[i], layout.imageList.get(i).color);
        }
        clickItem(layouts, 1);
        // With two cells, the fourth series has no cell, so it shows no circle.
        assertEquals(View.GONE, strip.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.viewCircle).getVisibility());
        // A swipe mostly to the right, short of scrolling the strip, starts no drag.
        View third = strip.findViewHolderForAdapterPosition(2).itemView;
        int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
        float x = third.getLeft() + 10, y = third.getTop() + 10;
        touch(strip, MotionEvent.ACTION_DOWN, x, y);
        // The move stays one pixel under the touch slop to the right and goes half a slop up, and
        // dragPosition is then expected to stay 0.
        touch(strip, MotionEvent.ACTION_MOVE, x + slop - 1, y - slop / 2f);
        touch(strip, MotionEvent.ACTION_UP, x + slop - 1, y - slop / 2f);
        assertEquals(0, layout.cellAdapter.dragPosition);
        // Series 4 dragged up from the strip into cell one, then series 2 from cell two onto cell one.
        dragFromStrip(3, layout.cellOne);
        assertEquals("SE 4", text(layout.cellOne.seriesIdText));
        // Dropping series 2 onto cell one moves cell one's previous series, 4, into cell two.
        dragFromStrip(1, layout.cellOne);
        assertEquals("SE 2", text(layout.cellOne.seriesIdText));
        assertEquals("SE 4", text(layout.cellTwo.seriesIdText));
    }

    @Test
    public void v7LinkedCellsFollowZoomPanScrollAndWindow() throws Exception {
        openStudy();
        nav.linkCellSwitch.performClick();
        // With linking on, gestures made on cell one are checked on cell two.
        assertTrue(layout.linkEnabled);
        CellFragment one = layout.cellOne, two = layout.cellTwo;
        float fit = matrix(two)[0];
        pinch(one.rootView, 60, 120);
        assertTrue(matrix(two)[0] > fit * 1.2f);
        float x = matrix(two)[2];
        touch(one.rootView, MotionEvent.ACTION_MOVE, 60, 80, 300, 80);
        // Both fingers move 20 px right in two steps at a constant gap, which pans without
        // zooming.
        touch(one.rootView, MotionEvent.ACTION_MOVE, 80, 80, 320, 80);
        assertTrue(matrix(two)[2] > x + 20);
        release(one.rootView, 80, 80, 320, 80);
        drag(one.rootView, 100, 20, 0, 30, 4);
        idle();
        assertEquals("3", text(two.sliceNumberText));
        one.windowCenterText.performClick();
        AlertDialog typed = dialog("DialogChangeWLWW");
        ((EditText) typed.findViewById(R.id.editTextWL)).setText("40");
        ((EditText) typed.findViewById(R.id.editTextWW)).setText("400");
        typed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(" 40", text(two.windowCenterText));
        assertEquals(" 400", text(two.windowWidthText));
        chooseTool(ToolType.CONTRAST_LUMINOSITY);
        drag(one.rootView, 100, 20, 0, 30, 3);
        // From the typed 40, the 90 px drag gives 43: the same rise of 3 as from 128 to 131 in the
        // window test.
        assertEquals(" 43", text(two.windowCenterText));
    }

    @Test
    public void v8InvertAutomaticForMonochrome1AndFromTheSwitch() throws Exception {
        // ISO-8859-1 maps each byte to one char and back, so only that text changes; the new word
        // has the same length, which leaves every length field valid. Series 1 becomes
        // MONOCHROME1, and series 2 stays MONOCHROME2.
        open(2, (series, slice, dicom) -> series == 2 ? dicom : new String(dicom, StandardCharsets.ISO_8859_1)
                .replace("MONOCHROME2", "MONOCHROME1").getBytes(StandardCharsets.ISO_8859_1));
        // Column 0 holds the lowest value: white in MONOCHROME1, black in MONOCHROME2.
        assertEquals(0xffffffff, pixel(layout.cellOne));
        assertEquals(0xff000000, pixel(layout.cellTwo));
        // A down and an up on one spot make a tap, which makes cell two the active cell.
        touch(layout.cellTwo.rootView, MotionEvent.ACTION_DOWN, 100, 60);
        touch(layout.cellTwo.rootView, MotionEvent.ACTION_UP, 100, 60);
        // The touched cell takes the active border, the other one goes back to its plain corner.
        assertEquals(R.drawable.yellow_corner_active, shadowOf(layout.cellTwo.getView().getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.blue_corner, shadowOf(layout.cellOne.getView().getBackground()).getCreatedFromResId());
        // The switch acts on the active cell two; cell one was white already and stays white.
        nav.invertSwitch.performClick();
        idle();
        assertEquals(0xffffffff, pixel(layout.cellTwo));
        assertEquals(0xffffffff, pixel(layout.cellOne));
        // A scroll and a round trip to the other cell keep the cell inverted and the switch on.
        time += 400;
        drag(layout.cellTwo.rootView, 100, 20, 0, 30, 4);
        touch(layout.cellOne.rootView, MotionEvent.ACTION_DOWN, 100, 60);
        touch(layout.cellOne.rootView, MotionEvent.ACTION_UP, 100, 60);
        touch(layout.cellTwo.rootView, MotionEvent.ACTION_DOWN, 100, 60);
        touch(layout.cellTwo.rootView, MotionEvent.ACTION_UP, 100, 60);
        idle();
        assertEquals(2, (int) layout.cellTwo.series.currentIndex);
        // Slice 3's lowest value, 2, inverted.
        assertEquals(253, pixel(layout.cellTwo) & 0xff);
        assertTrue(nav.invertSwitch.isChecked());
        nav.invertSwitch.performClick();
        idle();
        assertEquals(2, pixel(layout.cellTwo) & 0xff);
    }

    private static int pixel(CellFragment cell) {
        // Setting the alpha byte to 0xff makes the value comparable with opaque colour constants;
        // (0, 10) lies in column 0, the lowest value of the ramp.
        return ((BitmapDrawable) cell.imageView.getDrawable()).getBitmap().getPixel(0, 10) | 0xff000000;
    }

    @Test
    public void v9CrossLinesHideWhileScrollingAndComeBackOnRelease() throws Exception {
        // Series 2 sagittal at x = 8, 16, 24 mm: it cuts the axial slices of series 1.
        open(2, (series, slice, dicom) -> {
            if (series == 1) return dicom;
            AttributeList list = new AttributeList();
            list.read(new DicomInputStream(new ByteArrayInputStream(dicom)));
            // Backslashes separate DICOM multi-values. Rows along y and columns along z make these
            // slices sagittal.
            list.replaceWithValueIfPresent(TagFromName.ImageOrientationPatient, "0\\1\\0\\0\\0\\1");
            list.replaceWithValueIfPresent(TagFromName.ImagePositionPatient, (8 + 8 * slice) + "\\0\\0");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            list.write(bytes, TransferSyntax.ExplicitVRLittleEndian, true, true);
            return bytes.toByteArray();
        });
        CellFragment cell = layout.cellOne;
        // A click toggles the switch, so it is clicked only when it is off.
        if (!nav.crossRefSwitch.isChecked()) nav.crossRefSwitch.performClick();
        idle();
        assertEquals(1, cell.overlayView.paths.size());
        // A moving touch, which scrolls slices under the default tool, drops the overlay; lifting
        // the finger rebuilds it with one line.
        touch(cell.rootView, MotionEvent.ACTION_DOWN, 100, 20);
        touch(cell.rootView, MotionEvent.ACTION_MOVE, 100, 50);
        touch(cell.rootView, MotionEvent.ACTION_MOVE, 100, 80);
        assertNull(cell.overlayView);
        touch(cell.rootView, MotionEvent.ACTION_UP, 100, 80);
        assertEquals(1, cell.overlayView.paths.size());
        assertEquals(View.VISIBLE, cell.overlayView.getVisibility());
        nav.crossRefSwitch.performClick();
        assertNull(cell.overlayView);
        // The gap keeps the pinch's first down from pairing with the earlier touch as a double
        // tap.
        time += 400;
        pinch(cell.rootView, 60, 120);
        assertNull(cell.overlayView);
    }

    @Test
    public void v10LongPressOpensTheRadialMenuAndItsButtonsDoWhatTheSwitchesDo() throws Exception {
        openStudy();
        // Kept so the test can check that the reset below replaces the layout fragment.
        LayoutFragment first = layout;
        radial("link_view");
        assertTrue(nav.linkCellSwitch.isChecked());
        assertTrue(layout.linkEnabled);
        // Running a button also closes the menu.
        assertNull(layout.radialMenu);
        radial("contrast_luminosity");
        assertEquals(ToolType.CONTRAST_LUMINOSITY.code, (int) layout.cellOne.selectedTool);
        assertEquals(View.VISIBLE, nav.presetLayout.getVisibility());
        boolean crossRef = nav.crossRefSwitch.isChecked();
        radial("cross_ref");
        assertEquals(!crossRef, nav.crossRefSwitch.isChecked());
        radial("annotation");
        assertFalse(nav.annotationSwitch.isChecked());
        assertFalse(layout.displayAnnot);
        // The second annotation press turns annotations back on for the rest of the test.
        radial("annotation");
        radial("list");
        assertEquals(ToolType.LIST.code, (int) layout.cellOne.selectedTool);
        nav.invertSwitch.performClick();
        // Reset clears the invert switch and builds a new LayoutFragment, so the test waits for it
        // to render and reads it again.
        radial("reset");
        assertFalse(nav.invertSwitch.isChecked());
        for (int i = 0; i < 1000 && !rendered(); i++) {
            idle();
            Thread.sleep(20);
        }
        layout = nav.cellFragment;
        assertNotEquals(first, layout);
        radial("ruler");
        assertEquals(ToolType.RULER.code, nav.selectedTool);
        // With a measure tool a still touch draws, it opens no menu.
        touch(layout.cellOne.rootView, MotionEvent.ACTION_DOWN, 160, 150);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(layout.radialMenu);
    }

    @Test
    public void v11InMprARulerIsRedrawnOnPinchPanAndResetWithCrossLinesOff() throws Exception {
        // 26 slices per series.
        open(TestStudy.write(folder.getRoot(), "study.zip", 26));
        nav.mprButton.performClick();
        // Waits, as open does, until MPR is active, the loading overlay is hidden and cell three
        // is in volume mode.
        for (int i = 0; i < 1000 && !(nav.mprActive && !activity.loadingVisibility && layout.cellThree.volumeMode); i++) {
            idle();
            Thread.sleep(20);
        }
        CellFragment cell = layout.cellOne;
        chooseTool(ToolType.RULER);
        // Two taps 40 px apart place the ruler's ends; the 400 ms gap keeps them from forming a
        // double tap.
        for (float x : new float[]{100, 140}) {
            touch(cell.rootView, MotionEvent.ACTION_DOWN, x, 60);
            touch(cell.rootView, MotionEvent.ACTION_UP, x, 60);
            time += 400;
        }
        DistanceMeasureView ruler = cell.volume.getRulerViews().get(0);
        // Cross lines are turned off, so any redraw seen below comes from the gestures alone.
        if (nav.crossRefSwitch.isChecked()) nav.crossRefSwitch.performClick();
        // The invalidated flag is cleared before each gesture, so wasInvalidated tells whether
        // that gesture redrew the ruler.
        shadowOf(ruler).clearWasInvalidated();
        pinch(cell.rootView, 60, 120);
        release(cell.rootView, 40, 60, 280, 60);
        assertTrue(shadowOf(ruler).wasInvalidated());
        shadowOf(ruler).clearWasInvalidated();
        // Two fingers that keep their distance pan only.
        touch(cell.rootView, MotionEvent.ACTION_DOWN, 40, 60);
        // The first step is the second finger's down; both fingers then move 10 px per step with
        // their 240 px gap unchanged.
        for (int i = 0; i <= 3; i++)
            touch(cell.rootView, i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE, 40 + 10 * i, 60 + 10 * i, 280 + 10 * i, 60 + 10 * i);
        assertTrue(shadowOf(ruler).wasInvalidated());
        release(cell.rootView, 70, 90, 310, 90);
        chooseTool(ToolType.LIST);
        shadowOf(ruler).clearWasInvalidated();
        // Under the list tool, the double tap resets the view and has to redraw the ruler too.
        doubleTap(cell.rootView);
        assertTrue(shadowOf(ruler).wasInvalidated());
    }

    /** A still touch held 400 ms opens the menu; a tap on the button labelled so runs it. */
    private void radial(String label) {
        touch(layout.cellOne.rootView, MotionEvent.ACTION_DOWN, 160, 150);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        touch(layout.cellOne.rootView, MotionEvent.ACTION_UP, 160, 150);
        // The hold has to have opened the menu.
        assertNotNull(layout.radialMenu);
        RadialButtonView found = null;
        // If several buttons share the label, the last one is pressed.
        for (RadialButtonView button : layout.radialMenu.getButtons())
            if (button.item.label.equals(label)) found = button;
        assertNotNull(label, found);
        downTime = time;
        // A single down at the button's centre on the container is the whole press, and the looper
        // then runs so that the button's action completes.
        touch(layout.radialContainer, MotionEvent.ACTION_DOWN, found.getCenterX(), found.getCenterY());
        idle();
    }
}
