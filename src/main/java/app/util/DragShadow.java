/*
 * Builds the drag shadow for a dragged view. The shadow takes the view's size with the touch point
 * at its centre. onDrawShadow stretches the thumbnail to fill it, or lets the view draw itself
 * when there is no usable thumbnail.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

/**
 * Drag shadow showing a series thumbnail at the size of the dragged view, held at its center.
 * Without a thumbnail the view itself is drawn.
 */
public class DragShadow extends View.DragShadowBuilder {

    private final Bitmap bitmap;

    public DragShadow(View view, Bitmap bitmap) {
        super(view);
        this.bitmap = bitmap;
    }

    @Override
    public void onProvideShadowMetrics(Point size, Point touch) {
        View view = getView();
        // Keeps each side at least 1 pixel, so a view not yet laid out still yields a shadow.
        int width = Math.max(1, view.getWidth());
        int height = Math.max(1, view.getHeight());
        size.set(width, height);
        touch.set(width / 2, height / 2);
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        // A recycled bitmap cannot be drawn, so it falls back the same way as a missing one.
        if (bitmap == null || bitmap.isRecycled()) {
            super.onDrawShadow(canvas);
            return;
        }
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
    }
}
