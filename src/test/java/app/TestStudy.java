/*
 * Builds synthetic DICOM slices in memory with pixelmed and packs them into zip archives. write
 * lays out the zip entries; dicom builds one complete slice file with fixed geometry and a pixel
 * ramp that depends on the slice; put turns string values into typed attributes. Every call writes
 * fresh data, and nothing is shared between calls.
 */
package app;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeFactory;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.OtherWordAttribute;
import com.pixelmed.dicom.SOPClass;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test data written with pixelmed: a study archive as the viewer reads it.
 */
public final class TestStudy {

    /**
     * One zip holding two axial CT series ("Axial A" and "Axial B", Series Number 1 and 2, study
     * "Study T"), three 64x64 slices each, written last slice first. Entries are named
     * Base64("IMG" + series + three-digit slice + ".dcm"), so that they sort in slice order.
     */
    public static File write(File dir, String zipName) throws Exception {
        return write(dir, zipName, 3);
    }

    /** The same study with the given number of slices per series. */
    public static File write(File dir, String zipName, int slices) throws Exception {
        return write(dir, zipName, slices, 2);
    }

    /** The same study with the given numbers of slices per series and of series ("Axial A", "Axial B", "Axial C"...). */
    public static File write(File dir, String zipName, int slices, int seriesCount) throws Exception {
        File zip = new File(dir, zipName);
        // try-with-resources closes the stream, which is when the zip's central directory gets
        // written; the archive is only readable after that.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Slices run from last to first, and the series alternate within each slice. With 3
            // slices and 2 series the entries come as series 1 slice 2, series 2 slice 2, series 1
            // slice 1, and so on: neither grouped by series nor in slice order.
            for (int slice = slices - 1; slice >= 0; slice--) {
                for (int series = 1; series <= seriesCount; series++) {
                    // The slice is zero-padded to three digits and the series is not: series 2,
                    // slice 7 gives "IMG2007.dcm".
                    String name = String.format("IMG%d%03d.dcm", series, slice);
                    out.putNextEntry(new ZipEntry(Base64.getEncoder().encodeToString(name.getBytes(StandardCharsets.UTF_8))));
                    out.write(dicom(series, slice));
                    out.closeEntry();
                }
            }
        }
        return zip;
    }

    /**
     * One slice: 16-bit unsigned MONOCHROME2, pixel (x, y) = x * 4 + slice (a horizontal ramp),
     * window 128/256, rescale 1/0, spacing 0.5 mm, axial at z = 2 * slice.
     */
    public static byte[] dicom(int series, int slice) throws Exception {
        AttributeList list = new AttributeList();
        put(list, TagFromName.SOPClassUID, SOPClass.CTImageStorage);
        // Instance UIDs differ for each series and slice (series 2 slice 1 gives "1.2.3.2.1").
        // Every slice shares one study UID, and each series has its own series UID.
        put(list, TagFromName.SOPInstanceUID, "1.2.3." + series + "." + slice);
        put(list, TagFromName.StudyInstanceUID, "1.2.3");
        put(list, TagFromName.SeriesInstanceUID, "1.2.3." + series);
        put(list, TagFromName.SeriesNumber, "" + series);
        // Instance numbers are one-based: slice 0 is instance 1.
        put(list, TagFromName.InstanceNumber, "" + (slice + 1));
        put(list, TagFromName.Modality, "CT");
        put(list, TagFromName.StudyDescription, "Study T");
        // Series 3 is described as "Axial C".
        put(list, TagFromName.SeriesDescription, "Axial " + (char) ('A' + series - 1));
        put(list, TagFromName.PhotometricInterpretation, "MONOCHROME2");
        put(list, TagFromName.SamplesPerPixel, "1");
        put(list, TagFromName.Rows, "64");
        put(list, TagFromName.Columns, "64");
        put(list, TagFromName.BitsAllocated, "16");
        put(list, TagFromName.BitsStored, "16");
        put(list, TagFromName.HighBit, "15");
        put(list, TagFromName.PixelRepresentation, "0");
        put(list, TagFromName.WindowCenter, "128");
        put(list, TagFromName.WindowWidth, "256");
        put(list, TagFromName.RescaleSlope, "1");
        put(list, TagFromName.RescaleIntercept, "0");
        put(list, TagFromName.PixelSpacing, "0.5", "0.5");
        // With rows along x and columns along y the slices are axial, stacked 2 mm apart along z:
        // slice 2 sits at z = 4.
        put(list, TagFromName.ImagePositionPatient, "0", "0", "" + 2 * slice);
        put(list, TagFromName.ImageOrientationPatient, "1", "0", "0", "0", "1", "0");
        short[] pixels = new short[64 * 64];
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = (short) (i % 64 * 4 + slice);
        Attribute pixelData = new OtherWordAttribute(TagFromName.PixelData);
        pixelData.setValues(pixels);
        list.put(pixelData);
        // The file meta header is added for explicit VR little endian, and the write flags ask
        // pixelmed to include it, so the bytes form a DICOM file that can be parsed on its own.
        FileMetaInformation.addFileMetaInformation(list, TransferSyntax.ExplicitVRLittleEndian, "TEST");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        list.write(bytes, TransferSyntax.ExplicitVRLittleEndian, true, true);
        return bytes.toByteArray();
    }

    private static void put(AttributeList list, AttributeTag tag, String... values) throws Exception {
        // The factory picks the attribute class from the tag's value representation. Values are
        // appended in order, so PixelSpacing gets two values and ImageOrientationPatient six.
        Attribute attribute = AttributeFactory.newAttribute(tag);
        for (String value : values)
            attribute.addValue(value);
        list.put(attribute);
    }
}
