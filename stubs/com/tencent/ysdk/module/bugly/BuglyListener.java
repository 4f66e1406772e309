package com.tencent.ysdk.module.bugly;

/** Stand-in for the app store's sign-in and billing SDK (not served here, not rebuilt). */
public interface BuglyListener {
    String OnCrashExtMessageNotify();

    byte[] OnCrashExtDataNotify();
}
