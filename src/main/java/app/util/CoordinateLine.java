/*
 * Pairs two mutable points, which DisplayUtils reads either as an infinite line or as a direction
 * from start to end.
 */
package app.util;

/**
 * The line through two points, from start to end.
 */
public class CoordinateLine {

    public Coordinate start;
    public Coordinate end;

    public CoordinateLine(Coordinate start, Coordinate end) {
        this.start = start;
        this.end = end;
    }
}
