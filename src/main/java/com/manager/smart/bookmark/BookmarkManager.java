/*
 * Stores bookmarks as one JSON string in the "bookmarks" preferences, next to a counter that hands
 * out ids. Every change reads the whole list with getBookmarks, edits it and writes it back
 * through save. The public methods are synchronized on the class, so these read-modify-write steps
 * do not interleave within the process.
 */
package com.manager.smart.bookmark;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** The user's bookmarks, kept in SharedPreferences as a JSON array in the order they were added. */
public class BookmarkManager {
    static final String PREFS = "bookmarks";
    private static final String KEY_LIST = "list";
    private static final String KEY_NEXT_ID = "next_id";
    private static final String TAG = "BookmarkManager";

    private BookmarkManager() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized List<Bookmark> getBookmarks(Context context) {
        List<Bookmark> list = new ArrayList<>();
        String json = prefs(context).getString(KEY_LIST, null);
        if (json == null) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                // At a bad entry reading stops, and the bookmarks parsed before it are returned.
                list.add(Bookmark.fromJson(array.getJSONObject(i)));
            }
        } catch (JSONException | IllegalArgumentException e) {
            Log.w(TAG, "unreadable bookmarks", e);
        }
        return list;
    }

    private static void save(Context context, List<Bookmark> list, long nextId) {
        JSONArray array = new JSONArray();
        try {
            for (Bookmark b : list) {
                array.put(b.toJson());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // apply writes to disk in the background, while the in-memory preferences show the new
        // list at once.
        prefs(context).edit().putString(KEY_LIST, array.toString()).putLong(KEY_NEXT_ID, nextId).apply();
    }

    /** Sets a new id on it; false, and nothing stored, when that place is bookmarked already. */
    public static synchronized boolean add(Context context, Bookmark bookmark) {
        List<Bookmark> list = getBookmarks(context);
        for (Bookmark b : list) {
            // Duplicates are judged by place alone, so the same folder under another name is still
            // refused.
            if (b.isSamePlace(bookmark.getType(), bookmark.getKey(), bookmark.getPath())) {
                return false;
            }
        }
        // Ids start at 1 and only grow. remove and rename keep the counter as it is, so a removed
        // bookmark's id is never given out again.
        long id = prefs(context).getLong(KEY_NEXT_ID, 1);
        bookmark.setId(id);
        list.add(bookmark);
        save(context, list, id + 1);
        return true;
    }

    public static synchronized void remove(Context context, long id) {
        List<Bookmark> list = getBookmarks(context);
        // Removing an id that is not there still rewrites the list unchanged.
        list.removeIf(new Predicate<Bookmark>() {
            @Override
            public boolean test(Bookmark b) {
                return b.getId() == id;
            }
        });
        save(context, list, prefs(context).getLong(KEY_NEXT_ID, 1));
    }

    /** False when there is no bookmark with that id. */
    public static synchronized boolean rename(Context context, long id, String newName) {
        List<Bookmark> list = getBookmarks(context);
        for (Bookmark b : list) {
            if (b.getId() == id) {
                b.setName(newName);
                // The counter is saved as read, so renaming never moves it.
                save(context, list, prefs(context).getLong(KEY_NEXT_ID, 1));
                return true;
            }
        }
        return false;
    }
}
