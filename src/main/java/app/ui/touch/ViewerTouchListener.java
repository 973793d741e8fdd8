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
        // The margin is in view pixels for both the label hit test and the move test.
        Float margin = 20f;
        CellFragment viewer = this.viewer;

        if (viewer == null || viewer.layoutFragment == null || viewer.longPressActive) {
            return false;
        }

        if (event.getPointerCount() > 1) {
            viewer.handler.removeCallbacks(viewer.pendingRunnable);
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

                // The label is placed in view coordinates, so the touch is compared as it comes.
                float imgX = event.getX();
                float imgY = event.getY();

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
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                break;
            default:
                return false;
        }

        // Reached on up or cancel, or a move past the margin when not dragging. The start point is
        // cleared, so the next move measures from a new point.
        viewer.handler.removeCallbacks(viewer.pendingRunnable);

        startX = null;
        startY = null;

        // dragging is only reset on up and cancel, because moves made while dragging return early.
        if (dragging) {
            dragging = false;
            return true;
        }

        return false;
    }
}
