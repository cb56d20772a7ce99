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
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The saved servers and cloud accounts of one location type. Each type has its own
 * SharedPreferences file; an entry is stored as JSON under its int key (as a string). Remote
 * entries hold a ConnectionInfo, cloud entries the id of the granted account.
 */
public class CloudAccounts {
    /** The key ServerDialog passes for a server that is not saved yet. */
    public static final int NEW_KEY = -100;

    private static final String PREFS_PREFIX = "locations_";
    private static final String NAME = "name";
    private static final String INFO = "info";
    private static final String ACCOUNT_ID = "account_id";
    private static final String ACCOUNT_NAME = "account_name";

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
        this.prefs = this.context.getSharedPreferences(PREFS_PREFIX + type.name(),
                Context.MODE_PRIVATE);
    }

    /** The store for a location type. */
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

    /** The saved cloud accounts of every cloud type. */
    public static List<CloudEntry> getAccounts(Context context) {
        List<CloudEntry> entries = new ArrayList<CloudEntry>();
        for (FileType type : FileType.values()) {
            if (type.isCloud()) {
                entries.addAll(get(context, type).getEntries());
            }
        }
        return entries;
    }

    /** The saved servers of every remote type. */
    public static List<CloudEntry> load(Context context) {
        List<CloudEntry> entries = new ArrayList<CloudEntry>();
        for (FileType type : FileType.values()) {
            if (type.isRemote()) {
                entries.addAll(get(context, type).getEntries());
            }
        }
        return entries;
    }

    /**
     * The host of a saved server or cloud account, or null if nothing is saved under the key.
     * SMB key 0 is the local network itself. Hosts are kept by ConnectionManager, so a location
     * has one host until the connections are dropped.
     */
    public static FileManagerHost createHost(Context context, ConnectionRequest request) {
        if (context == null) {
            return null;
        }
        ConnectionManager manager = ConnectionManager.getInstance();
        synchronized (manager) {
            FileManagerHost host = manager.get(request);
            if (host != null) {
                return host;
            }
            host = get(context, request.getType()).newHost(request.getKey());
            if (host != null) {
                manager.put(request, host);
            }
            return host;
        }
    }

    /** The entries of this type, by key. */
    public List<CloudEntry> getEntries() {
        List<Integer> keys = getKeys();
        List<CloudEntry> entries = new ArrayList<CloudEntry>();
        for (int key : keys) {
            CloudEntry entry = getEntry(key);
            if (entry != null) {
                entries.add(entry);
            }
        }
        return entries;
    }

    /** The entry under key, titled with its name; null if there is none. */
    public CloudEntry getEntry(int key) {
        return toEntry(key, read(key), true);
    }

    /** The entry under key titled as it would be without a name of its own. */
    CloudEntry getDefaultEntry(int key) {
        return toEntry(key, read(key), false);
    }

    public Account getAccount(int key) {
        JSONObject json = read(key);
        return json == null ? null : new Account(json.optString(NAME));
    }

    public void setName(int key, String name) {
        JSONObject json = read(key);
        if (json == null) {
            return;
        }
        try {
            json.put(NAME, name);
            JSONObject info = json.optJSONObject(INFO);
            if (info != null) {
                // ServerDialog shows the server's display name when it is edited
                ConnectionInfo settings = ConnectionInfo.fromJson(info);
                settings.setDisplayName(name);
                json.put(INFO, settings.toJson());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        write(key, json);
    }

    /** Forgets the entry under key and drops its connection. */
    public void remove(int key) {
        prefs.edit().remove(String.valueOf(key)).commit();
        ConnectionManager.getInstance().remove(ConnectionRequest.create(type, key));
    }

    /** The stored settings of a server; null for a cloud account or an unknown key. */
    public ConnectionInfo getConnectionInfo(int key) {
        JSONObject json = read(key);
        if (json == null || json.optJSONObject(INFO) == null) {
            return null;
        }
        return ConnectionInfo.fromJson(json.optJSONObject(INFO));
    }

    /**
     * Connects on a background thread and tells callback on the main thread how it went. A remote
     * type tries the server in info; a cloud type signs in (info is not used). With save, a
     * success is stored: under a new key when key is NEW_KEY, else under key. The key reported to
     * onConnected is the one stored under (key itself when nothing is saved).
     */
    public void connect(final int key, final ConnectionInfo info, final ConnectionCallback callback,
                        final boolean save) {
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onConnecting(type);
            }
        });
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int resultKey = key;
                String error = null;
                try {
                    resultKey = tryConnect(key, info, save);
                } catch (Exception e) {
                    error = e.getMessage() != null ? e.getMessage() : e.toString();
                }
                final int connectedKey = resultKey;
                final String failure = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) {
                            callback.onConnected(type, connectedKey);
                        } else {
                            String host = info != null ? info.getHost() : type.name();
                            int port = info != null ? info.getPort() : 0;
                            callback.onConnectFailed(type, host, port, failure);
                        }
                    }
                });
            }
        });
    }

    /** Runs on the background thread; returns the key of the connected entry. */
    private int tryConnect(int key, ConnectionInfo info, boolean save) throws Exception {
        JSONObject json;
        FileManagerHost host;
        if (type.isCloud()) {
            json = key == NEW_KEY ? null : read(key);
            if (json == null) {
                CloudSignIn.Account account = CloudSignIn.signIn(context);
                json = new JSONObject();
                json.put(NAME, type.getDisplayName(context));
                json.put(ACCOUNT_ID, account.getId());
                json.put(ACCOUNT_NAME, account.getName());
            }
            host = new DriveHost(context, ConnectionRequest.create(type, key),
                    json.getString(ACCOUNT_ID));
        } else {
            json = new JSONObject();
            String name = info.getDisplayName();
            json.put(NAME, !TextUtils.isEmpty(name) ? name : info.getHost());
            json.put(INFO, info.toJson());
            host = newRemoteHost(ConnectionRequest.create(type, key), info);
        }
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
        synchronized (CloudAccounts.class) {
            savedKey = key == NEW_KEY ? nextKey() : key;
            write(savedKey, json);
        }
        // an edited location connects again with its new settings
        ConnectionManager.getInstance().remove(ConnectionRequest.create(type, savedKey));
        return savedKey;
    }

    private FileManagerHost newHost(int key) {
        ConnectionRequest request = ConnectionRequest.create(type, key);
        if (type.isCloud()) {
            JSONObject json = read(key);
            if (json == null || json.isNull(ACCOUNT_ID)) {
                return null;
            }
            return new DriveHost(context, request, json.optString(ACCOUNT_ID));
        }
        if (!type.isRemote()) {
            return null;
        }
        ConnectionInfo info = getConnectionInfo(key);
        if (info == null && type == FileType.SMB && key == 0) {
            // the network neighbourhood, with no server chosen
            info = new ConnectionInfo();
        }
        return info == null ? null : newRemoteHost(request, info);
    }

    private FileManagerHost newRemoteHost(ConnectionRequest request, ConnectionInfo info) {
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
                throw new IllegalArgumentException("Not a remote type: " + type);
        }
    }

    private CloudEntry toEntry(int key, JSONObject json, boolean named) {
        if (json == null) {
            return null;
        }
        String title = named ? json.optString(NAME) : null;
        String subtitle;
        ConnectionInfo info = json.optJSONObject(INFO) != null
                ? ConnectionInfo.fromJson(json.optJSONObject(INFO)) : null;
        if (info != null) {
            subtitle = address(info);
            if (TextUtils.isEmpty(title)) {
                title = info.getHost() + (info.getPath() != null ? info.getPath() : "");
            }
        } else {
            subtitle = json.optString(ACCOUNT_NAME);
            if (TextUtils.isEmpty(title)) {
                title = type.getDisplayName(context);
            }
        }
        return new CloudEntry(type, key, title, subtitle);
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
        if (info.getPort() > 0) {
            sb.append(':').append(info.getPort());
        }
        if (!TextUtils.isEmpty(info.getPath())) {
            sb.append(info.getPath());
        }
        return sb.toString();
    }

    private List<Integer> getKeys() {
        List<Integer> keys = new ArrayList<Integer>();
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            try {
                keys.add(Integer.parseInt(e.getKey()));
            } catch (NumberFormatException ignored) {
            }
        }
        Collections.sort(keys);
        return keys;
    }

    private int nextKey() {
        int next = 1;
        for (int key : getKeys()) {
            next = Math.max(next, key + 1);
        }
        return next;
    }

    private JSONObject read(int key) {
        String value = prefs.getString(String.valueOf(key), null);
        if (value == null) {
            return null;
        }
        try {
            return new JSONObject(value);
        } catch (JSONException e) {
            return null;
        }
    }

    private void write(int key, JSONObject json) {
        prefs.edit().putString(String.valueOf(key), json.toString()).commit();
    }

    /** A saved server or account as the rename dialog reads it. */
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
