/*
 * Draws ruler measurements while the ruler tool is active: each ruler is a DistanceMeasureView
 * placed on the cell layout, appended to slice.rulerViews and, in volume mode, added to the
 * volume. A ruler spans two touch cycles tied together by the CellFragment's segmentInProgress
 * flag. The first touch creates it and a drag moves its start; the first lift sets the flag. The
 * second touch and drag move its end while the marker shows the live distance, and the second lift
 * clears the flag, turns on the distance display and moves to the next color. The last entry of
 * slice.rulerViews is taken as the ruler being drawn, and the page binding's single MarkerView
 * follows the finger.
 */
package app.ui.touch;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import common.util.AppUtils;

import app.image.Series;
import app.image.Slice;
import app.layout.BorderColor;
import app.layout.CellFragment;
import app.measure.DistanceMeasureView;
import app.measure.BaseAnnotationView;
import app.measure.AngleView;
import app.measure.MarkerView;
import app.model.ImageRenderer;
import app.navigation.ToolType;
import app.util.DisplayUtils;

public class RulerTouchListener implements View.OnTouchListener
{
    /**
     * TouchHandler of the most recently created ruler; replaced each time a new ruler starts.
     */
    public TouchHandler drawListener;
    public CellFragment overlay;


    public RulerTouchListener(CellFragment overlay)
    {
        this.overlay = overlay;
    }


    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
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

        if (overlay.selectedTool.intValue() != ToolType.RULER.code)
        {
            return false;
        }

        if (overlay.longPressActive)
        {
            return false;
        }

        Slice slice =  overlay.slice;
        boolean seriesDrawingMode = overlay.volumeMode || overlay.slice.hasPixelData;

        // In volume mode a temporary Slice is built on every event from the renderer volume's
        // spacing and size and the overlay volume's angle and distance annotations.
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
                // The first touch picks a color from colorValue; each finished ruler moves on to
                // the next color.
                if (overlay.colorRes == null)
                {
                    overlay.colorRes = BorderColor.nextColor(overlay.colorValue).borderRes;
                }

                Matrix m = overlay.imageView.getImageMatrix();
                float[] values = new float[9];
                m.getValues(values);

                float x = event.getX();
                float y = event.getY();

                // A touch-down with no ruler in progress starts a new ruler at the touch point,
                // limited to the slice size when only pixel data is drawn and to the slice bitmap
                // size otherwise.
                if (!overlay.segmentInProgress)
                {
                    DistanceMeasureView measure = new DistanceMeasureView(overlay.getContext(), x, y,
                                                                        overlay.colorRes,
                                                                        !seriesDrawingMode, m, slice.pixelSpacing);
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

                    measure.setLimits(0.0f, 0.0f, width, height);
                    measure.setLayoutParams(overlay.imageView.getLayoutParams());
                    overlay.cellLayout.addView(measure);
                    slice.rulerViews.add(measure);

                    if (overlay.volumeMode)
                    {
                        // Also registered with the volume, since in volume mode the slice is
                        // rebuilt from the volume's annotations on each event.
                        overlay.volume.addAnnotation(measure);
                    }

                    drawListener = new TouchHandler(overlay, measure);
                    measure.setOnTouchListener(drawListener);
                }

                Bitmap thumb = null;

                // One MarkerView per page binding, built from a snapshot of cellLayout and
                // mapped over the same bounds as the measure's limits.
                if (overlay.layoutFragment.pageBinding.marker == null)
                {
                    thumb = AppUtils.captureBitmap(overlay.cellLayout);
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

                // With a ruler in progress, the second touch-down moves the newest ruler's end
                // point to the touch; an empty list leaves nothing to move.
                if (overlay.segmentInProgress)
                {
                    DistanceMeasureView measure;

                    if (slice.rulerViews == null || slice.rulerViews.isEmpty())
                    {
                        measure = null;
                    }
                    else
                    {
                        measure = slice.rulerViews.get(slice.rulerViews.size() - 1);
                    }

                    if (measure != null)
                    {
                        measure.setEnd(x, y);
                    }
                }

                break;
            case MotionEvent.ACTION_MOVE:
                View rootView = v;
                int [] locOnScreen = new int[2];
                rootView.getLocationOnScreen(locOnScreen);

                // colorRes is seeded here too, which covers a move that arrives without a
                // preceding touch-down having set it.
                if (overlay.colorRes == null)
                {
                    overlay.colorRes = BorderColor.nextColor(overlay.colorValue).borderRes;
                }

                Matrix m2 = overlay.imageView.getImageMatrix();
                float[] values2 = new float[9];
                m2.getValues(values2);

                float x2 = event.getX();
                float y2 = event.getY();

                Bitmap bitmap = null;

                if (overlay.selectedTool.intValue() == ToolType.RULER.code)
                {

                    DistanceMeasureView measure;

                    if (slice.rulerViews == null || slice.rulerViews.isEmpty())
                    {
                        measure = null;
                    }
                    else
                    {
                        measure = slice.rulerViews.get(slice.rulerViews.size() - 1);
                    }

                    // While a ruler is in progress, the drag moves its end point.
                    if (overlay.segmentInProgress && measure != null)
                    {
                        measure.setEnd(x2, y2);
                    }

                    // The first move that finds no marker only creates and maps it, then returns
                    // true; label and start-point updates begin with the next move.
                    if (overlay.layoutFragment.pageBinding.marker == null)
                    {
                        bitmap = AppUtils.captureBitmap(overlay.cellLayout);
                        MarkerView markerView = new MarkerView(overlay.getContext(), event.getX(), event.getY(), bitmap,
                                                                overlay.colorRes);

                        overlay.layoutFragment.pageBinding.marker = markerView;

                        if (seriesDrawingMode && !overlay.volumeMode)
                        {
                            overlay.layoutFragment.pageBinding.marker
                                    .mapBounds(m2, 0.0f, 0.0f,
                                            slice.width, slice.height);
                        }
                        else
                        {
                            overlay.layoutFragment.pageBinding.marker
                                    .mapBounds(m2, 0.0f, 0.0f,
                                            overlay.sliceBitmap.getWidth(), overlay.sliceBitmap.getHeight());
                        }

                        overlay.layoutOverlay(overlay.imageView.getLayoutParams());
                        return true;
                    }

                    // Every later move captures a fresh snapshot of the cell for the marker.
                    bitmap = AppUtils.captureBitmap(overlay.cellLayout);

                    if (measure != null && overlay.segmentInProgress)
                    {
                        // While the end is dragged the marker shows the current length: in pixels
                        // when showPixels is set, truncated by intValue so 42.9 becomes "42 px",
                        // and as DisplayUtils.formatDistance text otherwise.
                        if (measure.showPixels)
                        {
                            overlay.layoutFragment.pageBinding.marker.update(x2, y2, bitmap,
                                    String.format(Locale.ENGLISH, "%d px", measure.getDistance().intValue()), null);

                        }
                        else
                        {
                            overlay.layoutFragment.pageBinding.marker.update(x2, y2, bitmap,
                                    DisplayUtils.formatDistance(measure.getDistance()), null);
                        }
                    }
                    else
                    {
                        // With no ruler in progress, the drag moves the newest ruler's start point
                        // and the marker shows no label.
                        overlay.layoutFragment.pageBinding.marker.update(x2, y2, bitmap, null, null);

                        if (measure != null)
                        {
                            measure.setStart(x2, y2);
                        }
                    }
                }

                 break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // A cancelled gesture is treated the same as a lift.
                if (overlay.selectedTool.intValue() != ToolType.RULER.code)
                {
                    return false;
                }

                // Lifts only count while a marker exists. The first lift marks the ruler in
                // progress; the second finishes it, switches on its distance display and moves
                // colorRes to the next border color. Example: down, move, up sets the flag; the
                // next down, move, up clears it.
                if (overlay.layoutFragment.pageBinding.marker != null)
                {
                    if (!overlay.segmentInProgress)
                    {
                        overlay.segmentInProgress = true;
                    }
                    else
                    {
                        overlay.segmentInProgress = false;
                        overlay.colorRes = BorderColor.nextColor(overlay.colorRes).borderRes;

                        DistanceMeasureView measure;

                        if (slice.rulerViews == null || slice.rulerViews.isEmpty())
                        {
                            measure = null;
                        }
                        else
                        {
                            measure = slice.rulerViews.get(slice.rulerViews.size() - 1);
                        }

                        if (measure != null)
                        {
                            measure.setDisplayDistance(true);
                        }
                    }

                    overlay.layoutFragment.hideAnnotationEditor();
                }

                 break;
            default:
                return false;
        }

        // Actions reaching this point report false, so the view's own onTouchEvent runs as well.
        return false;
    }
}
