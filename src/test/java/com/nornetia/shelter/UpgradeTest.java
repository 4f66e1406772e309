/*
 * Runs the upgrade wrapper GApkUpdateU3dWrap under Robolectric, calling its static methods as the
 * Unity game would and reading the answers from UnityPlayer.messages through awaitMessage. Once
 * per JVM, serverFolder writes two random APKs and a version-control JSON under
 * AppHarness.upgradeRoot, at the same paths the test's URLs use. Before each test the setup puts
 * the device on connected Wi-Fi with mounted storage and READ_PHONE_STATE granted. It also empties
 * the download folder and clears AppHarness.upgrade.reports. Tests then check the callback
 * strings, the files left in the download folder, the started intents and dialogs, and the report
 * codes that arrive asynchronously.
 */
package com.nornetia.shelter;

import static com.nornetia.shelter.AppHarness.awaitMessage;
import static com.nornetia.shelter.AppHarness.idle;
import static com.nornetia.shelter.AppHarness.launch;
import static com.nornetia.shelter.AppHarness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ralbelio.gameplus.upgrade.CommonUtility;
import com.ralbelio.gameplus.upgrade.GApkUpdateU3dWrap;
import com.ralbelio.gameplus.upgrade.UpgradeUtility;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

@RunWith(AppTestRunner.class)
public class UpgradeTest {
    private static final String GAME_OBJECT = "UpdateHandler";
    /**
     * Equals the yyb channel's base_url in the version-control file, so expected download URLs are
     * this plus a package file name.
     */
    private static final String APK_URL = "http://upgrade-server.example/apk/791000/yyb/";
    /**
     * Holds the 1.0.1 bytes for comparing a finished download, and doubles as the flag that the
     * server folder has already been written.
     */
    private static byte[] apk101;
    /**
     * Package file name to the MD5 that CommonUtility computed from the written file; serverFolder
     * copies these into the pack entries.
     */
    private static final Map<String, String> md5s = new HashMap<String, String>();
    private MainActivity activity;
    private File storage;

    private static byte[] apk(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding with the size gives the same bytes for the same size on every run.
        new Random(size).nextBytes(bytes);
        File file = new File(AppHarness.upgradeRoot, "apk/791000/yyb/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        md5s.put(name, CommonUtility.fileMD5(file.getPath()));
        return bytes;
    }

    /**
     * One pack_info entry; the size is written as an unquoted JSON number.
     */
    private static String pack(String version, String file, long size, String md5) {
        return "{\"version_name\":\"" + version + "\",\"install_package_url\":\"" + file + "\",\"install_package_size\":"
                + size + ",\"install_package_md5\":\"" + md5 + "\"}";
    }

    /** The upgrade server's folder: two APKs (1.0.1, 1.0.2) and the version-control file. */
    private static void serverFolder() throws Exception {
        // 4 << 20 is 4194304 bytes; 300 << 10 below is 307200 bytes.
        apk101 = apk("Shelter_1.0.1.apk", 4 << 20);
        byte[] apk102 = apk("Shelter_1.0.2.apk", 300 << 10);
        // Areas 2 and 4 to 6 give ids as a plain string and the others as an array, so both forms
        // are read. The 1.0.3 entry reuses the 1.0.1 file without its recorded MD5, which the
        // wrong-MD5 test depends on. The 1.0.4 entry claims 1536 << 20 = 1610612736 bytes for a
        // file that is not written. The 1.0.0 and 0.9.0 entries borrow 1.0.2's size and MD5 for
        // names that are not written either.
        String verCtrl = "{\"versions\":[{\"channel_id\":\"yyb\",\"base_url\":\"" + APK_URL + "\","
                + "\"backup_base_url\":\"http://upgrade-server.example/backup/\",\"areas\":["
                + "{\"ids\":[\"default\",\"1\"],\"open_version\":\"1.0.1\",\"test_version\":\"1.0.2\"},"
                + "{\"ids\":\"2\",\"open_version\":\"1.0.0\",\"test_version\":\"1.0.0\"},"
                + "{\"ids\":[\"3\"],\"open_version\":\"1.0.1\",\"test_version\":\"1.0.1\","
                + "\"from_versions\":[\"0.9.0\",\"1.0.0\"],\"to_versions\":[\"1.0.1\",\"1.0.2\"]},"
                + "{\"ids\":\"4\",\"open_version\":\"0.9.0\",\"test_version\":\"0.9.0\"},"
                + "{\"ids\":\"5\",\"open_version\":\"1.0.3\",\"test_version\":\"1.0.3\"},"
                + "{\"ids\":\"6\",\"open_version\":\"1.0.4\",\"test_version\":\"1.0.4\"}]}],"
                + "\"packages\":[{\"channel_id\":\"yyb\",\"pack_info\":["
                + pack("1.0.1", "Shelter_1.0.1.apk", apk101.length, md5s.get("Shelter_1.0.1.apk")) + ","
                + pack("1.0.2", "Shelter_1.0.2.apk", apk102.length, md5s.get("Shelter_1.0.2.apk")) + ","
                + pack("1.0.3", "Shelter_1.0.1.apk", apk101.length, "00000000000000000000000000000000") + ","
                + pack("1.0.4", "Shelter_1.0.4.apk", 1536L << 20, "00000000000000000000000000000000") + ","
                + pack("1.0.0", "Shelter_1.0.0.apk", apk102.length, md5s.get("Shelter_1.0.2.apk")) + ","
                + pack("0.9.0", "Shelter_0.9.0.apk", apk102.length, md5s.get("Shelter_1.0.2.apk")) + "]}]}";
        File file = new File(AppHarness.upgradeRoot, "verctrl/791000.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), verCtrl.getBytes(StandardCharsets.UTF_8));
    }

    @Before
    public void deviceOnWifiWithStorage() throws Exception {
        activity = launch();
        // The fields are static, so only the first test in the JVM writes the folder, and later
        // tests reuse it.
        if (apk101 == null) {
            serverFolder();
        }
        new UpgradeUtility();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // On connected Wi-Fi, networkStatus expects status 1.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        // Downloads are expected in this folder under the app's external files directory.
        storage = new File(activity.getExternalFilesDir(null), "GAPKUpdateService");
        storage.mkdirs();
        // Emptied so that no earlier partial or finished APK is resumed or counted by the next
        // test.
        for (File old : storage.listFiles()) {
            old.delete();
        }
        // Cleared so that reportCodes shows only reports caused by the current test.
        AppHarness.upgrade.reports.clear();
    }

    private static String check(String area) {
        // Clearing first makes awaitMessage return this call's answer rather than one left by an
        // earlier call.
        UnityPlayer.messages.clear();
        GApkUpdateU3dWrap.CheckForUpdates(GAME_OBJECT, 1000, area);
        return awaitMessage("onUpgradeInfoResult");
    }

    private List<String> reportCodes() {
        List<String> codes = new ArrayList<String>();
        // The codes are copied under the list's lock, so each waitFor poll reads a snapshot.
        synchronized (AppHarness.upgrade.reports) {
            for (String[] report : AppHarness.upgrade.reports) {
                codes.add(report[0]);
            }
        }
        return codes;
    }

    @Test
    public void networkStatus() {
        assertEquals(1, GApkUpdateU3dWrap.CheckNetWorkStatus());
        // Both spellings of the status method are expected to give the same value.
        assertEquals(1, GApkUpdateU3dWrap.checkNetworkStatus());
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(0, GApkUpdateU3dWrap.CheckNetWorkStatus());
    }

    @Test
    public void versionControlCheckOffersANewerVersionOnly() {
        // Area 1 is offered its open_version 1.0.1, not its test_version 1.0.2.
        assertEquals("1&Need Upgrade , download URL is : " + APK_URL + "Shelter_1.0.1.apk", check("1"));
        UnityPlayer.messages.clear();
        // The three-argument async init answers on the same onUpgradeInfoResult message as
        // CheckForUpdates.
        GApkUpdateU3dWrap.InitUpgradeAsync(GAME_OBJECT, 1000, "2");
        assertEquals("0&No Upgrade", awaitMessage("onUpgradeInfoResult"));
        // Area 4 opens 0.9.0, an older version, which must not be offered.
        assertEquals("0&No Upgrade", check("4"));
    }

    @Test
    public void versionControlFileRules() {
        // from/to versions send 1.0.0 to 1.0.2
        assertEquals("1&Need Upgrade , download URL is : " + APK_URL + "Shelter_1.0.2.apk", check("3"));
        // Id 99 is in no area's ids, and the answer is this error rather than the "default" area.
        assertEquals("-5&VER_CTRL Content Mistake", check("99"));
        // The versions list has no huawei channel, so the same area 1 now gives no upgrade.
        GApkUpdateU3dWrap.SetChannelId("huawei");
        assertEquals("0&No Upgrade", check("1"));
    }

    @Test
    public void updateConfigAndSettingsAreUsed() throws Exception {
        // Only the https backup address names a file that exists, so the check must fall through
        // the failing primary address.
        GApkUpdateU3dWrap.InitUpdateConfig("{\"current_apk_update_sdk_version\":\"3.7.0.8\",\"ver_ctrl_urls\":{"
                + "\"https_ver_ctrl\":\"http://upgrade-server.example/verctrl/missing.json\","
                + "\"https_backup_ver_ctrl\":\"http://upgrade-server.example/verctrl/791000.json\","
                + "\"http_ver_ctrl\":\"http://upgrade-server.example/verctrl/missing.json\","
                + "\"http_backup_ver_ctrl\":\"http://upgrade-server.example/verctrl/missing.json\"}}");
        // The game id is expected to show up as projectid in the first report sent.
        GApkUpdateU3dWrap.SetGameId("9001");
        long start = System.currentTimeMillis();
        UnityPlayer.messages.clear();
        GApkUpdateU3dWrap.CheckForUpdates(GAME_OBJECT, 1000, "1");
        // the UI thread waits for the addresses' answers, not a fixed time for each address
        assertTrue(System.currentTimeMillis() - start < 1500);
        assertEquals("1&Need Upgrade , download URL is : " + APK_URL + "Shelter_1.0.1.apk", awaitMessage("onUpgradeInfoResult"));
        waitFor(() -> reportCodes().contains("12020004"));
        assertTrue(AppHarness.upgrade.reports.get(0)[1].contains("\"projectid\":\"9001\""));
    }

    @Test
    public void queryServerCheckAsyncAndSync() {
        // The one-argument init is answered with a forced upgrade instead of a download URL.
        GApkUpdateU3dWrap.InitUpgradeAsync(GAME_OBJECT);
        assertEquals("1&Forced Upgrade", awaitMessage("onUpgradeInfoResult"));
        assertEquals(1, GApkUpdateU3dWrap.InitUpgrade());
        assertEquals(1, GApkUpdateU3dWrap.InitUpgrade("1"));
        // Area 2 opens 1.0.0, so the synchronous call returns 0 here while areas 1 and default
        // return 1.
        assertEquals(0, GApkUpdateU3dWrap.InitUpgradeEx(3000, "2"));
    }

    @Test
    public void downloadResumesChecksTheMd5AndInstalls() throws Exception {
        // The check must run first so that StartUpdate has a chosen version and URL.
        check("1");
        File target = new File(storage, "Shelter_1.0.1.apk");
        // Half of the 1.0.1 bytes are left as a partial download; the full bytes expected
        // afterwards show that the rest was fetched and appended.
        Files.write(target.toPath(), java.util.Arrays.copyOf(apk101, apk101.length / 2));
        UnityPlayer.messages.clear();
        GApkUpdateU3dWrap.StartUpdate(GAME_OBJECT);
        assertEquals("true&check files MD5 succeed", awaitMessage("onMD5CheckFinish"));
        assertArrayEquals(apk101, Files.readAllBytes(target.toPath()));
        // progress is measured against the package size of the version-control file
        assertEquals(String.valueOf(apk101.length), AppHarness.message("onDownloadChange").split("&")[1]);

        // Installing first asks for the unknown-sources permission. Only after RESULT_OK comes
        // back is the installer started, through the app's update FileProvider URI.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        shadowOf(activity).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("content://com.nornetia.shelter.update.fileprovider/update/Shelter_1.0.1.apk", installer.getDataString());

        // Codes from every stage of the run are expected, from the check through to the install.
        waitFor(() -> reportCodes().containsAll(java.util.Arrays.asList(
                "12010001", "12020002", "12020004", "12020005", "12020007", "12020008")));
    }

    @Test
    public void wrongMd5DeletesTheDownloadAndReportsIt() {
        // Area 5 opens 1.0.3, whose pack entry points at the 1.0.1 file but whose MD5 does not
        // match it.
        check("5");
        UnityPlayer.messages.clear();
        GApkUpdateU3dWrap.StartUpdate(GAME_OBJECT);
        assertEquals("false&check files MD5 failed", awaitMessage("onMD5CheckFinish"));
        // The download is saved under the version's name, Shelter_1.0.3.apk, not the server file
        // name, and is expected to be deleted once the check fails.
        assertFalse(new File(storage, "Shelter_1.0.3.apk").exists());
        waitFor(() -> reportCodes().contains("12990401"));
    }

    @Test
    public void stopDuringADownloadCancelsIt() {
        check("1");
        UnityPlayer.messages.clear();
        GApkUpdateU3dWrap.StartUpdate(GAME_OBJECT);
        GApkUpdateU3dWrap.StopUpdate();
        awaitMessage("onDownloadCancel");
        // Draining the main looper lets any late message arrive, so the null below shows that the
        // MD5 check never started.
        idle();
        assertEquals(null, AppHarness.message("onMD5CheckStart"));
        waitFor(() -> reportCodes().contains("12020006"));
    }

    @Test
    public void updateWithUiAsksThenDownloadsAndInstalls() {
        // An empty area with the UI flow shows a confirmation dialog first, and pressing its
        // positive button starts the download.
        GApkUpdateU3dWrap.UpdateWithUI("", 0);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("发现新版本，请点击确定更新。", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // This flow is expected to fetch 1.0.2 and save it as Shelter1.0.2.apk, without the
        // underscore that StartUpdate uses.
        assertTrue(new File(storage, "Shelter1.0.2.apk").isFile());
    }

    @Test
    public void onMobileAPackageOfAGigabyteOrMoreAsksFirst() {
        // The network is switched to LTE mobile data, and the telephony shadow must report the
        // same network type.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                        TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // Area 6 offers the 1.0.4 package, whose stated size is about 1.5 GiB, so a warning dialog
        // must come before any download.
        GApkUpdateU3dWrap.UpdateWithUI("6", 0);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("当前您处于移动网络，更新内容大于10M,请确认处于WiFi环境下或点击下载",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void outdatedApksAreRemovedAndTheDownloadHelperFetches() throws Exception {
        // One-byte files stand for APKs that were downloaded earlier.
        for (String name : new String[]{"Shelter_0.9.0.apk", "Shelter_1.0.0.apk", "Shelter_1.0.1.apk"}) {
            Files.write(new File(storage, name).toPath(), new byte[]{1});
        }
        check("1");
        // With 1.0.1 as the target, the older 0.9.0 and 1.0.0 files are deleted and the target's
        // own file is kept.
        waitFor(() -> !new File(storage, "Shelter_0.9.0.apk").exists() && !new File(storage, "Shelter_1.0.0.apk").exists());
        assertTrue(new File(storage, "Shelter_1.0.1.apk").exists());

        File copies = new File(activity.getCacheDir(), "copies");
        // The download helper is expected to create the folder and write a byte-for-byte copy of
        // the server file.
        UpgradeUtility.downLoadFromUrl(APK_URL + "Shelter_1.0.2.apk", "copy.apk", copies.getPath());
        assertArrayEquals(Files.readAllBytes(new File(AppHarness.upgradeRoot, "apk/791000/yyb/Shelter_1.0.2.apk").toPath()),
                Files.readAllBytes(new File(copies, "copy.apk").toPath()));
    }
}
