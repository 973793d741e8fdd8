/*
 * Pairs two Point references as a segment's start and end.
 */
package app.measure;

public class Segment {

    public Point start;
    public Point end;

    public Segment(Point start, Point end) {
        this.start = start;
        this.end = end;
    }
}
