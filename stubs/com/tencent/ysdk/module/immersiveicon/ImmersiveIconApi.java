package com.tencent.ysdk.module.immersiveicon;

import android.util.Log;

/** Stand-in for the app store's sign-in and billing SDK (not served here, not rebuilt). */
public class ImmersiveIconApi {
    private static final ImmersiveIconApi instance = new ImmersiveIconApi();
    private String lastFeature;

    public static ImmersiveIconApi getInstance() {
        return instance;
    }

    public void performFeature(String name) {
        lastFeature = name;
        Log.d("YSDK", "performFeature " + name);
    }

    public String getLastFeature() {
        return lastFeature;
    }
}
