package com.tencent.ysdk.module.pay;

/** Stand-in for the app store's sign-in and billing SDK (not served here, not rebuilt). */
public class PayRet {
    public int flag;
    public int ret;
    public int payState;
    public String msg;
}
