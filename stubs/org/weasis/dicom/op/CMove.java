package org.weasis.dicom.op;

import com.pixelmed.dicom.SOPClass;

import org.weasis.dicom.param.DicomNode;
import org.weasis.dicom.param.DicomParam;
import org.weasis.dicom.param.DicomProgress;
import org.weasis.dicom.param.DicomState;

/**
 * Stands in for the DICOM network wrapper's C-MOVE operation (a small replacement that hands the
 * work to pixelmed): asks the called node to send the matching instances to destinationAet, and
 * reports the sub-operation counts of each response to the progress.
 */
public class CMove {

    public static DicomState process(DicomNode callingNode, DicomNode calledNode, String destinationAet,
                                     DicomProgress progress, DicomParam... keys) {
        return CFind.exchange(callingNode, calledNode, SOPClass.StudyRootQueryRetrieveInformationModelMove, destinationAet, null, progress, keys);
    }
}
