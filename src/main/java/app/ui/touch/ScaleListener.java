/*
 * Forwards pinch-zoom gestures to the owning cell and, when the layout links its cells, to each of
 * its four cells together with the pinched cell's id.
 */
package app.ui.touch;

import android.view.ScaleGestureDetector;

import app.layout.CellFragment;
import app.layout.LayoutFragment;

public class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener
{
    public CellFragment overlay;


    public ScaleListener(CellFragment overlay)
    {
        this.overlay = overlay;
    }


    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
        // Returning false here tells the detector the event was not handled, so it keeps
        // accumulating the scale change.
        if (overlay == null || overlay.layoutFragment == null)
        {
            return false;
        }

        overlay.onImageScale(detector);
        final LayoutFragment layout = overlay.layoutFragment;
        final Integer z_index = overlay.getId();

        // The pinched cell's id is passed for every linked cell, including this one.
        if (layout.linkEnabled)
        {
            layout.scaleCell(z_index, layout.cellOne, detector);
            layout.scaleCell(z_index, layout.cellTwo, detector);
            layout.scaleCell(z_index, layout.cellThree, detector);
            layout.scaleCell(z_index, layout.cellFour, detector);
        }

        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        // Returning true accepts the gesture, so onScale calls follow.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {

    }
}
