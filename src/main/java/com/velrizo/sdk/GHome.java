/*
 * Connects the channel base class's init, login, logout, pay, floating-icon and extension hooks to
 * YSDKApi. channelInitialUI must run first: it initializes YSDK, reads the mock flag from an
 * asset, reports success and registers the user, crash and anti-addiction listeners. Login results
 * never return directly. They arrive in OnLoginNotify, which routes them to the activity and
 * callback saved by channelLoginUI, and the shared isAutoLogin flag decides how each flag value is
 * handled. A successful recharge is not reported until a signed notify request to the server
 * succeeds, and that request is retried every five seconds until it does.
 */
package com.velrizo.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velrizo.sdk.common.Constants;
import com.velrizo.sdk.common.GHomeChannelBase;
import com.velrizo.sdk.common.IGHomeApi;
import com.ghomesdk.gameplus.api.impl.network.GLPostRequest;
import com.ghomesdk.gameplus.api.impl.network.GLRequestExecutor;
import com.ghomesdk.gameplus.config.Config;
import com.ghomesdk.gameplus.dialog.AgreementDialog;
import com.ghomesdk.gameplus.log.LogDebugger;
import com.ghomesdk.gameplus.utils.ResourceFinder;
import com.ghomesdk.gameplus.utils.ResourceUtil;
import com.ghomesdk.gameplus.utils.SignUtil;
import com.ghomesdk.gameplus.utils.ToastUtil;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.antiaddiction.listener.AntiAddictListener;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.module.bugly.BuglyListener;
import com.tencent.ysdk.module.icon.IconApi;
import com.tencent.ysdk.module.immersiveicon.ImmersiveIconApi;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationRet;
import com.tencent.ysdk.module.user.WakeupRet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Single shared channel object: the listeners registered during init and the login, pay and notify
 * flows all read and write this one instance's fields.
 */
public final class GHome extends GHomeChannelBase {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static GHome instance;
    /**
     * Channel key returned by getChannelKey. notifyCheckBalance passes it to SignUtil.paySign to
     * sign the notify body.
     */
    private static final String GHOME_KEY = "YOUR_CHANNEL_KEY";
    private static final String CHANNEL_MARKET_CODE = "G46";
    private static final String CHANNEL_SDK_VERSION = "V2.2.0";

    /**
     * Stays 1 unless readEnvironmentConfig succeeds during init. channelPayUI embeds it in the ext
     * JSON, so 1 gives {"mock":1}.
     */
    private int isMock = 1; // 环境配置读取结果，支付时透传
    /**
     * Set true by channelLoginUI and cleared by the first OnLoginNotify. While true, a failed
     * result opens the login dialog instead of reporting an error.
     */
    private boolean isAutoLogin; // 是否自动登录
    /**
     * The init pair is only used to report the 3105 login flag. The login pair receives every
     * other login result and stays null until channelLoginUI runs.
     */
    private Activity initActivity;
    private Activity loginActivity;
    private IGHomeApi.Callback initCallback;
    private IGHomeApi.Callback loginCallback;

    /**
     * Holds the most recently built login dialog so that loginSuccess and the platform buttons can
     * dismiss it.
     */
    private Dialog dialog; // 登录dialog

    /**
     * Relative paths, each appended to Config.DOMAIN by getLoginUrl, getOrderUrl and getNotifyUrl.
     */
    private static final String LOGIN_URL = "/v1/gchannel/third/account/tencent/user";
    private static final String PAY_ORDER_URL = "/v1/gchannel/third/pay/tencent/order";
    private static final String NOTIFY_URL = "/v1/gchannel/third/pay/tencent/notify";

    public static GHome getInstance() {
        if (instance == null) {
            instance = new GHome();
        }
        return instance;
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        LogDebugger.println("GHome.onRequestPermissionsResult() ->activity=" + activity + ", requestCode=" + requestCode
                + ", permissions=" + permissions + ", grantResults=" + grantResults);
        super.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        super.onActivityResult(activity, requestCode, resultCode, data);
        LogDebugger.println("Yingyongbao -> onActivityResult");
        // YSDK needs the activity result to finish its login flows, so it is forwarded after the
        // base class has handled it.
        YSDKApi.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void channelInitialUI(final Activity activity, Map<String, String> map, IGHomeApi.Callback callback) {

        // Saved because the 3105 branch of OnLoginNotify reports to the init callback long after
        // this method has returned.
        this.initActivity = activity;
        this.initCallback = callback;
        LogDebugger.println("GHome.channelInitialUI() -> channelInitialUI -> PermissionsHelper.requestPermissions");
        // 必须调用，初始化环境
        YSDKApi.init();
        LogDebugger.println("Yingyongbao -> getVersion = " + YSDKApi.getVersion());
        final AssetManager assets = activity.getAssets();
        try {
            // 读取ysdkconf.ini环境配置
            InputStream is_env = assets.open("ysdkconf.ini");
            // 使用配置中的环境及参数
            isMock = YSDKConfig.readEnvironmentConfig(is_env);
        } catch (IOException e) {
            // A missing or unreadable ysdkconf.ini is only logged. Init still reports success
            // below, and isMock keeps its previous value.
            e.printStackTrace();
        }
        //初始化成功的回调
        doCallback(activity, callback, 0, "初始化完成", EMPTY_MAP);
        // 设置登录态监听
        YSDKApi.setUserListener(new UserListener() {
            /**
             * 登录态监听(自动登录时失败则按情况弹出登录界面)
             */
            @Override
            public void OnLoginNotify(final UserLoginRet userLoginRet) {
                // A null result skips both switches and falls through to the failure callback at
                // the end.
                if (userLoginRet != null) {
                    Log.d("GHome", "Yingyongbao -> init,  userLoginRet.toString(): " + userLoginRet.toString());

                    // This is the first notification after YSDKApi.autoLogin. Example: flag 1002
                    // leads to loginWithUI. The user then picks a platform, a second notification
                    // arrives with isAutoLogin already false, and flag 0 there reaches
                    // loginSuccess.
                    if (isAutoLogin) {
                        // Cleared before handling, so the notification triggered from the dialog
                        // goes through the second switch.
                        isAutoLogin = false;
                        switch (userLoginRet.flag) {
                            case 0:
                                loginSuccess(userLoginRet);
                                break;
                            case 1001:
                            case 1002:
                            case 1003:
                            case 2004:
                            case 3100:
                            case 3105:
                                // Uses the activity and callback saved by channelLoginUI, not the
                                // init activity captured by this listener.
                                loginWithUI(loginActivity, loginCallback);
                                break;
                            case 1004:
                                doCallback(loginActivity, loginCallback, -10869608, "手机未安装手Q，请安装后重试", EMPTY_MAP);
                                break;
                            case 2000:
                                // The toast uses the init activity captured by the listener, while
                                // the error callback goes to the login pair.
                                ToastUtil.showMessage(activity, "手机未安装微信，请安装后重试");
                                doCallback(loginActivity, loginCallback, -10869608, "手机未安装微信，请安装后重试", EMPTY_MAP);
                                break;
                            case 2001:
                                ToastUtil.showMessage(activity, "手机微信版本太低，请升级后重试");
                                doCallback(loginActivity, loginCallback, -10869608, "手机微信版本太低，请升级后重试", EMPTY_MAP);
                                break;
                            case 2002:
                                ToastUtil.showMessage(activity, "用户取消授权，请重试");
                                doCallback(loginActivity, loginCallback, -10869608, "用户取消授权，请重试", EMPTY_MAP);
                                break;
                            case 2003:
                                ToastUtil.showMessage(activity, "用户拒绝了授权，请重试");
                                doCallback(loginActivity, loginCallback, -10869608, "用户拒绝了授权，请重试", EMPTY_MAP);
                                break;
                            case 3101:
                                doCallback(loginActivity, loginCallback, -10869608, "您的账号没有进行实名认证，请实名认证后重试", EMPTY_MAP);
                                break;
                            case 3103:
                                // This flag only shows a toast. The login callback is not called
                                // for it.
                                ToastUtil.showMessage(activity, "请先完成实名认证");
                                break;
                            default:// 除以上的都重新登录
                                loginWithUI(loginActivity, loginCallback);
                                Log.d("GHome", "Yingyongbao -> OnLoginNotify call loginUI ");
                                break;
                        }
                        // Returns so the auto-login result is not handled a second time by the
                        // switch below.
                        return;
                    }

                    // Results of a login started from the dialog. Each flag reports its own
                    // message, and 1001 uses -100, the same code the dialog sends when it is
                    // cancelled.
                    switch (userLoginRet.flag) {
                        case 0:
                            loginSuccess(userLoginRet);
                            break;
                        case 1001:
                            doCallback(loginActivity, loginCallback, -100, "QQ登录取消，请重试", EMPTY_MAP);
                            break;
                        case 1002:
                            doCallback(loginActivity, loginCallback, -10869608, "QQ登录失败，请重试", EMPTY_MAP);
                            break;
                        case 1003:
                            doCallback(loginActivity, loginCallback, -10869608, "QQ登录异常，请重试", EMPTY_MAP);
                            break;
                        case 1004:
                            doCallback(loginActivity, loginCallback, -10869608, "手机未安装手Q，请安装后重试", EMPTY_MAP);
                            break;
                        case 2000:
                            ToastUtil.showMessage(activity, "手机未安装微信，请安装后重试");
                            doCallback(loginActivity, loginCallback, -10869608, "手机未安装微信，请安装后重试", EMPTY_MAP);
                            break;
                        case 2001:
                            ToastUtil.showMessage(activity, "手机微信版本太低，请升级后重试");
                            doCallback(loginActivity, loginCallback, -10869608, "手机微信版本太低，请升级后重试", EMPTY_MAP);
                            break;
                        case 2002:
                            ToastUtil.showMessage(activity, "用户取消授权，请重试");
                            doCallback(loginActivity, loginCallback, -10869608, "用户取消授权，请重试", EMPTY_MAP);
                            break;
                        case 2003:
                            ToastUtil.showMessage(activity, "用户拒绝了授权，请重试");
                            doCallback(loginActivity, loginCallback, -10869608, "用户拒绝了授权，请重试", EMPTY_MAP);
                            break;
                        case 2004:
                            doCallback(loginActivity, loginCallback, -10869608, "微信登录失败，请重试", EMPTY_MAP);
                            break;
                        // Here too this flag only shows a toast, with no callback.
                        case 3103:
                            ToastUtil.showMessage(activity, "请先完成实名认证");
                            break;
                        case 3105:
                            // The only login flag reported to the init callback rather than the
                            // login callback, with code 1.
                            doCallback(initActivity, initCallback, 1, "已退出登录请重新登录", EMPTY_MAP);
                            break;
                        case 3101:
                            doCallback(loginActivity, loginCallback, -10869608, "您的账号没有进行实名认证，请实名认证后重试", EMPTY_MAP);
                            break;
                        case 3100:
                            doCallback(loginActivity, loginCallback, -10869608, "您尚未登录或者之前的登录已过期，请重试", EMPTY_MAP);
                            break;
                        // Flags not listed here are only logged, so the caller receives no
                        // callback.
                        default:
                            Log.d("GHome", "Yingyongbao -> OnLoginNotify switch default ");
                    }

                    // Platform value 2 only adds a log line. It does not change the result already
                    // reported.
                    if (userLoginRet.platform == 2) {
                        Log.d("GHome", "Yingyongbao -> OnLoginNotify WXEntryHandler.getInstance().destroy() ");
                    }
                    return;
                }
                Log.d("GHome", "Yingyongbao -> OnLoginNotify userLoginRet is null");
                // Reached only when the notification carries no result object.
                doCallback(loginActivity, loginCallback, -10869608, "userLoginRet为空 登录失败", EMPTY_MAP);
            }

            /**
             * 唤醒跳转通知，flag为3301时提示重新登录
             */
            @Override
            public void OnWakeupNotify(WakeupRet wakeupRet) {
                System.out.println("Yingyongbao ->OnWakeupNotify");
                // Flags 3302 and 3303 are ignored. Only 3301 reaches the init callback, with code
                // 1. Any other flag does nothing.
                if ((3302 == wakeupRet.flag) || (3303 == wakeupRet.flag)) {
                    return;
                } else if (3301 == wakeupRet.flag) {
                    // The callback here is the one passed to channelInitialUI, the same object
                    // stored in initCallback.
                    doCallback(activity, callback, 1, "请重新登录", EMPTY_MAP);
                }
            }

            @Override
            public void OnRelationNotify(UserRelationRet ret) {
                Log.d("GHome", "Yingyongbao ->OnRelationNotify");
            }
        });

        // 设置游戏上报补充信息的监听
        YSDKApi.setBuglyListener(new BuglyListener() {
            @Override
            public String OnCrashExtMessageNotify() {
                // 此处游戏补充crash时上报的额外信息
                Log.d("GHome", String.format(Locale.CHINA, "OnCrashExtMessageNotify called"));
                Date curDate = new Date();
                String str = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(curDate);
                // Adds the current local time, formatted by the pattern above, to the extra crash
                // message.
                return "new Upload extra crashing message for bugly on " + str;
            }

            @Override
            public byte[] OnCrashExtDataNotify() {
                return null; // 此处游戏补充crash时上报的额外二进制数据
            }
        });
        // 设置防沉迷监听
        YSDKApi.setAntiAddictListener(new AntiAddictListener() {
            @Override
            public void onLoginLimitNotify(AntiAddictRet LoginLimitMsg) {
                // A null notification is ignored. Otherwise only the return code is read, and no
                // callback is made.
                if (LoginLimitMsg == null) {
                    return;
                }
                int retCode = LoginLimitMsg.ret;
            }

            @Override
            public void onTimeLimitNotify(final AntiAddictRet TimeLimitMsg) {
                // Handled the same way as the login-limit notification: return on null, otherwise
                // read the return code and stop.
                if (TimeLimitMsg == null) {
                    return;
                }
                int retCode = TimeLimitMsg.ret;
            }
        });
    }

    /**
     * Turns a successful login result into the map passed to the login callback. Platform 1
     * becomes "qq", 2 becomes "wx", and any other value becomes an empty string.
     */
    private void loginSuccess(UserLoginRet ret) {
        final Map<String, String> loginMap = new HashMap<>();
        loginMap.put("openId", ret.open_id);
        loginMap.put("accessToken", ret.getAccessToken());
        loginMap.put("payToken", ret.getPayToken());
        loginMap.put("platform", ret.platform == 1 ? "qq" : ret.platform == 2 ? "wx" : "");
        loginMap.put("pf", ret.pf);
        loginMap.put("pfkey", ret.pf_key);
        Log.d("GHome", "Yingyongbao -> openId: " + ret.open_id);
        doCallback(loginActivity, loginCallback, 0, "登录成功", loginMap);
        // After a direct auto-login success no dialog was ever built, so the field may be null. It
        // may also still point to a dialog that was already dismissed.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Colors the first occurrence of each given string with the given color. If a string is
     * absent, indexOf returns -1 and setSpan throws. The exception is caught and printed, and any
     * later strings are left uncolored.
     */
    void setTextStyle(SpannableString style, int color, String... strings) {
        try {
            // Null or empty varargs leave the text unchanged.
            if (strings == null || strings.length <= 0)
                return;
            String trimString = style.toString();
            for (int i = 0; i < strings.length; i++) {
                int start = trimString.indexOf(strings[i]);
                int end = start + strings[i].length();
                style.setSpan(new ForegroundColorSpan(color), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loginWithUI(final Activity activity, final IGHomeApi.Callback callback) {
        // Each call builds a new dialog and overwrites the field. Later dismiss calls only reach
        // this newest dialog.
        dialog = new Dialog(activity, ResourceUtil.getStyleId(activity, "yyb_dialog"));
        // The dialog is shown before setContentView, so findViewById below searches the inflated
        // login layout.
        dialog.show();
        dialog.setContentView(ResourceUtil.getLayoutId(activity, "yingyongbao_login_dialog"));
        // 如果用户取消登录
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the dialog reports -100 to the caller's login callback.
                doCallback(activity, callback, -100, "登录取消", EMPTY_MAP);
            }
        });

        // 协议内容
        SpannableString clickText = new SpannableString(ResourceFinder.getString(activity, "gl_agreement"));
        // 设置 超链接
        int start = clickText.toString().indexOf("服务协议");
        // The end is the start plus 4, the length of the four-character phrase. This assumes the
        // gl_agreement string contains that phrase.
        int end = start + 4;
        clickText.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the span's color handling from the superclass but removes the underline.
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {
                // 服务条款
                int theme = ResourceFinder.getStyleId(activity, "gl_app_theme_light");
                AgreementDialog agreementDialog = new AgreementDialog(activity, theme);
                // Opens the agreement dialog on the service-terms URL. The privacy span below does
                // the same with the privacy URL.
                agreementDialog.setContentUrl(Config.AGREEMENT_URL_SERVICE);
                agreementDialog.show();
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        /** 设置 超链接 */
        int start1 = clickText.toString().indexOf("隐私政策");
        // Same four-character span rule, applied to the privacy-policy phrase.
        int end1 = start1 + 4;
        clickText.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {
                // 隐私政策
                int theme = ResourceFinder.getStyleId(activity, "gl_app_theme_light");
                AgreementDialog agreementDialog = new AgreementDialog(activity, theme);
                agreementDialog.setContentUrl(Config.AGREEMENT_URL_PRIVACY);
                agreementDialog.show();
            }
        }, start1, end1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // View ids are looked up by resource name, so the layout must declare tv_agreement, the
        // two platform images and cb_login_agreement.
        TextView textView = dialog.findViewById(ResourceUtil.getId(activity, "tv_agreement"));
        textView.setText(clickText);
        //设置Textview上的文字可以点击
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // Makes the background of a tapped span transparent, so the link text does not keep a
        // highlight color.
        textView.setHighlightColor(Color.TRANSPARENT);
        ImageView ib_qq = dialog.findViewById(ResourceUtil.getId(activity, "yingyongbao_logins_qq"));
        ImageView ib_wx = dialog.findViewById(ResourceUtil.getId(activity, "yingyongbao_logins_wx"));
        CheckBox cb = dialog.findViewById(ResourceUtil.getId(activity, "cb_login_agreement"));
        ib_qq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Until the agreement checkbox is ticked, tapping a platform only shows a toast
                // and does not start a login.
                if (!cb.isChecked()) {
                    Toast.makeText(activity, "请先阅读并同意相关隐私政策和服务协议", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The result comes back through OnLoginNotify with isAutoLogin false, so the
                // second switch handles it.
                YSDKApi.login(ePlatform.QQ);
                Log.d("GHome", "yingyongbao -> callback qq login: " + ePlatform.QQ);
                if (dialog != null) {
                    // The dialog is dismissed as soon as the login starts. Dismissing does not
                    // fire the cancel listener, so no -100 callback is sent here.
                    dialog.dismiss();
                }
            }
        });
        ib_wx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!cb.isChecked()) {
                    Toast.makeText(activity, "请先阅读并同意相关隐私政策和服务协议", Toast.LENGTH_SHORT).show();
                    return;
                }
                YSDKApi.login(ePlatform.WX);
                Log.d("GHome", "yingyongbao -> callback wx login: " + ePlatform.WX);
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

    }

    @Override
    protected void channelLoginUI(final Activity activity, final IGHomeApi.Callback callback) {
        // Stored for OnLoginNotify, which reports every login outcome to this pair.
        loginActivity = activity;
        loginCallback = callback;

        Log.d("GHome", "Yingyongbao -> channelLoginUI" + activity);
        // Must be set before autoLogin so that its first notification takes the dialog fallback
        // path.
        isAutoLogin = true;
        // Relies on channelInitialUI having registered the user listener. Without it, nothing
        // handles the result.
        YSDKApi.autoLogin();
    }

    @Override
    protected void channelLogoutUI(Activity activity, IGHomeApi.Callback callback) {
        Log.d("GHome", "channelLogoutUI 登出成功");
        YSDKApi.logout();
        // Success is reported right after YSDKApi.logout returns. Nothing waits for a confirmation
        // from the SDK.
        doCallback(activity, callback, 0, "注销成功", EMPTY_MAP);

    }

    @Override
    protected void channelPayUI(final Activity activity, Map<String, String> map, final IGHomeApi.Callback callback) {
        LogDebugger.println("GHome channelPayUI->map: " + map);
        String money = map.get("money");// 充值金额
        // This quantity string is what recharge receives as the amount.
        String yybQuantity = map.get("yybquantity");// 充值数量
        // The user id comes from the base class's stored login data. It is sent as mid in the
        // server notify.
        final String mid = getLoginData().get("user_id");
        final String productId = map.get("productId");
        final String payOrderNo = map.get("gorder_id");
        final String gwOrderNo = map.get("gworder_id");
        // For example, an isMock of 0 gives ext = {"mock":0}. The value is passed through to the
        // notify request.
        final String ext = "{\"mock\":" + isMock + "}";
        final boolean isCanChange = false; // 是否可以输入购买数量,这里false，表示不可以输入购买数量
        // The sample_yuanbao drawable is encoded as PNG, and its bytes become the icon shown on
        // the payment screen.
        final Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), ResourceUtil.getDrawableId(activity, "sample_yuanbao"));
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        final byte[] appResData = baos.toByteArray(); // 支付界面显示的图标数据
        final String extraData = "ysdkExt";// 透传的游戏内部自定义数据

        LogDebugger.println("channelPayUI->isCanChange: " + isCanChange + ", appResData: " + Arrays.toString(appResData)
                + ", extraData: " + extraData);

        // Called with the literal "1" as the first argument, a fixed quantity (isCanChange is
        // false), the icon bytes and the extra data.
        YSDKApi.recharge("1", yybQuantity, isCanChange, appResData, extraData, new PayListener() {
            @Override
            public void OnPayNotify(PayRet ret) {
                LogDebugger.println("OnPayNotify->ret.flag: " + ret.flag
                        + ", ret.ret: " + ret.ret
                        + ", ret.payState: " + ret.payState
                        + ", ret.msg: " + ret.msg);
                // When ret is 0, payState decides the outcome: 0 starts the server notify, -1
                // reports unknown, 2 reports failed, and 1 reports cancelled. Any other payState
                // produces no callback.
                if (ret.ret == 0) {
                    switch (ret.payState) {
                        case 0:
                            // For payState 0, success reaches the caller only after the server
                            // acknowledges the notify.
                            notifyCheckBalance(mid, productId, payOrderNo, gwOrderNo, ext, activity, callback);
                            break;
                        case -1:
                            doCallback(activity, callback, Constants.ERROR_PAY_UNKNOWN, Constants.getErrorMsg(Constants.ERROR_PAY_UNKNOWN), EMPTY_MAP);
                            break;
                        case 2:
                            doCallback(activity, callback, Constants.ERROR_PAY_FAILED, Constants.getErrorMsg(Constants.ERROR_PAY_FAILED), EMPTY_MAP);
                            break;
                        case 1:
                            doCallback(activity, callback, Constants.ERROR_PAY_CANCEL, Constants.getErrorMsg(Constants.ERROR_PAY_CANCEL), EMPTY_MAP);
                            break;
                    }
                } else {
                    // When ret is non-zero, flag 4001 is reported as cancel and every other flag
                    // as failure.
                    switch (ret.flag) {
                        case 4001:
                            doCallback(activity, callback, Constants.ERROR_PAY_CANCEL, Constants.getErrorMsg(Constants.ERROR_PAY_CANCEL), EMPTY_MAP);
                            break;
                        default:
                            doCallback(activity, callback, Constants.ERROR_PAY_FAILED, Constants.getErrorMsg(Constants.ERROR_PAY_FAILED), EMPTY_MAP);
                            break;
                    }
                }
            }
        });
    }

    @Override
    protected void showFloatIconUI(final Activity activity, boolean show, int position) {

        LogDebugger.println("GHome.showFloatIconUI() -> show=" + show + " position=" + position);
        // With no IconApi instance the request is dropped silently. The method has no callback to
        // report it.
        if (IconApi.getInstance() == null) {
            return;
        }
        if (show) {
            IconApi.getInstance().loadIcon();
        } else {
            IconApi.getInstance().hideIcon();
        }
        LogDebugger.println("GHome.showFloatIcon() -> end");

    }

    @Override
    protected void doExtendUI(final Activity activity, final int command, Map<String, String> map, final IGHomeApi.Callback callback) {

        LogDebugger.println("GHome.doExtendUI() ->" + "command=" + command + " params=" + map);
        // The base class receives a null callback, so only the switch below reports to the caller.
        super.doExtendUI(activity, command, map, null);
        final HashMap<String, String> resultMap = new HashMap<String, String>();
        // Every result map echoes the command under doExtendRequestCommand.
        resultMap.put("doExtendRequestCommand", String.valueOf(command));

        switch (command) {
            case 1006:
                LogDebugger.println("GHome.doExtendUI() ->EXTEND_COMMAND_DUOWAN_OPEN_BBS");
                // 打开游戏论坛
                ImmersiveIconApi.getInstance().performFeature("bbs");
                // Success is reported as soon as performFeature returns. No result from it is
                // checked.
                doCallback(activity, callback, 0, "打开游戏论坛成功", resultMap);
                break;
            default:
                // Any command other than 1006 reports ERROR_EXTEND_UNSUPPORTED.
                doCallback(activity, callback, Constants.ERROR_EXTEND_UNSUPPORTED, Constants.getErrorMsg(Constants.ERROR_EXTEND_UNSUPPORTED), resultMap);
                break;
        }
    }

    @Override
    protected String getLoginUrl() {
        return Config.DOMAIN + LOGIN_URL;
    }

    @Override
    protected String getOrderUrl() {
        return Config.DOMAIN + PAY_ORDER_URL;
    }

    /**
     * Used only by notifyCheckBalance. Unlike the login and order URLs, it does not override a
     * base method.
     */
    protected String getNotifyUrl() {
        return Config.DOMAIN + NOTIFY_URL;
    }

    @Override
    public String getChannelCode() {

        return CHANNEL_MARKET_CODE;
    }

    @Override
    protected String getChannelKey() {
        return GHOME_KEY;
    }

    @Override
    protected String getChannelSDKVersion() {
        return CHANNEL_SDK_VERSION;
    }

    @Override
    protected String getGHomeSDKVersion() {
        return Version.VERSION;
    }

    /*************************************************************************************
     * 应用宝工具类
     *************************************************************************************/

    public ePlatform getPlatform() {
        // Reads YSDK's stored login record. Only flag 0 maps the platform value to an enum, and
        // any other flag gives ePlatform.None.
        UserLoginRet ret = new UserLoginRet();
        YSDKApi.getLoginRecord(ret);
        if (ret.flag == 0) {
            return ePlatform.getEnum(ret.platform);
        } else {
            return ePlatform.None;
        }
    }

    /**
     * 返回登录数据
     */
    public Map<String, String> getYYBLoginData() {
        // Unlike getPlatform, this does not check the record's flag. It builds the same map as
        // loginSuccess from whatever the record holds.
        UserLoginRet ret = new UserLoginRet();
        YSDKApi.getLoginRecord(ret);
        final Map<String, String> loginMap = new HashMap<>();
        loginMap.put("openId", ret.open_id);
        loginMap.put("accessToken", ret.getAccessToken());
        loginMap.put("payToken", ret.getPayToken());
        loginMap.put("platform", ret.platform == 1 ? "qq" : ret.platform == 2 ? "wx" : "");
        loginMap.put("pf", ret.pf);
        loginMap.put("pfkey", ret.pf_key);
        return loginMap;
    }


    /**
     * 通知检查账户余额
     */
    public void notifyCheckBalance(final String mid, final String productId, final String payOrderNo, final String gwOrderNo, final String ext, final Activity activity, final IGHomeApi.Callback callback) {
        // 请求认证
        HashMap<String, String> notifyData = new HashMap<>();
        // The five fields are signed with the channel key, and the same map is serialized as the
        // query-string body, so the signature covers exactly the sent values.
        notifyData.put("ext", ext);
        notifyData.put("gwOrderNo", gwOrderNo);
        notifyData.put("mid", mid);
        notifyData.put("payOrderNo", payOrderNo);
        notifyData.put("productId", productId);
        String newSignature = SignUtil.paySign(notifyData, getChannelKey());
        String notifyBody = map2QueryString(notifyData);
        // Each attempt builds a new request with a fresh signature from the same captured values.
        GLPostRequest newRequest = new GLPostRequest(getNotifyUrl(), notifyBody, newSignature) {
            @Override
            protected void onSuccess(Map<?, ?> result) {
                System.out.println("notifyCheckBalance Sucess");
                // This is the only point where a recharge with payState 0 reports success to the
                // pay callback.
                doCallback(activity, callback, 0, "支付成功", EMPTY_MAP);
            }

            @Override
            protected void onFailure(Map<?, ?> result) {
                try {
                    // 通知失败，延时后重新发送
                    Thread.sleep(5000); // 延时5秒
                    notifyCheckBalance(mid, productId, payOrderNo, gwOrderNo, ext, activity, callback);
                } catch (InterruptedException e) {
                    // If the wait is interrupted, the exception is printed and the chain stops
                    // with no retry and no callback.
                    e.printStackTrace();
                }
            }
        };
        GLRequestExecutor.doAsync(newRequest);
    }

}
