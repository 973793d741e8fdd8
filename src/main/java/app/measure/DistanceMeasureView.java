/*
 * Draws one distance measurement over an image: a line between a start and an end point with round
 * or arrow caps, plus an optional length label. Points are stored in image coordinates, converted
 * from screen touches through the inverse of scaleMatrix. Each onDraw maps them back to screen, so
 * the line follows changes made through setScaleMatrix. The constructor sets the start, and setEnd
 * sets the end and marks the state FINISHED; until then only the start dot is drawn. onDraw also
 * clamps both ends to the limit box, stores the clamped screen ends and updates distance.
 */
package app.measure;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import app.geometry.Vector2;
import app.util.DisplayUtils;

public class DistanceMeasureView extends BaseAnnotationView {

    /**
     * The start point in image coordinates, not screen pixels.
     */
    public float startX;
    public float startY;
    /**
     * Null until setEnd; both end fields are checked for null before the end is used.
     */
    public Float endX = null;
    public Float endY = null;
    /**
     * The limit box in image coordinates; onDraw maps it to screen together with the points.
     */
    public Float limitLeft;
    public Float limitRight;
    public Float limitTop;
    public Float limitBottom;
    /**
     * The rounded length of the last drawn line in pixelScale units; it stays 0 until a line with
     * an end has been drawn.
     */
    public Double distance = 0d;
    public CapStyle endStyle = CapStyle.ROUND;
    /**
     * The label position in screen pixels; it keeps its previous value when a new draw has a zero
     * x or y delta.
     */
    public Float labelX;
    public Float labelY;
    /**
     * Screen coordinates of both ends as last drawn, after clamping.
     */
    public float arrowStartX;
    public float arrowStartY;
    public Float arrowEndX = null;
    public Float arrowEndY = null;
    public boolean displayDistance = false;
    /**
     * A color resource id, resolved with getColor on each draw.
     */
    public int colorRes;
    public int textColor = Color.WHITE;
    public boolean showPixels;
    /**
     * The size of one image pixel in the displayed units; null counts as 1 by 1.
     */
    public Vector2 pixelScale;
    public Matrix scaleMatrix;
    public DrawState state = DrawState.IN_COMPLETION;

    public enum CapStyle
    {
        ROUND,
        ARROW
    }

    /**
     * Draws a triangular arrowhead with its tip at (x1, y1), pointing along the line from (x0,
     * y0). scale divides the 10 dp side and the 2 dp inset, and a null scale counts as 1.
     */
    public final void drawArrow(Canvas canvas, Paint paint, float x0, float y0, float x1, float y1, Float scale)
    {
        if(scale == null)
        {
            scale = 1F;
        }

        float len = DisplayUtils.dpToPx(10, getResources()) / scale;
        float pad = DisplayUtils.dpToPx(2, getResources()) / scale;

        // Before rotation, the two sides run from the tip toward the left and toward the bottom, a
        // right angle opening to the lower left.
        float x0a = x1 - len + pad;
        float y0a = y1 + pad;
        float x1a = x1;
        float y1a = y1;

        float x0b = x1;
        float y0b = y1;
        float x1b = x1 - pad;
        float y1b = y1 + len - pad;

        float[] ptsA = new float[]{x0a, y0a, x1a, y1a};
        float[] ptsB = new float[]{x0b, y0b, x1b, y1b};
        Matrix mx = new Matrix();

        double axMin = x1 - x0;
        double ayMin = y1 - y0;
        //the angle the arrow is at without rotation
        double initialAngle = (Math.atan2(ayMin, axMin) * 180) / Math.PI;
        double delta = 45; //the rotation angle you want to apply
        // Rotating by the line angle plus 45 degrees about the tip turns that opening back along
        // the line. For a line pointing right (angle 0), the sides end up at 135 and 225 degrees,
        // symmetric about the line. atan2 returns radians, which are converted to the degrees that
        // setRotate takes.
        mx.setRotate((float)(initialAngle + delta), x1, y1);
        mx.mapPoints(ptsA);
        mx.mapPoints(ptsB);

        // The path runs tip, end of the first side, end of the second side, then closes into a
        // triangle that is filled or outlined according to the paint's style.
        Path path = new Path();
        path.moveTo(ptsA[2], ptsA[3]);
        path.lineTo(ptsA[0], ptsA[1]);
        path.lineTo(ptsB[2], ptsB[3]);
        path.close();

        canvas.drawPath(path, paint);

    }

    /**
     * Maps the touched screen point through the inverse of scaleMatrix to store the start in image
     * coordinates, so scaleMatrix must not be null. If the matrix cannot be inverted, invert
     * leaves the new identity matrix unchanged and the point is stored as given.
     */
    public DistanceMeasureView(Context context, float x, float y, int color, boolean showPixels, Matrix scaleMatrix, Vector2 pixelScale)
    {
        super(context);
        this.colorRes = color;
        this.showPixels = showPixels;
        this.scaleMatrix = scaleMatrix;
        this.pixelScale = pixelScale;

        float[] points = {x, y};
        Matrix inverse = new Matrix();
        scaleMatrix.invert(inverse);
        inverse.mapPoints(points);
        this.startX = points[0];
        this.startY = points[1];
    }

    /**
     * Same as the other constructor, but also sets the cap style.
     */
    public DistanceMeasureView(Context context, float x, float y, int color, boolean showPixels, Matrix scaleMatrix, Vector2 pixelScale, CapStyle capStyle)
    {
        super(context);
        this.colorRes = color;
        this.showPixels = showPixels;
        this.scaleMatrix = scaleMatrix;
        this.pixelScale = pixelScale;
        this.endStyle = capStyle;

        float[] points = {x, y};
        Matrix inverse = new Matrix();
        scaleMatrix.invert(inverse);
        inverse.mapPoints(points);
        this.startX = points[0];
        this.startY = points[1];
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float[] values = new float[9];
        this.scaleMatrix.getValues(values);

        // One array lets a single mapPoints call move the start, the end (zeros when absent) and
        // two opposite corners of the limit box to screen coordinates.
        float[] points = {
                this.startX,
                this.startY,
                0F,
                0F,
                this.limitLeft,
                this.limitTop,
                this.limitRight,
                this.limitBottom
        };
        if(this.endX != null && this.endY != null)
        {
            points[2] = this.endX;
            points[3] = this.endY;
        }
        this.scaleMatrix.mapPoints(points);

        float startX = points[0];
        float startY = points[1];
        Float endX = this.endX != null && this.endY != null ? points[2] : null;
        Float endY = this.endX != null && this.endY != null ? points[3] : null;

        float left = points[4];
        float top = points[5];
        float right = points[6];
        float bottom = points[7];

        // A mirroring matrix can swap the corners, so they are reordered to keep left <= right and
        // top <= bottom.
        if(left > right)
        {
            float t = right;
            right = left;
            left = t;
        }

        if(top > bottom)
        {
            float t = bottom;
            bottom = top;
            top = t;
        }

        // Each end is clamped to the screen box, but only on the sides whose limit was set.
        if(this.limitLeft != null && startX < left)
        {
            startX = left;
        }

        if(this.limitTop != null && startY < top)
        {
            startY = top;
        }

        if(this.limitRight != null && startX > right)
        {
            startX = right;
        }

        if(this.limitBottom != null && startY > bottom)
        {
            startY = bottom;
        }

        if(this.limitLeft != null && this.endX != null && endX < left)
        {
            endX = left;
        }

        if(this.limitTop != null && this.endY != null && endY < top)
        {
            endY = top;
        }

        if(this.limitRight != null && this.endX != null && endX > right)
        {
            endX = right;
        }

        if(this.limitBottom != null && this.endY != null && endY > bottom)
        {
            endY = bottom;
        }

        // The clamped screen ends are exposed in public fields after every draw.
        this.arrowStartX = startX;
        this.arrowStartY = startY;
        this.arrowEndX = endX;
        this.arrowEndY = endY;

        // Every size is given in dp and converted to pixels, so the drawing looks the same across
        // densities.
        float circleRadius = DisplayUtils.dpToPx(3, this.getResources());
        float lineWidth = DisplayUtils.dpToPx(2, this.getResources());

        int textSize = DisplayUtils.dpToPx(16, this.getResources());
        int labelPadding = DisplayUtils.dpToPx(4, this.getResources());

        int padding = DisplayUtils.dpToPx(10, this.getResources());
        int labelPaddingL = DisplayUtils.dpToPx(12, this.getResources());
        int labelPaddingR = DisplayUtils.dpToPx(14, this.getResources());
        int labelWidth = DisplayUtils.dpToPx(80, this.getResources());

        int color = this.getResources().getColor(this.colorRes);

        // Text is drawn twice: first as a black stroked outline, then filled in textColor on top.
        Paint strokePaint = new Paint();
        strokePaint.setColor(Color.BLACK);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(lineWidth);
        strokePaint.setTextSize(textSize);

        Paint strokePaint2 = new Paint();
        strokePaint2.setColor(this.textColor);
        strokePaint2.setAntiAlias(true);
        strokePaint2.setStyle(Paint.Style.FILL);
        strokePaint2.setTextSize(textSize);

        // This white stroke is twice the colored line's width, so drawing it first leaves a white
        // edge around the line.
        Paint whitePaint = new Paint();
        whitePaint.setColor(Color.WHITE);
        whitePaint.setAntiAlias(true);
        whitePaint.setStyle(Paint.Style.STROKE);
        whitePaint.setStrokeWidth(labelPadding);

        Paint fillPaint = new Paint();
        fillPaint.setColor(color);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setStrokeWidth(lineWidth);

        // The start dot is always drawn; the line and end cap are added only once an end exists.
        Path path = new Path();
        path.addCircle(startX, startY, circleRadius, Path.Direction.CW);
        path.moveTo(startX, startY);
        if(this.endX != null && this.endY != null) {
            path.close();
            path.lineTo(endX, endY);
            if(this.endStyle == CapStyle.ROUND) {
                path.addCircle(endX, endY, circleRadius, Path.Direction.CW);


                canvas.drawPath(path, whitePaint);
                canvas.drawPath(path, fillPaint);
            }
            else if(this.endStyle == CapStyle.ARROW)
            {
                canvas.drawPath(path, whitePaint); //do a white one below for background contrast
                this.drawArrow(canvas, whitePaint, startX, startY, endX, endY, 1F);
                this.drawArrow(canvas, fillPaint, startX, startY, endX, endY, 1F); //the main arrow

                canvas.drawPath(path, fillPaint);
            }

            float deltaX = endX - startX;
            float deltaY = endY - startY;

            // The label is placed beside the end according to the direction of travel. A line
            // drawn up and to the left puts it 12 dp right of and below the end, and a line drawn
            // down and to the right puts it 80 dp left of and 10 dp above the end. If either delta
            // is zero, no branch runs.
            if(deltaX < 0 && deltaY < 0)
            {
                labelX = endX + labelPaddingL;
                labelY = endY + labelPaddingL;
            }
            else if(deltaX > 0 && deltaY > 0)
            {
                labelX = endX - labelWidth;
                labelY = endY - padding;
            }
            else if(deltaX < 0 && deltaY > 0)
            {
                labelX = endX + labelPaddingR;
                labelY = endY - padding;
            }
            else if(deltaX > 0 && deltaY < 0)
            {
                labelX = endX - labelWidth;
                labelY = endY + labelPaddingL;
            }

            //update the distance readout
            float[] points2 = {
                    startX,
                    startY,
                    endX,
                    endY
            };
            // The clamped screen ends go back to image coordinates, so the reading measures the
            // visible, clamped line.
            Matrix inverse = new Matrix();
            this.scaleMatrix.invert(inverse);
            inverse.mapPoints(points2);

            startX = points2[0];
            startY = points2[1];
            endX = points2[2];
            endY = points2[3];

            float distanceX = endX - startX;
            float distanceY = endY - startY;
            Vector2 pixelScale = this.pixelScale;
            if(pixelScale == null)
            {
                //we assume a scale of 1 is fine: 1 pixel in image = 1 pixel on screen
                pixelScale = new Vector2(1F, 1F);
            }
            // Each axis is scaled separately, then combined with Pythagoras and rounded to a whole
            // number. A 30 by 40 pixel line with pixelScale 0.5 by 0.5 becomes 15 by 20, giving
            // 25.
            distanceX = distanceX * pixelScale.x;
            distanceY = distanceY * pixelScale.y;
            Double distance = Math.pow(distanceX, 2);
            distance += Math.pow(distanceY, 2);
            distance = (double) Math.round(Math.sqrt(distance));
            this.distance = distance;
            String display = "";

            // With showPixels the rounded integer gets a px suffix; otherwise
            // DisplayUtils.formatDistance formats the value.
            if(this.showPixels)
            {
                display = String.format("%d px", distance.intValue());
            }
            else
            {
                display = DisplayUtils.formatDistance(distance);
            }

            // The label appears only when enabled and once a direction branch has set a position.
            if(this.displayDistance && this.labelX != null && this.labelY != null) {
                canvas.drawText(display, this.labelX, this.labelY, strokePaint);
                canvas.drawText(display, this.labelX, this.labelY, strokePaint2);
            }
        }
        else
        {
            canvas.drawPath(path, whitePaint); //draw the outline in white for contrast
            canvas.drawPath(path, fillPaint);
        }
    }

    /**
     * Maps the new screen point to image coordinates as the constructor does, then requests a
     * redraw.
     */
    public void setStart(float x, float y)
    {
        float[] points = {x, y};
        Matrix inverse = new Matrix();
        this.scaleMatrix.invert(inverse);
        inverse.mapPoints(points);
        this.startX = points[0];
        this.startY = points[1];
        invalidate();
        super.invalidate();
    }

    /**
     * Setting the end, even a second time, marks the measurement FINISHED.
     */
    public void setEnd(float x, float y)
    {
        float[] points = {x, y};
        Matrix inverse = new Matrix();
        this.scaleMatrix.invert(inverse);
        inverse.mapPoints(points);
        this.endX = points[0];
        this.endY = points[1];

        this.state = DrawState.FINISHED;
        invalidate();
        super.invalidate();
    }

    /**
     * Values are in image coordinates. No redraw is requested, so they take effect from the next
     * draw.
     */
    public void setLimits(float limitLeft, float limitTop, float limitRight, float limitBottom)
    {
        this.limitLeft = limitLeft;
        this.limitTop = limitTop;
        this.limitRight = limitRight;
        this.limitBottom = limitBottom;
    }

    public Double getDistance()
    {
        return this.distance;
    }

    public void setDisplayDistance(boolean displayDistance)
    {
        this.displayDistance = displayDistance;
        this.invalidate();
    }

    /**
     * Stored points stay in image coordinates, so a new matrix only changes where the line is
     * drawn on screen.
     */
    public void setScaleMatrix(Matrix matrix)
    {
        this.scaleMatrix = matrix;
        this.invalidate();
    }

    public void setTextColor(int color)
    {
        this.textColor = color;
        this.invalidate();
    }

    /**
     * IN_COMPLETION from construction until setEnd sets FINISHED.
     */
    public enum DrawState {
        IN_COMPLETION,
        FINISHED
    }
}
