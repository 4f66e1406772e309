package com.tencent.ysdk.module.user;

/** Stand-in for the app store's sign-in and billing SDK (not served here, not rebuilt). */
public class WakeupRet {
    public int flag;
}
