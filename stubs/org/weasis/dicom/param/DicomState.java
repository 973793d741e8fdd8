package org.weasis.dicom.param;

import org.dcm4che3.data.Attributes;

import java.util.List;

/**
 * Stands in for the DICOM network wrapper's DicomState (a small replacement whose work is done by
 * pixelmed): the outcome of an operation, with its DICOM status (0 = success), a message and the
 * C-FIND result datasets.
 */
public class DicomState {

    private final int status;
    private final String message;
    private final List<Attributes> dicomRSP;

    public DicomState(int status, String message, List<Attributes> dicomRSP) {
        this.status = status;
        this.message = message;
        this.dicomRSP = dicomRSP;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public List<Attributes> getDicomRSP() {
        return dicomRSP;
    }
}
