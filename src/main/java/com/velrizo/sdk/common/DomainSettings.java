/*
 * Keeps process-wide base URLs for the general, payment, log, agreement, ad, face-verification and
 * privacy-revocation endpoints, each starting from a built-in default. Every setter stores a new
 * value only when checkUrl accepts it. Otherwise the old value stays and an error is logged.
 * Getters return whatever is current, so a read made before a setter runs sees the default.
 */
package com.velrizo.sdk.common;

import android.util.Log;
import android.util.Patterns;

public class DomainSettings {
    /**
     * The fields are volatile, so a value set on one thread is seen by later reads on other
     * threads without locking.
     */
    private static volatile String gGHomeDomainNormal = "https://game-api.example"; //Host+path
    private static volatile String gGHomeDomainPay = "https://game-api.example"; //Host+path
    private static volatile String gGHomeDomainApiLog = "https://report.example/report/ge/app"; //Host+path
    private static volatile String gGHomeDomainApiAgreement = "https://agreement.example"; //Host only
    private static volatile String gGHomeDomainApiAdv = "https://ads.example"; //Host only
    private static volatile String gGHomeRevokePrivacyUrl = "https://downloads.example/sdk/revoke.html"; //Full URL
    private static volatile String gGHomeDomainFaceVerify = "https://face-verify.example"; //Host only

    /**
     * A rejected value leaves the previous URL in place. The only sign of the rejection is the log
     * line, and callers get no return value to check.
     */
    public static void setGHomeDomainNormal(String urlPath) {
        if(checkUrl(urlPath)){
            gGHomeDomainNormal = urlPath;
        }else {
            Log.e("DomainSettings", "setGHomeDomainNormal error");
        }
    }

    public static void setGHomeSdkHostApiLog(String domain) {
        if(checkUrl(domain)){
            gGHomeDomainApiLog = domain;
        }else {
            Log.e("DomainSettings", "setGUnionAuthSdkHostApiLog error");
        }
    }

    public static void setGHomeSdkHostApiAgreement(String domain) {
        if(checkUrl(domain)){
            gGHomeDomainApiAgreement = domain;
        }else {
            Log.e("DomainSettings", "setGUnionAuthSdkHostApiAgreement error");
        }
    }

    public static void setGHomeSdkHostApiAdv(String domain) {
        if(checkUrl(domain)){
            gGHomeDomainApiAdv = domain;
        }else {
            Log.e("DomainSettings", "setGHomeSdkHostApiAdv error");
        }
    }

    public static void setGHomeDomainFaceVerify(String domain) {
        if(checkUrl(domain)){
            gGHomeDomainFaceVerify = domain;
        }else {
            Log.e("DomainSettings", "setGHomeDomainFaceVerify error");
        }
    }

    /**
     * This setter writes the revocation field, which holds a full page URL rather than a host. It
     * is still checked only against the generic web-URL pattern.
     */
    public static void setGHomeSdkHostApiRevokeUrl(String domain) {
        if(checkUrl(domain)){
            gGHomeRevokePrivacyUrl = domain;
        }else {
            Log.e("DomainSettings", "setGUnionAuthSdkHostApiRevokeUrl error");
        }
    }

    public static void setGHomeDomainPay(String pay){
        if(checkUrl(pay)){
            gGHomeDomainPay = pay;
        }else {
            Log.e("DomainSettings", "setGHomeDomainPay error");
        }
    }

    /**
     * matches() requires the whole string to fit Android's web-URL pattern. Surrounding whitespace
     * or trailing text therefore makes it fail, and no setter trims its input first.
     */
    public static boolean checkUrl(String url) {
        return Patterns.WEB_URL.matcher(url).matches();
    }

    public static String getGHomeDomainNormal() {
        return gGHomeDomainNormal;
    }

    public static String getGHomeAgreementHost() {
        return gGHomeDomainApiAgreement;
    }

    public static String getGHomeAdvHost() {
        return gGHomeDomainApiAdv;
    }

    public static String getGHomeDomainFaceVerify() {
        return gGHomeDomainFaceVerify;
    }
    public static String getGHomeLogHost() {
        return gGHomeDomainApiLog;
    }
    public static String getGHomeRevokePrivacyUrl() {
        return gGHomeRevokePrivacyUrl;
    }

    /**
     * Like every getter here, this returns the current field value with no copy or check.
     */
    public static String getGHomeDomainPay() {
        return gGHomeDomainPay;
    }

}
