package app.geometry;

/**
 * The normal's x and y signs decide point order in PathComparator.
 */
public class Plane extends Base {
    public Vector2 normal;
    public int index;
    public Point2D origin;
    public Vector2 direction;

    public Plane(Point2D point2D, Vector2 vector2D, int index,
                 Vector2 direction, int extra) {
        this.origin = point2D;
        this.normal = vector2D;
        this.index = index;
        this.direction = direction;
    }
}
