/*
 * Handles the lifecycle callbacks of the upgrade package download. Each callback sends an event
 * through the EventSubmit singleton, updates UpgradeUtility's shared static download state, and
 * forwards the outcome to UpgradeUtility.myCallback. onStart records the file's starting length so
 * that onStopped and onSuccess report only the bytes added in this session.
 */
package com.ralbelio.gameplus.upgrade;

import com.ralbelio.gameplus.upgradeutil.exception.HttpException;
import com.ralbelio.gameplus.upgradeutil.http.ResponseInfo;
import com.ralbelio.gameplus.upgradeutil.http.callback.RequestCallBack;

import java.io.File;

final class DownloadRequestCallBack extends RequestCallBack<File>{
	final String strDownloadUrl;

	DownloadRequestCallBack(String strUrl) {
		strDownloadUrl = strUrl;
	}

	@Override
	public void onFailure(HttpException error, String msg)
	{
		//++++++++记录用户行为日志：下载失败+++++++++
		EventSubmit.getInstance().setServerIP(strDownloadUrl);
		EventSubmit.getInstance().sendReport("12", "99", "02", "04","Error["+ error.getMessage() +"]");

		UpgradeUtility.g_bDownloadFlag = false;
		UpgradeUtility.myCallback.onDownloadFinish(false, "download error ,Error[" + error.getMessage() +"],Msg["+msg+"]");
	}

	@Override
	public void onLoading(long total, long current, boolean isUploading)
	{
		//update download progress in log file
		UpgradeUtility.myCallback.onDownloadChange(current, UpgradeUtility.m_pakSize);
		UpgradeUtility.updateData.setDownloadSize(current);

		UpgradeUtility.getLogger().debug("downloadsize[" + current + "],totalsize[" + UpgradeUtility.m_pakSize + "]");
	}

	@Override
	public void onStart()
	{
		//++++++++记录用户行为日志：下载开始+++++++++
		UpgradeUtility.g_lStartBytes = CommonUtility.getFileLen(UpgradeUtility.m_apkFilePath);
		EventSubmit.getInstance().sendReport("12", "02", "00", "05");
		
		UpgradeUtility.g_bDownloadFlag = true;
		UpgradeUtility.myCallback.onDownloadStart();
	}

	public void onStopped()
	{
		//++++++++记录用户行为日志：下载停止+++++++++
		UpgradeUtility.g_lEndBytes = CommonUtility.getFileLen(UpgradeUtility.m_apkFilePath) - UpgradeUtility.g_lStartBytes;
		// Must come before sendReport, which reads the stored byte count when it adds totalbytes
		// to stop (06) and finish (07) reports.
		EventSubmit.getInstance().setDownloadBytes(UpgradeUtility.g_lEndBytes);
		EventSubmit.getInstance().sendReport("12", "02", "00", "06");
		
		UpgradeUtility.g_bDownloadFlag = false;
		UpgradeUtility.myCallback.onDownloadCancel();
	}

	@Override
	public void onSuccess(ResponseInfo<File> responseInfo)
	{
		//++++++++记录用户行为日志：下载完成+++++++++
		UpgradeUtility.g_lEndBytes = CommonUtility.getFileLen(UpgradeUtility.m_apkFilePath) - UpgradeUtility.g_lStartBytes;
		EventSubmit.getInstance().setDownloadBytes(UpgradeUtility.g_lEndBytes);
		EventSubmit.getInstance().sendReport("12", "02", "00", "07");
		
		UpgradeUtility.g_bDownloadFlag = false;
		UpgradeUtility.myCallback.onDownloadFinish(true, "download succeed");
		if (UpgradeUtility.g_nResumeFile == 1 || UpgradeUtility.g_nResumeFile == 0)//仅在g_nResumeFile为0或1时校验并安装
		{
			UpgradeUtility.checkAndInstall(false);
		}
	}
}
