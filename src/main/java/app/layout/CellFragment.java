package app.layout;

import androidx.core.view.GestureDetectorCompat;
import com.ixrivan.imaiosdicomviewer.R;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.util.Utils;

import app.viewer.ViewerFragment;
import app.geometry.ColoredPath;
import app.geometry.OverlayView;
import app.geometry.PathComparator;
import app.image.PixelBuffer;
import app.image.Series;
import app.image.Slice;
import app.ui.touch.ImageNumberClickListener;
import app.ui.touch.MenuClickListener;
import app.ui.touch.ProtractorTouchListener;
import app.ui.touch.RulerTouchListener;
import app.ui.touch.ScaleListener;
import app.ui.touch.ScrollGestureListener;
import app.ui.touch.TouchHandler;
import app.ui.touch.ViewerDoubleTapListener;
import app.ui.touch.ViewerScrollListener;
import app.measure.AngleView;
import app.measure.Annotation;
import app.measure.ArrowView;
import app.measure.BaseAnnotationView;
import app.measure.DistanceMeasureView;
import app.measure.MarkerView;
import app.measure.EllipseView;
import app.measure.Point;
import app.measure.RectangleView;
import app.measure.Segment;
import app.geometry.Vector2;
import app.model.ImageRenderer;
import app.model.Plane;
import app.model.SliceInfo;
import app.navigation.NavigationFragment;
import app.navigation.ToolType;
import app.util.AppException;
import app.util.ArchiveReader;
import app.util.Coordinate;
import app.util.CoordinateLine;
import app.util.DisplayUtils;
import app.model.shape.ImageDecoder;
import app.radialmenu.RadialButtonView;
import app.radialmenu.RadialMenuView;

/**
 * Fragment displayed inside a layout cell.
 */
public class CellFragment extends Fragment {
    public static int LONG_PRESS_DELAY_MS = 300;

    /**
     * Created in applySettings with this fragment; onCellTouch forwards single-pointer events to
     * it only while no long press is active.
     */
    public ProtractorTouchListener protractorTouchListener;

    /**
     * Image matrix values right after the image was fitted into the view
     */
    public float[] initialMatrixValues;

    /**
     * Image matrix values after the last zoom or translation
     */
    public float[] currentMatrixValues;

    /**
     * Bitmap of the displayed slice
     */
    public Bitmap sliceBitmap;

    /**
     * Slices of the cells of the layout, stored by setSeriesList and passed with slice and
     * layoutType to Utils.crossReferenceLines to compute the cross lines.
     */
    public List<Slice> slices;

    /**
     * The current selected layout
     */
    public LayoutType layoutType;

    /**
     * Parent layout fragment, set from getParentFragment on first view creation; this cell uses it
     * for cell selection, the long-press menu handler, the selection list of annotations and
     * refreshCells.
     */
    public LayoutFragment layoutFragment;

    /**
     * Scroll distance accumulated until the next slice change
     */
    public float scrollAccumulator;

    /**
     * Border color taken from the ElementColor in applySettings; refreshMeasureViews stamps it on
     * each slice it picks or loads.
     */
    public int colorValue;

    /**
     * Indicates whether the measure views are displayed
     */
    public Boolean showMeasures;

    public Integer colorRes;

    /**
     * Holds toggleSelection as a Runnable once applySettings has run.
     */
    public Runnable pendingRunnable;

    /**
     * Last raw touch position
     */
    public Float lastRawX;
    /**
     * Raw touch position of the previous single-pointer event; both stay null until the first such
     * event, and onCellTouch compares each move against them to decide whether the touch is still.
     */
    public Float lastRawY;

    /**
     * Measure view that toggleSelection acts on; when a selected ruler belongs to an angle,
     * toggleSelection replaces it with that angle.
     */
    public BaseAnnotationView selectedMeasureView;

    /**
     * Fragment inflated view
     */
    public View rootView;

    /**
     * Dicom image displayed in the center of the fragment
     */
    public ImageView imageView;

    /**
     * Series of the cell, taken from CellSettings.kind; its slices, currentIndex and window width
     * and center drive slice mode, and its window values are also used in volume mode.
     */
    public Series series;

    /**
     * Image view which holds the "layer" icon
     */
    public ImageView layerIcon;

    /**
     * Volume shown in volume mode, a different type from the series field; it supplies viewPlane,
     * sliceOrientation, gantryAngle, flipped, currentIndex, sliceCount and the measure views of
     * the current volume slice.
     */
    public app.model.Series volume;

    /**
     * Shows the window width with a leading space; hidden for slices stored as encoded pictures.
     */
    public TextView windowWidthText;

    /**
     * true when the cell displays a volume
     */
    public boolean volumeMode;

    /**
     * Shows the window center; hidden together with the width for slices stored as encoded
     * pictures.
     */
    public TextView windowCenterText;
    /**
     * Shows the slice description in slice mode and the plane label in volume mode.
     */
    public TextView seriesNameText;

    /**
     * Displays the number of the current slice
     */
    public TextView sliceNumberText;

    /**
     * Displays the number of slices
     */
    public TextView sliceCountText;
    /**
     * Shows "SE" followed by the count from the cell settings.
     */
    public TextView seriesIdText;
    /**
     * Label next to the width value; hidden with it when the slice has no pixel data.
     */
    public TextView windowWidthLabel;
    public TextView windowCenterLabel;

    /**
     * Layout which contains the image and the measure views
     */
    public ConstraintLayout cellLayout;

    /**
     * Cell main layout
     */
    public ConstraintLayout globalLayout;

    /**
     * Overlay view drawing the cross lines
     */
    public OverlayView overlayView;

    /**
     * Rebuilt by loadCurrentSlice for each slice in slice mode; updateWindowLevel reads its pixels
     * through copyPixels before applying the window, and adjustWindowing refuses to run while it
     * is null.
     */
    public PixelBuffer pixelBuffer;

    /**
     * Current slice in slice mode, chosen by refreshMeasureViews from series.slices at
     * series.currentIndex; many methods return early while it is null.
     */
    public Slice slice;

    /**
     * Indicates whether the image is inverted or not
     */
    public boolean inverted;

    /**
     * Inversion from the cell settings; when not null it overrides inverted in updateWindowLevel,
     * so it wins over the MONOCHROME1 check done just before in loadCurrentSlice.
     */
    public Boolean invertedSetting;

    /**
     * Tool code compared against ToolType codes; with the ruler or protractor selected,
     * onCellTouch does not schedule the long-press menu.
     */
    public Integer selectedTool;

    /**
     * When true, displays the crossing lines of the other cells
     */
    public Boolean showCrossLines;

    /**
     * False until the first global layout of the image view; guards the call to
     * layoutFragment.onCellReady so it happens once per activation.
     */
    public boolean active;

    /**
     * Last settings applied; selectTool keeps its id in step with selectedTool.
     */
    public CellSettings settings;

    /**
     * Single-pointer gesture detector, fed by onCellTouch; created in applySettings, so touch
     * handling needs applySettings to have run.
     */
    public GestureDetectorCompat scrollDetector;
    /**
     * Receives events only while two or more pointers are down.
     */
    public GestureDetectorCompat multiTouchDetector;

    /**
     * Gesture for image zoom
     */
    public ScaleGestureDetector scaleDetector;

    /**
     * Single-pointer detector for taps, fed before the scroll detector.
     */
    public GestureDetectorCompat tapDetector;

    /**
     * Receives single-pointer events while no long press is active.
     */
    public RulerTouchListener rulerTouchListener;

    /**
     * Same object as this, passed to the ruler and protractor listeners.
     */
    public CellFragment self = this;

    /**
     * Corner drawable of the current ElementColor; the NONE value means no background was applied.
     */
    public int backgroundResource = ElementColor.NONE.cornerRes;

    /**
     * Reader on the slice's archive, opened by refreshMeasureViews; updateWindowLevel reads
     * encoded pictures from it, so it must be opened before a slice without pixel data is
     * rendered.
     */
    public ArchiveReader archiveReader = null;

    /**
     * More than one pointer touched the screen during the current gesture
     */
    public boolean multiTouch = false;

    /**
     * Cleared when the last finger lifts; while true, onCellTouch discards unfinished rulers and
     * angles instead of passing events to their listeners.
     */
    public boolean longPressActive = false;
    public boolean editorOpen;

    /**
     * Cross lines have to be displayed again when the gesture ends
     */
    public boolean restoreCrossLines = false;

    /**
     * Cleared by hideBadge; once false, applySettings keeps the layer icon hidden.
     */
    public boolean layerIconEnabled = true;

    /**
     * Cleared when a second finger lands, during a long press and on tool change, so an
     * interrupted ruler or angle does not continue.
     */
    public boolean segmentInProgress = false;

    public Handler handler = new Handler();

    /**
     * The touch has not moved since it started
     */
    public boolean touchStill = true;

    /**
     * Progress of drawing an angle, reset to SEG1_START whenever an unfinished angle is dropped or
     * the tool changes.
     */
    public SegmentState segmentState = SegmentState.SEG1_START;

    /**
     * Views already created for the annotations of the series
     */
    public Map<Annotation, BaseAnnotationView> annotationViews = new HashMap<>();


    /**
     * Draws the lines where the other planes of the layout cross the displayed volume slice.
     * @param crossSlices the two crossing slices
     */
    public void drawVolumeCrossLines(SliceInfo[] crossSlices) {
        // Without a renderer or a volume held by it, the method returns before touching the
        // overlay, so old lines stay visible; the renderer's volume only supplies the dimensions
        // used for the ratios below.
        ImageRenderer s = ImageRenderer.getInstance();
        if(s == null) return;
        Series s1 = s.volume;
        if(s1 == null) return;
        // Context used only to convert the 10 dp gap into pixels.
        Context h = getContext();

        app.model.Series volumeSlice = volume;
        ImageView imageView = this.imageView;
        Bitmap bitmap = sliceBitmap;
        List<ColoredPath> paths = new ArrayList<>();
        // Either plane code may be unknown; then no path is built, yet the overlay is still
        // refreshed below with an empty list, which clears earlier lines.
        Plane axis = Plane.fromCode(volumeSlice.viewPlane);
        Plane orientation = Plane.fromCode(volumeSlice.sliceOrientation);

        if(axis != null && orientation != null && crossSlices != null) {
            // crossSlices must hold at least two entries: the first gives the vertical line, the
            // second the horizontal line.
            SliceInfo slice1 = crossSlices[0];
            SliceInfo slice2 = crossSlices[1];

            // Prepare intersection lines
            boolean bRightOrBottom;
            boolean bLeftorTop;
            {
                // Collects the planes of the cells of the current layout so a line is drawn only
                // when its plane is on screen.
                LayoutFragment vpf = layoutFragment;
                List<Plane> maxPlanes = null;
                if(vpf != null) {

                    // Retrieve the planes displayed by the layout cells
                    List<Plane> planes = new ArrayList<>();
                    // Layouts other than the one-, two- and three-cell types leave the list empty,
                    // which falls through to drawing both lines.
                    LayoutType layout = LayoutType.fromCount(vpf.layoutId);

                    if (layout == LayoutType.LAYOUT_ONE) {
                        planes.add(Plane.fromCode(this.volume.viewPlane));
                    }
                    if (layout == LayoutType.LAYOUT_TWO_H || layout == LayoutType.LAYOUT_TWO_V) {
                        planes.add(Plane.fromCode(vpf.cellOne.volume.viewPlane));
                        planes.add(Plane.fromCode(vpf.cellTwo.volume.viewPlane));
                    }
                    if (layout == LayoutType.LAYOUT_THREE_H || layout == LayoutType.LAYOUT_THREE_V) {
                        planes.add(Plane.fromCode(vpf.cellOne.volume.viewPlane));
                        planes.add(Plane.fromCode(vpf.cellTwo.volume.viewPlane));
                        planes.add(Plane.fromCode(vpf.cellThree.volume.viewPlane));
                    }
                    maxPlanes = planes;
                }

                // Both lines are drawn when there is no layout fragment or no plane could be
                // collected.
                if(maxPlanes == null || maxPlanes.isEmpty()) {
                    bRightOrBottom = true;
                    bLeftorTop = true;
                }else {
                    // Each branch of this switch, keyed by the enum ordinal of the view plane,
                    // first sets both flags from the slice orientation and then lets later checks
                    // turn a flag on when the layout shows the matching plane; for example with
                    // ordinal 2, CORONAL orientation and layout planes AXIAL and SAGITTAL, both
                    // flags start false, AXIAL sets the right or bottom line and SAGITTAL sets the
                    // left or top line.
                    switch(axis.ordinal()) {
                        case 1: {
                            if(orientation == Plane.AXIAL) {
                                bLeftorTop = maxPlanes.contains(Plane.AXIAL);
                                bRightOrBottom = maxPlanes.contains(Plane.CORONAL);
                            } else {
                                bLeftorTop = false;
                                bRightOrBottom = false;
                            }

                            if(orientation == Plane.PRONE) {
                                if(maxPlanes.contains(Plane.AXIAL)) bRightOrBottom = true;
                                if(maxPlanes.contains(Plane.CORONAL)) bLeftorTop = true;
                            }

                            if(orientation == Plane.CORONAL) {
                                if(maxPlanes.contains(Plane.AXIAL)) bRightOrBottom = true;
                                if(maxPlanes.contains(Plane.CORONAL)) bLeftorTop = true;
                            }

                            if(orientation == Plane.SAGITTAL) {
                                if(maxPlanes.contains(Plane.AXIAL)) bRightOrBottom = true;
                                if(maxPlanes.contains(Plane.CORONAL)) bLeftorTop = true;
                            }
                        };break;
                        // For AXIAL or PRONE orientation the flags come straight from the layout;
                        // the CORONAL and SAGITTAL checks below only ever turn flags on.
                        case 2: {
                            if(orientation == Plane.AXIAL || orientation == Plane.PRONE) {
                                bLeftorTop = maxPlanes.contains(Plane.AXIAL);
                                bRightOrBottom = maxPlanes.contains(Plane.SAGITTAL);
                            } else {
                                bLeftorTop = false;
                                bRightOrBottom = false;
                            }

                            if(orientation == Plane.CORONAL) {
                                if(maxPlanes.contains(Plane.AXIAL)) bRightOrBottom = true;
                                if(maxPlanes.contains(Plane.SAGITTAL)) bLeftorTop = true;
                            }
                            if(orientation == Plane.SAGITTAL) {
                                if(maxPlanes.contains(Plane.AXIAL)) bRightOrBottom = true;
                                if(maxPlanes.contains(Plane.SAGITTAL)) bLeftorTop = true;
                            }
                        };break;
                        // Ordinals 0 and 3 share one rule; here CORONAL maps to the right or
                        // bottom line for AXIAL and PRONE orientations but to the left or top line
                        // for CORONAL orientation.
                        case 0:
                        case 3: {
                            if(orientation == Plane.AXIAL || orientation == Plane.PRONE) {
                                bRightOrBottom = maxPlanes.contains(Plane.CORONAL);
                                bLeftorTop = maxPlanes.contains(Plane.SAGITTAL);
                            } else {
                                bRightOrBottom = false;
                                bLeftorTop = false;
                            }

                            if(orientation == Plane.CORONAL) {
                                if(maxPlanes.contains(Plane.CORONAL)) bLeftorTop = true;
                                if(maxPlanes.contains(Plane.SAGITTAL)) bRightOrBottom = true;
                            }
                            if(orientation == Plane.SAGITTAL) {
                                if(maxPlanes.contains(Plane.CORONAL)) bRightOrBottom = true;
                                if(maxPlanes.contains(Plane.SAGITTAL)) bLeftorTop = true;
                            }
                        };break;
                        // Any other ordinal draws no line.
                        default: {
                            bLeftorTop = false;
                            bRightOrBottom = false;
                        }
                    }
                }
            }

            // Position of the crossing slice as a fraction of the volume dimension along that
            // slice's own axis, for example position 64 of 256 gives 0.25, so the vertical line
            // sits a quarter of the bitmap width from the left; an axis ordinal above 2 gives 0.
            float posXRatio1;

            switch(slice1.axis.ordinal()) {
                case 0:{
                    float dim = (float)slice1.position;
                    posXRatio1 = dim / s1.dimensions[0];
                };break;
                case 1:{
                    float dim = (float)slice1.position;
                    posXRatio1 = dim / s1.dimensions[1];
                };break;
                case 2:{
                    float dim = (float)slice1.position;
                    posXRatio1 = dim / s1.dimensions[2];
                };break;
                default:
                    posXRatio1 = 0;
            }

            // Same ratio for the second crossing slice, later scaled by the bitmap height to place
            // the horizontal line.
            float posYRatio2;

            switch(slice2.axis.ordinal()) {
                case 0:{
                    float dim = (float)slice2.position;
                    posYRatio2 = dim / s1.dimensions[0];
                };break;
                case 1:{
                    float dim = (float)slice2.position;
                    posYRatio2 = dim / s1.dimensions[1];
                };break;
                case 2:{
                    float dim = (float)slice2.position;
                    posYRatio2 = dim / s1.dimensions[2];
                };break;
                default:
                    posYRatio2 = 0;
            }

            // Without a bitmap no lines are built, and the overlay is updated with an empty list.
            if(bitmap != null) {
                float width = bitmap.getWidth();
                float height = bitmap.getHeight();

                float px1 = posXRatio1 * width;
                float py2 = posYRatio2 * height;

                // Intersection of the vertical line (px1, 0)-(px1, height) and the horizontal line (0, py2)-(width, py2)
                Coordinate intersect;
                {
                    float dy1 = height - 0.0F;
                    float dx1 = px1 - px1;
                    float c1 = dx1 * 0.0F + px1 * dy1;
                    float dy2 = py2 - py2;
                    float dx2 = 0.0F - width;
                    float c2 = py2 * dx2 + dy2 * 0.0F;
                    float denom = dy1 * dx2 - dy2 * dx1;
                    if(denom == 0.0F) {
                        intersect = null;
                    } else {
                        intersect = new Coordinate((dx2 * c1 - dx1 * c2) / denom, (dy1 * c2 - dy2 * c1) / denom);
                    }
                }

                // The image matrix both converts the gap into bitmap units and maps the paths into
                // view coordinates below.
                Matrix matrix = imageView.getImageMatrix();
                float[]matrixValues = new float[9];
                matrix.getValues(matrixValues);

                float ratioWidth;
                float ratioHeight;

                // The scale entries are 0 when the image is rotated by 90 degrees
                if(matrixValues[0] == 0) {
                    ratioWidth = matrixValues[1];
                } else {
                    ratioWidth = matrixValues[0];
                }

                if(matrixValues[4] == 0) {
                    ratioHeight = matrixValues[3];
                } else {
                    ratioHeight = matrixValues[4];
                }

                {
                    // Gap left around the intersection point, in image coordinates
                    float gapX = Math.abs(DisplayUtils.dpToPx(10,h.getResources()) / ratioWidth);
                    float gapY = Math.abs(DisplayUtils.dpToPx(10,h.getResources()) / ratioHeight);
                    if(Math.abs(volumeSlice.gantryAngle) == 90) {
                        gapX = Math.abs(DisplayUtils.dpToPx(10,h.getResources()) / ratioHeight);
                        gapY = Math.abs(DisplayUtils.dpToPx(10,h.getResources()) / ratioWidth);
                    }
                    // When the horizontal line is also drawn, the vertical line stops gapY short
                    // of the intersection and resumes gapY past it; the lower piece is added only
                    // when intersect.y + gapY still lies within the height.
                    if(bLeftorTop) {
                        Path p1 = new Path();
                        p1.moveTo(px1, 0);
                        if (intersect != null && bRightOrBottom) {
                            if (0 > height) {
                                p1.lineTo(intersect.x, intersect.y + gapY);
                                if (intersect.y + gapY <= height) {
                                    p1.moveTo(intersect.x, intersect.y - gapY);
                                    p1.lineTo(px1, height);
                                }
                            } else {
                                p1.lineTo(intersect.x, intersect.y - gapY);
                                if (intersect.y + gapY <= height) {
                                    p1.moveTo(intersect.x, intersect.y + gapY);
                                    p1.lineTo(px1, height);
                                }
                            }
                        } else {
                            p1.lineTo(px1, height);
                        }
                        // Paths are mapped into view coordinates here with the current image
                        // matrix, which is also handed to the overlay below.
                        p1.transform(matrix);
                        paths.add(new ColoredPath(slice1.color, p1));
                    }
                    // The horizontal line is split around the intersection with gapX when the
                    // vertical line is drawn, and its right piece is added only when it starts
                    // within the width.
                    if(bRightOrBottom) {
                        Path p2 = new Path();
                        p2.moveTo(0, py2);
                        if (intersect != null && bLeftorTop) {
                            if (0 < width) {
                                p2.lineTo(intersect.x - gapX, intersect.y);
                                if (intersect.x + gapX <= width) {
                                    p2.moveTo(intersect.x + gapX, intersect.y);
                                    p2.lineTo(width, py2);
                                }
                            } else {
                                p2.lineTo(intersect.x + gapX, intersect.y);
                                if (intersect.x - gapX <= width) {
                                    p2.moveTo(intersect.x - gapX, intersect.y);
                                    p2.lineTo(width, py2);
                                }
                            }
                        } else {
                            p2.lineTo(width, py2);
                        }
                        p2.transform(matrix);
                        paths.add(new ColoredPath(slice2.color, p2));
                    }
                }
            }
        }
        // Read again after the branches so the overlay is updated even when no path was built.
        Matrix imageMatrix = this.imageView.getImageMatrix();

        // Update the overlay
        {
            // The overlay is created on the first call only, sized to the image view, clipped, and
            // added with the image view's layout params so it covers the same area; later calls
            // only update its matrix.
            if (overlayView == null) {
                overlayView = new OverlayView(getContext(), imageMatrix, this.imageView.getWidth(), this.imageView.getHeight());
                ViewGroup.LayoutParams originalViewParams = this.imageView.getLayoutParams();
                overlayView.clipEnabled = true;
                cellLayout.addView(overlayView, originalViewParams);
            } else {
                overlayView.setMatrix(imageMatrix);
            }
        }

        // Then the lines
        {
            // The list is replaced each call, so lines from the previous call never remain next to
            // the new ones.
            overlayView.paths = new ArrayList<>();
            overlayView.paths.addAll(paths);
            overlayView.invalidate();
        }
    }

    /**
     * Fits the bitmap into the image view and saves the resulting matrix
     */
    public void fitImage() {
        // Returns without changing the matrix while there is no context, image view or bitmap, so
        // initialMatrixValues keeps its last value.
        if(getContext() == null) return;
        if(imageView == null) return;
        Matrix tempMatrix = imageView.getImageMatrix();

        if(sliceBitmap == null) return;
        // The target rectangle is the view size minus 4 dp, anchored at the top-left; for example
        // a 1080 px view at density 2.75 loses 11 px, and a 512 px bitmap is scaled by 1069 / 512.
        int paddingDp = DisplayUtils.dpToPx(4, getResources());
        int bitmapWidth = sliceBitmap.getWidth();
        int bitmapHeight = sliceBitmap.getHeight();

        int toWidth = imageView.getWidth() - paddingDp;
        int toHeight = imageView.getHeight() - paddingDp;

        final RectF bitmapRect = new RectF(0,0,bitmapWidth,bitmapHeight);
        final RectF screenRect = new RectF(0,0,toWidth,toHeight);

        // A volume goes through the orientation path when its view plane differs from its slice
        // orientation, or when it shows an axial view of a prone acquisition; otherwise it is
        // fitted like a plain slice.
        if(volumeMode && volume != null) {
            if(volume.viewPlane != volume.sliceOrientation || (volume.viewPlane == Plane.AXIAL.code && volume.sliceOrientation == Plane.PRONE.code)) {
                // Apply the dicom orientation of the volume
                Plane plane = Plane.fromCode(volume.sliceOrientation);
                if(plane == null) plane = Plane.AXIAL;

                // The orientation is applied first, then the gantry rotation and, for flipped
                // volumes, a horizontal mirror, all as post-operations on the same matrix.
                DisplayUtils.applyOrientation(tempMatrix,bitmapWidth, bitmapHeight, plane, (float) toWidth, (float) toHeight, volume);
                tempMatrix.postRotate(volume.gantryAngle);
                if(volume.flipped) {
                    tempMatrix.postScale(-1.0f, 1.0f);
                }

                // Center the transformed image
                float [] matrixValues = new float[9];
                tempMatrix.getValues(matrixValues);
                float m00 = matrixValues[0];
                float m11 = matrixValues[4];
                float m01 = matrixValues[1];
                float m10 = matrixValues[3];
                float m02 = matrixValues[2];
                float m12 = matrixValues[5];

                // Zero entries are replaced by 1 so the products below do not collapse to 0 when
                // the matrix only has rotation terms.
                if (m01 == 0) m01 = 1;
                if(m10 == 0) m10 = 1;
                if(m00 == 0) m00 = 1;
                if(m11 == 0) m11 = 1;

                // The translation that centers the image is half the target size minus half the
                // scaled bitmap size, for example 1000 / 2 - 256 * 1 * 3 / 2 = 116; the current
                // offsets m02 and m12 are subtracted so postTranslate lands on that value.
                float xTranslate = (toWidth / 2f) - (bitmapWidth * m01 * m00/ 2.0f);
                float yTranslate = (float)(toHeight / 2f) - (bitmapHeight * m10 * (m11) / 2.0f);

                // At a gantry angle of 90 or -90 the bitmap's width and height swap on screen, so
                // the other dimension is centered on each axis.
                if(Math.abs(volume.gantryAngle) == 90) {
                    xTranslate = (toWidth / 2f) - (bitmapHeight * m01 * (m00) / 2.0f);
                    yTranslate = (float)(toHeight / 2f) - (bitmapWidth * m10 * (m11) / 2.0f);
                }
                tempMatrix.postTranslate(xTranslate - m02, yTranslate - m12);
            } else {
                tempMatrix.setRectToRect(bitmapRect, screenRect, Matrix.ScaleToFit.CENTER);
            }
        } else {
            tempMatrix.setRectToRect(bitmapRect, screenRect, Matrix.ScaleToFit.CENTER);
        }
        // Applied and redrawn before the values are saved, so the saved values are exactly what is
        // on screen.
        imageView.setImageMatrix(tempMatrix);
        imageView.invalidate();

        // Save references
        {
            // The array is allocated once and overwritten on every fit; restoreImageMatrix
            // rebuilds the fit from it.
            if (initialMatrixValues == null) {
                initialMatrixValues = new float[9];
            }
            tempMatrix.getValues(initialMatrixValues);
            float m00 = initialMatrixValues[0];
            float scaleW = imageView.getWidth() ;
            float m11 = initialMatrixValues[4];
            float scaleH = imageView.getHeight() ;
        }
    }

    /**
     * Selects or unselects the touched measure view
     */
    public void toggleSelection() {
        // Selection is the membership of a view in layoutFragment.annotations, shown red when
        // selected and white when not; a ruler that is a segment of an angle toggles the whole
        // angle instead.
        BaseAnnotationView selected = selectedMeasureView;
        if(selected instanceof DistanceMeasureView) {
            DistanceMeasureView top = (DistanceMeasureView)selected;
            if(!layoutFragment.annotations.contains(selected)) {
                AngleView view = findAngleView(top);
                if(view == null) {
                    top.setTextColor(Color.RED);
                    layoutFragment.annotations.add(selectedMeasureView);
                }else{
                    // The angle replaces the ruler as the selected view, so the list holds the
                    // angle rather than its segment.
                    selectedMeasureView = view;
                    if(!layoutFragment.annotations.contains(view)) {
                        view.setTextColor(Color.RED);
                        layoutFragment.annotations.add(selectedMeasureView);
                    }else{
                        view.setTextColor(Color.WHITE);
                        layoutFragment.annotations.remove(selectedMeasureView);
                    }
                }
            } else {
                top.setTextColor(Color.WHITE);
                layoutFragment.annotations.remove(selectedMeasureView);
            }

        } else if(selected instanceof AngleView) {
            // An angle tapped directly toggles itself.
            AngleView top = (AngleView)selected;
            if(!layoutFragment.annotations.contains(selected)) {
                top.setTextColor(Color.RED);
                layoutFragment.annotations.add(selectedMeasureView);
            }else{
                top.setTextColor(Color.WHITE);
                layoutFragment.annotations.remove(selectedMeasureView);
            }
        }

        // Reached after every branch, including when the selected view is of neither type.
        layoutFragment.enterAnnotationMode();
    }

    /**
     * Handles the touch events of the cell
     */
    public boolean onCellTouch(View v, MotionEvent event) {
        // Every touch first selects this cell in the layout.
        layoutFragment.selectCell(getId());
        // Masking drops the pointer index bits; the masked value is used for the final lift, which
        // ends the gesture and shows cross lines that were hidden during it.
        int actionMasked = event.getAction() & MotionEvent.ACTION_MASK;

        if (actionMasked == MotionEvent.ACTION_UP) {
            multiTouch = false;
            longPressActive = false;
            if(restoreCrossLines) {
                restoreCrossLines = false;
                setCrossRefVisible(true);
            }
        }

        // Any move or lift cancels the pending long-press menu; a still touch schedules it again
        // further down.
        if(event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_POINTER_UP) {
            layoutFragment.handler.removeCallbacks(layoutFragment.menuBuilder);
        }

        // Once two pointers are seen, multiTouch stays true until the last finger lifts, so the
        // single-pointer branch is skipped for the rest of that gesture.
        if (event.getPointerCount() > 1) {
            multiTouch = true;

            scaleDetector.onTouchEvent(event);
            multiTouchDetector.onTouchEvent(event);
            // When a marker is pending, a second finger hides the editor and drops the ruler and
            // angle being drawn; only the last view of each list is checked.
            if (layoutFragment.pageBinding.marker != null) {
                layoutFragment.hideAnnotationEditor();
                segmentInProgress = false;

                // Drop the ruler being drawn
                DistanceMeasureView rulerView = null;
                if (volumeMode) {
                    ArrayList<DistanceMeasureView> views = (ArrayList) volume.getRulerViews();
                    if(!views.isEmpty()) {
                        rulerView = views.get(views.size() - 1);
                    }
                } else {
                    if (slice.rulerViews != null && !slice.rulerViews.isEmpty()) {
                        rulerView = slice.rulerViews.get(slice.rulerViews.size() - 1);
                    }
                }
                // A ruler still IN_COMPLETION is unfinished; it is removed from its parent and
                // from the volume or slice list.
                if (rulerView != null && rulerView.state == DistanceMeasureView.DrawState.IN_COMPLETION) {
                    ViewGroup parent = (ViewGroup) rulerView.getParent();
                    parent.removeView(rulerView);
                    if (volumeMode) {
                        volume.removeMeasureView(rulerView);
                    } else {
                        slice.rulerViews.remove(rulerView);
                    }
                }

                // Drop the angle being drawn
                segmentState = SegmentState.SEG1_START;
                AngleView view = null;
                if (volumeMode) {
                    ArrayList<AngleView> views = (ArrayList) volume.getAngleViews();
                    if(!views.isEmpty()) {
                        view = views.get(views.size() - 1);
                    }
                } else {
                    if (slice.angleViews != null && !slice.angleViews.isEmpty()) {
                        view = slice.angleViews.get(slice.angleViews.size() - 1);
                    }
                }
                // An angle counts as unfinished when either segment is missing or still
                // IN_COMPLETION; the angle and both segment views are then removed.
                if (view != null && (
                        (view.segmentView1 == null || view.segmentView1.state == DistanceMeasureView.DrawState.IN_COMPLETION) ||
                                (view.segmentView2 == null || view.segmentView2.state == DistanceMeasureView.DrawState.IN_COMPLETION)
                )) {
                    ViewGroup parent = (ViewGroup) view.getParent();
                    parent.removeView(view);
                    if(volumeMode) {
                        volume.removeMeasureView(view);
                    } else {
                        slice.angleViews.remove(view);
                    }
                    if(view.segmentView1 != null) {
                        ViewGroup temp = (ViewGroup) view.segmentView1.getParent();
                        if(temp != null) {
                            temp.removeView(view.segmentView1);
                        }
                    }
                    if(view.segmentView2 != null) {
                        ViewGroup temp = (ViewGroup) view.segmentView2.getParent();
                        if(temp != null) {
                            temp.removeView(view.segmentView2);
                        }
                    }
                }
            }

            // Multi-pointer events are consumed here and reach neither the ruler nor the
            // protractor listener.
            return true;
        }
        // Single-pointer path, taken only when no second finger has touched during this gesture.
        if (!multiTouch && event.getPointerCount() == 1) {
            tapDetector.onTouchEvent(event);
            scrollDetector.onTouchEvent(event);

            // A new touch closes an open radial menu, animating it toward the touch point
            // expressed as a ratio of the container, for example touchX 540 in a 1080 px container
            // gives 0.5.
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_DOWN) {
                LayoutFragment vpf = layoutFragment;
                RadialMenuView view = vpf.radialMenu;
                if (view != null) {
                    FrameLayout fragmentContainer = vpf.radialContainer;
                    float ratioX = vpf.touchX / fragmentContainer.getWidth();
                    float ratioY = layoutFragment.touchY / fragmentContainer.getHeight();
                    layoutFragment.animateOut(view, ratioX, ratioY, 0L);
                    for (RadialButtonView radial : view.getButtons()) {
                        layoutFragment.animateOut(radial, ratioX, ratioY, 0L);
                    }
                    fragmentContainer.removeAllViews();
                    layoutFragment.radialMenu = null;
                }
            }
            // Outside the ruler and protractor tools, each non-lift event of a still touch
            // schedules the long-press menu 300 ms later and records the raw position for it;
            // since a move first removes the callback, each still move restarts the delay.
            if ((selectedTool.intValue() != ToolType.RULER.code &&
                    selectedTool.intValue() != ToolType.PROTRACTOR.code) &&
                    event.getAction() != MotionEvent.ACTION_UP &&
                    event.getAction() != MotionEvent.ACTION_POINTER_UP) {
                float x = event.getRawX();
                float y = event.getRawY();

                // Schedule the long press while the touch has not moved
                if (touchStill) {
                    layoutFragment.handler.postDelayed(layoutFragment.menuBuilder, 300);
                    layoutFragment.touchX = x;
                    layoutFragment.touchY = y;
                }
            }
            // A lift resets stillness for the next touch; a move compares against the previous
            // event, not the down point, so moving from (100, 100) to (103, 106) exceeds 5 on y
            // and marks the touch as moved.
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_POINTER_UP) {
                touchStill = true;
            } else {
                float x = event.getRawX();
                float y = event.getRawY();

                if(event.getAction() == MotionEvent.ACTION_MOVE && touchStill && lastRawY != null) {
                    if (lastRawX != null) {
                        touchStill = Math.abs(x - lastRawX) < 5 && Math.abs(y - lastRawY) < 5;
                    }
                }
            }
            // Stored after the check so the next event compares against this one.
            lastRawX = event.getRawX();
            lastRawY = event.getRawY();

            // Without a long press the ruler listener gets the event; during one, a ruler left
            // IN_COMPLETION while a segment was in progress is removed.
            if (!longPressActive) {
                rulerTouchListener.onTouch(v, event);
            } else {
                if (segmentInProgress) {
                    if (slice != null) {
                        segmentInProgress = false;
                        DistanceMeasureView rulerView = null;
                        if (volumeMode) {
                            ArrayList<DistanceMeasureView> views = (ArrayList) volume.getRulerViews();
                            if (!views.isEmpty()) {
                                rulerView = views.get(views.size() - 1);
                            }
                        } else {
                            if (slice.rulerViews != null && !slice.rulerViews.isEmpty()) {
                                rulerView = slice.rulerViews.get(slice.rulerViews.size() - 1);
                            }
                        }
                        if (rulerView != null && rulerView.state == DistanceMeasureView.DrawState.IN_COMPLETION) {
                            ViewGroup temp = (ViewGroup) rulerView.getParent();
                            temp.removeView(rulerView);
                            if (volumeMode) {
                                volume.removeMeasureView(rulerView);
                            } else {
                                slice.rulerViews.remove(rulerView);
                            }
                        }
                    }
                }
            }
            // The protractor listener is fed the same way; during a long press the last angle is
            // dropped if either segment is missing or unfinished.
            if (!longPressActive) {
                protractorTouchListener.onTouch(v, event);
            } else {
                if (slice != null) {
                    segmentInProgress = false;
                    segmentState = SegmentState.SEG1_START;
                    AngleView view = null;

                    if (volumeMode) {
                        ArrayList<AngleView> views = (ArrayList) volume.getAngleViews();
                        if (!views.isEmpty()) {
                            view = views.get(views.size() - 1);
                        }
                    } else {
                        if (slice.angleViews != null && !slice.angleViews.isEmpty()) {
                            view = slice.angleViews.get(slice.angleViews.size() - 1);
                        }
                    }
                    if (view != null && (
                            (view.segmentView1 == null || view.segmentView1.state == DistanceMeasureView.DrawState.IN_COMPLETION) ||
                                    (view.segmentView2 == null || view.segmentView2.state == DistanceMeasureView.DrawState.IN_COMPLETION)
                    )) {
                        ViewGroup temp = (ViewGroup) view.getParent();
                        temp.removeView(view);
                        if(volumeMode) {
                            volume.removeMeasureView(view);
                        } else {
                            slice.angleViews.remove(view);
                        }
                        if(view.segmentView1 != null) {
                            temp = (ViewGroup) view.segmentView1.getParent();
                            if(temp != null) {
                                temp.removeView(view.segmentView1);
                            }
                        }
                        if(view.segmentView2 != null) {
                            temp = (ViewGroup) view.segmentView2.getParent();
                            if(temp != null) {
                                temp.removeView(view.segmentView2);
                            }
                        }
                        cellLayout.removeView(view);
                    }
                }
            }
        }
        // The event is always reported as consumed.
        return true;
    }

    /**
     * Creates, updates or removes the views of the series annotations for the current slice
     */
    public final void updateAnnotationViews() {
        // Needs a context to build views; with measures hidden every annotation view is removed
        // and the cache emptied.
        if(getContext() == null) return;
        if(!showMeasures) {
            clearAnnotationViews();
            return;
        }

        // Each annotation stores slice positions with a start and end point per position; the
        // segment for the current index is the stored one on an exact match or a linear blend of
        // two neighbouring positions.
        for (Annotation annotation : series.sliceFilters) {

            // Annotations are matched against the series index, also in volume mode.
            int serieId = series.currentIndex;
            List<Integer> listIndexes = annotation.positions;
            List<Point> startPoints = annotation.startPoints;
            List<Point> endPoints = annotation.endPoints;
            Segment segment = null;
            // Check and get interpolation - or not
            if(listIndexes == null ||
                    startPoints == null ||
                    endPoints == null ||
                    (listIndexes.size() != startPoints.size() ||
                            listIndexes.size() != endPoints.size())) {
            } else {
                // Positions are read in order and assumed ascending; a null entry or reaching the
                // last entry without a match ends the search with no segment.
                for(int i = 0; i < listIndexes.size(); i = i + 1) {
                    Integer first = listIndexes.get(i);
                    if(first == null) {
                        break;
                    }
                    if(serieId == first) {
                        Point startA = startPoints.get(i);
                        Point endA = endPoints.get(i);
                        segment = new Segment(startA,endA);
                        break;
                    }
                    Integer last = null;
                    if(i + 1 < listIndexes.size()) {
                        Integer tempLast = listIndexes.get(i + 1);
                        if(tempLast == null) {
                            break;
                        }
                        last = tempLast;
                    } else {
                        break;
                    }
                    // Using constraints for interval, interpolate
                    if(serieId < first || serieId > last) {
                    } else {
                        if(serieId == last) {
                            Point startA = startPoints.get(i + 1);
                            Point endA = endPoints.get(i + 1);
                            segment = new Segment(startA, endA);
                            break;
                        } else {
                            Point startA = startPoints.get(i);
                            Point endA = endPoints.get(i);
                            Point startB = startPoints.get(i + 1);
                            Point endB = endPoints.get(i + 1);
                            // Each end is weighted by the distance to the other end, for example
                            // positions 10 and 20 with start x 0 and 100 at index 13 give (0 * 7 +
                            // 100 * 3) / 10 = 30.
                            float deltaFinal = last - first;
                            float deltaSlice = Math.abs(last - serieId);
                            float deltaStart = Math.abs((first) - serieId);
                            float interpolatedStartX = (float)((startA.x * deltaSlice) + (startB.x * deltaStart)) / deltaFinal;
                            float interpolatedStartY = (float)((startA.y * deltaSlice) + (startB.y * deltaStart)) / deltaFinal;
                            Point interpolatedStart = new Point(interpolatedStartX, interpolatedStartY);
                            float interpolatedEndX = (float)((endA.x * deltaSlice) + (endB.x * deltaStart)) / deltaFinal;
                            float interpolatedEndY = (float)((endA.y * deltaSlice) + (endB.y * deltaStart)) / deltaFinal;
                            Point interpolatedEnd = new Point(interpolatedEndX, interpolatedEndY);
                            segment = new Segment(interpolatedStart, interpolatedEnd);
                            break;
                        }
                    }
                }
            }
            // A cached view for an annotation without a segment on this slice is removed from its
            // parent and from the cache.
            BaseAnnotationView baseView = annotationViews.get(annotation);
            if(baseView != null && segment == null) {
                ViewGroup parent = (ViewGroup) baseView.getParent();
                if(parent != null) {
                    parent.removeView(baseView);
                }
                annotationViews.remove(annotation);
            }
            if(segment == null) {
                continue;
            }

            Point tempStart = segment.start;
            Point tempEnd = segment.end;

            // Segments with a missing point or annotations without a type are skipped and their
            // cached view, if any, is left as it is.
            if(tempStart == null || tempEnd == null) {
                continue;
            }
            if(annotation.type == null) {
                continue;
            }
            // Type ordinal 0 maps to ArrowView, 1 to RectangleView and 2 to EllipseView; an
            // existing view of another class is left unchanged, and views are configured with the
            // image matrix so their image coordinates follow zoom and pan.
            switch(annotation.type.ordinal()) {
                case 0:{
                    if(baseView != null) {
                        if(baseView instanceof ArrowView) {
                            ArrowView arrowView = (ArrowView) baseView;
                            arrowView.configure(
                                    imageView.getImageMatrix(),
                                    annotation.color,
                                    tempStart.x,
                                    tempStart.y,
                                    tempEnd.x,
                                    tempEnd.y);
                            arrowView.invalidate();
                        }
                    } else {
                        baseView = new ArrowView(
                                getContext(),
                                imageView.getImageMatrix(),
                                annotation.color,
                                tempStart.x,
                                tempStart.y,
                                tempEnd.x,
                                tempEnd.y
                        );
                        // Added with the image view's layout params so the view covers the same
                        // area as the image.
                        cellLayout.addView(baseView,imageView.getLayoutParams());
                    }
                };break;
                case 1:{
                    if(baseView != null) {
                        if(baseView instanceof RectangleView) {
                            RectangleView rectangleView = (RectangleView) baseView;
                            rectangleView.configure(
                                    imageView.getImageMatrix(),
                                    annotation.color,
                                    tempStart.x,
                                    tempStart.y,
                                    tempEnd.x,
                                    tempEnd.y);
                            rectangleView.invalidate();
                        }
                    } else {
                        baseView = new RectangleView(
                                getContext(),
                                imageView.getImageMatrix(),
                                annotation.color,
                                tempStart.x,
                                tempStart.y,
                                tempEnd.x,
                                tempEnd.y
                        );
                        cellLayout.addView(baseView,imageView.getLayoutParams());
                    }
                };break;
                case 2:{
                    if(baseView == null) {
                        baseView = new EllipseView(
                                getContext(),
                                imageView.getImageMatrix(),
                                annotation.color,
                                tempStart.x,
                                tempStart.y,
                                tempEnd.x,
                                tempEnd.y
                        );
                        cellLayout.addView(baseView,imageView.getLayoutParams());
                    } else if(baseView instanceof EllipseView) {
                        EllipseView ellipseView = (EllipseView) baseView;
                        ellipseView.configure(
                                imageView.getImageMatrix(),
                                annotation.color,
                                tempStart.x,
                                tempStart.y,
                                tempEnd.x,
                                tempEnd.y);
                        ellipseView.invalidate();
                    }
                };break;
            }
            // Stored even when it was reused, so the next call reconfigures it instead of adding
            // another view.
            annotationViews.put(annotation, baseView);
        }
    }

    /**
     * Define whether the cross lines must be displayed on the screen
     * @param showExam
     */
    public void setCrossRefVisible(boolean showExam) {
        // Nothing happens while showCrossLines is null, before applySettings, or when the value
        // does not change.
        if(showCrossLines != null && showCrossLines != showExam) {
            showCrossLines = showExam;

            // Hiding drops the overlay entirely, so showing again creates a new one.
            if(!showExam) {
                cellLayout.removeView(overlayView);
                overlayView = null;
            }
            else {
                if(!volumeMode) {
                    // In slice mode the lines come from the current slice, the layout type and the
                    // slices of all cells.
                    List<app.geometry.Plane> lines = Utils.crossReferenceLines(slice, layoutType, slices);
                    drawCrossLines(lines);
                } else if (volumeMode) {
                    if(volume != null) {
                        drawVolumeCrossLines(volume.getCrossSlices());
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {

        // With a saved state, the fields set by an earlier call are reused and the same rootView
        // is returned; setRetainInstance in onCreate keeps this instance.
        if(bundle != null) {
            active = false;

            // The listener removes itself first so it runs only for the next layout pass.
            imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // Redraw once the view is measured again
                    clearAnnotationViews();
                    fitImage();
                    refreshMeasureViews();
                    // The overlay is dropped and the layout asked to refresh all cells, which
                    // redraws the cross lines with the new view size.
                    if(showCrossLines != null) {
                        if(showCrossLines) {
                            if(overlayView != null) {
                                ViewGroup parent = (ViewGroup) overlayView.getParent();
                                if(parent != null) {
                                    parent.removeView(overlayView);
                                }
                                overlayView = null;
                            }
                            layoutFragment.refreshCells(null,null);
                        }
                    }
                }
            });
            // The cell is marked ready immediately, before the layout listener has run.
            active = true;
            layoutFragment.onCellReady();

        } else {
            // First creation: inflate the cell and look up every view the other methods use.
            layoutFragment = (LayoutFragment) getParentFragment();

            rootView = layoutinflater.inflate(R.layout.cell_fragment,viewgroup,false);
            imageView = rootView.findViewById(R.id.dicomImageView);
            cellLayout = rootView.findViewById(R.id.constraintLayoutCell);
            globalLayout = rootView.findViewById(R.id.constraintLayoutCellGlobal);

            // Retrieve all possible labels and useful references
            windowCenterText = rootView.findViewById(R.id.textViewWC);
            windowWidthText = rootView.findViewById(R.id.textViewWW);
            windowWidthLabel = rootView.findViewById(R.id.textViewLabelWW);
            windowCenterLabel = rootView.findViewById(R.id.textViewLabelWC);
            seriesNameText = rootView.findViewById(R.id.textViewNameSerie);
            sliceNumberText = rootView.findViewById(R.id.textViewSeriesNumber);
            seriesIdText = rootView.findViewById(R.id.textViewSerieId);
            imageView = rootView.findViewById(R.id.dicomImageView);
            sliceCountText = rootView.findViewById(R.id.textViewSeriesSize);
            layerIcon = rootView.findViewById(R.id.imageViewLayerIcon);

            // The cell reports ready on its first layout, unless applySettings' own listener
            // already did so.
            imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if(!active) {
                        active = true;
                        layoutFragment.onCellReady();
                    }
                }
            });
        }

        return rootView;
    }

    /**
     * Redraws the cross lines and the measure views after a layout change
     */
    public void setSeriesList(List<Slice> sliceList, LayoutType layout) {
        // The slice list is stored even when the method returns early below.
        slices = sliceList;
        // Until applySettings has run showCrossLines is null and nothing is redrawn.
        if(showCrossLines == null) return;
        if(volumeMode && volume == null) return;
        if(layout != layoutType) {
            layoutType = layout;
        }
        // In slice mode a single-cell layout draws no cross lines.
        if(showCrossLines && layout != LayoutType.LAYOUT_ONE && !volumeMode) {
            List<app.geometry.Plane> lines = Utils.crossReferenceLines(slice,layoutType,slices);
            drawCrossLines(lines);
        } else if(showCrossLines && volumeMode) {
            drawVolumeCrossLines(volume.getCrossSlices());
        }

        // In volume mode only the volume's measure views are attached; slice mode attaches rulers,
        // then angles.
        if(volumeMode) {
            if(showMeasures != null && showMeasures) {
                attachMeasureViews(volume.getMeasureViews());
                return;
            }
        }
        if(slice == null) return;
        if(showMeasures != null && showMeasures) {
            List<BaseAnnotationView> measureViews = new ArrayList<>();
            measureViews.addAll(slice.rulerViews);
            measureViews.addAll(slice.angleViews);

            attachMeasureViews(measureViews);
        }
    }

    /**
     * Offset image in relation to its current position
     * @param x
     * @param y
     */
    public void translateImage(float x, float y) {
        // The gesture distance is subtracted from the translation entries, index 2 for x and 5 for
        // y, so a scroll of 30 px to the right moves the image 30 px left.
        if(volumeMode && volume == null) return;
        Matrix tempMatrix = imageView.getImageMatrix();

        float []matrixValues = new float[9];
        tempMatrix.getValues(matrixValues);
        matrixValues[2] -= x;
        matrixValues[5] -= y;
        tempMatrix.setValues(matrixValues);
        // Kept so updateWindowLevel can restore this pan after re-rendering the bitmap.
        currentMatrixValues = matrixValues;
        imageView.setImageMatrix(tempMatrix);
        imageView.invalidate();

        // The overlay and every measure and annotation view receive the same matrix so they stay
        // on the image.
        if(overlayView != null) {
            overlayView.setMatrixAndDraw(tempMatrix);
        }

        List<BaseAnnotationView> measureViews;
        if(volumeMode) {
            if(showCrossLines) drawVolumeCrossLines(volume.getCrossSlices());
            measureViews = volume.getMeasureViews();
        } else {
            if(slice == null) return;
            measureViews = new ArrayList<>();
            measureViews.addAll(slice.rulerViews);
            measureViews.addAll(slice.angleViews);
        }

        applyMatrix(measureViews,tempMatrix);

        // Annotation views are reconfigured with the new image matrix.
        updateAnnotationViews();
    }

    /**
     * Removes the passed measure views from the cell
     * @param targetListComponents
     */
    public void removeAnnotations(List<BaseAnnotationView> targetListComponents) {
        // Volume mode removes from the list getMeasureViews returns; an angle also takes its two
        // segment views out of the list and the layout.
        if(volumeMode) {
            List<BaseAnnotationView> measureViews = volume.getMeasureViews();
            for (BaseAnnotationView mv : targetListComponents) {
                if(mv instanceof DistanceMeasureView) {
                    DistanceMeasureView top = (DistanceMeasureView)mv;
                    if(measureViews.contains(top)) {
                        measureViews.remove(top);
                        cellLayout.removeView(top);
                    }
                }
                if(mv instanceof AngleView) {
                    AngleView top = (AngleView)mv;
                    if(measureViews.contains(top)) {
                        measureViews.remove(top.segmentView1);
                        measureViews.remove(top.segmentView2);
                        cellLayout.removeView(top.segmentView1);
                        cellLayout.removeView(top.segmentView2);
                        cellLayout.removeView(top);
                        measureViews.remove(top);
                    }
                }
            }
        } else {
            // Slice mode needs both lists; the segment views of an angle are taken out of the
            // ruler list, where they may also be held.
            if(slice == null) return;
            if(slice.rulerViews == null) return;
            if(slice.angleViews == null) return;

            for (BaseAnnotationView mv : targetListComponents) {
                if(mv instanceof DistanceMeasureView) {
                    DistanceMeasureView top = (DistanceMeasureView)mv;
                    if(slice.rulerViews.contains(top)) {
                        slice.rulerViews.remove(top);
                        cellLayout.removeView(top);
                    }
                }
                if(mv instanceof AngleView) {
                    AngleView top = (AngleView)mv;
                    if(slice.angleViews.contains(top)) {
                        slice.rulerViews.remove(top.segmentView1);
                        slice.rulerViews.remove(top.segmentView2);
                        cellLayout.removeView(top.segmentView1);
                        cellLayout.removeView(top.segmentView2);
                        cellLayout.removeView(top);
                        slice.angleViews.remove(top);
                    }
                }
            }
        }
    }

    /**
     * Reset the image to its original position.
     */
    public void restoreImageMatrix() {
        if(volume == null && volumeMode) return;
        if(initialMatrixValues == null) return;
        // A new matrix built from the saved fit values.
        Matrix matrix1 = new Matrix();
        matrix1.setValues(initialMatrixValues);
        imageView.setImageMatrix(matrix1);
        // Nothing is left to restore, so a re-render shows the fit; sharing initialMatrixValues
        // here would let the next pinch write its matrix into the fit.
        currentMatrixValues = null;
        imageView.invalidate();

        // Cross lines are redrawn with the restored matrix; volume measure views get it too, with
        // or without cross lines.
        if(showCrossLines != null && showCrossLines) {
            if(!volumeMode) {
                List<app.geometry.Plane> lines = Utils.crossReferenceLines(slice, layoutType, slices);
                drawCrossLines(lines);

            } else if(volumeMode) {
                if(volume != null) {
                    drawVolumeCrossLines(volume.getCrossSlices());

                    applyMatrix(volume.getMeasureViews(),matrix1);
                }
            }
        } else if(volumeMode) {
            applyMatrix(volume.getMeasureViews(),matrix1);
        }

        // Slice measure views are realigned whenever a slice exists, also in volume mode.
        if(slice == null) return;
        List<BaseAnnotationView> measureViews = new ArrayList<>();
        measureViews.addAll(slice.rulerViews);
        measureViews.addAll(slice.angleViews);

        applyMatrix(measureViews,matrix1);

        updateAnnotationViews();
    }

    /**
     * Applies a scale gesture to the image matrix
     * @param scaler
     */
    public void onImageScale(ScaleGestureDetector scaler) {
        if(volumeMode && volume == null) return;
        float factor = scaler.getScaleFactor();

        Matrix tempMatrix = imageView.getImageMatrix();

        // The array is reused between pinches and filled with the matrix as it was before this
        // scale step.
        if(currentMatrixValues == null) {
            currentMatrixValues = new float[9];
        }
        tempMatrix.getValues(currentMatrixValues);

        // When fitImage has never run, the first pinch records the current, unscaled matrix as the
        // fit that restoreImageMatrix returns to.
        if(initialMatrixValues == null) {
            initialMatrixValues = new float[9];
            tempMatrix.getValues(initialMatrixValues);
            float m00 = initialMatrixValues[0];
            float scaleW = imageView.getWidth() ;
            float m11 = initialMatrixValues[4];
            float scaleH = imageView.getHeight() ;
        }

        // Uniform scale around the gesture's focal point, for example a factor of 1.1 at (500,
        // 400) enlarges by 10 % while that screen point stays fixed.
        tempMatrix.postScale(scaler.getScaleFactor(), factor, scaler.getFocusX(), scaler.getFocusY());
        float [] matrixValues = new float[9];
        tempMatrix.getValues(matrixValues);
        float m00 = matrixValues[0];
        float scaleW = imageView.getWidth() ;
        float m11 = matrixValues[4];
        float scaleH = imageView.getHeight() ;

        imageView.setImageMatrix(tempMatrix);
        imageView.invalidate();

        // Then update the overlay and the measure views
        List<BaseAnnotationView> measureViews;
        // Volume cross lines are redrawn for each step; in slice mode the lines are recomputed on
        // each step but drawn only when shown.
        if(volumeMode) {
            if(showCrossLines) drawVolumeCrossLines(volume.getCrossSlices());
            measureViews = volume.getMeasureViews();
        } else {
            if(slice == null) return;
            List<app.geometry.Plane> lines = Utils.crossReferenceLines(slice, layoutType, slices);
            if(showCrossLines) drawCrossLines(lines);

            measureViews = new ArrayList<>();
            measureViews.addAll(slice.rulerViews);
            measureViews.addAll(slice.angleViews);
        }

        applyMatrix(measureViews,tempMatrix);

        updateAnnotationViews();
    }

    /**
     * Scroll inside the slices, using a direction
     * @param direction
     */
    public void scrollSlices(float direction) {
        // Requires a series with a slice list, and a volume in volume mode.
        if(series == null) return;
        if(series.slices == null) return;
        if(volumeMode && volume == null) return;

        int stackSize = series.slices.size();
        Integer actualSerieIndex = series.currentIndex;
        // A missing index counts as 0.
        if(actualSerieIndex == null) {
            actualSerieIndex = 0;
        }

        // In volume mode the volume's count and index replace the series values, and its measure
        // views are detached before the index changes.
        if(volumeMode) {
            stackSize = volume.sliceCount;
            actualSerieIndex = volume.currentIndex;
            // Remove the measure views of the current slice
            for(BaseAnnotationView annotationView : volume.getMeasureViews()) {
                if(annotationView instanceof AngleView) {
                    AngleView angleView = (AngleView) annotationView;
                    if(angleView.segmentView1 != null) {
                        cellLayout.removeView(angleView.segmentView1);
                    }
                    if(angleView.segmentView2 != null) {
                        cellLayout.removeView(angleView.segmentView2);
                    }
                }
                cellLayout.removeView(annotationView);
            }
        }

        // The scroll threshold is the cell height over the number of gaps between slices, at least
        // 1 and at most 20 dp, for example 1000 px and 101 slices give 10, doubled to 20, under a
        // 60 px cap at density 3.
        int cellSize = rootView.getHeight();
        int stackCount = stackSize - 1;
        int inertia;
        if(stackCount != 0) {
            inertia = cellSize / stackCount;
        } else {
            inertia = 0;
        }

        int maxValue = Math.max(inertia * 2,1);
        maxValue = Math.min(maxValue, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics())));
        // Distance accumulates by absolute value across direction changes; reaching the threshold
        // moves round(accumulated / threshold) slices, for example 45 at threshold 20 moves 2,
        // with positive direction lowering the index.
        scrollAccumulator += Math.abs(direction);
        if(scrollAccumulator >= maxValue) {
            if (direction > 0) {
                actualSerieIndex -= Math.round(scrollAccumulator / maxValue);
            } else {
                actualSerieIndex += Math.round(scrollAccumulator / maxValue);
            }
            scrollAccumulator = 0;
        }

        // The index is clamped to the stack; slice.reset() is called on the slice being left only
        // when the new index lies strictly inside the range.
        if(actualSerieIndex >= stackSize) {
            actualSerieIndex = stackSize - 1;
        } else if(actualSerieIndex <= 0) {
            actualSerieIndex = 0;
        }else {
            if(slice != null) {
                slice.reset();
            }
        }
        if(volumeMode) {
            volume.currentIndex = actualSerieIndex;
        } else {
            series.currentIndex = actualSerieIndex;
        }

        // Loads the new slice, then asks the layout to refresh the other cells with it so their
        // cross lines follow.
        loadCurrentSlice();

        layoutFragment.refreshCells(getId(), slice);
    }

    /**
     * Update graphical elements inside the cell
     * @param displayState the display state
     */
    @SuppressLint("ClickableViewAccessibility")
    public void applySettings(CellSettings displayState) {
        // Needs a context; without one the settings are ignored.
        if(getContext() == null) return;

        // In volume mode the passed settings are replaced by settings built from the layout
        // fragment's state, with a count of 1 and the volume's color, AXIAL when the volume has
        // none.
        if(volumeMode) {
            backgroundResource = ElementColor.NONE.cornerRes;

            ElementColor previous = ElementColor.AXIAL;
            if(volume != null && volume.color != null) {
                previous = volume.color;
            }

            displayState = new CellSettings(layoutFragment.selectedUtil,series,layoutFragment.displayCrossRef,1, previous, layoutFragment.displayAnnot, layoutFragment.annotationMode);
        }

        // A null settings object leaves the cell unchanged, even after the volume-mode branch
        // cleared the background resource.
        if(displayState == null) return;

        invertedSetting = displayState.locked;

        // Cleared so the next slice render allocates a bitmap of the new slice's size.
        sliceBitmap = null;

        settings = displayState;
        series = displayState.kind;
        ElementColor newElement = displayState.color;
        colorValue = newElement.borderColorRes;
        backgroundResource = newElement.cornerRes;
        // The background is set only for colors other than NONE; with NONE the previous background
        // stays.
        if(newElement.cornerRes != ElementColor.NONE.cornerRes) {
            globalLayout.setBackgroundResource(newElement.cornerRes);
        }

        selectedTool = displayState.id;
        showCrossLines = displayState.selected;
        showMeasures = displayState.visible;
        // Set here, but loadCurrentSlice later replaces it with the layout fragment's
        // annotationMode.
        volumeMode = displayState.enabled;

        // Without a series an error is sent to the viewer and the method stops before any listener
        // is installed, so the cell will not handle touches.
        if(series == null) {
            LayoutFragment vpf = layoutFragment;
            if (vpf != null) {
                NavigationFragment main = vpf.pageBinding;
                if (main != null) {
                    ViewerFragment viewer = main.viewerActivity;
                    if (viewer != null && viewer.listener != null) {
                        viewer.listener.onError(new AppException(getResources().getString(R.string.error_no_series), AppException.DisplayMode.SHOW_PRODUCTION));
                    }
                }
            }
            return;
        }

        int serieCount = series.slices.size();

        // The layer icon is hidden for single-slice series and once hideBadge has run.
        if(series.slices.size() == 1 || !layerIconEnabled) {
            layerIcon.setVisibility(View.GONE);
        }


        // Locale.ENGLISH keeps the digits in ASCII whatever the device locale.
        seriesIdText.setText(String.format(Locale.ENGLISH, "SE %d", displayState.count));

        // Apply listeners
        windowCenterText.setOnClickListener(new MenuClickListener(this));
        windowWidthText.setOnClickListener(new MenuClickListener(this));
        windowCenterText.setOnLongClickListener(new MenuClickListener(this));
        windowWidthText.setOnLongClickListener(new MenuClickListener(this));
        sliceNumberText.setOnClickListener(new ImageNumberClickListener(this));

        // Detectors and listeners are recreated on every call, replacing those of an earlier call.
        scrollDetector = new GestureDetectorCompat(getContext(), new ScrollGestureListener(this));
        multiTouchDetector = new GestureDetectorCompat(getContext(), new ViewerScrollListener(this));
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener(this));
        tapDetector = new GestureDetectorCompat(getContext(), new ViewerDoubleTapListener(this));
        rulerTouchListener = new RulerTouchListener(self);
        protractorTouchListener = new ProtractorTouchListener(self);
        // Fitting waits for the layout pass because fitImage needs the measured view size; the
        // listener removes itself so it runs once.
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if(getContext() == null) return;

                fitImage();

                if(!active) {
                    active = true;
                    layoutFragment.onCellReady();
                }

                // Redraw once the view is measured
                clearAnnotationViews();
                refreshMeasureViews();

                // The overlay is removed and rebuilt so it takes the new view size; slice mode
                // draws it only for layouts with more than one cell.
                if(showCrossLines) {
                    if(overlayView != null) {
                        ViewGroup parent = (ViewGroup) overlayView.getParent();
                        if(parent != null) {
                            parent.removeView(overlayView);
                        }
                        overlayView = null;
                    }
                    if(layoutType != LayoutType.LAYOUT_ONE && !volumeMode) {
                        List<app.geometry.Plane> lines = Utils.crossReferenceLines(slice,layoutType,slices);
                        drawCrossLines(lines);
                    } else if(volumeMode) {
                        SliceInfo[] crossSlices = volume.getCrossSlices();
                        drawVolumeCrossLines(crossSlices);
                    }
                }

                // In slice mode rulers are added first, then angles.
                if(showMeasures != null && showMeasures) {
                    List<BaseAnnotationView> measureViews = new ArrayList<>();
                    List<? extends BaseAnnotationView> toAdd;
                    if(volumeMode) {
                        toAdd = volume.getMeasureViews();
                    } else {
                        measureViews.addAll(slice.rulerViews);
                        toAdd = slice.angleViews;
                    }
                    measureViews.addAll(toAdd);
                    attachMeasureViews(measureViews);
                }
            }
        });

        pendingRunnable = this::toggleSelection;

        // Add touch handling
        {
            rootView.setClickable(true);
            // The SuppressLint on this method covers this touch listener, which never calls
            // performClick.
            rootView.setOnTouchListener(this::onCellTouch);
        }

        // An empty series installs the listeners but loads no slice.
        if(serieCount != 0) {
            loadCurrentSlice();
        }
    }

    /**
     * Selects a tool and clears the unfinished measurement views
     */
    public void selectTool(int type) {
        // Updates the settings too, so a later read of settings.id matches.
        selectedTool = type;
        if(settings != null) {
            settings.id = type;
        }

        // Changing tool abandons any ruler or angle being drawn, removing unfinished views from
        // the screen and from the stored lists.
        segmentInProgress = false;
        segmentState = SegmentState.SEG1_START;
        List<BaseAnnotationView> toRemove = new ArrayList<>();
        if(volumeMode && volume != null) {
            // In volume mode views are collected in toRemove while iterating and taken out of the
            // current index's list afterwards.
            for(DistanceMeasureView measureView : (ArrayList<DistanceMeasureView>) (ArrayList) volume.getRulerViews()) {
                if(measureView.state == DistanceMeasureView.DrawState.IN_COMPLETION) {
                    ((ViewGroup) measureView.getParent()).removeView(measureView);
                    toRemove.add(measureView);
                }
            }

            for(AngleView angleView : (ArrayList<AngleView>) (ArrayList) volume.getAngleViews()) {
                DistanceMeasureView image = angleView.segmentView1;
                DistanceMeasureView arrow = angleView.segmentView2;

                // An angle counts as unfinished when either segment is missing or still
                // IN_COMPLETION.
                boolean toDelete = (image == null || image.state == DistanceMeasureView.DrawState.IN_COMPLETION) ||
                        (arrow == null || arrow.state == DistanceMeasureView.DrawState.IN_COMPLETION);

                if(toDelete) {
                    if(image != null) {
                        ((ViewGroup) image.getParent()).removeView(image);
                    }
                    if(arrow != null) {
                        ((ViewGroup) arrow.getParent()).removeView(arrow);
                    }
                    ((ViewGroup) angleView.getParent()).removeView(angleView);
                    toRemove.add(angleView);
                }
            }
            // The list of the current index is edited in place and put back under the same key.
            List<BaseAnnotationView> views = volume.itemsByIndex.get(volume.currentIndex);
            if(views != null) {
                views.removeAll(toRemove);
                volume.itemsByIndex.put(volume.currentIndex,views);
            }
            return;
        }

        // Slice mode; removal from the lists happens after each loop so the lists are not modified
        // while iterated.
        if(slice == null) return;
        for(DistanceMeasureView measureView : slice.rulerViews) {
            if(measureView.state == DistanceMeasureView.DrawState.IN_COMPLETION) {
                ((ViewGroup) measureView.getParent()).removeView(measureView);
                toRemove.add(measureView);
            }
        }

        slice.rulerViews.removeAll(toRemove);

        // A fresh list so the rulers already removed are not looked up among the angles.
        toRemove = new ArrayList<>();
        for(AngleView angleView : slice.angleViews) {
            DistanceMeasureView image = angleView.segmentView1;
            DistanceMeasureView arrow = angleView.segmentView2;

            boolean toDelete = (image == null || image.state == DistanceMeasureView.DrawState.IN_COMPLETION) ||
                    (arrow == null || arrow.state == DistanceMeasureView.DrawState.IN_COMPLETION);

            if(toDelete) {
                if(image != null) {
                    ((ViewGroup) image.getParent()).removeView(image);
                }
                if(arrow != null) {
                    ((ViewGroup) arrow.getParent()).removeView(arrow);
                }
                ((ViewGroup) angleView.getParent()).removeView(angleView);
                toRemove.add(angleView);
            }
        }
        slice.angleViews.removeAll(toRemove);
    }

    /**
     * An exception happened, pass it to the viewer to display it
     * @param exception
     */
    public void reportError(AppException exception) {
        // The error travels up through the layout, navigation and viewer fragments to the viewer's
        // listener; a null link anywhere drops it without notice.
        if(layoutFragment == null) return;
        NavigationFragment navigation = layoutFragment.pageBinding;
        if(navigation == null) return;
        ViewerFragment viewer = navigation.viewerActivity;
        if(viewer == null) return;
        ViewerFragment.ViewerListener listener = viewer.listener;
        if(listener == null) return;
        listener.onError(exception);
    }

    /**
     * An error message has to be shown, pass it to the viewer to display it
     * @param onMessage
     */
    public final void reportMessage(String onMessage) {
        // The text is wrapped in an AppException with HIDE display mode before it goes to the
        // viewer's listener.
        if(layoutFragment == null) return;
        NavigationFragment navigation = layoutFragment.pageBinding;
        if(navigation == null) return;
        ViewerFragment viewer = navigation.viewerActivity;
        if(viewer == null) return;
        ViewerFragment.ViewerListener listener = viewer.listener;
        if(listener == null) return;
        listener.onError(new AppException(onMessage, AppException.DisplayMode.HIDE));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Moves to the passed slice index, clamped to the available slices.
     * @param stackOffset the index
     */
    public void setSliceIndex(Integer stackOffset) {
        // A null index is ignored.
        if (stackOffset == null) return;

        // In volume mode the current measure views are detached and the index clamped, for example
        // 150 with 120 slices becomes 119 and -3 becomes 0.
        if(volumeMode) {
            // Remove the measure views of the current slice
            for(BaseAnnotationView annotationView : volume.getMeasureViews()) {
                if(annotationView instanceof AngleView) {
                    AngleView angleView = (AngleView) annotationView;
                    if(angleView.segmentView1 != null) {
                        cellLayout.removeView(angleView.segmentView1);
                    }
                    if(angleView.segmentView2 != null) {
                        cellLayout.removeView(angleView.segmentView2);
                    }
                }
                cellLayout.removeView(annotationView);
            }
            if(stackOffset >= volume.sliceCount) {
                volume.currentIndex = volume.sliceCount - 1;
            } else if(stackOffset <= 0) {
                volume.currentIndex = 0;
            } else {
                volume.currentIndex = stackOffset;
            }
        } else {
            // In slice mode the index is stored and then clamped; slice.reset() is called on the
            // current slice when the index is inside the range and above 0.
            if(series == null) return;
            series.currentIndex = stackOffset;
            if(stackOffset >= series.slices.size()) {
                series.currentIndex = series.slices.size() - 1;
            } else if(series.currentIndex > 0) {
                slice.reset();
            } else {
                series.currentIndex = 0;
            }
        }

        loadCurrentSlice();

        // Uses getParentFragment rather than layoutFragment, so a detached cell stops here after
        // loading.
        LayoutFragment vpf = (LayoutFragment) getParentFragment();
        if(vpf == null) return;

        vpf.refreshCells(getId(),slice);
    }

    /**
     * Updates the window width and center of the image and redraws it
     */
    public void updateWindowLevel(Integer windowWidth, Integer windowCenter) {
        // Display mode for the out-of-memory errors reported below.
        AppException.DisplayMode mode;
        mode = AppException.DisplayMode.SHOW_PRODUCTION;

        // The settings' inversion, when present, overrides the value derived from the photometric
        // interpretation.
        if(invertedSetting != null) {
            inverted = invertedSetting;
        }

        if(series == null) return;

        // Null arguments keep the stored window; a width below 1 becomes 1, for example -20 gives
        // 1.
        if(!(windowWidth == null)) {
            series.windowWidth = windowWidth;
        }
        if(!(windowCenter == null)) {
            series.windowCenter = windowCenter;
        }
        if(series.windowWidth < 1) {
            series.windowWidth = 1;
        }

        // Volume mode renders through ImageRenderer into the existing bitmap; render errors are
        // reported and a null bitmap stops here.
        if(volumeMode && volume != null) {
            Plane orientation = Plane.fromCode(volume.viewPlane);

            if(orientation != null) {
                seriesNameText.setText(orientation.label);
            }

            windowWidthText.setText(String.format(Locale.ENGLISH, " %d", series.windowWidth));
            windowCenterText.setText(String.format(Locale.ENGLISH, " %d", series.windowCenter));

            ImageRenderer renderObject = ImageRenderer.getInstance();
            try {
                sliceBitmap = renderObject.renderSlice(volume, sliceBitmap, series.windowCenter, series.windowWidth, getContext(), inverted);
            } catch (AppException exception) {
                reportError(exception);
            }

            if(sliceBitmap == null) return;

            // Reset translate & zoom - bitmap size may change
            fitImage();

            // Without a saved zoom or pan the fit from fitImage is shown.
            imageView.setImageBitmap(sliceBitmap);

            if(currentMatrixValues == null) {
                imageView.invalidate();
                return;
            }

            // All nine values are overwritten by setValues below, so the resulting image matrix
            // equals currentMatrixValues.
            Matrix existingMatrix = imageView.getMatrix();
            Matrix newMatrix = new Matrix();
            newMatrix.set(existingMatrix);

            // Restore the last zoom and translation
            newMatrix.setValues(currentMatrixValues);
            imageView.setImageMatrix(newMatrix);
            imageView.invalidate();
            return;
        }

        // Slice mode needs decoded pixels; running out of memory while reading them is reported
        // and stops the render.
        if(pixelBuffer == null) return;
        Bitmap bitmap = null;
        int[] pixels;
        try {
            pixels = pixelBuffer.copyPixels();
        } catch(OutOfMemoryError error) {
            AppException ramException = new AppException(getString(R.string.error_ram), error.getMessage(), mode);
            reportError(ramException);
            pixels = null;
        }

        if(pixels == null) return;

        // An unreadable slice shows nothing new, and the previous bitmap stays.
        if(slice.unreadable) {
            return;
        }

        int[] displayPixels;
        // Compressed slices decode their first frame and apply the slice's scale and offset; a
        // read error is reported and falls back to the buffered pixels.
        if(slice.compressed) {
            ImageDecoder decoder = new ImageDecoder(slice.pixelData);
            try {
                try {
                    displayPixels = decoder.decode()[0];
                }catch(OutOfMemoryError error) {
                    AppException ramException = new AppException(getString(R.string.error_ram), error.getMessage(), mode);
                    reportError(ramException);
                    displayPixels = null;
                }

                if(displayPixels == null) return;
                Utils.rescale(displayPixels, slice.scale, slice.offset);

            } catch (IOException exception) {
                reportMessage(exception.getMessage());
                displayPixels = pixels;
            }
        } else {
            displayPixels = pixels;
        }

        // A slice without pixel data is read by name from the archive, decoded as a picture and
        // windowed with the negated center, and the window labels are hidden.
        if(!slice.hasPixelData) {
            // Image stored as an encoded picture in the archive
            try {
                InputStream is = archiveReader.open(slice.name);

                if (is == null) return;

                // The previous bitmap is recycled before decoding, so after a failure it must not
                // be shown, which the out-of-memory branch takes care of.
                if (sliceBitmap != null) {
                    sliceBitmap.recycle();
                }

                try {
                    bitmap = DisplayUtils.decodeBitmap(is);
                    bitmap = DisplayUtils.applyWindow(bitmap,series.windowWidth.intValue(), series.windowCenter.intValue() * -1);
                } catch(OutOfMemoryError error) {
                    AppException ramException = new AppException(getString(R.string.error_ram), error.getMessage(), mode);
                    reportError(ramException);
                    // The recycled bitmap is neither kept nor shown.
                    sliceBitmap = null;
                    imageView.setImageBitmap(null);
                    return;
                } catch (AppException exception){
                    // A windowing error is reported, but the decoded picture is still used.
                    reportError(exception);
                } finally {
                    // The stream is closed whether decoding succeeded or failed.
                    is.close();
                }

                sliceBitmap = bitmap;

            } catch (IOException exception) {
                reportMessage(exception.getMessage());
            }

            windowCenterLabel.setVisibility(View.GONE);
            windowWidthLabel.setVisibility(View.GONE);
            windowWidthText.setVisibility(View.GONE);
            windowCenterText.setVisibility(View.GONE);
        } else{
            // The window is applied to displayPixels in place; the bitmap is allocated only when
            // none exists, and setPixels uses its width as stride, so displayPixels must hold at
            // least width times height values, 262144 for 512 by 512.
            try {
                Utils.applyWindow(displayPixels,series.windowCenter,series.windowWidth, inverted);

                if (sliceBitmap == null) {
                    sliceBitmap = Bitmap.createBitmap(slice.width, slice.height, Bitmap.Config.ARGB_8888);
                }

                sliceBitmap.setPixels(displayPixels,0,sliceBitmap.getWidth(),0,0,sliceBitmap.getWidth(), sliceBitmap.getHeight());

                windowWidthText.setText(String.format(Locale.ENGLISH, " %d", series.windowWidth));
                windowCenterText.setText(String.format(Locale.ENGLISH, " %d", series.windowCenter));
            } catch(OutOfMemoryError error) {
                AppException ramException = new AppException(getString(R.string.error_ram), error.getMessage(), mode);
                reportError(ramException);
                return;
            }
        }


        // The same restore of a saved zoom and pan as in volume mode.
        imageView.setImageBitmap(sliceBitmap);

        if(currentMatrixValues == null) {
            imageView.invalidate();
            return;
        }

        Matrix existingMatrix = imageView.getMatrix();
        Matrix newMatrix = new Matrix();
        newMatrix.set(existingMatrix);
        newMatrix.setValues(currentMatrixValues);
        imageView.setImageMatrix(newMatrix);
        imageView.invalidate();
    }

    /**
     * Shows or hides the measure views
     * @param visible display or not display them
     */
    public void setAnnotationsVisible(boolean visible) {
        // Volume mode attaches all measure views first, then re-adds each with the current matrix
        // when showing or removes it when hiding.
        showMeasures = visible;
        if(volumeMode) {
            attachMeasureViews(volume.getMeasureViews());
            List<BaseAnnotationView> measureViews = volume.getMeasureViews();
            for (BaseAnnotationView mv : measureViews) {
                if(mv instanceof DistanceMeasureView) {
                    DistanceMeasureView rulerView = (DistanceMeasureView)mv;
                    if(showMeasures) {
                        if(rulerView.getParent() != null) {
                            ((ViewGroup) rulerView.getParent()).removeView(rulerView);
                        }
                        rulerView.setScaleMatrix(imageView.getImageMatrix());
                        cellLayout.addView(rulerView, imageView.getLayoutParams());
                    } else {
                        cellLayout.removeView(rulerView);
                    }
                }
                // Showing requires segmentView1 to be set, and hiding requires the angle to have a
                // parent.
                if(mv instanceof AngleView) {
                    AngleView protractorView = (AngleView)mv;
                    ViewGroup parent = (ViewGroup) protractorView.getParent();
                    if(showMeasures) {
                        if(parent != null) {
                            parent.removeView(protractorView);
                        }
                        ViewGroup temp;
                        temp = (ViewGroup) protractorView.segmentView1.getParent();
                        if(temp != null) {
                            temp.removeView(protractorView.segmentView1);
                        }
                        protractorView.segmentView1.setScaleMatrix(imageView.getImageMatrix());
                        cellLayout.addView(protractorView.segmentView1,imageView.getLayoutParams());
                        if(protractorView.segmentView2 != null) {
                            temp = (ViewGroup) protractorView.segmentView2.getParent();
                            if(temp != null) {
                                temp.removeView(protractorView.segmentView2);
                            }
                            protractorView.segmentView2.setScaleMatrix(imageView.getImageMatrix());
                            cellLayout.addView(protractorView.segmentView2, imageView.getLayoutParams());
                        }
                        protractorView.setScaleMatrix(imageView.getImageMatrix());
                        cellLayout.addView(protractorView,imageView.getLayoutParams());
                    } else {
                        parent.removeView(protractorView);
                        if(protractorView.segmentView1 != null) {
                            ViewGroup temp = (ViewGroup) protractorView.segmentView1.getParent();
                            if(temp != null) {
                                temp.removeView(protractorView.segmentView1);
                            }
                        }
                        if(protractorView.segmentView2 != null) {
                            ViewGroup temp = (ViewGroup) protractorView.segmentView2.getParent();
                            if(temp != null) {
                                temp.removeView(protractorView.segmentView2);
                            }
                            cellLayout.removeView(protractorView);
                        }
                    }
                }
            }
        } else {
            // Slice mode updates the annotation views first, which removes them when hiding, then
            // handles rulers and angles.
            if(slice == null) return;
            updateAnnotationViews();
            {
                List<DistanceMeasureView> measureViews = slice.rulerViews;
                for (DistanceMeasureView mv : measureViews) {
                    if(showMeasures) {
                        if(mv.getParent() != null) {
                            ((ViewGroup) mv.getParent()).removeView(mv);
                        }
                        mv.setScaleMatrix(imageView.getImageMatrix());
                        cellLayout.addView(mv, imageView.getLayoutParams());
                    } else {
                        cellLayout.removeView(mv);
                    }
                }
            }
            {
                // Each angle is shown with its segments added before it, so the angle view lies on
                // top.
                List<AngleView> measureViews = slice.angleViews;
                for (AngleView mv : measureViews) {
                    if(showMeasures) {
                        ViewGroup parent = (ViewGroup) mv.getParent();
                        if(parent != null) {
                            parent.removeView(mv);
                        }
                        ViewGroup temp;
                        temp = (ViewGroup) mv.segmentView1.getParent();
                        if(temp != null) {
                            temp.removeView(mv.segmentView1);
                        }
                        mv.segmentView1.setScaleMatrix(imageView.getImageMatrix());
                        cellLayout.addView(mv.segmentView1,imageView.getLayoutParams());
                        if(mv.segmentView2 != null) {
                            temp = (ViewGroup) mv.segmentView2.getParent();
                            if(temp != null) {
                                temp.removeView(mv.segmentView2);
                            }
                            mv.segmentView2.setScaleMatrix(imageView.getImageMatrix());
                            cellLayout.addView(mv.segmentView2, imageView.getLayoutParams());
                        }
                        mv.setScaleMatrix(imageView.getImageMatrix());
                        cellLayout.addView(mv,imageView.getLayoutParams());
                    } else {
                        if(mv != null) {
                            ((ViewGroup) mv.getParent()).removeView(mv);
                            if(mv.segmentView1 != null) {
                                ViewGroup temp = (ViewGroup) mv.segmentView1.getParent();
                                if(temp != null) {
                                    temp.removeView(mv.segmentView1);
                                }
                            }
                            if(mv.segmentView2 != null) {
                                ViewGroup temp = (ViewGroup) mv.segmentView2.getParent();
                                if(temp != null) {
                                    temp.removeView(mv.segmentView2);
                                }
                                cellLayout.removeView(mv);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates the slice labels and loads the pixels of the current slice
     */
    public final void loadCurrentSlice() {
        // volumeMode is reset from the layout's annotationMode on every call; volume mode without
        // a volume stops here.
        if((volumeMode = layoutFragment.annotationMode) && volume == null) return;

        int stackSize;
        Integer actualSerieIndex;
        if(volumeMode) {
            stackSize = volume.sliceCount;
            actualSerieIndex = volume.currentIndex;
        } else {
            // Slice mode requires a series with its slice list.
            stackSize = series.slices.size();
            actualSerieIndex = series.currentIndex;
        }

        if(actualSerieIndex == null) {
            actualSerieIndex = 0;
        }

        if(volumeMode) {
            if(volume == null) return;
            actualSerieIndex = volume.currentIndex;
            stackSize = volume.sliceCount;
        }

        // The label is one-based, so index 0 shows "1", next to the count, for example "/120".
        sliceNumberText.setText(String.format(Locale.ENGLISH, "%d", actualSerieIndex + 1));
        sliceCountText.setText(String.format(Locale.ENGLISH, "/%d", stackSize));

        // A detached cell stops after updating the labels.
        LayoutFragment pagerParent = (LayoutFragment) getParentFragment();
        if(pagerParent == null) return;

        // Picks and, when needed, reads the current slice before the labels below read from it.
        refreshMeasureViews();

        // Volume mode re-renders through windowing with zero deltas and skips pixel decoding.
        if(volumeMode) {
            adjustWindowing(0, 0);
            return;
        }

        pagerParent.setTitleText(slice.title);
        seriesNameText.setText(slice.description);
        windowWidthText.setText(String.format(Locale.ENGLISH, " %d", slice.windowWidth));
        windowCenterText.setText(String.format(Locale.ENGLISH, " %d", slice.windowCenter));

        // A photometric interpretation ending in "[MONOCHROME1]", in any case, turns inversion on;
        // a null value keeps the previous setting.
        String photometric = slice.photometricInterpretation;
        if(photometric != null) {
            inverted = photometric.toUpperCase().endsWith("[MONOCHROME1]");
        }

        // A new buffer for each slice; when decoding fails the error is reported and the buffer
        // holds no decoded pixels.
        pixelBuffer = new PixelBuffer();

        try {
            int [] pixels= Utils.decodePixels(getContext(),slice.pixelData,slice.format, slice.width, slice.height, slice.scale, slice.offset, slice.swapped, slice.pixelStride);
            pixelBuffer.pixels = pixels;
        } catch (AppException exception) {
            reportError(exception);
        }

        // Zero deltas keep the window, fill it from the slice when unset and render the bitmap.
        adjustWindowing(0, 0);
    }

    /**
     * Positions the pending shape of the navigation fragment over this cell and adds it to the screen
     */
    public void layoutOverlay(ViewGroup.LayoutParams targetParameters) {
        // Positions the pending marker over this cell on screen and adds it to the navigation
        // layout; nothing happens without a marker, a layout root view or a view for this cell.
        LayoutFragment vpf = layoutFragment;
        MarkerView v2 = vpf.pageBinding.marker;
        if(v2 != null && vpf.rootView != null) {
            View view = getView();
            if (view != null) {
                int[] location = new int[2];
                view.getLocationOnScreen(location);

                int locationX = location[0];
                int locationY = location[1];

                // In landscape the width of the system navigation bar, when that resource exists,
                // is subtracted from x, for example 540 - 126 = 414.
                if(vpf.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    Resources resources = vpf.getResources();
                    int resourceId = resources.getIdentifier("navigation_bar_width", "dimen", "android");
                    if (resourceId > 0) {
                        int navigationWidth = resources.getDimensionPixelSize(resourceId);
                        locationX -= navigationWidth;
                    }
                }
                {
                    float xTranslate = (float) locationX;

                    float yTranslate = (float) locationY;
                    v2.offsetX = xTranslate;

                    v2.offsetY = yTranslate;

                    // The bounds are shifted by the offset on each call, so calling twice shifts
                    // them twice.
                    v2.minX = v2.minX + xTranslate;
                    v2.maxX = v2.maxX + xTranslate;
                    v2.minY = v2.minY + yTranslate;
                    v2.maxY = v2.maxY + yTranslate;

                    v2.invalidate();
                    v2.setLayoutParams(targetParameters);
                    NavigationFragment navigation = vpf.pageBinding;
                    // addView fails if the marker already has a parent, so it must have been
                    // removed before this call.
                    navigation.rootLayout.addView(navigation.marker);
                }
            }
        }
    }

    /**
     * Draws the lines where the slices of the other cells cross the displayed slice
     * @param lines
     */
    public void drawCrossLines(List<app.geometry.Plane> lines) {
        // No lines are drawn in volume mode, for slices without pixel data, or before a bitmap
        // exists.
        if(slice == null) return;
        if(lines == null) return;
        if(!slice.hasPixelData) return;
        if(getContext() == null) return;
        if(imageView == null) return;
        if(sliceBitmap == null) return;
        if(volumeMode) return;

        List<ColoredPath> paths = new ArrayList<>();

        // Unlike the volume overlay, this one is sized to the bitmap.
        if(overlayView == null) {
            overlayView = new OverlayView(getContext(),imageView.getImageMatrix(),sliceBitmap.getWidth(),sliceBitmap.getHeight());
            ViewGroup.LayoutParams originalViewParams = imageView.getLayoutParams();
            cellLayout.addView(overlayView, originalViewParams);
        }

        // Replaced before drawing so earlier lines are dropped.
        overlayView.paths = new ArrayList<>();

        Matrix imageMatrix = imageView.getImageMatrix();

        float []matrixValues = new float[9];
        imageMatrix.getValues(matrixValues);
        // The scale entries convert the 10 dp gap into bitmap units.
        float scaleWidth = matrixValues[0];
        float scaleHeight = matrixValues[4];

        for(app.geometry.Plane line : lines) {
            float width = sliceBitmap.getWidth();
            float height = sliceBitmap.getHeight();
            Resources resources = getResources();

            // The plane's direction is normalized in place, so the passed objects are changed.
            line.direction.normalize();
            Vector2 vector = line.direction;
            Vector2 spacing = line.spacing;

            // Extend the line far beyond the image bounds
            float scaleX = (vector.x * 100000.0F + line.origin.x) / spacing.x;
            float scaleY = (vector.y * 100000.0F + line.origin.y) / spacing.y;
            Coordinate startPoint = new Coordinate(scaleX,scaleY);

            scaleX = (vector.x * -100000.0F + line.origin.x) / spacing.x;
            scaleY = (vector.y * -100000.0F + line.origin.y) / spacing.y;
            Coordinate endPoint = new Coordinate(scaleX,scaleY);
            CoordinateLine destinationLine = new CoordinateLine(startPoint,endPoint);
            List<CoordinateLine> otherLines = new ArrayList<>();
            // Every other line is extended the same way; equals skips this line and any line equal
            // to it.
            for(app.geometry.Plane otherLine : lines) {
                if(line.equals(otherLine)) continue;
                otherLine.direction.normalize();
                Vector2 otherVector = otherLine.direction;
                Vector2 otherSpacing = otherLine.spacing;

                scaleX = (otherVector.x * 100000.0F + otherLine.origin.x) / otherSpacing.x;
                scaleY = (otherVector.y * 100000.0F + otherLine.origin.y) / otherSpacing.y;

                startPoint = new Coordinate(scaleX,scaleY);
                scaleX = (otherVector.x * -100000.0F + otherLine.origin.x) / otherSpacing.x;
                scaleY = (otherVector.y * -100000.0F + otherLine.origin.y) / otherSpacing.y;

                endPoint = new Coordinate(scaleX,scaleY);
                otherLines.add(new CoordinateLine(startPoint,endPoint));
            }

            // Intersections with the other lines that lie inside the image
            List<Coordinate> intersections = new ArrayList<>();
            for(int i = 0; i < otherLines.size(); i = i + 1) {
                Coordinate intersection = DisplayUtils.intersect(destinationLine,otherLines.get(i));
                if(intersection == null) {
                    continue;
                }
                if(!(intersections.contains(intersection))) {
                    if(intersection.x >= 0 && intersection.x <= width) {
                        if(intersection.y >= 0 && intersection.y <= height) {
                            intersections.add(intersection);
                        }
                    }
                }
            }

            Path path = new Path();
            path.moveTo(destinationLine.start.x,destinationLine.start.y);

            // Sorted along the line so the gaps are cut in order.
            Collections.sort(intersections,new PathComparator(line));

            // The margin is split along the direction, for example 30 px, direction (0.6, 0.8) and
            // scale 2 give 9 and 12.
            float marginWidth = DisplayUtils.dpToPx(10, resources) * line.direction.x / scaleWidth;
            float marginHeight = DisplayUtils.dpToPx(10, resources) * line.direction.y / scaleHeight;

            Float previousLoopX = null;
            Float previousLoopY = null;

            // Leave a gap around each intersection
            for(int i = 0; i < intersections.size(); i = i + 1) {
                Coordinate coordinate = intersections.get(i);

                float m2 = coordinate.x + marginWidth;
                float m3 = coordinate.y + marginHeight;
                float m4 = coordinate.x - marginWidth;
                float m5 = coordinate.y - marginHeight;

                boolean shouldDraw = true;
                if(previousLoopX != null && previousLoopY != null) {
                    float diffX = Math.abs(previousLoopX - m4);
                    float diffY = Math.abs(previousLoopY - m5);
                    if(diffX < Math.abs(marginWidth) * 2) {
                        shouldDraw = false;
                    }
                    if(diffY < Math.abs(marginHeight) * 2) {
                        shouldDraw = false;
                    }
                }
                if(shouldDraw) {
                    path.lineTo(m2,m3);
                }
                path.moveTo(m4,m5);

                previousLoopX = m4;
                previousLoopY = m5;
            }

            // Closes the path at the far end, past the last gap.
            path.lineTo(destinationLine.end.x,destinationLine.end.y);

            paths.add(new ColoredPath(line.colorRes,path));
        }

        // Paths stay in bitmap coordinates here, and the overlay gets the image matrix to map
        // them.
        overlayView.setMatrix(imageMatrix);
        overlayView.paths.addAll(paths);
        overlayView.invalidate();
    }



    /**
     * Returns the protractor view linked to the passed ruler, if it exists
     * @param ruler measure view to be linked to
     * @return the link or null
     */
    public AngleView findAngleView(DistanceMeasureView ruler) {
        // Returns the first angle with the ruler as either segment; an angle with a missing
        // segment met before a match ends the search with null.
        if(volumeMode) {
            List<BaseAnnotationView> measureViews = volume.getMeasureViews();
            for (BaseAnnotationView view : measureViews) {
                if(!(view instanceof AngleView)) {
                    continue;
                }
                AngleView protractorView = (AngleView) view;
                if(protractorView.segmentView1 == null) return null;
                if(protractorView.segmentView2 == null) return null;
                if(
                        protractorView.segmentView1.equals(ruler) ||
                                protractorView.segmentView2.equals(ruler)) {
                    return protractorView;

                }
            }
            return null;
        } else {
            // The slice list is searched the same way; an empty or null list gives null.
            List<AngleView> views = slice.angleViews;
            if(views == null || views.isEmpty()) return null;
            for (AngleView view : slice.angleViews) {
                if(view.segmentView1 == null) return null;
                if(view.segmentView2 == null) return null;
                if(
                        view.segmentView1.equals(ruler) ||
                                view.segmentView2.equals(ruler)) {
                    return view;
                }
            }
            return null;
        }
    }

    /**
     * Remove all measure views of the slice from the cell container
     */
    public void clearViews() {
        // Views are only detached from the layout; the slice's lists keep them.
        if(slice == null) return;

        List<DistanceMeasureView> rulerViews = slice.rulerViews;
        if(rulerViews != null) {
            for (DistanceMeasureView localRuler : rulerViews) {
                if(slice.rulerViews.contains(localRuler)) {
                    cellLayout.removeView(localRuler);

                }
            }
        }

        List<AngleView> protractorViews = slice.angleViews;
        if(protractorViews != null) {
            for (AngleView localProtractor : protractorViews) {
                if(slice.angleViews.contains(localProtractor)) {
                    cellLayout.removeView(localProtractor.segmentView1);
                    cellLayout.removeView(localProtractor.segmentView2);
                    cellLayout.removeView(localProtractor);

                }
            }
        }
    }

    /**
     * Multi serie menu icon has served its purpose, hide it
     */
    public void hideBadge() {
        // Stops applySettings from showing the icon again.
        layerIconEnabled = false;
        if(layerIcon.getVisibility() == View.VISIBLE) {
            layerIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);
        // Keeps this instance and its fields across configuration changes, which the saved-state
        // branch of onCreateView relies on.
        setRetainInstance(true);
    }

    /**
     * Removes the measure views, loads the current slice if needed and adds its measure views again
     */
    public void refreshMeasureViews() {
        // Volume mode only detaches the volume's measure views; it neither picks a slice nor
        // re-adds views.
        if(volumeMode) {
            // Remove old views
            List<BaseAnnotationView> measureViews = volume.getMeasureViews();
            for (BaseAnnotationView view : measureViews) {
                cellLayout.removeView(view);
            }
            return;
        }
        // The previous slice's views are detached before the current slice is picked.
        if(slice != null) {
            {
                List<DistanceMeasureView> rulerViews = slice.rulerViews;
                for (DistanceMeasureView mv : rulerViews) {
                    cellLayout.removeView(mv);
                }
            }

            {
                List<AngleView> protractorViews = slice.angleViews;
                for (AngleView mv : protractorViews) {
                    if(mv.segmentView1 != null) {
                        cellLayout.removeView(mv.segmentView1);
                    }
                    if(mv.segmentView2 != null) {
                        cellLayout.removeView(mv.segmentView2);
                    }
                    cellLayout.removeView(mv);
                }
            }
        }

        if(series == null) return;

        // Without an index the middle slice is chosen, one below center, for example 9 slices give
        // 3, 2 give 0 and 1 gives 0.
        if(series.currentIndex == null) {
            series.currentIndex = series.slices.size()/2;

            if(series.currentIndex != 0) {
                series.currentIndex -= 1;
            }
        }

        slice = series.slices.get(series.currentIndex);
        slice.color = colorValue;

        // A slice without pixel data is read from its archive on first visit; once stored back
        // with data, later visits skip this.
        if(slice.pixelData == null) {
            try {
                Slice loaded = series.slices.get(series.currentIndex);

                // Use the next slice when the current one is missing
                if (loaded == null) {
                    if (series.currentIndex + 1 < series.slices.size()) {
                        series.currentIndex++;
                        loaded = series.slices.get(series.currentIndex);
                    }
                }
                try {
                    // A reader is opened on every load. If opening fails, archiveReader keeps its
                    // previous value and nothing is read.
                    archiveReader = new ArchiveReader(slice.zipPath);
                } catch(IOException exception) {
                    reportMessage(exception.getMessage());
                    return;
                }

                if(loaded == null) {
                    return;
                }

                // The slice is read by name; a missing entry stops loading without an error.
                InputStream is = archiveReader.open(loaded.name);
                if (is == null) {
                    return;
                }

                {
                    try {
                        // Read errors are reported, and the slice is still stored and made
                        // current.
                        Utils.readSlice(getContext(), loaded, is);
                    } catch (AppException exception) {
                        reportError(exception);
                    }

                    loaded.color = colorValue;
                    series.slices.set(series.currentIndex, loaded);
                    slice = loaded;
                }

                is.close();
            } catch(IOException exception) {
                reportMessage(exception.getMessage());
            }
        }

        // Requires showMeasures to be set; rulers then angles are re-added with the current
        // matrix, then the annotation views are updated.
        if(showMeasures) {
            {
                List<DistanceMeasureView> rulerViews = slice.rulerViews;
                for (DistanceMeasureView mv : rulerViews) {
                    ViewGroup parent = (ViewGroup) mv.getParent();
                    if(parent != null) {
                        parent.removeView(mv);
                    }
                    mv.setScaleMatrix(imageView.getImageMatrix());
                    cellLayout.addView(mv, imageView.getLayoutParams());
                }
            }
            List<AngleView> protractorViews = slice.angleViews;
            for (AngleView mv : protractorViews) {
                ViewGroup parent = (ViewGroup) mv.getParent();
                if(parent != null) {
                    parent.removeView(mv);
                }
                ViewGroup temp;
                temp = (ViewGroup) mv.segmentView1.getParent();
                if(temp != null) {
                    temp.removeView(mv.segmentView1);
                }
                mv.segmentView1.setScaleMatrix(imageView.getImageMatrix());
                cellLayout.addView(mv.segmentView1,imageView.getLayoutParams());
                if(mv.segmentView2 != null) {
                    temp = (ViewGroup) mv.segmentView2.getParent();
                    if(temp != null) {
                        temp.removeView(mv.segmentView2);
                    }
                    mv.segmentView2.setScaleMatrix(imageView.getImageMatrix());
                    cellLayout.addView(mv.segmentView2, imageView.getLayoutParams());
                }
                mv.setScaleMatrix(imageView.getImageMatrix());
                cellLayout.addView(mv,imageView.getLayoutParams());
            }
            updateAnnotationViews();
        }
    }

    /**
     * Changes the window width and center according to a gesture distance and redraws the image
     *
     * @param directionX the horizontal distance, changing the window width
     * @param directionY the vertical distance, changing the window center
     */
    public void adjustWindowing(float directionX,float directionY) {
        // The adjustment speed depends on the screen size

        float localWidthDirection;
        float localHeightDirection;

        // Fine steps when the series is not in coarse mode, coarse steps otherwise or without a
        // series.
        if(series != null && !series.coarseAdjust) {
            localWidthDirection = 0.002f;
            localHeightDirection = 0.02f;
        } else {
            localWidthDirection = 0.08f;
            localHeightDirection = 0.04f;
        }

        // Deltas scale with the view size, for example a 1000 px view and 50 px of movement give 1
        // in fine and 40 in coarse mode for the width, and 10 or 20 for the center.
        float deltaX = directionX * localWidthDirection * imageView.getWidth() / 100.0f;
        float deltaY = directionY * localHeightDirection * imageView.getHeight() / 100.0f;
        // Slice mode needs decoded pixels; an out-of-memory error during the check is reported and
        // windowing goes on.
        if(!volumeMode && pixelBuffer == null) return;
        if(!volumeMode) {
            try {
                if (pixelBuffer.copyPixels() == null) return;
            } catch (OutOfMemoryError error) {
                AppException ramException = new AppException(getString(R.string.error_ram), error.getMessage(), AppException.DisplayMode.SHOW_PRODUCTION);
                reportError(ramException);
            }

            // A missing series window takes the slice's stored values.
            if (series.windowCenter == null) {
                series.windowCenter = slice.windowCenter;
            }

            if (series.windowWidth == null) {
                series.windowWidth = slice.windowWidth;
            }
        } else {
            // In volume mode a zero window counts as unset and takes the series defaults; both
            // values must be non-null here.
            if (series.windowCenter.intValue() == 0) {
                series.windowCenter = series.defaultWindowCenter;
            }

            if (series.windowWidth.intValue() == 0) {
                series.windowWidth = series.defaultWindowWidth;
            }
        }

        // Positive movement lowers both, for example width 400 and center 40 with deltas 10 and 5
        // give 390 and 35, after rounding.
        Integer windowCenter = Math.round(series.windowCenter.intValue() - deltaY);
        updateWindowLevel(Math.round(series.windowWidth.intValue() - deltaX), windowCenter);

    }

    /**
     * Rulers and angles take the matrix; segment views are updated only when both exist.
     */
    public final void applyMatrix(List<BaseAnnotationView> measureViews, Matrix matrix) {
        for (BaseAnnotationView mv : measureViews) {
            if(mv instanceof DistanceMeasureView) {
                DistanceMeasureView rulerView = (DistanceMeasureView)mv;
                rulerView.setScaleMatrix(matrix);
            }
            if(mv instanceof AngleView) {
                AngleView protractorView = (AngleView)mv;
                if(protractorView.segmentView1 != null && protractorView.segmentView2 != null) {
                    protractorView.segmentView1.setScaleMatrix(matrix);
                    protractorView.segmentView2.setScaleMatrix(matrix);
                }
                protractorView.setScaleMatrix(matrix);
            }
        }
    }

    /**
     * Adds the measure views to the cell and sets their touch handlers
     * @param measureViews
     */
    public final void attachMeasureViews(List<BaseAnnotationView> measureViews) {
        // Each view is detached from any parent and re-added with the current matrix; rulers and
        // segment views get a fresh TouchHandler, the angle view itself none, and segmentView1
        // must be set.
        if(measureViews == null) return;
        for (BaseAnnotationView mv : measureViews) {
            if(mv instanceof DistanceMeasureView) {

                DistanceMeasureView rulerView = (DistanceMeasureView)mv;
                ViewGroup parent = (ViewGroup) rulerView.getParent();
                if(parent != null) {
                    parent.removeView(rulerView);
                }
                rulerView.setScaleMatrix(imageView.getImageMatrix());
                cellLayout.addView(rulerView, imageView.getLayoutParams());
                rulerView.setOnTouchListener(null);
                rulerView.setOnTouchListener(new TouchHandler(CellFragment.this, rulerView));

            }
            if(mv instanceof AngleView) {

                AngleView protractorView = (AngleView)mv;
                ViewGroup parent = (ViewGroup) protractorView.getParent();
                if(parent != null) {
                    parent.removeView(protractorView);
                }

                ViewGroup temp = (ViewGroup) protractorView.segmentView1.getParent();
                if(temp != null) {
                    temp.removeView(protractorView.segmentView1);
                }
                protractorView.segmentView1.setScaleMatrix(imageView.getImageMatrix());
                cellLayout.addView(protractorView.segmentView1,imageView.getLayoutParams());
                protractorView.segmentView1.setOnTouchListener(null);
                protractorView.segmentView1.setOnTouchListener(new TouchHandler(CellFragment.this, protractorView.segmentView1));

                if(protractorView.segmentView2 != null) {
                    temp = (ViewGroup) protractorView.segmentView2.getParent();
                    if(temp != null) {
                        temp.removeView(protractorView.segmentView2);
                    }
                    protractorView.segmentView2.setScaleMatrix(imageView.getImageMatrix());
                    cellLayout.addView(protractorView.segmentView2, imageView.getLayoutParams());
                    protractorView.segmentView2.setOnTouchListener(null);
                    protractorView.segmentView2.setOnTouchListener(new TouchHandler(CellFragment.this, protractorView.segmentView2));
                }
                protractorView.setScaleMatrix(imageView.getImageMatrix());
                cellLayout.addView(protractorView,imageView.getLayoutParams());

            }
        }
    }

    /**
     * Detaches every cached view and replaces the map, so updateAnnotationViews creates new views
     * next time.
     */
    public void clearAnnotationViews() {
        // Remove old widgets
        for(BaseAnnotationView annotationView : annotationViews.values()) {
            ViewGroup parent = (ViewGroup) annotationView.getParent();
            if(parent != null) {
                parent.removeView(annotationView);
            }
        }

        annotationViews = new HashMap<>();
    }

    /**
     * Steps of drawing an angle: start and end of the first segment, then of the second;
     * SEG1_START is the reset value.
     */
    public enum SegmentState {
        SEG1_START,
        SEG1_END,
        SEG2_START,
        SEG2_END;
    }

}
