/*
 * Draws a circular view of a bitmap placed 120dp above a tracked point, with a colored ring and an
 * optional outlined label above it. update moves the point and swaps the bitmap, and mapBounds
 * sets a box in view coordinates. Each onDraw first clamps the point into that box and writes the
 * clamped values back into x and y. getX and getY return these tracked values, not the view's
 * layout position.
 */
package app.measure;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import app.util.DisplayUtils;
import androidx.appcompat.widget.AppCompatImageView;

public class MarkerView extends AppCompatImageView {

    public BitmapShader shader;
    public Paint strokePaint;
    public Paint fillPaint;
    /**
     * x and y hold the tracked point in view pixels; offsetX and offsetY are added to incoming
     * coordinates in update and also shift the bitmap in onDraw.
     */
    public float x, y, offsetX, offsetY;
    public String label;
    /**
     * radius is 76dp in pixels; colorRes is a color resource id that is resolved at draw time for
     * the ring.
     */
    public int radius, colorRes;
    public Float minX, maxX, minY, maxY;

    public MarkerView(Context context, float x, float y, Bitmap bitmap, int colorRes) {
        super(context, null);
        this.x = x;
        this.y = y;
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        this.colorRes = colorRes;
        radius = DisplayUtils.dpToPx(76, getResources());

        fillPaint = new Paint();
        fillPaint.setColor(Color.WHITE);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint();
        strokePaint.setColor(Color.BLACK);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(DisplayUtils.dpToPx(2, getResources()));
    }

    public void setLabel(String label) {
        this.label = label;
        invalidate();
    }

    /**
     * A null coordinate leaves that axis unchanged, and a null additionalWidth keeps the current
     * colorRes; otherwise additionalWidth is stored as the color resource id. The label and the
     * shader are replaced on every call.
     */
    public void update(
            Float listener1,
            Float listener2,
            Bitmap bitmap,
            String label,
            Integer additionalWidth
    ) {
        if (listener1 != null) {
            this.x = listener1 + offsetX;
        }
        if (listener2 != null) {
            this.y = listener2 + offsetY;
        }
        this.label = label;
        this.shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        if (additionalWidth != null) {
            this.colorRes = additionalWidth;
        }
        invalidate();
    }

    /**
     * Maps both corners through the whole matrix; a flipping scale can leave min above max, so
     * scaleX -1 turns 0 and 100 into 0 and -100, which onDraw then swaps.
     */
    public void mapBounds(Matrix scaleMatrix, float minX, float minY, float maxX, float maxY) {
        float[] source = new float[] {
                minX,
                minY,
                maxX,
                maxY
        };

        scaleMatrix.mapPoints(source);
        this.minX = Float.valueOf(source[0]);
        this.minY = Float.valueOf(source[1]);
        this.maxX = Float.valueOf(source[2]);
        this.maxY = Float.valueOf(source[3]);
    }

    @Override
    public float getX() {
        return x;
    }

    @Override
    public float getY() {
        return y;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int yDelta = DisplayUtils.dpToPx(120, getResources());
        // Swapping first keeps each min at or below its max, so the clamps below leave the point
        // inside the box.
        if (this.minX != null && this.maxX != null && this.minX > this.maxX) {
            float tmp = this.minX;
            this.minX = this.maxX;
            this.maxX = tmp;
        }
        if (this.minY != null && this.maxY != null && this.minY > this.maxY) {
            float tmp = this.minY;
            this.minY = this.maxY;
            this.maxY = tmp;
        }
        float shiftedY = y - yDelta;

        // keep the marker inside the mapped bounds
        if (this.minX != null && this.x < this.minX) {
            this.x = this.minX;
        }
        if (this.minY != null && this.y < this.minY) {
            this.y = this.minY;
            shiftedY = this.y - yDelta;
        }
        if (this.maxX != null && this.x > this.maxX) {
            this.x = this.maxX;
        }
        if (this.maxY != null && this.y > this.maxY) {
            this.y = this.maxY;
            shiftedY = this.y - yDelta;
        }

        Paint drawPaint = new Paint();
        drawPaint.setShader(shader);
        // With the shader moved by (offsetX, offsetY - 120dp), the circle at (x, y - 120dp) shows
        // the bitmap around (x - offsetX, y - offsetY), which after update is the point passed in.
        Matrix shaderMatrix = new Matrix();
        shaderMatrix.postTranslate(offsetX, offsetY - yDelta);
        drawPaint.getShader().setLocalMatrix(shaderMatrix);

        // This local paint shadows the strokePaint field: the ring uses it in the colorRes color,
        // while the label uses the field's black 2dp stroke through this.
        Paint strokePaint = new Paint();
        strokePaint.setColor(getResources().getColor(colorRes));
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(DisplayUtils.dpToPx(1, getResources()));

        Paint textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setStyle(Paint.Style.FILL);

        if (label != null && !label.isEmpty()) {
            int textSize = DisplayUtils.dpToPx(16, getResources());
            this.strokePaint.setTextSize((float) textSize);
            this.fillPaint.setTextSize((float) textSize);

            float labelX = x - DisplayUtils.dpToPx(23, getResources());
            float labelY = shiftedY - DisplayUtils.dpToPx(90, getResources());

            canvas.drawText(label, labelX, labelY, this.strokePaint);
            canvas.drawText(label, labelX, labelY, fillPaint);
        }
        // Drawn in order: a black disc so transparent bitmap pixels show black, then the bitmap,
        // then the ring; the label's baseline, 90dp above center, clears the 76dp radius.
        canvas.drawCircle(x, shiftedY, (float) radius, textPaint);
        canvas.drawCircle(x, shiftedY, (float) radius, drawPaint);
        canvas.drawCircle(x, shiftedY, (float) radius, strokePaint);
    }
}
