/*
 * Draws a list of colored outline paths over the image shown by this ImageView. Each path is
 * stroked about 1dp wide, and drawing is clipped to a stored width × height rectangle. With
 * clipEnabled set, paths are drawn in view coordinates. Otherwise the stored Matrix is first
 * applied to the canvas, and the stroke width is divided by the matrix scale so the line stays
 * about 1dp on screen. Replacing the matrix shows up only after a redraw, which setMatrixAndDraw
 * requests.
 */
package app.geometry;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import androidx.appcompat.widget.AppCompatImageView;

import app.util.DisplayUtils;

public class OverlayView extends AppCompatImageView {

    public Matrix matrix;
    public List<ColoredPath> paths;
    public int width;
    public int height;
    public boolean clipEnabled;

    public OverlayView(Context context, Matrix matrix, int width, int height) {
        super(context, null);
        this.paths = new ArrayList();
        this.matrix = matrix;
        this.width = width;
        this.height = height;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (ColoredPath path : this.paths) {
            Paint paint;
            if (clipEnabled) {
                // The clip uses view coordinates here because no matrix is applied in this branch.
                canvas.clipRect(new Rect(0, 0, this.width, this.height));
                paint = new Paint();
                if (path.colorRes == -1) continue;
                paint.setColor(getResources().getColor(path.colorRes));
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(DisplayUtils.dpToPx(1, getResources()));
                canvas.drawPath(path.path, paint);
            } else {
                paint = new Paint();
                if (path.colorRes == -1) continue;
                paint.setColor(getResources().getColor(path.colorRes));
                paint.setAntiAlias(true);
                float[] m = new float[9];
                this.matrix.getValues(m);
                // setMatrix replaces the canvas transform, so the clip rectangle below and the
                // path are both in the matrix's coordinates.
                canvas.setMatrix(matrix);
                paint.setStyle(Paint.Style.STROKE);
                canvas.clipRect(new Rect(0, 0, this.width, this.height));
                // Divides by the mean of the x scale (m[0]) and y scale (m[4]). For example, with
                // 1dp = 3px and scales 2 and 4, the stroke is 3 / 3 = 1 unit, which the matrix
                // enlarges back to about 3px.
                paint.setStrokeWidth(DisplayUtils.dpToPx(1, getResources()) / ((m[0] + m[4]) / 2.0f));
                canvas.drawPath(path.path, paint);
            }
        }
    }

    /**
     * Stores the matrix without invalidating, so the change appears at the next draw.
     */
    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
    }

    public void setMatrixAndDraw(Matrix matrix) {
        this.matrix = matrix;
        invalidate();
    }
}
