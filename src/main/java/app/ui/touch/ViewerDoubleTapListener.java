/*
 * Handles double taps on a cell's image. If the image has been moved or zoomed, a double tap
 * restores its saved matrix, and when cells are linked it passes the reset on to the layout
 * fragment's four cells. If the image is unchanged and the layout is unlinked, a double tap
 * switches between the current multi-cell layout and a single-cell layout showing this cell. On
 * the way in, it saves the previous layout id and cell one's settings so they can be restored on
 * the way back. The other gesture callbacks do nothing, and onDown returns true to claim the down
 * event for the detector.
 */
package app.ui.touch;

import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;

import app.layout.CellFragment;
import app.layout.LayoutFragment;
import app.layout.LayoutType;

public class ViewerDoubleTapListener
    implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {

    public CellFragment viewer;

    public ViewerDoubleTapListener(final CellFragment viewer)
    {
        this.viewer = viewer;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e)
    {
        CellFragment viewer = this.viewer;

        if (viewer == null) {
            return false;
        }

        // Without saved initial matrix values there is nothing to compare with, so only the long
        // press flag is set.
        if (viewer.initialMatrixValues != null) {
            Matrix savedMatrix = new Matrix();
            savedMatrix.setValues(viewer.initialMatrixValues);

            // Matrix.equals compares all nine values, so any pan or zoom, however small, counts as
            // moved.
            Matrix currentMatrix = viewer.imageView.getImageMatrix();

            // A moved or zoomed image is reset first, otherwise the single cell layout is toggled
            if (!currentMatrix.equals(savedMatrix)) {
                viewer.restoreImageMatrix();

                LayoutFragment layoutFragment = viewer.layoutFragment;
                Integer cellIndex = viewer.getId();

                // With linking on, each of the four cells is updated with this cell's index as the
                // first argument.
                if (layoutFragment.linkEnabled) {
                    layoutFragment.updateCellLayout(cellIndex, layoutFragment.cellOne);
                    layoutFragment.updateCellLayout(cellIndex, layoutFragment.cellTwo);
                    layoutFragment.updateCellLayout(cellIndex, layoutFragment.cellThree);
                    layoutFragment.updateCellLayout(cellIndex, layoutFragment.cellFour);
                }
            } else {
                LayoutFragment layoutFragment = viewer.layoutFragment;

                // The layout toggle runs only with linking off; with linking on, a double tap on
                // an unchanged image only sets the long press flag.
                if (!layoutFragment.linkEnabled) {
                    layoutFragment.activeCellIndex = viewer.getId();

                    layoutFragment.loadCellImage(viewer);

                    // In annotation mode a saved layout id is restored and then cleared, so the
                    // next double tap switches to single again.
                    if (layoutFragment.annotationMode && layoutFragment.savedSelectedUtil != null) {
                        layoutFragment.displayLayout(layoutFragment.savedSelectedUtil);
                        layoutFragment.savedSelectedUtil = null;
                    } else {
                        // A layout id equal to LAYOUT_ONE's count means the single-cell layout is
                        // already shown, so this branch leads back.
                        if (layoutFragment.layoutId == LayoutType.LAYOUT_ONE.count) {
                            // Here, it happens to display layout one only
                            // if cached settings have been saved from a more complex one
                            if (layoutFragment.seriesList.size() > 1) {
                                // A null saved id means there is no layout to go back to, and the
                                // single layout stays as it is.
                                Integer layoutId = layoutFragment.savedSelectedUtil;
                                if (layoutId != null) {
                                    layoutFragment.displayLayout(layoutId);

                                    // The map is replaced by a fresh empty one before cell one
                                    // gets back the settings saved in cellState.
                                    layoutFragment.pendingSeriesMap = new HashMap<>();
                                    layoutFragment.cellOne.applySettings(layoutFragment.cellState);
                                    layoutFragment.refreshCells(viewer.getId(), null);
                                }
                            }
                        } else {
                            // The current layout id is kept before switching, so the branch above
                            // can restore it later.
                            layoutFragment.savedSelectedUtil = layoutFragment.layoutId;
                            int newLayoutId = LayoutType.LAYOUT_ONE.count;
                            layoutFragment.layoutId = newLayoutId;
                            layoutFragment.displayLayout(newLayoutId);

                            layoutFragment.cellRecycler.setVisibility(View.GONE);
                            // This assigns the same map object as seriesByIndex, so both fields
                            // refer to one map.
                            layoutFragment.pendingSeriesMap = layoutFragment.seriesByIndex;

                            // The current cell settings are saved,
                            // they will be restored when coming back
                            layoutFragment.cellState = layoutFragment.cellOne.settings;
                            // Cell one takes the tapped cell's settings, so the single cell shows
                            // what the tapped cell showed.
                            layoutFragment.cellOne.applySettings(viewer.settings);
                            layoutFragment.refreshCells(viewer.getId(), null);
                        }
                    }

                    viewer.layoutFragment.cellAdapter.notifyDataSetChanged();

                    viewer.imageView.invalidate();
                }
            }
        }

        // The flag is set on every double tap that reaches here; ViewerTouchListener's onTouch
        // returns false while it is set.
        viewer.longPressActive = true;

        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) { }

    @Override
    public void onShowPress(MotionEvent e) { }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }
}
