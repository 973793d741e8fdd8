/*
 * Draws an unfilled rectangle between two corner points, which configure maps from image to view
 * coordinates; draw reuses the stored points and paint.
 */
package app.measure;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import app.util.DisplayUtils;

public class RectangleView extends BaseAnnotationView {

    public float startX, startY, endX, endY;
    public Paint paint;

    public RectangleView(Context context, Matrix matrix, int color, float startX, float startY, float endX, float endY) {
        super(context);
        configure(matrix, color, startX, startY, endX, endY);
    }

    /**
     * Maps each corner with the matrix's scale and translation only; for example, scaleX 3 and
     * transX -15 map startX 10 to 15.
     */
    public void configure(Matrix matrix, int color, float startX, float startY, float endX, float endY) {
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStrokeWidth(DisplayUtils.dpToPx(1, getResources()));

        float[] values = new float[9];
        matrix.getValues(values);
        float scaleX = values[Matrix.MSCALE_X];
        float transX = values[Matrix.MTRANS_X];
        float scaleY = values[Matrix.MSCALE_Y];
        float transY = values[Matrix.MTRANS_Y];

        this.startX = startX * scaleX + transX;
        this.startY = startY * scaleY + transY;
        this.endX = endX * scaleX + transX;
        this.endY = endY * scaleY + transY;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The two mapped points are opposite corners, and the paint's 1dp stroke outlines the
        // rectangle without filling it.
        RectF rect = new RectF(this.startX, this.startY, this.endX, this.endY);
        canvas.drawRect(rect, paint);
    }
}
