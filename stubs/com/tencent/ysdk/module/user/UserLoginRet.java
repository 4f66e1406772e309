package com.tencent.ysdk.module.user;

/** Stand-in for the app store's sign-in and billing SDK (not served here, not rebuilt). */
public class UserLoginRet {
    /** 0: logged in; -1: no login. */
    public int flag = -1;
    /** 1: QQ, 2: WeChat. */
    public int platform;
    public String open_id;
    public String pf;
    public String pf_key;
    public String accessToken;
    public String payToken;

    public String getAccessToken() {
        return accessToken;
    }

    public String getPayToken() {
        return payToken;
    }

    @Override
    public String toString() {
        return "UserLoginRet{flag=" + flag + ", platform=" + platform + ", open_id=" + open_id + ", pf=" + pf + "}";
    }
}
