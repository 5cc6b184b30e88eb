package unnamed;

/** A file entry. */
public class r {
    public String d = "";      // name, no trailing "/"
    public String date = "";
    public long size;
    public String owner = "";
    public String group = "";
    public String a_3 = "";    // permissions
    private int flags;         // 0 readable, 1 writable, 2 hidden, 3 directory, 4 marked, 5 from FTP

    public boolean a() {
        return a((byte) 3);
    }

    public boolean a(byte flag) {
        return (flags & (1 << flag)) != 0;
    }

    public void a(byte flag, boolean on) {
        if (on) {
            flags |= 1 << flag;
        } else {
            flags &= ~(1 << flag);
        }
    }
}
