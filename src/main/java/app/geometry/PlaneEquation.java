package app.geometry;

// plane through point a whose normal is b x c, stored as d[0]*x + d[1]*y + d[2]*z + d[3] = 0
public class PlaneEquation {

    public Vector3 a;
    public Vector3 b;
    public Vector3 c;
    public float[] d;
    public Vector3 normal;


    /**
     * calculates the plane coefficients
     * @param a point on the plane
     * @param b first direction
     * @param c second direction
     */
    public PlaneEquation(Vector3 a, Vector3 b, Vector3 c) {
        this.d = new float[4];
        this.a = a;
        this.b = b;
        this.c = c;
        // The normal is not normalized, so the coefficients scale with the length of b x c.
        // Parallel b and c give an all-zero normal.
        normal = b.cross(c);
        float[] array = this.d;
        array[0] = this.normal.x;
        array[1] = this.normal.y;
        array[2] = this.normal.z;
        // This makes point a satisfy the equation. For example, normal (0,0,1) and a.z = 5 give
        // d[3] = -5.
        array[3] = -(array[0] * a.x + array[1] * a.y + array[2] * a.z);
    }
}
