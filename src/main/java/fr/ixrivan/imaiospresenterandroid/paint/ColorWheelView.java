/*
 * Custom view that draws a centred circle sized to its shorter side, and repaints each time
 * setColorPaintTool stores a new colour.
 */
package fr.ixrivan.imaiospresenterandroid.paint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.paint.toolbar.PaintColor;

/**
 * The presenter bar's current-colour swatch: a disc in the colour, or a grey ring when the tool
 * takes no colour (null).
 */
public class ColorWheelView extends View {

    private PaintColor color;

    public ColorWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColorPaintTool(PaintColor color) {
        this.color = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A 100x80 view gives a radius of 40.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        if (color == null) {
            paint.setColor(Color.LTGRAY);
            paint.setStyle(Paint.Style.STROKE);
            // The stroke is centred on the circle, so it reaches half its width, radius / 8,
            // outward; shrinking the radius by that much keeps the ring inside the view. Radius 40
            // gives a 10 px stroke drawn at 35, with its outer edge at 40.
            paint.setStrokeWidth(radius / 4);
            radius -= radius / 8;
        } else {
            paint.setColor(getResources().getColor(color.colorRes, null));
        }
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
