/*
 * Runs an in-app APK upgrade. It reads the app's identity from the package manager and manifest
 * metadata, asks a server whether a newer build exists, downloads it with resume, checks its MD5
 * and hands the file to the installer. All state is static and shared. Mode 1 posts form fields to
 * a fixed query endpoint and fills updateData. Mode 2 picks a reachable version-control URL,
 * fetches a JSON document and lets parseVerCtrl set the target version, download URL, size and
 * MD5. The init call sets nUpdateModel, which routes startUpdate, startDownload, stopUpdate and
 * checkAndInstall to the matching branch, so an init method must run before any of them.
 */
package com.ralbelio.gameplus.upgrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;

import com.ralbelio.gameplus.upgradeutil.HttpUtils;
import com.ralbelio.gameplus.upgradeutil.exception.HttpException;
import com.ralbelio.gameplus.upgradeutil.http.HttpHandler;
import com.ralbelio.gameplus.upgradeutil.http.RequestParams;
import com.ralbelio.gameplus.upgradeutil.http.ResponseInfo;
import com.ralbelio.gameplus.upgradeutil.http.callback.RequestCallBack;
import com.ralbelio.gameplus.upgradeutil.http.client.HttpRequest;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 升级总入口类，负责初始化,升级等
 * @see UpgradeCallback
 */
public class UpgradeUtility extends UtilityBase {
	/**
	 * Set by every init method and by GApkUpdate and startAutoUpdate. It is used for package
	 * lookups, the storage directory, device id and install, so the storage and install helpers
	 * need one of those calls first.
	 */
	private static Context appContext = null;
	/**
	 * Assigned only in getInstance. AutoUpdateOp passes its current value to AutoUpgradeCallback,
	 * so it stays null there until getInstance has been called.
	 */
	private static UpgradeUtility sm_update = null;
	private static String m_appID = null;// (AndroidManifest.xml)MetaData的application_key
	private static String m_promoterID = null;
	private static String m_appName = null; // android:label
	private static String m_appChannelID = null;// (AndroidManifest.xml)MetaData的application_channel
	/**
	 * Filled by the init methods. The mode-1 query calls toString on it, so the package info must
	 * have been read before the query runs.
	 */
	private static Integer m_versionCode = null;// (AndroidManifest.xml)android:versionCode
	private static String m_versionName = null; // android:versionName
	private static Integer m_osVersion = null;
	/**
	 * Holds the CommonUtility.checkFileExits result for mode 1. A value of 2 skips the download
	 * and goes straight to the MD5 check and install. The value is also subtracted from the file
	 * size in the free-space check.
	 */
	private static int resumeFile = 0;
	private static Integer osVersion = null;// os版本号
	/**
	 * Holds the last callback passed to an init, query or startUpdate call. Every later result and
	 * download event goes to this object, so a newer call redirects events from a request that is
	 * still running.
	 */
	static UpgradeCallback myCallback;
	/**
	 * Filled by the mode-1 query responses and returned as the same live object by getUpdateRet.
	 */
	static UpgradeData updateData = new UpgradeData();
	private static Logger myLog = null;// 日志
	private static int m_networkStates = 0;// 网络状态
	private static HttpUtils httpUtils = null;
	private static HttpUtils httpUtilGetUpgradeInfo = null;
	private static HttpHandler<?> httpHandler = null;
	private static HttpHandler<?> anyscHttpHandler = null;
	private static String m_strFilePath = null;
	private static String m_strLocalAPKPath = null;
	/**
	 * The mode-2 counterpart of resumeFile, set by startUpdateV2 and reset to 0 by the mode-2 init
	 * methods.
	 */
	static int g_nResumeFile = 0;
	/**
	 * stopUpdateV2 reports the bytes downloaded as the current file length minus this value.
	 */
	static long g_lStartBytes = 0;
	static long g_lEndBytes = 0;
	static boolean g_bDownloadFlag = false;
	/**
	 * Marked volatile because an OkHttp callback thread sets it while CheckVerCtrlUrlAsync reads
	 * it between probes to stop early.
	 */
	private static volatile boolean g_bFindVailedUrl = false;// 是否找到有效地址
	/**
	 * Package size from install_package_size in parseVerCtrl. It is used for both the resume check
	 * and the free-space check in startUpdateV2.
	 */
	protected static long m_pakSize = 0;

	private static String m_pakUrl = null;
	private static String m_pakMd5 = null;
	private static String m_testVersionName = null;
	private static String m_openVersionName = null;
	private static String m_mustVersionName = null;
	/**
	 * Stays 0 until an init method runs. While it is 0 the dispatching methods (startUpdate,
	 * startDownload, stopUpdate, checkAndInstall) do nothing.
	 */
	private static int nUpdateModel = 0; // 1: V1, 2: V2
	
	public static String m_dataSubmitUrl = null;
	/**
	 * Set to true by the Set* methods. When a flag is true, the mode-2 init keeps the given value
	 * instead of reading it from metadata. Only when all four are true may the manifest metadata
	 * be absent.
	 */
	private static boolean m_bUsePramaGameId = false;
	private static boolean m_bUsePramaChannelId = false;
	private static boolean m_bUsePramaSubmitUrl = false;
	private static boolean m_bUsePramaVerCtrlUrl = false;

	/**
	 * Resets all four override flags and values and replaces the URL list with a new empty one.
	 * Because these fields are static, the Set* calls must come after the first getInstance, or
	 * the constructor discards their values.
	 */
	public UpgradeUtility() {
		m_bUsePramaGameId = false;
		m_bUsePramaChannelId = false;
		m_bUsePramaSubmitUrl = false;
		m_bUsePramaVerCtrlUrl = false;
		m_dataSubmitUrl = null;
		m_verCtrlUrlUse = null;
		m_appID = null;
		m_appChannelID = null;
		m_listVerCtrlUrls = new ArrayList<String>();
	}

	/**
	 * In mode-2 init this value is used instead of the APPLICATION_KEY metadata.
	 */
	public static void SetGameId(String gameId) {
		m_bUsePramaGameId = true;
		m_appID = gameId;
	}
	
	/**
	 * In mode-2 init this value is used instead of the APPLICATION_CHANNEL metadata. parseVerCtrl
	 * matches it against channel_id.
	 */
	public static void SetChannelId(String channelId) {
		m_bUsePramaChannelId = true;
		m_appChannelID = channelId;
	}
	
	/**
	 * In mode-2 init this value is used instead of the GBASE_DATA_SUBMIT_URL metadata.
	 */
	public static void SetDataSubmitUrl(String dataSubmitUrl) {
		m_bUsePramaSubmitUrl = true;
		m_dataSubmitUrl = dataSubmitUrl;
	}

	/**
	 * Sets the fetch URL directly and stops mode-2 init from reading VERCTRL_URL_n keys. If the
	 * URL list is empty, the probe returns early and this URL is used as given. If
	 * InitUpdateConfig filled the list, the probe first replaces it with the list's first entry.
	 */
	public static void SetVerCtrlUrl(String verCtrlUrlUse) {
		m_bUsePramaVerCtrlUrl = true;
		m_verCtrlUrlUse = verCtrlUrlUse;
	}

	/**
	 * Written by GApkUpdate and startAutoUpdate(Context); the value 0 means no network.
	 */
	private static int myNetworkStates = 0;

	private static long totalBytes = 0;
	private static boolean downloadFlag = false;

	/**
	 * Holds a snapshot of the storage directory listing. The cleanup thread started by
	 * CheckIsNeedDeleteAPK reads it.
	 */
	private static File[] m_Files = null;

	/**
	 * Sends a blocking HEAD request to each candidate URL until one answers with a 2xx. Returns 0
	 * on success, -1 when none answer and -2 when the list is empty. The per-URL timeout is the
	 * total divided by the URL count, clamped to 1000–3000 ms: 10000 over 4 URLs gives 2500, and
	 * 2000 over 4 gives 500, raised to 1000. On -1, m_verCtrlUrlUse is left at the last URL tried.
	 */
	private static int CheckVerCtrlUrlSync(int nTimeOut) {
		int nSize = m_listVerCtrlUrls.size();
		if (nSize == 0) {
			return -2;
		}
		int nSingleTimeOut = nTimeOut / nSize;
		if (nSingleTimeOut < 1000) {
			nSingleTimeOut = 1000;
		}
		if (nSingleTimeOut > 3000) {
			nSingleTimeOut = 3000;
		}
		Random rand = new Random();

		// Starts at a random index and wraps around by subtracting nSize. With 4 URLs and a start
		// of 3, the order is 3, 0, 1, 2, so each URL is tried once.
		int nStartPos = rand.nextInt(nSize);
		int nRealPos = 0;
		for (int i = nStartPos; i < (nStartPos + nSize); i++) {
			if (i >= nSize) {
				nRealPos = i - nSize;
			} else {
				nRealPos = i;
			}
			final String strUrl = m_listVerCtrlUrls.get(nRealPos);
			// Assigned before the request, so on success the field already names the URL that
			// answered.
			m_verCtrlUrlUse = strUrl;
			try {
				// newBuilder derives a client that shares the singleton's connection pool and
				// dispatcher but applies this probe's timeouts.
				OkHttpClient client = getClientInstance().newBuilder()
						.connectTimeout(nSingleTimeOut, TimeUnit.MILLISECONDS)
						.readTimeout(nSingleTimeOut, TimeUnit.MILLISECONDS)
						.writeTimeout(nSingleTimeOut, TimeUnit.MILLISECONDS)
						.build();

				Request request = new Request.Builder().url(strUrl).head().build();

				getLogger().debug("now checking url: " + strUrl + "  at index " + (nRealPos + 1));

				Response response = client.newCall(request).execute();

				if (response.isSuccessful()) {
					getLogger().debug("Available: " + strUrl);
					return 0;
				} else {
					getLogger().error("Disable: " + strUrl);
					continue;
				}
			} catch (final IOException e) {
				getLogger().error("Disable: " + strUrl + " [" + e.getMessage() + "]");
			}

		}

		return -1;

	}

	/**
	 * Probes the URLs in list order, one asynchronous HEAD at a time, and waits for each answer up
	 * to the per-URL timeout plus 200 ms. The first 2xx sets m_verCtrlUrlUse and g_bFindVailedUrl,
	 * which ends the loop before the next probe. Returns -2 for an empty list and 0 otherwise.
	 * Timeout example: 3000 ms over 4 URLs is 750, raised to 800, so the caller blocks for up to 4
	 * × 1000 ms.
	 */
	private static int CheckVerCtrlUrlAsync(int nTimeOut) {
		int nSize = m_listVerCtrlUrls.size();
		if (nSize == 0) {
			return -2;
		}
		g_bFindVailedUrl = false;
		int nSingleTimeOut = nTimeOut / nSize;
		if (nSingleTimeOut < 800) {
			nSingleTimeOut = 800;
		}
		if (nSingleTimeOut > 3000) {
			nSingleTimeOut = 3000;
		}
		int nStartPos = 0;
		int nRealPos = 0;

		// Sets the first entry as the default before probing, so the later fetch still has a URL
		// when no probe answers.
		m_verCtrlUrlUse = m_listVerCtrlUrls.get(nStartPos);

		for (int i = 0; i < nSize; i++) {
			if (g_bFindVailedUrl) {
				return 0;
			}
			if (i >= nSize) {
				nRealPos = i - nSize;
			} else {
				nRealPos = i;
			}
			final String strUrl = m_listVerCtrlUrls.get(nRealPos);
			OkHttpClient client = getClientInstance().newBuilder()
					.connectTimeout(nSingleTimeOut, TimeUnit.MILLISECONDS)
					.readTimeout(nSingleTimeOut, TimeUnit.MILLISECONDS)
					.writeTimeout(nSingleTimeOut, TimeUnit.MILLISECONDS)
					.build();

			Request request = new Request.Builder().url(strUrl).head().build();

			getLogger().debug("now checking url: " + strUrl + "  at index " + (nRealPos + 1));

			// The latch lets the loop move on as soon as the callback fires instead of always
			// waiting the full time.
			final CountDownLatch answered = new CountDownLatch(1);
			client.newCall(request).enqueue(new Callback() {
				public void onFailure(Call call, final IOException e) {
					getLogger().error("Disable: " + strUrl + " [" + e.getMessage() + "]");
					answered.countDown();
				}

				public void onResponse(Call call, Response response) {
					if (response.isSuccessful()) {
						// Written on an OkHttp thread; the field is volatile so the probing thread
						// and later readers see the new URL.
						m_verCtrlUrlUse = strUrl;
						g_bFindVailedUrl = true;
						getLogger().debug("Available: " + strUrl);
					} else {
						getLogger().error("Disable: " + strUrl);
					}
					answered.countDown();
				}
			});

			// Waits 200 ms beyond the OkHttp timeouts so that a call that times out can still
			// report before the loop gives up on it.
			int nSleepTimeOut = nSingleTimeOut + 200;

			try {
				// 该地址有应答即检查下一个，最多等待nSleepTimeOut
				answered.await(nSleepTimeOut, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				// An interrupt is only logged; the loop goes on to the next URL.
				getLogger().error("CheckVerCtrlUrlAsync: " + " [" + e.getMessage() + "]");
			}
		}

		return 0;
	}

	/**
	 * Lists the storage directory, then on a background thread deletes each file whose name
	 * carries a version not newer than the installed versionName. The version is the text between
	 * the last "_" and the last ".". For example, with installed "1.2.0", "Game_1.1.9.apk" and
	 * "Game_1.2.0.apk" are deleted and "Game_1.3.0.apk" is kept. Only names are checked, so any
	 * file there that matches the pattern is treated as a package. Returns before the deletions
	 * finish.
	 */
	private static void CheckIsNeedDeleteAPK() {
		m_strFilePath = CommonUtility.getStoreageDir(appContext);
		getLogger().debug("strFilePath =" + m_strFilePath);

		File file = new File(m_strFilePath);
		// listFiles returns null when the path is not a readable directory; that case is handled
		// like an empty directory.
		m_Files = file.listFiles();

		try {
			if (m_Files == null || m_Files.length == 0) {
				getLogger().debug("此目录为空");
			} else {

				new Thread() {
					@Override
					public void run() {

						try {
							for (int i = 0; i < m_Files.length; i++) {
								m_strLocalAPKPath = m_Files[i].getAbsolutePath();
								getLogger().debug("strLocalAPKPath = " + m_strLocalAPKPath);
								int nNameStartPos = 0;
								int nVersionStartPos = 0;
								String strTempVersion = null;

								// When the path has no "/", lastIndexOf returns -1 and
								// substring(0) keeps the whole path as the name.
								nNameStartPos = m_strLocalAPKPath.lastIndexOf("/");

								String strLocalAPKName = m_strLocalAPKPath.substring(nNameStartPos + 1);

								getLogger().debug("strLocalAPKName = " + strLocalAPKName);

								String strLocalFileName = m_appName + "_" + m_versionName + ".apk";

								getLogger().debug("strLocalFileName = " + strLocalFileName);

								nVersionStartPos = strLocalAPKName.lastIndexOf("_");

								int nVersionEndPos = strLocalAPKName.lastIndexOf(".");
								// Skips names with no "." after the last "_", including names that
								// have neither character, where both indexes are -1.
								if (nVersionEndPos <= nVersionStartPos) {
									continue;
								}

								strTempVersion = strLocalAPKName.substring(nVersionStartPos + 1, nVersionEndPos);
								getLogger().debug("current files version is :" + strTempVersion);

								// compareVersion returns true only when the installed version is
								// lower than the file's version, so only files newer than the
								// installed build survive.
								if (!compareVersion(m_versionName, strTempVersion)) {
									DeleteAPKFile(m_strLocalAPKPath);
									getLogger().debug("m_strLocalAPKPath = " + m_strLocalAPKPath);
								}
							}

						} catch (Exception e1) {
							getLogger().error("exception :" + e1.getMessage());
						}
					}
				}.start();

			}
		} catch (Exception e) {
			getLogger().error("exception = " + e.getMessage());
		}
	}

	/**
	 * Deletes the path only when it exists and is a regular file. Whether it succeeds or fails is
	 * only logged, never returned.
	 */
	private static void DeleteAPKFile(String sPath) {
		String strMessage = "";
		File file = new File(sPath);
		// 路径存在且为文件则进行删除
		if (file.exists() && file.isFile()) {
			if (file.delete()) {
				strMessage = "删除单个文件" + sPath + "成功！";
			} else {
				strMessage = "删除单个文件" + sPath + "失败！";
			}

		} else {
			strMessage = "删除单个文件失败：" + sPath + "不存在！";
		}

		getLogger().debug(strMessage);
	}

	/**
	 * Replaces the URL list with the four entries under "ver_ctrl_urls", in this order: https,
	 * https backup, http, http backup. The list is cleared first, so a missing key throws
	 * JSONException and leaves the list partly filled. Mode-2 init reads metadata URLs only when
	 * the list is empty, so calling this earlier makes these four the probe list.
	 */
	public static void InitUpdateConfig(String strJson) throws Exception {

		m_listVerCtrlUrls.clear();
		String strHttpsVerCtrl = null;
		String strHttpsBackupVerCtrl = null;
		String strHttpVerCtrl = null;
		String strHttpBackupVerCtrl = null;
		String strSdkVersion = null;
		JSONObject jsonObject = null;
		jsonObject = new JSONObject(strJson);

		strSdkVersion = jsonObject.getString("current_apk_update_sdk_version");

		jsonObject = jsonObject.getJSONObject("ver_ctrl_urls");
		strHttpsVerCtrl = jsonObject.getString("https_ver_ctrl");
		m_listVerCtrlUrls.add(strHttpsVerCtrl);
		strHttpsBackupVerCtrl = jsonObject.getString("https_backup_ver_ctrl");
		m_listVerCtrlUrls.add(strHttpsBackupVerCtrl);
		strHttpVerCtrl = jsonObject.getString("http_ver_ctrl");
		m_listVerCtrlUrls.add(strHttpVerCtrl);
		strHttpBackupVerCtrl = jsonObject.getString("http_backup_ver_ctrl");
		m_listVerCtrlUrls.add(strHttpBackupVerCtrl);

	}

	/**
	 * With network status 0 it only shows the reconnect dialog. Otherwise it starts the mode-1
	 * automatic flow and uses timeOut for the query.
	 */
	protected static void GApkUpdate(Context context, int timeOut) {
		appContext = context;
		int nNetStatus = CommonUtility.isNetworkAvailable(appContext);
		myNetworkStates = nNetStatus;

		if (nNetStatus == 0) {
			showNetworkDlg(appContext, nNetStatus);
		} else {
			AutoUpdateOp(appContext, nNetStatus, timeOut);
		}
	}

	/**
	 * Same as above but starts the mode-2 automatic flow for the given area, with a fixed 4000 ms
	 * URL-probe budget.
	 */
	protected static void GApkUpdate(Context context, String areaId, int timeOut) {
		appContext = context;
		int nNetStatus = CommonUtility.isNetworkAvailable(appContext);
		myNetworkStates = nNetStatus;

		if (nNetStatus == 0) {
			showNetworkDlg(appContext, nNetStatus);
		} else {
			AutoUpdateOp(appContext, nNetStatus, timeOut, areaId);
		}
	}
	
	/**
	 * Base client created lazily. Each request derives its own client from it through newBuilder
	 * with per-request timeouts.
	 */
	private static OkHttpClient m_OkHttpClient;
	/**
	 * Kept as "default" when the init gets a null or empty areaId. parseVerCtrl compares it with
	 * each area's ids.
	 */
	private static String m_areaID = "default";
	private static String m_packageName;
	/**
	 * Candidate version-control URLs, filled by InitUpdateConfig or from the VERCTRL_URL_1, _2,
	 * ... metadata. Its size divides the timeout budgets in the probe and fetch methods.
	 */
	private static ArrayList<String> m_listVerCtrlUrls = new ArrayList<String>();
	/**
	 * The URL the mode-2 document is fetched from. It is volatile because OkHttp callback threads
	 * write it during probing.
	 */
	private static volatile String m_verCtrlUrlUse;

	/**
	 * Builds the client once under the class lock. The inner null check stops a second caller that
	 * waited on the lock from replacing the client.
	 */
	private static OkHttpClient getClientInstance() {
		if (m_OkHttpClient == null) {
			synchronized (UpgradeUtility.class) {
				if (m_OkHttpClient == null) {
					m_OkHttpClient = new OkHttpClient();
				}
			}
		}
		return m_OkHttpClient;
	}

	/**
	 * 返回UpgradeUtility单例
	 * @return UpgradeUtility一个静态对象
	 * @category getInstance
	 */
	public static UpgradeUtility getInstance() {
		// Creates the instance on the first call. The constructor resets the override fields and
		// the URL list, so this belongs before any Set* call.
		if (sm_update == null) {
			sm_update = new UpgradeUtility();
		}
		return sm_update;
	}

	/**
	 * 检查保存升级文件的SDCARD的写权限
	 * @return true有写权限，false无写权限
	 * @category checkWriteSdcard
	 */
	public static boolean checkWriteSdcard() {
		// Uses appContext, so the answer is meaningful only after an init or startAutoUpdate has
		// set it.
		return CommonUtility.getSdcardWriteAuthority(appContext);
	}

	/**
	 * 检查当前网络状态
	 * @return 返回网络类型
	 * @category checkNetworkStatus
	 */
	public static int checkNetworkStatus(Context context, boolean bNETWORKWARNING) {
		// Stores the status in m_networkStates and returns it. The dialog appears only when the
		// status is 0 and the caller asked for the warning.
		int result = CommonUtility.isNetworkAvailable(context);
		m_networkStates = result;

		if ((result == 0) && (bNETWORKWARNING)) {
			showNetworkDlg(context, result);
		}

		return m_networkStates;
	}

	// 当前版本低于对方版本时返回true
	private static boolean compareVersion(String thisVersion, String otherVersion) {
		boolean result = false;
		if (thisVersion == null || otherVersion == null)
			return result;
		// 版本号以"."分隔，取出后分别保存到数组
		String[] new_version = thisVersion.split("\\.");
		String[] old_version = otherVersion.split("\\.");

		int ol = old_version.length;
		int vl = new_version.length;
		// A string made only of dots splits into no parts, and that also gives false.
		if (ol == 0 || vl == 0)
			return result;
		for (int i = 0; i < Math.max(ol, vl); i++) {
			String ov = i < ol ? old_version[i] : "0";
			String nv = i < vl ? new_version[i] : "0";

			if (isDigit(ov) && isDigit(nv)) {
				int ov_int_value = Integer.parseInt(ov);
				int nv_int_value = Integer.parseInt(nv);
				if (ov_int_value != nv_int_value) {
					if (nv_int_value > ov_int_value) {
						return false;
					} else if (nv_int_value < ov_int_value) {
						return true;
					}
				}
			} else {
				if (nv.compareToIgnoreCase(ov) != 0) {
					if (nv.compareToIgnoreCase(ov) > 0) {
						return false;
					} else if (nv.compareToIgnoreCase(ov) < 0) {
						return true;
					}
				}
			}

		}

		return result;
	}

	/**
	 * True only when the whole string is one or more ASCII digits, so "007" counts as a number and
	 * "1a" does not.
	 */
	private static boolean isDigit(String str) {
		boolean result = false;
		String str1 = "[0-9]{1,}";
		if (str.matches(str1))
			return true;

		return result;
	}

	/**
	 * Forwards the result unchanged so CommonUtility can handle the activity it started.
	 */
	public static void onActivityResult(Context currentActivity, int requestCode, int resultCode, Intent data) {
		CommonUtility.onActivityResult(currentActivity, requestCode, resultCode, data);
	}

	/**
	 * 初始化升级信息（异步）
	 * @param context
	 *            提升升级信息的上下文
	 * @param callback
	 *            组件回调函数
	 * @category InitUpgradeOldAsync
	 * @see UpgradeCallback
	 */
	public static void InitUpgradeAsync(Context context, UpgradeCallback callback) {

		getLogger().error("V1_InitUpgradeAsync : GAPKUPDATE_VERSION: Upgrade Version Info:[3.7.0.8]");
		// EventSubmit must be initialised first because the identity setters and the reports below
		// use it.
		EventSubmit.getInstance().Init(context);
		resumeFile = 0;
		// Routes the later startUpdate, startDownload, stopUpdate and checkAndInstall calls to
		// their mode-1 branches.
		nUpdateModel = 1;
		appContext = context;
		osVersion = CommonUtility.getAndroidVersion();

		m_packageName = appContext.getPackageName();
		PackageInfo packInfo = null;
		ApplicationInfo appInfo = null;
		try {
			packInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
			m_versionName = packInfo.versionName;
			m_versionCode = packInfo.versionCode;
			appInfo = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(),
					PackageManager.GET_META_DATA);
			EventSubmit.getInstance().setAPKCurrentVersion(m_versionName);
		} catch (PackageManager.NameNotFoundException e) {
			getLogger().error("InitUpgradeAsync Error:[PackageInfo NameNotFoundException," + e.toString() + "]");
			callback.onUpgradeInfoResult(6, "PackageInfo NameNotFoundException");
			return;
		}
		if (null != appInfo) {
			m_appName = (String) appContext.getPackageManager().getApplicationLabel(appInfo);
		} else {
			callback.onUpgradeInfoResult(6, "ApplicationInfo not found");
			getLogger().error("InitUpgradeAsync Errot:[ApplicationInfo not found]");
			return;
		}

		if (null != appInfo.metaData) {
			// Read with get so any metadata type works. String.valueOf turns a missing key into
			// the text "null".
			m_appChannelID = String.valueOf(appInfo.metaData.get("APPLICATION_CHANNEL"));
			// Bundle.getInt returns 0 when the key is missing or not an int, so m_appID becomes
			// "0" in that case.
			m_appID = String.valueOf(appInfo.metaData.getInt("APPLICATION_KEY"));
			String strPromoterId = appInfo.metaData.getString("APPLICATION_PROMOTERID");
			if (null != strPromoterId) {
				m_promoterID = strPromoterId;
			} else {
				m_promoterID = null;
			}

		} else {
			callback.onUpgradeInfoResult(6, "Metainfo not found");
			getLogger().error("InitUpgradeAsync Error:[Metainfo not found]");
			return;
		}

		EventSubmit.getInstance().setStrAppID(m_appID);
		EventSubmit.getInstance().setStrChannelID(m_appChannelID);
		EventSubmit.getInstance().setPackageName(m_packageName);
		getLogger().debug(
				"InitUpgradeAsync : appID=[" + m_appID + "]\r\nappName=[" + m_appName + "]\r\nappChannelID=["
						+ m_appChannelID + "]\r\nversionCode=[" + m_versionCode + "]\r\nversionName=[" + m_versionName
						+ "]\r\nPromoterID=[" + m_promoterID + "]\r\napiLevel=[" + osVersion + "]\r\n");

		// On API level 11 and above it lifts the thread's StrictMode policy, so the blocking
		// network calls in this class do not throw on the thread that ran the init.
		if (osVersion >= 11) {
			getLogger().debug("Disable setThreadPolicy");
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		}

		EventSubmit.getInstance().sendReport("12", "01", "00", "01");

		getUpdateInfoAsync(callback);
	}

	/**
	 * Same steps as the two-argument overload. The difference is that infoTimeout is applied to
	 * the HttpUtils used for the query.
	 */
	public static void InitUpgradeAsync(Context context, UpgradeCallback callback, int infoTimeout) {

		getLogger().error("V1_InitUpgradeAsync : GAPK_UPDATE_VERSION: update Version Info:[3.7.0.8]");
		EventSubmit.getInstance().Init(context);
		resumeFile = 0;
		nUpdateModel = 1;
		appContext = context;
		osVersion = CommonUtility.getAndroidVersion();

		m_packageName = appContext.getPackageName();
		PackageInfo packInfo = null;
		ApplicationInfo appInfo = null;
		try {
			packInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
			m_versionName = packInfo.versionName;
			m_versionCode = packInfo.versionCode;
			appInfo = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(),
					PackageManager.GET_META_DATA);
			EventSubmit.getInstance().setAPKCurrentVersion(m_versionName);
		} catch (PackageManager.NameNotFoundException e) {
			getLogger().error("InitUpgradeAsync Error:[PackageInfo NameNotFoundException," + e.toString() + "]");
			callback.onUpgradeInfoResult(6, "PackageInfo NameNotFoundException");
			return;
		}
		if (null != appInfo) {
			m_appName = (String) appContext.getPackageManager().getApplicationLabel(appInfo);
		} else {
			callback.onUpgradeInfoResult(6, "ApplicationInfo not found");
			getLogger().error("InitUpgradeAsync Errot:[ApplicationInfo not found]");
			return;
		}

		if (null != appInfo.metaData) {
			m_appChannelID = String.valueOf(appInfo.metaData.get("APPLICATION_CHANNEL"));
			m_appID = String.valueOf(appInfo.metaData.getInt("APPLICATION_KEY"));
			String strPromoterId = appInfo.metaData.getString("APPLICATION_PROMOTERID");
			if (null != strPromoterId) {
				m_promoterID = strPromoterId;
			} else {
				m_promoterID = null;
			}

		} else {
			callback.onUpgradeInfoResult(6, "Metainfo not found");
			getLogger().error("InitUpgradeAsync Error:[Metainfo not found]");
			return;
		}

		EventSubmit.getInstance().setStrAppID(m_appID);
		EventSubmit.getInstance().setStrChannelID(m_appChannelID);
		EventSubmit.getInstance().setPackageName(m_packageName);
		getLogger().debug(
				"InitUpgradeAsync : appID=[" + m_appID + "]\r\nappName=[" + m_appName + "]\r\nappChannelID=["
						+ m_appChannelID + "]\r\nversionCode=[" + m_versionCode + "]\r\nversionName=[" + m_versionName
						+ "]\r\nPromoterID=[" + m_promoterID + "]\r\napiLevel=[" + osVersion + "]\r\n");

		if (osVersion >= 11) {
			getLogger().debug("Disable setThreadPolicy");
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		}

		EventSubmit.getInstance().sendReport("12", "01", "00", "01");

		getUpdateInfoAsync(callback, infoTimeout);
	}

	/**
	 * Mode-2 asynchronous init. It applies the overrides or metadata, loads the URL list when it
	 * is empty, blocks while probing for a reachable URL, starts the old-APK cleanup and then
	 * fetches the version-control document. Setup failures report -1 through the callback.
	 * nTimeOut is the budget for both the probe and the fetch.
	 */
	public static void InitUpgradeAsync(Context context, int nTimeOut, String areaId, UpgradeCallback callback) {

		getLogger().debug("V2_InitUpgradeAsync : GAPK_UPDATE_SDK_VERSION:[3.7.0.8]");
		EventSubmit.getInstance().Init(context);
		nUpdateModel = 2;
		g_nResumeFile = 0;
		appContext = context;
		m_osVersion = CommonUtility.getAndroidVersion();

		m_packageName = appContext.getPackageName();

		// A null or empty areaId keeps the previous m_areaID, which starts as "default".
		if ((areaId != null) && (areaId.length() > 0)) {
			m_areaID = areaId;
		}

		PackageInfo packInfo = null;
		ApplicationInfo appInfo = null;
		try {
			packInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
			m_versionName = packInfo.versionName;
			m_versionCode = packInfo.versionCode;

			appInfo = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(),
					PackageManager.GET_META_DATA);

		} catch (PackageManager.NameNotFoundException e) {
			getLogger().error("InitUpgradeAsync Error:[PackageInfo NameNotFoundException," + e.toString() + "]");
			callback.onUpgradeInfoResult(-1, "PackageInfo NameNotFoundException");
			return;
		}
		if (null != appInfo) {
			m_appName = (String) appContext.getPackageManager().getApplicationLabel(appInfo);
		} else {
			callback.onUpgradeInfoResult(-1, "ApplicationInfo not found");
			getLogger().error("InitUpgradeAsync Error:[ApplicationInfo not found]");
			return;
		}

		// The metadata may be missing only when all four overrides were set. In that case every
		// read below is skipped, so nothing dereferences the null Bundle.
		if (null == appInfo.metaData) {
			if (!m_bUsePramaGameId || !m_bUsePramaChannelId || !m_bUsePramaSubmitUrl || !m_bUsePramaVerCtrlUrl) {
				callback.onUpgradeInfoResult(-1, "Metainfo not found");
				getLogger().error("InitUpgradeAsync Error:[Metainfo not found]");
				return;
			}
			getLogger().debug("not need read Metainfo");
		}

		if (!m_bUsePramaChannelId) {
			m_appChannelID = String.valueOf(appInfo.metaData.get("APPLICATION_CHANNEL"));
		}
		if (!m_bUsePramaGameId) {
			m_appID = String.valueOf(appInfo.metaData.getInt("APPLICATION_KEY"));
		}
		if (!m_bUsePramaSubmitUrl) {
			m_dataSubmitUrl = appInfo.metaData.getString("GBASE_DATA_SUBMIT_URL");
		}
		if (!m_bUsePramaVerCtrlUrl) {
			// Reads metadata URLs only when the list is empty, so a list from InitUpdateConfig or
			// an earlier init is reused. The clear is then a no-op.
			if (m_listVerCtrlUrls.size() == 0) {
				m_listVerCtrlUrls.clear();
				String strKey = "";
				String strUrl = "";
				// Reads VERCTRL_URL_1, VERCTRL_URL_2 and so on until the first missing or empty
				// key, so a gap ends the list: with _1 and _3 set, only _1 is used.
				for (int i = 1;; i++) {
					strKey = "VERCTRL_URL_" + i;
					strUrl = appInfo.metaData.getString(strKey);
					if (strUrl == null || strUrl.length() == 0) {
						break;
					}
					m_listVerCtrlUrls.add(strUrl);
					getLogger().debug("Find Url in Local XML.  Count: " + i + " Url: " + strUrl);
				}

				if (m_listVerCtrlUrls.size() == 0) {
					getLogger().error("CheckVerCtrlUrl Result: [Empty Url List]");
					callback.onUpgradeInfoResult(-1, "Empty Url List");
					return;
				}
			}
		}

		// Blocks the calling thread. The return value is not checked; the fetch below uses
		// whatever URL the probe left in m_verCtrlUrlUse.
		CheckVerCtrlUrlAsync(nTimeOut);

		// Cleared because the mode-2 fetch is a plain GET that sends no promoter field.
		m_promoterID = null;

		EventSubmit.getInstance().setAPKCurrentVersion(m_versionName);
		EventSubmit.getInstance().setStrAppID(m_appID);
		EventSubmit.getInstance().setStrChannelID(m_appChannelID);
		EventSubmit.getInstance().setPackageName(m_packageName);
		getLogger().debug("AsyncFunc : appID=[" + m_appID + "]\r\nappName=[" + m_appName + "]\r\nappChannelID=["
				+ m_appChannelID + "]\r\nversionName=[" + m_versionName + "]\r\nverCtrlUrlUse=[" + m_verCtrlUrlUse
				+ "]\r\ndataSubmitUrl=[" + m_dataSubmitUrl + "]\r\napiLevel=[" + m_osVersion + "]\r\n");

		getLogger().debug("into CheckDeleteAPK API");

		// Only starts the cleanup thread; the deletions may still be running while the fetch
		// begins.
		CheckIsNeedDeleteAPK();

		if (m_osVersion >= 11) {
			getLogger().debug("Disable setThreadPolicy");
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		}

		EventSubmit.getInstance().sendReport("12", "01", "00", "01");

		// The int-first argument order selects the OkHttp fetch of the version-control document,
		// not the mode-1 form POST.
		getUpdateInfoAsync(nTimeOut, callback);
	}

	/**
	 * Same steps as the four-argument mode-2 init. Here nGetUrlTimeOut sets the probe budget and
	 * is also passed as the fetch budget, together with infoTimeout.
	 */
	public static void InitUpgradeAsync(Context context, int nGetUrlTimeOut, String areaId, UpgradeCallback callback,
			int infoTimeout) {

		getLogger().debug("V2_InitUpgradeAsync : GAPK_UPDATE_SDK_VERSION:[3.7.0.8]");
		EventSubmit.getInstance().Init(context);
		nUpdateModel = 2;
		g_nResumeFile = 0;
		appContext = context;
		m_osVersion = CommonUtility.getAndroidVersion();

		m_packageName = appContext.getPackageName();

		if ((areaId != null) && (areaId.length() > 0)) {
			m_areaID = areaId;
		}

		PackageInfo packInfo = null;
		ApplicationInfo appInfo = null;
		try {
			packInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
			m_versionName = packInfo.versionName;
			m_versionCode = packInfo.versionCode;

			appInfo = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(),
					PackageManager.GET_META_DATA);

		} catch (PackageManager.NameNotFoundException e) {
			getLogger().error("InitUpgradeAsync Error:[PackageInfo NameNotFoundException," + e.toString() + "]");
			callback.onUpgradeInfoResult(-1, "PackageInfo NameNotFoundException");
			return;
		}

		if (null != appInfo) {
			m_appName = (String) appContext.getPackageManager().getApplicationLabel(appInfo);
		} else {
			callback.onUpgradeInfoResult(-1, "ApplicationInfo not found");
			getLogger().error("InitUpgradeAsync Error:[ApplicationInfo not found]");
			return;
		}

		if (null == appInfo.metaData) {
			if (!m_bUsePramaGameId || !m_bUsePramaChannelId || !m_bUsePramaSubmitUrl || !m_bUsePramaVerCtrlUrl) {
				callback.onUpgradeInfoResult(-1, "Metainfo not found");
				getLogger().error("InitUpgradeAsync Error:[Metainfo not found]");
				return;
			}
			getLogger().debug("not need read Metainfo");
		}

		if (!m_bUsePramaChannelId) {
			m_appChannelID = String.valueOf(appInfo.metaData.get("APPLICATION_CHANNEL"));
		}
		if (!m_bUsePramaGameId) {
			m_appID = String.valueOf(appInfo.metaData.getInt("APPLICATION_KEY"));
		}
		if (!m_bUsePramaSubmitUrl) {
			m_dataSubmitUrl = appInfo.metaData.getString("GBASE_DATA_SUBMIT_URL");
		}
		if (!m_bUsePramaVerCtrlUrl) {
			if (m_listVerCtrlUrls.size() == 0) {
				m_listVerCtrlUrls.clear();
				String strKey = "";
				String strUrl = "";
				for (int i = 1;; i++) {
					strKey = "VERCTRL_URL_" + i;
					strUrl = appInfo.metaData.getString(strKey);
					if (strUrl == null || strUrl.length() == 0) {
						break;
					}
					m_listVerCtrlUrls.add(strUrl);
					getLogger().debug("Find Url in Local XML.  Count: " + i + " Url: " + strUrl);
				}

				if (m_listVerCtrlUrls.size() == 0) {
					getLogger().error("CheckVerCtrlUrl Result: [Empty Url List]");
					callback.onUpgradeInfoResult(-1, "Empty Url List");
					return;
				}
			}
		}

		CheckVerCtrlUrlAsync(nGetUrlTimeOut);

		m_promoterID = null;

		EventSubmit.getInstance().setAPKCurrentVersion(m_versionName);
		EventSubmit.getInstance().setStrAppID(m_appID);
		EventSubmit.getInstance().setStrChannelID(m_appChannelID);
		EventSubmit.getInstance().setPackageName(m_packageName);
		getLogger().debug("AsyncFunc : appID=[" + m_appID + "]\r\nappName=[" + m_appName + "]\r\nappChannelID=["
				+ m_appChannelID + "]\r\nversionName=[" + m_versionName + "]\r\nverCtrlUrlUse=[" + m_verCtrlUrlUse
				+ "]\r\ndataSubmitUrl=[" + m_dataSubmitUrl + "]\r\napiLevel=[" + m_osVersion + "]\r\nareaID=["
				+ m_areaID + "]\r\n");

		getLogger().debug("into CheckDeleteAPK API");

		CheckIsNeedDeleteAPK();

		if (m_osVersion >= 11) {
			getLogger().debug("Disable setThreadPolicy");
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		}

		EventSubmit.getInstance().sendReport("12", "01", "00", "01");

		getUpdateInfoAsync(nGetUrlTimeOut, callback, infoTimeout);
	}

	/**
	 * 同步初始化升级信息
	 * @param context
	 *            提升升级信息的上下文
	 * @param nTimeout
	 *            获取升级信息的超时，单位毫秒
	 * @category InitUpgradeOldAsyncWithTimeout
	 */
	public static int InitUpgrade(Context context, int nTimeout) {
		return InitUpgradeSync(context, nTimeout);
	}

	/**
	 * 同步初始化升级信息
	 * @param context
	 *            提升升级信息的上下文
	 * @param nTimeout
	 *            获取升级信息的超时，单位毫秒
	 * @param areaId
	 *            用户所在大区的标识ID
	 * @category InitUpgradeOldAsyncWithTimeoutAndAreaID
	 */
	public static int InitUpgrade(Context context, int nTimeout, String areaId) {
		// Blocking mode-2 init for an area; returns -1 on setup failure or the code from
		// getVerCtrlInfo.
		return InitUpgradeSync(context, nTimeout, areaId);
	}

	/**
	 * Blocking mode-1 init. Returns 6 when package or metadata lookup fails, otherwise the
	 * getUpdateInfoSync code. An upgrade result of 1 or 2 becomes 7 when the storage is not
	 * writable or reports no free space.
	 */
	private static int InitUpgradeSync(Context context, int nTimeout) {
		EventSubmit.getInstance().Init(context);
		nUpdateModel = 1;
		resumeFile = 0;
		appContext = context;
		osVersion = CommonUtility.getAndroidVersion();

		m_packageName = appContext.getPackageName();
		PackageInfo packInfo = null;
		ApplicationInfo appInfo = null;
		try {
			packInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
			m_versionName = packInfo.versionName;
			m_versionCode = packInfo.versionCode;
			appInfo = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(),
					PackageManager.GET_META_DATA);
			EventSubmit.getInstance().setAPKCurrentVersion(m_versionName);
		} catch (PackageManager.NameNotFoundException e) {
			getLogger().error("InitUpgrade Name Not Found Exception:[" + e.toString() + "]");
			return 6;
		}
		if (null != appInfo) {
			m_appName = (String) appContext.getPackageManager().getApplicationLabel(appInfo);
		} else {
			getLogger().error("InitUpgradeSync Errot:[ApplicationInfo not found]");
			return 6;
		}

		if (null != appInfo.metaData) {
			m_appChannelID = String.valueOf(appInfo.metaData.get("APPLICATION_CHANNEL"));
			m_appID = String.valueOf(appInfo.metaData.getInt("APPLICATION_KEY"));
			String strPromoterId = appInfo.metaData.getString("APPLICATION_PROMOTERID");
			if (null != strPromoterId) {
				m_promoterID = strPromoterId;
			} else {
				m_promoterID = null;
			}
		} else {
			getLogger().error("InitUpgradeSync Error:[Metainfo not found]");
			return 6;
		}

		EventSubmit.getInstance().setStrAppID(m_appID);
		EventSubmit.getInstance().setStrChannelID(m_appChannelID);
		EventSubmit.getInstance().setPackageName(m_packageName);
		getLogger().debug(
				"SyncFunc : appID=[" + m_appID + "]\r\nappName=[" + m_appName + "]\r\nappChannelID=["
						+ m_appChannelID + "]\r\nversionCode=[" + m_versionCode + "]\r\nversionName=[" + m_versionName
						+ "]\r\nPromoterID=[" + m_promoterID + "]\r\napiLevel=[" + osVersion + "]\r\n");

		if (osVersion >= 11) {
			getLogger().debug("Disable setThreadPolicy");
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		}

		EventSubmit.getInstance().sendReport("12", "01", "00", "01");

		int nRes = getUpdateInfoSync(nTimeout);
		// Only upgrade results need storage, so "no upgrade" and error codes pass through without
		// the check.
		if (nRes == 1 || nRes == 2) {
			if (!checkWriteSdcard()) {
				nRes = 7;
			} else if (CommonUtility.getSDCardInfo() <= 0) {
				nRes = 7;
			}

		}
		return nRes;
	}

	/**
	 * Blocking mode-2 init with the same override and URL-list rules as the asynchronous form. It
	 * does not start the old-APK cleanup. nTimeout is the budget for both the probe and the
	 * document fetch, so the call can block for roughly twice that.
	 */
	private static int InitUpgradeSync(Context context, int nTimeout, String areaId) {

		getLogger().debug("V2_InitUpgradeSync : GAPK_UPDATE_SDK_VERSION:[3.7.0.8]" + ",Timeout["
				+ nTimeout + "]");
		EventSubmit.getInstance().Init(context);
		nUpdateModel = 2;
		g_nResumeFile = 0;
		appContext = context;
		m_osVersion = CommonUtility.getAndroidVersion();

		m_packageName = appContext.getPackageName();

		if ((areaId != null) && (areaId.length() > 0)) {
			m_areaID = areaId;
		}

		PackageInfo packInfo = null;
		ApplicationInfo appInfo = null;
		try {
			packInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
			m_versionName = packInfo.versionName;
			m_versionCode = packInfo.versionCode;

			appInfo = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(),
					PackageManager.GET_META_DATA);

		} catch (PackageManager.NameNotFoundException e) {
			getLogger().error("InitUpgradeSync Name Not Found Exception:[" + e.toString() + "]");
			return -1;
		}

		if (null != appInfo) {
			m_appName = (String) appContext.getPackageManager().getApplicationLabel(appInfo);
		} else {
			getLogger().error("InitUpgradeSync Error:[ApplicationInfo not found]");
			return -1;
		}

		if (null == appInfo.metaData) {
			if (!m_bUsePramaGameId || !m_bUsePramaChannelId || !m_bUsePramaSubmitUrl || !m_bUsePramaVerCtrlUrl) {
				getLogger().error("InitUpgradeSync Error:[Metainfo not found]");
				return -1;
			}
			getLogger().debug("not need read Metainfo");
		}

		if (!m_bUsePramaChannelId) {
			m_appChannelID = String.valueOf(appInfo.metaData.get("APPLICATION_CHANNEL"));
		}
		if (!m_bUsePramaGameId) {
			m_appID = String.valueOf(appInfo.metaData.getInt("APPLICATION_KEY"));
		}
		if (!m_bUsePramaSubmitUrl) {
			m_dataSubmitUrl = appInfo.metaData.getString("GBASE_DATA_SUBMIT_URL");
		}
		if (!m_bUsePramaVerCtrlUrl) {
			if (m_listVerCtrlUrls.size() == 0) {
				m_listVerCtrlUrls.clear();
				String strKey = "";
				String strUrl = "";
				for (int i = 1;; i++) {
					strKey = "VERCTRL_URL_" + i;
					strUrl = appInfo.metaData.getString(strKey);
					if (strUrl == null || strUrl.length() == 0) {
						break;
					}
					m_listVerCtrlUrls.add(strUrl);
					getLogger().debug("Find Url in Local XML.  Count: " + i + " Url: " + strUrl);
				}

				if (m_listVerCtrlUrls.size() == 0) {
					getLogger().error("CheckVerCtrlUrl Result: [Empty Url List]");
					return -1;
				}
			}
		}

		// Uses the same budget as the fetch below. For example, 6000 ms over 4 URLs gives 1500 ms
		// per probe.
		CheckVerCtrlUrlAsync(nTimeout);

		m_promoterID = null;

		EventSubmit.getInstance().setAPKCurrentVersion(m_versionName);
		EventSubmit.getInstance().setStrAppID(m_appID);
		EventSubmit.getInstance().setStrChannelID(m_appChannelID);
		EventSubmit.getInstance().setPackageName(m_packageName);
		getLogger().debug("SyncFunc : appID=[" + m_appID + "]\r\nappName=[" + m_appName + "]\r\nappChannelID=["
				+ m_appChannelID + "]\r\nversionName=[" + m_versionName + "]\r\nverCtrlUrlUse=[" + m_verCtrlUrlUse
				+ "]\r\ndataSubmitUrl=[" + m_dataSubmitUrl + "]\r\napiLevel=[" + m_osVersion + "]\r\n");

		if (m_osVersion >= 11) {
			getLogger().debug("Disable setThreadPolicy");
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		}

		EventSubmit.getInstance().sendReport("12", "01", "00", "01");

		// Returns parseVerCtrl's code, or -2, -3 or -4 for transport and parse failures.
		return getVerCtrlInfo(nTimeout);
	}

	/**
	 * Sends the mode-1 form POST: gameid, versionName, versionCode, channel, optional promoter_id,
	 * uniqueId when a context is set, and platform "0". Reports to the callback 0 for no upgrade,
	 * 1 forced, 2 optional, 3 for a bad HTTP status or nonzero rcode, 4 for a transport error, 5
	 * for unparsable or incomplete JSON and 7 when storage is unusable.
	 */
	private static void getUpdateInfoAsync(UpgradeCallback callback) {
		myCallback = callback;
		RequestParams params = new RequestParams();
		String strTargetUrl = "";
		List<NameValuePair> strParams = new ArrayList<NameValuePair>(1);
		strParams.add(new BasicNameValuePair("gameid", m_appID));
		strParams.add(new BasicNameValuePair("versionName", m_versionName));
		strParams.add(new BasicNameValuePair("versionCode", m_versionCode.toString()));
		strParams.add(new BasicNameValuePair("channel", m_appChannelID));
		if (null != m_promoterID) {
			strParams.add(new BasicNameValuePair("promoter_id", m_promoterID));
		}
		String deviceId = "";
		if (null != appContext) {
			deviceId = CommonUtility.getDeviceId(appContext);
			strParams.add(new BasicNameValuePair("uniqueId", deviceId));
		}

		strParams.add(new BasicNameValuePair("platform", "0"));
		params.addBodyParameter(strParams);
		strTargetUrl = "https://upgrade-server.example/update/query";

		// Created once and then reused. stopUpdate sets it to null, so the next query builds a new
		// one.
		if (null == httpUtilGetUpgradeInfo) {
			httpUtilGetUpgradeInfo = new HttpUtils();
		}

		getLogger().debug("getUpdateInfoASync : url:[" + strTargetUrl + "]," + "gameid[" + m_appID + "]"
				+ ",versionName[" + m_versionName + "]" + ",versionCode[" + m_versionCode + "]" + ",channel["
				+ m_appChannelID + "]" + ",uniqueId[" + deviceId + "]");

		EventSubmit.getInstance().sendReport("12", "02", "00", "02");

		// The handle is kept so stopUpdateV1 and stopUpdateV2 can cancel a query that is still
		// pending.
		anyscHttpHandler = httpUtilGetUpgradeInfo.send(HttpRequest.HttpMethod.POST, strTargetUrl, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						EventSubmit.getInstance().sendReport("12", "99", "02", "01",
								"HttpException:" + error.getExceptionCode());
						getLogger().error("getUpdateInfoASync : return 4:[HttpException Msg:" + error.getExceptionCode()
								+ "," + msg + "]");
						myCallback.onUpgradeInfoResult(4, "Http Error:[HttpException Msg:" + error.getExceptionCode()
								+ "," + msg + "]");

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							if (responseInfo.statusCode == 200) {
								String responseContent = responseInfo.result;
								getLogger().debug("Response:" + responseContent);
								JSONObject jsonObject = new JSONObject(responseContent);
								updateData.setRetCode(jsonObject.getInt("rcode"));
								updateData.setRetDesc(jsonObject.getString("rdesc"));
								EventSubmit.getInstance().setStrHttpResCode(updateData.getRetCode().toString());
								// Only rcode 0 carries a "data" object. Any other rcode reports 3
								// with that code in the message.
								if (updateData.getRetCode() == 0) {
									JSONObject json = jsonObject.getJSONObject("data");
									updateData.setNeedUpdate(json.getInt("needUpdate"));
									updateData.setForceUpdate(json.getInt("isForce"));
									updateData.setLastVersion(json.getString("latestVersion"));
									updateData.setDownloadUrl(json.getString("downloadUrl"));
									updateData.setMd5String(json.getString("md5"));
									EventSubmit.getInstance().setAPKTargetVersion(updateData.getLastVersion());

									// needUpdate 0 ends the flow with size 0 recorded and no
									// storage check.
									if (updateData.getNeedUpdate() == 0) {
										EventSubmit.getInstance().sendReport("12", "02", "00", "03");
										updateData.setFileSize(0L);
										getLogger().debug("getUpdateInfoASync : return 0:[No Update]");
										myCallback.onUpgradeInfoResult(0, "No Upgrade");
									} else {
										EventSubmit.getInstance().sendReport("12", "02", "00", "04");
										updateData.setFileSize(json.getInt("size"));

										boolean bSDExits = CommonUtility.getSdcardWriteAuthority(appContext);
										long nAvailableSize = CommonUtility.getSDCardInfo();
										// The storage check runs only when an update is offered,
										// so code 7 takes precedence over 1 and 2.
										if (nAvailableSize <= 0 || (!bSDExits)) {
											myCallback.onUpgradeInfoResult(7, "SDCard Not Available");
										} else {
											// isForce 0 means optional (code 2); any other value
											// means forced (code 1).
											if (updateData.getForceUpdate() == 0) {
												getLogger()
														.debug("getUpdateInfoASync : return 2:[Not Force Update]");
												getLogger().debug("Not Force Update: download url:["
														+ updateData.getDownloadUrl() + "]");
												myCallback.onUpgradeInfoResult(2, "Optional Upgrade ");
											} else {
												getLogger().debug("getUpdateInfoASync : return 1:[Force Update]");
												getLogger().debug("Force Update: download url:["
														+ updateData.getDownloadUrl() + "]");
												myCallback.onUpgradeInfoResult(1, "Forced Upgrade");
											}
										}
									}
								} else {
									EventSubmit.getInstance().sendReport("12", "99", "02", "03");
									getLogger().error("getUpdateInfoASync : return 3:[Upgrade Interface return:"
											+ updateData.getRetCode() + "]");
									myCallback.onUpgradeInfoResult(3,
											"JSON Result code Error:[" + updateData.getRetCode() + "]");
								}
							} else {
								EventSubmit.getInstance().sendReport("12", "99", "02", "01",
										"HttpStatusCodeError:" + responseInfo.statusCode);
								getLogger().error(
										"getUpdateInfoASync : return 3:[Http Status Code:" + responseInfo.statusCode + "]");
								myCallback.onUpgradeInfoResult(3, "Http Status code Error:[" + responseInfo.statusCode + "]");
							}
						} catch (JSONException ex) {
							EventSubmit.getInstance().sendReport("12", "99", "02", "01");
							getLogger().error("getUpdateInfoASync : return 5:[Error Msg:" + ex.getMessage() + "]");
							myCallback.onUpgradeInfoResult(5, "Async JSON Format Error:[" + responseInfo.result + "]");
						} // try-catch语句
					}// onSuccess语句

				});

	}

	/**
	 * Same request and result codes as the one-argument overload. configTimeout is applied to the
	 * shared query HttpUtils and stays in effect for later sends through it until stopUpdate drops
	 * that object. The forced-upgrade message also carries the package size.
	 */
	private static void getUpdateInfoAsync(UpgradeCallback callback, int timeouts) {
		myCallback = callback;
		RequestParams params = new RequestParams();
		String strTargetUrl = "";
		List<NameValuePair> strParams = new ArrayList<NameValuePair>(1);
		strParams.add(new BasicNameValuePair("gameid", m_appID));
		strParams.add(new BasicNameValuePair("versionName", m_versionName));
		strParams.add(new BasicNameValuePair("versionCode", m_versionCode.toString()));
		strParams.add(new BasicNameValuePair("channel", m_appChannelID));
		if (null != m_promoterID) {
			strParams.add(new BasicNameValuePair("promoter_id", m_promoterID));
		}
		String deviceId = "";
		if (null != appContext) {
			deviceId = CommonUtility.getDeviceId(appContext);
			strParams.add(new BasicNameValuePair("uniqueId", deviceId));
		}

		strParams.add(new BasicNameValuePair("platform", "0"));
		params.addBodyParameter(strParams);
		strTargetUrl = "https://upgrade-server.example/update/query";

		if (null == httpUtilGetUpgradeInfo) {
			httpUtilGetUpgradeInfo = new HttpUtils();
		}
		httpUtilGetUpgradeInfo.configTimeout(timeouts);

		getLogger().debug("getUpdateInfoASync : url:[" + strTargetUrl + "]," + "gameid[" + m_appID + "]"
				+ ",versionName[" + m_versionName + "]" + ",versionCode[" + m_versionCode + "]" + ",channel["
				+ m_appChannelID + "]" + ",uniqueId[" + deviceId + "]");

		EventSubmit.getInstance().sendReport("12", "02", "00", "02");

		anyscHttpHandler = httpUtilGetUpgradeInfo.send(HttpRequest.HttpMethod.POST, strTargetUrl, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						EventSubmit.getInstance().sendReport("12", "99", "02", "01",
								"HttpException:" + error.getExceptionCode());
						getLogger().error("getUpdateInfoASync : return 4:[HttpException Msg:" + error.getExceptionCode()
								+ "," + msg + "]");
						myCallback.onUpgradeInfoResult(4, "Http Error:[HttpException Msg:" + error.getExceptionCode()
								+ "," + msg + "]");

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							if (responseInfo.statusCode == 200) {
								String responseContent = responseInfo.result;
								getLogger().debug("Response:" + responseContent);
								JSONObject jsonObject = new JSONObject(responseContent);
								updateData.setRetCode(jsonObject.getInt("rcode"));
								updateData.setRetDesc(jsonObject.getString("rdesc"));
								EventSubmit.getInstance().setStrHttpResCode(updateData.getRetCode().toString());
								if (updateData.getRetCode() == 0) {
									JSONObject json = jsonObject.getJSONObject("data");
									updateData.setNeedUpdate(json.getInt("needUpdate"));
									updateData.setForceUpdate(json.getInt("isForce"));
									updateData.setLastVersion(json.getString("latestVersion"));
									updateData.setDownloadUrl(json.getString("downloadUrl"));
									updateData.setMd5String(json.getString("md5"));
									EventSubmit.getInstance().setAPKTargetVersion(updateData.getLastVersion());

									if (updateData.getNeedUpdate() == 0) {
										EventSubmit.getInstance().sendReport("12", "02", "00", "03");
										updateData.setFileSize(0L);
										getLogger().debug("getUpdateInfoASync : return 0:[No Update]");
										myCallback.onUpgradeInfoResult(0, "No Upgrade");
									} else {
										EventSubmit.getInstance().sendReport("12", "02", "00", "04");
										updateData.setFileSize(json.getInt("size"));

										boolean bSDExits = CommonUtility.getSdcardWriteAuthority(appContext);
										long nAvailableSize = CommonUtility.getSDCardInfo();
										if (nAvailableSize <= 0 || (!bSDExits)) {
											myCallback.onUpgradeInfoResult(7, "SDCard Not Available");
										} else {
											if (updateData.getForceUpdate() == 0) {
												getLogger()
														.debug("getUpdateInfoASync : return 2:[Not Force Update]");
												getLogger().debug("Not Force Update: download url:["
														+ updateData.getDownloadUrl() + "]");
												myCallback.onUpgradeInfoResult(2, "Optional Upgrade ");
											} else {
												getLogger().debug("getUpdateInfoASync : return 1:[Force Update]");
												getLogger().debug("Force Update: download url:["
														+ updateData.getDownloadUrl() + "]");
												myCallback.onUpgradeInfoResult(1,
														"Forced Upgrade" + json.getInt("size"));
											}
										}
									}
								} else {
									EventSubmit.getInstance().sendReport("12", "99", "02", "03");
									getLogger().error("getUpdateInfoASync : return 3:[Upgrade Interface return:"
											+ updateData.getRetCode() + "]");
									myCallback.onUpgradeInfoResult(3,
											"JSON Result code Error:[" + updateData.getRetCode() + "]");
								}
							} else {
								EventSubmit.getInstance().sendReport("12", "99", "02", "01",
										"HttpStatusCodeError:" + responseInfo.statusCode);
								getLogger().error(
										"getUpdateInfoASync : return 3:[Http Status Code:" + responseInfo.statusCode + "]");
								myCallback.onUpgradeInfoResult(3, "Http Status code Error:[" + responseInfo.statusCode + "]");
							}
						} catch (JSONException ex) {
							EventSubmit.getInstance().sendReport("12", "99", "02", "01");
							getLogger().error("getUpdateInfoASync : return 5:[Error Msg:" + ex.getMessage() + "]");
							myCallback.onUpgradeInfoResult(5, "Async JSON Format Error:[" + responseInfo.result + "]");
						} // try-catch语句
					}// onSuccess语句

				});
	}

	/**
	 * Mode-2 asynchronous fetch of the version-control document from m_verCtrlUrlUse.
	 * parseVerCtrl's codes (1, 0, -5, -6, -7) are passed on, with -2 for a non-2xx status, -3 for
	 * a transport failure and -4 when the body cannot be read or parsed. The timeout is divided by
	 * the URL count and clamped to 1000–3000 ms: 3000 over 4 URLs gives 750, raised to 1000.
	 */
	private static void getUpdateInfoAsync(int timeouts, UpgradeCallback callback) {
		// 通过OkHttp获取版本控制信息实现检测更新
		int nSingleTimeOut = timeouts;
		int nSize = m_listVerCtrlUrls.size();
		if (nSize > 0) {
			nSingleTimeOut = timeouts / nSize;
		}
		if (nSingleTimeOut < 1000) {
			nSingleTimeOut = 1000;
		}
		if (nSingleTimeOut > 3000) {
			nSingleTimeOut = 3000;
		}
		myCallback = callback;
		
		// Posting through a main-looper Handler makes every result callback run on the main
		// thread, whichever OkHttp thread received the response.
		final Handler okHttpHandler = new Handler(Looper.getMainLooper());
		// Captured now so that later writes to m_verCtrlUrlUse cannot change which URL this
		// request and its error reports use.
		final String strUrl = m_verCtrlUrlUse;

		OkHttpClient client = getClientInstance().newBuilder()
				.connectTimeout(nSingleTimeOut, TimeUnit.MILLISECONDS)
				.readTimeout(nSingleTimeOut, TimeUnit.MILLISECONDS)
				.writeTimeout(nSingleTimeOut, TimeUnit.MILLISECONDS)
				.build();

		Request request = new Request.Builder().url(strUrl).get().build();

		EventSubmit.getInstance().sendReport("12", "02", "00", "02");

		getLogger().debug("getUpdateInfoAsync, url: " + strUrl);

		client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, final IOException e) {
				EventSubmit.getInstance().setServerIP(strUrl);
				EventSubmit.getInstance().sendReport("12", "99", "02", "02", "IOException:" + e.getMessage());
				getLogger().error("getUpdateInfoAsync onFailure: " + e.getMessage());
				okHttpHandler.post(new Runnable() {
					@Override
					public void run() {
						myCallback.onUpgradeInfoResult(-3, "getUpdateInfoAsync onFailure: " + e.getMessage());
					}
				});
			}

			public void onResponse(Call call, Response response) {
				final int nCode = response.code();
				if (response.isSuccessful()) {
					try {
						JSONObject json_obj = new JSONObject(response.body().string());
						// Runs on the OkHttp thread and may block there while CheckDownloadUrl
						// waits for its HEAD request.
						final int nRet = parseVerCtrl(json_obj);
						okHttpHandler.post(new Runnable() {
							@Override
							public void run() {
								switch (nRet) {
								case 1:
									myCallback.onUpgradeInfoResult(1, "Need Upgrade , download URL is : " + m_downloadUrl);
									break;
								case 0:
									myCallback.onUpgradeInfoResult(0, "No Upgrade");
									break;
								case -5:
									myCallback.onUpgradeInfoResult(-5, "VER_CTRL Content Mistake");
									break;
								case -6:
									myCallback.onUpgradeInfoResult(-6, "VER_CTRL JSONException");
									break;
								case -7:
									myCallback.onUpgradeInfoResult(-7, "SDCard Can't Use");
									break;
								default:
									break;
								}
							}
						});
					} catch (final JSONException e) {
						EventSubmit.getInstance().sendReport("12", "99", "02", "01", "getUpdateInfoAsync JSONException");
						getLogger().error("getUpdateInfoAsync JSONException: " + e.getMessage());
						okHttpHandler.post(new Runnable() {
							@Override
							public void run() {
								myCallback.onUpgradeInfoResult(-4, "response body JSONException: " + e.getMessage());
							}
						});
					} catch (final IOException e) {
						EventSubmit.getInstance().sendReport("12", "99", "02", "01", "getUpdateInfoAsync response body IOException");
						getLogger().error("getUpdateInfoAsync response body IOException: " + e.getMessage());
						okHttpHandler.post(new Runnable() {
							@Override
							public void run() {
								myCallback.onUpgradeInfoResult(-4, "response body IOException: " + e.getMessage());
							}
						});
					}
				} else {
					// The body is not read on this path, so the response is closed here to release
					// the connection.
					response.close();
					EventSubmit.getInstance().setServerIP(strUrl);
					EventSubmit.getInstance().setStrHttpResCode(String.valueOf(nCode));
					EventSubmit.getInstance().sendReport("12", "99", "02", "03");
					getLogger().error("getUpdateInfoAsync response bad code: " + nCode);
					okHttpHandler.post(new Runnable() {
						@Override
						public void run() {
							myCallback.onUpgradeInfoResult(-2, "getUpdateInfoAsync response bad code: " + nCode);
						}
					});
				}
			}
		});
	}
	
	/**
	 * Same flow and result codes as the two-argument overload; the per-request timeout is computed
	 * from timeouts alone.
	 */
	private static void getUpdateInfoAsync(int timeouts, UpgradeCallback callback, int infotimeout) {
		// 通过OkHttp获取版本控制信息实现检测更新
		int nSingleTimeOut = timeouts;
		int nSize = m_listVerCtrlUrls.size();
		if (nSize > 0) {
			nSingleTimeOut = timeouts / nSize;
		}
		if (nSingleTimeOut < 1000) {
			nSingleTimeOut = 1000;
		}
		if (nSingleTimeOut > 3000) {
			nSingleTimeOut = 3000;
		}
		myCallback = callback;
		
		final Handler okHttpHandler = new Handler(Looper.getMainLooper());
		final String strUrl = m_verCtrlUrlUse;

		OkHttpClient client = getClientInstance().newBuilder()
				.connectTimeout(nSingleTimeOut, TimeUnit.MILLISECONDS)
				.readTimeout(nSingleTimeOut, TimeUnit.MILLISECONDS)
				.writeTimeout(nSingleTimeOut, TimeUnit.MILLISECONDS)
				.build();

		Request request = new Request.Builder().url(strUrl).get().build();

		EventSubmit.getInstance().sendReport("12", "02", "00", "02");

		getLogger().debug("getUpdateInfoAsync, url: " + strUrl);

		client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, final IOException e) {
				EventSubmit.getInstance().setServerIP(strUrl);
				EventSubmit.getInstance().sendReport("12", "99", "02", "02", "IOException:" + e.getMessage());
				getLogger().error("getUpdateInfoAsync onFailure: " + e.getMessage());
				okHttpHandler.post(new Runnable() {
					@Override
					public void run() {
						myCallback.onUpgradeInfoResult(-3, "getUpdateInfoAsync onFailure: " + e.getMessage());
					}
				});
			}

			public void onResponse(Call call, Response response) {
				final int nCode = response.code();
				if (response.isSuccessful()) {
					try {
						JSONObject json_obj = new JSONObject(response.body().string());
						final int nRet = parseVerCtrl(json_obj);
						okHttpHandler.post(new Runnable() {
							@Override
							public void run() {
								switch (nRet) {
								case 1:
									myCallback.onUpgradeInfoResult(1, "Need Upgrade  download URL is : " + m_downloadUrl);
									break;
								case 0:
									myCallback.onUpgradeInfoResult(0, "No Upgrade");
									break;
								case -5:
									myCallback.onUpgradeInfoResult(-5, "VER_CTRL Content Mistake");
									break;
								case -6:
									myCallback.onUpgradeInfoResult(-6, "VER_CTRL JSONException");
									break;
								case -7:
									myCallback.onUpgradeInfoResult(-7, "SDCard Can't Use");
									break;
								default:
									break;
								}
							}
						});
					} catch (final JSONException e) {
						EventSubmit.getInstance().sendReport("12", "99", "02", "01", "getUpdateInfoAsync JSONException");
						getLogger().error("getUpdateInfoAsync JSONException: " + e.getMessage());
						okHttpHandler.post(new Runnable() {
							@Override
							public void run() {
								myCallback.onUpgradeInfoResult(-4, "response body JSONException: " + e.getMessage());
							}
						});
					} catch (final IOException e) {
						EventSubmit.getInstance().sendReport("12", "99", "02", "01", "getUpdateInfoAsync response body IOException");
						getLogger().error("getUpdateInfoAsync response body IOException: " + e.getMessage());
						okHttpHandler.post(new Runnable() {
							@Override
							public void run() {
								myCallback.onUpgradeInfoResult(-4, "response body IOException: " + e.getMessage());
							}
						});
					}
				} else {
					response.close();
					EventSubmit.getInstance().setServerIP(strUrl);
					EventSubmit.getInstance().setStrHttpResCode(String.valueOf(nCode));
					EventSubmit.getInstance().sendReport("12", "99", "02", "03");
					getLogger().error("getUpdateInfoAsync response bad code: " + nCode);
					okHttpHandler.post(new Runnable() {
						@Override
						public void run() {
							myCallback.onUpgradeInfoResult(-2, "getUpdateInfoAsync response bad code: " + nCode);
						}
					});
				}
			}
		});
	}

	/**
	 * Blocking mode-1 query using the Apache client. The timeout is clamped: 0 or less becomes
	 * 2000 ms and anything above 10000 becomes 10000; the result is applied to both socket and
	 * connect. Returns 0, 1, 2, 3, 4 or 5 with the same meanings as the asynchronous query; the
	 * caller adds 7.
	 */
	private static int getUpdateInfoSync(int timeouts) {
		int timeout = timeouts;
		if (timeout <= 0) {
			timeout = 2000;
		}
		if (timeout > 10000) {
			timeout = 10000;
		}
		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter("http.socket.timeout", timeout);
		httpClient.getParams().setParameter("http.connection.timeout", timeout);
		httpClient.getParams().setParameter("http.connection-manager.timeout", 0L);
		String target = "https://upgrade-server.example/update/query";
		HttpPost httpPost = new HttpPost(target);
		try {
			List<NameValuePair> strParams = new ArrayList<NameValuePair>(1);
			strParams.add(new BasicNameValuePair("gameid", m_appID.toString()));
			strParams.add(new BasicNameValuePair("versionName", m_versionName));
			strParams.add(new BasicNameValuePair("versionCode", m_versionCode.toString()));
			strParams.add(new BasicNameValuePair("channel", m_appChannelID));
			if (null != m_promoterID) {
				strParams.add(new BasicNameValuePair("promoter_id", m_promoterID));
			}

			if (null != appContext) {
				String uniqueID = CommonUtility.getDeviceId(appContext);
				strParams.add(new BasicNameValuePair("uniqueId", uniqueID));
			}

			strParams.add(new BasicNameValuePair("platform", "0"));
			httpPost.setEntity(new UrlEncodedFormEntity(strParams));
			EventSubmit.getInstance().sendReport("12", "02", "00", "02");
			HttpResponse response = httpClient.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == 200) {
				String content = EntityUtils.toString(response.getEntity());
				getLogger().debug("Response:" + content);
				JSONObject jsonObject = new JSONObject(content);

				updateData.setRetCode(jsonObject.getInt("rcode"));
				updateData.setRetDesc(jsonObject.getString("rdesc"));
				EventSubmit.getInstance().setStrHttpResCode(updateData.getRetCode().toString());
				if (updateData.getRetCode() == 0) {
					JSONObject json = jsonObject.getJSONObject("data");
					updateData.setNeedUpdate(json.getInt("needUpdate"));

					updateData.setForceUpdate(json.getInt("isForce"));
					updateData.setLastVersion(json.getString("latestVersion"));
					updateData.setDownloadUrl(json.getString("downloadUrl"));
					updateData.setMd5String(json.getString("md5"));
					EventSubmit.getInstance().setAPKTargetVersion(updateData.getLastVersion());

					if (updateData.getNeedUpdate() == 0) {
						EventSubmit.getInstance().sendReport("12", "02", "00", "03");
						updateData.setFileSize(0L);
						getLogger().debug("getUpdateInfoSync : return 0:[No Update]");
						return 0;
					}

					// The size is read only when an update is offered, after the no-update return.
					updateData.setFileSize(json.getInt("size"));

					EventSubmit.getInstance().sendReport("12", "02", "00", "04");

					if (updateData.getForceUpdate() == 0) {
						getLogger().debug("getUpdateInfoSync : return 2:[Not Force Update]");
						getLogger().debug("Not Force Update: download url:[" + updateData.getDownloadUrl() + "]");
						return 2;
					} else {
						getLogger().debug("getUpdateInfoSync : return 1:[Force Update]");
						getLogger().debug("Force Update: download url:[" + updateData.getDownloadUrl() + "]");
						return 1;
					}
				} else {
					EventSubmit.getInstance().sendReport("12", "99", "02", "03");
					getLogger().error(
							"getUpdateInfoSync : return 3:[Upgrade Interface return:" + updateData.getRetCode() + "]");
					return 3;
				}
			} else {
				EventSubmit.getInstance().sendReport("12", "99", "02", "01",
						"HttpStatusCodeError:" + response.getStatusLine().getStatusCode());
				getLogger().error("getUpdateInfoSync : return 3:[Http Status Code:" + response.getStatusLine().getStatusCode() + "]");
				return 3;
			}
		} catch (IOException e) {
			EventSubmit.getInstance().sendReport("12", "99", "02", "01", "IOException:" + e.getMessage());
			getLogger().error("getUpdateInfoSync : return 4:[Error Msg:" + e.getMessage() + "]");
			return 4;
		} catch (JSONException e) {
			EventSubmit.getInstance().sendReport("12", "99", "02", "01", "JSONException:" + e.getMessage());
			getLogger().error("getUpdateInfoSync : return 5:[Error Msg:" + e.getMessage() + "]");
			return 5;
		} finally {
			// Each call builds its own client, so shutting it down in finally releases its
			// connections on every return path.
			httpClient.getConnectionManager().shutdown();
		}

	}

	// 同步获取版本控制信息
	private static int getVerCtrlInfo(int timeouts) {
		int nSingleTimeOut = timeouts;
		int nSize = m_listVerCtrlUrls.size();
		if (nSize > 0) {
			nSingleTimeOut = timeouts / nSize;
		}
		if (nSingleTimeOut < 1000) {
			nSingleTimeOut = 1000;
		}
		if (nSingleTimeOut > 3000) {
			nSingleTimeOut = 3000;
		}
		final String strUrl = m_verCtrlUrlUse;
		try {
			OkHttpClient client = getClientInstance().newBuilder()
					.connectTimeout(nSingleTimeOut, TimeUnit.MILLISECONDS)
					.readTimeout(nSingleTimeOut, TimeUnit.MILLISECONDS)
					.writeTimeout(nSingleTimeOut, TimeUnit.MILLISECONDS)
					.build();

			Request request = new Request.Builder().url(strUrl).get().build();

			EventSubmit.getInstance().sendReport("12", "02", "00", "02");

			getLogger().debug("getUpdateInfoSync, url: " + strUrl);

			Response response = client.newCall(request).execute();
			int nCode = response.code();
			if (response.isSuccessful()) {
				return parseVerCtrl(new JSONObject(response.body().string()));
			}
			response.close();
			EventSubmit.getInstance().setServerIP(strUrl);
			EventSubmit.getInstance().setStrHttpResCode(String.valueOf(nCode));
			EventSubmit.getInstance().sendReport("12", "99", "02", "03");
			getLogger().error("getUpdateInfoSync response bad code: " + nCode);
			return -2;
		} catch (IOException e) {
			EventSubmit.getInstance().setServerIP(strUrl);
			EventSubmit.getInstance().sendReport("12", "99", "02", "02", "IOException:" + e.getMessage());
			getLogger().error("getUpdateInfoSync IOException: " + e.getMessage());
			return -3;
		} catch (JSONException e) {
			EventSubmit.getInstance().sendReport("12", "99", "02", "01", "getUpdateInfoSync JSONException");
			getLogger().error("getUpdateInfoSync JSONException: " + e.getMessage());
			return -4;
		}
	}

	/**
	 * Copies each element as a string. An element that getString rejects is skipped after printing
	 * its stack trace, so the list can come out shorter than the array.
	 */
	private static List<String> jsonArrToList(JSONArray jArr){
	    List<String> list = new ArrayList<String>();
	    for (int i = 0; i < jArr.length(); i++) {
	        try {
				list.add(jArr.getString(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    }

	    return list;
	}
	
	/**
	 * Final mode-2 package URL: the primary or backup base URL joined with the package path by
	 * CheckDownloadUrl.
	 */
	private static String m_downloadUrl = null;
	/**
	 * Base URLs taken from the versions entry that matches the channel; the backup is used when
	 * the primary does not answer.
	 */
	private static String m_pacBaseUrl = null;
	private static String m_pacBaseUrlBak = null;
	
	/**
	 * Returns -1 when no primary base URL was parsed. Otherwise it joins base and path, sends a
	 * HEAD with 1 s timeouts, and switches to the backup base on a failure or non-2xx answer. For
	 * example, base "A/" and path "p.apk" give "A/p.apk", and a 404 changes it to the backup base
	 * plus "p.apk". The backup is not checked. Returns 0 once a URL is chosen.
	 */
	private static int CheckDownloadUrl(final String strPakUrl) {
		if (null == m_pacBaseUrl || m_pacBaseUrl.length() == 0) {
			getLogger().error("failed to get m_pacBaseUrl !");
			return -1;
		}
		m_downloadUrl = m_pacBaseUrl + strPakUrl;

		OkHttpClient client = getClientInstance().newBuilder()
				.connectTimeout(1000, TimeUnit.MILLISECONDS)
				.readTimeout(1000, TimeUnit.MILLISECONDS)
				.writeTimeout(1000, TimeUnit.MILLISECONDS)
				.build();
		
		Request request = new Request.Builder().url(m_downloadUrl).head().build();
		
		final CountDownLatch answered = new CountDownLatch(1);
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				m_downloadUrl = m_pacBaseUrlBak + strPakUrl;
				answered.countDown();
			}

			@Override
			public void onResponse(Call call, Response response) {
				if (!response.isSuccessful()) {
					m_downloadUrl = m_pacBaseUrlBak + strPakUrl;
				}
				answered.countDown();
			}
		});
		
		try {
			// Waits without a limit; the 1 s OkHttp timeouts are what end a call that gets no
			// answer.
			answered.await();
		} catch (InterruptedException e) {
			getLogger().error("CheckDownloadUrl Exception:[" + e.getMessage() + "]");
		}
		
		return 0;
	}
	
	/**
	 * First finds the versions entry for the channel and the area that contains m_areaID, and sets
	 * the target version from the test/open choice or a from→to mapping. Then finds the packages
	 * entry for the same channel and the pack_info entry for that version, which supplies URL,
	 * size and MD5. Returns -5 for an unmatched area or version, 0 when the channel is absent, -6
	 * on JSON errors, and otherwise 1 or -7 when an upgrade is needed, else 0.
	 */
	private static int parseVerCtrl(JSONObject json_obj) {
		try {
			JSONArray jsonArr_versions = json_obj.getJSONArray("versions");
			JSONArray jsonArr_packages = json_obj.getJSONArray("packages");
			JSONObject jo_version;
			String channelID;
			boolean bFindChannelID = false;

			for(int i = 0; i < jsonArr_versions.length(); i++) {
				jo_version = jsonArr_versions.getJSONObject(i);
				channelID = jo_version.getString("channel_id");
				// 找到配置文件中匹配的channel
				if(channelID.equals(m_appChannelID)){
					bFindChannelID = true;
					m_pacBaseUrl = jo_version.getString("base_url");
					m_pacBaseUrlBak = jo_version.getString("backup_base_url");
					JSONArray jsonArr_areas = jo_version.getJSONArray("areas");
					JSONObject jo_area;
					Object obj_area_ids;
					// Reset here so that from now on the flag records whether an area matched.
					bFindChannelID = false;
					for(int j = 0; j < jsonArr_areas.length(); j++) {
						jo_area = jsonArr_areas.getJSONObject(j);
						// A missing "ids" key throws JSONException, which makes the whole parse
						// return -6.
						obj_area_ids = jo_area.get("ids");
	
						// 兼容from_versions和to_versions "自定义升级到某版本"
						if (jo_area.isNull("from_versions") || jo_area.isNull("to_versions")) {
							getLogger().debug("fromversion and toversion is not set");
							// A single id is compared as text, so ids 3 matches areaId "3".
							if ((obj_area_ids instanceof Integer) || (obj_area_ids instanceof String)) {
								if (obj_area_ids.toString().equals(m_areaID)) {
									m_openVersionName = jo_area.getString("open_version");
									m_testVersionName = jo_area.getString("test_version");
									m_mustVersionName = getMustVersion();
									EventSubmit.getInstance().setAPKTargetVersion(m_mustVersionName);
									bFindChannelID = true;
									break;
								}
							} else if (obj_area_ids instanceof JSONArray) {
								// An array of ids matches when it contains m_areaID.
								List<String> listAreas = jsonArrToList((JSONArray) obj_area_ids);
								if (listAreas.contains(m_areaID)) {
									m_openVersionName = jo_area.getString("open_version");
									m_testVersionName = jo_area.getString("test_version");
									m_mustVersionName = getMustVersion();
									EventSubmit.getInstance().setAPKTargetVersion(m_mustVersionName);
									bFindChannelID = true;
									break;
								}
							}
						} else {
							Object strFromVersions = jo_area.get("from_versions");
							Object strToVersions = jo_area.get("to_versions");
							if ((obj_area_ids instanceof Integer) || (obj_area_ids instanceof String)) {
								if (obj_area_ids.toString().equals(m_areaID)) {
									if (((strFromVersions instanceof Integer) || (strFromVersions instanceof String))
											&& ((strToVersions instanceof Integer) || (strToVersions instanceof String))) {
										String strFromVersion = strFromVersions.toString();
										String strToVersion = strToVersions.toString();
										// The mapping applies only when from equals the installed
										// versionName exactly as text, so "1.0" does not match
										// "1.0.0". Example: installed "1.0.3", from "1.0.3", to
										// "1.1.0" gives target "1.1.0".
										if (strFromVersion.equals(m_versionName)) {
											m_mustVersionName = strToVersion;
										} else {
											getLogger().debug("Specified version update is did not work");
											m_openVersionName = jo_area.getString("open_version");
											m_testVersionName = jo_area.getString("test_version");
											m_mustVersionName = getMustVersion();
										}
									} else if ((strFromVersions instanceof JSONArray) && (strToVersions instanceof JSONArray)) {
										getLogger().debug("fromversion and toversion is array");
										List<String> strFromVersionList = jsonArrToList((JSONArray) strFromVersions);
										List<String> strToVersionList = jsonArrToList((JSONArray) strToVersions);
										// Arrays need the same nonzero length and pair by index.
										// Example: from ["1.0","1.1"], to ["2.0","2.1"], installed
										// "1.1" gives target "2.1". When no entry matches, the
										// target from getMustVersion stays.
										if ((strFromVersionList.size() != 0) && (strToVersionList.size() != 0)
												&& (strFromVersionList.size() == strToVersionList.size())) {
											m_openVersionName = jo_area.getString("open_version");
											m_testVersionName = jo_area.getString("test_version");
											m_mustVersionName = getMustVersion();
											for (int k = 0; k < strFromVersionList.size(); k++) {
												String strTempFrom = strFromVersionList.get(k);
												String strTempTo = strToVersionList.get(k);
												if (strTempFrom.equals(m_versionName)) {
													getLogger().debug("strFromVersion :" + strTempFrom);
													m_mustVersionName = strTempTo;
													getLogger().debug("mustVersion :" + m_mustVersionName);
													break;
												}
											}
										} else {
											getLogger().debug("Specified version update is did not work");
											m_openVersionName = jo_area.getString("open_version");
											m_testVersionName = jo_area.getString("test_version");
											m_mustVersionName = getMustVersion();
										}
									} else {
										getLogger().debug("Specified version update is did not work");
										m_openVersionName = jo_area.getString("open_version");
										m_testVersionName = jo_area.getString("test_version");
										m_mustVersionName = getMustVersion();
									}
									EventSubmit.getInstance().setAPKTargetVersion(m_mustVersionName);
									bFindChannelID = true;
									break;
								}
							} else if (obj_area_ids instanceof JSONArray) {
								List<String> listAreas = jsonArrToList((JSONArray) obj_area_ids);
								if (listAreas.contains(m_areaID)) {
									if (((strFromVersions instanceof Integer) || (strFromVersions instanceof String))
											&& ((strToVersions instanceof Integer) || (strToVersions instanceof String))) {
										String strFromVersion = strFromVersions.toString();
										String strToVersion = strToVersions.toString();
										if (strFromVersion.equals(m_versionName)) {
											m_mustVersionName = strToVersion;
										} else {
											getLogger().debug("Specified version update is did not work");
											m_openVersionName = jo_area.getString("open_version");
											m_testVersionName = jo_area.getString("test_version");
											m_mustVersionName = getMustVersion();
										}
									} else if ((strFromVersions instanceof JSONArray) && (strToVersions instanceof JSONArray)) {
										getLogger().debug("fromversion and toversion is array");
										List<String> strFromVersionList = jsonArrToList((JSONArray) strFromVersions);
										List<String> strToVersionList = jsonArrToList((JSONArray) strToVersions);
										if ((strFromVersionList.size() != 0) && (strToVersionList.size() != 0)
												&& (strFromVersionList.size() == strToVersionList.size())) {
											m_openVersionName = jo_area.getString("open_version");
											m_testVersionName = jo_area.getString("test_version");
											m_mustVersionName = getMustVersion();
											for (int k = 0; k < strFromVersionList.size(); k++) {
												String strTempFrom = strFromVersionList.get(k);
												String strTempTo = strToVersionList.get(k);
												if (strTempFrom.equals(m_versionName)) {
													getLogger().debug("strFromVersion :" + strTempFrom);
													m_mustVersionName = strTempTo;
													getLogger().debug("mustVersion :" + m_mustVersionName);
													break;
												}
											}
										} else {
											getLogger().debug("Specified version update is did not work");
											m_openVersionName = jo_area.getString("open_version");
											m_testVersionName = jo_area.getString("test_version");
											m_mustVersionName = getMustVersion();
										}
									} else {
										getLogger().debug("Specified version update is did not work");
										m_openVersionName = jo_area.getString("open_version");
										m_testVersionName = jo_area.getString("test_version");
										m_mustVersionName = getMustVersion();
									}
									EventSubmit.getInstance().setAPKTargetVersion(m_mustVersionName);
									bFindChannelID = true;
									break;
								}
							}
						}
					}
					// An empty areas array is accepted without setting a target, so
					// m_mustVersionName keeps whatever value it held before this call.
					if (bFindChannelID == false && jsonArr_areas.length() > 0) {
						EventSubmit.getInstance().sendReport("12", "99", "02", "01", "parseVerCtrl failed: not found areaID");
						getLogger().error("parseVerCtrl failed: [not found areaID " + m_areaID + " in areas]");
						return -5;
					}
					// Stops at the first versions entry for the channel; later entries with the
					// same channel_id are ignored.
					break;
				} else if (i == jsonArr_versions.length() - 1){
					EventSubmit.getInstance().sendReport("12", "99", "02", "01", "parseVerCtrl failed: not found channelID in versions");
					getLogger().error("parseVerCtrl failed: [not found channelID " + m_appChannelID + " in versions]");
					return 0;
				} else {
					continue;
				}
			}

			// Second pass over packages; it uses the target version chosen above.
			for(int i = 0; i < jsonArr_packages.length(); i++) {
				JSONObject obj_package;
				obj_package = jsonArr_packages.getJSONObject(i);
				channelID = obj_package.getString("channel_id");
				// 找到配置文件中匹配的channel
				if(channelID.equals(m_appChannelID)){
					JSONArray jsonArr_packInfo = obj_package.getJSONArray("pack_info");
					JSONObject obj_info;
					bFindChannelID = false;
					for(int j = 0; j < jsonArr_packInfo.length(); j++) {
						obj_info = jsonArr_packInfo.getJSONObject(j);
						// Exact string match between version_name and the target version.
						if (obj_info.getString("version_name").equals(m_mustVersionName)) {
							m_pakUrl = obj_info.getString("install_package_url");
							// Blocks on the HEAD check and sets m_downloadUrl; -1 means no primary
							// base URL was found.
							if (CheckDownloadUrl(m_pakUrl) != 0) {
								getLogger().error("m_pacBaseUrl empty");
								return -5;
							}
							m_pakSize = obj_info.getLong("install_package_size");
							m_pakMd5 = obj_info.getString("install_package_md5");
							bFindChannelID = true;
							break;
						}
					}
					// An empty pack_info is accepted, leaving the URL, size and MD5 from any
					// earlier parse.
					if (bFindChannelID == true || jsonArr_packInfo.length() == 0) {
						break;
					} else {
						EventSubmit.getInstance().sendReport("12", "99", "02", "01", "parseVerCtrl failed: not found versionName");
						getLogger().error("parseVerCtrl failed: [not found versionName " + m_mustVersionName + " in pack_info]");
						return -5;
					}
				} else if (i == jsonArr_packages.length() - 1){
					EventSubmit.getInstance().sendReport("12", "99", "02", "01", "parseVerCtrl failed: not found channelID in packages");
					getLogger().error("parseVerCtrl failed: [not found channelID " + m_appChannelID + " in packages]");
					return 0;
				} else {
					continue;
				}
			}
		} catch (JSONException e) {
			EventSubmit.getInstance().sendReport("12", "99", "02", "01", "parseVerCtrl JSONException");
			getLogger().error("parseVerCtrl JSONException: " + e);
			return -6;
		}
		getLogger().debug(
				"parseVerCtrl : m_mustVersionName=[" + m_mustVersionName + "]\r\nm_pakUrl=[" + m_pakUrl
						+ "]\r\nm_pakSize=[" + m_pakSize + "]\r\nm_pakMd5=[" + m_pakMd5 + "]\r\nm_areaID=[" + m_areaID
						+ "]\r\n");
		
		// Offers an upgrade only when the installed version is lower than the target: "1.2.9"
		// against "1.3.0" gives 1 if storage is usable, otherwise -7. An equal or null target
		// gives 0.
		if (compareVersion(m_versionName, m_mustVersionName)) {
			boolean bSDExits = CommonUtility.getSdcardWriteAuthority(appContext);
			long nAvailableSize = CommonUtility.getSDCardInfo();
			if (nAvailableSize <= 0 || (!bSDExits)) {
				return -7;
			} else {
				EventSubmit.getInstance().sendReport("12", "02", "00", "04");
				return 1;
			}
		} else {
			EventSubmit.getInstance().sendReport("12", "02", "00", "03");
			return 0;
		}
	}
	
	/**
	 * The test version is chosen only when the flag file exists in the storage directory;
	 * otherwise the open version is used. The path is joined without a separator, like the APK
	 * paths, so the directory string must end with one.
	 */
	private static String getMustVersion() {
		String strFilePath = CommonUtility.getStoreageDir(appContext);
		File lockFile = new File(strFilePath + "sgbaseUpdateTest.flag");
		if (lockFile.isFile() && lockFile.exists()) {
			return m_testVersionName;
		} else {
			return m_openVersionName;
		}
	}
	

	/**
	 * 获取升级接口返回的信息
	 * @return UpgradeData
	 * @category getUpdateRet
	 * @see UpgradeData
	 */
	public static UpgradeData getUpdateRet() {
		// This is the same object each later mode-1 query overwrites, so held references see the
		// newer values.
		return updateData;
	}

	/**
	 * 设置主Activity
	 * @param currentActivity 当前Activity
	 * @category setMainActivity
	 */
	public static void setMainActivity(Activity currentActivity) {
		CommonUtility.setMainActivity(currentActivity);		
	}

	/**
	 * 获取升级应用的ID
	 * @return 应用的ID
	 */
	public static String getAppID(){
		// Stays null until an init or SetGameId sets it; a missing metadata key yields "0".
		return m_appID;
	}

	/**
	 * 获取应用的渠道号
	 * @return 渠道号
	 */
	public static String getAppChannelID(){
		return m_appChannelID;
	}
	
	/**
	 * 获取应用的名字
	 * @return 应用的名字
	 */
	public static String getAppName(){
		return m_appName;
	}
	
	/**
	 * 获取应用的版本号
	 * @return 应用当前的版本号
	 */
	public static String getVersionName(){
		return m_versionName;
	}
	
	/**
	 * 获取应用的版本序号
	 * @return 应用当前的版本序号
	 */
	public static Integer getVersionCode(){
		return m_versionCode;
	}

	private static void exit(int code) {
	}

	/**
	 * Reads the stream to its end in 1024-byte chunks and keeps the whole body in memory. The
	 * input stream is left open for the caller to close.
	 */
	public static byte[] readInputStream(InputStream inStream) throws IOException {
		byte[] buffer = new byte[1024];
		int len = 0;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		while ((len = inStream.read(buffer)) != -1) {
			bos.write(buffer, 0, len);
		}
		bos.close();
		return bos.toByteArray();
	}

	/**
	 * 网络重连提示
	 * @param ctx
	 *            当前activity
	 * @param netStatus
	 *            网络状态，0为无网络
	 */
	private static void showNetworkDlg(Context ctx, int netStatus) {
		// netStatus为0时报网络不可用
		if (netStatus == 0) {
			new AlertDialog.Builder(ctx).setTitle("网络不可用").setMessage("请重新连接你的网络")
					.setCancelable(false).setNegativeButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
		}
	}

	/**
	 * 开始启动自动更新流程
	 * @param context
	 * @category startAutoUpdate
	 */
	public static void startAutoUpdate(Context context) {
		// Starts the mode-1 automatic flow, or shows the dialog when the network status is 0.
		appContext = context;
		int netState = CommonUtility.isNetworkAvailable(appContext);
		myNetworkStates = netState;

		if (netState == 0) {
			showNetworkDlg(appContext, netState);
		} else {
			AutoUpdateOp(appContext, netState);
		}

	}

	/**
	 * 
	 * 开始启动自动更新流程
	 * 
	 * @param context
	 * @param areaId
	 * @category startAutoUpdateWithAreaID
	 */
	public static void startAutoUpdate(Context context, String areaId) {
		// Starts the mode-2 automatic flow for the area. This overload stores the status in
		// m_networkStates rather than myNetworkStates.
		appContext = context;
		int netState = CommonUtility.isNetworkAvailable(appContext);
		m_networkStates = netState;

		if (netState == 0) {
			showNetworkDlg(appContext, netState);
		} else {
			AutoUpdateOp(appContext, areaId, netState);
		}

	}

	/**
	 * Creates both HttpUtils objects if they are missing, then runs the mode-1 init with an
	 * AutoUpgradeCallback built from the context, the singleton and the network status.
	 */
	private static void AutoUpdateOp(Context context, int state) {
		if (null == httpUtils) {
			httpUtils = new HttpUtils();
		}

		if (null == httpUtilGetUpgradeInfo) {
			httpUtilGetUpgradeInfo = new HttpUtils();
		}

		InitUpgradeAsync(context, new AutoUpgradeCallback(context, sm_update, state));
	}

	private static void AutoUpdateOp(Context context, int state, int timeout) {
		if (null == httpUtils) {
			httpUtils = new HttpUtils();
		}

		if (null == httpUtilGetUpgradeInfo) {
			httpUtilGetUpgradeInfo = new HttpUtils();
		}

		InitUpgradeAsync(context, new AutoUpgradeCallback(context, sm_update, state), timeout);
	}

	private static void AutoUpdateOp(Context context, int state, int timeout, String areaId) {
		if (null == httpUtils) {
			httpUtils = new HttpUtils();
		}

		if (null == httpUtilGetUpgradeInfo) {
			httpUtilGetUpgradeInfo = new HttpUtils();
		}

		// Uses a fixed 4000 ms URL-probe budget; timeout is passed through as the info timeout.
		InitUpgradeAsync(context, 4000, areaId, new AutoUpgradeCallback(context, sm_update,
				state), timeout);
	}

	private static void AutoUpdateOp(Context context, String areaId, int state) {
		if (null == httpUtils) {
			httpUtils = new HttpUtils();
		}

		if (null == httpUtilGetUpgradeInfo) {
			httpUtilGetUpgradeInfo = new HttpUtils();
		}

		// Uses a fixed 3000 ms budget for both the probe and the document fetch.
		InitUpgradeAsync(context, 3000, areaId, new AutoUpgradeCallback(context, sm_update, state));
	}

	/**
	 * 开始下载新版本apk
	 * @category startDownload
	 */
	public static void startDownload() {
		// Does nothing until an init has set the mode.
		if (nUpdateModel == 1) {
			startDownloadV1();
		} else if (nUpdateModel == 2) {
			startDownloadV2();
		}
	}
	
	// GBase V2
	private static void startDownloadV2() {
		// Needs the URL parseVerCtrl chose and the file path set by startUpdateV2. Otherwise it
		// only logs an error. If a download is already active, it is cancelled, the calling thread
		// sleeps 3 s, and both HttpUtils and the handle are dropped before the restart.
		if (null != m_downloadUrl && m_downloadUrl.length() != 0) {
			if (null != httpHandler) {
				if (httpHandler != null) {
					httpHandler.cancel();
				}
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					getLogger().error("Restart Download wait");
				}

				httpUtils = null;
				httpHandler = null;
			}

			if (null == httpUtils) {
				httpUtils = new HttpUtils();
			}

			// The 5000 ms timeout applies to the new download connection.
			httpUtils.configTimeout(5000);

			final String targerUrl = m_downloadUrl;

			getLogger().debug("calling download file, url: " + targerUrl);

			// Progress, completion and the MD5 check for mode 2 are handled by
			// DownloadRequestCallBack.
			httpHandler = httpUtils.download(targerUrl, // 此处传入下载的URL
					m_apkFilePath, // 此处传入下载存放的完整文件路径

					true,// 如果目标文件存在，接着未完成的部分继续下载
					new DownloadRequestCallBack(targerUrl));

		}else{
			getLogger().error("failed to get m_downloadUrl !");
		}
	}

	// GBase V1
	private static void startDownloadV1() {
		// Mode-1 download from the URL the query returned. Like mode 2, it cancels an active
		// download and waits 3 s before restarting into m_apkFilePath.
		if (null != httpHandler) {

			if (httpHandler != null) {
				httpHandler.cancel();
			}
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				getLogger().error("Restart Download wait");
			}

			httpUtils = null;
			httpHandler = null;
		}

		if (null == httpUtils) {
			httpUtils = new HttpUtils();
		}

		httpUtils.configTimeout(5000);

		final String targerUrl = updateData.getDownloadUrl();
		getLogger().debug("calling download file, url: " + targerUrl);

		httpHandler = httpUtils.download(targerUrl, // 此处传入下载的URL
				m_apkFilePath, // 此处传入下载存放的完整文件路径

				true,// 如果目标文件存在，接着未完成的部分继续下载
				new RequestCallBack<File>() {
					@Override
					public void onStart() {
						EventSubmit.getInstance().sendReport("12", "02", "00", "05");
						downloadFlag = true;
						myCallback.onDownloadStart();
					}

					@Override
					public void onLoading(long total, long current, boolean isUploading) {
						// Reports the downloaded bytes against the size from the query, not
						// against the total the transfer reports.
						updateData.setDownloadSize(current);
						myCallback.onDownloadChange((int) updateData.getDownloadSize(),
								(int) updateData.getFileSize());
						getLogger().debug("downloadsize[" + current + "],totalsize[" + total + "]");
					}

					public void onStopped() {
						totalBytes = CommonUtility.getFileLen(m_apkFilePath);
						EventSubmit.getInstance().setDownloadBytes(totalBytes);
						EventSubmit.getInstance().sendReport("12", "02", "00", "06");
						downloadFlag = false;
						myCallback.onDownloadCancel();
					}

					@Override
					public void onSuccess(ResponseInfo<File> responseInfo) {
						totalBytes = CommonUtility.getFileLen(m_apkFilePath);
						EventSubmit.getInstance().setDownloadBytes(totalBytes);
						EventSubmit.getInstance().sendReport("12", "02", "00", "07");
						downloadFlag = false;
						myCallback.onDownloadFinish(true, "download succeed");
						// After a download from a state of 0 or 1 the MD5 check and install
						// follow. A state of 2 never reaches this point because startUpdateV1
						// installs without downloading.
						if ((resumeFile == 1) || (resumeFile == 0))
							checkAndInstall(false);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						EventSubmit.getInstance().sendReport("12", "99", "02", "04", "Error[" + error.getMessage() + "]");
						downloadFlag = false;
						myCallback.onDownloadFinish(false,
								"download error ,Error[" + error.getMessage() + "],Msg[" + msg + "]");
					}
				});
	}

	/**
	 * 停止更新动作，清理资源
	 * @category stopUpdate
	 */
	public static void stopUpdate() {
		// Does nothing until an init has set the mode.
		if (nUpdateModel == 1) {
			stopUpdateV1();
		} else if (nUpdateModel == 2) {
			stopUpdateV2();
		}
	}
	
	// GBase V1
	private static void stopUpdateV1() {
		// Reports the bytes on disk, cancels the download and any pending query, and drops both
		// HttpUtils objects so the next call builds new ones.
		downloadFlag = false;
		if (null != m_apkFilePath && m_apkFilePath.length() > 0) {
			totalBytes = CommonUtility.getFileLen(m_apkFilePath);
			EventSubmit.getInstance().setDownloadBytes(totalBytes);
			EventSubmit.getInstance().sendReport("12", "02", "00", "06");
		}

		if (null != httpHandler) {
			httpHandler.cancel();
		}

		if (null != anyscHttpHandler) {
			anyscHttpHandler.cancel();
		}

		if (null != httpUtils) {
			httpUtils = null;
		}

		if (null != httpUtilGetUpgradeInfo) {
			httpUtilGetUpgradeInfo = null;
		}
	}

	// GBase V2
	private static void stopUpdateV2() {
		g_bDownloadFlag = false;
		if (null != m_apkFilePath && m_apkFilePath.length() > 0) {
			// Reports only the bytes added since g_lStartBytes, not the whole file length.
			g_lEndBytes = CommonUtility.getFileLen(m_apkFilePath) - g_lStartBytes;
			EventSubmit.getInstance().setDownloadBytes(g_lEndBytes);
			EventSubmit.getInstance().sendReport("12", "02", "00", "06");
		}

		if (null != httpHandler) {
			httpHandler.cancel();
		}

		if (null != anyscHttpHandler) {
			anyscHttpHandler.cancel();
		}

		if (null != httpUtils) {
			httpUtils = null;
		}

		if (null != httpUtilGetUpgradeInfo) {
			httpUtilGetUpgradeInfo = null;
		}
	}

	/**
	 * Set by startUpdateV1 or startUpdateV2. The download and stop methods read it, so startUpdate
	 * must come first.
	 */
	static String m_apkFilePath = null;

	/**
	 * 开始更新动作，检测本地文件并决定是否下载
	 * @param callback
	 *            应用传递的回调函数
	 * @category startUpdate
	 * @see UpgradeCallback
	 */
	public static void startUpdate(UpgradeCallback callback) {
		// Does nothing until an init has set the mode.
		if (nUpdateModel == 1) {
			startUpdateV1(callback);
		} else if (nUpdateModel == 2) {
			startUpdateV2(callback);
		}
	}

	// GBase V1
	private static void startUpdateV1(UpgradeCallback callback) {
		// Builds the path as directory + app name + latest version + ".apk", with no separator
		// before the version. The download starts only when free space exceeds file size minus
		// resumeFile; for example, 50000000 bytes with resumeFile 0 needs more than 50000000 free.
		myCallback = callback;
		String strFilePath = CommonUtility.getStoreageDir(appContext);
		String localPath = m_appName + updateData.getLastVersion() + ".apk";
		String strTempPath = new StringBuilder(strFilePath).append(localPath).toString();

		m_apkFilePath = strTempPath;
		resumeFile = CommonUtility.checkFileExits(strTempPath, updateData.getFileSize());

		if (CommonUtility.getSDCardInfo() > updateData.getFileSize() - resumeFile) {
			if (resumeFile == 2) {
				checkAndInstall(false);
			} else {
				startDownload();
			}
		} else {
			EventSubmit.getInstance().sendReport("12", "99", "03", "01");
			myCallback.onDownloadFinish(false, "Insufficient space for SD card");
		}
	}

	// GBase V2
	private static void startUpdateV2(UpgradeCallback callback) {
		// Builds the path as directory + app name + "_" + target version + ".apk", for example
		// "Game_1.3.0.apk". This is the pattern CheckIsNeedDeleteAPK parses. The free-space rule
		// is the same as in mode 1 but uses m_pakSize.
		myCallback = callback;
		String strFilePath = CommonUtility.getStoreageDir(appContext);
		String localPath = m_appName + "_" + m_mustVersionName + ".apk";
		String strTempPath = new StringBuilder(strFilePath).append(localPath).toString();

		m_apkFilePath = strTempPath;
		g_nResumeFile = CommonUtility.checkFileExits(strTempPath, m_pakSize);

		if (CommonUtility.getSDCardInfo() > m_pakSize - g_nResumeFile) {
			if (g_nResumeFile == 2) {
				checkAndInstall(false);
			} else {
				startDownload();
			}
		} else {
			EventSubmit.getInstance().sendReport("12", "99", "03", "01");
			myCallback.onDownloadFinish(false, "Insufficient space for SD card");
		}
	}

	/**
	 * Package-private so that the download callbacks can start the check once a file is complete.
	 */
	static void checkAndInstall(boolean nCheckLocal) {
		if (nUpdateModel == 1) {
			checkAndInstallV1(nCheckLocal);
		} else if (nUpdateModel == 2) {
			checkAndInstallV2(nCheckLocal);
		}
	}
	
	// GBase V1
	private static void checkAndInstallV1(boolean nCheckLocal) {
		// With true it installs without hashing. With false it hashes the file and compares the
		// result with the server's MD5 ignoring case, so uppercase and lowercase hex match. On a
		// mismatch the file is deleted so the next startUpdate downloads it again. A read failure
		// reports onError.
		String strFilePath = CommonUtility.getStoreageDir(appContext);
		String localPath = m_appName + updateData.getLastVersion() + ".apk";
		String strTempPath = new StringBuilder(strFilePath).append(localPath).toString();

		if (nCheckLocal == true) {
			CommonUtility.install(appContext, strTempPath);
		} else {
			String MD5String = null;

			try {
				myCallback.onMD5CheckStart();
				MD5String = CommonUtility.fileMD5(strTempPath);
				if (MD5String.compareToIgnoreCase(updateData.getMd5String()) == 0) {
					myCallback.onMD5CheckFinish(true, "check files MD5 succeed");
					CommonUtility.install(appContext, strTempPath);
				} else {
					String strSubChkInfo = "MD5_OK[" + updateData.getMd5String() + "],MD5_NOK[" + MD5String + "]";
					EventSubmit.getInstance().sendReport("12", "99", "04", "01", strSubChkInfo);
					myCallback.onMD5CheckFinish(false, "check files MD5 failed");

					// 删除校验失败的APK
					File f = new File(strTempPath);
					if (!f.delete()) {
						myCallback.onError("check files MD5 failed , delete files failed");
					}
				}
			} catch (IOException e) {
				myCallback.onError("check files MD5 read file failed");
			}
		}

	}

	// GBase V2
	private static void checkAndInstallV2(boolean nCheckLocal) {
		// Same check as mode 1, but the path uses "_" plus the target version and the expected
		// hash is m_pakMd5 from parseVerCtrl.
		String strFilePath = CommonUtility.getStoreageDir(appContext);
		String localPath = m_appName + "_" + m_mustVersionName + ".apk";
		String strTempPath = new StringBuilder(strFilePath).append(localPath).toString();

		if (nCheckLocal == true) {
			CommonUtility.install(appContext, strTempPath);
		} else {
			String MD5String = null;

			try {
				myCallback.onMD5CheckStart();
				MD5String = CommonUtility.fileMD5(strTempPath);
				if (MD5String.compareToIgnoreCase(m_pakMd5) == 0) {
					myCallback.onMD5CheckFinish(true, "check files MD5 succeed");
					CommonUtility.install(appContext, strTempPath);
				} else {
					String strSubChkInfo = "MD5_OK[" + m_pakMd5 + "],MD5_NOK[" + MD5String + "]";
					EventSubmit.getInstance().sendReport("12", "99", "04", "01", strSubChkInfo);
					myCallback.onMD5CheckFinish(false, "check files MD5 failed");

					// 删除校验失败的APK
					File f = new File(strTempPath);
					if (!f.delete()) {
						myCallback.onError("check files MD5 failed , delete files failed");
					}
				}
			} catch (IOException e) {
				myCallback.onError("check files MD5 read file failed");
			}
		}

	}

	/**
	 * 该函数使用者可以忽略
	 * @param strUrl 下载地址
	 * @param fileName 保存的文件名
	 * @param strFilePath 保存的目录
	 */
	public static void downLoadFromUrl(String strUrl, String fileName, String strFilePath) throws IOException {
		// 创建URL对象，传入目标地址
		URL url = new URL(strUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(3 * 1000);
		conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
		// 从URL对象中获取输入流
		InputStream inputStream = conn.getInputStream();
		FileOutputStream fos = null;
		try {
			byte[] getData = readInputStream(inputStream);

			File file = new File(strFilePath);
			if (!file.exists()) {
				file.mkdir();
			}
			// The directory and file name are joined with the platform separator.
			fos = new FileOutputStream(new File(file + File.separator + fileName));
			fos.write(getData);
		} finally {
			if (fos != null) {
				fos.close();
			}

			if (inputStream != null) {
				inputStream.close();
			}
		}

	}

	/**
	 * Creates the log4j logger for this class on first use and reuses it afterwards.
	 */
	public static Logger getLogger() {
		if (null == myLog) {
			myLog = Logger.getLogger(UpgradeUtility.class);
		}

		return myLog;
	}
}
