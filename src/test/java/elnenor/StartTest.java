/*
 * Drives the MIDlet through its start screens, menus, panels, settings, saved connections and
 * exit, pressing keys and commands through the harness and reading private state by reflection.
 * Each test begins on the new phone that the harness sets up, so files made under c belong to that
 * test alone.
 */
package elnenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.bw;
import unnamed.o;

public class StartTest extends Harness {

    @Test
    public void startsWithTwoPanelsAndTheRoots() throws Exception {
        // At start only the first panel is filled, with the roots; the second stays empty until a
        // root is opened in it.
        assertTrue(lists(0, "c") && lists(0, "e"));
        assertEquals(0, listing(1).length);
        assertEquals(0x3060C0, pixel(0, 0));
    }

    @Test
    public void withoutFileConnectionShowsTheErrorAndEnds() throws Exception {
        // The second start gets no --impl argument and the property announcing the file API is
        // cleared, so the new instance shows an error naming jsr75 and then ends.
        System.clearProperty("microedition.io.file.FileConnection.version");
        start();
        assertTrue(error().contains("jsr75"));
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    /**
     * The bw screen keeps the menu now shown in openMenu, or null when no menu is open.
     */
    private Object openMenu() throws Exception {
        Field field = bw.class.getDeclaredField("openMenu");
        field.setAccessible(true);
        return field.get(current());
    }

    @Test
    public void menuOpensEverySubmenuAndCloses() throws Exception {
        o root = ((bw) current()).a_4;
        // Each listed item opens a submenu; LEFT steps back to the root menu and CLEAR closes the
        // menu entirely.
        for (int item : new int[] {0, 1, 2, 3, 4, 5, 7}) {
            menu(item);
            assertNotSame(root, openMenu());
            key(LEFT);
            assertSame(root, openMenu());
            key(CLEAR);
            assertNull(openMenu());
        }
        // Picking an item inside submenu 5 opens a deeper menu, which is then painted; the colour
        // is not checked.
        menu(5, 1);
        assertNotSame(root, openMenu());
        pixel(0, 0);
    }

    @Test
    public void panelsMoveSwitchEnterMarkAndReconnect() throws Exception {
        new File(c, "a").mkdir();
        new File(c, "b.txt").createNewFile();
        new File(c, ".hidden").createNewFile();
        // With no path, "c/" + "" splits to just ["c"], so only root c is opened.
        open();
        waitFor(() -> lists(0, "b.txt"));
        assertFalse(lists(0, ".hidden"));
        select("a");
        // From a, DOWN moves to b.txt and POUND marks it, leaving b.txt as the only marked entry.
        key(DOWN, POUND);
        assertEquals("b.txt", panel(0).a_2()[0].d);
        menu(2, 4);
        assertEquals(2, panel(0).a_2().length);
        menu(2, 5);
        select("a");
        // Folder a is empty, so entering it empties the listing; STAR returns to c.
        key(FIRE);
        waitFor(() -> listing(0).length == 0);
        key(STAR);
        waitFor(() -> lists(0, "a"));
        new File(c, "new.txt").createNewFile();
        // new.txt is made outside the program, so it shows only after this menu action.
        menu(1, 4);
        waitFor(() -> lists(0, "new.txt"));
        menu(1, 0);
        waitFor(() -> lists(0, "e"));
        key(RIGHT);
        menu(0, 0);
        waitFor(() -> lists(1, "e"));
        menu(0, 2);
        waitFor(() -> listing(1).length == 0);
        key(LEFT);
        assertEquals(0, activePanel());
    }

    @Test
    public void settingsAreKeptAcrossRestartsAndShowHiddenFiles() throws Exception {
        new File(c, ".hidden").createNewFile();
        // On a new phone the settings form starts with cache size 4.
        menu(7, 0);
        assertEquals("4", midlet.cacheSizeField.getString());
        midlet.settingsChoice.setSelectedFlags(new boolean[] {true, true, false});
        midlet.cacheSizeField.setString("7");
        command(midlet.okCommand);
        assertEquals(0xFFFFFF, pixel(0, 0));
        open();
        waitFor(() -> lists(0, ".hidden"));
        startProgram();
        // The saved settings turn the main screen after the restart, so menu steps now use LEFT.
        down = LEFT;
        menu(7, 0);
        assertEquals("7", midlet.cacheSizeField.getString());
        assertTrue(midlet.settingsChoice.isSelected(0) && midlet.settingsChoice.isSelected(1));
        midlet.cacheSizeField.setString("");
        command(midlet.okCommand);
        assertEquals("Not an allowed number", error());
    }

    @Test
    public void connectionsAreSavedLoadedAndDeleted() throws Exception {
        menu(0, 1, 0);
        assertSame(midlet.connectForm, current());
        midlet.nameField.setString("home");
        midlet.connModeChoice.setSelectedIndex(1, true);
        // Calling itemStateChanged by hand stands in for the form's own notice and fills in port
        // 990.
        midlet.itemStateChanged(midlet.connModeChoice);
        assertEquals("990", midlet.portField.getString());
        command(midlet.saveCommand);
        command(midlet.backCommand);
        menu(0, 1, 1);
        assertEquals("home", midlet.nameField.getString());
        assertEquals("990", midlet.portField.getString());
        command(midlet.deleteCommand);
        command(midlet.backCommand);
        // After the delete, loading the same entry shows an empty name.
        menu(0, 1, 1);
        assertEquals("", midlet.nameField.getString());
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        menu(8);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
