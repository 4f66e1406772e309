/*
 * Reads the game's manifest meta-data through an application context that init stores, so init
 * must run before getMarketCode.
 */
package com.ghomesdk.gameplus.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Values of the game's manifest meta-data. init is called when the SDK is created.
 */
public class ManifestUtil {
    private static final String MARKET_CODE = "GHOME_MARKET_CODE";
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static String getMarketCode() {
        try {
            ApplicationInfo info = appContext.getPackageManager()
                    .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // With no meta-data at all the result is empty text; otherwise the value comes back in
            // its text form, for example a numeric entry as its digits.
            return metaData == null ? "" : String.valueOf(metaData.get(MARKET_CODE));
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
