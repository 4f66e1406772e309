/*
 * Looks up a string or style by name in the context's own package, through ResourceUtil.
 */
package com.ghomesdk.gameplus.utils;

import android.content.Context;

public class ResourceFinder {

    public static String getString(Context context, String name) {
        return context.getString(ResourceUtil.getIdentifier(context, name, "string"));
    }

    public static int getStyleId(Context context, String name) {
        return ResourceUtil.getStyleId(context, name);
    }
}
