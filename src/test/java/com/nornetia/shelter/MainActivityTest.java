/*
 * Tests of MainActivity's own start-up and lifecycle work. They cover the first messages to the
 * game, picking and loading a downloaded patch by version number, the float icon, restart,
 * permission requests, the music volume patch and the back key. Patch tests write a ResDir into
 * the app's files directory before launch, and then read what the loader and engine interfaces
 * recorded.
 */
package com.nornetia.shelter;

import static com.nornetia.shelter.AppHarness.launch;
import static com.nornetia.shelter.AppHarness.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.ralbelio.il2cpphotupdate.GIL2CppHotUpdateInterface;
import com.ralbelio.soupdate.GUpdateSoInterface;
import com.tencent.ysdk.module.icon.IconApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(AppTestRunner.class)
public class MainActivityTest {

    @Test
    public void startInitialisesTheSdkAndSendsTheAgreements() throws Exception {
        launch();
        // Launch alone sends "0" on the init callback, together with the two agreement URLs that
        // the login dialog's links open.
        assertEquals("0", message("initresultcallback"));
        assertEquals("https://agreement.example/agreement/service.html", message("UserAgreementCallback"));
        assertEquals("https://agreement.example/agreement/privacy.html", message("PrivacyPolicyCallback"));
    }

    /**
     * Builds a patch under files/ResDir: res/local_version.dat holding "local_version=" plus the
     * version, libs/libgame.so, libs/libil2cpp.so and an empty libs/other directory.
     */
    private static File patch(String version) throws Exception {
        File resDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ResDir");
        new File(resDir, "res").mkdirs();
        new File(resDir, "libs/other").mkdirs();
        Files.write(new File(resDir, "res/local_version.dat").toPath(), ("local_version=" + version).getBytes(StandardCharsets.UTF_8));
        Files.write(new File(resDir, "libs/libgame.so").toPath(), new byte[]{1});
        Files.write(new File(resDir, "libs/libil2cpp.so").toPath(), new byte[]{1});
        return resDir;
    }

    @Test
    public void newerPatchIsHandedToTheLoaderAndTheEngine() throws Exception {
        File resDir = patch("1.0.10");
        GUpdateSoInterface.triedLibraries.clear();
        launch();
        // The APK's own version is 1.0.0, so patch 1.0.10 counts as newer and is loaded.
        assertEquals("local_version=1.0.0", GUpdateSoInterface.getAPKVersionBuf());
        assertEquals(resDir + "/res/local_version.dat", GUpdateSoInterface.getPatchVerPath());
        // Only libgame.so is tried, not libil2cpp.so, even though both are present.
        assertEquals(1, GUpdateSoInterface.triedLibraries.size());
        assertTrue(GUpdateSoInterface.triedLibraries.get(0).endsWith("/libs/libgame.so"));
        // The engine's metadata patch directory is set to libs/other.
        assertEquals(resDir + "/libs/other", GIL2CppHotUpdateInterface.getGlobalMetaDataPatchDir());
    }

    @Test
    public void ofTwoPatchesTheHigherVersionNumberIsUsed() throws Exception {
        // The internal patch holds 1.0.10 and the external one 1.0.9. Compared as text, "1.0.10"
        // would sort below "1.0.9". Compared part by part as numbers, 10 > 9 and the internal one
        // wins.
        File resDir = patch("1.0.10");
        File external = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/files/ResDir/res/local_version.dat");
        external.getParentFile().mkdirs();
        Files.write(external.toPath(), "local_version=1.0.9".getBytes(StandardCharsets.UTF_8));
        launch();
        assertEquals(resDir + "/res/local_version.dat", GUpdateSoInterface.getPatchVerPath());
    }

    @Test
    public void olderPatchLoadsNothing() throws Exception {
        patch("0.9.9");
        GUpdateSoInterface.triedLibraries.clear();
        // Both records are cleared first, so an empty list and a null afterwards can only mean
        // this launch loaded nothing.
        GIL2CppHotUpdateInterface.SetGlobalMetaDataPatchDirEx(null);
        launch();
        assertTrue(GUpdateSoInterface.triedLibraries.isEmpty());
        assertNull(GIL2CppHotUpdateInterface.getGlobalMetaDataPatchDir());
    }

    @Test
    public void floatIconShowsOnResumeAndHidesOnPause() throws Exception {
        // The controller is kept so that the activity can be paused; setup already resumed it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppHarness.idle();
        assertTrue(IconApi.getInstance().isShown());
        controller.pause();
        AppHarness.idle();
        assertFalse(IconApi.getInstance().isShown());
    }

    @Test
    public void restartSchedulesTheLaunchAndEndsTheProcess() throws Exception {
        MainActivity activity = launch();
        // The clock is read before the call, and the alarm must fall exactly 500 ms later, so the
        // clock must not move between the two.
        long before = SystemClock.elapsedRealtime();
        activity.RestartAPP(500);
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(before + 500, alarm.triggerAtTime);
        // The alarm's intent relaunches MainActivity, and the current process is killed.
        assertEquals(MainActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void permissionsAreAskedAndRefusalsReported() throws Exception {
        MainActivity activity = launch();
        // Request 0 is pending while its permissions are not yet granted; request 3 is not.
        assertTrue(activity.HavePermissionRequest(0));
        assertFalse(activity.HavePermissionRequest(3));
        activity.CheckRequestGamePermissionJava(0);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // CheckRequestGamePermissionJava(0) asks for two permissions under request code 1.
        assertEquals(1, request.requestCode);
        assertEquals(2, request.requestedPermissions.length);
        activity.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // A single denial among the results is enough to show the warning toast.
        assertEquals("部分权限未开启,游戏可能不能正常运行", ShadowToast.getTextOfLatestToast());

        shadowOf(activity).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertFalse(activity.HavePermissionRequest(0));
    }

    @Test
    public void musicPatchMutesOnPauseAndRestoresOnResume() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AudioManager audio = (AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE);
        // The music volume is set to 7 before the patch is turned on, so pause must mute it to 0
        // and resume must restore 7.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        controller.get().SetAndroidFixMusicPlayPatch();
        controller.pause();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        controller.resume();
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * Sends a full press, down and then up, and idles so that any work it posts runs.
     */
    private static void pressBack(MainActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppHarness.idle();
    }

    @Test
    public void backKeyIsEatenBeforeLogin() throws Exception {
        MainActivity activity = launch();
        pressBack(activity);
        // Before login, back is swallowed; after login, the same press finishes the activity.
        assertFalse(activity.isFinishing());
        AppHarness.login(activity);
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }
}
