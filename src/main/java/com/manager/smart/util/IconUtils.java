/*
 * Picks the icon from the last path segment only. Trailing slashes are stripped first, so "/a/b/"
 * resolves as "b".
 */
package com.manager.smart.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.manager.smart.icon.IconResolver;

/** The icon for a path. */
public class IconUtils {

    public static Drawable getIcon(Context context, String path, boolean isDirectory) {
        return IconResolver.resolve(context, PathUtils.getFileName(path), isDirectory, false);
    }
}
