/*
 * Turns single-finger touches into protractor angles while the protractor tool is active. Each
 * angle is an AngleView over two arrow-capped DistanceMeasureView segments, drawn one after the
 * other on the cell layout. Progress is kept in the CellFragment: segmentState steps through
 * SEG1_START, SEG1_END, SEG2_START, SEG2_END and back on each counted lift, while
 * segmentInProgress and colorRes carry over between events. ACTION_DOWN creates or picks the
 * segment for the current state and attaches it to the newest angle, ACTION_MOVE drags that
 * segment's start or end, and ACTION_UP advances the state. A single MarkerView on the page
 * binding follows the finger with a snapshot of the cell.
 */
package app.ui.touch;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import common.util.AppUtils;

import app.image.Series;
import app.image.Slice;
import app.layout.BorderColor;
import app.layout.CellFragment;
import app.measure.AngleView;
import app.measure.BaseAnnotationView;
import app.measure.DistanceMeasureView;
import app.measure.MarkerView;
import app.model.ImageRenderer;
import app.navigation.ToolType;

public class ProtractorTouchListener implements View.OnTouchListener
{
    /**
     * Cell whose tool selection, segment state, color, views and page binding this listener reads
     * and updates; a null value leaves every touch unhandled.
     */
    public CellFragment overlay;


    public ProtractorTouchListener(CellFragment overlay)
    {
        this.overlay = overlay;
    }


    /**
     * Returns true only from ACTION_UP while an angle is in progress; guard failures, DOWN, MOVE
     * and all other actions return false.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Segment the current event works on; it stays null when the state has no existing segment
        // to reuse, and that null is what triggers creating a new one.
        DistanceMeasureView measureView = null;

        // A multi-touch event, an open annotation bar, a detached fragment, another selected tool
        // or an active long press each leave the event unhandled.
        if (event.getPointerCount() > 1)
        {
            return false;
        }

        if (overlay == null
            || overlay.layoutFragment == null ||
                overlay.layoutFragment.annotationBarVisible)
        {
            return false;
        }

        if (overlay.getContext() == null)
        {
            return false;
        }

        if (overlay.selectedTool.intValue() != ToolType.PROTRACTOR.code)
        {
            return false;
        }

        if (overlay.longPressActive)
        {
            return false;
        }

        Slice slice = overlay.slice;
        // Series drawing mode is on in volume mode or when the slice carries pixel data; it picks
        // the bounds used below and is passed negated to each new segment.
        boolean seriesDrawingMode = overlay.volumeMode || overlay.slice.hasPixelData;

        // In volume mode a temporary Slice is built on every event from the renderer volume's
        // spacing and size and the overlay volume's annotations, so slice.angleViews lists the
        // volume's angles in the order getMeasureViews returns them.
        if (overlay.volumeMode)
        {
            Series volume = ImageRenderer.getInstance().volume;
            List<BaseAnnotationView> annotations = overlay.volume.getMeasureViews();
            List<AngleView> angleViews = new ArrayList<>();
            List<DistanceMeasureView> distanceViews = new ArrayList<>();

            for (BaseAnnotationView annotation : annotations)
            {
                if (annotation instanceof AngleView)
                {
                    angleViews.add((AngleView) annotation);
                }

                if (annotation instanceof DistanceMeasureView)
                {
                    distanceViews.add((DistanceMeasureView) annotation);
                }
            }

            slice = new Slice(
                    volume.spacing, volume.width, volume.height,
                    angleViews, distanceViews);
        }

        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:

                Log.d("TAGTAG", "CELL FRAG PRO STATE : " + overlay.segmentState);

                // The first touch picks a color from colorValue; later angles take the next color
                // when one finishes.
                if (overlay.colorRes == null)
                {
                    overlay.colorRes = BorderColor.nextColor(overlay.colorValue).borderRes;
                }

                // The current image matrix is handed to each new segment and to the marker's
                // bounds mapping.
                Matrix m = overlay.imageView.getImageMatrix();
                float[] values = new float[9];
                m.getValues(values);

                float x = event.getX();
                float y = event.getY();

                // Only the first touch of an angle marks it in progress; ACTION_UP advances the
                // state only while this flag is set.
                if (overlay.segmentState == CellFragment.SegmentState.SEG1_START)
                {
                    overlay.segmentInProgress = true;
                }
                else if (overlay.segmentState == CellFragment.SegmentState.SEG1_END)
                {
                    // SEG1_END reuses the newest angle's first segment, so the tap moves its end
                    // point; with no angle yet the event is dropped.
                    if (slice.angleViews == null || slice.angleViews.isEmpty())
                    {
                        return false;
                    }

                    measureView = slice.angleViews.get(slice.angleViews.size() - 1).segmentView1;
                }
                else if (overlay.segmentState == CellFragment.SegmentState.SEG2_START ||
                            overlay.segmentState == CellFragment.SegmentState.SEG2_END)
                {
                    if (slice.angleViews == null || slice.angleViews.isEmpty())
                    {
                        return false;
                    }

                    // When the newest angle has no second segment yet, measureView stays null and
                    // a new segment is created below; once it exists, the same segment is reused
                    // and its end moved.
                    measureView = slice.angleViews.get(slice.angleViews.size() - 1).segmentView2;
                }

                // not connecting to any segment
                if (measureView == null)
                {
                    measureView = new DistanceMeasureView(overlay.getContext(), x, y, overlay.colorRes,
                            !seriesDrawingMode, m, slice.pixelSpacing,
                            DistanceMeasureView.CapStyle.ARROW);

                    float width;
                    int height;

                    // Limits are the slice size when only pixel data is drawn, and the slice
                    // bitmap size otherwise, which also covers volume mode.
                    if (seriesDrawingMode && !overlay.volumeMode)
                    {
                        width = overlay.slice.width;
                        height = overlay.slice.height;
                    }
                    else
                    {
                        width = overlay.sliceBitmap.getWidth();
                        height = overlay.sliceBitmap.getHeight();
                    }

                    measureView.setLimits(0.0f, 0.0f, width, height);
                    measureView.setLayoutParams(overlay.imageView.getLayoutParams());
                    overlay.cellLayout.addView(measureView);
                    // Touches that land on the segment view itself go to its own TouchHandler
                    // instead of this listener.
                    measureView.setOnTouchListener(new TouchHandler(overlay, measureView));
                }
                else
                {
                    // attach to segment end
                    measureView.setEnd(x, y);
                }

                // One MarkerView per page binding, made on the first touch from a snapshot of
                // cellLayout. It is mapped over the same bounds used for the segment limits.
                if (overlay.layoutFragment.pageBinding.marker == null)
                {
                    Bitmap thumb = AppUtils.captureBitmap(overlay.cellLayout);
                    MarkerView markerView = new MarkerView(overlay.getContext(), event.getX(), event.getY(),
                                                            thumb, overlay.colorRes);

                    overlay.layoutFragment.pageBinding.marker = markerView;

                    if (seriesDrawingMode && !overlay.volumeMode)
                    {
                        overlay.layoutFragment.pageBinding.marker
                                .mapBounds(m, 0.0f, 0.0f,
                                            slice.width, slice.height);
                    }
                    else
                    {
                        overlay.layoutFragment.pageBinding.marker
                                .mapBounds(m, 0.0f, 0.0f,
                                            overlay.sliceBitmap.getWidth(), overlay.sliceBitmap.getHeight());
                    }

                    overlay.layoutOverlay(overlay.imageView.getLayoutParams());
                }
                // add to state specific angle
                if (overlay.segmentState == CellFragment.SegmentState.SEG1_START)
                {
                    // SEG1_START builds the angle around its first segment and appends it to
                    // slice.angleViews, making it the last element that every later state looks up
                    // as the newest angle.
                    AngleView angleView = new AngleView(overlay.getContext(), measureView,
                                                        overlay.imageView.getImageMatrix());
                    angleView.setOnTouchListener(new ViewerTouchListener(overlay, angleView));
                    slice.angleViews.add(angleView);

                    // The angle is also registered with the volume, since in volume mode the slice
                    // is rebuilt from the volume's annotations on each event and later states look
                    // it up there.
                    if (overlay.volumeMode)
                    {
                        overlay.volume.addAnnotation(angleView);
                    }

                    overlay.cellLayout.addView(angleView, overlay.imageView.getLayoutParams());
                }
                else if (overlay.segmentState == CellFragment.SegmentState.SEG1_END)
                {
                    if (slice.angleViews == null || slice.angleViews.isEmpty())
                    {
                        return false;
                    }

                    // In SEG1_END measureView already is segmentView1, so this hands the same, now
                    // moved, segment back to the angle.
                    slice.angleViews.get(slice.angleViews.size() - 1).setSegmentView1(measureView);
                }
                else if (overlay.segmentState == CellFragment.SegmentState.SEG2_START ||
                            overlay.segmentState == CellFragment.SegmentState.SEG2_END)
                {
                    if (slice.angleViews == null || slice.angleViews.isEmpty())
                    {
                        return false;
                    }

                    // Attaches a second segment created above, or hands back the existing one
                    // after its end point moved.
                    slice.angleViews.get(slice.angleViews.size() - 1).setSegmentView2(measureView);
                }

                 break;
            case MotionEvent.ACTION_MOVE:
                Matrix m2 = overlay.imageView.getImageMatrix();
                float[] values2 = new float[9];
                m2.getValues(values2);

                float x2 = event.getX();
                float y2 = event.getY();

                // Both SEG1 states drag the newest angle's first segment and both SEG2 states its
                // second; a START state moves the start point, an END state the end point.
                // Example: in SEG2_START with a second segment present, a move to (120, 80) calls
                // setStart(120, 80) on segmentView2.
                if (overlay.segmentState == CellFragment.SegmentState.SEG1_START ||
                    overlay.segmentState == CellFragment.SegmentState.SEG1_END)
                {
                    if (slice.angleViews == null || slice.angleViews.isEmpty())
                    {
                        return false;
                    }

                    measureView = slice.angleViews.get(slice.angleViews.size() - 1).segmentView1;
                }
                else if (overlay.segmentState == CellFragment.SegmentState.SEG2_START ||
                            overlay.segmentState == CellFragment.SegmentState.SEG2_END)
                {
                    if (slice.angleViews == null || slice.angleViews.isEmpty())
                    {
                        return false;
                    }

                    measureView = slice.angleViews.get(slice.angleViews.size() - 1).segmentView2;
                }

                // A segment still missing here, such as a second segment no touch-down has created
                // yet, is created at the move point with the same limits and handler as on
                // touch-down.
                if (measureView == null)
                {
                    measureView = new DistanceMeasureView(overlay.getContext(), x2, y2, overlay.colorRes,
                                                            !seriesDrawingMode, m2, slice.pixelSpacing,
                                                            DistanceMeasureView.CapStyle.ARROW);

                    float width;
                    int height;

                    if (seriesDrawingMode && !overlay.volumeMode)
                    {
                        width = overlay.slice.width;
                        height = overlay.slice.height;
                    }
                    else
                    {
                        width = overlay.sliceBitmap.getWidth();
                        height = overlay.sliceBitmap.getHeight();
                    }

                    measureView.setLimits(0.0f, 0.0f, width, height);
                    measureView.setLayoutParams(overlay.imageView.getLayoutParams());
                    overlay.cellLayout.addView(measureView);
                    measureView.setOnTouchListener(new TouchHandler(overlay, measureView));
                }
                else
                {
                    if (overlay.segmentState == CellFragment.SegmentState.SEG1_START ||
                        overlay.segmentState == CellFragment.SegmentState.SEG2_START)
                    {
                        measureView.setStart(x2, y2);
                    }
                    else
                    {
                        measureView.setEnd(x2, y2);
                    }
                }

                // A fresh snapshot of the cell is taken on every move; a null capture drops the
                // event before the marker or the angle are updated.
                Bitmap bitmap = AppUtils.captureBitmap(overlay.cellLayout);

                if (bitmap == null)
                {
                    return false;
                }

                if (overlay.layoutFragment.pageBinding.marker == null)
                {
                    MarkerView markerView = new MarkerView(overlay.getContext(), event.getX(), event.getY(), bitmap,
                                                            overlay.colorRes);

                    overlay.layoutFragment.pageBinding.marker = markerView;

                    if (seriesDrawingMode && !overlay.volumeMode)
                    {
                        overlay.layoutFragment.pageBinding.marker
                                .mapBounds(m2, 0.0f, 0.0f, slice.width, slice.height);
                    }
                    else
                    {
                        overlay.layoutFragment.pageBinding.marker
                                .mapBounds(m2, 0.0f, 0.0f, overlay.sliceBitmap.getWidth(), overlay.sliceBitmap.getHeight());
                    }

                    overlay.layoutOverlay(overlay.imageView.getLayoutParams());
                }
                else
                {
                    // An existing marker follows the finger with the new snapshot and the current
                    // color, showing no label text.
                    overlay.layoutFragment.pageBinding.marker.update(x2, y2, bitmap, null, overlay.colorRes);
                }

                // The segment is written back to the newest angle, which also attaches one created
                // just above.
                if (overlay.segmentState == CellFragment.SegmentState.SEG1_START ||
                    overlay.segmentState == CellFragment.SegmentState.SEG1_END)
                {
                    if (slice.angleViews == null || slice.angleViews.isEmpty())
                    {
                        return false;
                    }

                    slice.angleViews.get(slice.angleViews.size() - 1).setSegmentView1(measureView);
                }
                else if (overlay.segmentState == CellFragment.SegmentState.SEG2_START ||
                            overlay.segmentState == CellFragment.SegmentState.SEG2_END)
                {
                    if (slice.angleViews == null || slice.angleViews.isEmpty())
                    {
                        return false;
                    }

                    slice.angleViews.get(slice.angleViews.size() - 1).setSegmentView2(measureView);
                }

                 break;
            case MotionEvent.ACTION_UP:
                // Any marker on the page hides the annotation editor at lift, whether or not an
                // angle is in progress.
                if (overlay.layoutFragment.pageBinding.marker != null)
                {
                    overlay.layoutFragment.hideAnnotationEditor();
                }

                // Each lift during an angle moves one step, SEG1_START to SEG1_END to SEG2_START
                // to SEG2_END; the lift in SEG2_END closes the angle, moves colorRes to the next
                // border color for the next angle, clears the in-progress flag and returns to
                // SEG1_START.
                if (overlay.segmentInProgress)
                {
                    if (overlay.segmentState == CellFragment.SegmentState.SEG1_START)
                    {
                        overlay.segmentState = CellFragment.SegmentState.SEG1_END;
                    } else if (overlay.segmentState == CellFragment.SegmentState.SEG1_END)
                    {
                        overlay.segmentState = CellFragment.SegmentState.SEG2_START;
                    } else if (overlay.segmentState == CellFragment.SegmentState.SEG2_START)
                    {
                        overlay.segmentState = CellFragment.SegmentState.SEG2_END;
                    } else if (overlay.segmentState == CellFragment.SegmentState.SEG2_END)
                    {
                        overlay.colorRes = BorderColor.nextColor(overlay.colorRes).borderRes;
                        overlay.segmentInProgress = false;
                        overlay.segmentState = CellFragment.SegmentState.SEG1_START;
                    }
                    return true;
                }

                return false;
            default:
                return false;
        }

        // DOWN and MOVE end here and report the event unhandled, so the view's own onTouchEvent
        // still runs.
        return false;
    }
}
