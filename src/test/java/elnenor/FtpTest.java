/*
 * Runs an embedded Apache FtpServer on loopback with a plain listener and an implicit-TLS
 * listener, both on ports the system picks, and drives the program's FTP connection form against
 * it. Setup before each test rebuilds the server root with a file and a nested folder. The tests
 * cover logins, data connection modes, listings and properties, folder jobs on the server, and
 * copying between local and FTP panels.
 */
package elnenor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** FTP jobs against Apache FtpServer on 127.0.0.1: plain, and implicit SSL. */
public class FtpTest extends Harness {
    static final File ROOT = new File(HOME, "ftp");
    static FtpServer server;
    static int plainPort;
    static int sslPort;

    @BeforeClass
    public static void startServer() throws Exception {
        File keys = new File(HOME, "keys.jks");
        // keytool makes a throwaway RSA keystore for the TLS listener; waitFor lets it finish
        // before the server reads the keystore.
        new ProcessBuilder("keytool", "-genkeypair", "-keystore", keys.getPath(), "-storepass", "secret",
                "-keypass", "secret", "-dname", "CN=localhost", "-keyalg", "RSA").inheritIO().start().waitFor();
        FtpServerFactory factory = new FtpServerFactory();
        for (String name : new String[] {"user", "anonymous"}) {
            BaseUser user = new BaseUser();
            user.setName(name);
            // The named user logs in with a password and anonymous with an empty one; both get
            // write permission and share ROOT as home.
            user.setPassword(name.equals("user") ? "secret" : "");
            user.setHomeDirectory(ROOT.getPath());
            user.setAuthorities(Collections.singletonList(new WritePermission()));
            factory.getUserManager().save(user);
        }
        ListenerFactory plain = new ListenerFactory();
        plain.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port; the real ports are read back after start.
        plain.setPort(0);
        factory.addListener("default", plain.createListener());
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keys);
        ssl.setKeystorePassword("secret");
        // The TLS listener starts from the plain listener's settings (address, port 0) with
        // implicit SSL, so the handshake begins as soon as a client connects.
        ListenerFactory secure = new ListenerFactory(plain.createListener());
        secure.setSslConfiguration(ssl.createSslConfiguration());
        secure.setImplicitSsl(true);
        factory.addListener("ssl", secure.createListener());
        server = factory.createServer();
        server.start();
        plainPort = factory.getListener("default").getPort();
        sslPort = factory.getListener("ssl").getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void emptyRoot() throws Exception {
        // Each test starts from the same tree: a three-byte f.txt at the root and dir/sub/s.txt.
        delete(ROOT);
        new File(ROOT, "dir/sub").mkdirs();
        Files.write(new File(ROOT, "dir/sub/s.txt").toPath(), "s".getBytes());
        Files.write(new File(ROOT, "f.txt").toPath(), "ftp".getBytes());
    }

    /** Connects the active panel through the connection form; flags are its mode boxes. */
    void connect(int port, String user, int mode, boolean... flags) throws Exception {
        // A null user ticks the anonymous box and leaves the name empty; the four mode boxes take
        // flags in order, and any box without a flag is cleared.
        menu(0, 1, 0);
        midlet.serverField.setString("127.0.0.1");
        midlet.portField.setString(String.valueOf(port));
        midlet.anonymousChoice.setSelectedIndex(0, user == null);
        midlet.userField.setString(user == null ? "" : user);
        midlet.passwordField.setString("secret");
        for (int index = 0; index < 4; index++) {
            midlet.connModeChoice.setSelectedIndex(index, index < flags.length && flags[index]);
        }
        midlet.ftpModeChoice.setSelectedIndex(mode, true);
        command(midlet.okCommand);
    }

    @Test
    public void connectsWithPasswordOrAnonymouslyAndReportsFailures() throws Exception {
        connect(plainPort, "user", 0, true);
        waitFor(() -> lists(0, "f.txt"));
        key(RIGHT);
        connect(plainPort, null, 0, true);
        waitFor(() -> lists(1, "f.txt"));
        connect(plainPort, "wrong", 0, true);
        // A wrong user must fail with a reply starting with 530 and leave the earlier listing in
        // place; the closed port 1 must report an error too.
        assertTrue(error().startsWith("530"));
        assertTrue(lists(0, "f.txt"));
        connect(1, "user", 0, true);
        error();
        assertTrue(lists(0, "f.txt"));
    }

    @Test
    public void listsThroughPassiveAndActiveDataInEveryMode() throws Exception {
        for (int mode = 0; mode < 8; mode++) {
            // Eight rounds: mode & 3 cycles through the four FTP modes twice, the first box is
            // ticked only in rounds 0 to 3, and the fourth box only in round 1. Each round ends
            // with menu(0, 2), after which the listing must be empty.
            connect(plainPort, "user", mode & 3, mode < 4, false, false, mode == 1);
            waitFor(() -> lists(0, "f.txt"));
            menu(0, 2);
            waitFor(() -> listing(0).length == 0);
        }
    }

    @Test
    public void connectsOverImplicitTlsWithPrivateOrClearData() throws Exception {
        for (boolean clear : new boolean[] {false, true}) {
            // Implicit TLS on the SSL port with the first two boxes ticked, run once with the
            // third box off and once with it on.
            connect(sslPort, "user", 2, true, true, clear);
            waitFor(() -> lists(0, "f.txt"));
            menu(0, 2);
            waitFor(() -> listing(0).length == 0);
        }
    }

    @Test
    public void listsDetailsEntersFoldersAndShowsProperties() throws Exception {
        connect(plainPort, "user", 0, true);
        waitFor(() -> lists(0, "dir"));
        select("f.txt");
        menu(6);
        waitFor(() -> current() == midlet.infoForm);
        String text = midlet.infoText.getText();
        // f.txt holds three bytes; the form must also show the owner, group and permission text
        // the server reports.
        assertTrue(text, text.contains("Размер: 3 Байт") && text.contains("Владелец: user"));
        assertTrue(text, text.contains("Группа: group") && text.contains("Разрешения: -rw"));
        command(midlet.okCommand);
        select("dir");
        key(FIRE);
        waitFor(() -> lists(0, "sub"));
        // A file added on the server must appear once menu(1, 4) has run.
        Files.write(new File(ROOT, "dir/later.txt").toPath(), "l".getBytes());
        menu(1, 4);
        waitFor(() -> lists(0, "later.txt"));
        key(STAR);
        waitFor(() -> lists(0, "f.txt"));
        menu(0, 2);
        waitFor(() -> listing(0).length == 0);
    }

    @Test
    public void folderJobsWorkOnTheServer() throws Exception {
        connect(plainPort, "user", 0, true);
        waitFor(() -> lists(0, "dir"));
        menu(1, 3);
        answer("made");
        waitFor(() -> new File(ROOT, "made").isDirectory());
        select("f.txt");
        menu(1, 2);
        answer("g.txt");
        waitFor(() -> new File(ROOT, "g.txt").exists());
        select("dir");
        menu(1, 1);
        confirm(true);
        // Deleting the server folder dir, with sub nested inside, needs the confirmation.
        waitFor(() -> !new File(ROOT, "dir").exists());
    }

    @Test
    public void copiesBetweenLocalAndFtpPanelsAndWithinOne() throws Exception {
        Files.write(new File(c, "up.txt").toPath(), "up".getBytes());
        connect(plainPort, "user", 0, true);
        waitFor(() -> lists(0, "dir"));
        key(RIGHT);
        menu(0, 0);
        open();
        key(LEFT);
        select("dir");
        // Transferring dir from the FTP panel to the local one copies the whole tree, checked
        // below through dir/sub/s.txt.
        menu(2, 2);
        waitFor(() -> lists(1, "dir"));
        key(RIGHT);
        select("up.txt");
        // Then up.txt goes the other way, from the local panel to the server root.
        menu(2, 2);
        waitFor(() -> lists(0, "up.txt"));
        key(LEFT);
        select("f.txt");
        menu(2, 0);
        select("dir");
        key(FIRE);
        waitFor(() -> lists(0, "sub"));
        // The last paste copies f.txt within the server, into dir.
        menu(2, 1);
        waitFor(() -> lists(0, "f.txt"));
        assertArrayEquals("s".getBytes(), Files.readAllBytes(new File(c, "dir/sub/s.txt").toPath()));
        assertArrayEquals("up".getBytes(), Files.readAllBytes(new File(ROOT, "up.txt").toPath()));
        assertArrayEquals("ftp".getBytes(), Files.readAllBytes(new File(ROOT, "dir/f.txt").toPath()));
    }
}
