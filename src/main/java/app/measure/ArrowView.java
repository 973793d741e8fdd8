/*
 * Draws a straight line between two points mapped from image to view coordinates, with a filled
 * triangular arrow head whose tip sits at the start point. configure fixes the mapped points and
 * the paint, and draw rebuilds both paths on each call.
 */
package app.measure;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import app.util.DisplayUtils;

public class ArrowView extends BaseAnnotationView {
    
    public float startX, startY, endX, endY;
    public Paint paint;

    public ArrowView(Context context, Matrix matrix, int color, float startX, float startY, float endX, float endY) {
        super(context);
        configure(matrix, color, startX, startY, endX, endY);
    }

    /**
     * Reads only the matrix's scale and translation entries, so any skew or rotation in it has no
     * effect; for example, scaleX 2 and transX 10 map startX 5 to 20.
     */
    public void configure(Matrix matrix, int color, float startX, float startY, float endX, float endY) {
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

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStrokeWidth(DisplayUtils.dpToPx(1, getResources()));
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Path path = new Path();
        path.moveTo(startX, startY);
        path.lineTo(endX, endY);

        canvas.drawPath(path, paint);

        float width = DisplayUtils.dpToPx(10, getResources());
        float thickness = DisplayUtils.dpToPx(2, getResources());

        // Before rotation the two barb points lie symmetric about the 135-degree diagonal through
        // the start; with width 10 and thickness 2 they sit at (-8, +2) and (-2, +8) from it.
        float[] arrow1Points = new float[4];
        arrow1Points[0] = startX - width + thickness;
        arrow1Points[1] = startY + thickness;
        arrow1Points[2] = startX;
        arrow1Points[3] = startY;

        float[] arrow2Points = new float[4];
        arrow2Points[0] = startX;
        arrow2Points[1] = startY;
        arrow2Points[2] = startX - thickness;
        arrow2Points[3] = startY + width - thickness;

        // rotate the arrow head along the line direction
        Matrix pointsMatrix = new Matrix();
        // atan2 gives the direction from end to start; adding 45 swings the barbs' 135-degree
        // diagonal back along the line toward end, so the tip stays at start.
        double angle = Math.atan2(startY - endY, startX - endX) * 180 / Math.PI + 45;
        pointsMatrix.setRotate((float) angle, startX, startY);
        pointsMatrix.mapPoints(arrow1Points);
        pointsMatrix.mapPoints(arrow2Points);

        Path arrow = new Path();
        arrow.moveTo(arrow1Points[2], arrow1Points[3]);
        arrow.lineTo(arrow1Points[0], arrow1Points[1]);
        arrow.lineTo(arrow2Points[2], arrow2Points[3]);
        arrow.close();

        canvas.drawPath(arrow, paint);
    }
}
