package com.tencent.ysdk.module.icon;

import android.util.Log;

/** Stand-in for the app store's sign-in and billing SDK (not served here, not rebuilt). */
public class IconApi {
    private static final IconApi instance = new IconApi();
    private boolean shown;

    public static IconApi getInstance() {
        return instance;
    }

    public void loadIcon() {
        shown = true;
        Log.d("YSDK", "float icon shown");
    }

    public void hideIcon() {
        shown = false;
        Log.d("YSDK", "float icon hidden");
    }

    public boolean isShown() {
        return shown;
    }
}
