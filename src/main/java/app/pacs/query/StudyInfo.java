/*
 * Holds the patient and study fields of a PACS study search as a Serializable value.
 */
package app.pacs.query;

import java.io.Serializable;
import java.util.List;

public class StudyInfo implements Serializable {

    public String patientName;
    public String studyDescription;
    public String accessionNumber;
    public String patientId;
    public String studyDate;
    public List<String> modalities;

    /**
     * The arguments come in a different order from the fields (patientId second, modalities
     * third), and the modalities list is kept by reference.
     */
    public StudyInfo(String patientName, String patientId, List<String> modalities, String studyTime, String studyDate, String studyDescription, String accessionNumber) {
        this.patientName = patientName;
        this.patientId = patientId;
        this.modalities = modalities;
        this.studyDate = studyDate;
        this.studyDescription = studyDescription;
        this.accessionNumber = accessionNumber;
    }
}
