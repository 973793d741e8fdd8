package org.weasis.dicom.param;

/**
 * Stands in for the DICOM network wrapper's DicomNode (a small replacement whose work is done by
 * pixelmed): the AE title, host and port of one end of an association. A null host means every
 * local interface.
 */
public class DicomNode {

    public final String aet;
    public final String hostname;
    public final Integer port;

    /**
     * The AE title is not checked here, while the wrapper's DicomNode rejects an empty one or one
     * over 16 characters.
     */
    public DicomNode(String aet, String hostname, Integer port) {
        this.aet = aet;
        this.hostname = hostname;
        this.port = port;
    }
}
