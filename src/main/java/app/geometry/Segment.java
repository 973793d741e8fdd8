/*
 * Pairs two 3D vectors, and compares two pairs by rounding each component to the nearest integer.
 */
package app.geometry;

import java.io.Serializable;

/**
 * segment between two points
 */
public class Segment implements Serializable {
    public Vector3 from;
    public Vector3 to;

    public Segment(Vector3 from, Vector3 to) {
        this.from = from;
        this.to = to;
    }

    /**
     * Returns true only when all six components round to the same integers. For example, 0.4 and
     * -0.3 both round to 0 and match, while 0.5 rounds to 1 and does not match 0.
     */
    public boolean isSameAs(Segment other) {
        if (Math.round(this.from.x) != Math.round(other.from.x)) {
            return false;
        }
        if (Math.round(this.from.y) != Math.round(other.from.y)) {
            return false;
        }
        if (Math.round(this.from.z) != Math.round(other.from.z)) {
            return false;
        }
        if (Math.round(this.to.x) != Math.round(other.to.x)) {
            return false;
        }
        if (Math.round(this.to.y) != Math.round(other.to.y)) {
            return false;
        }
        return Math.round(this.to.z) == Math.round(other.to.z);
    }
}
