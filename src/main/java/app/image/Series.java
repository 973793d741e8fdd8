/*
 * Holds an ordered list of slices and the volume metadata derived from them, and rewrites their
 * pixels on disk as blocks. load must run first: it stores the LayoutFragment that later error
 * checks and progress reports read, reads the first and last slices, and sets size, scale, offset,
 * spacing, orientation and flip. writeSlices then decodes up to 32 slices at a time and cuts them
 * into blocks of at most 32 slices × 32 rows × 32 columns. Each block is written as big-endian
 * ints to its own file, which readBytes and bytesToInts turn back into ints.
 */
package app.image;

import com.ixrivan.imaiosdicomviewer.R;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import app.util.Utils;

import lombok.SneakyThrows;

import app.model.shape.ImageDecoder;
import app.geometry.Segment;
import app.geometry.Vector2;
import app.geometry.Vector3;
import app.layout.LayoutFragment;
import app.measure.Annotation;
import app.model.Plane;
import app.util.AppException;
import app.util.ArchiveReader;

/**
 * series of slices
 */
public class Series implements Serializable {
    /**
     * The list order is the order in which slices are grouped into blocks, so it must be final
     * before writeSlices runs.
     */
    public List<Slice> slices;
    public List<Annotation> sliceFilters;
    public Vector2 spacing;
    public String name;
    public File directory;
    public boolean sorted;
    public boolean flipped;
    /**
     * Stored pixel values are scale * raw + offset.
     */
    public int scale;
    public int offset;
    /**
     * The tail fields give the size of the last block along columns, rows and slices; each is 32
     * when the size divides evenly.
     */
    public int tailCols;
    public int tailRows;
    public int tailSliceCount;
    public int[] dimensions;
    /**
     * The block counts are along the slice axis (X), the rows (Y) and the columns (Z).
     */
    public int blockCountX;
    public int blockCountY;
    public int blockCountZ;
    public int width;
    public int height;
    public int pixelFormat;
    public int pixelType;
    public Vector3 startPoint;
    public Vector3 endPoint;
    public Integer limitIndex;
    public Integer currentIndex = null;
    public Integer windowCenter, windowWidth;
    /**
     * Copied from the first slice by load.
     */
    public int defaultWindowCenter, defaultWindowWidth;
    public boolean coarseAdjust;
    public Segment segment;
    public LayoutFragment settings;
    public Integer limitCount;
    /**
     * Edge length of a block in each of the three directions.
     */
    private static final int CHUNK_VOLUME = 32;

    public Series() {
    }

    public Series(List<Slice> slices, String name, List<Annotation> sliceFilters, boolean sorted) {
        this.slices = slices;
        this.sliceFilters = sliceFilters;
        this.name = name;
        this.sorted = sorted;
    }

    /**
     * Splits the slices into blocks of up to 32 x 32 x 32 values and writes
     * each block to its own file in the given directory.
     */
    @SneakyThrows
    public void writeSlices(File parent, Context activity) {
        this.directory = parent;
        // Ceiling division: 70 slices give 70 / 32 = 2 full blocks plus 1, so 3 blocks.
        this.blockCountX = (this.slices.size() % CHUNK_VOLUME == 0) ? this.slices.size() / CHUNK_VOLUME : (this.slices.size() / CHUNK_VOLUME) + 1;
        this.blockCountY = (this.height % CHUNK_VOLUME == 0) ? this.height / CHUNK_VOLUME : (this.height / CHUNK_VOLUME) + 1;
        this.blockCountZ = (this.width % CHUNK_VOLUME == 0) ? this.width / CHUNK_VOLUME : (this.width / CHUNK_VOLUME) + 1;
        // 70 % 32 = 6, so the last slice block holds 6 slices; 64 slices give 32, not 0.
        this.tailSliceCount = this.slices.size() % CHUNK_VOLUME == 0 ? CHUNK_VOLUME : this.slices.size() % CHUNK_VOLUME;
        this.tailRows = this.height % CHUNK_VOLUME == 0 ? CHUNK_VOLUME : this.height % CHUNK_VOLUME;
        this.tailCols = this.width % CHUNK_VOLUME == 0 ? CHUNK_VOLUME : this.width % CHUNK_VOLUME;
        // Every slice of a slice block is decoded once, then reused for all of that block's row
        // and column blocks.
        for (int xi = 0; xi < blockCountX; xi++) {
            int blockDepth = blockWidth(xi);
            // cursor and next bound this slice block's share of the overall progress.
            double cursor = (double) xi / blockCountX;
            double next = (double) (xi + 1) / blockCountX;
            ArrayList<int[]> extractedSlices = new ArrayList<>(CHUNK_VOLUME);
            int pixelsPerSlice;
            for (int xi2 = 0; xi2 < blockDepth; ++xi2) {
                int[] pixelBuf;
                Slice slice = this.slices.get((xi * CHUNK_VOLUME) + xi2);
                try {
                    // readSlice fills the slice's pixel data and format fields from its zip entry.
                    Utils.readSlice(activity, slice, new ArchiveReader(slice.zipPath).readEntry(slice.name));
                } catch (Exception e) {
                    // Only an interrupted read is tolerated; it leaves a null entry that is later
                    // written as zeros.
                    if (!(e instanceof ClosedByInterruptException))
                        throw new AppException(activity.getResources().getString(R.string.error_zip), e.getMessage(), AppException.DisplayMode.SHOW_PRODUCTION);
                    // Slices are added in order, so adding at index xi2 is the same as appending.
                    extractedSlices.add(xi2, null);
                    continue;
                }
                byte[] pixelData = slice.pixelData;
                pixelsPerSlice = slice.width * slice.height;
                pixelBuf = new int[pixelsPerSlice];

                if (slice.compressed) {
                    ImageDecoder decoder = new ImageDecoder(pixelData);
                    int[] unpacked;
                    try {
                        // Only the first decoded frame is used.
                        unpacked = decoder.decode()[0];
                    } catch (OutOfMemoryError oome) {
                        // Running out of memory stops the load only in annotation mode; otherwise
                        // the slice stays empty.
                        if (this.settings.annotationMode)
                            throw new AppException(activity.getResources().getString(R.string.error_ram), oome.getMessage(), AppException.DisplayMode.SHOW_PRODUCTION);
                        unpacked = null;
                    } catch (IOException ioe) {
                        if (!(ioe instanceof ClosedByInterruptException))
                            throw new AppException(activity.getResources().getString(R.string.error_internal), ioe.getMessage(), AppException.DisplayMode.SHOW_PRODUCTION);
                        unpacked = null;
                    }
                    // a slice that could not be decoded stays empty
                    if (unpacked == null) {
                        extractedSlices.add(xi2, null);
                        continue;
                    }
                    // For example, with scale 1 and offset -1024, a raw value of 1000 is stored as
                    // -24.
                    for (int p = 0; p < unpacked.length; ++p)
                        pixelBuf[p] = this.scale * unpacked[p] + this.offset;
                } else
                    pixelBuf = Utils.decodePixels(activity, pixelData, slice.format, this.width, this.height, this.scale, this.offset, slice.swapped, slice.pixelStride);

                // Clears the slice's raw bytes and restores its scale and offset defaults once its
                // pixels are in pixelBuf.
                slice.reset();
                extractedSlices.add(xi2, pixelBuf);
            }
            for (int zi = 0; zi < this.blockCountZ; ++zi) {
                // Despite its name, blockDepth returns the column count of column block zi.
                int tileDepth = this.blockDepth(zi);
                // For example, slice block 1 of 3 and column block 8 of 16 give (1/3 × 8/16 + 1/3)
                // × 100 = 50.
                double progress = (Math.abs(cursor - next) * ((double) zi / (double) this.blockCountZ) + cursor) * 100.0;
                // Needs settings to be set, which load does.
                this.settings.pageBinding.viewerActivity.listener.onLoadingProgress((int) Math.abs(progress));
                for (int yi = 0; yi < this.blockCountY; ++yi) {
                    FileOutputStream fos = null;
                    int blockheight = this.blockHeight(yi);
                    // Holds slices × rows × columns values, laid out slice by slice, then row by
                    // row.
                    int[] blockData = new int[tileDepth * blockheight * blockDepth];
                    int dst = 0;

                    for (int si = 0; si < blockDepth; ++si) {
                        int srcOffX = zi * CHUNK_VOLUME;
                        int srcOffY = yi * CHUNK_VOLUME;

                        int[] slicePixels = extractedSlices.get(si);
                        // a slice that could not be read or decoded stays empty (zeros)
                        if (slicePixels == null) slicePixels = new int[this.width * this.height];
                        for (int row = 0; row < blockheight; ++row) {
                            for (int col = 0; col < tileDepth; ++col) {
                                // For column block 1 and row block 2, row 3, column 5 reads pixel
                                // (64 + 3) * width + 32 + 5 of the slice.
                                blockData[dst] = slicePixels[(srcOffY + row) * this.width + (srcOffX + col)];
                                ++dst;
                            }
                        }
                    }
                    // Four bytes per int, big-endian by default. Filling through the int view
                    // leaves the byte buffer at position 0, so the whole block is written.
                    ByteBuffer byteBuffer = ByteBuffer.allocate(blockData.length * 4);
                    IntBuffer intBuffer = byteBuffer.asIntBuffer();
                    intBuffer.put(blockData);
                    try {
                        // The file name is column block, row block and slice block, in that order,
                        // under parent.
                        FileChannel channel = (fos = new FileOutputStream(new StringBuilder(parent.getAbsolutePath()).append("/").append(zi).append("-").append(yi).append("-").append(xi).toString())).getChannel();
                        channel.write(byteBuffer);
                        intBuffer.clear();
                        byteBuffer.clear();
                        fos.close();
                        channel.close();
                    } catch (FileNotFoundException fnfe) {
                        throw new AppException(activity.getResources().getString(R.string.error_internal), fnfe.getMessage(), AppException.DisplayMode.SHOW_PRODUCTION);
                    } catch (IOException ioe) {
                        // An interrupted write skips this block and carries on.
                        if (!(ioe instanceof ClosedByInterruptException))
                            throw new AppException(activity.getResources().getString(R.string.error_memory), ioe.getMessage(), AppException.DisplayMode.SHOW_PRODUCTION);
                    } finally {
                        // Closes the stream even when the write threw.
                        if (fos != null) fos.close();
                    }
                }
            }
        }
    }

    /**
     * Reads one block file from the directory set by writeSlices into a byte array. It returns
     * null when interrupted, or on other I/O errors unless annotation mode is on. The array size
     * comes from available(), and a single read call fills it.
     */
    public final byte[] readBytes(Context activity, String filePath) throws AppException {
        try (FileInputStream reader = new FileInputStream(this.directory.getAbsolutePath() + "/" + filePath)) {
            int bytesAvailable = reader.available();
            byte[] buffer = new byte[bytesAvailable];
            reader.read(buffer, 0, bytesAvailable);
            return buffer;
        } catch (IOException ioe) {
            if (ioe instanceof ClosedByInterruptException) {
                return null;
            }
            if (this.settings.annotationMode) {
                throw new AppException(activity.getResources().getString(R.string.error_ram), ioe.getMessage(), AppException.DisplayMode.SHOW_PRODUCTION);
            }
            return null;
        }
    }

    @SneakyThrows
    public void load(Context activity, LayoutFragment viewer) {
        this.settings = viewer;
        // Needs at least one slice; the first slice's window becomes the default.
        Slice firstSlice = this.slices.get(0);
        try {
            Utils.readSlice(activity, firstSlice, new ArchiveReader(firstSlice.zipPath).readEntry(firstSlice.name));
        } catch (Exception e) {
            if (!(e instanceof ClosedByInterruptException))
                throw new AppException(activity.getResources().getString(R.string.error_zip), e.getMessage(), AppException.DisplayMode.SHOW_PRODUCTION);
            // An interrupted read returns early and leaves the geometry fields unset.
            return;
        }
        // The first slice's window is the series' default in MPR.
        this.defaultWindowCenter = firstSlice.windowCenter;
        this.defaultWindowWidth = firstSlice.windowWidth;
        // The last slice is read so that its origin can mark the far end of the volume.
        Slice lastSlice = this.slices.get(this.slices.size() - 1);
        try {
            Utils.readSlice(activity, lastSlice, new ArchiveReader(lastSlice.zipPath).readEntry(lastSlice.name));
        } catch (Exception e) {
            if (!(e instanceof ClosedByInterruptException))
                throw new AppException(activity.getResources().getString(R.string.error_zip), e.getMessage(), AppException.DisplayMode.SHOW_PRODUCTION);
            return;
        }
        firstSlice = this.slices.get(0);

        lastSlice = this.slices.get(this.slices.size() - 1);
        // Size, pixel encoding, spacing and orientation all come from the first slice.
        this.width = firstSlice.width;
        this.height = firstSlice.height;
        this.pixelFormat = firstSlice.channels;
        this.pixelType = firstSlice.extent;
        this.scale = firstSlice.scale;
        this.offset = firstSlice.offset;
        this.spacing = firstSlice.pixelSpacing;
        this.segment = firstSlice.segment;
        this.startPoint = firstSlice.origin;
        // Orientation and origin are required for the flip test and slice geometry.
        if (this.segment == null || this.startPoint == null)
            throw new AppException(activity.getResources().getString(R.string.error_zip), AppException.DisplayMode.SHOW_PRODUCTION);
        this.endPoint = lastSlice.origin;
        Vector3 start = this.startPoint;
        Vector3 end = this.endPoint;
        // A missing last origin is replaced by (0, 0, 0).
        if (end == null) {
            end = new Vector3(0, 0, 0);
            this.endPoint = end;
        }
        float xdiff = Math.abs(end.x - start.x);
        float ydiff = Math.abs(this.endPoint.y - start.y);
        float zdiff = Math.abs(this.endPoint.z - start.z);
        float dist = xdiff > ydiff && xdiff > zdiff ? xdiff : ydiff > xdiff && ydiff > zdiff ? ydiff : zdiff;
        int sliceCount = this.slices.size();
        // For an axial or prone series with first z 100 and last z -50, 100 - (-50) > 0, so
        // flipped becomes true. The coronal test is true when the first y is smaller. An
        // orientation matching none of the four leaves flipped unchanged.
        float startPoint[] = new float[]{start.x, start.y, start.z};
        // the order is flipped when the first slice lies past the last one along the orientation's axis
        if (this.segment.isSameAs(Plane.AXIAL.orientation) || this.segment.isSameAs(Plane.PRONE.orientation))
            this.flipped = startPoint[2] - (float) this.endPoint.z > 0.0f;
        else if (this.segment.isSameAs(Plane.SAGITTAL.orientation))
            this.flipped = startPoint[0] - (float) this.endPoint.x > 0.0f;
        else if (this.segment.isSameAs(Plane.CORONAL.orientation))
            this.flipped = (startPoint[1] - (float) this.endPoint.y < 0.0f);

        // Columns, rows, slices.
        this.dimensions = new int[]{this.width, this.height, this.slices.size()};
    }

    /**
     * Slice count of slice block idx; with 70 slices, idx 2 gives 6.
     */
    public final int blockWidth(int idx) {
        return idx == this.blockCountX - 1 ? tailSliceCount : CHUNK_VOLUME;
    }

    /**
     * Row count of row block idx.
     */
    public final int blockHeight(int idx) {
        return idx == this.blockCountY - 1 ? tailRows : CHUNK_VOLUME;
    }

    /**
     * Column count of column block idx.
     */
    public final int blockDepth(int idx) {
        return idx == this.blockCountZ - 1 ? tailCols : CHUNK_VOLUME;
    }


    /**
     * Converts big-endian bytes to ints. Trailing bytes beyond a multiple of four are dropped, so
     * 10 bytes give 2 ints, and 00 00 01 00 gives 256.
     */
    public final int[] bytesToInts(byte[] bytes) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(bytes.length);
        // The view keeps its own position 0, so after the put it still reads from the first byte.
        IntBuffer intBuffer = byteBuffer.asIntBuffer();
        byteBuffer.put(bytes);
        int[] ints = new int[bytes.length / 4];
        intBuffer.get(ints, 0, ints.length);
        return ints;
    }
}
