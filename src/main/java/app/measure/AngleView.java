/*
 * Draws the angle between two DistanceMeasureView segments: a dashed white line joins the two
 * segments' arrow start points and, once every needed end coordinate is set, the smaller of the
 * two angles computed between the segments is rounded and drawn as a degree label near that line's
 * midpoint. Nothing is drawn until both segment views are present, and the constructor sets only
 * the first, so setSegmentView2 must be called before anything appears. Each setter stores its
 * value and calls invalidate so the next onDraw reflects it.
 */
package app.measure;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import app.util.Coordinate;
import app.util.DisplayUtils;
import app.util.CoordinateLine;

public class AngleView extends BaseAnnotationView {

    /**
     * Read live on every draw for their arrow start and end points; nothing about the segments is
     * cached here.
     */
    public DistanceMeasureView segmentView1;
    public DistanceMeasureView segmentView2;
    /**
     * Rewritten with the text baseline position on each draw that shows a label; both stay null
     * until the first label is drawn.
     */
    public Float labelX, labelY;
    public int textColor = Color.WHITE;

    public AngleView(Context context, DistanceMeasureView segmentView1, Matrix scaleMatrix) {
        super(context);
        this.segmentView1 = segmentView1;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Both segments are required because the dashed line runs from one segment's arrow start
        // to the other's.
        if (this.segmentView1 != null && this.segmentView2 != null) {
            float angleStartX = this.segmentView1.arrowStartX;
            float angleStartY = this.segmentView1.arrowStartY;
            float angleEndX = this.segmentView2.arrowStartX;
            float angleEndY = this.segmentView2.arrowStartY;

            Paint linePaint = new Paint();
            linePaint.setColor(Color.WHITE);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setAntiAlias(true);
            linePaint.setStrokeWidth(DisplayUtils.dpToPx(1, getResources()) / 1);
            linePaint.setPathEffect(new DashPathEffect(new float[]{ 5f, 10f }, 0));

            Path anglePath = new Path();
            anglePath.moveTo(angleStartX, angleStartY);
            anglePath.lineTo(angleEndX, angleEndY);

            canvas.drawPath(anglePath, linePaint);

            // The angle needs both arrow ends; this check also requires segmentView2's endX and
            // endY, and without all six only the dashed line is drawn.
            if (this.segmentView2.endX != null && this.segmentView2.endY != null &&
                    this.segmentView1.arrowEndX != null && this.segmentView1.arrowEndY != null &&
                    this.segmentView2.arrowEndX != null && this.segmentView2.arrowEndY != null) {

                // calculate the angle between the two segments
                float leftEndX = this.segmentView1.arrowEndX;
                float leftEndY = this.segmentView1.arrowEndY;
                float rightEndX = this.segmentView2.arrowEndX;
                float rightEndY = this.segmentView2.arrowEndY;

                CoordinateLine leftLine = new CoordinateLine(new Coordinate(angleStartX, angleStartY), new Coordinate(leftEndX, leftEndY));
                CoordinateLine rightLine = new CoordinateLine(new Coordinate(angleEndX, angleEndY), new Coordinate(rightEndX, rightEndY));

                // angleBetween is called in both argument orders and the smaller result is kept;
                // for example, results of 30.4 and 329.6 keep 30.4, which Math.round turns into
                // 30.
                Double leftSegmentAngle = DisplayUtils.angleBetween(leftLine, rightLine);
                Double rightSegmentAngle = DisplayUtils.angleBetween(rightLine,leftLine);
                Long angle;
                if (leftSegmentAngle <= rightSegmentAngle) {
                    angle = Math.round(leftSegmentAngle);
                } else {
                    angle = Math.round(rightSegmentAngle);
                }

                // The label is drawn twice at the same spot, first as a 1dp black stroke and then
                // filled in textColor on top, which gives the text a black outline.
                Paint textStrokePaint = new Paint();
                textStrokePaint.setColor(Color.BLACK);
                textStrokePaint.setAntiAlias(true);
                textStrokePaint.setStyle(Paint.Style.STROKE);
                textStrokePaint.setStrokeWidth(DisplayUtils.dpToPx(1, getResources()) / 1);
                float fontSize = DisplayUtils.dpToPx(16, getResources()) / 1;
                textStrokePaint.setTextSize(fontSize);

                Paint textPaint = new Paint();
                textPaint.setColor(textColor);
                textPaint.setAntiAlias(true);
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setTextSize(fontSize);

                // Label starts at the dashed line's midpoint, moved 4dp left; for example, start x
                // values of 100 and 200 give 150 minus 4dp in pixels.
                this.labelX = ((angleStartX + angleEndX) / 2) - DisplayUtils.dpToPx(4, getResources());
                this.labelY = ((angleStartY + angleEndY) / 2);

                String angleLabel = String.format("%d°", angle.intValue());

                canvas.drawText(angleLabel, labelX, labelY, textStrokePaint);
                canvas.drawText(angleLabel, labelX, labelY, textPaint);
            }
        }
    }

    /**
     * Only requests a redraw; drawing reads the segments' current coordinates.
     */
    public void setScaleMatrix(Matrix scaleMatrix) {
        invalidate();
    }

    public void setSegmentView1(DistanceMeasureView segmentView1) {
        this.segmentView1 = segmentView1;
        invalidate();
    }

    public void setSegmentView2(DistanceMeasureView segmentView2) {
        this.segmentView2 = segmentView2;
        invalidate();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        invalidate();
    }
}
