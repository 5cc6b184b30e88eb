/*
 * Drives the text editor bd through the menus: opening, changing and saving a file, creating,
 * saving under a new name and encrypting a new HTML file, scrolling and searching, and the
 * settings and appearance options. The editor is reached by reflection on ElneNor's private
 * textEditor field. edit writes a UTF-8 file into the test folder c and opens it from the panel.
 */
package elnenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;

import unnamed.bd;
import unnamed.bw;

public class EditorTest extends Harness {

    bd editor() throws Exception {
        // Reads the private field by reflection; it is null while no editor is open, and several
        // waits rely on that.
        Field field = ElneNor.class.getDeclaredField("textEditor");
        field.setAccessible(true);
        return (bd) field.get(midlet);
    }

    void edit(String name, String text) throws Exception {
        Files.write(new File(c, name).toPath(), text.getBytes("UTF-8"));
        open();
        select(name);
        menu(5, 0);
        waitFor(() -> editor() != null && current() instanceof bw);
    }

    @Test
    public void opensEditsAndSavesAFile() throws Exception {
        edit("e.txt", "Привет");
        menu(0);
        waitFor(() -> current() == midlet.inputBox);
        assertEquals("Привет", midlet.inputBox.getString());
        answer("Пока");
        menu(1);
        waitFor(() -> "Пока".equals(new String(Files.readAllBytes(new File(c, "e.txt").toPath()), "UTF-8")));
    }

    @Test
    public void newHtmlFileSavesAsAndEncryptsAs() throws Exception {
        open();
        menu(5, 1, 1);
        answer("n.html");
        waitFor(() -> editor() != null);
        menu(2);
        answer("m.html");
        waitFor(() -> new File(c, "m.html").exists());
        assertTrue(new String(Files.readAllBytes(new File(c, "m.html").toPath())).startsWith("<html>"));
        assertEquals("m.html", editor().a_2);
        menu(3);
        answer("m.enc");
        password("pw", "pw");
        waitFor(() -> new File(c, "m.enc").length() > 16);
        // The encrypted file must start with the four characters ENC1 and, by the wait above, be
        // longer than 16 bytes.
        assertEquals("ENC1", new String(Files.readAllBytes(new File(c, "m.enc").toPath()), 0, 4));
    }

    @Test
    public void scrollsFindsAndReportsWhatIsMissing() throws Exception {
        // Sixty lines of "a\n" take 120 characters, so one DOWN gives offset 2, the first "one"
        // starts at 120 and the second at 128 ("one\ntwo\n" is 8 characters); a_2() reports that
        // offset.
        edit("f.txt", "a\n".repeat(60) + "one\ntwo\none\n");
        key(DOWN);
        assertEquals(2, editor().a_2());
        key(RIGHT, LEFT, UP);
        assertEquals(0, editor().a_2());
        menu(4, 0);
        answer("one");
        waitFor(() -> editor().a_2() == 120);
        menu(4, 1);
        waitFor(() -> editor().a_2() == 128);
        // menu(4, 2) goes back from the match at 128 to the earlier one at 120.
        menu(4, 2);
        waitFor(() -> editor().a_2() == 120);
        menu(4, 0);
        answer("zzz");
        assertEquals("Не найдено: zzz", error());
    }

    @Test
    public void settingsFormKeepsEncodingSizeAndLandscape() throws Exception {
        Files.write(new File(c, "k.txt").toPath(), new byte[2000]);
        menu(5, 2);
        waitFor(() -> current() == midlet.textEditForm);
        assertEquals("UTF-8", midlet.encodingChoice.getString(midlet.encodingChoice.getSelectedIndex()));
        assertEquals("50", midlet.maxFileSizeField.getString());
        midlet.maxFileSizeField.setString("");
        command(midlet.okCommand);
        // An empty maximum size is refused.
        assertEquals("Not an allowed number", error());
        menu(5, 2);
        midlet.landscapeChoice.setSelectedIndex(0, true);
        midlet.encodingChoice.setSelectedIndex(2, true);
        // k.txt was written with 2000 bytes, which must exceed a limit of 1, so opening it below
        // fails with the size error.
        midlet.maxFileSizeField.setString("1");
        command(midlet.okCommand);
        open();
        select("k.txt");
        menu(5, 0);
        assertTrue(error().startsWith("Файл больше"));
        menu(5, 2);
        assertEquals("ISO-8859-1", midlet.encodingChoice.getString(midlet.encodingChoice.getSelectedIndex()));
        command(midlet.backCommand);
        menu(5, 1, 0);
        answer("l.txt");
        waitFor(() -> editor() != null && current() instanceof bw);
        // After landscape was chosen, the top-left pixel of a new file's editor must be white.
        assertEquals(0xFFFFFF, pixel(0, 0));
    }

    @Test
    public void fullScreenIsKeptAndAppearanceChanges() throws Exception {
        edit("g.txt", "g");
        menu(5);
        menu(6, 0, 3);
        assertEquals(1644912, pixel(2, current().getHeight() - 2));
        menu(6, 2, 2);
        menu(7);
        waitFor(() -> editor() == null);
        menu(5, 0);
        // After the editor is closed and reopened, b_2() must still report full-screen mode.
        waitFor(() -> editor() != null && ((bw) current()).b_2());
    }
}
