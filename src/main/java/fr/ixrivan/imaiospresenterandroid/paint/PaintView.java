/*
 * Freehand drawing view that records one Path per touch gesture, together with the Paint chosen
 * when that gesture began, and replays them all in onDraw. The tool, colour and thickness setters
 * only change what the next gesture uses. The target mark is kept apart in targetX and targetY and
 * is drawn over the strokes.
 */
package fr.ixrivan.imaiospresenterandroid.paint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.paint.toolbar.PaintColor;
import app.paint.toolbar.Thickness;
import app.paint.toolbar.ToolType;

/**
 * The presenter's drawing surface: the pencil draws strokes in the chosen colour and thickness,
 * the eraser wipes them, and the target tool shows a mark at (targetX, targetY), moved by touch.
 */
public class PaintView extends View {

    /** Eraser width in dp: the eraser takes no thickness. */
    private static final float ERASER_WIDTH = 24f;

    /**
     * When either is null, onDraw draws no mark.
     */
    public Float targetX;
    public Float targetY;
    private PaintColor color = PaintColor.RED;
    private ToolType tool = ToolType.PENCIL;
    private Thickness thickness = Thickness.T2;
    /**
     * paths and paints are parallel lists: entry i of one belongs to entry i of the other, so they
     * are only ever added to together.
     */
    private final List<Path> paths = new ArrayList<>();
    private final List<Paint> paints = new ArrayList<>();

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTarget(Float x, Float y) {
        targetX = x;
        targetY = y;
        invalidate();
    }

    public void setColorPaintTool(PaintColor color) {
        this.color = color;
    }

    public void setPaintTool(ToolType tool) {
        this.tool = tool;
    }

    public void setThicknessPaintTool(Thickness thickness) {
        this.thickness = thickness;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // With the target tool, every event (down, move and up alike) moves the mark to the first
        // pointer's position, and no stroke is recorded.
        if (tool == ToolType.TARGET) {
            setTarget(x, y);
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            Path path = new Path();
            path.moveTo(x, y);
            paths.add(path);
            // The paint is built now, so later colour or thickness changes leave finished strokes
            // as they were.
            paints.add(strokePaint());
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !paths.isEmpty()) {
            // Only the latest path grows. ACTION_UP and other actions add no point but still
            // trigger a redraw, and returning true keeps the rest of the gesture coming to this
            // view.
            paths.get(paths.size() - 1).lineTo(x, y);
        }
        invalidate();
        return true;
    }

    private Paint strokePaint() {
        float density = getResources().getDisplayMetrics().density;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        if (tool == ToolType.ERASER) {
            // CLEAR turns the pixels under the stroke transparent.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            // Widths are in dp scaled to pixels: at density 2 the eraser is 48 px wide, and a
            // thickness whose width is 3 gives 6 px.
            paint.setStrokeWidth(ERASER_WIDTH * density);
        } else {
            paint.setColor(getResources().getColor(color.colorRes, null));
            paint.setStrokeWidth((float) thickness.width * density);
        }
        return paint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The strokes get their own layer, so that the eraser clears strokes only.
        int layer = canvas.saveLayer(null, null);
        for (int i = 0; i < paths.size(); i++)
            canvas.drawPath(paths.get(i), paints.get(i));
        canvas.restoreToCount(layer);
        // Drawn after the layer is restored, so the eraser never wipes the mark and the mark
        // always sits above the strokes. Unlike recorded strokes, it takes the current colour and
        // thickness: a 16 dp circle crossed by two 48 dp lines through its centre.
        if (targetX != null && targetY != null) {
            float density = getResources().getDisplayMetrics().density;
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(getResources().getColor(color.colorRes, null));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth((float) thickness.width * density);
            canvas.drawCircle(targetX, targetY, 16 * density, paint);
            canvas.drawLine(targetX - 24 * density, targetY, targetX + 24 * density, targetY, paint);
            canvas.drawLine(targetX, targetY - 24 * density, targetX, targetY + 24 * density, paint);
        }
    }
}
