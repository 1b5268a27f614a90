/*
 * Checks FileUtil's storage paths, free-space choice, MD5 checksum, text reading and unzip. This
 * includes unzipping into subfolders and refusing an entry whose path climbs out of the target
 * folder.
 */
package br.com.obvirex.fivepress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.obvirex.sdk.utils.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class FileUtilTest extends AppTest {

    /**
     * Writes a zip that holds a single entry with the given name and UTF-8 text.
     */
    private static File zip(File file, String entry, String text) throws Exception {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        out.putNextEntry(new ZipEntry(entry));
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file;
    }

    @Test
    public void filesAndTempFoldersLieInTheAppsStorage() {
        assertEquals(new File(app.getFilesDir(), "ed.zip"), FileUtil.getFile("ed.zip"));
        assertEquals(app.getFilesDir().getPath(), FileUtil.getFilesDirStr());
        assertTrue(FileUtil.getFreeSpace() > 0);
        File temp = FileUtil.getTempFilesDir();
        assertTrue(temp.isDirectory());
        assertEquals(new File(app.getExternalFilesDirs(null)[0], FileUtil.TEMP_FOLDER), temp);
        assertEquals(new File(temp, "ed.zip"), FileUtil.getFileOnTempDir("ed.zip"));
        assertTrue(FileUtil.getTempFreeSpace() > 0);
        // File.getFreeSpace returns 0 for a path that does not exist, so the app's files folder is
        // chosen.
        assertEquals(app.getFilesDir(), FileUtil.maiorSpaceStorage(new File[] {new File("/sem/disco"), app.getFilesDir()}));
    }

    @Test
    public void checksumReadingAndUnzipIntoSubfoldersWorkAndUnzipRefusesEntriesOutsideTheTarget() throws Exception {
        File text = FileUtil.getFile("abc.txt");
        Files.write(text.toPath(), "abc".getBytes("UTF-8"));
        // The checksum is expected as 32 lowercase hex digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", FileUtil.getMD5Checksum(text));
        // Reading appends the line separator after the line, so a file without a final newline
        // gains one.
        assertEquals("abc" + System.getProperty("line.separator"), FileUtil.readFileToString(text));
        assertTrue(FileUtil.readFileFromAssetsToString("config.properties").contains("splash.file=splash.html"));

        File target = new File(app.getFilesDir(), "42");
        target.mkdir();
        assertTrue(FileUtil.unzip(zip(FileUtil.getFile("ok.zip"), "ed000042pg0001.html", "<html/>"), target.getAbsolutePath() + "/"));
        assertEquals("<html/>", new String(Files.readAllBytes(new File(target, "ed000042pg0001.html").toPath()), "UTF-8"));

        // An entry inside img/ is extracted, with its folder created.
        assertTrue(FileUtil.unzip(zip(FileUtil.getFile("sub.zip"), "img/pagina.png", "png"), target.getAbsolutePath() + "/"));
        assertTrue(new File(target, "img/pagina.png").isFile());

        // An entry named ../fora.html would land beside the target, so unzip returns false and no
        // such file is written.
        assertFalse(FileUtil.unzip(zip(FileUtil.getFile("fora.zip"), "../fora.html", "<html/>"), target.getAbsolutePath() + "/"));
        assertFalse(new File(app.getFilesDir(), "fora.html").exists());
    }
}
