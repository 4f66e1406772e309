/*
 * Each getter passes its resource type to getIdentifier, which searches the context's own package
 * and returns 0 when no resource has that name.
 */
package com.ghomesdk.gameplus.utils;

import android.content.Context;

/**
 * Resource ids by name, so the SDK does not depend on the game's R class.
 */
public class ResourceUtil {

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getStyleId(Context context, String name) {
        return getIdentifier(context, name, "style");
    }

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getDrawableId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    /**
     * Package-private so that ResourceFinder can use it directly for types that have no getter
     * here, such as strings.
     */
    static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
