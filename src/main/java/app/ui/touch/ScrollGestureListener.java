package app.ui.touch;

import android.view.GestureDetector;
import android.view.MotionEvent;

import app.layout.CellFragment;
import app.navigation.ToolType;

/**
 * Scroll gestures scroll slices or pan, depending on the viewer's tool type.
 */
public class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
    public CellFragment viewer;

    /* Constructors */
    public ScrollGestureListener(CellFragment viewer) {
        this.viewer = viewer;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // onDown must return true for GestureDetector to deliver onScroll. In list mode each new
        // gesture resets the scroll offset.
        if (viewer.toolType == ToolType.LIST.value) {
            viewer.scrollOffset = 0;
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (viewer == null) return false;
        if (viewer.layout == null) return false;
        if (viewer.locked) return false;
        if (e1 != null && e2 != null) {
            if (e2.getAction() == MotionEvent.ACTION_MOVE) {
                if (viewer.toolType == ToolType.LIST.value) {
                    // distanceY is the change since the previous onScroll, not since the gesture
                    // began.
                    viewer.scrollSlices(distanceY);
                    viewer.layout.applyCellZoomAll(viewer.index, distanceY, null);
                    if (viewer.shared) {
                        viewer.scrollLinked = true;
                        viewer.setProcessing(false);
                    }
                }
                if (viewer.toolType == ToolType.CONTRAST_LUMINOSITY.value) {
                    viewer.scrollBy(distanceX, distanceY);
                    viewer.layout.zoomCells(viewer.index, distanceX, distanceY, null, null);
                }
            }
        }
        return true;
    }
}
