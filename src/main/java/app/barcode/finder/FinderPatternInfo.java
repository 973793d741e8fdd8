/*
 * Holds three finder-pattern centers taken from a three-element array in the order bottom-left,
 * top-left, top-right.
 */
package app.barcode.finder;

public final class FinderPatternInfo {
  public final FinderPattern bottomLeft;
  public final FinderPattern topLeft;
  public final FinderPattern topRight;

  public FinderPatternInfo(FinderPattern[] patternCenters) {
    this.bottomLeft = patternCenters[0];
    this.topLeft = patternCenters[1];
    this.topRight = patternCenters[2];
  }
}
