/*
 * Holds the settings of one server connection as a serializable bean and converts them to and from
 * a JSONObject. toJson writes every field under a fixed key and fromJson reads the same keys back,
 * so the two must change together. A missing key comes back as null, 0 or false.
 */
package com.manager.smart.connection;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * The settings of one remote server as ServerDialog fills them in; CloudAccounts stores it as JSON.
 */
public class ConnectionInfo implements Serializable {
    /**
     * A fixed id keeps earlier serialized instances readable after compatible changes to the
     * fields.
     */
    private static final long serialVersionUID = 1L;

    private String domain;
    private String host;
    /**
     * Stored as given; fromJson yields 0 when the key is missing.
     */
    private int port;
    private String username;
    private String password;
    private String path;
    private String displayName;
    private boolean active;
    private boolean implicit;
    private String charset;
    // FTP: FTPS; WebDAV: HTTPS
    private boolean secure;
    /**
     * Kept in JSON under the key "https", separate from secure.
     */
    private boolean httpsEnabled;

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** The folder the location starts in, like "/share/dir"; null for the top. */
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isImplicit() {
        return implicit;
    }

    public void setImplicit(boolean implicit) {
        this.implicit = implicit;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public void setHttpsEnabled(boolean httpsEnabled) {
        this.httpsEnabled = httpsEnabled;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so unset strings are simply absent
            // from the output.
            json.put("domain", domain);
            json.put("host", host);
            json.put("port", port);
            json.put("username", username);
            json.put("password", password);
            json.put("path", path);
            // The JSON key is display_name, not the field name, and fromJson must use the same
            // spelling.
            json.put("display_name", displayName);
            json.put("active", active);
            json.put("implicit", implicit);
            json.put("charset", charset);
            json.put("secure", secure);
            json.put("https", httpsEnabled);
        } catch (JSONException e) {
            // put fails only on non-finite numbers, which these fields cannot hold, so a failure
            // here becomes an unchecked error.
            throw new IllegalStateException(e);
        }
        return json;
    }

    public static ConnectionInfo fromJson(JSONObject json) {
        ConnectionInfo info = new ConnectionInfo();
        info.domain = optString(json, "domain");
        info.host = optString(json, "host");
        // A missing or non-numeric port becomes 0, and missing flags below become false.
        info.port = json.optInt("port");
        info.username = optString(json, "username");
        info.password = optString(json, "password");
        info.path = optString(json, "path");
        info.displayName = optString(json, "display_name");
        info.active = json.optBoolean("active");
        info.implicit = json.optBoolean("implicit");
        info.charset = optString(json, "charset");
        info.secure = json.optBoolean("secure");
        info.httpsEnabled = json.optBoolean("https");
        return info;
    }

    /** Keeps a missing value null where JSONObject.optString gives "". */
    private static String optString(JSONObject json, String name) {
        // isNull is true both for a missing key and for JSONObject.NULL. For example,
        // {"host":null} and {} both give a null host, while {"host":"x"} gives "x".
        return json.isNull(name) ? null : json.optString(name);
    }
}
