/*
 * Renders a laid-out view into a new bitmap.
 */
package common.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * App-wide view helpers.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /**
     * A picture of the view as it is drawn now; null before it has a size.
     */
    public static Bitmap captureBitmap(View view) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) return null;
        // ARGB_8888 takes four bytes per pixel, so a 200x100 view needs 80,000 bytes; the view
        // draws itself straight into that bitmap through the canvas.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
