/*
 * A bookmarked place is a file type, a key and an optional path, plus an editable display name and
 * an id. The create factories fill in the root path from LocationManager, and a name from the
 * folder, the volume label or the type's label. toJson and fromJson give the stored form that
 * BookmarkManager reads and writes.
 */
package com.manager.smart.bookmark;

import android.app.Activity;

import com.manager.smart.FileType;
import com.manager.smart.file.LocationManager;
import com.manager.smart.util.ConnectionRequest;
import com.manager.smart.util.PathUtils;

import org.json.JSONException;
import org.json.JSONObject;

/** A place the user can open again. The id is 0 until BookmarkManager stores it. */
public class Bookmark {
    /**
     * Set only by BookmarkManager, through add or when a bookmark is read back from JSON.
     */
    private long id;
    private final FileType type;
    private final int key;
    private final String path;
    private String name;

    public Bookmark(FileType type, int key, String path, String name) {
        this.type = type;
        this.key = key;
        this.path = path;
        this.name = name;
    }

    public static Bookmark create(Activity activity, FileType type, int key) {
        return new Bookmark(type, key, LocationManager.getRootPath(type, key), type.getLabel(activity));
    }

    public static Bookmark create(Activity activity, ConnectionRequest request) {
        return create(activity, request, LocationManager.getRootPath(request.getType(), request.getKey()));
    }

    /** Named after the folder (the volume for the top folder or a null path). */
    public static Bookmark create(Activity activity, ConnectionRequest request, String path) {
        FileType type = request.getType();
        String root = LocationManager.getRootPath(type, request.getKey());
        // Example: "/storage/x/Music" is named "Music". The root itself, a null path or a path
        // whose name is empty falls back to the volume label, then to the type's label.
        String name = path == null || path.equals(root) ? "" : PathUtils.getName(path);
        if (name.isEmpty()) {
            CharSequence label = request.getVolume().getLabel();
            name = label != null ? label.toString() : type.getLabel(activity);
        }
        return new Bookmark(type, request.getKey(), path, name);
    }

    public static Bookmark create(Activity activity) {
        // The apps place: FileType.APP with key 0 and its root path.
        return create(activity, FileType.APP, 0);
    }

    public long getId() {
        return id;
    }

    void setId(long id) {
        this.id = id;
    }

    public FileType getType() {
        return type;
    }

    public int getKey() {
        return key;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Places are equal by type, key and path, and two null paths match. The name and id do not
     * count.
     */
    public boolean isSamePlace(FileType type, int key, String path) {
        return this.type == type && this.key == key
                && (this.path == null ? path == null : this.path.equals(path));
    }

    JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("type", type.name());
        o.put("key", key);
        // A null path is left out rather than stored, and fromJson reads a missing "path" back as
        // null.
        if (path != null) {
            o.put("path", path);
        }
        o.put("name", name);
        return o;
    }

    static Bookmark fromJson(JSONObject o) throws JSONException {
        // An unknown type name makes valueOf throw IllegalArgumentException, which BookmarkManager
        // catches along with JSONException.
        Bookmark b = new Bookmark(FileType.valueOf(o.getString("type")), o.getInt("key"),
                o.has("path") ? o.getString("path") : null, o.optString("name", null));
        b.setId(o.getLong("id"));
        return b;
    }

    @Override
    public String toString() {
        return name + " (" + type + ":" + key + (path != null ? " " + path : "") + ")";
    }
}
