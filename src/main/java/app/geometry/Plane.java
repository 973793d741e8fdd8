package app.geometry;

/**
 * The direction's x and y signs decide point order in PathComparator.
 */
public class Plane extends Base {
    public Vector2 direction;
    public int colorRes;
    public Point2D origin;
    public Vector2 spacing;

    public Plane(Point2D point2D, Vector2 direction, int colorRes,
                 Vector2 spacing, int extra) {
        this.origin = point2D;
        this.direction = direction;
        this.colorRes = colorRes;
        this.spacing = spacing;
    }
}
