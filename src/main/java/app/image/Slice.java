/*
 * Describes one image of a series. It holds identification, pixel geometry (size, spacing, origin
 * and a pair of direction vectors), encoding fields used while decoding, and attached ruler and
 * angle measurements. Series fills the pixel and encoding fields through readSlice, decodes them,
 * then calls reset to release them. pointAt maps a pixel's column and row to a 3D position from
 * the origin, directions and spacing.
 */
package app.image;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.geometry.Segment;
import app.geometry.Vector2;
import app.geometry.Vector3;
import app.measure.AngleView;
import app.measure.DistanceMeasureView;

/**
 * one image of a series
 */
public class Slice implements Serializable {
    public int width;
    public int height;
    public boolean reversed;
    public boolean visible;
    public boolean locked;
    public String keyword;
    public String note;
    public int index;
    /**
     * Position is the sort key PositionComparator reads from a series' first slice.
     */
    public int position;
    public int format;
    public int extent;
    public int offset;
    /**
     * Defaults to 1 so that, when no scale has been read, scale * raw + offset leaves values
     * unchanged; reset restores it.
     */
    public int scale = 1;
    public int bias;
    public int shift;
    public int channels;
    public int sliceCount;
    public int pixelStride;
    public byte[] pixelData;
    public Vector2 pixelSpacing;
    public Vector3 origin;
    /**
     * from is the direction along a row, stepped by column, and to is the direction stepped by
     * row; pointAt relies on this pairing.
     */
    public Segment segment;
    public String name;
    public String seriesId;
    public String studyId;
    public String folder;
    public String filePath;
    public String zipPath;
    public String tag;
    public String label;
    public boolean swapped;
    public boolean compressed;
    public Integer sliceId;
    public Integer groupId;
    public String cacheKey;
    public String sourceId;
    public Date date;
    public int windowCenter, windowWidth, layerIndex;
    public Integer color;
    public String photometricInterpretation, title, description, modality;
    public boolean hasPixelData, unreadable;
    /**
     * Both lists start empty, except in the measurement constructor, which takes the caller's
     * lists.
     */
    public List<DistanceMeasureView> rulerViews = new ArrayList();
    public List<AngleView> angleViews = new ArrayList();

    /**
     * Sets identity and geometry; the encoding fields keep their defaults until the slice is read.
     */
    public Slice(String name, int index, String studyId, String seriesId, int position,
                 Segment segment, Vector3 start, Vector2 spacing, int width, int height,
                 boolean reversed, String keyword, String note, Integer groupId, String tagName,
                 String filePath, String folder, String sourceId) {
        this.name = name;
        this.index = index;
        this.studyId = studyId;
        this.seriesId = seriesId;
        this.position = position;
        this.segment = segment;
        this.origin = start;
        this.pixelSpacing = spacing;
        this.reversed = reversed;
        this.width = width;
        this.height = height;
        this.keyword = keyword;
        this.note = note;
        this.groupId = groupId;
        this.tag = tagName;
        this.filePath = filePath;
        this.folder = folder;
        this.sourceId = sourceId;
    }

    /**
     * Builds a slice carrying only spacing, size and the given measurement lists.
     */
    public Slice(Vector2 vector2D, int w, int h, List<AngleView> listAngle, List<DistanceMeasureView> listMeas) {
        this.pixelSpacing = vector2D;
        this.width = w;
        this.height = h;
        this.angleViews = listAngle;
        this.rulerViews = listMeas;
    }

    /**
     * Builds an otherwise empty slice with only the locked flag set.
     */
    public Slice(boolean status) {
        this.locked = status;
    }

    /**
     * Drops the raw pixel bytes and the decoding settings so memory is released after Series
     * copies the pixels; the width, height and geometry are kept.
     */
    public void reset() {
        this.pixelData = null;
        this.folder = null;
        this.cacheKey = null;
        this.scale = 1;
        this.offset = 0;
        this.shift = 0;
        this.bias = 0;
        this.format = 0;
        this.sourceId = null;
        this.swapped = false;
    }

    /**
     * Returns the unit vector from one point to another. For example, from (0,0,0) to (3,0,4) has
     * length 5 and gives (0.6, 0, 0.8); identical points give NaN components.
     */
    public Vector3 normalizedDirection(Vector3 from, Vector3 to) {
        float dx = to.x - from.x;
        float dy = to.y - from.y;
        float dz = to.z - from.z;
        double magnitude = Double.valueOf(Math.sqrt((double) ((dx * dx) + (dy * dy) + (dz * dz)))).floatValue();
        double scale = 1.0d / magnitude;
        double nx = (double) dx;
        Double normX = Double.valueOf(nx * scale);
        double ny = (double) dy;
        Double normY = Double.valueOf(ny * scale);
        double nz = (double) dz;
        Double normZ = Double.valueOf(nz * scale);
        return new Vector3(normX.floatValue(), normY.floatValue(), normZ.floatValue());
    }

    /**
     * The position is origin + col × spacing.x × from + row × spacing.y × to. With origin
     * (10,20,30), from (1,0,0), to (0,1,0) and spacing (0.5, 0.8), column 4 and row 10 give (12,
     * 28, 30). segment, pixelSpacing and origin must all be set.
     */
    public Vector3 pointAt(int col, int row) {
        float dx = (this.segment.to.x * row * this.pixelSpacing.y) + (this.segment.from.x * col * this.pixelSpacing.x + this.origin.x);
        float dy = (this.segment.to.y * row * this.pixelSpacing.y) + (this.segment.from.y * col * this.pixelSpacing.x + this.origin.y);
        float dz = (this.segment.to.z * row * this.pixelSpacing.y) + (this.segment.from.z * col * this.pixelSpacing.x + this.origin.z);
        return new Vector3(dx, dy, dz);
    }
}
