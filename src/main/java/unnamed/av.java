package unnamed;

/** A saved FTP connection. */
public class av {
    public String a = "";      // server
    public String b = "";      // name
    public String c = "";      // user
    public String d = "";      // password
    public boolean a_2;        // anonymous
    public int port = 21;
    public boolean b_2;        // passive
    public boolean c_2;        // FTPS (implicit TLS)
    public boolean d_2;        // clear data channel
    public boolean e;          // passive data to the server's name
    /**
     * Bit 0 opens the passive data socket after the transfer command, and bit 1 reads the
     * preliminary reply before the transfer.
     */
    public int b_3;            // FTP mode 0..3
}
