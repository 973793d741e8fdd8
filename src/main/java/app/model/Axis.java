/*
 * Names the three volume axes, each with an index into per-axis arrays, and maps a slice plane
 * seen in a view plane to the volume axis its marker uses.
 */
package app.model;

public enum Axis {
  X(0),
  Y(1),
  Z(2);

  public int value;

  Axis(int v) {
    this.value = v;
  }

  // Picks the volume axis used for a slice plane's marker in the given view plane
  public static Axis resolveAxis(Plane slicePlane, Plane viewPlane) {
    // A slice plane equal to the view plane maps to Z, as does axial or prone in an axial or prone
    // view; a coronal slice in a sagittal view, for example, yields X.
    switch (viewPlane) {
      case AXIAL:
      case PRONE: {
        if (slicePlane == Plane.AXIAL || slicePlane == Plane.PRONE) {
          return Z;
        } else if (slicePlane == Plane.SAGITTAL) {
          return X;
        } else {
          return Y;
        }
      }
      case SAGITTAL: {
        if (slicePlane == Plane.SAGITTAL) {
          return Z;
        } else if (slicePlane == Plane.CORONAL) {
          return X;
        } else {
          return Y;
        }
      }
      case CORONAL: {
        if (slicePlane == Plane.CORONAL) {
          return Z;
        } else if (slicePlane == Plane.SAGITTAL) {
          return X;
        } else {
          return Y;
        }
      }
      default: {
        return null;
      }
    }
  }
}
