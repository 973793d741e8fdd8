/*
 * Holds a candidate finder-pattern centre as a ZXing ResultPoint, adding its estimated module size
 * and how often it was seen; the three-argument constructor starts that count at 1.
 */
package app.barcode.finder;

import com.google.zxing.ResultPoint;

/**
 * A possible finder pattern centre, with its estimated module size and how many times it was seen.
 */
public final class FinderPattern extends ResultPoint {
  public final float x;
  public final float y;
  public final float estimatedModuleSize;
  public final int count;

  public FinderPattern(float x, float y, float estimatedModuleSize) {
    this(x, y, estimatedModuleSize, 1);
  }

  public FinderPattern(float x, float y, float estimatedModuleSize, int count) {
    super(x, y);
    this.x = x;
    this.y = y;
    this.estimatedModuleSize = estimatedModuleSize;
    this.count = count;
  }
}
