/*
 * Base of a channel integration: each public game call either logs, hands on to an abstract
 * channel hook, or sends a field map to the platform. post signs the fields with getChannelKey via
 * SignUtil, form-encodes them with map2QueryString and runs a GLPostRequest on GLRequestExecutor;
 * the answer returns on the UI thread through doCallback. loginData holds the login state. login
 * sets it from the platform's answer, and logout, kickOff, a successful writtenOff and destroy
 * clear it. Calls made for a user check it through loggedIn and add game_id, user_id and ticket. A
 * QR scan spans scanQRCode, which stores a pending callback, and onActivityResult, which consumes
 * it.
 */
package com.velrizo.sdk.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.ghomesdk.gameplus.api.impl.network.GLPostRequest;
import com.ghomesdk.gameplus.api.impl.network.GLRequestExecutor;
import com.ghomesdk.gameplus.config.Config;
import com.ghomesdk.gameplus.dialog.AgreementDialog;
import com.ghomesdk.gameplus.log.LogDebugger;
import com.ghomesdk.gameplus.utils.ManifestUtil;
import com.ghomesdk.gameplus.utils.ResourceFinder;
import com.ghomesdk.gameplus.utils.SignUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import standin.QRScanActivity;

/**
 * The SDK calls the game makes. Each one hands on to the channel's hook; login, pay and the
 * account calls go through the platform, signed with the channel key.
 */
public abstract class GHomeChannelBase {

    /**
     * Shared and unmodifiable. Callbacks get it for error and cancel answers, and getLoginData
     * returns it when no one is logged in, so receivers must copy it before adding entries.
     */
    protected static final Map<String, String> EMPTY_MAP = Collections.unmodifiableMap(new HashMap<String, String>());

    /**
     * Ties the scanner started by scanQRCode to onActivityResult, which ignores results carrying
     * any other request code.
     */
    private static final int REQUEST_CODE_SCAN_QRCODE = 10869;
    /**
     * The paths below are appended to Config.DOMAIN, while the login and order URLs come from the
     * channel.
     */
    private static final String TICKET_URL = "/v1/gchannel/account/ticket";
    private static final String AREA_LOGIN_URL = "/v1/gchannel/account/area/login";
    private static final String AREA_CONFIG_URL = "/v1/gchannel/config/area";
    private static final String PRODUCT_CONFIG_URL = "/v1/gchannel/config/product";
    private static final String WRITTEN_OFF_URL = "/v1/gchannel/account/writtenoff";
    private static final String QRCODE_URL = "/v1/gchannel/account/qrcode";
    private static final String BIND_PHONE_URL = "/v1/gchannel/account/bindphone";

    /**
     * Set by initialize and sent as game_id by login and userFields, so initialize must run before
     * them.
     */
    private String gameId;
    /**
     * Kept so that kickOff can report a platform logout later; destroy clears it.
     */
    private IGHomeApi.Callback initCallback;
    /**
     * The platform's whole login answer as a flat map. Null means no user, which loggedIn turns
     * into ERROR_NOT_LOGIN.
     */
    private Map<String, String> loginData;
    /**
     * A pending scan: scanQRCode sets both fields, a later call replaces them, and
     * onActivityResult reads and clears the callback.
     */
    private IGHomeApi.Callback scanCallback;
    private String scanExtra;

    public void create(Activity activity) {
        LogDebugger.println("GHomeChannelBase.create() -> " + activity);
        // Stores the application context so that ManifestUtil.getMarketCode works from here on.
        ManifestUtil.init(activity);
    }

    /**
     * This and the other lifecycle methods up to onRequestPermissionsResult only log; a channel
     * overrides the ones it needs.
     */
    public void start(Activity activity) {
        LogDebugger.println("GHomeChannelBase.start()");
    }

    public void onRestart(Activity activity) {
        LogDebugger.println("GHomeChannelBase.onRestart()");
    }

    public void resume(Activity activity) {
        LogDebugger.println("GHomeChannelBase.resume()");
    }

    public void pause(Activity activity) {
        LogDebugger.println("GHomeChannelBase.pause()");
    }

    public void stop(Activity activity) {
        LogDebugger.println("GHomeChannelBase.stop()");
    }

    public void onNewIntent(Intent intent) {
        LogDebugger.println("GHomeChannelBase.onNewIntent() -> " + intent);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        LogDebugger.println("GHomeChannelBase.onRequestPermissionsResult() -> requestCode=" + requestCode);
    }

    /**
     * Takes the scanner's result: the platform says what the scanned text is.
     */
    public void onActivityResult(final Activity activity, int requestCode, int resultCode, Intent data) {
        // Leaves alone any other request code, and any result that arrives with no scan pending.
        if (requestCode != REQUEST_CODE_SCAN_QRCODE || scanCallback == null) {
            return;
        }
        final IGHomeApi.Callback callback = scanCallback;
        // Cleared before answering, so each scan is answered at most once even if a result is
        // delivered again.
        scanCallback = null;
        String text = data == null ? null : data.getStringExtra(QRScanActivity.EXTRA_RESULT);
        // A cancelled scan, or one without text, answers QRCODE_CANCEL with an empty map.
        if (resultCode != Activity.RESULT_OK || text == null) {
            doCallback(activity, callback, Constants.QRCODE_CANCEL, Constants.getErrorMsg(Constants.QRCODE_CANCEL), EMPTY_MAP);
            return;
        }
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("qrdata", text);
        // scanExtra may be null, and both map2QueryString and SignUtil send a null as empty text.
        fields.put("extra", scanExtra);
        postAsUser(activity, Config.DOMAIN + QRCODE_URL, fields, new IGHomeApi.Callback() {
            @Override
            public void callback(int code, String msg, Map<String, String> result) {
                if (code == 0) {
                    String type = result.get("type");
                    // On success the platform's type picks the code: "login" gives QRCODE_LOGIN,
                    // "pay" gives QRCODE_PAY, and anything else or no type gives QRCODE_OTHER,
                    // each with its fixed message. Error codes pass through unchanged.
                    code = "login".equals(type) ? Constants.QRCODE_LOGIN
                            : "pay".equals(type) ? Constants.QRCODE_PAY : Constants.QRCODE_OTHER;
                    msg = Constants.getErrorMsg(code);
                }
                callback.callback(code, msg, result);
            }
        });
    }

    public void initialize(Activity activity, String gameId, IGHomeApi.Callback callback) {
        this.gameId = gameId;
        this.initCallback = callback;
        // Reloads the domain and agreement URLs so that later requests use the current
        // DomainSettings values.
        Config.load();
        Map<String, String> map = new HashMap<String, String>();
        map.put("gameId", gameId);
        channelInitialUI(activity, map, callback);
    }

    /**
     * The channel logs the player in; the platform then gives the game its ticket and user id.
     */
    public void login(final Activity activity, final IGHomeApi.Callback callback) {
        channelLoginUI(activity, new IGHomeApi.Callback() {
            @Override
            public void callback(int code, String msg, Map<String, String> channelData) {
                // A channel login failure is passed on with the channel's own data, and the
                // platform is never asked.
                if (code != 0) {
                    doCallback(activity, callback, code, msg, channelData);
                    return;
                }
                // Copied so the channel's map is left unchanged. The four added fields replace any
                // channel fields with the same names.
                Map<String, String> fields = new HashMap<String, String>(channelData);
                fields.put("game_id", gameId);
                fields.put("channel", getChannelCode());
                fields.put("sdk_version", getGHomeSDKVersion());
                fields.put("channel_sdk_version", getChannelSDKVersion());
                // Uses post rather than postAsUser because no user is logged in yet; getLoginUrl
                // is a full URL supplied by the channel.
                post(activity, getLoginUrl(), fields, new IGHomeApi.Callback() {
                    @Override
                    public void callback(int code, String msg, Map<String, String> result) {
                        if (code != 0) {
                            // A platform failure reaches the game with an empty map instead of the
                            // platform's answer.
                            callback.callback(code, msg, EMPTY_MAP);
                            return;
                        }
                        // Kept whole, because userFields later reads user_id and ticket from it.
                        loginData = result;
                        Map<String, String> answer = new HashMap<String, String>();
                        answer.put("ticket", result.get("ticket"));
                        // The game sees the key "userid", so an answer with user_id "42" reaches
                        // it as userid "42".
                        answer.put("userid", result.get("user_id"));
                        callback.callback(0, msg, answer);
                    }
                });
            }
        });
    }

    public void logout(Activity activity, IGHomeApi.Callback callback) {
        // Cleared before the channel logs out, so user calls fail with ERROR_NOT_LOGIN from this
        // point on.
        loginData = null;
        channelLogoutUI(activity, callback);
    }

    public void switchAccount(Activity activity, IGHomeApi.Callback callback) {
        logout(activity, callback);
    }

    /**
     * The platform creates the order for the product; the channel then takes the payment.
     */
    public void pay(final Activity activity, String roleId, String orderId, String areaId, String productId,
                    String extend, final IGHomeApi.Callback callback) {
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("role_id", roleId);
        fields.put("order_id", orderId);
        fields.put("area_id", areaId);
        fields.put("product_id", productId);
        fields.put("extend", extend);
        // postAsUser adds game_id, user_id and ticket. Without a login the callback gets
        // ERROR_NOT_LOGIN and the platform is not called.
        postAsUser(activity, getOrderUrl(), fields, new IGHomeApi.Callback() {
            @Override
            public void callback(int code, String msg, Map<String, String> order) {
                if (code == 0) {
                    // The platform's answer, data fields included, is the order the channel pays,
                    // and the channel then answers the game's callback.
                    channelPayUI(activity, order, callback);
                } else {
                    callback.callback(code, msg, order);
                }
            }
        });
    }

    public void showFloatIcon(Activity activity, boolean show, int position) {
        showFloatIconUI(activity, show, position);
    }

    public void doExtend(Activity activity, int command, Map<String, String> map, IGHomeApi.Callback callback) {
        doExtendUI(activity, command, map, callback);
    }

    public void getTicket(Activity activity, String gameId, String areaId, IGHomeApi.Callback callback) {
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("game_id", gameId);
        fields.put("area_id", areaId);
        // The gameId argument replaces the stored one, because postAsUser puts these fields in
        // after the user fields.
        postAsUser(activity, Config.DOMAIN + TICKET_URL, fields, callback);
    }

    public void loginArea(Activity activity, final String areaId) {
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("area_id", areaId);
        postAsUser(activity, Config.DOMAIN + AREA_LOGIN_URL, fields, new IGHomeApi.Callback() {
            @Override
            public void callback(int code, String msg, Map<String, String> data) {
                LogDebugger.println("GHomeChannelBase.loginArea() -> area=" + areaId + ", code=" + code + ", msg=" + msg);
            }
        });
    }

    public void getAreaConfig(Activity activity, IGHomeApi.Callback callback) {
        postAsUser(activity, Config.DOMAIN + AREA_CONFIG_URL, new HashMap<String, String>(), callback);
    }

    public void getProductConfig(Activity activity, final IGHomeApi.Callback callback) {
        postAsUser(activity, Config.DOMAIN + PRODUCT_CONFIG_URL, new HashMap<String, String>(), new IGHomeApi.Callback() {
            @Override
            public void callback(int code, String msg, Map<String, String> data) {
                // The product list is always handed on, empty when there is none.
                Map<String, String> answer = new HashMap<String, String>(data);
                // answer is a copy because data may be the unmodifiable EMPTY_MAP. GLPostRequest
                // stores non-object data, such as an array, as JSON text under "data".
                if (!answer.containsKey("data")) {
                    answer.put("data", "[]");
                }
                callback.callback(code, msg, answer);
            }
        });
    }

    public void getAgreement(Activity activity, String gameId, IGHomeApi.Callback callback) {
        Map<String, String> urls = new HashMap<String, String>();
        urls.put("serviceAgreementUrl", Config.AGREEMENT_URL_SERVICE);
        urls.put("privacyPolicyUrl", Config.AGREEMENT_URL_PRIVACY);
        doCallback(activity, callback, 0, "", urls);
    }

    /**
     * Opens the platform's bind-phone page for this game and user; reports when it is closed.
     */
    public void changeThirdBindPhone(final Activity activity, String gameId, final IGHomeApi.Callback callback) {
        if (!loggedIn(activity, callback)) {
            return;
        }
        Map<String, String> fields = userFields();
        fields.put("game_id", gameId);
        // The sign is computed before it is added, so it covers every other field, and it then
        // travels in the query string with them.
        fields.put("sign", SignUtil.paySign(fields, getChannelKey()));
        final String url = Config.DOMAIN + BIND_PHONE_URL + "?" + map2QueryString(fields);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AgreementDialog dialog = new AgreementDialog(activity, ResourceFinder.getStyleId(activity, "gl_app_theme_light"));
                dialog.setContentUrl(url);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Closing the page always answers code 0, whatever happened on it.
                        doCallback(activity, callback, 0, "绑定手机页面已关闭", EMPTY_MAP);
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * The platform ended the session: the player is logged out and the game is told through the
     * init callback with code 1.
     */
    public void kickOff(Activity activity) {
        loginData = null;
        // Passes no callback to the channel's logout, so the game hears of it through initCallback
        // instead.
        channelLogoutUI(activity, null);
        doCallback(activity, initCallback, 1, "已退出登录请重新登录", EMPTY_MAP);
    }

    public void writtenOff(final Activity activity, final IGHomeApi.Callback callback) {
        postAsUser(activity, Config.DOMAIN + WRITTEN_OFF_URL, new HashMap<String, String>(), new IGHomeApi.Callback() {
            @Override
            public void callback(int code, String msg, Map<String, String> data) {
                // Only a successful call clears the login, and the callback gets the platform's
                // answer either way.
                if (code == 0) {
                    loginData = null;
                    channelLogoutUI(activity, null);
                }
                callback.callback(code, msg, data);
            }
        });
    }

    public void scanQRCode(Activity activity, String extra, IGHomeApi.Callback callback) {
        if (!loggedIn(activity, callback)) {
            return;
        }
        // Stored before the scanner starts, so that onActivityResult can answer through this
        // callback.
        scanCallback = callback;
        scanExtra = extra;
        activity.startActivityForResult(new Intent(activity, QRScanActivity.class), REQUEST_CODE_SCAN_QRCODE);
    }

    public void destroy(Activity activity) {
        LogDebugger.println("GHomeChannelBase.destroy()");
        loginData = null;
        scanCallback = null;
        // Cleared so that a later kickOff or scan result reports nothing.
        initCallback = null;
    }

    public Map<String, String> getLoginData() {
        // Returns the stored map itself, not a copy.
        return loginData == null ? EMPTY_MAP : loginData;
    }

    /**
     * Answers on the UI thread; a null callback is not called.
     */
    protected void doCallback(Activity activity, final IGHomeApi.Callback callback, final int code, final String msg,
                              final Map<String, String> data) {
        if (callback == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.callback(code, msg, data);
            }
        });
    }

    /**
     * Keys and values are URL-encoded as UTF-8, and a null value is sent as empty, so {a="x y"}
     * gives "a=x+y". Field order follows the map, which doesn't affect the signature because
     * SignUtil sorts.
     */
    protected String map2QueryString(Map<String, String> map) {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                String value = entry.getValue() == null ? "" : entry.getValue();
                query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return query.toString();
    }

    protected void doExtendUI(Activity activity, int command, Map<String, String> map, IGHomeApi.Callback callback) {
        // Default for channels without extended commands: every command answers
        // ERROR_EXTEND_UNSUPPORTED.
        doCallback(activity, callback, Constants.ERROR_EXTEND_UNSUPPORTED,
                Constants.getErrorMsg(Constants.ERROR_EXTEND_UNSUPPORTED), EMPTY_MAP);
    }

    /** Without a logged-in user the callback gets ERROR_NOT_LOGIN. */
    private boolean loggedIn(Activity activity, IGHomeApi.Callback callback) {
        // Reports ERROR_NOT_LOGIN itself, so a caller only needs to return when this is false.
        if (loginData == null) {
            doCallback(activity, callback, Constants.ERROR_NOT_LOGIN, Constants.getErrorMsg(Constants.ERROR_NOT_LOGIN), EMPTY_MAP);
        }
        return loginData != null;
    }

    /**
     * Requires loginData, and returns a new mutable map each time so that callers can add to it.
     */
    private Map<String, String> userFields() {
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("game_id", gameId);
        fields.put("user_id", loginData.get("user_id"));
        fields.put("ticket", loginData.get("ticket"));
        return fields;
    }

    /** A platform call on behalf of the logged-in user. */
    private void postAsUser(Activity activity, String url, Map<String, String> fields, IGHomeApi.Callback callback) {
        if (!loggedIn(activity, callback)) {
            return;
        }
        Map<String, String> all = userFields();
        // Caller fields go in after the user fields, so they replace any user field with the same
        // name.
        all.putAll(fields);
        post(activity, url, all, callback);
    }

    /** A signed POST to the platform; the answer reaches the callback on the UI thread. */
    @SuppressWarnings("unchecked")
    private void post(final Activity activity, String url, Map<String, String> fields, final IGHomeApi.Callback callback) {
        // The sign covers the raw values while the body carries them encoded, and GLPostRequest
        // appends the sign as one more field.
        GLRequestExecutor.doAsync(new GLPostRequest(url, map2QueryString(fields), SignUtil.paySign(fields, getChannelKey())) {
            @Override
            protected void onSuccess(Map<?, ?> result) {
                // The casts hold because GLPostRequest builds the result from strings only. The
                // callback gets the whole flat map, code and msg included.
                doCallback(activity, callback, 0, (String) result.get("msg"), (Map<String, String>) result);
            }

            @Override
            protected void onFailure(Map<?, ?> result) {
                // The code is decimal text in the result, for example ERROR_NETWORK after a failed
                // request.
                doCallback(activity, callback, Integer.parseInt((String) result.get("code")), (String) result.get("msg"),
                        (Map<String, String>) result);
            }
        });
    }

    public abstract String getChannelCode();

    /**
     * Signs every platform post and the bind-phone URL.
     */
    protected abstract String getChannelKey();

    protected abstract String getChannelSDKVersion();

    protected abstract String getGHomeSDKVersion();

    protected abstract String getLoginUrl();

    protected abstract String getOrderUrl();

    protected abstract void channelInitialUI(Activity activity, Map<String, String> map, IGHomeApi.Callback callback);

    protected abstract void channelLoginUI(Activity activity, IGHomeApi.Callback callback);

    /**
     * May receive null, as it does from kickOff and writtenOff.
     */
    protected abstract void channelLogoutUI(Activity activity, IGHomeApi.Callback callback);

    protected abstract void channelPayUI(Activity activity, Map<String, String> map, IGHomeApi.Callback callback);

    protected abstract void showFloatIconUI(Activity activity, boolean show, int position);
}
