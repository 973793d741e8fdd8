/*
 * Builds an x, y point from the first two entries of an array; the array needs at least three
 * entries, because index 2 is read.
 */
package app.geometry;

public class Point2D {
    public float x;
    public float y;

    public Point2D(float[] values) {
        this.x = values[0];
        this.y = values[1];
        float z = values[2];
    }
}
