/*
 * Result codes shared by the SDK calls, each with a fixed user-facing message. getErrorMsg returns
 * the matching message, or a default unknown-error text for any code not listed.
 */
package com.velrizo.sdk.common;

public class Constants {

    /**
     * GLPostRequest uses this both for failed requests and for replies without a code.
     */
    public static final int ERROR_NETWORK = -10869601;
    public static final int ERROR_NOT_LOGIN = -10869602;
    public static final int ERROR_PAY_FAILED = -10869604;
    public static final int ERROR_PAY_UNKNOWN = -10869605;
    public static final int ERROR_PAY_CANCEL = -10869609;
    public static final int ERROR_EXTEND_UNSUPPORTED = -10869613;
    /**
     * The QRCODE_ codes replace 0 as the success code of a scan result, one for each kind the
     * platform reports plus one for a cancelled scan.
     */
    public static final int QRCODE_LOGIN = -10869637;
    public static final int QRCODE_PAY = -10869638;
    public static final int QRCODE_OTHER = -10869639;
    public static final int QRCODE_CANCEL = -10869640;

    public static String getErrorMsg(int code) {
        switch (code) {
            case ERROR_NETWORK:
                return "网络请求失败，请稍后重试";
            case ERROR_NOT_LOGIN:
                return "用户未登录，请先登录";
            case ERROR_PAY_FAILED:
                return "支付失败";
            case ERROR_PAY_UNKNOWN:
                return "支付结果未知，请稍后查询";
            case ERROR_PAY_CANCEL:
                return "用户取消支付";
            case ERROR_EXTEND_UNSUPPORTED:
                return "不支持的扩展命令";
            case QRCODE_LOGIN:
                return "扫码登录成功";
            case QRCODE_PAY:
                return "扫码支付";
            case QRCODE_OTHER:
                return "扫码结果";
            case QRCODE_CANCEL:
                return "取消扫码";
            // Any other code, such as 0, falls through to this text.
            default:
                return "未知错误";
        }
    }
}
