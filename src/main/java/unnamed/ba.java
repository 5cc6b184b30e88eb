/*
 * Speaks FTP over Java ME socket connections, with optional implicit TLS, using the server, login
 * and mode stored in an av. connect opens the control channel, logs in and switches to binary;
 * command sends one line and reads the whole, possibly multi-line, reply, turning error codes into
 * IOException. retr, stor and list open a data connection in passive or active mode, send the
 * transfer command, and return a stream whose close shuts the data socket and reads the server's
 * remaining replies through finish. Those replies come from the shared control stream, so a
 * transfer's stream has to be closed before the next command is sent.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

/** FTP / FTPS client of a panel. */
public class ba {
    final av connection;
    private final ay settings;
    private SocketConnection control;
    private InputStream in;
    private OutputStream out;
    private boolean secureData;
    private boolean preliminaryPending;

    ba(av connection, ay settings) {
        this.connection = connection;
        this.settings = settings;
    }

    void connect() throws IOException {
        control = (SocketConnection) Connector.open((connection.c_2 ? "ssl://" : "socket://")
                + connection.a + ":" + connection.port);
        in = control.openInputStream();
        out = control.openOutputStream();
        try {
            // The greeting is read before anything is sent; an error greeting ends connect.
            check(readReply());
            String reply = command("USER " + (connection.a_2 ? "anonymous" : connection.c));
            // A 3xx reply to USER, such as 331, asks for a password; a 2xx reply means the login
            // needs none and PASS is skipped.
            if (reply.startsWith("3")) {
                command("PASS " + (connection.a_2 ? settings.a_7 : connection.d));
            }
            if (connection.c_2) {
                command("PBSZ 0");
                command(connection.d_2 ? "PROT C" : "PROT P");
                secureData = !connection.d_2;
            }
            // Binary type keeps transfers byte for byte, so sizes match on both ends.
            command("TYPE I");
        } catch (IOException e) {
            // Any failure after the socket opens closes it before the exception goes on to the
            // caller.
            close();
            throw e;
        }
    }

    void quit() {
        try {
            // A failed QUIT is ignored because the connection is closed next anyway.
            command("QUIT");
        } catch (IOException e) {
        }
        close();
    }

    private void close() {
        try {
            control.close();
            in.close();
            out.close();
        } catch (IOException e) {
        }
    }

    // sends a command and returns its reply; an error reply throws
    String command(String text) throws IOException {
        send(text);
        return check(readReply());
    }

    private void send(String text) throws IOException {
        // Commands are sent as UTF-8 ending in CRLF, so non-ASCII paths go out as UTF-8 bytes.
        out.write((text + "\r\n").getBytes("UTF-8"));
        out.flush();
    }

    private static String check(String reply) throws IOException {
        // The first digit decides: 4xx and 5xx replies such as 550 throw with the reply as
        // message, while 150, 226 or 331 are returned.
        if (reply.charAt(0) >= '4') {
            throw new IOException(reply);
        }
        return reply;
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // Reads one byte at a time up to LF and drops CR, so both CRLF and bare LF end a line; end
        // of stream before LF throws.
        while ((b = in.read()) != '\n') {
            if (b == -1) {
                throw new IOException("Соединение разорвано");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        // Decoding after the whole line is collected keeps multi-byte UTF-8 characters intact.
        return new String(line.toByteArray(), "UTF-8");
    }

    private String readReply() throws IOException {
        String line = readLine();
        // A '-' after the code, as in 211-Features, starts a multi-line reply; lines are skipped
        // until one starts with the same code and a space, as in 211 End, and that last line is
        // returned.
        if (line.length() > 3 && line.charAt(3) == '-') {
            String end = line.substring(0, 3) + " ";
            while (!line.startsWith(end)) {
                line = readLine();
            }
        }
        return line;
    }

    void mkd(String path) throws IOException {
        command("MKD " + path);
    }

    void rmd(String path) throws IOException {
        // a server may refuse to remove the folder it is in
        command("CWD " + path.substring(0, path.lastIndexOf('/') + 1));
        command("RMD " + path);
    }

    void dele(String path) throws IOException {
        command("DELE " + path);
    }

    void rename(String from, String to) throws IOException {
        // RNTO is sent only if RNFR was accepted, since an error reply to RNFR throws first.
        command("RNFR " + from);
        command("RNTO " + to);
    }

    InputStream retr(String path) throws IOException {
        return download("RETR " + path);
    }

    private InputStream download(String text) throws IOException {
        // openData has already sent the command; the wrapper passes reads through and on close
        // runs finish to read the transfer's replies.
        final StreamConnection data = openData(text);
        final InputStream stream = data.openInputStream();
        return new InputStream() {
            public int read() throws IOException {
                return stream.read();
            }

            public int read(byte[] buffer, int offset, int length) throws IOException {
                return stream.read(buffer, offset, length);
            }

            public void close() throws IOException {
                stream.close();
                finish(data);
            }
        };
    }

    OutputStream stor(String path) throws IOException {
        final StreamConnection data = openData("STOR " + path);
        final OutputStream stream = data.openOutputStream();
        return new OutputStream() {
            public void write(int b) throws IOException {
                stream.write(b);
            }

            public void write(byte[] buffer, int offset, int length) throws IOException {
                stream.write(buffer, offset, length);
            }

            public void close() throws IOException {
                // Closing the upload's data stream marks end of file for the server, so its final
                // reply only arrives after this close.
                stream.close();
                finish(data);
            }
        };
    }

    // lists a folder: Unix-style LIST lines
    Vector list(String dir) throws IOException {
        // The listing is of the current folder after CWD, and the server stays in that folder
        // afterwards.
        command("CWD " + dir);
        InputStream stream = download("LIST");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        // The whole listing is collected in memory before parsing, reading until read returns 0 or
        // -1.
        while ((count = stream.read(buffer, 0, buffer.length)) > 0) {
            bytes.write(buffer, 0, count);
        }
        // close runs finish, which reads the completion reply before any further command.
        stream.close();
        String text = new String(bytes.toByteArray(), "UTF-8");
        Vector entries = new Vector();
        int start = 0;
        // Splits on LF; trim removes CR and spaces, and lines that do not parse, such as total 12
        // with too few fields, are dropped.
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            r entry = parse(text.substring(start, end).trim());
            if (entry != null) {
                entries.addElement(entry);
            }
            start = end + 1;
        }
        return entries;
    }

    private static r parse(String line) {
        // permissions links owner group size month day time-or-year name
        String[] fields = new String[8];
        int position = 0;
        // Each of the eight fields has to end at a space, so a line with fewer than nine fields
        // gives null; position is left on the space after field 8, so the rest, spaces included,
        // becomes the name.
        for (int index = 0; index < 8; index++) {
            while (position < line.length() && line.charAt(position) == ' ') {
                position++;
            }
            int end = line.indexOf(' ', position);
            if (end == -1) {
                return null;
            }
            fields[index] = line.substring(position, end);
            position = end;
        }
        String name = line.substring(position).trim();
        // A symbolic link shown as name -> target keeps only the name.
        int arrow = name.indexOf(" -> ");
        if (arrow != -1) {
            name = name.substring(0, arrow);
        }
        if (name.length() == 0 || name.equals(".") || name.equals("..")) {
            return null;
        }
        r entry = new r();
        entry.d = name;
        entry.a_3 = fields[0];
        entry.owner = fields[2];
        entry.group = fields[3];
        try {
            // A size that is not a plain number drops the whole line.
            entry.size = Long.parseLong(fields[4]);
        } catch (NumberFormatException e) {
            return null;
        }
        // Month, day and time-or-year are kept as text, joined by single spaces.
        entry.date = fields[5] + " " + fields[6] + " " + fields[7];
        entry.a((byte) 3, fields[0].charAt(0) == 'd');
        entry.a((byte) 2, name.charAt(0) == '.');
        entry.a((byte) 5, true);
        return entry;
    }

    // opens the data connection for a transfer command as the FTP mode says
    private StreamConnection openData(String text) throws IOException {
        // Bit 0 of the mode opens the passive data socket after sending the command instead of
        // before; bit 1 reads the preliminary reply before the data connection is used, so mode 3
        // does both and mode 0 neither.
        boolean afterCommand = (connection.b_3 & 1) != 0;
        boolean readFirst = (connection.b_3 & 2) != 0;
        StreamConnection data;
        if (connection.b_2) {
            String reply = command("PASV");
            // The PASV reply holds six comma-separated numbers in parentheses: four address parts,
            // then the port as p1*256+p2, so 19,137 gives 4864+137 = 5001.
            int open = reply.indexOf('(');
            int[] numbers = new int[6];
            int position = open + 1;
            for (int index = 0; index < 6; index++) {
                int end = index < 5 ? reply.indexOf(',', position) : reply.indexOf(')', position);
                numbers[index] = Integer.parseInt(reply.substring(position, end).trim());
                position = end + 1;
            }
            // With e set, the data connection goes to the control host name instead of the address
            // in the reply.
            String host = connection.e ? connection.a
                    : numbers[0] + "." + numbers[1] + "." + numbers[2] + "." + numbers[3];
            String address = (secureData ? "ssl://" : "socket://") + host + ":" + (numbers[4] * 256 + numbers[5]);
            data = null;
            if (!afterCommand) {
                data = (StreamConnection) Connector.open(address);
            }
            send(text);
            if (readFirst) {
                check(readReply());
            }
            if (afterCommand) {
                data = (StreamConnection) Connector.open(address);
            }
        } else {
            // Active mode listens on port 0, so the system picks a free port.
            ServerSocketConnection server = (ServerSocketConnection) Connector.open("socket://:0");
            try {
                String host = control.getLocalAddress();
                // Everything after the slash is kept and its dots become the commas that PORT
                // expects.
                host = host.substring(host.indexOf('/') + 1).replace('.', ',');  // MicroEmulator: "/127.0.0.1"
                int port = server.getLocalPort();
                // The port is split into high and low bytes, so 5001 is sent as 19,137.
                command("PORT " + host + "," + (port >> 8) + "," + (port & 255));
                send(text);
                if (readFirst) {
                    check(readReply());
                }
                // acceptAndOpen waits for the server to connect; the listening socket is closed in
                // finally, whether or not this succeeds.
                data = server.acceptAndOpen();
            } finally {
                server.close();
            }
        }
        // Without readFirst the preliminary 1xx reply is still unread, so finish must read two
        // replies instead of one.
        preliminaryPending = !readFirst;
        return data;
    }

    // closes a data connection and reads the final reply
    private void finish(StreamConnection data) throws IOException {
        // The data socket is closed before the replies are read, because the final reply follows
        // the end of the data.
        data.close();
        if (preliminaryPending) {
            check(readReply());
        }
        check(readReply());
    }
}
