package unnamed;

/** Platform checks. */
public class i {

    // JSR-75 FileConnection is present
    public static boolean a_2() {
        return System.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    // the platform has secure sockets
    public static boolean b() {
        try {
            Class.forName("javax.microedition.io.SecureConnection");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
