package app.ui.touch;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

import app.layout.CellFragment;
import app.measure.AngleView;

/**
 * Starts a long press when the touch lands on the angle label. A pending long press is cancelled
 * once the finger moves past the margin.
 */
public class ViewerTouchListener implements View.OnTouchListener {

    public AngleView handle;

    public boolean dragging = false;

    public Float startX;
    public Float startY;

    public CellFragment viewer;

    public ViewerTouchListener(CellFragment cell, final AngleView handle)
    {
        viewer = cell;
        this.handle = handle;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // The margin is used in image units for the label hit test and in view pixels for the move
        // test.
        Float margin = 20f;
        CellFragment viewer = this.viewer;

        if (viewer == null || viewer.layoutFragment == null || viewer.longPressActive) {
            return false;
        }

        if (event.getPointerCount() > 1) {
            return false;
        }

        if (viewer.editorOpen) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Matrix matrix = viewer.imageView.getImageMatrix();
                float[] values = new float[9];
                matrix.getValues(values);

                // This undoes the matrix's scale and translation, ignoring any rotation or skew.
                // With a scale of 2 and a translation of 100, a touch at x 300 maps to image x
                // 100.
                float imgX = (event.getX() - values[2]) / values[0];
                float imgY = (event.getY() - values[5]) / values[4];

                AngleView handle = this.handle;

                if (handle.labelX != null && handle.labelY != null) {
                    // With a margin of 20, the hit box is imgX from labelX-10 to labelX+30 and
                    // imgY from labelY-20 to labelY.
                    float distX = Math.abs(imgX - handle.labelX - (margin/2));
                    float distY = Math.abs(imgY - handle.labelY + (margin/2));

                    dragging = (distX <= margin && distY <= (margin/2));
                } else {
                    dragging = false;
                }

                if (dragging) {
                    viewer.selectedMeasureView = handle;

                    // With the annotation bar visible, the long press runs at once. Otherwise it
                    // runs after 300 ms.
                    if (viewer.layoutFragment.annotationBarVisible) {
                        viewer.handler.post(viewer.pendingRunnable);
                    } else {
                        viewer.handler.postDelayed(viewer.pendingRunnable, 300);
                    }

                    return true;
                }

                // Not on the label: handled like a move
            case MotionEvent.ACTION_MOVE:

                // Check if long press has been interrupted
                if (startX != null && startY != null) {
                    float dX = Math.abs(startX - event.getX());
                    float dY = Math.abs(startY - event.getY());

                    // Small moves keep the pending long press
                    if (!(dX > margin || dY > margin)) {
                        return true;
                    }

                    viewer.handler.removeCallbacks(viewer.pendingRunnable);
                } else {
                    // The first event without a start point records it. A down that misses the
                    // label gets here through the fall-through.
                    startX = event.getX();
                    startY = event.getY();
                }

                // A drag on the label consumes the gesture
                if (dragging) {
                    return true;
                }

                break;
            case MotionEvent.ACTION_UP:
                break;
            default:
                return false;
        }

        // Reached on up, or on a move past the margin while not dragging. The start point is
        // cleared, so the next move measures from a new point.
        viewer.handler.removeCallbacks(viewer.pendingRunnable);

        startX = null;
        startY = null;

        // dragging is only reset on up, because moves made while dragging return earlier.
        if (dragging) {
            dragging = false;
            return true;
        }

        return false;
    }
}
