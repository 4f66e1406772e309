package com.ralbelio.il2cpphotupdate;

/**
 * Stand-in for the engine's metadata hook (part of the Unity host, not rebuilt here): it keeps the
 * folder that the engine would read its patched global metadata from.
 */
public class GIL2CppHotUpdateInterface {
    private static String metaDataPatchDir;

    public static void SetGlobalMetaDataPatchDirEx(String dir) {
        metaDataPatchDir = dir;
    }

    public static String getGlobalMetaDataPatchDir() {
        return metaDataPatchDir;
    }
}
