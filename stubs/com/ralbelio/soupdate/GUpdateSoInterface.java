package com.ralbelio.soupdate;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Small replacement for the native patch loader library: it keeps the versions it is handed and
 * loads the patch folder's native libraries with System.load.
 */
public class GUpdateSoInterface {
    private static final String TAG = "GUpdateSo";
    private static String apkVersionBuf;
    private static String patchVerPath;
    /** Paths handed to System.load, in order, whether they loaded or not. */
    public static final List<String> triedLibraries = new ArrayList<String>();

    public static void setAPKVersionBuf(String versions) {
        apkVersionBuf = versions;
    }

    public static void setPatchVerPath(String path) {
        patchVerPath = path;
    }

    public static String getAPKVersionBuf() {
        return apkVersionBuf;
    }

    public static String getPatchVerPath() {
        return patchVerPath;
    }

    /** Loads each .so file of libsDir whose name is not in exclude; a failure is logged. */
    public static void loadPatchDirSo(Context context, String libsDir, List<String> exclude) {
        File[] files = new File(libsDir).listFiles();
        if (files == null) {
            Log.w(TAG, "no patch libraries in " + libsDir);
            return;
        }
        for (File file : files) {
            if (!file.isFile() || !file.getName().endsWith(".so") || exclude.contains(file.getName())) {
                continue;
            }
            triedLibraries.add(file.getAbsolutePath());
            try {
                System.load(file.getAbsolutePath());
                Log.i(TAG, "loaded " + file);
            } catch (Throwable e) {
                Log.e(TAG, "failed to load " + file + ": " + e);
            }
        }
    }
}
