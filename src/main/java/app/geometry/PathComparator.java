package app.geometry;

import java.util.Comparator;

import app.util.Coordinate;

public final class PathComparator implements Comparator {
    public final Plane slice;

    @Override
    public int compare(Object leftPoint, Object rightPoint) {
        Coordinate posX = (Coordinate) leftPoint;
        Coordinate posY = (Coordinate) rightPoint;
        // Point order follows the line's direction: reversed when both components are positive and y
        // is larger, or when x is negative and y positive; otherwise left is compared with right.
        if (this.slice.direction.x > 0.0f && this.slice.direction.y > 0.0f) {
            return this.slice.direction.y > this.slice.direction.x ? posY.compareWith(posX) : -posY.compareWith(posX);
        }
        if (this.slice.direction.x < 0.0f && this.slice.direction.y > 0.0f) {
            return posY.compareWith(posX);
        }
        return posX.compareWith(posY);
    }
    public PathComparator(Plane plane) {
        this.slice = plane;
    }
}
