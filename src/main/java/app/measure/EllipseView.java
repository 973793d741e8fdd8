/*
 * Draws the outline of an ellipse that fills the box between two corner points, which configure
 * maps once from image to view coordinates.
 */
package app.measure;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import app.util.DisplayUtils;

public class EllipseView extends BaseAnnotationView {
    
    public float startX, startY, endX, endY;
    public Paint paint;

    public EllipseView(Context context, Matrix matrix, int color, float startX, float startY, float endX, float endY) {
        super(context);
        configure(matrix, color, startX, startY, endX, endY);
    }

    /**
     * Only scale and translation are read from the matrix; for example, scaleY 0.5 and transY 20
     * map startY 100 to 70.
     */
    public void configure(Matrix matrix, int color, float startX, float startY, float endX, float endY) {
        this.paint = new Paint();
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setAntiAlias(true);
        this.paint.setColor(color);
        this.paint.setStrokeWidth(DisplayUtils.dpToPx(1, getResources()));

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
        // The oval is inscribed in the rectangle spanned by the two mapped corners and drawn as a
        // 1dp stroke with no fill.
        RectF rect = new RectF(this.startX, this.startY, this.endX, this.endY);
        canvas.drawOval(rect, paint);
    }
}
