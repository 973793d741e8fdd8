package org.weasis.dicom.param;

/**
 * Stands in for the DICOM network wrapper's ProgressListener (a small replacement whose work is
 * done by pixelmed): told on every C-MOVE or C-GET response.
 */
public interface ProgressListener {

    void handleProgression(DicomProgress progress);
}
