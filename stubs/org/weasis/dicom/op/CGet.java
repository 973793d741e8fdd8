package org.weasis.dicom.op;

import com.pixelmed.dicom.SOPClass;

import org.weasis.dicom.param.DicomNode;
import org.weasis.dicom.param.DicomParam;
import org.weasis.dicom.param.DicomProgress;
import org.weasis.dicom.param.DicomState;

import java.io.File;

/**
 * Stands in for the DICOM network wrapper's C-GET operation (a small replacement that hands the
 * work to pixelmed): fetches the matching instances on the same association into outputDir, and
 * reports the sub-operation counts of each response to the progress.
 */
public class CGet {

    public static DicomState process(DicomNode callingNode, DicomNode calledNode, DicomProgress progress,
                                     File outputDir, DicomParam... keys) {
        outputDir.mkdirs();
        return CFind.exchange(callingNode, calledNode, SOPClass.StudyRootQueryRetrieveInformationModelGet, null, outputDir, progress, keys);
    }
}
