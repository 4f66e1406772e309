package com.tencent.ysdk.api;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.antiaddiction.listener.AntiAddictListener;
import com.tencent.ysdk.module.bugly.BuglyListener;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;

import java.util.UUID;

/**
 * Stand-in for the app store's sign-in and billing SDK (not served here, not rebuilt). Sign-in
 * signs the device's user in on QQ or WeChat and keeps that login as the login record; billing
 * answers unpaid. Only a test's own call to {@link #setNextRechargeResult} or
 * {@link #setNextLoginFlag} sets another answer, for the next call only.
 */
public class YSDKApi {
    private static final String TAG = "YSDK";
    /** Auto-login without a kept login: "not logged in or the login expired". */
    private static final int FLAG_NOT_LOGGED_IN = 3100;

    private static UserListener userListener;
    private static UserLoginRet record;
    /** {flag, ret, payState} of the next recharge; null: unpaid. */
    private static int[] nextRechargeResult;
    /** Failure flag of the next login or auto-login; 0: none. */
    private static int nextLoginFlag;

    public static void init() {
        Log.d(TAG, "init");
    }

    public static String getVersion() {
        return "stand-in";
    }

    public static void setUserListener(UserListener listener) {
        userListener = listener;
    }

    public static void setBuglyListener(BuglyListener listener) {
    }

    public static void setAntiAddictListener(AntiAddictListener listener) {
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult requestCode=" + requestCode);
    }

    public static void autoLogin() {
        UserLoginRet ret = new UserLoginRet();
        if (nextLoginFlag != 0) {
            ret.flag = takeNextLoginFlag();
        } else if (record != null) {
            getLoginRecord(ret);
        } else {
            ret.flag = FLAG_NOT_LOGGED_IN;
        }
        notifyLogin(ret);
    }

    public static void login(ePlatform platform) {
        UserLoginRet ret = new UserLoginRet();
        if (nextLoginFlag != 0) {
            ret.flag = takeNextLoginFlag();
            ret.platform = platform.val();
            notifyLogin(ret);
            return;
        }
        ret.flag = 0;
        ret.platform = platform.val();
        ret.open_id = UUID.nameUUIDFromBytes((Build.FINGERPRINT + "/" + platform).getBytes()).toString().replace("-", "");
        ret.accessToken = UUID.randomUUID().toString().replace("-", "");
        ret.payToken = UUID.randomUUID().toString().replace("-", "");
        ret.pf = "yyb-" + platform.name().toLowerCase();
        ret.pf_key = UUID.randomUUID().toString().replace("-", "");
        record = ret;
        UserLoginRet answer = new UserLoginRet();
        getLoginRecord(answer);
        notifyLogin(answer);
    }

    public static void logout() {
        record = null;
    }

    public static void getLoginRecord(UserLoginRet ret) {
        if (record == null) {
            return;
        }
        ret.flag = record.flag;
        ret.platform = record.platform;
        ret.open_id = record.open_id;
        ret.accessToken = record.accessToken;
        ret.payToken = record.payToken;
        ret.pf = record.pf;
        ret.pf_key = record.pf_key;
    }

    public static void recharge(String zoneId, String saveValue, boolean isCanChange, byte[] resData,
                                String extraData, final PayListener listener) {
        final PayRet ret = new PayRet();
        if (nextRechargeResult != null) {
            ret.flag = nextRechargeResult[0];
            ret.ret = nextRechargeResult[1];
            ret.payState = nextRechargeResult[2];
            ret.msg = "recharge " + saveValue + " in zone " + zoneId;
        } else {
            ret.payState = 1;
            ret.msg = "not paid";
        }
        nextRechargeResult = null;
        Log.d(TAG, "recharge " + saveValue + " -> " + ret.msg);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.OnPayNotify(ret);
            }
        });
    }

    /** For tests only: the next recharge answers this (flag 0, ret 0, payState 0: paid). */
    public static void setNextRechargeResult(int flag, int ret, int payState) {
        nextRechargeResult = new int[]{flag, ret, payState};
    }

    /** For tests only: the next login or auto-login fails with this flag. */
    public static void setNextLoginFlag(int flag) {
        nextLoginFlag = flag;
    }

    private static int takeNextLoginFlag() {
        int flag = nextLoginFlag;
        nextLoginFlag = 0;
        return flag;
    }

    private static void notifyLogin(final UserLoginRet ret) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (userListener != null) {
                    userListener.OnLoginNotify(ret);
                }
            }
        });
    }
}
