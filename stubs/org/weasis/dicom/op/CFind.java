/*
 * Each request here opens its own pixelmed association, sends the command and identifier, and
 * blocks until a response with a non-pending status. Unlike the wrapper's CFind, there is no form
 * with advanced parameters or a cancel-after count.
 */
package org.weasis.dicom.op;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeFactory;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.DicomOutputStream;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.SOPClass;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;
import com.pixelmed.network.Association;
import com.pixelmed.network.AssociationFactory;
import com.pixelmed.network.CFindRequestCommandMessage;
import com.pixelmed.network.CGetRequestCommandMessage;
import com.pixelmed.network.CMoveRequestCommandMessage;
import com.pixelmed.network.CStoreResponseCommandMessage;
import com.pixelmed.network.CompositeResponseHandler;
import com.pixelmed.network.DicomNetworkException;
import com.pixelmed.network.PDataPDU;
import com.pixelmed.network.PresentationContextListFactory;
import com.pixelmed.network.PresentationDataValue;
import com.pixelmed.network.SCUSCPRoleSelection;

import org.dcm4che3.data.Attributes;
import org.weasis.dicom.param.DicomNode;
import org.weasis.dicom.param.DicomParam;
import org.weasis.dicom.param.DicomProgress;
import org.weasis.dicom.param.DicomState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Stands in for the DICOM network wrapper's C-FIND operation (a small replacement that hands the
 * work to pixelmed): a Study Root query whose result datasets come back in the state. It also holds
 * the exchange that CMove and CGet share.
 */
public class CFind {

    public static DicomState process(DicomNode callingNode, DicomNode calledNode, DicomParam... keys) {
        // The keys go out exactly as given, so a caller must include the QueryRetrieveLevel key
        // itself. The wrapper adds QueryRetrieveLevel STUDY in this three-argument form.
        return exchange(callingNode, calledNode, SOPClass.StudyRootQueryRetrieveInformationModelFind, null, null, null, keys);
    }

    /**
     * Sends one C-FIND, C-MOVE (with a destination) or C-GET (with a directory) request and reads
     * the responses until the final one. Any failure on the way gives status 0xC000 (unable to
     * process) with the error as message.
     */
    static DicomState exchange(DicomNode callingNode, DicomNode calledNode, String sopClass, String destination,
                               File directory, DicomProgress progress, DicomParam... keys) {
        Responses responses = new Responses(progress, directory, callingNode.aet);
        Association association = null;
        try {
            Set<String> sopClasses = new HashSet<>();
            sopClasses.add(sopClass);
            LinkedList<SCUSCPRoleSelection> roles = new LinkedList<>();
            if (directory != null) {
                // C-GET: the stored instances come back on this association, so it offers the image
                // storage classes (all storage classes would pass the limit of 128 contexts) with this
                // side as their SCP.
                for (Object storage : SOPClass.getSetOfStorageSOPClasses()) {
                    if (SOPClass.isImageStorage((String) storage)) {
                        sopClasses.add((String) storage);
                        roles.add(new SCUSCPRoleSelection((String) storage, false, true));
                    }
                }
            }
            // One context per class, offering the uncompressed transfer syntaxes.
            association = AssociationFactory.createNewAssociation(calledNode.hostname, calledNode.port, calledNode.aet, callingNode.aet,
                    PresentationContextListFactory.createNewPresentationContextList(sopClasses, 0, true, false), roles, false);
            AttributeList identifier = new AttributeList();
            for (DicomParam key : keys) {
                Attribute attribute = AttributeFactory.newAttribute(new AttributeTag(key.tag >>> 16, key.tag & 0xFFFF));
                for (String value : key.values) {
                    attribute.addValue(value);
                }
                identifier.put(attribute);
            }
            byte context = association.getSuitablePresentationContextID(sopClass);
            byte[] command = directory != null ? new CGetRequestCommandMessage(sopClass).getBytes()
                    : destination != null ? new CMoveRequestCommandMessage(sopClass, destination).getBytes()
                    : new CFindRequestCommandMessage(sopClass).getBytes();
            association.setReceivedDataHandler(responses);
            association.send(context, command, null);
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            identifier.write(new DicomOutputStream(encoded, null, association.getTransferSyntaxForPresentationContextID(context)));
            association.send(context, null, encoded.toByteArray());
            association.waitForPDataPDUsUntilHandlerReportsDone();
            association.release();
            return new DicomState(responses.getStatus(), String.format("DICOM status 0x%04X", responses.getStatus()), responses.found);
        } catch (Exception e) {
            if (association != null) {
                try {
                    association.abort();
                } catch (Exception ignored) {
                    // the association is gone already
                }
            }
            return new DicomState(0xC000, e.toString(), responses.found);
        }
    }

    /** Reads the responses; for C-GET it also stores each instance that arrives and answers it. */
    private static class Responses extends CompositeResponseHandler {

        final List<Attributes> found = new ArrayList<>();
        final DicomProgress progress;
        final File directory;
        final String aet;
        Association association;
        byte context;
        AttributeList storeRequest;

        Responses(DicomProgress progress, File directory, String aet) {
            this.progress = progress;
            this.directory = directory;
            this.aet = aet;
            allowData = true;
        }

        @Override
        public void sendPDataIndication(PDataPDU pdu, Association association)
                throws DicomNetworkException, DicomException, IOException {
            this.association = association;
            context = ((PresentationDataValue) pdu.getPDVList().getFirst()).getPresentationContextID();
            super.sendPDataIndication(pdu, association);
        }

        @Override
        protected void evaluateStatusAndSetSuccess(AttributeList command) {
            // 0x0001 is C-STORE-RQ: an instance of a C-GET follows as data.
            if (Attribute.getSingleIntegerValueOrDefault(command, TagFromName.CommandField, 0) == 0x0001) {
                storeRequest = command;
                return;
            }
            status = Attribute.getSingleIntegerValueOrDefault(command, TagFromName.Status, 0xFFFF);
            if (progress != null) {
                progress.setSuboperations(Attribute.getSingleIntegerValueOrDefault(command, TagFromName.NumberOfRemainingSuboperations, 0),
                        Attribute.getSingleIntegerValueOrDefault(command, TagFromName.NumberOfCompletedSuboperations, 0),
                        Attribute.getSingleIntegerValueOrDefault(command, TagFromName.NumberOfFailedSuboperations, 0));
            }
            // 0xFF00 and 0xFF01 are pending: more responses follow.
            if (status != 0xFF00 && status != 0xFF01) {
                success = status == 0;
                setDone(true);
            }
        }

        @Override
        protected void makeUseOfDataSet(AttributeList data) {
            if (storeRequest == null) {
                found.add(new Attributes(data));
                return;
            }
            String sopClass = Attribute.getSingleStringValueOrNull(storeRequest, TagFromName.AffectedSOPClassUID);
            String instance = Attribute.getSingleStringValueOrNull(storeRequest, TagFromName.AffectedSOPInstanceUID);
            int messageId = Attribute.getSingleIntegerValueOrDefault(storeRequest, TagFromName.MessageID, 0);
            storeRequest = null;
            try {
                // Only uncompressed transfer syntaxes were offered, so the instance is written as
                // explicit VR little endian, named by its SOP Instance UID.
                FileMetaInformation.addFileMetaInformation(data, TransferSyntax.ExplicitVRLittleEndian, aet);
                data.write(new File(directory, instance), TransferSyntax.ExplicitVRLittleEndian, true, true);
                association.send(context, new CStoreResponseCommandMessage(sopClass, instance, messageId, 0).getBytes(), null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
