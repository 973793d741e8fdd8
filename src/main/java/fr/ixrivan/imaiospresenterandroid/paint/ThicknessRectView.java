/*
 * Custom view that draws a black horizontal sample line whose width comes from a Thickness, with a
 * light grey fill behind it when the cell is marked selected; both setters trigger a redraw.
 */
package fr.ixrivan.imaiospresenterandroid.paint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.paint.toolbar.Thickness;

/**
 * One cell of the presenter's thickness list: a line of that thickness, on a light background
 * when it is the selected one.
 */
public class ThicknessRectView extends View {

    private Thickness thickness;
    private boolean selected;

    public ThicknessRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setThicknessPaintTool(Thickness thickness) {
        this.thickness = thickness;
        invalidate();
    }

    public void setSelectView(boolean selected) {
        this.selected = selected;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (selected)
            canvas.drawColor(Color.LTGRAY);
        // Without a thickness, only the selection fill (if any) is drawn.
        if (thickness == null) return;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth((float) thickness.width * getResources().getDisplayMetrics().density);
        // The line spans the middle 60% of the width at half height. For a 100x40 view it runs
        // from x 20 to x 80 at y 20, with its width in dp scaled by density.
        canvas.drawLine(getWidth() * 0.2f, getHeight() / 2f, getWidth() * 0.8f, getHeight() / 2f, paint);
    }
}
