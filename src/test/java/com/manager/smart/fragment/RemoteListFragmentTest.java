package com.manager.smart.fragment;

import static com.manager.smart.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.manager.smart.FileType;
import com.manager.smart.activity.MainActivity;
import com.manager.smart.connection.ConnectionInfo;
import com.manager.smart.util.CloudAccounts;
import com.velvatra.infinite.free.R;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** Servers on 127.0.0.1, added as a user adds them, browsed, and copied to and from local storage. */
@RunWith(RobolectricTestRunner.class)
public class RemoteListFragmentTest {
    /**
     * Holds only processes started through start(); the in-process FTP and SSH servers are not
     * added here.
     */
    private final List<Process> servers = new ArrayList<>();
    /**
     * start() writes its log to root + ".log", so served() must run before any start() call.
     */
    private File root;
    private MainActivity a;

    @After
    public void stop() {
        // JUnit runs this after every test, including failed ones.
        servers.forEach(Process::destroy);
    }

    private static boolean waitFor(BooleanSupplier condition) {
        // Runs idleUntil up to eight times and returns true as soon as one round sees the
        // condition, or false after all eight fail.
        for (int i = 0; i < 8; i++) {
            if (idleUntil(condition)) {
                return true;
            }
        }
        return false;
    }

    private static int freePort() throws Exception {
        // Port 0 makes the OS pick a free port. The socket closes on return, so a server can then
        // bind that port, or a connect to it finds nothing listening.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * String.valueOf lets ints such as ports be passed as well as strings.
     */
    private static void set(Dialog d, int id, Object text) {
        ((TextView) d.findViewById(id)).setText(String.valueOf(text));
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static String toast() {
        // Before any toast this gives "null" instead of null, so the startsWith checks do not
        // throw.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    private File served() throws Exception {
        root = Files.createTempDirectory("served").toFile();
        // Every served folder holds r.txt containing "remote", which browsing() and browseAndCopy
        // look for.
        Files.writeString(new File(root, "r.txt").toPath(), "remote");
        return root;
    }

    private Process start(String... command) throws Exception {
        // Output and errors of the child go to one log file beside the served folder.
        Process p = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(root + ".log")).start();
        servers.add(p);
        return p;
    }

    private static void waitPort(int port) {
        // Ready once a TCP connect succeeds; refused connects count as not yet.
        assertTrue(waitFor(() -> {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        }));
    }

    private void launch() throws Exception {
        // l.txt exists before the activity starts, so the local list shows it and it can later be
        // copied to the server.
        write("l.txt", "local");
        a = startMain();
    }

    /** Taps row of a list of location types; returns the dialog that opens. */
    private static AlertDialog pick(ListView types, int row) {
        // Passes no row view, only the position.
        types.performItemClick(null, row, 0);
        // The condition is always true, so this only gives pending main-thread work a chance to
        // run before the newest dialog is read.
        idleUntil(() -> true);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Remote list -> add -> the type in row. */
    private AlertDialog choose(int row) throws Exception {
        launch();
        shadowOf(a).clickMenuItem(R.id.main_go_remote);
        idleUntil(() -> true);
        a.findViewById(R.id.network_footer_bt_add).performClick();
        idleUntil(() -> true);
        // The rows used here are 1 for FTP, 2 for SFTP, 3 for the SMB LAN scan and 4 for WebDAV.
        return pick(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), row);
    }

    /** Fills in the server dialog and taps OK. */
    private static void ok(AlertDialog d, String host, int port, String user, String password) {
        set(d, R.id.server_host, host);
        // A port of 0 leaves the dialog's port field as it is, whether that is its default or a
        // port later taken from a URL in the host.
        if (port > 0) {
            set(d, R.id.server_port, port);
        }
        set(d, R.id.server_username, user);
        set(d, R.id.server_password, password);
        // Moves the clock a second on so this tap does not fall close to the previous one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private ListView files() {
        return a.findViewById(R.id.list);
    }

    private boolean browsing() {
        // Requires both the browse fragment and the server's r.txt, so a local listing never
        // counts.
        return a.getCurrentFragment() instanceof CloudBrowseFragment && names(files()).contains("r.txt");
    }

    private void back() {
        a.onBackPressed();
        idleUntil(() -> true);
    }

    private void copy(String name) {
        int i = names(files()).indexOf(name);
        // Long-presses the named row, passing its index as both position and id, then copies it.
        files().getOnItemLongClickListener().onItemLongClick(files(), files().getChildAt(i), i, i);
        a.findViewById(R.id.action_copy).performClick();
    }

    /** The server's files show; r.txt opens from the cache and is pasted locally, l.txt is pasted into dir. */
    private void browseAndCopy(File dir) throws Exception {
        assertTrue(waitFor(this::browsing));
        int r = names(files()).indexOf("r.txt");
        // Tapping r.txt downloads it and starts a viewer. The started intent carries another
        // intent in EXTRA_INTENT, and its data path is the cached copy.
        files().performItemClick(files().getChildAt(r), r, r);
        assertTrue(waitFor(() -> shadowOf(a).peekNextStartedActivity() != null));
        Intent view = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("remote", Files.readString(new File(view.getData().getPath()).toPath()));

        // Copies from the server, switches to local storage and pastes there.
        copy("r.txt");
        shadowOf(a).clickMenuItem(R.id.main_go_local);
        idleUntil(() -> names(files()).contains("l.txt"));
        a.findViewById(R.id.bottom_menu_paste).performClick();
        assertTrue(waitFor(() -> names(files()).contains("r.txt")));
        assertEquals("remote", Files.readString(new File(storage(), "r.txt").toPath()));

        // Back returns to the server listing, so this paste uploads l.txt into dir.
        copy("l.txt");
        back();
        a.findViewById(R.id.bottom_menu_paste).performClick();
        assertTrue(waitFor(() -> names(files()).contains("l.txt")));
        assertEquals("local", Files.readString(new File(dir, "l.txt").toPath()));
    }

    /** Encoding left at Auto: a UTF-8 name is listed and copied as it is. */
    @Test
    public void ftpsExplicitActive() throws Exception {
        // The keystore sits beside root, which served() sets before this path is built.
        File keys = new File(served() + ".jks");
        // A non-ASCII name checks that the Auto encoding keeps it intact in both the listing and
        // the copy.
        Files.writeString(new File(root, "Café Über.txt").toPath(), "utf");
        // keytool creates an RSA key pair in the keystore, and exit code 0 is required.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
                keys.getPath(), "-storepass", "secret", "-keyalg", "RSA", "-dname", "CN=x").start().waitFor());
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        int port = freePort();
        listener.setPort(port);
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keys);
        ssl.setKeystorePassword("secret");
        // Implicit SSL is never turned on here, and the saved account is later expected to be
        // secure but not implicit.
        listener.setSslConfiguration(ssl.createSslConfiguration());
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("u");
        user.setPassword("p");
        user.setHomeDirectory(root.getPath());
        // Write permission lets the test upload l.txt.
        user.setAuthorities(List.of(new WritePermission()));
        factory.getUserManager().save(user);
        factory.createServer().start();

        AlertDialog d = choose(1);
        // The neutral button expands the dialog so the active-mode option can be tapped.
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        d.findViewById(R.id.server_mode_active).performClick();
        ok(d, "127.0.0.1", port, "u", "p");
        browseAndCopy(root);
        copy("Café Über.txt");
        shadowOf(a).clickMenuItem(R.id.main_go_local);
        idleUntil(() -> names(files()).contains("l.txt"));
        a.findViewById(R.id.bottom_menu_paste).performClick();
        assertTrue(waitFor(() -> names(files()).contains("Café Über.txt")));
        assertEquals("utf", Files.readString(new File(storage(), "Café Über.txt").toPath()));
        // The first FTP account added is stored under key 1.
        ConnectionInfo info = CloudAccounts.get(a, FileType.FTP).getConnectionInfo(1);
        assertTrue(info.isSecure() && info.isActive() && !info.isImplicit());
    }

    private int sftpServer() throws Exception {
        // pom.xml turns sshd's registrars off for Robolectric's start; the server in the sandbox needs them
        System.clearProperty("org.apache.sshd.security.registrars");
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // A host key is generated when the server starts.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Accepts only user "u" with password "p".
        server.setPasswordAuthenticator((user, password, session) -> "u".equals(user) && "p".equals(password));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        // The served folder becomes the SFTP root, so r.txt is at the top level.
        server.setFileSystemFactory(new VirtualFileSystemFactory(served().toPath()));
        server.start();
        return server.getPort();
    }

    @Test
    public void sftp() throws Exception {
        ok(choose(2), "127.0.0.1", sftpServer(), "u", "p");
        browseAndCopy(root);
    }

    /** Added from the network chooser's remote tab; a URL as the host gives scheme, port and folder. */
    @Test
    public void webDavFromAUrl() throws Exception {
        // r.txt is moved into dav, so it only shows if the folder is taken from the URL's path.
        File dir = new File(served(), "dav");
        dir.mkdir();
        new File(root, "r.txt").renameTo(new File(dir, "r.txt"));
        int port = freePort();
        // Serves root over WebDAV with basic auth u/p and an empty config.
        start("rclone", "serve", "webdav", "--config", "/dev/null", "--addr", "127.0.0.1:" + port,
                "--user", "u", "--pass", "p", root.getPath());
        waitPort(port);

        launch();
        shadowOf(a).clickMenuItem(R.id.main_add_network);
        idleUntil(() -> true);
        // list2 is the chooser's remote tab, and its row 4 opens the WebDAV dialog. The port field
        // is left alone, so the port must come from the URL.
        ok(pick(ShadowDialog.getLatestDialog().findViewById(R.id.list2), 4),
                "http://127.0.0.1:" + port + "/dav", 0, "u", "p");
        browseAndCopy(dir);
    }

    /** Samba on 127.0.0.1:445 is found by the LAN scan and tapped; "DOMAIN\\user" is split. */
    @Test
    public void smbFromTheLanScan() throws Exception {
        File var = Files.createTempDirectory("samba").toFile();
        // Allows NT1 and NTLM, binds only to loopback on port 445, and keeps all state in var. $V
        // becomes var and $R the served folder, which is shared as "share".
        String conf = ("[global]\nserver min protocol = NT1\nntlm auth = yes\ninterfaces = lo\nbind interfaces only = yes\n"
                + "smb ports = 445\nlog file = $V/log\nprivate dir = $V\nlock directory = $V\nstate directory = $V\n"
                + "cache directory = $V\npid directory = $V\nncalrpc dir = $V\n[share]\npath = $R\nread only = no\n")
                .replace("$V", var.getPath()).replace("$R", served().getPath());
        File file = new File(var, "smb.conf");
        Files.writeString(file.toPath(), conf);
        // The current OS user is added as the Samba user.
        String user = System.getProperty("user.name");
        Process passwd = start("smbpasswd", "-c", file.getPath(), "-a", "-s", user);
        // With -s, smbpasswd reads the password twice from stdin, and closing the stream ends that
        // input.
        passwd.getOutputStream().write("p\np\n".getBytes());
        passwd.getOutputStream().close();
        assertEquals(0, passwd.waitFor());
        // its own process group: smbd signals the whole group when it stops
        start("/usr/sbin/smbd", "--foreground", "-s", file.getPath());
        waitPort(445);

        choose(3);
        // The list of hosts found by the scan in the SMB chooser.
        ListView hosts = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_choose_smb_lv_smb);
        assertTrue(waitFor(() -> hosts.getCount() == 1 && hosts.isShown()));
        ok(pick(hosts, 0), "//127.0.0.1/share", 0, "DOM\\" + user, "p");
        browseAndCopy(root);
        ConnectionInfo info = CloudAccounts.get(a, FileType.SMB).getConnectionInfo(1);
        assertEquals(List.of("127.0.0.1", "/share", "DOM", user),
                List.of(info.getHost(), info.getPath(), info.getDomain(), info.getUsername()));
        // The chooser fragment is gone after a host is picked.
        assertNull(a.getFragmentManager().findFragmentByTag("chooseSmb"));
    }

    /**
     * Drops the last row, the add footer, like the helper in CloudListFragmentTest.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount() - 1; i++) {
            titles.add(list.getItemAtPosition(i).toString());
        }
        return titles;
    }

    private AlertDialog select(ListView list, int action) {
        // Checks the first row before tapping the action, and returns the dialog the action opens.
        list.setItemChecked(0, true);
        a.findViewById(action).performClick();
        idleUntil(() -> true);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** A saved server is listed and opens; an edit shows in the list. */
    @Test
    public void editRenameDelete() throws Exception {
        ok(choose(2), "127.0.0.1", sftpServer(), "u", "p");
        assertTrue(waitFor(this::browsing));
        back();
        // Reopens the saved server from the account list after going back.
        files().performItemClick(null, 0, 0);
        assertTrue(waitFor(this::browsing));
        back();
        ListView servers = files();
        // With no display name, a saved server is titled with its host.
        assertTrue(waitFor(() -> titles(servers).equals(List.of("127.0.0.1"))));

        AlertDialog edit = select(servers, R.id.action_edit);
        assertEquals("127.0.0.1", text(edit, R.id.server_host));
        set(edit, R.id.server_display, "Mine");
        // Saving with a display name makes the list show that name instead of the host.
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> titles(servers).equals(List.of("Mine"))));
    }

    /** A host is needed, and a password unless the user is "guest"; a failure names host:port. */
    @Test
    public void inputChecksAndFailure() throws Exception {
        AlertDialog d = choose(0);
        // The same dialog is reused, and each failed check only shows a toast.
        ok(d, "", 0, "u", "p");
        assertEquals("Enter a host", toast());
        ok(d, "127.0.0.1", 0, "u", "");
        assertEquals("Enter a user name and a password", toast());
        int port = freePort();
        // "guest" may have an empty password. Nothing listens on the free port, so the connect
        // fails and names host:port.
        ok(d, "127.0.0.1", port, "guest", "");
        assertTrue(waitFor(() -> toast().startsWith("Could not connect to 127.0.0.1:" + port + ": ")));
    }

    /** HTTP and HTTPS swap the default ports only; a URL sets the scheme, the port and the host field. */
    @Test
    public void webDavUrl() throws Exception {
        // Row 4 opens the WebDAV dialog.
        AlertDialog d = choose(4);
        set(d, R.id.server_port, 443);
        // 443 is the HTTPS default, so switching to HTTP changes it to 80. A custom port such as
        // 8443 stays when the scheme changes.
        d.findViewById(R.id.server_encryption_http).performClick();
        assertEquals("80", text(d, R.id.server_port));
        d.findViewById(R.id.server_encryption_https).performClick();
        assertEquals("443", text(d, R.id.server_port));
        set(d, R.id.server_port, 8443);
        d.findViewById(R.id.server_encryption_http).performClick();
        assertEquals("8443", text(d, R.id.server_port));

        d.findViewById(R.id.server_encryption_https).performClick();
        int closed = freePort();
        ok(d, "http://127.0.0.1:" + closed + "/dir/", 0, "u", "p");
        assertEquals(List.of("127.0.0.1/dir/", "" + closed), List.of(text(d, R.id.server_host), text(d, R.id.server_port)));
        assertTrue(((RadioButton) d.findViewById(R.id.server_encryption_http)).isChecked());
        // the connect attempt ends before the next test starts
        waitFor(() -> toast().startsWith("Could not connect"));
    }

    /** "Manual input" in the LAN scan: the SMB dialog shows the domain, and the port under "More". */
    @Test
    public void smbManualInput() throws Exception {
        // Row 3 opens the SMB LAN scan, whose positive button is "Manual input".
        choose(3);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> true);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The SMB dialog shows the domain but hides the port until the neutral "More" button is
        // tapped.
        assertTrue(d.findViewById(R.id.server_layout_domain).isShown() && !d.findViewById(R.id.server_port).isShown());
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(d.findViewById(R.id.server_port).isShown());
    }
}
