package org.weasis.dicom.tool;

import com.pixelmed.dicom.StoredFilePathStrategy;
import com.pixelmed.network.ReceivedObjectHandler;
import com.pixelmed.network.StorageSOPClassSCPDispatcher;

import org.weasis.dicom.param.DicomNode;

import java.io.File;
import java.io.IOException;

/**
 * Stands in for the DICOM network wrapper's DicomListener (a small replacement that hands the work
 * to pixelmed): a storage SCP on the node's port, on every interface, writing each received instance
 * into its directory, named by its SOP Instance UID.
 */
public class DicomListener {

    /** The last listener's thread: pixelmed frees the port only when it ends, up to 5 s after stop(). */
    private static Thread lastThread;

    private final File storageDir;
    private StorageSOPClassSCPDispatcher dispatcher;
    private Thread thread;

    public DicomListener(File storageDir) throws IOException {
        if (!storageDir.isDirectory() && !storageDir.mkdirs()) {
            throw new IOException("Cannot create " + storageDir);
        }
        this.storageDir = storageDir;
    }

    /** Returns once the port listens. */
    public void start(DicomNode scpNode) throws Exception {
        if (lastThread != null) {
            lastThread.join();
        }
        // The node's hostname is never read here, while the wrapper's listener binds to it.
        dispatcher = new StorageSOPClassSCPDispatcher(scpNode.port, scpNode.aet, storageDir,
                StoredFilePathStrategy.BYSOPINSTANCEUIDINSINGLEFOLDER, new ReceivedObjectHandler() {
                    @Override
                    public void sendReceivedObjectIndication(String fileName, String transferSyntax, String callingAETitle) {
                        // the dispatcher has written the file already
                    }
                });
        thread = new Thread(dispatcher);
        lastThread = thread;
        thread.start();
        while (!dispatcher.isReady()) {
            if (!thread.isAlive()) {
                throw new IOException("Cannot listen on port " + scpNode.port);
            }
            Thread.sleep(10);
        }
    }

    public boolean isRunning() {
        return thread != null && thread.isAlive();
    }

    public synchronized void stop() {
        dispatcher.shutdown();
    }
}
