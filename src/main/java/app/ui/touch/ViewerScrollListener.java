/*
 * Pans a cell's image by the scroll distances the gesture detector reports. When the layout's
 * cells are linked, it passes the same distances, with this cell's index, to each of the four
 * cells. onDown returns true so the gesture's later scroll events follow.
 */
package app.ui.touch;

import android.view.GestureDetector;
import android.view.MotionEvent;

import app.layout.CellFragment;
import app.layout.LayoutFragment;

public class ViewerScrollListener extends GestureDetector.SimpleOnGestureListener {

    public CellFragment viewer;

    public ViewerScrollListener(CellFragment viewer)
    {
        super();

        this.viewer = viewer;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        CellFragment viewer = this.viewer;

        if (viewer == null || viewer.layoutFragment == null) {
            return false;
        }

        // The detector gives distances as previous minus current position, so a finger moving
        // right gives a negative distanceX.
        viewer.translateImage(distanceX, distanceY);

        LayoutFragment layoutFragment = viewer.layoutFragment;
        Integer cellIndex = viewer.getId();

        if (layoutFragment.linkEnabled) {
            layoutFragment.panCell(cellIndex, layoutFragment.cellOne, distanceX, distanceY);
            layoutFragment.panCell(cellIndex, layoutFragment.cellTwo, distanceX, distanceY);
            layoutFragment.panCell(cellIndex, layoutFragment.cellThree, distanceX, distanceY);
            layoutFragment.panCell(cellIndex, layoutFragment.cellFour, distanceX, distanceY);
        }

        return true;
    }
}
