/*
 * Runs a two-panel file manager whose panels each show either the local file system through
 * FileConnection or a folder reached through a connected client object. Public actions start Job
 * threads that lock the App instance, so they run one at a time. Shared helpers pick the local or
 * the client path depending on whether the panel's client is null. Copying, encryption and ZIP
 * work stream through pump, which reports to a progress view and stops when that view is
 * cancelled. One editor buffer, with its name, panel and folder, lives between open or newFile and
 * save; settings in a_2 are written back through keep after each change; a CRC-32 of the install
 * id decides the registration state.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

import elnenor.ElneNor;

/** The application core: panels, file jobs, editor, settings and registration. */
public class App {
    /**
     * Starting text for newFile when the chosen name ends with ".html", in any letter case.
     */
    private static final String HTML_SKELETON =
            "<html>\n<head>\n<title></title>\n</head>\n<body>\n\n</body>\n</html>\n";
    /**
     * First four bytes of every file that encrypt writes; crypt compares them as one big-endian
     * int read through getInt.
     */
    private static final byte[] MAGIC = {'E', 'N', 'C', '1'};
    /**
     * Standard CRC-32 lookup table for the reflected polynomial 0xEDB88320, filled once by the
     * static block below and read by crc() for ZIP entries and the registration check.
     */
    private static final int[] CRC_TABLE = new int[256];

    static {
        for (int index = 0; index < 256; index++) {
            int value = index;
            for (int bit = 0; bit < 8; bit++) {
                // One bit step: shift right, and XOR in the polynomial when the bit shifted out
                // was 1; eight steps give the table value for one byte.
                value = (value & 1) != 0 ? (value >>> 1) ^ 0xEDB88320 : value >>> 1;
            }
            CRC_TABLE[index] = value;
        }
    }

    /**
     * Filled by load() in the constructor and written back by keep(); the methods below read and
     * set its startFolder, bufferSize(), h, b_4, c, d_2, e_2, installId and registrationKey.
     */
    public ay a_2;
    private final ElneNor midlet;
    // per panel: FTP client (null: local or unconnected) and folder (null: unconnected,
    // local: path under file:///, "" = the roots; FTP: absolute path), folders end with "/"
    private final ba[] clients = new ba[2];
    /**
     * Index 0 and 1 are the two panels; 1 - p always names the other panel.
     */
    private final String[] folders = new String[2];
    /**
     * The clipboard keeps the array passed to copyToClipboard, together with the panel and folder
     * it came from, so paste reads from that place even after the panel has moved on.
     */
    private r[] clipboard;
    private int clipboardPanel;
    private String clipboardFolder;
    /**
     * Editor state set by edit(): the text buffer and where save writes it back by default.
     */
    private StringBuffer editorText;
    private String editorName;
    private int editorPanel;
    private String editorFolder;
    /**
     * Last search text, kept between find calls; null until the first search.
     */
    private String findText;

    /**
     * A load failure is shown but does not stop construction, so the app starts with whatever a_2
     * holds.
     */
    public App(ElneNor midlet) {
        this.midlet = midlet;
        a_2 = new ay(midlet.getEncodingProperty());
        try {
            a_2.load();
        } catch (Exception e) {
            midlet.showError(message(e));
        }
        keep();     // a new install id is kept from the first start
        // An unregistered copy opens the about screen at every start.
        if (!registered()) {
            about();
        }
    }

    /** Runs a job on its own thread; its error goes to the user. */
    private abstract class Job extends Thread {
        /**
         * The action itself; any exception it throws, runtime ones included, ends up in showError.
         */
        abstract void work() throws Exception;

        /**
         * Starting in the constructor means that creating the anonymous subclass is enough, and
         * the public caller returns at once.
         */
        Job() {
            start();
        }

        // one job at a time: jobs share the panels' FTP connections
        public void run() {
            // Java monitors give no fair order, so queued jobs may run in any order. Methods that
            // do not create a Job (copyToClipboard, setStartFolder, details, freeSpace, cancel and
            // others) run on the caller's thread outside this lock.
            synchronized (App.this) {
                try {
                    work();
                } catch (Exception e) {
                    midlet.showError(message(e));
                }
            }
        }
    }

    /**
     * Exceptions without a message, for example a bare NullPointerException, fall back to toString
     * so the user still sees the class name.
     */
    private static String message(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    /**
     * Save errors are shown and swallowed, so callers continue as if the settings were stored.
     */
    private void keep() {
        try {
            a_2.save();
        } catch (Exception e) {
            midlet.showError(message(e));
        }
    }

    /**
     * Not a Job, so it does not wait for a running job: it quits both clients, stores settings and
     * disposes the midlet.
     */
    public void exit() {
        close(0);
        close(1);
        keep();
        midlet.dispose();
    }

    /**
     * Nulling the client after quit makes the helpers treat the panel as local from then on.
     */
    private void close(int p) {
        if (clients[p] != null) {
            clients[p].quit();
            clients[p] = null;
        }
    }

    /**
     * An unconnected panel (null folder) gets an empty list and an empty header.
     */
    private void refresh(int p) throws IOException {
        if (folders[p] == null) {
            midlet.refreshFileSystem(p, new r[0], "");
            return;
        }
        // Local header example: folder "E:/Music/" shows as "/E:/Music/"; with a client the header
        // starts with its connection's a field.
        String header = clients[p] != null ? clients[p].connection.a + folders[p] : "/" + folders[p];
        // hidden false lets list() drop entries flagged hidden unless a_2.c is set.
        midlet.refreshFileSystem(p, list(clients[p], folders[p], false), header);
    }

    // shows another folder of the panel; the panel stays as it was when it can't be listed
    private void go(int p, String folder) throws IOException {
        String previous = folders[p];
        folders[p] = folder;
        try {
            refresh(p);
        } catch (IOException e) {
            // Restoring the old value keeps folders[p] pointing only at folders that could be
            // listed.
            folders[p] = previous;
            throw e;
        }
    }

    // the panel's folder that files can be written into
    private String folder(int p) throws IOException {
        // Null means the panel is unconnected and "" means the local roots listing; neither can
        // take new files, so write jobs fail here first.
        if (folders[p] == null || folders[p].length() == 0) {
            throw new IOException("Нет открытой папки");
        }
        return folders[p];
    }

    /**
     * Drops any client, then tries the start folder; when that can't be listed (e.g. a card that
     * is gone) the roots are shown, and if that also fails the error reaches the user.
     */
    public void showLocal(final int p) {
        new Job() {
            void work() throws Exception {
                close(p);
                try {
                    go(p, a_2.startFolder);
                } catch (IOException e) {
                    go(p, "");
                }
            }
        };
    }

    /**
     * With the folder set to null, refresh shows an empty panel.
     */
    public void disconnect(final int p) {
        new Job() {
            void work() throws Exception {
                close(p);
                folders[p] = null;
                refresh(p);
            }
        };
    }

    /**
     * The new client connects before the old one is closed, so a failed connect leaves the panel
     * as it was; a new connection always starts in "/".
     */
    public void connect(final av connection, final int p) {
        new Job() {
            void work() throws Exception {
                ba client = new ba(connection, a_2);
                client.connect();
                close(p);
                clients[p] = client;
                folders[p] = "/";
                refresh(p);
            }
        };
    }

    /**
     * A relative name is appended with a slash: "E:/Docs/" plus "Work" gives "E:/Docs/Work/". An
     * absolute dir must end with "/" itself to keep the folder rule. Unconnected panels ignore the
     * call.
     */
    public void changeDir(final int p, final String dir, final boolean absolute) {
        new Job() {
            void work() throws Exception {
                if (folders[p] != null) {
                    go(p, absolute ? dir : folders[p] + dir + "/");
                }
            }
        };
    }

    /**
     * Trims the final slash, then cuts after the last one: "E:/Docs/Work/" becomes "E:/Docs/". A
     * local root "E:/" becomes "E:", lastIndexOf gives -1 and the result is "", the roots list.
     * "/" has length 1 and stays.
     */
    public void toParent(final int p) {
        new Job() {
            void work() throws Exception {
                String folder = folders[p];
                if (folder != null && folder.length() > 1) {
                    folder = folder.substring(0, folder.length() - 1);
                    go(p, folder.substring(0, folder.lastIndexOf('/') + 1));
                }
            }
        };
    }

    public void reload(final int p) {
        new Job() {
            void work() throws Exception {
                refresh(p);
            }
        };
    }

    private static FileConnection file(String path) throws IOException {
        return (FileConnection) Connector.open("file:///" + path);
    }

    private static String strip(String path) {
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    /**
     * Gets the entries of dir from the client, the roots (dir ""), or a local folder. With hidden
     * false, entries whose flag 2 is set are dropped unless a_2.c is set.
     */
    private r[] list(ba client, String dir, boolean hidden) throws IOException {
        Vector entries = client != null ? client.list(dir) : new Vector();
        // Each root name, such as "E:/", goes through details() like any folder.
        if (client == null && dir.length() == 0) {
            Enumeration roots = FileSystemRegistry.listRoots();
            while (roots.hasMoreElements()) {
                entries.addElement(details((String) roots.nextElement()));
            }
        } else if (client == null) {
            FileConnection connection = file(dir);
            try {
                // The second argument true includes hidden names; folder names come back with a
                // trailing "/", which details() strips for the display name.
                Enumeration names = connection.list("*", true);
                while (names.hasMoreElements()) {
                    entries.addElement(details(dir + names.nextElement()));
                }
            } finally {
                connection.close();
            }
        }
        // Walking backwards keeps the indexes of entries not yet checked valid while elements are
        // removed.
        for (int index = entries.size() - 1; index >= 0; index--) {
            if (!hidden && !a_2.c && ((r) entries.elementAt(index)).a((byte) 2)) {
                entries.removeElementAt(index);
            }
        }
        r[] result = new r[entries.size()];
        entries.copyInto(result);
        return result;
    }

    // a local entry with its flags, size and date
    private static r details(String path) throws IOException {
        // Flags are stored by number: 3 from isDirectory, 0 canRead, 1 canWrite, 2 isHidden.
        FileConnection connection = file(path);
        try {
            r entry = new r();
            String name = strip(path);
            // Name after the last slash of the stripped path: "E:/Docs/" gives "Docs", a root
            // "E:/" gives "E:".
            entry.d = name.substring(name.lastIndexOf('/') + 1);
            entry.a((byte) 3, connection.isDirectory());
            entry.a((byte) 0, connection.canRead());
            entry.a((byte) 1, connection.canWrite());
            entry.a((byte) 2, connection.isHidden());
            // Size is read only for entries that a() does not mark; the others keep their default
            // size.
            if (!entry.a()) {
                entry.size = connection.fileSize();
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(connection.lastModified()));
            // Format dd.MM.yyyy HH:mm; MONTH counts from 0, hence +1, so day 5 of month index 2 at
            // 9:07 gives "05.03.… 09:07".
            entry.date = twoDigits(calendar.get(Calendar.DAY_OF_MONTH)) + "."
                    + twoDigits(calendar.get(Calendar.MONTH) + 1) + "." + calendar.get(Calendar.YEAR) + " "
                    + twoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(calendar.get(Calendar.MINUTE));
            return entry;
        } finally {
            connection.close();
        }
    }

    private static String twoDigits(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    /**
     * Closing the connection while its stream is open is allowed under the Generic Connection
     * Framework: the connection is held until the stream closes, so callers only close the stream.
     */
    private static InputStream openRead(ba client, String path) throws IOException {
        if (client != null) {
            return client.retr(path);
        }
        FileConnection connection = file(path);
        try {
            return connection.openInputStream();
        } finally {
            connection.close();
        }
    }

    private static OutputStream openWrite(ba client, String path) throws IOException {
        if (client != null) {
            return client.stor(path);
        }
        FileConnection connection = file(path);
        try {
            // Truncating an existing file to 0 makes the new content replace it fully instead of
            // overwriting only its start.
            if (connection.exists()) {
                connection.truncate(0);
            } else {
                connection.create();
            }
            return connection.openOutputStream();
        } finally {
            connection.close();
        }
    }

    /**
     * Locally the path is checked directly; with a client the parent folder is listed and the
     * names compared. "/pub/dir/" is stripped to "/pub/dir", giving parent "/pub/" and name "dir".
     */
    private static boolean exists(ba client, String path) throws IOException {
        if (client == null) {
            FileConnection connection = file(path);
            try {
                return connection.exists();
            } finally {
                connection.close();
            }
        }
        String name = strip(path);
        String parent = name.substring(0, name.lastIndexOf('/') + 1);
        Vector entries = client.list(parent);
        for (int index = 0; index < entries.size(); index++) {
            if (((r) entries.elementAt(index)).d.equals(name.substring(parent.length()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The client gets the path without its slash; FileConnection needs the folder URL ending in
     * "/".
     */
    private static void mkdir(ba client, String path) throws IOException {
        if (client != null) {
            client.mkd(strip(path));
            return;
        }
        FileConnection connection = file(path);
        try {
            connection.mkdir();
        } finally {
            connection.close();
        }
    }

    // deletes an entry of dir, a folder with its content
    private void delete(ba client, String dir, r entry) throws IOException {
        // Folders are emptied first, children included, because a folder must be empty before it
        // can be removed; hidden true makes hidden children go too.
        String path = dir + entry.d;
        if (entry.a()) {
            r[] children = list(client, path + "/", true);
            for (int index = 0; index < children.length; index++) {
                delete(client, path + "/", children[index]);
            }
        }
        if (client != null) {
            if (entry.a()) {
                client.rmd(path);
            } else {
                client.dele(path);
            }
            return;
        }
        // A local folder is opened by its URL with a trailing "/".
        FileConnection connection = file(entry.a() ? path + "/" : path);
        try {
            connection.delete();
        } finally {
            connection.close();
        }
    }

    /**
     * The client renames by full old and new paths; FileConnection.rename takes only the new name
     * inside the same folder.
     */
    private static void rename(ba client, String dir, r entry, String name) throws IOException {
        if (client != null) {
            client.rename(dir + entry.d, dir + name);
            return;
        }
        FileConnection connection = file(dir + entry.d + (entry.a() ? "/" : ""));
        try {
            connection.rename(name);
        } finally {
            connection.close();
        }
    }

    // a connection of its own for reading while the panel's client writes
    private ba reader(int p) throws IOException {
        // Local panels need no second connection, so null is returned; a client returned here must
        // be quit by the caller, which finish() does.
        if (clients[p] == null) {
            return null;
        }
        ba client = new ba(clients[p].connection, a_2);
        client.connect();
        return client;
    }

    // copies in to out through the cache-sized buffer: limit bytes (-1: to the end),
    // with key and nonce through XTEA-CTR; stops when the view is cancelled
    private void pump(InputStream in, OutputStream out, ac view, long limit, int[] key, int[] nonce)
            throws IOException {
        // limit -1 copies to the end of in. A limit of 0 or more copies exactly that many bytes
        // and never reads past them, so a shared stream such as an archive stays at the next
        // header; an early end throws. position counts bytes from the start of this call and is
        // the key-stream offset.
        byte[] buffer = new byte[a_2.bufferSize()];
        long position = 0;
        while (!view.cancelled && (limit < 0 || position < limit)) {
            // The cast can't overflow: the min is at most buffer.length.
            int count = in.read(buffer, 0, limit < 0 ? buffer.length : (int) Math.min(buffer.length, limit - position));
            if (count == -1) {
                if (limit >= 0) {
                    throw new IOException("Неожиданный конец файла");
                }
                return;
            }
            if (key != null) {
                // Called before position moves on, so the key stream stays aligned with the stream
                // offset across buffer boundaries.
                ctr(key, nonce, position, buffer, count);
            }
            out.write(buffer, 0, count);
            position += count;
            view.advance(count);
        }
    }

    /**
     * The new name gets "/" appended so both the client and local mkdir paths get a folder path.
     */
    public void createFolder(final int p) {
        new Job() {
            void work() throws Exception {
                String folder = folder(p);
                String name = midlet.getInputText("Создать папку", "", false);
                if (name != null && name.length() != 0) {
                    mkdir(clients[p], folder + name + "/");
                    refresh(p);
                }
            }
        };
    }

    /**
     * An empty or unchanged name, or a cancelled input, does nothing.
     */
    public void rename(final r entry, final int p) {
        new Job() {
            void work() throws Exception {
                String folder = folder(p);
                String name = midlet.getInputText("Переименовать", entry.d, false);
                if (name != null && name.length() != 0 && !name.equals(entry.d)) {
                    rename(clients[p], folder, entry, name);
                    refresh(p);
                }
            }
        };
    }

    /**
     * The first failing delete stops the rest; refresh in finally still shows what was already
     * removed.
     */
    public void delete(final r[] entries, final int p) {
        new Job() {
            void work() throws Exception {
                String folder = folder(p);
                // One entry is named, more are counted, e.g. "3 объект(ов)".
                String what = entries.length == 1 ? entries[0].d : entries.length + " объект(ов)";
                if (midlet.confirm("Удалить " + what + "?")) {
                    try {
                        for (int index = 0; index < entries.length; index++) {
                            delete(clients[p], folder, entries[index]);
                        }
                    } finally {
                        refresh(p);
                    }
                }
            }
        };
    }

    /**
     * Not a Job: it only stores the reference, panel and folder, and copies nothing.
     */
    public void copyToClipboard(r[] entries, int p) {
        clipboard = entries;
        clipboardPanel = p;
        clipboardFolder = folders[p];
    }

    /**
     * The target is the panel given now, which may be the panel the entries came from.
     */
    public void paste(final int p) {
        new Job() {
            void work() throws Exception {
                if (clipboard == null) {
                    throw new IOException("Буфер пуст");
                }
                copy(clipboardPanel, clipboardFolder, clipboard, p);
            }
        };
    }

    // copy to the other panel's folder
    public void transfer(final int p, final r[] entries) {
        // Checks the other panel first for its own message; folder(p) then requires a real source
        // folder, and copy() checks the target again.
        new Job() {
            void work() throws Exception {
                if (folders[1 - p] == null || folders[1 - p].length() == 0) {
                    throw new IOException("Вторая панель не подключена");
                }
                copy(p, folder(p), entries, 1 - p);
            }
        };
    }

    private void copy(int source, String sourceFolder, r[] entries, int target) throws IOException {
        String targetFolder = folder(target);
        // When both sides are one panel, reads get their own client through reader() so they don't
        // share the writing client; locally reader() returns null.
        ba sourceClient = source == target ? reader(source) : clients[source];
        ac view = midlet.getProgressView(true);
        try {
            for (int index = 0; index < entries.length; index++) {
                copy(sourceClient, sourceFolder, entries[index], clients[target], targetFolder, view);
            }
        } finally {
            // On different panels the source client belongs to its panel, so null keeps finish()
            // from quitting it; only the target panel is refreshed.
            finish(view, source == target ? sourceClient : null, target);
        }
    }

    // after a job with a progress bar: hide it, close the reading connection, list again
    private void finish(ac view, ba reader, int p) throws IOException {
        // Runs in finally blocks, so the progress view is hidden and the extra client quit even
        // when the job failed.
        view.hide();
        if (reader != null) {
            reader.quit();
        }
        refresh(p);
    }

    private void copy(ba source, String sourceFolder, r entry, ba target, String targetFolder, ac view)
            throws IOException {
        // Checked per entry, so a cancel also stops the walk through folder trees.
        if (view.cancelled) {
            return;
        }
        String from = sourceFolder + entry.d;
        String to = targetFolder + entry.d;
        if (entry.a()) {
            // An existing target folder is merged into rather than replaced.
            if (!exists(target, to + "/")) {
                mkdir(target, to + "/");
            }
            r[] children = list(source, from + "/", true);
            for (int index = 0; index < children.length; index++) {
                copy(source, from + "/", children[index], target, to + "/", view);
            }
            return;
        }
        // Only files prompt before being replaced; declining skips just that file.
        if (exists(target, to) && !midlet.confirm("Заменить " + entry.d + "?")) {
            return;
        }
        // The bar uses the listed size, which may differ from the bytes actually read.
        view.start(entry.d, entry.size);
        InputStream in = openRead(source, from);
        try {
            OutputStream out = openWrite(target, to);
            try {
                pump(in, out, view, -1, null, null);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    // the local panel's folder becomes the local start folder
    public void setStartFolder(int p) {
        // Only local panels count; "" (the roots) is accepted too, and showLocal then starts at
        // the roots.
        if (clients[p] == null && folders[p] != null) {
            a_2.startFolder = folders[p];
            keep();
        }
    }

    /**
     * Reloads flags, size and date for a local entry; with a client, no folder or a failing read,
     * the given entry comes back unchanged.
     */
    public r details(r entry, int p) {
        if (clients[p] != null || folders[p] == null) {
            return entry;
        }
        try {
            return details(folders[p] + entry.d + (entry.a() ? "/" : ""));
        } catch (IOException e) {
            return entry;
        }
    }

    // free bytes of a local panel's root, -1 for FTP
    public long freeSpace(int p) {
        // The root is the text up to the first slash: "E:/Docs/" gives "E:/"; every failure gives
        // -1 as well.
        if (clients[p] != null || folders[p] == null || folders[p].length() == 0) {
            return -1L;
        }
        try {
            FileConnection connection = file(folders[p].substring(0, folders[p].indexOf('/') + 1));
            try {
                return connection.availableSize();
            } finally {
                connection.close();
            }
        } catch (Exception e) {
            return -1L;
        }
    }

    // writes flags 0-2 back
    public void writeFlags(final r entry, final int p) {
        // Only flags that differ from the file are written; refresh in finally shows the real
        // state even when a setter fails.
        new Job() {
            void work() throws Exception {
                if (clients[p] != null || folders[p] == null) {
                    return;
                }
                FileConnection connection = file(folders[p] + entry.d + (entry.a() ? "/" : ""));
                try {
                    if (connection.canRead() != entry.a((byte) 0)) {
                        connection.setReadable(entry.a((byte) 0));
                    }
                    if (connection.canWrite() != entry.a((byte) 1)) {
                        connection.setWritable(entry.a((byte) 1));
                    }
                    if (connection.isHidden() != entry.a((byte) 2)) {
                        connection.setHidden(entry.a((byte) 2));
                    }
                } finally {
                    connection.close();
                    refresh(p);
                }
            }
        };
    }

    /**
     * XTEA encipher over 32 cycles with the usual delta 0x9E3779B9 on a 64-bit block held as two
     * ints; Java int arithmetic wraps mod 2^32, as the cipher expects.
     */
    private static void xtea(int[] key, int[] block) {
        int v0 = block[0];
        int v1 = block[1];
        int sum = 0;
        for (int round = 0; round < 32; round++) {
            v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + key[sum & 3]);
            sum += 0x9E3779B9;
            v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + key[(sum >>> 11) & 3]);
        }
        block[0] = v0;
        block[1] = v1;
    }

    /**
     * Folds the UTF-8 bytes into four words, byte i into word i & 3 by word * 31 + byte, so "ab"
     * changes words 0 and 1. Two XTEA runs then mix the halves: words 0-1 encrypted are XORed into
     * 2-3, and those encrypted into 0-1. The same password always gives the same key.
     */
    private static int[] key(String password) throws UnsupportedEncodingException {
        int[] key = {0x243F6A88, 0x85A308D3, 0x13198A2E, 0x03707344};
        byte[] bytes = password.getBytes("UTF-8");
        for (int index = 0; index < bytes.length; index++) {
            key[index & 3] = key[index & 3] * 31 + (bytes[index] & 0xFF);
        }
        int[] block = {key[0], key[1]};
        xtea(key, block);
        key[2] ^= block[0];
        key[3] ^= block[1];
        block[0] = key[2];
        block[1] = key[3];
        xtea(key, block);
        key[0] ^= block[0];
        key[1] ^= block[1];
        return key;
    }

    /**
     * First word of a zero block encrypted with the key; it goes into the file header so
     * decryption can reject a wrong password before writing anything.
     */
    private static int keyCheck(int[] key) {
        int[] block = {0, 0};
        xtea(key, block);
        return block[0];
    }

    // XORs data at stream offset position with the key stream
    private static void ctr(int[] key, int[] nonce, long position, byte[] data, int count) {
        // Counter mode: block number position >>> 3 is added to the nonce (high 32 bits to word 0,
        // low to word 1) and encrypted. A block is made at the first byte of each call and at
        // every 8-byte boundary, so a call may start inside a block. Position 13 uses block 1,
        // word (13 >> 2) & 1 = 1, shift 24 - 8 = 16.
        int[] block = new int[2];
        for (int index = 0; index < count; index++, position++) {
            if (index == 0 || (position & 7) == 0) {
                long counter = position >>> 3;
                block[0] = nonce[0] + (int) (counter >>> 32);
                block[1] = nonce[1] + (int) counter;
                xtea(key, block);
            }
            // Only the low 8 bits of the shifted word matter for the XOR, so each byte takes one
            // big-endian byte of the block; the same call encrypts and decrypts.
            data[index] ^= block[(int) (position >> 2) & 1] >>> (24 - 8 * (int) (position & 3));
        }
    }

    /**
     * Big-endian: 0x01020304 is written as 01 02 03 04.
     */
    private static void putInt(byte[] data, int offset, int value) {
        for (int index = 0; index < 4; index++) {
            data[offset + index] = (byte) (value >>> (24 - 8 * index));
        }
    }

    private static int getInt(byte[] data, int offset) {
        int value = 0;
        for (int index = 0; index < 4; index++) {
            value = (value << 8) | (data[offset + index] & 0xFF);
        }
        return value;
    }

    // asks the password (twice with repeat) and gives its key, null when refused
    private int[] askKey(boolean repeat) throws IOException {
        // A true result from getPassword is taken as refusal; an empty password or, with repeat,
        // two different entries are reported and also give null.
        String[] password = new String[2];
        if (midlet.getPassword(repeat ? "Зашифровать" : "Расшифровать", password, repeat)) {
            return null;
        }
        if (password[0].length() == 0) {
            midlet.showError("Пустой пароль");
            return null;
        }
        if (repeat && !password[0].equals(password[1])) {
            midlet.showError("Пароли не совпадают");
            return null;
        }
        return key(password[0]);
    }

    /**
     * Header: bytes 0-3 MAGIC, 4-7 key check, 8-15 nonce. The data key stream starts at offset 0
     * after the header, and decryption counts from 0 after reading it. The Random seed mixes the
     * clock with the first key word.
     */
    private void encrypt(InputStream in, OutputStream out, int[] key, ac view) throws IOException {
        Random random = new Random(System.currentTimeMillis() ^ key[0]);
        int[] nonce = {random.nextInt(), random.nextInt()};
        byte[] header = new byte[16];
        System.arraycopy(MAGIC, 0, header, 0, 4);
        putInt(header, 4, keyCheck(key));
        putInt(header, 8, nonce[0]);
        putInt(header, 12, nonce[1]);
        out.write(header);
        pump(in, out, view, -1, key, nonce);
    }

    /**
     * Entries that a() marks are skipped and the loop stops on cancel; reads go through reader,
     * writes through the panel's client.
     */
    public void crypt(final boolean encrypt, final r[] entries, final int p) {
        new Job() {
            void work() throws Exception {
                String folder = folder(p);
                int[] key = askKey(encrypt);
                if (key == null) {
                    return;
                }
                ba client = clients[p];
                ba reader = reader(p);
                ac view = midlet.getProgressView(true);
                try {
                    for (int index = 0; index < entries.length && !view.cancelled; index++) {
                        r entry = entries[index];
                        if (!entry.a()) {
                            crypt(encrypt, key, reader, client, folder, entry, view);
                        }
                    }
                } finally {
                    finish(view, reader, p);
                }
            }
        };
    }

    private void crypt(boolean encrypt, int[] key, ba reader, ba client, String folder, r entry, ac view)
            throws IOException {
        // Encrypting adds ".enc"; decrypting needs that suffix and removes its four characters:
        // "notes.txt.enc" becomes "notes.txt".
        String target = entry.d + ".enc";
        if (!encrypt) {
            if (!entry.d.endsWith(".enc")) {
                throw new IOException("Не .enc файл: " + entry.d);
            }
            target = entry.d.substring(0, entry.d.length() - 4);
        }
        view.start(entry.d, entry.size);
        InputStream in = openRead(reader, folder + entry.d);
        try {
            int[] nonce = null;
            if (!encrypt) {
                byte[] header = new byte[16];
                // A file shorter than the header or not starting with MAGIC is refused before any
                // output is opened.
                if (readFully(in, header) < 16 || getInt(header, 0) != getInt(MAGIC, 0)) {
                    throw new IOException("Файл не зашифрован: " + entry.d);
                }
                // The check word is compared before the output file is created, so a wrong
                // password leaves no new file.
                if (getInt(header, 4) != keyCheck(key)) {
                    throw new IOException("Неверный пароль");
                }
                nonce = new int[] {getInt(header, 8), getInt(header, 12)};
            }
            OutputStream out = openWrite(client, folder + target);
            try {
                if (encrypt) {
                    encrypt(in, out, key, view);
                } else {
                    pump(in, out, view, -1, key, nonce);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        // The source file is removed only after a run that was not cancelled; on cancel it stays.
        if (!view.cancelled) {
            delete(client, folder, entry);
        }
    }

    /**
     * Table-driven CRC-32 update; callers start at 0xFFFFFFFF and invert the result. A negative
     * byte sign-extends, but & 0xFF after the XOR keeps the index right.
     */
    private static int crc(int crc, byte[] data, int offset, int count) {
        for (int index = offset; index < offset + count; index++) {
            crc = CRC_TABLE[(crc ^ data[index]) & 0xFF] ^ (crc >>> 8);
        }
        return crc;
    }

    /** A ZIP being written: local entries go out, the central directory waits in memory. */
    private class Zip {
        /**
         * offset counts every byte written to out and gives each local header's position; central
         * collects the directory records until finish.
         */
        final OutputStream out;
        long offset = 0;
        int count = 0;
        final ByteArrayOutputStream central = new ByteArrayOutputStream();
        final int dosTime;

        Zip(OutputStream out) {
            this.out = out;
            Calendar now = Calendar.getInstance();
            // DOS date in the high 16 bits (year - 1980, month, day) and time in the low 16 bits
            // (hour, minute, seconds / 2). The time is taken once, so every entry gets it; e.g.
            // 14:30:45 gives time bits (14 << 11) | (30 << 5) | 22.
            dosTime = (now.get(Calendar.YEAR) - 1980) << 25 | (now.get(Calendar.MONTH) + 1) << 21
                    | now.get(Calendar.DAY_OF_MONTH) << 16 | now.get(Calendar.HOUR_OF_DAY) << 11
                    | now.get(Calendar.MINUTE) << 5 | now.get(Calendar.SECOND) / 2;
        }

        // writes each value in little-endian order, in as many bytes as its width says
        void put(OutputStream stream, long[] values, int[] widths) throws IOException {
            for (int field = 0; field < values.length; field++) {
                for (int index = 0; index < widths[field]; index++) {
                    // write(int) keeps the low 8 bits, so each shift emits the next byte, lowest
                    // first.
                    stream.write((int) (values[field] >>> (8 * index)));
                }
                // Only bytes sent to out move offset; the central buffer is counted later as a
                // whole.
                if (stream == out) {
                    offset += widths[field];
                }
            }
        }

        // the local header of an entry, and its central directory record
        void entry(String name, int crc, long size) throws IOException {
            // Entries are always stored (method 0), so both sizes equal size; flag 0x0800 marks
            // UTF-8 names. The central record is 46 bytes: its 8-byte zero field covers extra and
            // comment lengths, disk number and internal attributes, and external attribute 0x10
            // marks names ending in "/". The local header is 30 bytes.
            byte[] bytes = name.getBytes("UTF-8");
            put(central, new long[] {0x02014b50, 20, 10, 0x0800, 0, dosTime, crc, size, size, bytes.length, 0,
                    name.endsWith("/") ? 0x10 : 0, offset}, new int[] {4, 2, 2, 2, 2, 4, 4, 4, 4, 2, 8, 4, 4});
            central.write(bytes);
            put(out, new long[] {0x04034b50, 10, 0x0800, 0, dosTime, crc, size, size, bytes.length, 0},
                    new int[] {4, 2, 2, 2, 4, 4, 4, 4, 2, 2});
            out.write(bytes);
            // Name and data are counted in advance, so the caller must then write exactly size
            // bytes or all later offsets are wrong.
            offset += bytes.length + size;
            count++;
        }

        /**
         * The directory bytes bypass put(), so offset still holds where the directory starts, as
         * the end record needs. The 22-byte end record carries two zero disk numbers (the 4-byte
         * field), the entry count twice, directory size and offset, and an empty comment.
         */
        void finish() throws IOException {
            byte[] directory = central.toByteArray();
            out.write(directory);
            put(out, new long[] {0x06054b50, 0, count, count, directory.length, offset, 0},
                    new int[] {4, 4, 2, 2, 4, 4, 2});
        }
    }

    public void archive(final boolean pack, final r[] entries, final int p) {
        new Job() {
            void work() throws Exception {
                String folder = folder(p);
                String name = null;
                if (pack) {
                    // The archive name defaults to the first selected name plus ".zip".
                    name = midlet.getInputText("Имя архива", entries[0].d + ".zip", false);
                    if (name == null || name.length() == 0) {
                        return;
                    }
                }
                ba reader = reader(p);
                ac view = midlet.getProgressView(true);
                try {
                    if (pack) {
                        OutputStream out = openWrite(clients[p], folder + name);
                        try {
                            Zip zip = new Zip(out);
                            for (int index = 0; index < entries.length; index++) {
                                pack(zip, reader, folder, "", entries[index], view);
                            }
                            zip.finish();
                        } finally {
                            out.close();
                        }
                    } else {
                        // In unpack mode each selected entry that a() does not mark is read as an
                        // archive into the current folder.
                        for (int index = 0; index < entries.length; index++) {
                            if (!entries[index].a()) {
                                unpack(reader, folder, entries[index], p, view);
                            }
                        }
                    }
                } finally {
                    finish(view, reader, p);
                }
            }
        };
    }

    /**
     * A folder becomes an entry whose name ends in "/" with CRC and size 0, then its children
     * follow under the longer prefix: "Docs" holding "a.txt" gives "Docs/" and "Docs/a.txt".
     */
    private void pack(Zip zip, ba reader, String folder, String prefix, r entry, ac view) throws IOException {
        if (view.cancelled) {
            return;
        }
        String path = folder + entry.d;
        if (entry.a()) {
            zip.entry(prefix + entry.d + "/", 0, 0);
            r[] children = list(reader, path + "/", true);
            for (int index = 0; index < children.length; index++) {
                pack(zip, reader, path + "/", prefix + entry.d + "/", children[index], view);
            }
            return;
        }
        // first pass: CRC-32 and size, second pass: the data
        final int[] sum = {0xFFFFFFFF};
        final long[] size = {0};
        view.start(entry.d, entry.size);
        InputStream in = openRead(reader, path);
        try {
            // First pass: the stream only counts, because the header written before the data needs
            // CRC and size.
            pump(in, new OutputStream() {
                public void write(int b) {
                    write(new byte[] {(byte) b}, 0, 1);
                }

                public void write(byte[] data, int offset, int count) {
                    sum[0] = crc(sum[0], data, offset, count);
                    size[0] += count;
                }
            }, view, -1, null, null);
        } finally {
            in.close();
        }
        // A cancel during the first pass leaves no entry for this file.
        if (view.cancelled) {
            return;
        }
        zip.entry(prefix + entry.d, ~sum[0], size[0]);
        view.start(entry.d, size[0]);
        in = openRead(reader, path);
        try {
            // The limit writes exactly the counted bytes; if the file got shorter since the first
            // pass, pump throws.
            pump(in, zip.out, view, size[0], null, null);
        } finally {
            in.close();
        }
    }

    /**
     * Reads local headers one after another and ends at the first short read or other signature,
     * such as the central directory. Header offsets: 8 method, 18 compressed size, 26 name length,
     * 28 extra length; only stored entries are accepted.
     */
    private void unpack(ba reader, String folder, r archive, int p, ac view) throws IOException {
        InputStream in = openRead(reader, folder + archive.d);
        try {
            byte[] header = new byte[30];
            while (!view.cancelled) {
                if (readFully(in, header) < 30 || littleEndian(header, 0, 4) != 0x04034b50) {
                    return;
                }
                byte[] nameBytes = new byte[(int) littleEndian(header, 26, 2)];
                readFully(in, nameBytes);
                String name = new String(nameBytes, "UTF-8");
                // The extra field is skipped byte by byte, ending early at end of stream.
                long skip = littleEndian(header, 28, 2);
                while (skip > 0 && in.read() != -1) {
                    skip--;
                }
                if (littleEndian(header, 8, 2) != 0) {
                    throw new IOException("Сжатие не поддерживается: " + name);
                }
                // Parent folders are made first; a name ending in "/" needs nothing more.
                makeFolders(clients[p], folder, name);
                if (!name.endsWith("/")) {
                    long size = littleEndian(header, 18, 4);
                    view.start(name, size);
                    OutputStream out = openWrite(clients[p], folder + name);
                    try {
                        // The size limit leaves in right at the next local header.
                        pump(in, out, view, size, null, null);
                    } finally {
                        out.close();
                    }
                }
            }
        } finally {
            in.close();
        }
    }

    // reads as many bytes as fit, fewer only at the end of the stream
    private static int readFully(InputStream in, byte[] data) throws IOException {
        // Loops because one read may return fewer bytes: with 10 bytes left and a 30-byte array it
        // returns 10.
        int read = 0;
        int count;
        while (read < data.length && (count = in.read(data, read, data.length - read)) != -1) {
            read += count;
        }
        return read;
    }

    /**
     * Bytes are taken from the last to the first: 50 4B 03 04 gives 0x04034B50.
     */
    private static long littleEndian(byte[] data, int offset, int bytes) {
        long value = 0;
        for (int index = bytes - 1; index >= 0; index--) {
            value = (value << 8) | (data[offset + index] & 0xFF);
        }
        return value;
    }

    // creates the folders on the way to an archive entry
    private static void makeFolders(ba client, String folder, String name) throws IOException {
        // Each slash ends one folder: folder "E:/X/" and name "a/b/c.txt" give "E:/X/a/" and
        // "E:/X/a/b/".
        for (int end = name.indexOf('/'); end != -1; end = name.indexOf('/', end + 1)) {
            String path = folder + name.substring(0, end + 1);
            if (!exists(client, path)) {
                mkdir(client, path);
            }
        }
    }

    // open a file in the editor, a folder: go into it
    public void open(final r entry, final int p) {
        new Job() {
            void work() throws Exception {
                String folder = folder(p);
                // Entries marked by a() are entered like folders instead of opened.
                if (entry.a()) {
                    go(p, folder + entry.d + "/");
                    return;
                }
                // The listed size is checked before reading and the real byte count after, since
                // the listed size can be out of date.
                if (entry.size > a_2.h) {
                    throw new IOException("Файл больше " + a_2.h + " байт");
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream in = openRead(clients[p], folder + entry.d);
                try {
                    pump(in, bytes, midlet.getProgressView(false), -1, null, null);
                } finally {
                    in.close();
                    midlet.getProgressView(false).hide();
                }
                if (bytes.size() > a_2.h) {
                    throw new IOException("Файл больше " + a_2.h + " байт");
                }
                // The bytes are decoded with the charset held in a_2.b_4.
                edit(new StringBuffer(new String(bytes.toByteArray(), a_2.b_4)), entry.d, p, folder);
            }
        };
    }

    /**
     * Stores where the text came from, which save uses when not saving as.
     */
    private void edit(StringBuffer text, String name, int p, String folder) throws bt {
        editorText = text;
        editorName = name;
        editorPanel = p;
        editorFolder = folder;
        midlet.showTextEditor(text, name, false);
    }

    public void newFile(final String name, final int p) {
        new Job() {
            void work() throws Exception {
                String folder = folder(p);
                String fileName = midlet.getInputText("Новый файл", name == null ? "" : name, false);
                if (fileName != null && fileName.length() != 0) {
                    // Nothing is written yet; the file exists only after save.
                    edit(new StringBuffer(fileName.toLowerCase().endsWith(".html") ? HTML_SKELETON : ""),
                            fileName, p, folder);
                }
            }
        };
    }

    // edits the text between start and end
    public void editText(final int start, final int end) {
        // start and end index editorText; the range is replaced with the input: "hello world" with
        // 6..11 and "there" gives "hello there". A cancelled input changes nothing.
        new Job() {
            void work() throws Exception {
                String text = midlet.getInputText("Изменить", editorText.toString().substring(start, end), false);
                if (text != null) {
                    editorText.delete(start, end).insert(start, text);
                    midlet.showTextEditor(editorText, editorName, false);
                }
            }
        };
    }

    // save, save as, encrypt as
    public void save(final int p, final boolean saveAs, final boolean encrypt) {
        new Job() {
            void work() throws Exception {
                // Plain save writes back where the editor's text came from; save as writes into
                // panel p under a new name.
                int panel = editorPanel;
                String folder = editorFolder;
                String name = editorName;
                if (saveAs) {
                    panel = p;
                    folder = folder(p);
                    name = midlet.getInputText(encrypt ? "Зашифровать как" : "Сохранить как",
                            encrypt ? name + ".enc" : name, false);
                    if (name == null || name.length() == 0) {
                        return;
                    }
                }
                int[] key = null;
                // The key is assigned inside the condition; a refused password ends the save
                // before any file is opened.
                if (encrypt && (key = askKey(true)) == null) {
                    return;
                }
                // Text is encoded with the same charset open() decoded it with.
                InputStream in = new ByteArrayInputStream(editorText.toString().getBytes(a_2.b_4));
                OutputStream out = openWrite(clients[panel], folder + name);
                ac view = midlet.getProgressView(false);
                try {
                    if (encrypt) {
                        encrypt(in, out, key, view);
                    } else {
                        pump(in, out, view, -1, null, null);
                    }
                } finally {
                    out.close();
                    view.hide();
                }
                // Only a plain save-as moves the editor to the new file; an encrypted copy leaves
                // it on the plain one.
                if (saveAs && !encrypt) {
                    editorName = name;
                    editorPanel = panel;
                    editorFolder = folder;
                    midlet.showTextEditor(editorText, name, true);
                }
                refresh(panel);
            }
        };
    }

    // find, again from the last match
    public void find(final boolean again, final boolean forward) {
        // Asks when not repeating or when nothing was searched yet; a cancelled or empty input
        // keeps the old search text.
        new Job() {
            void work() throws Exception {
                if (!again || findText == null) {
                    String text = midlet.getInputText("Найти", findText == null ? "" : findText, false);
                    if (text == null || text.length() == 0) {
                        return;
                    }
                    findText = text;
                }
                midlet.findText(findText, again, forward);
            }
        };
    }

    // close the editor, keeping its full screen state
    public void closeEditor(boolean fullScreen) {
        // d_2 keeps the full-screen state, stored right away.
        a_2.d_2 = fullScreen;
        keep();
        midlet.closeTextEditor();
    }

    public void setEditorSettings(boolean landscape, String encoding, int maxKb) {
        a_2.e_2 = landscape;
        a_2.b_4 = encoding;
        // Kilobytes to bytes: 64 gives 65536, the limit that open() checks.
        a_2.h = maxKb * 1024;
        keep();
    }

    // the encodings offered, the platform's default first
    public String[] encodings() {
        // Each name is tested by encoding "a"; unsupported, null and repeated names are skipped,
        // so a platform default of "UTF-8" appears once.
        Vector encodings = new Vector();
        String platform = midlet.getEncodingProperty();
        String[] known = {platform, "UTF-8", "Cp1251", "ISO-8859-1"};
        for (int index = 0; index < known.length; index++) {
            try {
                if (known[index] != null && !encodings.contains(known[index])) {
                    "a".getBytes(known[index]);
                    encodings.addElement(known[index]);
                }
            } catch (UnsupportedEncodingException e) {
            }
        }
        String[] result = new String[encodings.size()];
        encodings.copyInto(result);
        return result;
    }

    /**
     * Stores a_2, then refreshes every connected panel so changes such as the hidden-entry setting
     * show at once.
     */
    public void saveSettings(ay settings) {
        keep();
        new Job() {
            void work() throws Exception {
                for (int p = 0; p < 2; p++) {
                    if (folders[p] != null) {
                        refresh(p);
                    }
                }
            }
        };
    }

    // adds or removes a saved connection
    public void saveConnection(av connection, boolean delete) {
        // Changes the list in a_2 and stores it right away.
        if (delete) {
            a_2.remove(connection);
        } else {
            a_2.add(connection);
        }
        keep();
    }

    /**
     * The expected key is the CRC-32 of "ElneNor" followed by the install id, in the platform's
     * default encoding, as uppercase hex left-padded to 8 digits: 0xABCDE becomes "000ABCDE".
     */
    private boolean registered() {
        byte[] data = ("ElneNor" + a_2.installId).getBytes();
        String expected = Integer.toHexString(~crc(0xFFFFFFFF, data, 0, data.length)).toUpperCase();
        while (expected.length() < 8) {
            expected = "0" + expected;
        }
        return a_2.registrationKey.equals(expected);
    }

    public void about() {
        midlet.showAbout(midlet.getAppProperty("MIDlet-Name") + "\nВерсия: " + midlet.getAppProperty("MIDlet-Version")
                + "\n" + midlet.getAppProperty("MIDlet-Vendor") + "\n"
                + (registered() ? "Зарегистрировано" : "Не зарегистрировано\nID: " + a_2.installId));
    }

    /**
     * The nag screen runs as a job, so it takes the job lock like any other action.
     */
    public void aboutClosed() {
        if (!registered()) {
            new Job() {
                void work() {
                    midlet.showNagScreen("Незарегистрированная копия.\nРегистрация..: ID " + a_2.installId, 3000);
                }
            };
        }
    }

    public void help() {
        midlet.showInfo("Помощь", "Панели: вверх/вниз - курсор, влево/вправо - панель, центр - открыть, "
                + "# - выделить, * - назад\nМеню: вверх/вниз - пункт, центр/вправо - выбрать, влево/C - назад\n"
                + "Редактор: вверх/вниз - строка, влево/вправо - страница\nC - отмена копирования");
    }

    /**
     * A wrong key is rolled back before the error so it is never stored; a cancelled input leaves
     * the old key.
     */
    public void register() {
        new Job() {
            void work() throws Exception {
                String key = midlet.getInputText("Ключ для ID " + a_2.installId, "", false);
                if (key == null) {
                    return;
                }
                String previous = a_2.registrationKey;
                a_2.registrationKey = key;
                if (!registered()) {
                    a_2.registrationKey = previous;
                    throw new IOException("Неверный ключ");
                }
                keep();
                midlet.showInfo("Регистрация", "Спасибо за регистрацию");
            }
        };
    }

    /**
     * Not a Job, so it takes effect while a job holds the lock; pump, copy, pack, unpack and crypt
     * check the flag between blocks and entries.
     */
    public void cancel(ac view) {
        view.cancelled = true;
    }
}
