/*
 * Results of a UI-driven update check: no update needed, an update available at a URL, or an
 * error.
 */
package com.ralbelio.gameplus.upgrade;

/**
 * 游戏通过AutoUpgradeCallback设置的回调，收到带界面更新的结果
 */
public interface GApkUpdateCustomCallback {
	void onNotNeedUpate();

	// nSize:安装包大小，单位M
	void onNeedUpate(String strUrl, int nSize);

	void onUpdateError(int nCode, String strMsg);
}
