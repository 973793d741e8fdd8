/*
 * Holds one view's state: its plane, the data's slice orientation, current index and count, gantry
 * angle, and annotations grouped by slice index. Except getAllItems, the annotation accessors read
 * the list stored under currentIndex, so moving the index changes what they see. getCrossSlices
 * looks up the series shown in the two other planes and turns their indices into markers for this
 * view.
 */
package app.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.util.Utils;

import app.layout.ElementColor;
import app.measure.AngleView;
import app.measure.BaseAnnotationView;
import app.measure.DistanceMeasureView;

public class Series {
  public int seriesNumber;
  public ElementColor color;
  public int sliceOrientation;
  public int viewPlane;
  public boolean flipped;
  public HashMap<Integer, List<BaseAnnotationView>> itemsByIndex = new HashMap<>();
  public int currentIndex;
  public int sliceCount;
  public float gantryAngle;

  public Series(int index) {
    this.seriesNumber = index;
    this.color = ElementColor.fromLayerAndAxial(index, true);
    this.gantryAngle = 0;
    this.flipped = false;
  }

  public void addAnnotation(BaseAnnotationView v) {
    if (itemsByIndex == null) {
      itemsByIndex = new HashMap<>();
    }
    // The list is stored under currentIndex after v is added, so the annotation belongs to the
    // slice shown when it was added.
    List<BaseAnnotationView> list = itemsByIndex.get(this.currentIndex);
    if (list == null) {
      list = new ArrayList<BaseAnnotationView>();
    }
    list.add(v);
    itemsByIndex.put(this.currentIndex, list);
  }

  public List<BaseAnnotationView> getAllItems() {
    List<BaseAnnotationView> allItems = new ArrayList<BaseAnnotationView>();
    if (itemsByIndex == null) {
      return allItems;
    }
    // Slices come out in HashMap key order, which need not be slice order.
    for (int index : itemsByIndex.keySet()) {
      List<BaseAnnotationView> list = itemsByIndex.get(index);
      if (list == null) {
        continue;
      }
      allItems.addAll(list);
    }
    return allItems;
  }

  public List<BaseAnnotationView> getMeasureViews() {
    if (itemsByIndex == null) {
      return new ArrayList<BaseAnnotationView>();
    }
    List<BaseAnnotationView> list = itemsByIndex.get(this.currentIndex);
    if (list == null) {
      return new ArrayList<BaseAnnotationView>();
    }
    // Returns the stored list itself, so changes to it change the series' annotations; the empty
    // fallback is not stored.
    return list;
  }

  public List<AngleView> getAngleViews() {
    if (itemsByIndex == null) {
      return new ArrayList<AngleView>();
    }
    List<BaseAnnotationView> list = itemsByIndex.get(this.currentIndex);
    if (list == null) {
      return new ArrayList<AngleView>();
    }
    // Filters by runtime type into a new list, so removing from the result leaves the stored
    // annotations alone.
    List<AngleView> annotations = new ArrayList<AngleView>();
    for (BaseAnnotationView item : list) {
      if (item instanceof AngleView) {
        AngleView annotation = (AngleView) item;
        annotations.add(annotation);
      }
    }
    return annotations;
  }

  public List<DistanceMeasureView> getRulerViews() {
    if (itemsByIndex == null) {
      return new ArrayList<DistanceMeasureView>();
    }
    List<BaseAnnotationView> list = itemsByIndex.get(this.currentIndex);
    if (list == null) {
      return new ArrayList<DistanceMeasureView>();
    }
    List<DistanceMeasureView> measurements = new ArrayList<DistanceMeasureView>();
    for (BaseAnnotationView item : list) {
      if (item instanceof DistanceMeasureView) {
        DistanceMeasureView measurement = (DistanceMeasureView) item;
        measurements.add(measurement);
      }
    }
    return measurements;
  }

  public void removeMeasureView(BaseAnnotationView v) {
    List<BaseAnnotationView> list = itemsByIndex.get(this.currentIndex);
    if (list == null) {
      return;
    }
    list.remove(v);
    itemsByIndex.put(currentIndex, list);
  }

  // Builds the markers of the two other planes' current slices for this
  // series' view
  public SliceInfo[] getCrossSlices() {
    ImageRenderer renderer = ImageRenderer.getInstance();
    if (renderer == null) {
      return null;
    }
    app.image.Series volume = renderer.volume;
    // This viewPlane comes from sliceOrientation; ownPlane below comes from the viewPlane field.
    Plane viewPlane = Plane.fromCode(sliceOrientation);
    if (viewPlane == null) {
      return null;
    }
    boolean flipZ = volume.flipped;
    Plane muxPlane;
    Plane seriesPlane;
    Plane ownPlane = Plane.fromCode(this.viewPlane);
    if (ownPlane == null) {
      return null;
    }
    // Picks the two other planes whose markers cross this view; axial and prone views both use
    // sagittal and coronal.
    switch (ownPlane) {
      case AXIAL: {
        muxPlane = Plane.SAGITTAL;
        seriesPlane = Plane.CORONAL;
      }
      break;
      case SAGITTAL: {
        muxPlane = Plane.CORONAL;
        seriesPlane = Plane.AXIAL;
      }
      break;
      case CORONAL: {
        muxPlane = Plane.SAGITTAL;
        seriesPlane = Plane.AXIAL;
      }
      break;
      case PRONE: {
        muxPlane = Plane.SAGITTAL;
        seriesPlane = Plane.CORONAL;
      }
      break;
      default: {
        return null;
      }
    }
    // At a gantry angle of exactly 90 or -90, the swap only changes which plane fills the first
    // array entry.
    if (Math.abs(this.gantryAngle) == 90) {
      Plane t = muxPlane;
      muxPlane = seriesPlane;
      seriesPlane = t;
    }

    Series muxSeries = renderer.findSeries(muxPlane);
    Series series = renderer.findSeries(seriesPlane);

    // If either other plane has no series, no markers are returned.
    if (muxSeries == null || series == null) {
      return null;
    }

    int sliceIndex1 = muxSeries.currentIndex;
    int sliceIndex2 = series.currentIndex;

    Axis axis1 = Axis.resolveAxis(muxPlane, viewPlane);
    Axis axis2 = Axis.resolveAxis(seriesPlane, viewPlane);

    if (axis1 == null || axis2 == null) {
      return null;
    }

    // Each index goes through Utils.clampSliceIndex with both orientations, the volume's flip flag
    // and the axis length read from volume.dimensions.
    return new SliceInfo[] { new SliceInfo(axis1, Utils.clampSliceIndex(sliceIndex1, viewPlane, flipZ, ownPlane, muxPlane,
        volume.dimensions[axis1.value]), muxPlane.colorRes, true), new SliceInfo(axis2,
        Utils.clampSliceIndex(sliceIndex2, viewPlane, flipZ, ownPlane, seriesPlane, volume.dimensions[axis2.value]), seriesPlane.colorRes,
        true) };
  }
}
