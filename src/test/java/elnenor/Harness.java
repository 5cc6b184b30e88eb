package elnenor;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.stream.Stream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.r;
import unnamed.z;

/**
 * Starts the real MIDlet in headless MicroEmulator, with the phone's file roots under a temporary
 * home, and answers its screens through ElneNor's own fields and commands.
 */
public abstract class Harness {
    // key codes of MicroEmulator's default device
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, CLEAR = -8, STAR = 42, POUND = 35;
    /**
     * nanoTime in the name gives each run its own home, so files left by an earlier run are never
     * seen.
     */
    static final File HOME = new File(System.getProperty("java.io.tmpdir"), "elnenor-" + System.nanoTime());

    static {
        // This runs before any test starts MicroEmulator, which then keeps its settings and file
        // roots under HOME/.microemulator, the tree that c points into.
        HOME.mkdirs();
        System.setProperty("user.home", HOME.getPath());
    }

    ElneNor midlet;
    int down = DOWN;    // LEFT when the main screen is turned
    final File c = new File(HOME, ".microemulator/filesystem/c");

    /** Each test starts on a new phone: no settings, empty roots. */
    @Before
    public void startNewPhone() throws Exception {
        // Clearing the whole tree drops the stored records as well as the files on the roots, so
        // nothing carries over from an earlier test.
        delete(new File(HOME, ".microemulator"));
        startProgram();
    }

    /**
     * Children go first because a folder is only deleted once it is empty. listFiles gives null
     * for a plain or missing file, which ends the recursion.
     */
    static void delete(File file) {
        File[] children = file.listFiles();
        for (int index = 0; children != null && index < children.length; index++) {
            delete(children[index]);
        }
        file.delete();
    }

    /** Starts it, passing the about box of an unregistered copy and its reminder. */
    void startProgram() throws Exception {
        start("--impl", "org.microemu.cldc.file.FileSystem");
        // The about box comes first. After OK, the same form shows the unregistered reminder
        // before the main screen appears.
        waitFor(() -> current() == midlet.infoForm);
        command(midlet.okCommand);
        waitFor(() -> "Незарегистрированный".equals(midlet.infoForm.getTitle()));
        // Listing the roots gets more time than the default five seconds.
        waitFor(() -> current() instanceof unnamed.bw && listing(0).length > 0, 8000);
    }

    void start(String... implementation) throws Exception {
        // Kept so that the wait below only accepts a MIDlet other than the one started before.
        ElneNor previous = midlet;
        // The file-backed record store keeps settings on disk under HOME, so they survive a second
        // startProgram within one test.
        Headless.main(Stream.concat(Stream.of(implementation), Stream.of("--rms", "file", "--usesystemclassloader",
                "elnenor.ElneNor", "--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF")).toArray(String[]::new));
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof ElneNor && MIDletBridge.getCurrentMIDlet() != previous);
        midlet = (ElneNor) MIDletBridge.getCurrentMIDlet();
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    Displayable current() {
        return display().getCurrent();
    }

    void key(int... codes) throws Exception {
        for (int code : codes) {
            display().keyPressed(code);
            // The short pause lets each key be handled before the next one.
            Thread.sleep(20);
        }
    }

    void command(Command command) throws Exception {
        display().commandAction(command, current());
        Thread.sleep(50);
    }

    Vector<?> commands() throws Exception {
        // getCommands is not public, hence the reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return (Vector<?>) commands.invoke(current());
    }

    /** Opens the menu with its command, then picks the item at each index in turn. */
    void menu(int... path) throws Exception {
        // The first command of the current screen opens the menu.
        command((Command) commands().elementAt(0));
        for (int index : path) {
            // Steps with the field down, so the same index also works when the screen is turned.
            for (int step = 0; step < index; step++) {
                key(down);
            }
            key(FIRE);
        }
    }

    /** Answers the input box that comes up with text (null: Back). */
    void answer(String text) throws Exception {
        waitFor(() -> current() == midlet.inputBox);
        if (text != null) {
            midlet.inputBox.setString(text);
        }
        reply(text == null ? midlet.backCommand : midlet.okCommand);
    }

    /** Answers the password form; repeat goes into its second field. */
    void password(String text, String repeat) throws Exception {
        waitFor(() -> current() == midlet.passwordForm);
        midlet.passwordInputField.setString(text);
        // A null repeat leaves the second field as it is.
        if (repeat != null) {
            ((javax.microedition.lcdui.TextField) midlet.passwordForm.get(1)).setString(repeat);
        }
        reply(midlet.okCommand);
    }

    void confirm(boolean yes) throws Exception {
        waitFor(() -> current() == midlet.confirmAlert);
        reply(yes ? midlet.okCommand : midlet.backCommand);
    }

    /** Presses once the job's thread waits on the prompt, as a person's press comes later. */
    void reply(Command command) throws Exception {
        Field waiting = ElneNor.class.getDeclaredField("waitingThread");
        // waitingThread is private. Polling until it is non-null keeps the press from arriving
        // before the wait.
        waiting.setAccessible(true);
        waitFor(() -> waiting.get(midlet) != null);
        command(command);
    }

    /** Waits for the error alert, closes it and returns its text. */
    String error() throws Exception {
        waitFor(() -> current() == midlet.errorAlert);
        command(midlet.okCommand);
        return midlet.errorAlert.getString();
    }

    /** Paints the screen and gives the colour at x, y. */
    int pixel(int x, int y) {
        // Paints into an off-screen image the size of the screen, so no window is needed.
        Image image = Image.createImage(current().getWidth(), current().getHeight());
        display().paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte, so results compare with plain 0xRRGGBB values.
        return rgb[0] & 0xFFFFFF;
    }

    z panel(int index) throws Exception {
        Field panels = ElneNor.class.getDeclaredField("panels");
        panels.setAccessible(true);
        return ((z[]) panels.get(midlet))[index];
    }

    r[] listing(int index) throws Exception {
        Field entries = z.class.getDeclaredField("entries");
        entries.setAccessible(true);
        return (r[]) entries.get(panel(index));
    }

    boolean lists(int index, String name) throws Exception {
        for (r entry : listing(index)) {
            if (entry.d.equals(name)) {
                return true;
            }
        }
        return false;
    }

    int activePanel() throws Exception {
        Field controller = ElneNor.class.getDeclaredField("panelController");
        controller.setAccessible(true);
        // This is 0 or 1, the same index that panel() and listing() take.
        return ((unnamed.x) controller.get(midlet)).active;
    }

    /** Moves the cursor of the active panel onto the entry of that name. */
    void select(String name) throws Exception {
        // Always steps with DOWN, not down. The check fails once the steps reach the listing's
        // length, so a missing name stops the test instead of pressing forever.
        for (int step = 0; !panel(activePanel()).a().d.equals(name); step++) {
            assertTrue("no entry " + name, step < listing(activePanel()).length);
            key(DOWN);
        }
    }

    /** Opens a folder of the phone's root c in the active panel, from the roots list. */
    void open(String... path) throws Exception {
        // The path starts at root c: open() alone enters c, and open("a", "b") enters c, then a,
        // then b. Each name is awaited before the cursor looks for it.
        for (String name : ("c/" + String.join("/", path)).split("/")) {
            waitFor(() -> lists(activePanel(), name));
            select(name);
            key(FIRE);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition) throws Exception {
        waitFor(condition, 5000);
    }

    static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is tested before the deadline, so one that already holds passes even with
        // zero millis.
        while (!condition.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
