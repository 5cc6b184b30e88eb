/*
 * Checks the about, help and registration screens through the menu. An unregistered start shows
 * the about form, then a reminder screen with no commands, then the main canvas. Wrong keys are
 * refused.
 */
package elnenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AboutTest extends Harness {

    @Test
    public void anUnregisteredCopyShowsAboutThenTheReminderWithoutOk() throws Exception {
        start("--impl", "org.microemu.cldc.file.FileSystem");
        waitFor(() -> current() == midlet.infoForm);
        command(midlet.okCommand);
        // The reminder screen is recognised by its title, must offer no commands, and then gives
        // way to the bw canvas without any input.
        waitFor(() -> "Незарегистрированный".equals(current().getTitle()));
        assertTrue(commands().isEmpty());
        waitFor(() -> current() instanceof unnamed.bw);
    }

    @Test
    public void aboutShowsNameVersionVendorAndState() throws Exception {
        menu(7, 3);
        waitFor(() -> current() == midlet.infoForm);
        assertTrue(midlet.infoText.getText().startsWith("ElneNor\nВерсия: 1.0.0\nExample Studio\nНе зарегистрировано"));
    }

    @Test
    public void helpShowsTheKeys() throws Exception {
        menu(7, 2);
        waitFor(() -> current() == midlet.infoForm);
        assertTrue(midlet.infoText.getText().contains("Меню: "));
    }

    @Test
    public void wrongKeysAreRefusedAndTheCopyStaysUnregistered() throws Exception {
        menu(7, 1);
        waitFor(() -> current() == midlet.inputBox);
        // The title of the key prompt must contain the ID shown in the about text, taken from
        // after the "ID: " or "ID " marker.
        assertTrue(midlet.inputBox.getTitle().contains(midlet.infoText.getText().split("ID:? ")[1]));
        answer("");
        assertEquals("Неверный ключ", error());
        menu(7, 1);
        answer("0123ABCD");
        assertEquals("Неверный ключ", error());
        startProgram();
    }
}
