/*
 * Runs an Orthanc server as a child process for the tests. The constructor makes a temp storage
 * directory, starts the server with the config from the test classpath, passes the directory in
 * the environment, and polls HTTP /system until it answers. close() stops the process and deletes
 * the directory, so use it with try-with-resources.
 */
package app.pacs.query;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * The PACS peer of the tests: Debian's Orthanc, run with src/test/resources/orthanc.json, which knows
 * the app's default AE title and port (IDV-Android, 11112) as a C-MOVE destination on 127.0.0.1.
 * Its storage and log go to a temp dir that close() removes.
 */
public class OrthancPeer implements AutoCloseable {

    /** Where the tests reach the PACS: this machine. */
    public static final String HOST = "127.0.0.1";
    /** These three match orthanc.json. */
    public static final String AE_TITLE = "ORTHANC";
    public static final int DICOM_PORT = 14242;
    public static final int HTTP_PORT = 18042;

    /**
     * Temp directory holding the server's storage and its log.
     */
    private final Path storage;
    private final Process process;

    /** Starts Orthanc and returns once its HTTP port answers. */
    public OrthancPeer() throws Exception {
        storage = Files.createTempDirectory("orthanc");
        ProcessBuilder builder = new ProcessBuilder("/usr/sbin/Orthanc",
                new File(OrthancPeer.class.getResource("/orthanc.json").toURI()).getPath());
        // Sets ORTHANC_STORAGE in the child's environment to the temp directory.
        builder.environment().put("ORTHANC_STORAGE", storage.toString());
        // Merges stderr into stdout and writes both to orthanc.log inside storage, so close()
        // deletes the log too.
        builder.redirectErrorStream(true).redirectOutput(storage.resolve("orthanc.log").toFile());
        process = builder.start();
        // Tries every 100 ms and gives up after 301 tries (about 30 s) or as soon as the process
        // has exited.
        for (int i = 0; ; i++) {
            try {
                // Any successful open shows the HTTP port is serving, so the stream is closed at
                // once.
                new URL("http://" + HOST + ":" + HTTP_PORT + "/system").openStream().close();
                return;
            } catch (IOException e) {
                if (i == 300 || !process.isAlive()) {
                    // The caller never gets an object to close, so the process and directory are
                    // cleaned up here before throwing.
                    close();
                    throw new IllegalStateException("Orthanc did not start", e);
                }
                Thread.sleep(100);
            }
        }
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        // Waits for the exit so the server has stopped writing before its files are deleted.
        process.waitFor();
        try (Stream<Path> files = Files.walk(storage)) {
            // Reverse order puts children before their directories, so each directory is empty
            // when deleted; failed deletes are ignored.
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }
}
