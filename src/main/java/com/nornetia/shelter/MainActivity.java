/*
 * Hosts the Unity player and connects the game script to the account, payment and QR-code SDK
 * behind GHome. On creation it sets up crash reporting, creates and initializes the SDK, and then
 * picks a downloaded patch directory whose native libraries should be loaded instead of the
 * packaged ones. Lifecycle and result callbacks are passed on to the SDK. The public methods are
 * meant to be called by name from the game. Most of them run the SDK call on the UI thread and
 * send the result back to the "SDKMsgHandler" object as an '&'-joined string. Ticket, user, order
 * and area values sit in fields that these callbacks share.
 */
package com.nornetia.shelter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.ralbelio.gameplus.upgrade.UpgradeUtility;
import com.ralbelio.il2cpphotupdate.GIL2CppHotUpdateInterface;
import com.ralbelio.soupdate.GUpdateSoInterface;
import com.velrizo.gshare.GShareInterface;
import com.velrizo.sdk.GHome;
import com.velrizo.sdk.common.Constants;
import com.velrizo.sdk.common.IGHomeApi;
import com.ghomesdk.gameplus.utils.ManifestUtil;
import com.nornetia.shelter.bugly.CrashAgentBugly;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends UnityPlayerActivity {
	private Activity m_activity;
	private Context m_context;
	/**
	 * Set to true the first time the login callback runs, whatever its status; until then
	 * dispatchKeyEvent swallows the back key.
	 */
	private Boolean SDK_Logined = false;
	/**
	 * Passed to SDK initialization, agreement requests and phone binding; ShowGHomeLoginUI and
	 * GetTicket overwrite it, so later calls use the most recent id.
	 */
	private String m_gameId;
	private String gpushJsonUrl;
	private String m_productId;
	/**
	 * The order, area, product and extend fields are written by GHomePay, GetTicket and LoginArea
	 * just before they post a runnable, and are read again inside the runnable and its callback.
	 */
	private String m_orderId;
	private String m_areaId;
	private String m_extend;
	/**
	 * Ticket and user id from the latest login, QR-code login or account switch reported during
	 * initialization; each is empty when the SDK map lacks the key.
	 */
	private String m_ticket;
	private String m_userid;

	/**
	 * Tags permission requests made by this class so onRequestPermissionsResult can tell them
	 * apart from requests the SDK makes.
	 */
	private static int APP_REQUEST_CODE = 1;
	/**
	 * Music-stream volume saved by onPause while the patch flag is on; -1 means nothing is saved.
	 */
	private int bakVolume = -1;
	/**
	 * Turned on only by SetAndroidFixMusicPlayPatch; it gates muting on pause and restoring on
	 * resume.
	 */
	private Boolean fixMusicPlayPatch = false;

	// 游戏回调事件
	public static final int EVENT_ACCOUNT_LOGOUT = 1;
	public static final int EVENT_GAME_FORCE_CLOSE = 2;
	public static final int EVENT_ACCOUNT_CHANGED = 3;

	/**
	 * Chooses at most one patch directory and loads its native libraries only when the patch
	 * version is newer than the version shipped in the package. The package version comes from a
	 * copy of local_version.dat. Each patch directory counts only if it holds
	 * res/local_version.dat.
	 */
	private void CheckLoadSoFiles() throws IOException {
		String cache_dir = String.format("%s", m_context.getCacheDir());
		String version_file = cache_dir + "/local_version.dat";

		// The packaged version file is copied to the cache directory so it can be read as an
		// ordinary file; if the copy is missing, the check below ends the method with nothing
		// loaded.
		UtilTool.CopyFiles(m_context, "local_version.dat", version_file);

		if (!UtilTool.IsFileExist(version_file)) {
			System.out.println("version file in apk read fail " + version_file);
			return;
		}

		String versionApk = UtilTool.GetVersionDataInFile(version_file);       // apk里面的版本
		System.out.println("versionApk=" + versionApk);
		String sResDir = "";                // 最终使用的补丁目录

		String versionByAppExternalStore = "";                // External存储的版本
		String sAppExternalStoreDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		// The external patch directory is built by hand as Android/data/<package>/files/ResDir
		// under external storage.
		String sResDirByAppExternalStore = String.format("%s/Android/data/%s/files/ResDir", sAppExternalStoreDir, m_context.getPackageName());	// 外部存储的补丁目录
		boolean bResmgrAppExternalStore = false;
		String sVersionFileByAppExternalStore = sResDirByAppExternalStore + "/res/local_version.dat";
		if (UtilTool.IsFileExist(sVersionFileByAppExternalStore)) {
			bResmgrAppExternalStore = true;
			versionByAppExternalStore = UtilTool.GetVersionDataInFile(sVersionFileByAppExternalStore);
		}

		String versionByAppStore = "";                // Internal存储的版本
		String sResDirByAppStore = String.format("%s/ResDir", m_context.getFilesDir());
		boolean bResmgrAppStore = false;
		String sVersionFileByAppStore = sResDirByAppStore + "/res/local_version.dat";
		if (UtilTool.IsFileExist(sVersionFileByAppStore)) {
			bResmgrAppStore = true;
			versionByAppStore = UtilTool.GetVersionDataInFile(sVersionFileByAppStore);
		}

		// At most one patch directory has a version file: use it only when compareVersion(package,
		// patch) is below 0, meaning the patch is newer; with neither present nothing is loaded.
		if ((bResmgrAppExternalStore == false) || (bResmgrAppStore == false)) {
			if (bResmgrAppExternalStore == true) {
				if (UtilTool.compareVersion(versionApk, versionByAppExternalStore) >= 0) {
					System.out.println("apk version > sdcard version " + versionApk + "-" + versionByAppExternalStore);
					return;
				}
				sResDir = sResDirByAppExternalStore;
			} else if (bResmgrAppStore == true) {
				if (UtilTool.compareVersion(versionApk, versionByAppStore) >= 0) {
					System.out.println("apk version > data version " + versionApk + "-" + versionByAppStore);
					return;
				}
				sResDir = sResDirByAppStore;
			} else {
				return;
			}
		} else {
			// Both directories exist: the newer one wins, a tie goes to internal storage, and the
			// winner must still be newer than the package. Example: package 1.0, internal 1.2,
			// external 1.5 picks external; with package 1.5 the method returns early.
			if (UtilTool.compareVersion(versionByAppStore, versionByAppExternalStore) >= 0) {
				if (UtilTool.compareVersion(versionApk, versionByAppStore) >= 0) {
					System.out.println("apk version > data version " + versionApk + "-" + versionByAppStore + "-" + versionByAppExternalStore);
					return;
				}
				sResDir = sResDirByAppStore;
			} else {
				if (UtilTool.compareVersion(versionApk, versionByAppExternalStore) >= 0) {
					System.out.println("apk version > sdcard version " + versionApk + "-" + versionByAppExternalStore + "-" + versionByAppStore);
					return;
				}
				sResDir = sResDirByAppExternalStore;
			}
		}

		System.out.println("so update start, sResDir=" + sResDir);

		// Every branch above either returns or sets sResDir, so this only guards the empty
		// default.
		if (!sResDir.equals("")) {
			File libsDir = new File(sResDir);
			File[] soFiles = libsDir.listFiles();
			// listFiles returns null for a missing or unreadable directory; that case and an empty
			// directory both skip loading.
			if (soFiles != null && 0 != soFiles.length) {
				// The package version goes to the loader as the text "local_version=<version>",
				// together with the patch's own version file path, before any library is loaded.
				String strVersions = "local_version=" + versionApk;
				GUpdateSoInterface.setAPKVersionBuf(strVersions);

				String patchVerPath = sResDir + "/res/local_version.dat";
				GUpdateSoInterface.setPatchVerPath(patchVerPath);

				System.out.println("\tlocal_version=" + versionApk + "; patchVerPath: " + patchVerPath);

				String libsPath = sResDir + "/libs";
				// libil2cpp.so is left out of this loading; the metadata directory libs/other is
				// registered separately once the other libraries are loaded.
				List<String> excludeSoName = new ArrayList<String>();
				excludeSoName.add("libil2cpp.so");
				GUpdateSoInterface.loadPatchDirSo(m_context, libsPath, excludeSoName);

				String GlobalMetadataPatch = libsPath + "/other";
				GIL2CppHotUpdateInterface.SetGlobalMetaDataPatchDirEx(GlobalMetadataPatch);
			}
		}
		System.out.println("so update finish");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// m_activity has to be set before the SDK calls below, which all receive it.
		m_activity = MainActivity.this;

		// The game id must be assigned before InitGHomeSDK passes it to initialize.
		m_gameId = "YOUR_GAME_ID";
		super.onCreate(savedInstanceState);

		// 初始化rqd
		CrashAgentBugly.SetContext(m_activity);
		GHome.getInstance().create(m_activity);
		InitGHomeSDK();

		// m_context is assigned only after SDK initialization, and CheckLoadSoFiles reads it, so
		// the patch check has to stay after this line.
		m_context = this.getApplicationContext();
		UpgradeUtility.setMainActivity(m_activity);

		Log.d("ShelterLog", "MainActivity OnCreate");
		// An IOException from the patch check is only printed, and startup carries on.
		try {
			CheckLoadSoFiles();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		GHome.getInstance().start(m_activity);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		GHome.getInstance().onRestart(m_activity);
	}

	@Override
	protected void onResume() {
		super.onResume();
		GHome.getInstance().resume(m_activity);
		// The float icon is shown on every resume and hidden on every pause.
		showFloatIcon();


		// 接口，回复声音
		if ( fixMusicPlayPatch && bakVolume > 0 ) {
			// 恢复原有音量
			System.out.println("resume volume " + bakVolume);
			// Restores the volume saved by onPause; resetting bakVolume to -1 stops a second
			// resume from applying it again.
			AudioManager audioManager = (AudioManager)m_activity.getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, bakVolume, 0);
			bakVolume = -1;
		}
	}

	@Override
	protected void onPause() {

		// 接口，控制声音
		if ( fixMusicPlayPatch ) {
			// 记录原有音量并静音
			AudioManager audioManager = (AudioManager)m_activity.getSystemService(Context.AUDIO_SERVICE);
			// Only a non-zero volume is saved and muted, so pausing while already silent leaves
			// bakVolume at -1 and the next resume changes nothing.
			int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (streamVolume > 0) {
				bakVolume = streamVolume;
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
				System.out.println("pause volume " + bakVolume);
			}
		}


		super.onPause();
		GHome.getInstance().pause(m_activity);
		hideFloatIcon();
	}

	@Override
	protected void onStop() {
		super.onStop();
		GHome.getInstance().stop(m_activity);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
		GHome.getInstance().onActivityResult(m_activity,requestCode,resultCode,result);
		// 调用更新的后台
		UpgradeUtility.onActivityResult(m_activity, requestCode, resultCode, result);
		GShareInterface.onActivityResult(requestCode,resultCode,result);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		GHome.getInstance().onNewIntent(intent);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		GHome.getInstance().onRequestPermissionsResult(m_activity, requestCode, permissions, grantResults);

		// Only results for APP_REQUEST_CODE, which CheckRequestGamePermissionJava uses, can show
		// the toast, and one denied permission is enough; an empty grantResults counts as granted.
		if (requestCode == APP_REQUEST_CODE) {
			// 游戏自身发起的权限请求
			boolean bGranted = true;
			for(int i = 0; i < grantResults.length; ++i) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
				{
					bGranted = false;
					break;
				}
			}
			if (!bGranted) {
				Toast.makeText(m_activity, "部分权限未开启,游戏可能不能正常运行", Toast.LENGTH_SHORT).show();
			}
		}
	}



	/**
	 * Stores the game id and opens the SDK login on the UI thread. The callback saves ticket and
	 * user id, adds channel and market codes, and sends "status&info&ticket&userid&channel&market"
	 * to loginresultcallback.
	 */
	public void ShowGHomeLoginUI(String gid){
		m_gameId = gid;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GHome.getInstance().login(m_activity, new IGHomeApi.Callback() {
					@Override
					public void callback(int status, String info, Map<String, String> map) {
						SDK_Logined = true;
						m_ticket = map.containsKey("ticket") ? map.get("ticket").toString() : "";
						m_userid = map.containsKey("userid") ? map.get("userid").toString() : "";
						String channelCode = GHome.getInstance().getChannelCode();
						String marketCode = ManifestUtil.getMarketCode();

						String data = _PackDataForLoginresultcallback(status, info, m_ticket, m_userid, channelCode, marketCode);
						UnityPlayer.UnitySendMessage("SDKMsgHandler","loginresultcallback", data);
					}
				});

			}
		});
	}

	public void showFloatIcon(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GHome.getInstance().showFloatIcon(m_activity, true, 0);
			}
		});
	}

	public void hideFloatIcon(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GHome.getInstance().showFloatIcon(m_activity, false, 0);
			}
		});
	}

	/**
	 * Runs on the calling thread. A non-empty key gives {key=value, data=data}. An empty key gives
	 * {data=data}, or a null map when data is also empty. Example: key "" with data "x" gives
	 * {data=x}.
	 */
	public void DoExtend(int scene,String key, String value, String data) {
		Log.e("ShelterLog",String.valueOf(scene)+ "&"+key + "&" + value + "&" + data );
		Map<String,String> map = new HashMap<String, String>();
		if (!key.equals("")) {
			map.put(key,value);
			map.put("data",data);
		}else {
			if (data.equals("")) {
				map = null;
			}else {
				map.put("data",data);
			}
		}
		GHome.getInstance().doExtend(m_activity, scene, map, new IGHomeApi.Callback() {
			@Override
			public void callback(int code, String s, Map<String, String> data) {
				// Only success (0) and the unsupported-extension code reach the game, as
				// "code&command"; command is empty when the SDK returns none.
				String returnitems = data.containsKey("doExtendRequestCommand") ? data.get("doExtendRequestCommand") : "";
				if (code == 0 || code == Constants.ERROR_EXTEND_UNSUPPORTED)
					UnityPlayer.UnitySendMessage("SDKMsgHandler", "doextendcallback",String.valueOf(code)+"&"+returnitems);
			}
		});
	}

	/**
	 * A QR-code login reuses the login message format. A QR-code payment sends
	 * "status&info&orderid&1" to payresultcallback, where GHomePay's message ends in 0. The other
	 * and cancel results are only printed.
	 */
	public void ScanQRCode(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GHome.getInstance().scanQRCode(m_activity, "", new IGHomeApi.Callback() {
					@Override
					public void callback(int status, String info, Map<String, String> data) {



						String returndata = "";
						if (status == Constants.QRCODE_LOGIN) {
							// 扫码登录
							m_ticket = data.containsKey("ticket") ? data.get("ticket").toString() : "";
							m_userid = data.containsKey("userid") ? data.get("userid").toString() : "";
							String channelCode = GHome.getInstance().getChannelCode();
							String marketCode = ManifestUtil.getMarketCode();
							returndata = _PackDataForLoginresultcallback(status, info, m_ticket, m_userid, channelCode, marketCode);
							UnityPlayer.UnitySendMessage("SDKMsgHandler","loginresultcallback",returndata);
						}else if (status == Constants.QRCODE_PAY) {
							// 扫码支付
							m_orderId = data.containsKey("orderid") ? data.get("orderid").toString() : "";
							returndata = status+"&"+info+"&"+m_orderId+"&"+1;
							UnityPlayer.UnitySendMessage("SDKMsgHandler","payresultcallback",returndata);
						} else if (status == Constants.QRCODE_OTHER) {
							System.out.println("qrdata=" + data.get("qrdata"));
						} else if (status == Constants.QRCODE_CANCEL) {
							System.out.println("QR scan canceled");
						}
					}
				});
			}
		});
	}

	/**
	 * ReqUserAgreement and ReqPrivacyPolicy make the same agreement request and each forwards one
	 * URL from it; InitGHomeSDK calls both after a successful initialization. A null data map
	 * sends nothing.
	 */
	public void ReqUserAgreement() {
		GHome.getInstance().getAgreement(this, m_gameId, new IGHomeApi.Callback() {
			@Override
			public void callback(int status, String info, Map<String, String> data) {
				if (data != null)
				{
					UnityPlayer.UnitySendMessage("SDKMsgHandler", "UserAgreementCallback", data.get("serviceAgreementUrl"));
				}
			}
		});
	}

	public void ReqPrivacyPolicy() {
		GHome.getInstance().getAgreement(this, m_gameId, new IGHomeApi.Callback() {
			@Override
			public void callback(int status, String info, Map<String, String> data) {
				if (data != null)
				{
					UnityPlayer.UnitySendMessage("SDKMsgHandler", "PrivacyPolicyCallback", data.get("privacyPolicyUrl"));
				}
			}
		});
	}

	/**
	 * Forwards the bind status whatever its value; unlike most methods here it runs on the calling
	 * thread.
	 */
	public void BindPhone() {
		GHome.getInstance().changeThirdBindPhone(this, m_gameId, new IGHomeApi.Callback() {
			@Override
			public void callback(int status, String info, Map<String, String> data) {
				UnityPlayer.UnitySendMessage("SDKMsgHandler", "BindPhoneCallback", String.valueOf(status));
			}
		});
	}

	public void KickOff() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GHome.getInstance().kickOff(m_activity);
			}
		});
	}

	/**
	 * Stores the ids for the runnable. Only code 0 sends the ticket; any other code sends no
	 * message to the game.
	 */
	public void GetTicket(String gameid,String areaid) {
		m_gameId = gameid;
		m_areaId = areaid;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GHome.getInstance().getTicket(m_activity, m_gameId, m_areaId, new IGHomeApi.Callback() {
					@Override
					public void callback(int code, String s, Map<String, String> data) {
						if (code == 0){
							UnityPlayer.UnitySendMessage("SDKMsgHandler", "getticketcallback",data.get("ticket"));
						}
					}
				});
			}
		});
	}

	/**
	 * The server id is kept in m_areaId, the same field GetTicket and GHomePay write.
	 */
	public void LoginArea(String serverid) {
		m_areaId = serverid;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GHome.getInstance().loginArea(m_activity, m_areaId);
			}
		});
	}

	/**
	 * Only code 0 forwards the area configuration data.
	 */
	public void GetAreaConfig() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GHome.getInstance().getAreaConfig(m_activity, new IGHomeApi.Callback() {
					@Override
					public void callback(int code, String s, Map<String, String> data) {
						if (code == 0){
							UnityPlayer.UnitySendMessage("SDKMsgHandler", "getareacallback",data.get("data"));
						}
					}
				});
			}
		});
	}

	/**
	 * Every result is sent, as "code&message&data", with an empty data part when the map or its
	 * "data" entry is null.
	 */
	public void GetProductConfig() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GHome.getInstance().getProductConfig(m_activity, new IGHomeApi.Callback() {
					@Override
					public void callback(int code, String s, Map<String, String> data) {
						Log.i("ShelterLog", String.valueOf(data));
						UnityPlayer.UnitySendMessage("SDKMsgHandler", "getproductcallback",code+"&"+s+"&"+(data == null || data.get("data") == null ? "" : data.get("data")));
					}
				});
			}
		});
	}

	public void RestartAPP(int time) {
		AndroidSystemUtil.RestartAPP(m_context, time);
	}

	/**
	 * The order, area, product and extend values are stored in fields that the runnable and its
	 * callback read. The callback sends "errorcode&message&order&product&0" to payresultcallback.
	 */
	public void GHomePay(final String order, final String areaId,final String productId, String cooporderid, String extend) {
		m_orderId = order;
		m_areaId = areaId;
		m_productId = productId;
		m_extend = extend;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GHome.getInstance().pay(m_activity,"", m_orderId, m_areaId, m_productId, m_extend, new IGHomeApi.Callback() {
					@Override
					public void callback(int errorcode, String s, Map<String, String> data) {
						String info = errorcode+"&"+s+"&"+m_orderId+"&"+m_productId+"&"+0;
						UnityPlayer.UnitySendMessage("SDKMsgHandler", "payresultcallback", info);
					}
				});
			}
		});
	}

	/**
	 * Switching account reports to the same logoutresultcallback as Logout and WrittenOff, with
	 * the raw status as text.
	 */
	public void LogoutGHome() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GHome.getInstance().switchAccount(m_activity, new IGHomeApi.Callback() {
					@Override
					public void callback(int i, String s, Map<String, String> map) {
						UnityPlayer.UnitySendMessage("SDKMsgHandler", "logoutresultcallback",String.valueOf(i));
					}
				});
			}
		});
	}

	/**
	 * Runs on the calling thread and reports to logoutresultcallback only when code is 0.
	 */
	public void WrittenOff() {
		GHome.getInstance().writtenOff(this, new IGHomeApi.Callback() {
			@Override
			public void callback(int code, String message, Map<String, String> map) {
				Log.d("ShelterLog", "WrittenOff, code: " + code + ", message: " + message);
				if (code == 0) {
					UnityPlayer.UnitySendMessage("SDKMsgHandler", "logoutresultcallback",String.valueOf(code));
				}
			}
		});
	}

	public void DestroyGHomeSDK() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GHome.getInstance().destroy(m_activity);
			}
		});
	}

	public void Logout() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GHome.getInstance().logout(m_activity, new IGHomeApi.Callback() {
					@Override
					public void callback(int code, String s, Map<String, String> map) {
						UnityPlayer.UnitySendMessage("SDKMsgHandler", "logoutresultcallback",String.valueOf(code));
					}
				});
			}
		});
	}

	public void InitGPush(String gameid,String Url) {
		Log.d("gpush", "initWithCloudConfig userid=" + gameid + ", jsonUrl=" + Url);

	}

	/**
	 * Returns true only when some permission for nType is neither granted nor one the system would
	 * show a rationale for. It always returns false below API 23. Example: nType 1 with phone
	 * state already granted returns false.
	 */
	public boolean HavePermissionRequest(int nType) {
		Log.d("ShelterLog", "HavePermissionRequest " + Build.VERSION.SDK_INT);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return false;
		}

		List<String> aryPers = GetAllPermissionNeeded(nType);
		// The loop walks from the end so that removing by index never skips the next entry.
		for(int i = aryPers.size() - 1; i >= 0; --i) {
			String permission = aryPers.get(i);
			int result = checkSelfPermission(permission);

			Boolean showRation = shouldShowRequestPermissionRationale(permission);
			Log.d("ShelterLog", "Permission " + result + " " + showRation);
			if(PackageManager.PERMISSION_GRANTED == result || showRation) {
				// 把不需要弹出窗口的ROLE从列表中删除
				aryPers.remove(i);
			}
		}

		Log.d("ShelterLog", "HavePermissionRequest permissionsNeeded " + aryPers.size());
		if (aryPers.size() > 0)
		{
			return true;
		}

		return false;

	}

	/**
	 * Filters permissions as HavePermissionRequest does. Permissions the system would explain are
	 * named in a toast and left out of the request. The request is made only if something is left.
	 * Example: nType 0 with phone state granted and storage never asked requests storage only.
	 */
	public void CheckRequestGamePermissionJava(int nType)
	{
		Log.d("ShelterLog", "CheckRequestGamePermission " + Build.VERSION.SDK_INT);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}

		List<String> aryPers = GetAllPermissionNeeded(nType);
		List<String> showPers = new ArrayList<String>();
		for(int i = aryPers.size() - 1; i >= 0; --i) {

			String permission = aryPers.get(i);
			int result = checkSelfPermission(permission);

			Boolean showRation = shouldShowRequestPermissionRationale(permission);
			Log.d("ShelterLog", "Permission " + result + " " + showRation);
			if(PackageManager.PERMISSION_GRANTED == result || showRation) {
				// 把不需要弹出窗口的ROLE从列表中删除
				aryPers.remove(i);
			}

			if(showRation) {
				showPers.add(permission);
			}

		}

		Log.d("ShelterLog", "CheckRequestGamePermission permissionsNeeded " + aryPers.size());
		if (aryPers.size() > 0)
		{
			// The toast only appears when a request is also made, so when every missing permission
			// has a rationale nothing is shown.
			if (showPers.size() > 0) {
				String strMsg = "保证游戏正常运行,请手动打开权限 ";
				for(int i = 0; i < showPers.size(); ++i) {
					strMsg += ", " + showPers.get(i);
				}
				Toast.makeText(this, strMsg, Toast.LENGTH_SHORT).show();
			}
			String[] permissionsArray = aryPers.toArray(new String[aryPers.size()]);
			requestPermissions(permissionsArray, APP_REQUEST_CODE);
		}
	}


	/**
	 * nType 0 gives phone state and storage, 1 gives phone state only, 2 gives storage only, and
	 * any other value gives an empty list, which callers treat as nothing to request.
	 */
	private static List<String> GetAllPermissionNeeded(int nType) {
		List<String> permissionsNeeded = new ArrayList<String>();
		if (nType == 0) {
			permissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
		}
		else if (nType == 1) {
			permissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
			return permissionsNeeded;
		}
		else if (nType == 2) {
		}
		else {
			return permissionsNeeded;
		}
		permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return permissionsNeeded;
	}


	/**
	 * Must be called before a pause for that pause's mute to happen; nothing turns the flag off
	 * again.
	 */
	public void SetAndroidFixMusicPlayPatch() {
		fixMusicPlayPatch = true;
		System.out.println("Set AndroidFixMusicPlayPatch");
	}


	/**
	 * Every result code reaches initresultcallback. Code 0 also requests the agreement and privacy
	 * URLs. Code 3 stores the new ticket and user id and sends "3&ticket&userid". Code 5 is sent
	 * as -100 when IsHuaweiPackage matches.
	 */
	private void InitGHomeSDK() {
		Log.d("ShelterLog", "GHome run Initalize");
		GHome.getInstance().initialize(this, m_gameId, new IGHomeApi.Callback() {
			@Override
			public void callback(int code, String message, Map<String, String> data) {
				if (0 == code) {
					Log.d("ShelterLog", "GHome run Initalize SUCCESS");
					ReqUserAgreement();
					ReqPrivacyPolicy();
				}
				String strsatus = String.valueOf(code);
				if(code == 1) {
					Log.e("ShelterLog", ":游戏需要在这里调用游戏的注销逻辑，然后重新调用登录接口进行登录");
				}else if(code == 3) {
					Log.e("ShelterLog", ":表明用户已切换成小号，此时要求调用游戏注销逻辑，然后使用此处获得的userid和ticket进行游戏登录逻辑的处理");

					m_ticket = data.containsKey("ticket") ? data.get("ticket").toString() : "";
					m_userid = data.containsKey("userid") ? data.get("userid").toString() : "";
					strsatus = strsatus+"&"+m_ticket+"&"+m_userid;
				}else if(code == 4) {
					// 不做额外处理
				}
				else if(code == 5) {
					if ( IsHuaweiPackage() ) {
						Log.d("ShelterLog", "GHome run Initalize HuaweiPackage ");
						strsatus = String.valueOf(-100);
					}
				}
				Log.d("ShelterLog", "GHome run Initalize Result " + strsatus);
				UnityPlayer.UnitySendMessage("SDKMsgHandler", "initresultcallback", strsatus);

			}
		});
	}

	private boolean IsBaiduPackage() {
		if(getPackageName().equals("com.nornetia.shelter.baidu")) {
			return true;
		}
		return false;
	}
	/**
	 * Exact match against one fixed package name.
	 */
	private boolean IsHuaweiPackage() {
		if(getPackageName().equals("com.nornetia.shelter.huawei")) {
			return true;
		}
		return false;
	}

	/**
	 * Joins the six fields with '&' in this fixed order and does no escaping.
	 */
	private static String _PackDataForLoginresultcallback(int errorcode, String errorinfo, String ticket, String userid, String channelId, String marketCode) {
		String strMsg = errorcode + "&" + errorinfo + "&" + ticket + "&" + userid + "&" + channelId + "&" + marketCode;
		return strMsg;
	}

	/**
	 * The back key is consumed until the login callback has run; other keys, and the back key
	 * after login, go to the normal dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK )
		{
			if(SDK_Logined == false)
			{
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
}
