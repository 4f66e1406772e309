/*
 * The events an upgrade run reports, from the update-info result through download progress, cancel
 * and MD5 check to errors; GApkUpdateU3dCallback relays each one to Unity.
 */
package com.ralbelio.gameplus.upgrade;

/**
 * 升级过程的回调
 * @see UpgradeUtility
 */
public interface UpgradeCallback {
	// 获取到服务器上是否有更新资料的结果
	void onUpgradeInfoResult(int ret, String strInfo);

	void onDownloadStart();

	void onDownloadChange(long haveRead, long total);

	// 下载结束，出错时success为false
	void onDownloadFinish(boolean success, String errorMessage);

	void onDownloadCancel();

	void onMD5CheckStart();

	void onMD5CheckFinish(boolean success, String message);

	void onResetDownload(String message);

	void onError(String msg);
}
