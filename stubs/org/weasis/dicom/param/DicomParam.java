package org.weasis.dicom.param;

/**
 * Stands in for the DICOM network wrapper's DicomParam (a small replacement whose work is done by
 * pixelmed): one key of a query or retrieve. The tag is group << 16 | element; with no values it is
 * a return key.
 */
public class DicomParam {

    public final int tag;
    public final String[] values;

    public DicomParam(int tag, String... values) {
        this.tag = tag;
        this.values = values;
    }
}
