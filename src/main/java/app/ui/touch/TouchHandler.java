/*
 * Lets the user drag one distance annotation on a viewer cell. On a touch down it hit-tests the
 * annotation's end points, its line and its label. On a move it drags an end point and updates a
 * magnifier marker with the live distance, and an up or cancel ends the drag. The four drag flags
 * and downX/downY are set by one event and read by later ones, so a gesture must arrive as down,
 * moves, then up or cancel. A hit schedules the cell's pending runnable, which moves cancel once
 * the finger has travelled more than 20 pixels.
 */
package app.ui.touch;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import common.util.AppUtils;

import app.image.Series;
import app.image.Slice;
import app.layout.CellFragment;
import app.measure.AngleView;
import app.measure.BaseAnnotationView;
import app.measure.DistanceMeasureView;
import app.measure.MarkerView;
import app.model.ImageRenderer;
import app.util.DisplayUtils;

public class TouchHandler implements View.OnTouchListener {
    public CellFragment viewer;
    public DistanceMeasureView annotation;
    /**
     * Position of the first move event of a gesture, used to tell jitter from a real drag; cleared
     * on up or cancel.
     */
    public Float downX, downY;
    /**
     * Which parts of the annotation the last down event hit; recomputed on each down and read by
     * the moves and the up that follow.
     */
    public boolean dragPoint1 = false;
    public boolean dragPoint2 = false;
    public boolean dragLine = false;
    public boolean dragRegion = false;


    /* Constructors */
    public TouchHandler(CellFragment viewer, DistanceMeasureView annotation) {
        this.viewer = viewer;
        this.annotation = annotation;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        if (viewer == null) return false;
        if (viewer.layoutFragment == null) return false;
        if (viewer.longPressActive) return false;
        // A second finger ends single-finger handling and drops any pending runnable.
        if (e.getPointerCount() > 1) {
            viewer.handler.removeCallbacks(viewer.pendingRunnable);
            return false;
        }
        if (viewer.editorOpen) return false;
        // True in volume mode or when the slice has pixel data; it picks which dimensions bound
        // the marker below.
        boolean useSlice = viewer.volumeMode || viewer.slice.hasPixelData;
        Slice slice;
        // In volume mode a Slice is built from the renderer's volume series dimensions and the
        // volume's angle and distance annotations; otherwise the cell's own slice is used.
        if (viewer.volumeMode) {
            Series series = ImageRenderer.getInstance()
                    .volume;
            List<BaseAnnotationView> annotations = viewer.volume.getMeasureViews();
            List<AngleView> angleViews = new ArrayList<>();
            List<DistanceMeasureView> widthHeightMeasureViews = new ArrayList<>();
            for (BaseAnnotationView annotation : annotations) {
                if (annotation instanceof AngleView) {
                    angleViews.add((AngleView) annotation);
                }
                if (annotation instanceof DistanceMeasureView){
                    widthHeightMeasureViews.add((DistanceMeasureView) annotation);
                }
            }
            slice = new Slice(series.spacing, series.width, series.height, angleViews, widthHeightMeasureViews);
        }
        else {
            slice = viewer.slice;
        }

        String label;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                /* save annotation */
                viewer.selectedMeasureView = annotation;
                // The annotation is made the cell's selected measurement before any hit test, even
                // if nothing is then hit.
                if (viewer.getContext() == null) return false;

                // image view
                ImageView imageView = viewer.imageView;

                // get scale
                Matrix matrix = imageView.getImageMatrix();
                float[] imageValues = new float[9];
                matrix.getValues(imageValues);

                final float touchX = e.getX();
                final float touchY = e.getY();

                // hit tests run in the annotation's own coordinates
                float[] point = {touchX, touchY};
                Matrix inverse = new Matrix();
                annotation.scaleMatrix.invert(inverse);
                inverse.mapPoints(point);
                float pointX = point[0];
                float pointY = point[1];
                // An end point is hit when the touch is within the slop on both axes. For example,
                // with a slop of 30 px, a touch 25 px right and 12 px below the start grabs point
                // 1. Both ends can be hit when they lie close together.
                float touchSlop = DisplayUtils.dpToPx(10, annotation.getResources());
                dragPoint1 = Math.abs(pointX - annotation.startX) <= touchSlop
                        && Math.abs(pointY - annotation.startY) <= touchSlop;
                // Point 2 and the line test need both end coordinates, which may be null.
                dragPoint2 = annotation.endX != null && annotation.endY != null
                        && Math.abs(pointX - annotation.endX) <= touchSlop
                        && Math.abs(pointY - annotation.endY) <= touchSlop;
                if (annotation.endX != null && annotation.endY != null) {
                    // the touch is on the line when its distances to both ends add up to the line's length
                    double toStart = Math.round(Math.sqrt(Math.pow(pointX - annotation.startX, 2.0)
                            + Math.pow(pointY - annotation.startY, 2.0)));
                    double toEnd = Math.round(Math.sqrt(Math.pow(pointX - annotation.endX, 2.0)
                            + Math.pow(pointY - annotation.endY, 2.0)));
                    double length = Math.round(Math.sqrt(Math.pow(annotation.endX - annotation.startX, 2.0)
                            + Math.pow(annotation.endY - annotation.startY, 2.0)));
                    // Each distance is rounded before comparing. For a line of length 100 with the
                    // touch 52 and 50 from its ends, the gap is 2, so the touch counts as on the
                    // line whenever 5 dp converts to more than 2 px.
                    dragLine = Math.abs(length - (toStart + toEnd)) < DisplayUtils.dpToPx(5, annotation.getResources());
                } else {
                    dragLine = false;
                }
                // The label hit area is 40 dp either side horizontally and 10 dp vertically around
                // labelX/labelY, which are view coordinates like the touch.
                dragRegion = annotation.labelY != null && annotation.labelX != null
                        && Math.abs(touchX - annotation.labelX) <= DisplayUtils.dpToPx(40, annotation.getResources())
                        && Math.abs(touchY - annotation.labelY) <= DisplayUtils.dpToPx(10, annotation.getResources());
                // On any hit the gesture is claimed. The pending runnable runs at once when the
                // annotation bar is showing, otherwise after 300 ms, so a quick drag or release
                // can cancel it.
                if (dragPoint1 || dragPoint2 || dragLine || dragRegion) {
                    if (viewer.layoutFragment.annotationBarVisible) {
                        viewer.handler.post(viewer.pendingRunnable);
                    }
                    else {
                        viewer.handler.postDelayed(viewer.pendingRunnable, 300);
                    }
                    return true;
                }
                else {
                    // A miss leaves the event unconsumed, with all flags false.
                    return false;
                }

            case MotionEvent.ACTION_MOVE:
                // The first move only records the reference position. Later moves within 20 px of
                // it on both axes are swallowed as jitter, and a larger move cancels the pending
                // runnable and goes on to drag. For example, from (100,100) a move to (115,108)
                // returns true with no change, while (125,108) cancels and drags.
                if (downX == null || downY == null) {
                    downX = e.getX();
                    downY = e.getY();
                } else {
                    float dx = Math.abs(downX - e.getX());
                    float dy = Math.abs(downY - e.getY());
                    if (dx > 20 || dy > 20) {
                        /* cancel delayed touch event */
                        viewer.handler.removeCallbacks(viewer.pendingRunnable);
                    } else {
                        return true;
                    }
                }
                // While the annotation bar is visible, moves do not drag anything.
                if (viewer.layoutFragment.annotationBarVisible) {
                    return false;
                }

                // location
                final int[] location = new int[2];
                // The view's screen location converts raw screen coordinates into view-relative
                // ones for the marker.
                v.getLocationOnScreen(location);

                if (viewer.getContext() == null) return false;

                // image view
                Matrix matrix2 = viewer.imageView.getImageMatrix();

                // get scale
                float[] imageValues2 = new float[9];
                matrix2.getValues(imageValues2);

                float x = e.getX();
                float y = e.getY();
                if (dragPoint1 || dragPoint2) {
                    // move the dragged end point
                    annotation.setDisplayDistance(false);
                    // A non-null frame view means no label is shown on the marker and the frame is
                    // redrawn after each move.
                    ImageView frameView = viewer.findAngleView(annotation);
                    // If both ends were within the slop, point 1 wins.
                    if (dragPoint1) {
                        annotation.setStart(x, y);
                    } else if (dragPoint2) {
                        annotation.setEnd(x, y);
                    }

                    // update marker
                    Bitmap source = AppUtils.captureBitmap(viewer.cellLayout);
                    MarkerView markerView = viewer.layoutFragment.pageBinding.marker;
                    // The first drag move creates the marker at the touch and stores it on the
                    // page binding for later moves and the up. Its bounds are mapped through the
                    // image matrix to the slice size for a non-volume slice with pixel data, and
                    // to the displayed bitmap's size otherwise.
                    if (markerView == null) {
                        markerView = new MarkerView(viewer.getContext(), e.getX(), e.getY(), source, annotation.colorRes);
                        viewer.layoutFragment.pageBinding.marker = markerView;
                        if (useSlice && !viewer.volumeMode) {
                            markerView.mapBounds(matrix2, 0, 0, slice.width, slice.height);
                        }
                        else
                            markerView.mapBounds(matrix2, 0, 0, viewer.sliceBitmap.getWidth(), viewer.sliceBitmap.getHeight());
                        viewer.layoutOverlay(viewer.imageView.getLayoutParams());
                    } else {
                        Float displayX;
                        Float displayY;
                        if (frameView == null) {
                            // With showPixels the label is the distance truncated to whole pixels,
                            // so 123.7 shows as "123 px"; otherwise DisplayUtils formats it.
                            if (annotation.showPixels) {
                                displayX = e.getRawX() - location[0];
                                displayY = e.getRawY() - location[1];
                                label = String.format(Locale.ENGLISH, "%d px",
                                        annotation.getDistance().intValue());
                            }
                            else {
                                displayX = e.getRawX() - location[0];
                                displayY = e.getRawY() - location[1];
                                label = DisplayUtils.formatDistance(
                                        annotation.getDistance());
                            }
                        }
                        else {
                            displayX = e.getRawX() - location[0];
                            displayY = e.getRawY() - location[1];
                            label = null;
                        }
                        markerView.update(displayX, displayY, source, label, annotation.colorRes);
                    }
                    if (frameView != null) {
                        frameView.invalidate();
                    }
                } else {
                    // Line and label hits keep consuming moves without moving anything; with no
                    // hit the move is not consumed.
                    return dragLine || dragRegion;
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                /* cancel delayed touch event */
                viewer.handler.removeCallbacks(viewer.pendingRunnable);
                // Clearing the reference position makes the next gesture's first move record a
                // fresh one.
                downX = null;
                downY = null;
                // An end-point drag ends by clearing longPressActive, the marker label and the
                // annotation editor.
                if (dragPoint1 || dragPoint2) {
                    viewer.longPressActive = false;
                    MarkerView markerView = viewer.layoutFragment.pageBinding.marker;
                    if (markerView != null) markerView.setLabel(null);
                    viewer.layoutFragment.hideAnnotationEditor();
                    ImageView frameView = viewer.findAngleView(annotation);
                    if (frameView == null) {
                        annotation.setDisplayDistance(true);
                    }
                } else if (dragLine || dragRegion) {
                } else {
                    // With nothing hit, the flags are reset and the up is not consumed.
                    dragPoint1 = false;
                    dragPoint2 = false;
                    dragLine = false;
                    dragRegion = false;
                    return false;
                }
                // Any hit case also resets all four flags, then consumes the event.
                dragPoint1 = false;
                dragPoint2 = false;
                dragLine = false;
                dragRegion = false;
                return true;

            default:
                return false;
        }
    }
}
