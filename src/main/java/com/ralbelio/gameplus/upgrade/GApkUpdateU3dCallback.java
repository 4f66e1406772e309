/*
 * Implements every UpgradeCallback method by passing the event's name and arguments to sendToGame,
 * which builds one Unity message per event. Init must run first so that the target object name is
 * set.
 */
package com.ralbelio.gameplus.upgrade;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * 把升级事件发给游戏：发往Init传入的游戏对象，方法名即事件名，参数以'&'连接
 */
public class GApkUpdateU3dCallback implements UpgradeCallback {
	private static String TAG = "U3DCALLBACK";
	/**
	 * Null until Init runs, after which every event goes to the name Init stored last.
	 */
	private String m_strObjectName = null;

	// strConfig:接收升级事件的游戏对象名
	public void Init(String strConfig) {
		m_strObjectName = strConfig;
		Log.v(TAG, "Init[" + m_strObjectName + "]");
	}

	/**
	 * Each value is appended in its text form. onDownloadChange(512, 2048) sends "512&2048", a
	 * boolean sends "true" or "false", a null sends "null", and an event with no values sends
	 * empty text.
	 */
	private void sendToGame(String strEvent, Object... values) {
		StringBuilder strMsg = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				strMsg.append("&");
			}
			strMsg.append(values[i]);
		}
		UnityPlayer.UnitySendMessage(m_strObjectName, strEvent, strMsg.toString());
	}

	@Override
	public void onUpgradeInfoResult(int ret, String strInfo) {
		sendToGame("onUpgradeInfoResult", ret, strInfo);
	}

	@Override
	public void onDownloadStart() {
		sendToGame("onDownloadStart");
	}

	@Override
	public void onDownloadChange(long haveRead, long total) {
		sendToGame("onDownloadChange", haveRead, total);
	}

	@Override
	public void onDownloadFinish(boolean success, String errorMessage) {
		sendToGame("onDownloadFinish", success, errorMessage);
	}

	@Override
	public void onDownloadCancel() {
		sendToGame("onDownloadCancel");
	}

	@Override
	public void onMD5CheckStart() {
		sendToGame("onMD5CheckStart");
	}

	@Override
	public void onMD5CheckFinish(boolean success, String message) {
		sendToGame("onMD5CheckFinish", success, message);
	}

	@Override
	public void onResetDownload(String message) {
		sendToGame("onResetDownload", message);
	}

	@Override
	public void onError(String msg) {
		sendToGame("onError", msg);
	}
}
