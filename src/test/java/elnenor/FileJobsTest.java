/*
 * Covers the panel's file jobs on the test folder c: making folders, renaming, deleting marked
 * trees after confirmation, copying and pasting with replacement, transfer to the second panel,
 * keeping the start folder, the properties form, and the progress box and cancel of a large copy.
 */
package elnenor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

import org.junit.Test;

public class FileJobsTest extends Harness {

    @Test
    public void createsAFolderUnlessTheNameIsEmpty() throws Exception {
        open();
        menu(1, 3);
        answer("made");
        waitFor(() -> lists(0, "made") && new File(c, "made").isDirectory());
        menu(1, 3);
        answer("");
        menu(1, 3);
        answer(null);
        // A blank or cancelled name must create nothing, so after a short pause only made is in c.
        Thread.sleep(300);
        assertEquals(1, c.list().length);
    }

    @Test
    public void renamesWithTheCurrentNameOffered() throws Exception {
        new File(c, "old.txt").createNewFile();
        open();
        select("old.txt");
        menu(1, 2);
        waitFor(() -> current() == midlet.inputBox);
        assertEquals("old.txt", midlet.inputBox.getString());
        answer("new.txt");
        waitFor(() -> new File(c, "new.txt").exists() && lists(0, "new.txt"));
    }

    @Test
    public void deletesMarkedEntriesWithContentOnlyWhenConfirmed() throws Exception {
        new File(c, "d/e").mkdirs();
        new File(c, "d/e/x.txt").createNewFile();
        new File(c, "f.txt").createNewFile();
        open();
        menu(2, 4);
        menu(1, 1);
        confirm(false);
        menu(1, 1);
        confirm(true);
        // After the confirmed delete, folder d with its nested content and f.txt are gone both
        // from disk and from the listing.
        waitFor(() -> c.list().length == 0 && listing(0).length == 0);
    }

    @Test
    public void copiesAndPastesFoldersReplacingAfterConfirm() throws Exception {
        new File(c, "src/sub").mkdirs();
        Files.write(new File(c, "src/a.txt").toPath(), "new".getBytes());
        Files.write(new File(c, "src/sub/b.txt").toPath(), "b".getBytes());
        new File(c, "dst").mkdir();
        Files.write(new File(c, "dst/a.txt").toPath(), "old".getBytes());
        open("src");
        waitFor(() -> lists(0, "sub"));
        menu(2, 4);
        menu(2, 0);
        // * goes up from src to c, where dst is entered with fire before pasting.
        key(STAR);
        waitFor(() -> lists(0, "dst"));
        select("dst");
        key(FIRE);
        waitFor(() -> lists(0, "a.txt"));
        menu(2, 1);
        // dst/a.txt already exists, so pasting asks first; after yes it holds the new content, and
        // the subfolder is copied with its file.
        confirm(true);
        waitFor(() -> lists(0, "sub"));
        assertArrayEquals("new".getBytes(), Files.readAllBytes(new File(c, "dst/a.txt").toPath()));
        assertArrayEquals("b".getBytes(), Files.readAllBytes(new File(c, "dst/sub/b.txt").toPath()));
    }

    @Test
    public void transfersToTheOtherPanel() throws Exception {
        new File(c, "dst").mkdir();
        Files.write(new File(c, "t.txt").toPath(), "t".getBytes());
        open();
        select("t.txt");
        menu(2, 2);
        // Transfer fails while the second panel has no listing; the right key then switches to
        // that panel so it can be opened at dst.
        assertEquals("Вторая панель не подключена", error());
        key(RIGHT);
        menu(0, 0);
        open("dst");
        key(LEFT);
        menu(2, 2);
        waitFor(() -> lists(1, "t.txt"));
        assertArrayEquals("t".getBytes(), Files.readAllBytes(new File(c, "dst/t.txt").toPath()));
    }

    @Test
    public void theStartFolderIsKeptAcrossRestarts() throws Exception {
        new File(c, "home").mkdir();
        new File(c, "home/mine.txt").createNewFile();
        open("home");
        waitFor(() -> lists(0, "mine.txt"));
        menu(2, 3);
        startProgram();
        // Right after the restart the panel already lists home, with no open needed.
        assertTrue(lists(0, "mine.txt"));
        menu(1, 0);
        menu(0, 0);
        waitFor(() -> lists(0, "mine.txt"));
    }

    @Test
    public void propertiesShowDetailsAndWriteFlagsBackOnOk() throws Exception {
        Files.write(new File(c, "p.txt").toPath(), new byte[1536]);
        open();
        select("p.txt");
        menu(6);
        waitFor(() -> current() == midlet.propertiesForm);
        assertTrue(midlet.propsText.getText().contains("Имя: p.txt\nТип: Файл"));
        assertTrue(midlet.propsText.getText().contains("Размер: 1.5 Кб"));
        assertTrue(midlet.propertiesChoice.isSelected(0) && midlet.propertiesChoice.isSelected(1));
        midlet.propertiesChoice.setSelectedIndex(1, false);
        // Back must discard the cleared box, so the file keeps owner write; only OK writes the
        // flags back.
        command(midlet.backCommand);
        assertTrue(Files.getPosixFilePermissions(new File(c, "p.txt").toPath()).contains(PosixFilePermission.OWNER_WRITE));
        menu(6);
        midlet.propertiesChoice.setSelectedIndex(1, false);
        command(midlet.okCommand);
        waitFor(() -> !Files.getPosixFilePermissions(new File(c, "p.txt").toPath()).contains(PosixFilePermission.OWNER_WRITE));
    }

    @Test
    public void copyShowsProgressAndStopsOnCancel() throws Exception {
        try (RandomAccessFile big = new RandomAccessFile(new File(c, "big.bin"), "rw")) {
            // A 200 MiB file makes the copy run long enough to catch the progress box while it is
            // shown.
            big.setLength(200L << 20);
        }
        new File(c, "dst").mkdir();
        open();
        select("big.bin");
        menu(2, 0);
        select("dst");
        key(FIRE);
        waitFor(() -> listing(0).length == 0);
        menu(2, 1);
        File copy = new File(c, "dst/big.bin");
        waitFor(() -> copy.length() > 0);
        // A black pixel at x 0, three rows above the bottom, is the left border of the progress
        // box. Once CLEAR cancels, the area turns white again and the copy is left short.
        waitFor(() -> pixel(0, current().getHeight() - 3) == 0);
        key(CLEAR);
        waitFor(() -> lists(0, "big.bin"));
        assertTrue(copy.length() < 200L << 20);
        assertEquals(0xFFFFFF, pixel(0, current().getHeight() - 3));
        copy.delete();
    }
}
