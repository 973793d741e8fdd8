package org.weasis.dicom.param;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the DICOM network wrapper's DicomProgress (a small replacement whose work is done
 * by pixelmed): the sub-operation counts of the last C-MOVE or C-GET response, passed on to the
 * listeners.
 */
public class DicomProgress {

    private final List<ProgressListener> listeners = new ArrayList<>();
    private int remaining;
    private int completed;
    private int failed;

    public void addProgressListener(ProgressListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public int getNumberOfRemainingSuboperations() {
        return remaining;
    }

    public int getNumberOfCompletedSuboperations() {
        return completed;
    }

    public int getNumberOfFailedSuboperations() {
        return failed;
    }

    /** Called by the operations for each response. */
    public void setSuboperations(int remaining, int completed, int failed) {
        this.remaining = remaining;
        this.completed = completed;
        this.failed = failed;
        for (ProgressListener listener : listeners) {
            listener.handleProgression(this);
        }
    }
}
