/*
 * Static entry points that forward to UpgradeUtility. Only updateWithUI adds logic of its own: it
 * picks a GApkUpdate overload and fixes the timeout.
 */
package com.ralbelio.gameplus.upgrade;

import android.app.Activity;
import android.util.Log;

/**
 * GApkUpdateU3dWrap调用的静态接口，都交给UpgradeUtility
 */
public class GApkUpdateInterface {
	private static String TAG = "GAPKUPDATE";
	// 带界面更新时获取升级信息的超时，单位毫秒
	private static final int UI_UPDATE_TIMEOUT = 3000;

	public static int checkNetworkStatus(Activity activity, boolean bNetworkWarning) {
		return UpgradeUtility.checkNetworkStatus(activity, bNetworkWarning);
	}

	// V2：通过版本控制文件检查更新
	public static void checkForUpdates(Activity activity, int nTimeout, String strAreaId, UpgradeCallback callback) {
		UpgradeUtility.InitUpgradeAsync(activity, nTimeout, strAreaId, callback);
	}

	// strUiParam:区域ID，为空时按V1查询；nUiParam:界面样式
	public static void updateWithUI(Activity activity, String strUiParam, int nUiParam) {
		Log.v(TAG, "updateWithUI area[" + strUiParam + "],style[" + nUiParam + "]");
		// A null or empty area takes the overload without one, so "" calls GApkUpdate(activity,
		// 3000) and "12" calls GApkUpdate(activity, "12", 3000). Unlike checkForUpdates, the
		// caller cannot set the timeout here.
		if (strUiParam == null || strUiParam.length() == 0) {
			UpgradeUtility.GApkUpdate(activity, UI_UPDATE_TIMEOUT);
		} else {
			UpgradeUtility.GApkUpdate(activity, strUiParam, UI_UPDATE_TIMEOUT);
		}
	}

	public static void startUpdate(UpgradeCallback callback) {
		UpgradeUtility.startUpdate(callback);
	}

	public static void stopUpdate() {
		UpgradeUtility.stopUpdate();
	}
}
