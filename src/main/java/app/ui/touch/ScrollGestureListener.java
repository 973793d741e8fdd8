/*
 * Turns one-finger drags on a cell into slice scrolling or windowing changes, depending on the
 * tool the cell has selected. onDown resets the cell's scroll accumulator when the list tool is
 * active. onScroll then passes the vertical distance to the cell and, with the cell's id, to the
 * layout fragment. For the contrast tool it passes both distances instead.
 */
package app.ui.touch;

import android.view.GestureDetector;
import android.view.MotionEvent;

import app.layout.CellFragment;
import app.navigation.ToolType;

public class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
    public CellFragment viewer;

    /* Constructors */
    public ScrollGestureListener(CellFragment viewer) {
        this.viewer = viewer;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        if (viewer.selectedTool == ToolType.LIST.code) {
            viewer.scrollAccumulator = 0;
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (viewer == null) return false;
        if (viewer.layoutFragment == null) return false;
        if (viewer.longPressActive) return false;
        if (e1 != null && e2 != null) {
            // Only move events act, but the scroll is reported as handled for any other action as
            // well.
            if (e2.getAction() == MotionEvent.ACTION_MOVE) {
                // The tools are checked one after the other rather than as alternatives, so each
                // matching branch runs for the same event.
                if (viewer.selectedTool == ToolType.LIST.code) {
                    viewer.scrollSlices(distanceY);
                    viewer.layoutFragment.applyCellZoomAll(viewer.getId(), distanceY, null);
                    // Cross-reference lines are hidden while scrolling, and restoreCrossLines
                    // records that they were shown before.
                    if (viewer.showCrossLines) {
                        viewer.restoreCrossLines = true;
                        viewer.setCrossRefVisible(false);
                    }
                }
                if (viewer.selectedTool == ToolType.CONTRAST_LUMINOSITY.code) {
                    viewer.adjustWindowing(distanceX, distanceY);
                    viewer.layoutFragment.zoomCells(viewer.getId(), distanceX, distanceY, null, null);
                }
            }
        }
        return true;
    }
}
