/*
 * Drives presenter drawing mode end to end under Robolectric. A study archive is written to a
 * temporary folder and the viewer activity opens it. The test waits until the first cell shows a
 * bitmap, then presses the navigation's presentation button. Small helpers drain the main looper,
 * lay out a RecyclerView so its view holders exist before a click, send one horizontal drag to a
 * view, and draw a view into a bitmap so its pixels can be read. The single test checks colour and
 * thickness choice, drawing, erasing and closing, and that the tool, colour, thickness and cleared
 * drawing come back on reopening.
 */
package app.ui.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

import app.TestStudy;
import app.layout.CellFragment;
import app.navigation.NavigationFragment;
import app.paint.toolbar.PaintColor;
import app.paint.toolbar.Thickness;
import app.paint.toolbar.ToolType;
import app.viewer.SeriesInfo;
import com.ixrivan.imaiosdicomviewer.activity.ViewerActivity;

/**
 * Presenter drawing mode, opened from the navigation's presenter button in the viewer as the home
 * opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaintFragmentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs every task queued on the paused main looper, so posted work such as fragment
     * transactions and adapter binds has run before the next step.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A RecyclerView creates view holders only once laid out, so it is measured with unspecified
     * specs (0, 0) and laid out at its measured size before findViewHolderForAdapterPosition can
     * return a holder. Callers pass an enum ordinal, so adapter order must match the enum's
     * declaration order.
     */
    private static void click(RecyclerView list, int position) {
        idle();
        list.measure(0, 0);
        list.layout(0, 0, list.getMeasuredWidth(), list.getMeasuredHeight());
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /**
     * Sends one stroke from x 20 to x 200 at a fixed y: down, one move, then up, 10 ms apart.
     * Column 100 lies inside the stroke, which is why the pixel checks read x 100.
     */
    private static void stroke(View view, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200, y, 0));
    }

    /**
     * NATIVE graphics mode makes draw write real pixels. The bitmap takes the view's size, so the
     * view must already be laid out with non-zero width and height or createBitmap throws.
     */
    private static Bitmap pixels(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Returns the navigation's presenterFragment after the click has been processed; it is null if
     * the click opened nothing.
     */
    private static PaintFragment open(NavigationFragment nav) {
        nav.presentationLayout.performClick();
        idle();
        return nav.presenterFragment;
    }

    @Test
    public void drawsInTheChosenColourErasesAndKeepsTheChoicesOnReopening() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SeriesInfo entry = new SeriesInfo("Study T");
        entry.seriesPath = TestStudy.write(folder.getRoot(), "study.zip").getAbsolutePath();
        ArrayList<SeriesInfo> entries = new ArrayList<>();
        entries.add(entry);
        ViewerActivity activity = Robolectric.buildActivity(ViewerActivity.class, new Intent(context, ViewerActivity.class)
                .putExtra("studyTitle", "Study T").putExtra("entries", entries)).setup().get();
        // Polls up to 1000 times with 20 ms sleeps, about 20 s, while the archive is read off the
        // main thread. The loop stops once cell one shows a BitmapDrawable, and the assertNotNull
        // below catches a timeout.
        for (int i = 0; i < 1000 && !(activity.viewer.viewer.cellFragment != null
                && activity.viewer.viewer.cellFragment.cellOne != null
                && activity.viewer.viewer.cellFragment.cellOne.imageView.getDrawable() instanceof BitmapDrawable); i++) {
            idle();
            Thread.sleep(20);
        }
        NavigationFragment nav = activity.viewer.viewer;
        CellFragment cell = nav.cellFragment.cellOne;
        assertNotNull(cell.imageView.getDrawable());

        PaintFragment paint = open(nav);
        // Drawing mode hides the app bar; after closing, it must be visible again.
        assertEquals(View.INVISIBLE, nav.rootView.findViewById(com.ixrivan.imaiosdicomviewer.R.id.appBarView).getVisibility());
        assertEquals(ToolType.PENCIL, paint.selectedTool);
        // Pencil is the starting tool, and with it the thickness icon has no colour filter; the
        // eraser adds one, as checked after buttonEraser.
        assertNull(paint.thicknessImage.getColorFilter());
        paint.colorWheel.performClick();
        assertEquals(View.VISIBLE, paint.colorCardView.getVisibility());
        click(paint.colorRecyclerView, PaintColor.GREEN.ordinal());
        paint.thicknessImage.performClick();
        assertEquals(View.VISIBLE, paint.thicknessCardView.getVisibility());
        click(paint.thicknessRecyclerView, Thickness.T5.ordinal());

        // getColor with a null theme reads the colour resource as ARGB, the same form getPixel
        // returns.
        int green = context.getResources().getColor(com.ixrivan.imaiosdicomviewer.R.color.drawGreen, null);
        stroke(paint.paintView, 200);
        Bitmap drawn = pixels(paint.paintView);
        // Rows 200 and 204 fall inside a T5 stroke centred on y 200. Row 220 is outside it and
        // stays fully transparent (0).
        assertEquals(green, drawn.getPixel(100, 200));
        assertEquals(green, drawn.getPixel(100, 204));
        assertEquals(0, drawn.getPixel(100, 220));

        paint.buttonEraser.performClick();
        assertNotNull(paint.thicknessImage.getColorFilter());
        // An eraser stroke along the same line must clear the pixel at (100, 200) back to 0.
        stroke(paint.paintView, 200);
        assertEquals(0, pixels(paint.paintView).getPixel(100, 200));

        paint.buttonClose.performClick();
        idle();
        assertNull(nav.presenterFragment);
        // After close, the fragment is either mid-removal or already detached, depending on how
        // far the transaction has run.
        assertTrue(paint.isRemoving() || !paint.isAdded());
        assertEquals(View.VISIBLE, nav.rootView.findViewById(com.ixrivan.imaiosdicomviewer.R.id.appBarView).getVisibility());

        // The reopened mode must come back with the eraser, green and T5 still chosen, and the
        // pixel at (100, 200) still cleared.
        PaintFragment reopened = open(nav);
        assertEquals(ToolType.ERASER, reopened.selectedTool);
        assertEquals(PaintColor.GREEN, reopened.selectedColor);
        assertEquals(Thickness.T5, reopened.selectedThickness);
        assertEquals(0, pixels(reopened.paintView).getPixel(100, 200));
    }
}
