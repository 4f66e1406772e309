package com.nornetia.shelter;

import static com.nornetia.shelter.AppHarness.awaitMessage;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import com.ralbelio.gameplus.upgrade.GApkUpdateU3dWrap;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

/**
 * The README's start: Robolectric launches MainActivity with the stand-in servers of stubs/, and
 * this does the game's part, the calls its scripts make; UnityPlayer prints each message that
 * comes back. Not in the plain test run: mvn -q test -Dtest=GameExample
 */
@RunWith(AppTestRunner.class)
public class GameExample {

    private static void call(Runnable script, String answer) {
        UnityPlayer.messages.clear();
        script.run();
        awaitMessage(answer);
    }

    @Test
    public void play() throws Exception {
        final MainActivity game = AppHarness.launch();
        // the game asks for its permissions and the player allows them; the device has storage
        game.CheckRequestGamePermissionJava(0);
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);

        // the login dialog: the player ticks the agreement box and taps QQ
        AppHarness.login(game);
        call(() -> game.GetTicket(AppHarness.GAME_ID, "1"), "getticketcallback");
        game.LoginArea("1");
        call(game::GetAreaConfig, "getareacallback");
        call(game::GetProductConfig, "getproductcallback");
        call(() -> game.GHomePay("order-1", "1", "gem_60", "coop-1", ""), "payresultcallback");
        call(() -> game.DoExtend(1006, "", "", ""), "doextendcallback");

        // the upgrade server holds a newer APK for this game and channel
        File apk = new File(AppHarness.upgradeRoot, "apk/791000/yyb/Shelter_1.0.1.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[4096]);
        call(() -> GApkUpdateU3dWrap.InitUpgradeAsync("UpdateHandler"), "onUpgradeInfoResult");

        call(game::Logout, "logoutresultcallback");
    }
}
