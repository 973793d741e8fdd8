/*
 * Lists the four view planes, each with a numeric code, a display label, a color resource and two
 * unit vectors spanning the plane.
 */
package app.model;

import com.ixrivan.imaiosdicomviewer.R;
import app.geometry.Segment;
import app.geometry.Vector3;

public enum Plane {
  AXIAL(0, "Axial", R.color.colorAxial, new Segment(new Vector3(1, 0, 0), new Vector3(0, 1, 0))),
  SAGITTAL(1, "Sagittal", R.color.colorSagittal, new Segment(new Vector3(0, 1, 0), new Vector3(0, 0, -1))),
  CORONAL(2, "Coronal", R.color.colorCoronal, new Segment(new Vector3(1, 0, 0), new Vector3(0, 0, -1))),
  /**
   * Prone reuses the axial color and reverses the second vector's Y direction.
   */
  PRONE(3, "Prone", R.color.colorAxial, new Segment(new Vector3(1, 0, 0), new Vector3(0, -1, 0)));

  public int code;
  public String label;
  public Segment orientation;
  public int colorRes;

  Plane(int value, String name, int colorRes, Segment orientation) {
    this.code = value;
    this.label = name;
    this.orientation = orientation;
    this.colorRes = colorRes;
  }

  public static Plane fromCode(int value) {
    for (Plane p : Plane.values()) {
      if (value == p.code) {
        return p;
      }
    }
    // An unknown code yields null, so callers check it.
    return null;
  }
}
