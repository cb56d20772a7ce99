/*
 * Stores the remote servers and cloud accounts of one FileType as JSON strings in a
 * SharedPreferences file named after the type, keyed by the decimal string of an int key. Static
 * helpers list saved entries across types and build or reuse hosts through ConnectionManager's
 * cache. connect tests a server, or signs in, on a background pool. It stores the entry only after
 * the root listing succeeds and reports the outcome on the main thread. An instance holds nothing
 * beyond its preferences, so every lookup reads and parses the stored JSON again.
 */
package com.manager.smart.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.manager.smart.FileType;
import com.manager.smart.connection.ConnectionInfo;
import com.manager.smart.connection.ConnectionManager;
import com.manager.smart.file.FileManagerHost;
import com.manager.smart.listener.ConnectionCallback;
import com.manager.smart.model.CloudEntry;
import com.manager.smart.remote.DriveHost;
import com.manager.smart.remote.FtpHost;
import com.manager.smart.remote.SftpHost;
import com.manager.smart.remote.SmbHost;
import com.manager.smart.remote.WebDavHost;
import com.velvatra.cloud.CloudSignIn;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The saved servers and cloud accounts of one location type, as JSON in a SharedPreferences file
 * of the type, each under its int key. Servers hold a ConnectionInfo, accounts an account id.
 */
public class CloudAccounts {
    /** The key ServerDialog passes for a server that is not saved yet. */
    public static final int NEW_KEY = -100;

    /**
     * A server entry holds NAME and INFO. A cloud entry holds NAME, ACCOUNT_ID and ACCOUNT_NAME.
     */
    private static final String NAME = "name";
    private static final String INFO = "info";
    private static final String ACCOUNT_ID = "account_id";
    private static final String ACCOUNT_NAME = "account_name";

    /**
     * A cached pool gives each connect its own thread, so several tests can run at once. Daemon
     * threads do not keep the process alive.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "connect");
            t.setDaemon(true);
            return t;
        }
    });

    private final Context context;
    private final FileType type;
    private final SharedPreferences prefs;

    private CloudAccounts(Context context, FileType type) {
        this.context = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        this.type = type;
        // Each FileType has its own file, so a key is unique only within its type.
        this.prefs = this.context.getSharedPreferences("locations_" + type.name(),
                Context.MODE_PRIVATE);
    }

    /**
     * Every call builds a new, stateless instance. forType, getAccountStore and getLocationStore
     * are aliases of this method.
     */
    public static CloudAccounts get(Context context, FileType type) {
        return new CloudAccounts(context, type);
    }

    public static CloudAccounts forType(Context context, FileType type) {
        return get(context, type);
    }

    public static CloudAccounts getAccountStore(Context context, FileType type) {
        return get(context, type);
    }

    public static CloudAccounts getLocationStore(Context context, FileType type) {
        return get(context, type);
    }

    public static AccountEditor getEditor(Context context, FileType type) {
        return new AccountEditor(get(context, type));
    }

    public static List<CloudEntry> getAccounts(Context context) {
        return entries(context, true);
    }

    /** The saved servers of every remote type. */
    public static List<CloudEntry> load(Context context) {
        return entries(context, false);
    }

    /**
     * With cloud true it takes types whose isCloud holds, otherwise those whose isRemote holds.
     * Types come in enum order and keys ascending within each type. Entries whose JSON cannot be
     * parsed are skipped, because getEntry returns null for them.
     */
    private static List<CloudEntry> entries(Context context, boolean cloud) {
        List<CloudEntry> entries = new ArrayList<>();
        for (FileType type : FileType.values()) {
            if (cloud ? type.isCloud() : type.isRemote()) {
                CloudAccounts store = get(context, type);
                for (int key : store.getKeys()) {
                    CloudEntry entry = store.getEntry(key);
                    if (entry != null) {
                        entries.add(entry);
                    }
                }
            }
        }
        return entries;
    }

    /** The (cached) host of a saved location, or null if nothing is saved under the key. */
    public static FileManagerHost createHost(Context context, ConnectionRequest request) {
        if (context == null) {
            return null;
        }
        ConnectionManager manager = ConnectionManager.getInstance();
        // Locking on the manager means two concurrent createHost calls for one request build and
        // cache a single host.
        synchronized (manager) {
            FileManagerHost host = manager.get(request);
            if (host == null) {
                CloudAccounts store = get(context, request.getType());
                // A missing key reads as null JSON, and newHost then returns null except for the
                // SMB key 0. A null host is not cached, so a later call tries again.
                host = store.newHost(request.getKey(), store.read(request.getKey()));
                if (host != null) {
                    manager.put(request, host);
                }
            }
            return host;
        }
    }

    public CloudEntry getEntry(int key) {
        return toEntry(key, read(key), true);
    }

    /** The entry titled as it would be without a name of its own. */
    CloudEntry getDefaultEntry(int key) {
        return toEntry(key, read(key), false);
    }

    public Account getAccount(int key) {
        JSONObject json = read(key);
        // A stored entry without a name gives an Account named "".
        return json == null ? null : new Account(json.optString(NAME));
    }

    public void setName(int key, String name) {
        JSONObject json = read(key);
        // A missing or unreadable entry is left alone.
        if (json == null) {
            return;
        }
        try {
            json.put(NAME, name);
            ConnectionInfo info = info(json);
            if (info != null) {
                // ServerDialog shows the server's display name when it is edited
                info.setDisplayName(name);
                // INFO is rewritten so the stored ConnectionInfo carries the new name too.
                json.put(INFO, info.toJson());
            }
        } catch (JSONException e) {
            // A JSON failure is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        write(key, json);
    }

    public void remove(int key) {
        // commit writes synchronously. Removing the cached host stops createHost from handing out
        // a host for a deleted location.
        prefs.edit().remove(String.valueOf(key)).commit();
        ConnectionManager.getInstance().remove(ConnectionRequest.create(type, key));
    }

    public ConnectionInfo getConnectionInfo(int key) {
        return info(read(key));
    }

    private static ConnectionInfo info(JSONObject json) {
        JSONObject info = json == null ? null : json.optJSONObject(INFO);
        return info == null ? null : ConnectionInfo.fromJson(info);
    }

    /**
     * Tries the server in info (a cloud type signs in) off the main thread; with save, a success
     * is stored under key, or a new key for NEW_KEY, and that key goes to onConnected.
     */
    public void connect(int key, ConnectionInfo info, ConnectionCallback callback, boolean save) {
        // Every callback runs on the main looper. onConnecting is posted before the work is
        // queued, so it is delivered before onConnected or onConnectFailed.
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onConnecting(type);
            }
        });
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int connectedKey = tryConnect(key, info, save);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onConnected(type, connectedKey);
                        }
                    });
                } catch (Exception e) {
                    // Any exception, including a failed sign-in or listing, ends here and nothing
                    // is saved. The message falls back to toString. Without info, the host
                    // reported is the type's name and the port is 0.
                    String failure = e.getMessage() != null ? e.getMessage() : e.toString();
                    String host = info != null ? info.getHost() : type.name();
                    int port = info != null ? info.getPort() : 0;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onConnectFailed(type, host, port, failure);
                        }
                    });
                }
            }
        });
    }

    private int tryConnect(int key, ConnectionInfo info, boolean save) throws Exception {
        // A cloud type with a saved key reuses the stored account, with no new sign-in. Servers
        // always build fresh JSON from info, so edited settings replace the stored ones.
        JSONObject json = type.isCloud() && key != NEW_KEY ? read(key) : null;
        if (json == null) {
            json = new JSONObject();
            if (type.isCloud()) {
                // The sign-in call blocks this worker thread, not the main one.
                CloudSignIn.Account account = CloudSignIn.signIn(context);
                json.put(NAME, type.getDisplayName(context));
                json.put(ACCOUNT_ID, account.getId());
                json.put(ACCOUNT_NAME, account.getName());
            } else {
                String name = info.getDisplayName();
                // An empty display name falls back to the host.
                json.put(NAME, !TextUtils.isEmpty(name) ? name : info.getHost());
                json.put(INFO, info.toJson());
            }
        }
        // The host is built from JSON that may not be stored yet, and key may still be NEW_KEY.
        FileManagerHost host = newHost(key, json);
        // Initialising and listing the root proves the connection. close runs in the finally block
        // even when either step throws, and the exception then reaches connect's catch.
        try {
            host.init();
            host.list(host.getRootPath());
        } finally {
            host.close();
        }
        if (!save) {
            return key;
        }
        int savedKey;
        // Locking on the class means two concurrent saves of new servers in this process cannot
        // pick the same key.
        synchronized (CloudAccounts.class) {
            List<Integer> keys = getKeys();
            // A new key is one past the largest saved key and at least 1. Keys [0, 3, 7] give 8,
            // no keys give 1, and [-5] gives max(1, -4) = 1. A new server is therefore never given
            // 0.
            savedKey = key != NEW_KEY ? key
                    : keys.isEmpty() ? 1 : Math.max(1, keys.get(keys.size() - 1) + 1);
            write(savedKey, json);
        }
        // an edited location connects again with its new settings
        ConnectionManager.getInstance().remove(ConnectionRequest.create(type, savedKey));
        return savedKey;
    }

    /** The host for the entry json (stored under key or not yet); null if it names none. */
    private FileManagerHost newHost(int key, JSONObject json) {
        ConnectionRequest request = ConnectionRequest.create(type, key);
        if (type.isCloud()) {
            // isNull holds both when ACCOUNT_ID is absent and when it is JSON null. Either way no
            // host is built.
            return json == null || json.isNull(ACCOUNT_ID) ? null
                    : new DriveHost(context, request, json.optString(ACCOUNT_ID));
        }
        ConnectionInfo info = info(json);
        // Only the SMB location under key 0 gets a host without saved info, built from an empty
        // ConnectionInfo.
        if (info == null && type == FileType.SMB && key == 0) {
            // the network neighbourhood, with no server chosen
            info = new ConnectionInfo();
        }
        if (info == null) {
            return null;
        }
        switch (type) {
            case FTP:
                return new FtpHost(request, info);
            case SFTP:
                return new SftpHost(request, info);
            case SMB:
                return new SmbHost(request, info);
            case WEBDAV:
                return new WebDavHost(request, info);
            default:
                return null;
        }
    }

    /**
     * With named false the stored NAME is ignored, giving the default title. Cloud entries fall
     * back to the type's display name, servers to host plus path. The subtitle is the account name
     * for cloud entries and the address for servers.
     */
    private CloudEntry toEntry(int key, JSONObject json, boolean named) {
        if (json == null) {
            return null;
        }
        String title = named ? json.optString(NAME) : null;
        ConnectionInfo info = info(json);
        if (info == null) {
            return new CloudEntry(type, key, TextUtils.isEmpty(title)
                    ? type.getDisplayName(context) : title, json.optString(ACCOUNT_NAME));
        }
        if (TextUtils.isEmpty(title)) {
            // Host "nas" with path "/share" gives the title "nas/share". A null path adds nothing.
            title = info.getHost() + (info.getPath() != null ? info.getPath() : "");
        }
        return new CloudEntry(type, key, title, address(info));
    }

    /** The server as a URL, like "ftp://user@host:2121/dir", without the password. */
    private String address(ConnectionInfo info) {
        String scheme;
        switch (type) {
            case FTP:
                scheme = info.isSecure() ? "ftps" : "ftp";
                break;
            case SFTP:
                scheme = "sftp";
                break;
            case SMB:
                scheme = "smb";
                break;
            // WEBDAV and any other type fall here, as http or https depending on isSecure.
            default:
                scheme = info.isSecure() ? "https" : "http";
                break;
        }
        StringBuilder sb = new StringBuilder(scheme).append("://");
        if (!TextUtils.isEmpty(info.getUsername()) && !"anonymous".equals(info.getUsername())) {
            if (!TextUtils.isEmpty(info.getDomain())) {
                sb.append(info.getDomain()).append(';');
            }
            sb.append(info.getUsername()).append('@');
        }
        sb.append(info.getHost());
        // A port of 0 or less is left out of the address.
        if (info.getPort() > 0) {
            sb.append(':').append(info.getPort());
        }
        if (!TextUtils.isEmpty(info.getPath())) {
            sb.append(info.getPath());
        }
        return sb.toString();
    }

    private List<Integer> getKeys() {
        List<Integer> keys = new ArrayList<>();
        for (String key : prefs.getAll().keySet()) {
            // Every preference key must parse as an int, or parseInt throws. Sorting ascending
            // makes the last key the largest, which tryConnect relies on.
            keys.add(Integer.parseInt(key));
        }
        Collections.sort(keys);
        return keys;
    }

    private JSONObject read(int key) {
        String value = prefs.getString(String.valueOf(key), null);
        try {
            // Unparseable JSON reads as null, the same as a missing key.
            return value == null ? null : new JSONObject(value);
        } catch (JSONException e) {
            return null;
        }
    }

    private void write(int key, JSONObject json) {
        // commit writes synchronously, so the entry is on disk before connect reports the key.
        prefs.edit().putString(String.valueOf(key), json.toString()).commit();
    }

    public static class Account {
        private final String name;

        Account(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
