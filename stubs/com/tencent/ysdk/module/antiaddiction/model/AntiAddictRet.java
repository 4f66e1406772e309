package com.tencent.ysdk.module.antiaddiction.model;

/** Stand-in for the app store's sign-in and billing SDK (not served here, not rebuilt). */
public class AntiAddictRet {
    public int ret;
}
