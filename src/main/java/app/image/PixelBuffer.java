/*
 * Holds an int pixel array and hands out full copies of it.
 */
package app.image;

import java.util.Arrays;

public class PixelBuffer {
    public int[] pixels = null;

    /**
     * Returns null when no pixels are set. GC is only requested when the free heap, in bytes, is
     * below the array's element count. An OutOfMemoryError from the copy reaches the caller
     * unchanged.
     */
    public int[] copyPixels() {
        if (this.pixels == null) return this.pixels;
        try {
            if (Runtime.getRuntime().freeMemory() < pixels.length) {
                System.gc();
            }

            return Arrays.copyOf(this.pixels, this.pixels.length);

        } catch (OutOfMemoryError e) {
            throw e;
        }
    }
}
