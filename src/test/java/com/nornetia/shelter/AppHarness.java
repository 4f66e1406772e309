package com.nornetia.shelter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.CheckBox;

import com.tencent.ysdk.api.YSDKApi;
import com.unity3d.player.UnityPlayer;
import com.velrizo.sdk.GHome;
import com.velrizo.sdk.common.DomainSettings;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import standin.PlatformServer;
import standin.UpgradeServer;

/** Starts the app as Android does, with the stand-in servers of stubs/ on this machine. */
final class AppHarness {
    static final String GAME_ID = "791000";
    static PlatformServer platform;
    static String platformUrl;
    static UpgradeServer upgrade;
    static File upgradeRoot;

    private AppHarness() {
    }

    /** Once per run: the platform stand-in, pointed at by its setting, and the upgrade one on the URLs' ports. */
    static void startServers() throws Exception {
        if (platform != null) {
            return;
        }
        platform = new PlatformServer("YOUR_CHANNEL_KEY");
        platformUrl = platform.start();
        DomainSettings.setGHomeDomainNormal(platformUrl);
        upgradeRoot = Files.createTempDirectory("upgrade-server").toFile();
        upgrade = new UpgradeServer(upgradeRoot);
        upgrade.start(80, 8080);
        upgrade.startSecure(443, "upgrade-server.example");
    }

    /** Launches MainActivity (create, start, resume) with no login kept from before. */
    static MainActivity launch() throws Exception {
        startServers();
        YSDKApi.logout();
        GHome.getInstance().destroy(null);
        UnityPlayer.messages.clear();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first message the game got for method since the launch, or null. */
    static String message(String method) {
        synchronized (UnityPlayer.messages) {
            for (String[] sent : UnityPlayer.messages) {
                if (sent[1].equals(method)) {
                    return sent[2];
                }
            }
        }
        return null;
    }

    static String awaitMessage(final String method) {
        waitFor(() -> message(method) != null);
        return message(method);
    }

    /** The login dialog that ShowGHomeLoginUI opens when no login is kept. */
    static Dialog openLoginDialog(MainActivity activity) {
        activity.ShowGHomeLoginUI(GAME_ID);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The login dialog with its agreement box ticked. */
    static Dialog agreedLoginDialog(MainActivity activity) {
        Dialog dialog = openLoginDialog(activity);
        ((CheckBox) dialog.findViewById(R.id.cb_login_agreement)).setChecked(true);
        return dialog;
    }

    /** Logs in through the dialog with the button, the agreement box ticked; gives the game's login message. */
    static String login(MainActivity activity, int buttonId) {
        agreedLoginDialog(activity).findViewById(buttonId).performClick();
        String answer = awaitMessage("loginresultcallback");
        UnityPlayer.messages.clear();
        return answer;
    }

    static String login(MainActivity activity) {
        return login(activity, R.id.yingyongbao_logins_qq);
    }
}
