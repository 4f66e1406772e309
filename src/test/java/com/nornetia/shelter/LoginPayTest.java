/*
 * Tests of login through the login dialog, of pay, logout, account removal and the extend command.
 * YSDKApi.setNextLoginFlag and setNextRechargeResult set what the next login or recharge reports,
 * so each failure branch can be driven from the test. Answers are read from UnityPlayer.messages
 * by method name and split on "&". The messages are cleared between steps because message returns
 * the first match for a method.
 */
package com.nornetia.shelter;

import static com.nornetia.shelter.AppHarness.agreedLoginDialog;
import static com.nornetia.shelter.AppHarness.awaitMessage;
import static com.nornetia.shelter.AppHarness.idle;
import static com.nornetia.shelter.AppHarness.launch;
import static com.nornetia.shelter.AppHarness.login;
import static com.nornetia.shelter.AppHarness.message;
import static com.nornetia.shelter.AppHarness.openLoginDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;

import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.immersiveicon.ImmersiveIconApi;
import com.unity3d.player.UnityPlayer;
import com.velrizo.sdk.GHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class LoginPayTest {

    @Test
    public void loginNeedsTheAgreementBoxAndGetsTicketAndUserFromThePlatform() throws Exception {
        MainActivity activity = launch();
        Dialog dialog = openLoginDialog(activity);
        dialog.findViewById(R.id.yingyongbao_logins_wx).performClick();
        // Idles the looper so that the toast is shown before it is read.
        idle();
        assertEquals("请先阅读并同意相关隐私政策和服务协议", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // With the box unticked, the dialog stays open and the game gets no login answer.
        assertNull(message("loginresultcallback"));

        ((CheckBox) dialog.findViewById(R.id.cb_login_agreement)).setChecked(true);
        dialog.findViewById(R.id.yingyongbao_logins_wx).performClick();
        // A good login answers code "0", a 32-character ticket in field 2, the user id in field 3
        // and the channel fields 4 and 5; the dialog then closes.
        String[] first = awaitMessage("loginresultcallback").split("&");
        assertEquals("0", first[0]);
        assertEquals(32, first[2].length());
        assertEquals("G46", first[4]);
        assertEquals("G46_YYB", first[5]);
        assertFalse(dialog.isShowing());

        // Logging out of YSDK drops the kept login, so the next login opens the dialog again.
        YSDKApi.logout();
        UnityPlayer.messages.clear();
        String[] again = login(activity, R.id.yingyongbao_logins_wx).split("&");
        // The same button logs the same account in again: the same user id, but a fresh ticket
        // each time.
        assertEquals(first[3], again[3]);
        assertNotEquals(first[2], again[2]);
        YSDKApi.logout();
        // The QQ button logs in a different account than the WX one.
        assertNotEquals(first[3], login(activity, R.id.yingyongbao_logins_qq).split("&")[3]);
    }

    @Test
    public void keptLoginLogsInWithoutTheDialog() throws Exception {
        MainActivity activity = launch();
        String userId = login(activity).split("&")[3];
        // The dialog of the first login is the latest one shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        activity.ShowGHomeLoginUI(AppHarness.GAME_ID);
        String[] answer = awaitMessage("loginresultcallback").split("&");
        assertEquals("0", answer[0]);
        assertEquals(userId, answer[3]);
        // The kept login answers without a dialog, so the latest dialog is still the old one.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void loginFailuresFollowTheChannelTables() throws Exception {
        MainActivity activity = launch();
        // auto-login: a missing QQ app is an error, not the dialog
        YSDKApi.setNextLoginFlag(1004);
        activity.ShowGHomeLoginUI(AppHarness.GAME_ID);
        // For this flag the ticket and user id fields are empty, but the channel fields are still
        // sent.
        assertEquals("-10869608&手机未安装手Q，请安装后重试&&&G46&G46_YYB", awaitMessage("loginresultcallback"));

        // the dialog cancelled
        UnityPlayer.messages.clear();
        // Cancelling the dialog itself answers -100.
        openLoginDialog(activity).cancel();
        assertTrue(awaitMessage("loginresultcallback").startsWith("-100&登录取消&"));

        // a QQ login cancelled from the dialog
        UnityPlayer.messages.clear();
        Dialog dialog = agreedLoginDialog(activity);
        // The flag is set after the dialog opens, so it applies to the click that follows.
        YSDKApi.setNextLoginFlag(1001);
        dialog.findViewById(R.id.yingyongbao_logins_qq).performClick();
        assertTrue(awaitMessage("loginresultcallback").startsWith("-100&QQ登录取消，请重试&"));

        // 3105 asks the game, through the init callback, for a fresh login
        UnityPlayer.messages.clear();
        dialog = agreedLoginDialog(activity);
        YSDKApi.setNextLoginFlag(3105);
        dialog.findViewById(R.id.yingyongbao_logins_qq).performClick();
        assertEquals("1", awaitMessage("initresultcallback"));
        // This flag sends "1" on the init callback and no login answer.
        assertNull(message("loginresultcallback"));

        // 3103 only shows a toast
        UnityPlayer.messages.clear();
        dialog = agreedLoginDialog(activity);
        YSDKApi.setNextLoginFlag(3103);
        dialog.findViewById(R.id.yingyongbao_logins_qq).performClick();
        idle();
        assertEquals("请先完成实名认证", ShadowToast.getTextOfLatestToast());
        // The toast is all that happens: no message of any kind reaches the game.
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void payIsUnpaidUnlessTheStorePays() throws Exception {
        MainActivity activity = launch();
        login(activity);
        activity.GHomePay("order-1", "1", "gem_60", "coop-1", "ext");
        // With no recharge result set, pay answers the user-cancel code. The fields are code,
        // message, order id, product id and "0"; the cooperation and extra arguments are not
        // echoed.
        assertEquals("-10869609&用户取消支付&order-1&gem_60&0", awaitMessage("payresultcallback"));

        UnityPlayer.messages.clear();
        // Flag, ret and payState all 0 make the next pay succeed.
        YSDKApi.setNextRechargeResult(0, 0, 0);
        activity.GHomePay("order-2", "1", "gem_300", "coop-2", "ext");
        assertEquals("0&支付成功&order-2&gem_300&0", awaitMessage("payresultcallback"));
    }

    @Test
    public void payFailuresFollowThePayTable() throws Exception {
        MainActivity activity = launch();
        activity.GHomePay("order-0", "1", "gem_60", "", "");
        // Without a login, pay is refused, and the order and product are still echoed.
        assertEquals("-10869602&用户未登录，请先登录&order-0&gem_60&0", awaitMessage("payresultcallback"));

        login(activity);
        activity.GHomePay("order-1", "1", "no_such_product", "", "");
        // An unknown product id answers 1003, before any store result is used.
        assertEquals("1003&商品不存在&order-1&no_such_product&0", awaitMessage("payresultcallback"));

        int[][] answers = {
                // flag, ret, payState, code
                {0, 0, -1, -10869605},
                {0, 0, 2, -10869604},
                {4001, 1, 0, -10869609},
                {3000, 1, 0, -10869604},
        };
        // Each row drives one recharge result and checks only the code field of the answer; the
        // messages are cleared first so that each row reads its own answer.
        for (int[] answer : answers) {
            UnityPlayer.messages.clear();
            YSDKApi.setNextRechargeResult(answer[0], answer[1], answer[2]);
            activity.GHomePay("order-2", "1", "gem_60", "", "");
            assertEquals(String.valueOf(answer[3]), awaitMessage("payresultcallback").split("&")[0]);
        }
    }

    @Test
    public void logoutAndSwitchAccountDropTheLogin() throws Exception {
        MainActivity activity = launch();
        login(activity);
        activity.Logout();
        assertEquals("0", awaitMessage("logoutresultcallback"));
        // Both Logout and LogoutGHome answer "0" and reset GHome's platform to ePlatform.None.
        assertEquals(ePlatform.None, GHome.getInstance().getPlatform());

        login(activity);
        activity.LogoutGHome();
        assertEquals("0", awaitMessage("logoutresultcallback"));
        assertEquals(ePlatform.None, GHome.getInstance().getPlatform());
        activity.GetProductConfig();
        // After LogoutGHome, GetProductConfig is refused like any call without a login.
        assertTrue(awaitMessage("getproductcallback").startsWith("-10869602&"));
    }

    @Test
    public void writtenOffAccountIsGoneAtTheNextLogin() throws Exception {
        MainActivity activity = launch();
        String userId = login(activity).split("&")[3];
        activity.WrittenOff();
        assertEquals("0", awaitMessage("logoutresultcallback"));
        assertEquals(ePlatform.None, GHome.getInstance().getPlatform());
        // After WrittenOff, logging in again through the same QQ button yields a different user
        // id.
        assertNotEquals(userId, login(activity).split("&")[3]);
    }

    @Test
    public void extendCommand1006OpensTheForumAndOthersAreRefused() throws Exception {
        MainActivity activity = launch();
        activity.DoExtend(1006, "", "", "");
        // Command 1006 needs no login: it answers "0&1006" and opens the bbs feature of the
        // immersive icon.
        assertEquals("0&1006", awaitMessage("doextendcallback"));
        assertEquals("bbs", ImmersiveIconApi.getInstance().getLastFeature());

        UnityPlayer.messages.clear();
        activity.DoExtend(7, "key", "value", "data");
        // Any other command is refused with its number echoed after the code.
        assertEquals("-10869613&7", awaitMessage("doextendcallback"));
    }
}
