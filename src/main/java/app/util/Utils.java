/*
 * Holds static helpers for two screens. For the viewer, readSeries builds Series from study
 * archives by reading each entry's DICOM header into a Slice. createPreviews later re-reads each
 * series' first slice in full and turns its samples into a windowed grey bitmap through
 * decodePixels or rescale, then applyWindow. crossReferenceLines projects other slices' planes
 * onto the shown one. For the home screen, the class reads studies, albums and servers from
 * SQLite, sorts adapter lists, and handles preview files, addresses, deletion and menus. The Slice
 * fields that read fills are the shared state the pixel and geometry methods consume.
 */
package app.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.ixrivan.imaiosdicomviewer.R;
import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.DicomInputStream;
import com.pixelmed.dicom.OtherByteAttributeMultipleCompressedFrames;
import com.pixelmed.dicom.OtherWordAttribute;
import com.pixelmed.dicom.TagFromName;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.album.list.Album;
import app.album.list.AlbumAdapter;
import app.album.list.AlbumDateComparator;
import app.album.list.AlbumNameComparator;
import app.album.list.AlbumOrderComparator;
import app.geometry.Point2D;
import app.geometry.Segment;
import app.geometry.Vector2;
import app.geometry.Vector3;
import app.image.ImageHolder;
import app.image.Series;
import app.image.Slice;
import app.json.SortOrder;
import app.layout.ElementColor;
import app.layout.LayoutType;
import app.model.shape.ImageDecoder;
import app.pacs.query.Server;
import app.pacs.query.ServerListAdapter;
import app.pacs.query.SortOrderComparator;
import app.screen.DateDescendingComparator;
import app.screen.ModalityComparator;
import app.screen.PositionComparator;
import app.screen.ReverseKeyComparator;
import app.screen.StudyAdapter;
import app.screen.StudyItem;
import app.sort.EncodedNameComparator;
import app.viewer.SeriesInfo;

/**
 * The app's own static helpers.
 */
public class Utils {

    // ---- viewer: DICOM parsing, pixels, series, geometry ----

    /**
     * Builds the series of a study: each entry is an archive of DICOM files, read entry by entry
     * (headers only), ordered by EncodedNameComparator and split by Series Instance UID. An
     * archive without entries gives no series.
     */
    public static List<Series> readSeries(Context context, List<SeriesInfo> entries, String studyUid, boolean sorted) throws AppException {
        // The series of all archives go into one list, in archive order and, within an archive, in
        // group order.
        List<Series> seriesList = new ArrayList<>();
        for (SeriesInfo info : entries) {
            List<Slice> slices = new ArrayList<>();
            // Each archive is opened and closed within its own iteration.
            try (ZipFile archive = new ZipFile(info.seriesPath)) {
                for (ZipEntry entry : Collections.list(archive.entries())) {
                    if (entry.isDirectory()) continue;
                    // Both slices.size() arguments are the number of entries read so far, which is
                    // the entry's place in archive order before sorting.
                    Slice slice = new Slice(entry.getName(), slices.size(), studyUid, null, slices.size(), null, null, null,
                            0, 0, false, null, null, null, null, info.seriesPath, null, null);
                    slice.zipPath = info.seriesPath;
                    try (InputStream stream = archive.getInputStream(entry)) {
                        // Stopping at PixelData reads only the header fields, so no pixel bytes
                        // are held yet.
                        read(context, slice, stream, TagFromName.PixelData);
                    }
                    slices.add(slice);
                }
            } catch (IOException e) {
                // One unreadable archive aborts the whole call and drops any series already built.
                throw new AppException(context.getString(R.string.error_zip), e.getMessage(), AppException.DisplayMode.SHOW_PRODUCTION);
            }
            // Sorting happens before grouping, so each group keeps the sorted order.
            Collections.sort(slices, new EncodedNameComparator());
            // LinkedHashMap keeps the groups in the order their first sorted slice appears.
            // Entries without a Series Instance UID, such as non-DICOM pictures, share the null
            // key.
            Map<String, List<Slice>> bySeries = new LinkedHashMap<>();
            for (Slice slice : slices) {
                if (!bySeries.containsKey(slice.seriesId)) bySeries.put(slice.seriesId, new ArrayList<>());
                bySeries.get(slice.seriesId).add(slice);
            }
            // Every group becomes its own Series with the archive's description.
            for (List<Slice> seriesSlices : bySeries.values())
                seriesList.add(new Series(seriesSlices, info.description, new ArrayList<>(), sorted));
        }
        return seriesList;
    }

    /**
     * One preview per series: its first slice, parsed in place, at its own window (an encoded
     * picture as it is). The first four take the colours of the cells they start in.
     */
    public static List<ImageHolder> createPreviews(Context context, List<Series> seriesList) throws AppException {
        List<ImageHolder> previews = new ArrayList<>();
        for (int i = 0; i < seriesList.size(); i++) {
            Series series = seriesList.get(i);
            // Every series from readSeries has at least one slice, since a group is created only
            // when a slice is added to it.
            Slice slice = series.slices.get(0);
            Bitmap bitmap;
            try (ZipFile archive = new ZipFile(slice.zipPath)) {
                // A full parse with no stop tag, which loads the pixel data and rewrites the
                // header fields read earlier.
                readSlice(context, slice, archive.getInputStream(archive.getEntry(slice.name)));
                if (slice.hasPixelData) {
                    int[] pixels;
                    // The compressed path decodes only the first frame and then rescales it;
                    // decodePixels applies slope and intercept itself.
                    if (slice.compressed) {
                        pixels = new ImageDecoder(slice.pixelData).decode()[0];
                        rescale(pixels, slice.scale, slice.offset);
                    } else {
                        pixels = decodePixels(context, slice.pixelData, slice.format, slice.width, slice.height, slice.scale, slice.offset, slice.swapped, slice.pixelStride);
                    }
                    // Relies on read's bracketed photometric interpretation: "[MONOCHROME1]"
                    // inverts the greys.
                    applyWindow(pixels, slice.windowCenter, slice.windowWidth, slice.photometricInterpretation.endsWith("[MONOCHROME1]"));
                    bitmap = Bitmap.createBitmap(pixels, slice.width, slice.height, Bitmap.Config.ARGB_8888);
                } else {
                    // An entry without the DICOM marker is decoded as a picture from a second
                    // stream over the same entry, because the marker check has already read part
                    // of the first one.
                    bitmap = BitmapFactory.decodeStream(archive.getInputStream(archive.getEntry(slice.name)));
                }
            } catch (IOException e) {
                throw new AppException(context.getString(R.string.error_zip), e.getMessage(), AppException.DisplayMode.SHOW_PRODUCTION);
            }
            // Indexes 0 to 3 give blue, yellow, green and red; later series get NONE.
            ElementColor color = i < 4 ? new ElementColor[]{ElementColor.BLUE, ElementColor.YELLOW, ElementColor.GREEN, ElementColor.RED}[i] : ElementColor.NONE;
            previews.add(new ImageHolder(bitmap, i, series.name, color, series.slices.size(), false));
        }
        return previews;
    }

    /**
     * Whether cross-reference lines can be drawn: at least two series placed in space (position
     * and orientation known).
     */
    public static boolean canCrossReference(List<Series> seriesList) {
        // For example, three series where only one first slice has both origin and orientation
        // give a count of 1, so the result is false.
        int placed = 0;
        for (Series series : seriesList)
            if (!series.slices.isEmpty() && series.slices.get(0).segment != null && series.slices.get(0).origin != null)
                placed++;
        return placed > 1;
    }

    /**
     * Parses one DICOM object (a zip entry's bytes) into the slice.
     */
    public static void readSlice(Context context, Slice slice, byte[] bytes) throws AppException {
        // Wraps the bytes in a stream and runs the full parse.
        readSlice(context, slice, new ByteArrayInputStream(bytes));
    }

    /**
     * Parses one DICOM object into the slice, pixel data included: compressed frames are kept as
     * they are (JPEG lossless, for ImageDecoder), other pixel data as little-endian samples of
     * pixelStride bytes. An entry that is no DICOM file is an encoded picture: hasPixelData false.
     */
    public static void readSlice(Context context, Slice slice, InputStream stream) throws AppException {
        read(context, slice, stream, null);
    }

    private static void read(Context context, Slice slice, InputStream stream, AttributeTag stopTag) throws AppException {
        try {
            // The buffer lets the 132 peeked bytes be pushed back with reset, so DicomInputStream
            // sees the file from its first byte.
            BufferedInputStream in = new BufferedInputStream(stream);
            byte[] preamble = new byte[132];
            in.mark(preamble.length);
            int length = in.read(preamble);
            in.reset();
            // DICOM Part 10 files start with a 128-byte preamble followed by "DICM". A shorter
            // read, or a missing marker, marks the entry as a picture.
            slice.hasPixelData = length == preamble.length && new String(preamble, 128, 4, StandardCharsets.US_ASCII).equals("DICM");
            // A picture leaves all the other slice fields as they were.
            if (!slice.hasPixelData) return;
            AttributeList list = new AttributeList();
            // Keeps compressed frames in their encoded form instead of decoding them here.
            list.setDecompressPixelData(false);
            list.read(new DicomInputStream(in), stopTag);
            slice.width = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Columns, 0);
            slice.height = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Rows, 0);
            int bitsAllocated = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.BitsAllocated, 16);
            slice.format = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.BitsStored, bitsAllocated);
            // Bytes per sample come from Bits Allocated: 16 gives 2 and 8 gives 1, and anything
            // below 8 bits still gives 1.
            slice.pixelStride = Math.max(1, bitsAllocated / 8);
            // swapped records whether samples are signed (Pixel Representation 1); createPreviews
            // passes it to decodePixels as the signed flag.
            slice.swapped = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.PixelRepresentation, 0) == 1;
            slice.channels = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.SamplesPerPixel, 1);
            // Slope and intercept are rounded to integers. For example, slope 1.0 and intercept
            // -1024 stay exact, while slope 0.5 becomes 1.
            slice.scale = (int) Math.round(Attribute.getSingleDoubleValueOrDefault(list, TagFromName.RescaleSlope, 1));
            slice.offset = (int) Math.round(Attribute.getSingleDoubleValueOrDefault(list, TagFromName.RescaleIntercept, 0));
            // Without a window in the file, the whole range of the stored bits is shown.
            int range = slice.scale << slice.format;
            // For example, 12 stored bits with slope 1 and intercept -1024 give range = 1 << 12 =
            // 4096. An unsigned image then defaults to centre -1024 + 2048 = 1024 and width 4096,
            // while a signed one centres on the intercept.
            slice.windowCenter = (int) Math.round(Attribute.getSingleDoubleValueOrDefault(list, TagFromName.WindowCenter,
                    slice.offset + (slice.swapped ? 0 : range / 2)));
            slice.windowWidth = (int) Math.round(Attribute.getSingleDoubleValueOrDefault(list, TagFromName.WindowWidth, range));
            // Bracketed as in an attribute dump, which is the form the viewer tests for MONOCHROME1.
            slice.photometricInterpretation = "[" + Attribute.getSingleStringValueOrEmptyString(list, TagFromName.PhotometricInterpretation) + "]";
            // Null when absent; readSeries groups slices by this value.
            slice.seriesId = Attribute.getSingleStringValueOrNull(list, TagFromName.SeriesInstanceUID);
            slice.title = Attribute.getSingleStringValueOrNull(list, TagFromName.StudyDescription);
            slice.description = Attribute.getSingleStringValueOrNull(list, TagFromName.SeriesDescription);
            slice.modality = Attribute.getSingleStringValueOrNull(list, TagFromName.Modality);
            slice.layerIndex = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.SeriesNumber, 0);
            double[] spacing = Attribute.getDoubleValues(list, TagFromName.PixelSpacing);
            // DICOM stores row spacing first and column spacing second, so the Vector2 takes the
            // second value first. Fewer than two values give null.
            slice.pixelSpacing = spacing == null || spacing.length < 2 ? null : new Vector2((float) spacing[1], (float) spacing[0]);
            double[] position = Attribute.getDoubleValues(list, TagFromName.ImagePositionPatient);
            slice.origin = position == null || position.length < 3 ? null : new Vector3((float) position[0], (float) position[1], (float) position[2]);
            double[] axes = Attribute.getDoubleValues(list, TagFromName.ImageOrientationPatient);
            // The first three direction cosines are the row direction and the last three the
            // column direction; crossReferenceLines reads them as segment.from and segment.to.
            slice.segment = axes == null || axes.length < 6 ? null : new Segment(
                    new Vector3((float) axes[0], (float) axes[1], (float) axes[2]), new Vector3((float) axes[3], (float) axes[4], (float) axes[5]));
            Attribute pixels = list.getPixelData();
            // When parsing stopped at PixelData there is nothing here, and the method ends before
            // the pixel fields are touched.
            if (pixels == null) return;
            slice.compressed = pixels instanceof OtherByteAttributeMultipleCompressedFrames;
            if (slice.compressed) {
                // Only the first frame of a multi-frame compressed image is kept.
                slice.pixelData = ((OtherByteAttributeMultipleCompressedFrames) pixels).getFrames()[0];
            } else if (pixels instanceof OtherWordAttribute) {
                short[] words = pixels.getShortValues();
                slice.pixelData = new byte[words.length * 2];
                // Words are written back as little-endian bytes, so 0x0102 becomes 0x02, 0x01, the
                // order decodePixels reads with a stride of 2.
                ByteBuffer.wrap(slice.pixelData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(words);
            } else {
                slice.pixelData = pixels.getByteValues();
            }
            slice.unreadable = false;
        } catch (IOException | DicomException e) {
            // The slice is marked unreadable before the failure is rethrown with the zip error
            // text.
            slice.unreadable = true;
            throw new AppException(context.getString(R.string.error_zip), e.getMessage(), AppException.DisplayMode.SHOW_PRODUCTION);
        }
    }

    /**
     * Raw pixel bytes (little-endian samples of pixelStride bytes, bitsStored of them used) to
     * rescaled values, width x height of them; bytes missing at the end (compressed data) give 0.
     */
    public static int[] decodePixels(Context context, byte[] data, int bitsStored, int width, int height, int slope, int intercept, boolean signed, int pixelStride) throws AppException {
        // Missing data is reported as an internal error shown to the user.
        if (data == null)
            throw new AppException(context.getString(R.string.error_internal), AppException.DisplayMode.SHOW_PRODUCTION);
        int stride = Math.max(1, pixelStride);
        int[] pixels = new int[width * height];
        // Only the whole samples present in data are read; the rest of the array stays 0, without
        // the intercept added.
        int count = Math.min(pixels.length, data.length / stride);
        for (int i = 0; i < count; i++) {
            int value = 0;
            // Assembles little-endian samples, e.g. bytes 0x34, 0x12 with stride 2 give 0x1234.
            for (int b = 0; b < stride; b++)
                value |= (data[i * stride + b] & 0xFF) << (8 * b);
            if (bitsStored > 0 && bitsStored < 32) {
                // Keeps only the stored bits. With signed samples, a set top bit is sign-extended:
                // 12 bits and 0xFFF give 4095 - 4096 = -1. A bitsStored of 0, or of 32 or more,
                // skips this step.
                value &= (1 << bitsStored) - 1;
                if (signed && (value >> (bitsStored - 1)) != 0)
                    value -= 1 << bitsStored;
            }
            // For example, raw -1 with slope 1 and intercept -1024 gives -1025.
            pixels[i] = value * slope + intercept;
        }
        return pixels;
    }

    /** Rescales decoded values in place. */
    public static void rescale(int[] pixels, int slope, int intercept) {
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = pixels[i] * slope + intercept;
    }

    /**
     * Window/level (DICOM linear function) in place: each value becomes an opaque grey ARGB
     * colour, black to white, or white to black when inverted (MONOCHROME1).
     */
    public static void applyWindow(int[] pixels, int windowCenter, int windowWidth, boolean inverted) {
        // The divisor is width - 1, as in the DICOM linear function, and is kept at least 1.
        float width = Math.max(1, windowWidth - 1);
        for (int i = 0; i < pixels.length; i++) {
            // For example, with centre 40 and width 400, value 40 gives (0.5/399 + 0.5)·255 ≈ 128,
            // value -160 gives 0, and value 240 is clamped to 255.
            int grey = Math.round(Math.max(0, Math.min(255, ((pixels[i] - (windowCenter - 0.5f)) / width + 0.5f) * 255)));
            if (inverted) grey = 255 - grey;
            // The same grey goes into red, green and blue with full alpha; the shifts bind tighter
            // than the ors.
            pixels[i] = 0xFF000000 | grey << 16 | grey << 8 | grey;
        }
    }

    /**
     * The lines where the planes of the other visible slices cut the plane of the shown slice, in
     * mm on that plane (origin, unit direction), with the shown slice's pixel spacing
     * and the other slice's colour. Parallel planes and slices without position give none.
     */
    public static List<app.geometry.Plane> crossReferenceLines(Slice slice, LayoutType layout, List<Slice> slices) {
        List<app.geometry.Plane> lines = new ArrayList<>();
        // A single-cell layout has nothing to cross. A shown slice lacking orientation, position
        // or spacing also gives an empty list.
        if (layout == LayoutType.LAYOUT_ONE || slice == null || slice.segment == null || slice.origin == null || slice.pixelSpacing == null)
            return lines;
        Vector3 row = slice.segment.from;
        Vector3 column = slice.segment.to;
        // The cross product of the row and column directions is the shown plane's normal.
        Vector3 normal = row.cross(column);
        for (Slice other : slices) {
            if (other.segment == null || other.origin == null) continue;
            Vector3 otherNormal = other.segment.from.cross(other.segment.to);
            // a and b are the other plane's normal measured along the shown plane's row and
            // column.
            float a = dot(otherNormal, row);
            float b = dot(otherNormal, column);
            // A near-zero sum means the other normal lies almost along the shown normal, so the
            // planes are parallel; the shown slice itself, if listed, is skipped here.
            if (a * a + b * b < 1e-6f) continue;
            // The point of the shown plane nearest its origin that lies on the other plane.
            float t = (dot(otherNormal, other.origin) - dot(otherNormal, slice.origin)) / (a * a + b * b);
            // The cut runs along the cross product of both normals; in the example, (0,0,1) ×
            // (1,0,0) = (0,1,0), a vertical line through (10, 0) mm.
            Vector3 direction = normal.cross(otherNormal);
            // A slice without a colour gets -1.
            lines.add(new app.geometry.Plane(new Point2D(new float[] {t * a, t * b, 0}),
                    new Vector2(dot(direction, row), dot(direction, column)), other.color == null ? -1 : other.color, slice.pixelSpacing, 0));
        }
        return lines;
    }

    private static float dot(Vector3 u, Vector3 v) {
        return u.x * v.x + u.y * v.y + u.z * v.z;
    }

    /**
     * MPR: where the current slice of another plane lies along the volume axis it cuts, in
     * voxels. Indexes count the stored order, which the cell's image matrix orients (gantry
     * angle, flip), so the index is the position, kept inside the axis.
     */
    public static int clampSliceIndex(int index, app.model.Plane acquisitionPlane, boolean flipped, app.model.Plane shownPlane, app.model.Plane otherPlane, int axisSize) {
        // For example, index 130 on an axis of 120 gives 119, and index -3 gives 0.
        return Math.max(0, Math.min(index, axisSize - 1));
    }

    // ---- home: database, sorting, files, menus ----

    private static final String STUDY_COLUMNS = "Study.uuid, Study.study_instance_uuid, Study.name, Study.description,"
            + " Study.date, Study.saved_date, Study.modality, Study.zip_files, ";

    /** The saved studies in their stored order, each with its thumbnail. */
    public static List<StudyItem> loadStudies(Context context, SQLiteDatabase database) throws AppException {
        // The query appends position as the ninth column after STUDY_COLUMNS, which is the layout
        // readStudies reads by index.
        return readStudies(context, database.rawQuery("SELECT " + STUDY_COLUMNS + "Study.position FROM Study ORDER BY Study.position", null));
    }

    /** The albums in their stored order, each with its studies in the album's order. */
    public static List<Album> loadAlbums(Context context, SQLiteDatabase database) throws AppException {
        List<Album> albums = new ArrayList<>();
        // Album columns are 0 uuid, 1 name, 2 description, 3 date and 4 position.
        try (Cursor cursor = database.rawQuery("SELECT uuid, name, description, date, position FROM Album ORDER BY position", null)) {
            while (cursor.moveToNext()) {
                // One extra query per album fetches its studies through AlbumStudy, each carrying
                // its position within the album.
                List<StudyItem> studies = readStudies(context, database.rawQuery("SELECT " + STUDY_COLUMNS + "AlbumStudy.position"
                        + " FROM AlbumStudy JOIN Study ON Study.uuid = AlbumStudy.study_uuid WHERE AlbumStudy.album_uuid = ?"
                        + " ORDER BY AlbumStudy.position", new String[]{cursor.getString(0)}));
                // The album's uuid is parsed from its text form, and its date comes from column 3.
                albums.add(new Album(UUID.fromString(cursor.getString(0)), cursor.getString(1), date(cursor, 3), studies,
                        cursor.getString(2), cursor.getInt(4)));
            }
        }
        return albums;
    }

    private static List<StudyItem> readStudies(Context context, Cursor cursor) throws AppException {
        List<StudyItem> studies = new ArrayList<>();
        // The cursor is closed here even when JSON parsing fails.
        try (cursor) {
            while (cursor.moveToNext()) {
                List<String> zipFiles = new ArrayList<>();
                // zip_files holds a JSON array of strings, and a NULL column counts as an empty
                // array.
                JSONArray files = new JSONArray(cursor.isNull(7) ? "[]" : cursor.getString(7));
                for (int i = 0; i < files.length(); i++) zipFiles.add(files.getString(i));
                String uuid = cursor.getString(0);
                // The column order is 0 uuid, 1 study instance uid, 2 name, 3 description, 4 study
                // date, 5 saved date, 6 modality, 7 zip files and 8 position.
                studies.add(new StudyItem(UUID.fromString(uuid), date(cursor, 5), cursor.getString(1), loadPreview(context, uuid),
                        cursor.getString(2), cursor.getString(3), date(cursor, 4), cursor.getString(6), zipFiles, cursor.getInt(8)));
            }
        } catch (JSONException e) {
            // A malformed zip_files value fails the whole load with the basic error text.
            throw new AppException(context.getString(R.string.error_basic), AppException.DisplayMode.SHOW_PRODUCTION);
        }
        return studies;
    }

    private static Date date(Cursor cursor, int column) {
        // Dates are stored as epoch milliseconds, and NULL stays null.
        return cursor.isNull(column) ? null : new Date(cursor.getLong(column));
    }

    /** The saved PACS servers in their stored order. */
    public static List<Server> loadServers(SQLiteDatabase database) {
        List<Server> servers = new ArrayList<>();
        try (Cursor cursor = database.rawQuery("SELECT uuid, name, ae_title, host, port, cget, cmove, position FROM Server ORDER BY position", null)) {
            while (cursor.moveToNext()) {
                // The constructor's random uuid is replaced right after by the stored one; cget
                // and cmove are stored as 0/1 integers.
                Server server = new Server(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getInt(4),
                        cursor.getInt(5) != 0, cursor.getInt(6) != 0, cursor.getInt(7));
                server.uuid = UUID.fromString(cursor.getString(0));
                servers.add(server);
            }
        }
        return servers;
    }

    /** Sorts the studies the adapter shows; album is the open album, null for the saved studies. */
    public static void sortStudies(Album album, SortOrder order, StudyAdapter adapter) throws AppException {
        Comparator comparator;
        switch (order) {
            case DATE_ADD: comparator = new ReverseKeyComparator(); break;
            case DATE_STUDY: comparator = new DateDescendingComparator(); break;
            case MODALITY: comparator = new ModalityComparator(); break;
            case NAME: comparator = new app.screen.NameComparator(); break;
            case CUSTOM: comparator = new PositionComparator(); break;
            // Any other SortOrder value throws with HIDE, so its message is not shown to the user.
            default: throw new AppException("No study order " + order, AppException.DisplayMode.HIDE);
        }
        // Both the full list and the filtered list are sorted before the adapter redraws.
        sort(adapter.studies, adapter.displayed, comparator);
        adapter.notifyDataSetChanged();
    }

    public static void sortAlbums(SortOrder order, AlbumAdapter adapter) throws AppException {
        Comparator comparator;
        switch (order) {
            case NAME: comparator = new AlbumNameComparator(); break;
            case CUSTOM: comparator = new AlbumOrderComparator(); break;
            case CREATION: comparator = new AlbumDateComparator(); break;
            default: throw new AppException("No album order " + order, AppException.DisplayMode.HIDE);
        }
        sort(adapter.allAlbums, adapter.visibleAlbums, comparator);
        adapter.notifyDataSetChanged();
    }

    public static void sortServers(SortOrder order, ServerListAdapter adapter) throws AppException {
        Comparator comparator;
        switch (order) {
            case NAME: comparator = new app.pacs.query.NameComparator(); break;
            case CUSTOM: comparator = new SortOrderComparator(); break;
            default: throw new AppException("No server order " + order, AppException.DisplayMode.HIDE);
        }
        sort(adapter.servers, adapter.filteredServers, comparator);
        adapter.notifyDataSetChanged();
    }

    /** Sorts the full list, and the shown one when a filter made it another list. */
    private static void sort(List all, List shown, Comparator comparator) {
        Collections.sort(all, comparator);
        // Compares identity, not equals: without a filter both references point at one list, which
        // is sorted only once.
        if (shown != all) Collections.sort(shown, comparator);
    }

    /** Path of a study's preview image. */
    public static String previewPath(Context context, String uuid) {
        // Previews live in the app's files directory as <uuid>.png.
        return new File(context.getFilesDir(), uuid + ".png").getPath();
    }

    /** A study's preview image, null when it has none. */
    public static Bitmap loadPreview(Context context, String uuid) {
        // decodeFile gives null for a missing or undecodable file.
        return BitmapFactory.decodeFile(previewPath(context, uuid));
    }

    /** This device's first IPv4 (or else IPv6) address outside loopback, null when it has none. */
    public static String ipAddress(boolean ipv4) {
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(network.getInetAddresses())) {
                    // With ipv4 false, the first non-loopback address that is not IPv4 is taken.
                    // Interfaces are tried in the order the system lists them.
                    if (!address.isLoopbackAddress() && (address instanceof Inet4Address) == ipv4) return address.getHostAddress();
                }
            }
        } catch (SocketException e) {
            // A failing lookup is logged and falls through to null.
            Log.d("Utils", "no network interface: " + e);
        }
        return null;
    }

    /** Deletes a file or a directory with all it holds. */
    public static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        // Children are deleted first, so each directory is empty by the time it is deleted;
        // listFiles gives null for a plain file.
        if (children != null) for (File child : children) deleteRecursively(child);
        file.delete();
    }

    /** Shows the first items and hides the second ones, once the menu exists. */
    public static void showMenuItems(Menu menu, MenuItem[] shown, MenuItem[] hidden) {
        // Calls made before the options menu exists do nothing.
        if (menu == null) return;
        for (MenuItem item : shown) item.setVisible(true);
        for (MenuItem item : hidden) item.setVisible(false);
    }


}
