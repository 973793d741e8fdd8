/*
 * A mutable 3D float vector with length, difference and cross product, each returning a new
 * vector.
 */
package app.geometry;

import java.io.Serializable;

public class Vector3 implements Serializable {
    public float x;
    public float y;
    public float z;

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float length() {
        return Double.valueOf(Math.sqrt((double) ((this.x * this.x) + (this.y * this.y) + (this.z * this.z)))).floatValue();
    }

    /**
     * The result depends only on the two arguments, first minus second; the receiver's own values
     * are not read.
     */
    public Vector3 subtract(Vector3 vector3D, Vector3 vector3D2) {
        return new Vector3(vector3D.x - vector3D2.x, vector3D.y - vector3D2.y, vector3D.z - vector3D2.z);
    }

    /**
     * Right-handed cross product, this × argument. For example, (1,0,0) × (0,1,0) gives (0,0,1).
     */
    public Vector3 cross(Vector3 vector3D) {
        return new Vector3((this.y * vector3D.z) - (this.z * vector3D.y), (this.z * vector3D.x) - (this.x * vector3D.z), (this.x * vector3D.y) - (this.y * vector3D.x));
    }
}
