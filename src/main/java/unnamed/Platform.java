/*
 * Reports two optional device features: file access by whether a system property is set, and
 * secure sockets by whether the class loads.
 */
package unnamed;

/** Platform checks. */
public class Platform {

    public static boolean hasFileConnection() {
        return System.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    public static boolean hasSecureSockets() {
        try {
            Class.forName("javax.microedition.io.SecureConnection");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
