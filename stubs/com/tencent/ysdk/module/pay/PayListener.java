package com.tencent.ysdk.module.pay;

/** Stand-in for the app store's sign-in and billing SDK (not served here, not rebuilt). */
public interface PayListener {
    void OnPayNotify(PayRet ret);
}
