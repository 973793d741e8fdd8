/*
 * Opens a zip archive by path and hands out a stream over one named entry, or that entry's bytes.
 * Each call starts a fresh scan from the start of the archive, so entries are found in stored
 * order and no state is kept between calls.
 */
package app.util;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads one entry of a study archive (a zip of slices). The file is read through a channel, so
 * interrupting the reading thread stops it with ClosedByInterruptException.
 */
public class ArchiveReader {

    private final Path path;

    public ArchiveReader(String archivePath) throws IOException {
        // A null path and a path that is not a regular file both fail at construction with
        // FileNotFoundException, so open never starts on a missing archive.
        if (archivePath == null) throw new FileNotFoundException("no archive");
        path = Paths.get(archivePath);
        if (!Files.isRegularFile(path)) throw new FileNotFoundException(archivePath);
    }

    /**
     * A stream over the named entry, to be closed by the caller; null when the archive has no
     * such entry.
     */
    public InputStream open(String entryName) throws IOException {
        ZipInputStream zip = new ZipInputStream(Channels.newInputStream(Files.newByteChannel(path, StandardOpenOption.READ)));
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            // Returns the ZipInputStream itself, positioned at the entry's data; its reads report
            // end of stream at the end of that entry.
            if (entry.getName().equals(entryName)) return zip;
        }
        zip.close();
        return null;
    }

    /**
     * The bytes of the named entry.
     */
    public byte[] readEntry(String entryName) throws IOException {
        InputStream in = open(entryName);
        // A missing entry becomes a FileNotFoundException carrying the entry name.
        if (in == null) throw new FileNotFoundException(entryName);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8 KiB chunks until read returns -1 at the end of the entry.
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) out.write(buffer, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
