/*
 * Holds the program's settings and saved connection list, and stores them as one byte record in a
 * RecordStore. load and save read and write the same fields in exactly the same order and with the
 * same Data stream types, so a field added to one must be added to the other at the same place.
 * Saved connections sit in a Vector, and add and remove keep the public count a_5 equal to its
 * size. A new instance gets a random hex install id, which load replaces once a record exists.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** Settings, kept in one RecordStore record. */
public class ay {
    private static final String STORE_NAME = "ElneNor";

    /**
     * Static, so every instance shares it, and each load overwrites it.
     */
    public static int i_2 = 0;        // default FTP mode
    public boolean f_2;               // landscape main screen
    public boolean c;                 // show hidden files
    public boolean b_2;               // passive FTP for new connections
    public String a_7 = "";           // anonymous password
    public byte a_3 = 4;              // cache: buffer size in KB
    public boolean e_2;               // editor landscape
    public String b_4;                // editor encoding
    public int h = 51200;             // editor max file size in bytes
    public boolean d_2;               // editor full screen
    public int a_5 = 0;               // number of saved connections
    String startFolder = "";
    String installId;
    String registrationKey = "";
    private final Vector connections = new Vector();

    /**
     * A null encoding falls back to UTF-8; the install id is a random int as upper-case hex, e.g.
     * -1 gives FFFFFFFF.
     */
    ay(String defaultEncoding) {
        b_4 = defaultEncoding != null ? defaultEncoding : "UTF-8";
        installId = Integer.toHexString(new Random(System.currentTimeMillis()).nextInt()).toUpperCase();
    }

    public av a(int index) {
        // Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside 0..a_5-1.
        return (av) connections.elementAt(index);
    }

    void add(av connection) {
        // av does not override equals, so contains compares identity: the same object is never
        // added twice, but an equal-looking copy is.
        if (!connections.contains(connection)) {
            connections.addElement(connection);
        }
        a_5 = connections.size();
    }

    void remove(av connection) {
        connections.removeElement(connection);
        a_5 = connections.size();
    }

    // the buffer size every copy reads and writes with
    int bufferSize() {
        // A stored size of 0 or below still gives 1 KB; the default 4 gives 4096 bytes.
        return Math.max(1, a_3) * 1024;
    }

    void load() throws IOException, RecordStoreException {
        // Opening with create set to true means a first run gets an empty store, and the early
        // return leaves every default in place.
        RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
        try {
            if (store.getNumRecords() == 0) {
                return;
            }
            // Only record 1 is read, the record save writes.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            f_2 = in.readBoolean();
            c = in.readBoolean();
            b_2 = in.readBoolean();
            a_7 = in.readUTF();
            a_3 = in.readByte();
            i_2 = in.readInt();
            e_2 = in.readBoolean();
            b_4 = in.readUTF();
            h = in.readInt();
            d_2 = in.readBoolean();
            startFolder = in.readUTF();
            installId = in.readUTF();
            registrationKey = in.readUTF();
            // The count written by save tells how many connection blocks follow, each with eleven
            // fields in save's order.
            int count = in.readInt();
            for (int index = 0; index < count; index++) {
                av connection = new av();
                connection.a = in.readUTF();
                connection.b = in.readUTF();
                connection.c = in.readUTF();
                connection.d = in.readUTF();
                connection.a_2 = in.readBoolean();
                connection.port = in.readInt();
                connection.b_2 = in.readBoolean();
                connection.c_2 = in.readBoolean();
                connection.d_2 = in.readBoolean();
                connection.e = in.readBoolean();
                connection.b_3 = in.readInt();
                // add applies the duplicate check and updates a_5; the list is not cleared first,
                // so loading into an instance that already holds connections appends to them.
                add(connection);
            }
        } finally {
            // Closing in finally keeps the store from staying open when a short or damaged record
            // makes a read throw EOFException.
            store.closeRecordStore();
        }
    }

    void save() throws IOException, RecordStoreException {
        // Everything is serialised into memory first, so the store is opened only once the bytes
        // are complete.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBoolean(f_2);
        out.writeBoolean(c);
        out.writeBoolean(b_2);
        // writeUTF throws UTFDataFormatException for a string longer than 65535 encoded bytes,
        // which stops the save before the store is touched.
        out.writeUTF(a_7);
        out.writeByte(a_3);
        out.writeInt(i_2);
        out.writeBoolean(e_2);
        out.writeUTF(b_4);
        out.writeInt(h);
        out.writeBoolean(d_2);
        out.writeUTF(startFolder);
        out.writeUTF(installId);
        out.writeUTF(registrationKey);
        // The count goes before the blocks so load knows how many to read.
        out.writeInt(connections.size());
        for (int index = 0; index < connections.size(); index++) {
            av connection = a(index);
            out.writeUTF(connection.a);
            out.writeUTF(connection.b);
            out.writeUTF(connection.c);
            out.writeUTF(connection.d);
            out.writeBoolean(connection.a_2);
            out.writeInt(connection.port);
            out.writeBoolean(connection.b_2);
            out.writeBoolean(connection.c_2);
            out.writeBoolean(connection.d_2);
            out.writeBoolean(connection.e);
            out.writeInt(connection.b_3);
        }
        byte[] data = bytes.toByteArray();
        RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
        try {
            // The first save adds the record, which in a newly created store gets id 1; later
            // saves overwrite record 1 in place.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }
}
