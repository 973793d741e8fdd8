/*
 * Holds a mutable float point with value equality and a matching hash code, plus an x-then-y
 * ordering for sorting crossings.
 */
package app.util;

/**
 * A point in bitmap pixels. Equal coordinates are equal points, so a list holds each crossing
 * once.
 */
public class Coordinate {

    public float x;
    public float y;

    public Coordinate(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Orders points by x, then by y for points on one vertical.
     */
    public int compareWith(Coordinate other) {
        int byX = Float.compare(x, other.x);
        // For example, comparing (1, 5) with (1, 3): x ties, so y decides and the result is
        // positive.
        return byX != 0 ? byX : Float.compare(y, other.y);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Coordinate)) return false;
        Coordinate other = (Coordinate) o;
        // Float.compare makes NaN equal to NaN but 0.0 unequal to -0.0, which is consistent with
        // Float.hashCode below.
        return Float.compare(x, other.x) == 0 && Float.compare(y, other.y) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Float.hashCode(x) + Float.hashCode(y);
    }
}
