/*
 * Custom view that fills its whole area with the colour resource of the PaintColor it is given,
 * and redraws whenever the colour is set.
 */
package fr.ixrivan.imaiospresenterandroid.paint;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import app.paint.toolbar.PaintColor;

/**
 * One cell of the presenter's colour list, filled with its colour.
 */
public class ColorRectView extends View {

    private PaintColor color;

    public ColorRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColorPaintTool(PaintColor color) {
        this.color = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no colour set, only the default drawing happens; the colour resource is resolved
        // without a theme.
        if (color != null)
            canvas.drawColor(getResources().getColor(color.colorRes, null));
    }
}
