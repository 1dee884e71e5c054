/*
 * Checks unzip's static extraction against zips built during the test in a temporary folder. zip()
 * writes name/text pairs, unzipFile extracts them, and getExtractedFileNum reports the count of
 * the latest call. Because that count is kept between calls, each assertion must follow the
 * extraction it checks and come before the next one.
 */
package jp.obririx.neurontools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnzipTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A zip of name, text pairs; a name ending in "/" is a folder. */
    private String zip(String... entries) throws Exception {
        // newFile gives an empty file under the rule's folder, and JUnit removes it after the test
        // along with any extraction output.
        File file = tmp.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // Entries come in (name, text) pairs, hence the step of 2, so callers pass an even
            // number of strings.
            for (int i = 0; i < entries.length; i += 2) {
                // A folder entry such as "cards/" is written with an empty text, which gives it a
                // body of zero bytes.
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file.getPath();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void extractsThenKeepsOrOverwrites() throws Exception {
        // There are three entries: a folder, a file inside it and a file at the root, and the
        // first extraction counts all three.
        String zip = zip("cards/", "", "cards/a.txt", "new", "b.txt", "b");
        File out = new File(tmp.getRoot(), "out");
        unzip.unzipFile(zip, out.getPath());
        assertEquals(3, unzip.getExtractedFileNum());
        assertEquals("b", read(new File(out, "b.txt")));
        File a = new File(out, "cards/a.txt");
        // The extracted file is changed on disk so the next two calls can show whether it is kept
        // or replaced.
        Files.write(a.toPath(), "old".getBytes(StandardCharsets.UTF_8));

        unzip.unzipFile(zip, out.getPath(), false);
        assertEquals(1, unzip.getExtractedFileNum()); // only the folder: both files are kept
        assertEquals("old", read(a));

        // With overwrite set, both files are written again, so the count returns to 3 and a.txt
        // holds the zip's text.
        unzip.unzipFile(zip, out.getPath(), true);
        assertEquals(3, unzip.getExtractedFileNum());
        assertEquals("new", read(a));
    }

    @Test
    public void skipsEntriesLeavingTheFolder() throws Exception {
        File out = new File(tmp.getRoot(), "out");
        // Only ok.txt counts, because the entry ../evil.txt would land in tmp's root beside out,
        // and nothing is written there.
        unzip.unzipFile(zip("../evil.txt", "x", "ok.txt", "ok"), out.getPath());
        assertEquals(1, unzip.getExtractedFileNum());
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
    }

    @Test
    public void unreadableZipCountsMinusOne() throws Exception {
        // The zip path does not exist, so it cannot be opened and the count is -1, a value no
        // successful extraction can give.
        unzip.unzipFile(new File(tmp.getRoot(), "missing.zip").getPath(), tmp.newFolder().getPath());
        assertEquals(-1, unzip.getExtractedFileNum());
    }
}
