/*
 * Finds candidate finder-pattern centers in a ZXing BitMatrix, where a set bit is a dark pixel.
 * handlePossibleCenter receives the five run lengths (dark, light, dark, light, dark) seen along a
 * row. It checks the 1:1:3:1:1 ratio again vertically, then horizontally, and for pure barcodes
 * also diagonally. It then either merges the center into a nearby existing candidate or adds a new
 * one. haveMultiplyConfirmedCenters reports whether enough candidates were seen repeatedly with
 * similar module sizes, and the two comparators order candidates by module size.
 */
package app.barcode.finder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.BitMatrix;

public class FinderPatternFinder {
  public final BitMatrix image;
  /**
   * Candidate centers found so far. Each entry's count is how many detections have been averaged
   * into it.
   */
  public final List<FinderPattern> possibleCenters;
  public boolean confirmed;
  /**
   * One reused five-slot buffer. clearCounts zeroes and returns it, so each cross-check overwrites
   * the counts of the previous one.
   */
  public final int[] crossCheckStates;
  public final ResultPointCallback callback;

  public FinderPatternFinder(BitMatrix image, ResultPointCallback resultPointCallback) {
    this.image = image;
    this.possibleCenters = new ArrayList<>();
    this.crossCheckStates = new int[5];
    this.callback = resultPointCallback;
  }

  public final int[] clearCounts() {
    int[] counts = this.crossCheckStates;
    counts[0] = 0;
    counts[1] = 0;
    counts[2] = 0;
    counts[3] = 0;
    counts[4] = 0;
    return counts;
  }

  /**
   * Center of the middle dark run, measured back from end, which is the index just past the last
   * run. For example, runs 1,1,3,1,1 ending at 20 give 20-1-1-3/2 = 16.5.
   */
  public static float centerFromEnd(int[] stateCount, int end) {
    return (float)(end - stateCount[4] - stateCount[3]) - (float)stateCount[2] / 2.0F;
  }

  /**
   * Checks that five runs fit the 1:1:3:1:1 ratio: no run may be zero, the total must be at least
   * 7, each outer run must be within half a module of the module size, and the middle run within
   * one and a half modules of three. For example, 2,2,6,2,2 gives module 2 and passes, while
   * 2,2,2,2,2 fails on the middle run.
   */
  public static boolean foundPatternCross(int[] stateCount) {
    int totalModuleSize = 0;

    for(int i = 0; i < 5; ++i) {
      int count = stateCount[i];
      if (count == 0) {
        return false;
      }

      totalModuleSize += count;
    }

    if (totalModuleSize < 7) {
      return false;
    } else {
      float moduleSize = (float)totalModuleSize / 7.0F;
      float maxVariance = moduleSize / 2.0F;
      return Math.abs(moduleSize - (float)stateCount[0]) < maxVariance && Math.abs(moduleSize - (float)stateCount[1]) < maxVariance && Math.abs(3.0F * moduleSize - (float)stateCount[2]) < 3.0F * maxVariance && Math.abs(moduleSize - (float)stateCount[3]) < maxVariance && Math.abs(moduleSize - (float)stateCount[4]) < maxVariance;
    }
  }

  /**
   * Returns true when the row candidate survives the vertical and horizontal checks (plus the
   * diagonal one if pureBarcode) and a center was added or merged; otherwise returns false. i is
   * the row, and j is the index just past the last run in that row.
   */
  public final boolean handlePossibleCenter(int[] stateCount, int i, int j, boolean pureBarcode) {
    int stateCountTotal = stateCount[0] + stateCount[1] + stateCount[2] + stateCount[3] + stateCount[4];
    // Column estimate from the row runs; the vertical check walks down this column.
    int centerJ = (int)centerFromEnd(stateCount, j);
    // No side run may grow past the width of the row's middle run, which bounds how far each walk
    // goes.
    int maxCount = stateCount[2];
    int height = this.image.getHeight();
    int[] crossCheckStates = this.clearCounts();

    // vertical cross-check through the estimated column
    int pt;
    float centerI;
    // Walks up from row i over the middle dark run, then the light run and the top dark run.
    // Reaching the image edge inside the middle run rejects the candidate.
    for(pt = i; pt >= 0 && this.image.get(centerJ, pt); --pt) {
      ++crossCheckStates[2];
    }

    if (pt < 0) {
      centerI = Float.NaN;
    } else {
      while(pt >= 0 && !this.image.get(centerJ, pt) && crossCheckStates[1] <= maxCount) {
        ++crossCheckStates[1];
        --pt;
      }

      if (pt >= 0 && crossCheckStates[1] <= maxCount) {
        while(pt >= 0 && this.image.get(centerJ, pt) && crossCheckStates[0] <= maxCount) {
          ++crossCheckStates[0];
          --pt;
        }

        if (crossCheckStates[0] > maxCount) {
          centerI = Float.NaN;
        } else {
          // Then walks down from i+1 through the middle, light and bottom dark runs. This lower
          // side uses strict < maxCount limits where the upper side allows equality.
          for(pt = i + 1; pt < height && this.image.get(centerJ, pt); ++pt) {
            ++crossCheckStates[2];
          }

          if (pt == height) {
            centerI = Float.NaN;
          } else {
            while(pt < height && !this.image.get(centerJ, pt) && crossCheckStates[3] < maxCount) {
              ++crossCheckStates[3];
              ++pt;
            }

            if (pt != height && crossCheckStates[3] < maxCount) {
              while(pt < height && this.image.get(centerJ, pt) && crossCheckStates[4] < maxCount) {
                ++crossCheckStates[4];
                ++pt;
              }

              if (crossCheckStates[4] >= maxCount) {
                centerI = Float.NaN;
              } else if (5 * Math.abs(crossCheckStates[0] + crossCheckStates[1] + crossCheckStates[2] + crossCheckStates[3] + crossCheckStates[4] - stateCountTotal) >= 2 * stateCountTotal) {
                centerI = Float.NaN;
              } else if (!foundPatternCross(crossCheckStates)) {
                centerI = Float.NaN;
              } else {
                // pt is now just past the bottom dark run, so centerFromEnd gives the vertical
                // center.
                centerI = centerFromEnd(crossCheckStates, pt);
              }
            } else {
              centerI = Float.NaN;
            }
          }
        }
      } else {
        centerI = Float.NaN;
      }
    }

    if (!Float.isNaN(centerI)) {
      // horizontal cross-check through the found row
      i = (int)centerI;
      maxCount = stateCount[2];
      int length = this.image.getWidth();
      crossCheckStates = this.clearCounts();

      float centerJ_;
      for(pt = centerJ; pt >= 0 && this.image.get(pt, i); --pt) {
        ++crossCheckStates[2];
      }

      if (pt < 0) {
        centerJ_ = Float.NaN;
      } else {
        while(pt >= 0 && !this.image.get(pt, i) && crossCheckStates[1] <= maxCount) {
          ++crossCheckStates[1];
          --pt;
        }

        if (pt >= 0 && crossCheckStates[1] <= maxCount) {
          while(pt >= 0 && this.image.get(pt, i) && crossCheckStates[0] <= maxCount) {
            ++crossCheckStates[0];
            --pt;
          }

          if (crossCheckStates[0] > maxCount) {
            centerJ_ = Float.NaN;
          } else {
            for(pt = centerJ + 1; pt < length && this.image.get(pt, i); ++pt) {
              ++crossCheckStates[2];
            }

            if (pt == length) {
              centerJ_ = Float.NaN;
            } else {
              while(pt < length && !this.image.get(pt, i) && crossCheckStates[3] < maxCount) {
                ++crossCheckStates[3];
                ++pt;
              }

              if (pt != length && crossCheckStates[3] < maxCount) {
                while(pt < length && this.image.get(pt, i) && crossCheckStates[4] < maxCount) {
                  ++crossCheckStates[4];
                  ++pt;
                }

                if (crossCheckStates[4] >= maxCount) {
                  centerJ_ = Float.NaN;
                } else if (5 * Math.abs(crossCheckStates[0] + crossCheckStates[1] + crossCheckStates[2] + crossCheckStates[3] + crossCheckStates[4] - stateCountTotal) >= stateCountTotal) {
                  centerJ_ = Float.NaN;
                } else if (!foundPatternCross(crossCheckStates)) {
                  centerJ_ = Float.NaN;
                } else {
                  centerJ_ = centerFromEnd(crossCheckStates, pt);
                }
              } else {
                centerJ_ = Float.NaN;
              }
            }
          }
        } else {
          centerJ_ = Float.NaN;
        }
      }

      if (!Float.isNaN(centerJ_)) {
        // pureBarcode adds a third check along the down-right diagonal through the refined center;
        // failing it rejects the candidate.
        if (pureBarcode) {
          // diagonal cross-check through the found center
          boolean isPureBarcode = false;
          centerJ = (int)centerJ_;
          crossCheckStates = this.clearCounts();

          int n;
          // Walks up-left from the center over the middle, light and outer dark runs, stopping at
          // row or column 0.
          for(n = 0; i >= n && centerJ >= n && this.image.get(centerJ - n, i - n); ++n) {
            ++crossCheckStates[2];
          }

          diagonalCheck: {
            if (i >= n && centerJ >= n) {
              while(i >= n && centerJ >= n && !this.image.get(centerJ - n, i - n) && crossCheckStates[1] <= maxCount) {
                ++crossCheckStates[1];
                ++n;
              }

              if (i >= n && centerJ >= n && crossCheckStates[1] <= maxCount) {
                while(i >= n && centerJ >= n && this.image.get(centerJ - n, i - n) && crossCheckStates[0] <= maxCount) {
                  ++crossCheckStates[0];
                  ++n;
                }

                if (crossCheckStates[0] <= maxCount) {
                  int max = this.image.getHeight();
                  int maxI = this.image.getWidth();

                  // Then walks down-right from one step past the center, bounded by height for
                  // rows and width for columns.
                  for(n = 1; i + n < max && centerJ + n < maxI && this.image.get(centerJ + n, i + n); ++n) {
                    ++crossCheckStates[2];
                  }

                  if (i + n < max && centerJ + n < maxI) {
                    while(i + n < max && centerJ + n < maxI && !this.image.get(centerJ + n, i + n) && crossCheckStates[3] < maxCount) {
                      ++crossCheckStates[3];
                      ++n;
                    }

                    if (i + n < max && centerJ + n < maxI && crossCheckStates[3] < maxCount) {
                      while(i + n < max && centerJ + n < maxI && this.image.get(centerJ + n, i + n) && crossCheckStates[4] < maxCount) {
                        ++crossCheckStates[4];
                        ++n;
                      }

                      // Unlike the other two checks, the diagonal rejects only a total that
                      // differs from the row total by twice that total or more.
                      if (crossCheckStates[4] < maxCount && Math.abs(crossCheckStates[0] + crossCheckStates[1] + crossCheckStates[2] + crossCheckStates[3] + crossCheckStates[4] - stateCountTotal) < 2 * stateCountTotal && foundPatternCross(crossCheckStates)) {
                        isPureBarcode = true;
                        break diagonalCheck;
                      } else {
                        isPureBarcode = false;
                        break diagonalCheck;
                      }
                    } else {
                      isPureBarcode = false;
                      break diagonalCheck;
                    }
                  } else {
                    isPureBarcode = false;
                    break diagonalCheck;
                  }
                } else {
                  isPureBarcode = false;
                  break diagonalCheck;
                }
              } else {
                isPureBarcode = false;
                break diagonalCheck;
              }
            }
          }

          if (!isPureBarcode) {
            return false;
          }
        }

        // Seven modules span the five runs (1+1+3+1+1), so the row total divided by 7 estimates
        // the module size.
        float estimatedModuleSize = (float)stateCountTotal / 7.0F;
        boolean found = false;

        for(int index = 0; index < this.possibleCenters.size(); ++index) {
          FinderPattern center = this.possibleCenters.get(index);
          // A new detection joins an existing candidate when both coordinates lie within one
          // module of it and the module sizes differ by at most 1 pixel or by at most the
          // candidate's own size.
          if (Math.abs(centerI - center.y) <= estimatedModuleSize && Math.abs(centerJ_ - center.x) <= estimatedModuleSize) {
            float moduleSizeDiff = Math.abs(estimatedModuleSize - center.estimatedModuleSize);
            if (moduleSizeDiff <= 1.0F || moduleSizeDiff <= center.estimatedModuleSize) {
              // average the new estimate into the existing center
              int combinedCount = center.count + 1;
              // These are running averages weighted by count. For example, a candidate at x 10
              // seen 3 times plus a new x of 14 gives (30+14)/4 = 11.
              float combinedX = (center.x * center.count + centerJ_) / combinedCount;
              float combinedY = (center.y * center.count + centerI) / combinedCount;
              float combinedModuleSize = (center.count * center.estimatedModuleSize + estimatedModuleSize) / combinedCount;
              // The merged center replaces the old entry, and only the first matching candidate is
              // updated.
              this.possibleCenters.set(index, new FinderPattern(combinedX, combinedY, combinedModuleSize, combinedCount));
              found = true;
              break;
            }
          }
        }

        if (!found) {
          FinderPattern point = new FinderPattern(centerJ_, centerI, estimatedModuleSize);
          this.possibleCenters.add(point);
          // The callback, if set, hears only about new candidates, not about merges.
          if (this.callback != null) {
            this.callback.foundPossibleResultPoint(point);
          }
        }

        return true;
      }
    }

    return false;
  }

  /**
   * Requires at least three candidates detected two or more times. The average is then the
   * confirmed candidates' module-size sum divided by the count of all candidates. The summed
   * distance of every candidate's module size from that average must be within 5% of that sum. For
   * example, three confirmed candidates of size 4.0 and no others give deviation 0 and return
   * true.
   */
  public final boolean haveMultiplyConfirmedCenters() {
    int confirmedCount = 0;
    float totalModuleSize = 0.0F;
    int max = this.possibleCenters.size();

    float average;
    // The loop update adds average, which is the module size for confirmed candidates and 0 for
    // the rest, so totalModuleSize sums confirmed candidates only.
    for(Iterator<FinderPattern> it = this.possibleCenters.iterator(); it.hasNext(); totalModuleSize += average) {
      FinderPattern pattern = it.next();
      if (pattern.count >= 2) {
        ++confirmedCount;
        average = pattern.estimatedModuleSize;
      } else {
        average = 0.0F;
      }
    }

    if (confirmedCount < 3) {
      return false;
    } else {
      average = totalModuleSize / (float)max;
      float totalDev = 0.0F;

      for (Iterator iterator2 = this.possibleCenters.iterator(); iterator2.hasNext(); totalDev += Math.abs(((FinderPattern)iterator2.next()).estimatedModuleSize - average)) {
      }

      return totalDev <= 0.05F * totalModuleSize;
    }
  }

  /**
   * Sorts candidates with a higher count first; for equal counts, the module size closer to
   * average comes first.
   */
  public static final class ModuleSizeComparator implements Serializable, Comparator<FinderPattern> {
    public final float average;

    public ModuleSizeComparator(float average) {
      this.average = average;
    }

    @Override
    public int compare(FinderPattern center1, FinderPattern center2) {
      return center2.count == center1.count ? (Math.abs(center2.estimatedModuleSize - this.average) < Math.abs(center1.estimatedModuleSize - this.average) ? 1 : (Math.abs(center2.estimatedModuleSize - this.average) == Math.abs(center1.estimatedModuleSize - this.average) ? 0 : -1)) : center2.count - center1.count;
    }
  }

  /**
   * Sorts the module size farthest from average first.
   */
  public static final class AverageDistanceComparator implements Serializable, Comparator<FinderPattern> {
    public final float average;

    public AverageDistanceComparator(float average) {
      this.average = average;
    }

    @Override
    public int compare(FinderPattern center1, FinderPattern center2) {
      return Math.abs(center2.estimatedModuleSize - this.average) < Math.abs(center1.estimatedModuleSize - this.average) ? -1 : (Math.abs(center2.estimatedModuleSize - this.average) == Math.abs(center1.estimatedModuleSize - this.average) ? 0 : 1);
    }
  }
}
