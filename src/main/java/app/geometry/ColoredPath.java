/*
 * Pairs an Android Path with a color resource id; OverlayView skips pairs whose id is -1.
 */
package app.geometry;

import android.graphics.Path;

public class ColoredPath {
    public int colorRes;
    public Path path;

    public ColoredPath(int colorRes, Path path) {
        this.colorRes = colorRes;
        this.path = path;
    }
}
