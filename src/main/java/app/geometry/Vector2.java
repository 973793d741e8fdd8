/*
 * A mutable 2D float vector whose normalize scales it in place to unit length.
 */
package app.geometry;

import java.io.Serializable;

public class Vector2 implements Serializable {
    public float x;
    public float y;

    public void normalize() {
        // The length is taken in double and rounded to float before inverting. For example, (3, 4)
        // has length 5 and becomes (0.6, 0.8); a zero vector gives an infinite factor and NaN
        // components.
        double sqrt = Double.valueOf(Math.sqrt((double) ((this.x * this.x) + (this.y * this.y)))).floatValue();
        double d = 1.0d / sqrt;
        double d2 = (double) this.x;
        Double scaledX = Double.valueOf(d2 * d);
        double d3 = (double) this.y;
        Double scaledY = Double.valueOf(d3 * d);
        this.x = scaledX.floatValue();
        this.y = scaledY.floatValue();
    }

    public Vector2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
