/*
 * Keeps one shared renderer holding the loaded volume and the per-view series, and turns a series'
 * current index into a windowed ARGB bitmap. renderSlice first picks a mode from the series' view
 * plane and slice orientation. SLICE reads and decodes one stored slice. ROW and COLUMN instead
 * load every cached block on the index's block layer and copy one four-byte sample per output
 * pixel into a buffer. Each mode then windows the ints and writes them into a new or recycled
 * bitmap.
 */
package app.model;

import com.ixrivan.imaiosdicomviewer.R;
import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.util.HashMap;
import java.util.List;

import app.util.Utils;

import app.image.Slice;
import app.model.shape.ImageDecoder;
import app.util.AppException;
import app.util.ArchiveReader;

public final class ImageRenderer {
  /**
   * volatile makes the instance written inside the lock visible to threads that pass the unlocked
   * null check in getInstance.
   */
  public static volatile ImageRenderer instance = null;

  public enum RenderMode {
    SLICE, ROW, COLUMN
  }

  /**
   * The first null check skips locking once the instance exists; the second stops two threads that
   * both saw null from each building one.
   */
  public static final ImageRenderer getInstance() {
    if (instance == null) {
      synchronized (ImageRenderer.class) {
        if (instance == null) {
          instance = new ImageRenderer();
        }
      }
    }
    return instance;
  }

  /**
   * The loaded volume whose slice list and cached pixel blocks renderSlice reads; it must be set
   * before rendering.
   */
  public app.image.Series volume;
  public List<Series> seriesList;

  /**
   * Deletes the files directly inside the app cache directory; File.delete fails on non-empty
   * subdirectories, so their contents stay.
   */
  public void clearCache(Context context) {
    File path = context.getCacheDir();
    File[] files = path.listFiles();
    if (files == null) {
      return;
    }
    for (File file : files) {
      file.delete();
    }
  }

  public Series findSeries(Plane p) {
    if (seriesList == null) {
      return null;
    }
    // Returns the first series whose viewPlane equals the plane's code, or null when none matches.
    for (Series series : seriesList) {
      if (series.viewPlane == p.code) {
        return series;
      }
    }
    return null;
  }

  /*
   * Renders the series' current slice directly when it is shown in its own
   * plane, otherwise cuts a row or column out of the cached pixel blocks.
   */
  public Bitmap renderSlice(Series series, Bitmap recycledBitmap, int windowCenter, int windowWidth, Context context, boolean inverted) throws AppException {
    // Clamps the index into 0..sliceCount-1; with sliceCount 0 it ends as -1.
    int currentIndex = series.currentIndex;
    int numberSlices = series.sliceCount;
    if (currentIndex < 0) {
      currentIndex = 0;
    }
    if (currentIndex >= numberSlices) {
      currentIndex = numberSlices - 1;
    }

    Plane prone = Plane.fromCode(series.sliceOrientation);
    Plane series_orientation;
    series_orientation = Plane.fromCode(series.viewPlane);

    RenderMode mode = null;

    // SLICE is chosen when the view plane matches the slice orientation, or when an axial view
    // shows prone data; otherwise the orientation decides between cutting a row or a column, so
    // coronal data in a sagittal view gives COLUMN.
    if (series_orientation == Plane.AXIAL && (prone == Plane.PRONE)) {
      mode = RenderMode.SLICE;
    } else if (series_orientation == prone) {
      mode = RenderMode.SLICE;
    } else {
      switch (prone) {
        case CORONAL: {
          if (series_orientation == Plane.AXIAL || series_orientation == Plane.PRONE) {
            mode = RenderMode.ROW;
          } else if (series_orientation == Plane.SAGITTAL) {
            mode = RenderMode.COLUMN;
          }
        }
        case AXIAL: {
          if (series_orientation == Plane.SAGITTAL) {
            mode = RenderMode.COLUMN;
          } else if (series_orientation == Plane.CORONAL) {
            mode = RenderMode.ROW;
          }
        }
        break;
        case PRONE: {
          if (series_orientation == Plane.SAGITTAL) {
            mode = RenderMode.COLUMN;
          } else if (series_orientation == Plane.CORONAL) {
            mode = RenderMode.ROW;
          }
        }
        break;
        case SAGITTAL: {
          if (series_orientation == Plane.AXIAL || series_orientation == Plane.PRONE) {
            mode = RenderMode.ROW;
          } else if (series_orientation == Plane.CORONAL) {
            mode = RenderMode.COLUMN;
          }
        }
        break;
      }
    }

    // Combinations with no mode, such as a prone view over axial data, return the recycled bitmap
    // untouched, which may be null.
    if (mode == null) {
      return recycledBitmap;
    }

    int width, height;
    Bitmap bitmap = null;

    int channel2 = 4;

    // Block keys are "z-y-x"; each block spans 32 positions along the cut axis
    switch (mode) {
      case COLUMN: {
        // The cut image is as wide as the volume has slices and as tall as volume.height.
        int base = volume.slices.size();
        width = base;
        height = volume.height;

        // A recycled bitmap is reused without resizing, and setPixels below writes its full size,
        // so it must match this width and height.
        bitmap = recycledBitmap == null ? Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) : recycledBitmap;

        byte[] blockBytes = new byte[width * height * channel2];
        // Integer division by the block size picks the block layer holding the current index:
        // index 70 falls in block 2.
        int y_block_number = currentIndex / 32;

        HashMap<String, byte[]> blockMap = new HashMap<String, byte[]>();
        int block_size = 32;
        // All blocks of that layer are read up front into a local map before any copying starts.
        for (int y_block = 0; y_block < volume.blockCountY; y_block++) {
          for (int x_block = 0; x_block < volume.blockCountX; x_block++) {
            String blockId = (y_block_number + "-" + y_block + "-" + x_block);
            byte[] byteBlock = volume.readBytes(context, blockId);
            if (byteBlock != null) {
              blockMap.put(blockId, byteBlock);
            }
          }
        }
        int blockWidth, blockHeight, blockDepth;
        blockDepth = volume.blockDepth(y_block_number);

        int dp = channel2;

        // rows
        int byteIndex = 0;
        // Output rows run over each y block's rows in turn, and each row joins the x blocks'
        // columns, so buffer bytes are written strictly in sequence.
        for (int y_block = 0; y_block < volume.blockCountY; y_block++) {
          blockHeight = volume.blockHeight(y_block);
          for (int z = 0; z < blockHeight; z++) {
            // cols
            for (int x_block = 0; x_block < volume.blockCountX; x_block++) {
              blockWidth = volume.blockWidth(x_block);

              String blockId = y_block_number + "-" + y_block + "-" + x_block;
              byte[] byteBlock = blockMap.get(blockId);
              // A block left out of the map (interrupted, or MPR left meanwhile) ends rendering.
              if (byteBlock == null) return null;

              for (int x = 0; x < blockWidth; x++) {
                // Inside a block, samples run depth first, then row, then column. With depth 32,
                // height 32, index 70, x 1 and z 2, the sample is 6 + 1024 + 64 = 1094, which is
                // bytes 4376 to 4379.
                int sliceOffset = (currentIndex % block_size) + (x * blockDepth * blockHeight) + (z * blockDepth);
                int address = sliceOffset * channel2;
                byte c1 = byteBlock[address];
                byte c2 = byteBlock[address + 1];
                byte c3 = byteBlock[address + 2];
                byte c4 = byteBlock[address + 3];

                blockBytes[byteIndex] = c1;
                blockBytes[byteIndex + 1] = c2;
                blockBytes[byteIndex + 2] = c3;
                blockBytes[byteIndex + 3] = c4;
                byteIndex += dp;
              }
            }
          }
        }
        // The four-byte samples become ints, are windowed by center and width and optionally
        // inverted, then fill the bitmap row by row.
        int[] pixels = volume.bytesToInts(blockBytes);
        Utils.applyWindow(pixels, windowCenter, windowWidth, inverted);
        bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
      }
      break;
      case ROW: {
        int base = volume.slices.size();
        width = base;
        height = volume.width;

        bitmap = recycledBitmap == null ? Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) : recycledBitmap;

        byte[] blockBytes = new byte[width * height * channel2];
        // Here the current index's block (index 40 gives block 1) is fixed as the middle key part,
        // while every first-part and x block is read.
        int x_block_number = currentIndex / 32;

        HashMap<String, byte[]> blockMap = new HashMap<String, byte[]>();
        for (int z_block = 0; z_block < volume.blockCountZ; z_block++) {
          for (int x_block = 0; x_block < volume.blockCountX; x_block++) {
            String blockId = (z_block + "-" + x_block_number + "-" + x_block);
            byte[] byteBlock = volume.readBytes(context, blockId);
            if (byteBlock != null) {
              blockMap.put(blockId, byteBlock);
            }
          }
        }
        int blockHeight = volume.blockHeight(x_block_number);

        // rows
        int dp, memoryOffset;
        dp = channel2;
        memoryOffset = 0;
        int blockWidth, blockDepth;
        for (int z_block = 0; z_block < volume.blockCountZ; z_block++) {
          blockDepth = volume.blockDepth(z_block);
          for (int sliceIndex = 0; sliceIndex < blockDepth; sliceIndex++) {
            // cols
            for (int xBlockNumber = 0; xBlockNumber < volume.blockCountX; xBlockNumber++) {
              blockWidth = volume.blockWidth(xBlockNumber);

              String blockId = z_block + "-" + x_block_number + "-" + xBlockNumber;
              byte[] byteBlock = blockMap.get(blockId);
              if (byteBlock == null) return null;

              for (int column = 0; column < blockWidth; column++) {
                // The current index picks a row inside the block. Index 40 with depth 32, height
                // 32, column 3 and sliceIndex 5 gives 256 + 3072 + 5 = 3333, which is bytes 13332
                // to 13335.
                int address = (currentIndex % 32) * blockDepth + (column * blockDepth * blockHeight)
                    + sliceIndex;
                int rgbOffset = address * channel2;
                byte B1 = byteBlock[rgbOffset];
                byte B2 = byteBlock[rgbOffset + 1];
                byte B3 = byteBlock[rgbOffset + 2];
                byte B4 = byteBlock[rgbOffset + 3];

                blockBytes[memoryOffset] = B1;
                blockBytes[memoryOffset + 1] = B2;
                blockBytes[memoryOffset + 2] = B3;
                blockBytes[memoryOffset + 3] = B4;
                memoryOffset += dp;
              }
            }
          }
        }
        int[] pixels = volume.bytesToInts(blockBytes);
        Utils.applyWindow(pixels, windowCenter, windowWidth, inverted);
        bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
      }
      break;
      case SLICE: {
        bitmap = null;
        Slice slice = null;
        int width_ = volume.width;
        // An index outside the slice list returns a fresh blank bitmap instead of decoding.
        if (currentIndex < 0 || currentIndex >= volume.slices.size()) {
          bitmap = Bitmap.createBitmap(volume.slices.size(), width_, Bitmap.Config.ARGB_8888);
          return bitmap;
        }

        slice = volume.slices.get(currentIndex);

        try {
          byte[] out = new ArchiveReader(slice.zipPath).readEntry(slice.name);
          Utils.readSlice(context, slice, out);
        } catch (Exception e) {
          // An interrupted read leaves bitmap null and returns it; any other failure surfaces as a
          // zip error.
          if ((e instanceof ClosedByInterruptException)) {
            break;
          } else {
            throw new AppException(context.getResources().getString(R.string.error_zip), e.getMessage(),
                AppException.DisplayMode.SHOW_PRODUCTION);
          }
        }
        int[] decodedBytes = null;
        if (slice.compressed) {
          ImageDecoder decoder = new ImageDecoder(slice.pixelData);
          try {
            decodedBytes = decoder.decode()[0];
          } catch (IOException e) {
            if (!(e instanceof ClosedByInterruptException)) {
              throw new AppException(context.getResources().getString(R.string.error_internal), e.getMessage(),
                  AppException.DisplayMode.SHOW_PRODUCTION);
            }
            // An interrupted decode also ends with a null bitmap, as does a null decode result
            // below.
            break;
          } catch (OutOfMemoryError e) {
            // Running out of memory raises an AppException only when annotation mode is set;
            // otherwise rendering returns null.
            if (volume.settings.annotationMode) {
              throw new AppException(context.getResources().getString(R.string.error_ram), e.getMessage(),
                  AppException.DisplayMode.SHOW_PRODUCTION);
            }
            break;
          }
          if (decodedBytes == null) {
            break;
          }
          // Compressed pixels are rescaled here, using only the first decoded frame; the
          // uncompressed path passes scale and offset to decodePixels instead.
          Utils.rescale(decodedBytes, slice.scale, slice.offset);
        } else {
          decodedBytes = Utils.decodePixels(context, slice.pixelData, slice.format, slice.width, slice.height, slice.scale,
              slice.offset, slice.swapped, slice.pixelStride);
        }
        Utils.applyWindow(decodedBytes, windowCenter, windowWidth, inverted);
        slice.reset();
        if (recycledBitmap == null) {
          // A fresh bitmap takes the volume's width and height, not the slice-count width used by
          // the cut modes.
          bitmap = Bitmap.createBitmap(volume.width, volume.height, Bitmap.Config.ARGB_8888);
          bitmap.setPixels(decodedBytes, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        } else {
          bitmap = recycledBitmap;
          bitmap.setPixels(decodedBytes, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
      }
      break;
      default:
        return recycledBitmap;
    }
    return bitmap;
  }
}
