/*
 * Writes a zip of two entries to a temporary folder, each holding "data of " plus its entry name
 * in UTF-8, then checks ArchiveReader's contract. readEntry returns an entry's whole bytes, and
 * open returns a stream at the entry's start. A missing name gives null from open but
 * FileNotFoundException from readEntry, and constructing on a path that does not exist throws
 * IOException.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ArchiveReaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsOneEntryOfAStudyZip() throws IOException {
        File zip = folder.newFile("study.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[] {"c2xpY2Ux", "c2xpY2Uy"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(("data of " + name).getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        ArchiveReader reader = new ArchiveReader(zip.getPath());
        assertArrayEquals("data of c2xpY2Uy".getBytes("UTF-8"), reader.readEntry("c2xpY2Uy"));
        try (InputStream in = reader.open("c2xpY2Ux")) {
            // 'd' is the first byte of "data of ...", which shows the stream starts at the
            // beginning of the entry.
            assertEquals('d', in.read());
        }
        assertNull(reader.open("missing"));
        try {
            reader.readEntry("missing");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try {
            new ArchiveReader(new File(folder.getRoot(), "none.zip").getPath());
            fail();
        } catch (IOException expected) {
        }
    }
}
