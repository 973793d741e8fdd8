/*
 * Holds one cross-slice marker: its axis, position along it and color resource.
 */
package app.model;

import app.geometry.Base;

public class SliceInfo extends Base {
  public Axis axis;
  public int position;
  public int color;

  public SliceInfo(Axis a, int p, int c, boolean uniqueOrientation) {
    this.axis = a;
    this.position = p;
    this.color = c;
  }
}
