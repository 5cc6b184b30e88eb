/*
 * Exercises the encryption and zip menu jobs on real files in the test folder c. The tests check
 * the refusals (empty or mismatched password, wrong password, compressed zip entries) and that
 * contents come back byte for byte.
 */
package elnenor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class CryptArchiveTest extends Harness {

    @Test
    public void encryptsAndDecryptsRefusingBadPasswords() throws Exception {
        // 5000 bytes from a seeded Random, so the round trip is repeatable.
        byte[] data = new byte[5000];
        new java.util.Random(1).nextBytes(data);
        Files.write(new File(c, "a.bin").toPath(), data);
        open();
        select("a.bin");
        menu(3, 0);
        password("", "");
        assertEquals("Пустой пароль", error());
        menu(3, 0);
        password("pw", "px");
        assertEquals("Пароли не совпадают", error());
        menu(3, 0);
        password("pw", "pw");
        waitFor(() -> lists(0, "a.bin.enc"));
        // Encrypting replaces the plain file with a.bin.enc instead of keeping both.
        assertFalse(new File(c, "a.bin").exists());
        menu(3, 1);
        password("px", null);
        assertEquals("Неверный пароль", error());
        // A wrong password must not bring a.bin back.
        assertFalse(new File(c, "a.bin").exists());
        menu(3, 1);
        password("pw", null);
        waitFor(() -> lists(0, "a.bin"));
        assertArrayEquals(data, Files.readAllBytes(new File(c, "a.bin").toPath()));
        assertFalse(new File(c, "a.bin.enc").exists());
    }

    @Test
    public void packsAndUnpacksAFolderTreeAndRefusesCompressedEntries() throws Exception {
        new File(c, "t/s").mkdirs();
        Files.write(new File(c, "t/x.txt").toPath(), "x".getBytes());
        Files.write(new File(c, "t/s/y.txt").toPath(), "yy".getBytes());
        open();
        select("t");
        menu(4, 0);
        waitFor(() -> current() == midlet.inputBox);
        assertEquals("t.zip", midlet.inputBox.getString());
        answer("t.zip");
        waitFor(() -> lists(0, "t.zip"));
        try (ZipFile zip = new ZipFile(new File(c, "t.zip"))) {
            // Four entries, among them the directory entry t/s/ and the two files, each stored
            // without compression.
            assertEquals(4, zip.size());
            assertTrue(zip.getEntry("t/s/").isDirectory());
            assertEquals(ZipEntry.STORED, zip.getEntry("t/s/y.txt").getMethod());
            assertArrayEquals("yy".getBytes(), zip.getInputStream(zip.getEntry("t/s/y.txt")).readAllBytes());
        }
        // Removes the packed tree so that unpacking has to rebuild it from t.zip.
        delete(new File(c, "t"));
        menu(1, 4);
        select("t.zip");
        menu(4, 1);
        waitFor(() -> lists(0, "t"));
        assertArrayEquals("yy".getBytes(), Files.readAllBytes(new File(c, "t/s/y.txt").toPath()));
        // java.util.zip writes this entry with the default DEFLATED method, which the unpacker
        // must refuse.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(c, "d.zip")))) {
            zip.putNextEntry(new ZipEntry("d.txt"));
            zip.write(new byte[100]);
        }
        menu(1, 4);
        select("d.zip");
        menu(4, 1);
        assertTrue(error().startsWith("Сжатие не поддерживается"));
    }
}
