/*
 * Turns the results of an app-update check into Android dialogs and then shows the progress of the
 * resulting download. Each upgrade-info handler reads a result code. Code 0 only notifies a custom
 * callback. Code 1 prompts the user, choosing the prompt by network status and package size in MB.
 * Any other code shows an error. Every accepted prompt passes this same instance to
 * UpgradeUtility.startUpdate. The download and MD5 handlers then drive two progress dialogs, and
 * their failure alerts retry through startUpdate. The MB limit and the custom callback are static,
 * so every instance shares them.
 */
package com.ralbelio.gameplus.upgrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.util.Log;

import org.apache.log4j.Logger;

public class AutoUpgradeCallback implements UpgradeCallback {
	// 默认超过指定大小进行确认
	private static int sm_nMobileDownloadThreshold = 10;
	
	private Context myContext = null;
	private Logger myLog = null;
	private UpgradeUtility myUpgradeUtils = null;
	/**
	 * Both dialogs stay null unless the constructor received an Activity, and the download and MD5
	 * handlers below use them directly, so those handlers depend on that construction having
	 * happened.
	 */
	private ProgressDialog md5CheckDialog;
	private ProgressDialog downloadDialog;
	/**
	 * The upgrade-info handlers treat 1 as WiFi and 2 as mobile. The value is fixed at
	 * construction.
	 */
	private int nNetworkStatus = 0;
	/**
	 * Holds the highest percentage shown so far. It is reset to 0 on start and cancel and set to
	 * 100 on a successful finish.
	 */
	private int nDownloadProgress = 0;
	/**
	 * Static, so the last callback set through any instance is the one every instance notifies.
	 * Null makes each handler skip the notification.
	 */
	private static GApkUpdateCustomCallback sm_customCallback = null;

	public AutoUpgradeCallback(final Context context,
			UpgradeUtility myUpgradeUtils, int nNetworkStatus) {
		this.myContext = context;
		this.myUpgradeUtils = myUpgradeUtils;
		this.nNetworkStatus = nNetworkStatus;
		// runOnUiThread runs the runnable at once on the UI thread and otherwise posts it, so the
		// dialogs may not exist yet when the constructor returns.
		if (context != null && context instanceof Activity) {
			((Activity) this.myContext).runOnUiThread(new Runnable() {
				public void run() {
					Log.i("constructor thread", String.valueOf(Thread
							.currentThread().getId()));

					// The MD5 dialog is a spinner with no measured progress, while the download
					// dialog is a horizontal bar that later gets a maximum of 100.
					md5CheckDialog = new ProgressDialog(myContext);
					md5CheckDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

					downloadDialog = new ProgressDialog(myContext);
					downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				}
			});
		}
	}

	/**
	 * Takes a byte count. Under 1 MB the result has no dot, which the size parsing below relies
	 * on. 15,728,640 bytes gives 15360, then 15, then "15.0". The part before the dot always counts
	 * MB, so 2048 MB gives "2048.0".
	 */
	private static String getPrintSize(int size) {
		// 如果字节数少于1024，则直接以B为单位，否则先除于1024，后3位因太少无意义
		if (size < 1024) {
			// Counts under 1024 bytes come back as plain digits, for example 500 gives "500". A
			// negative count also returns here, with no dot.
			return String.valueOf(size);
		} else {
			size = size / 1024;
		}
		// 如果原字节数除于1024之后，少于1024，则可以直接以KB作为单位
		// 因为还没有到达要使用另一个单位的时候
		// 接下来以此类推
		if (size < 1024) {
			// The value is in KB here. 1,048,575 bytes gives 1023, so a package just under 1 MB
			// still has no dot and is treated as 0 MB.
			return String.valueOf(size);
		} else {
			size = size / 1024;
		}
		if (size < 1024) {
			// 因为如果以MB为单位的话，要保留最后2位小数，
			// 因此，把此数乘以100之后再取余
			size = size * 100;
			// size is a whole number of MB, so size * 100 % 100 is always 0 and the fraction
			// always reads ".0". 1,048,576 bytes gives 1024, then 1, then "1.0".
			return String.valueOf((size / 100)) + "."
					+ String.valueOf((size % 100));
		} else {
			// 1024MB以上仍以MB为单位，与移动网络的MB限制比较
			size = size * 100;
			// The largest int byte count, 2,147,483,647, gives 2047 MB here, so size * 100 is
			// 204700 and stays far inside the int range.
			return String.valueOf((size / 100)) + "."
					+ String.valueOf((size % 100));
		}
	}

	/**
	 * Replaces the callback shared by all instances. Passing null turns off the notifications.
	 */
	protected static void setCustomCallback(GApkUpdateCustomCallback callback) {
		sm_customCallback = callback;
	}
	

	/**
	 * Sets the limit, in whole MB, that the mobile-network branches compare the package size
	 * against. The test is strict less-than, so a size equal to the limit gets the mobile warning.
	 */
	protected static void setMobileDownloadMaxValue(int nMaxSize) {
		sm_nMobileDownloadThreshold = nMaxSize;
	}

	
	/**
	 * Created on first use and then cached per instance. Every handler logs through it.
	 */
	public Logger getLogger() {
		if (myLog == null) {
			myLog = Logger.getLogger(AutoUpgradeCallback.class);
		}
		return myLog;
	}

	@Override
	public void onDownloadCancel() {
		this.getLogger().error("onDownloadCancel");
		downloadDialog.dismiss();
		// Resetting here makes the next download's bar start from 0 instead of keeping the old
		// maximum.
		nDownloadProgress = 0;
	}

	@Override
	public void onDownloadChange(long haveRead, long total) {
		this.getLogger().debug(
				"onDownloadChange，progress[" + haveRead + "]," + "total["
						+ total + "]");
		// The division is done in float. For example, 512 of 2048 gives 0.25 * 100 = 25. A total
		// of 0 gives infinity, or NaN when haveRead is also 0, and the int cast turns those into
		// Integer.MAX_VALUE or 0.
		int pet = (int) (((float) haveRead / (float) total) * 100);
		// Lower percentages are ignored, so the bar never moves backwards.
		if (pet >= nDownloadProgress) {
			nDownloadProgress = pet;
			downloadDialog.setProgress(nDownloadProgress);
		}
	}

	@Override
	// 当下载内容完成之后，会被调用
	// 当发生异常时，success参数会是false
	public void onDownloadFinish(boolean success, String errorMessage) {
		this.getLogger().error(
				"onDownloadFinish，" + "success[" + success + "]," + "message["
						+ errorMessage + "]");
		if (!success) {
			// Retry hands this same instance back to startUpdate, so the same dialogs and progress
			// field are reused.
			final AutoUpgradeCallback callback = this;
			new AlertDialog.Builder(myContext).setTitle("文件下载出错")
					.setMessage(errorMessage).setCancelable(false)
					.setPositiveButton("重试", new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							myUpgradeUtils.startUpdate(callback);
						}
					}).setCancelable(false).show();
		} else {
			// Success forces the bar to 100 even if the last change reported less.
			nDownloadProgress = 100;
			downloadDialog.setProgress(nDownloadProgress);
		}
		// The progress dialog closes on both outcomes. On failure, the retry alert has already
		// been shown.
		downloadDialog.dismiss();
	}

	@Override
	public void onDownloadStart() {
		this.getLogger().debug("onDownloadStart");
		nDownloadProgress = 0;
		downloadDialog.setCancelable(false);
		downloadDialog.setMax(100);
		downloadDialog.setProgress(0);
		downloadDialog.setTitle("正在更新，请稍等");
		downloadDialog.show();
	}

	@Override
	public void onError(String msg) {
		this.getLogger().error("onError，" + "message[" + msg + "]");
		// The only button does nothing, and the dialog cannot be cancelled otherwise, so after a
		// verification error no retry is offered.
		new AlertDialog.Builder(myContext).setTitle("文件验证出错")
				.setMessage(msg).setCancelable(false)
				.setPositiveButton("OK", new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// do nothing 
					}
				}).setCancelable(false).show();
	}

	@Override
	public void onMD5CheckFinish(boolean success, String message) {
		this.getLogger().error(
				"onMD5CheckFinish，" + "success[" + success + "]," + "message["
						+ message + "]");
		// The spinner is closed on both outcomes, before any alert appears.
		this.md5CheckDialog.dismiss();
		if (!success) {
			// 弹窗提示md5出错，选择是否重新下载？
			final AutoUpgradeCallback callback = this;
			new AlertDialog.Builder(myContext).setTitle("文件验证出错")
					.setMessage(message).setCancelable(false)
					.setPositiveButton("重试", new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Retrying passes this instance to startUpdate again, the same as the
							// download-failure retry.
							myUpgradeUtils.startUpdate(callback);
						}
					}).setCancelable(false).show();
		}
	}

	@Override
	public void onMD5CheckStart() {
		this.getLogger().debug("onMD5CheckStart");
		md5CheckDialog.setTitle("MD5文件校验中");
		md5CheckDialog.setMessage("正在检查已经下载完成的文件，请稍等！");
		md5CheckDialog.show();
	}

	@Override
	public void onResetDownload(String message) {
		// Only logs. No dialog or progress value is changed.
		this.getLogger().error("onResetDownload，message[" + message + "]");
	}

	// 自身不会调用该接口
	public void onSetUpgradeCallbackInterface(GApkUpdateCustomCallback callback) {
		// This method and the one below call the same static setter, so either one replaces the
		// callback for every instance.
		setCustomCallback(callback);
	}

	// 自身不会调用该接口
	public void onSetUpgradeByVerCtrlCallbackInterface(GApkUpdateCustomCallback callback) {
		setCustomCallback(callback);
	}

	// 当获取到服务器上是否有更新资料的结果后，会被调用
	@Override
	public void onUpgradeInfoResult(final int ret, final String strInfo) {
		// 0：无需更新
		if (ret == 0) {
			// Code 0 ends here. With no custom callback set, nothing visible happens.
			if (sm_customCallback != null) {
				// 开发方可以选择这里跳转到什么页面
				sm_customCallback.onNotNeedUpate();
			}
			return;
		}
		// 1：需要更新
		if (ret == 1) {
			// 获取url的下载地址
			final String strDownloadUrl = strInfo.substring(strInfo.indexOf(":") + 1);
			// The package size comes from UpgradeUtility's static m_pakSize, narrowed to int
			// before getPrintSize formats it.
			final int nSize_Text = (int) UpgradeUtility.m_pakSize;
			// 格式化文件大小
			String strSize = getPrintSize(nSize_Text);
			// 获取文件大小，不足1M时没有小数点，按0M处理
			int nDotIndex = strSize.indexOf(".");
			// The part before the dot is the size in MB, also above 1024 MB. Results without
			// a dot count as 0, so anything under 1 MB always passes the mobile limit.
			final int nFinalSize = nDotIndex < 0 ? 0 : (int) Long.parseLong(strSize.substring(0, nDotIndex));
			// The URL is everything after the first colon of strInfo, so "abc:def" gives "def".
			// Without a colon, indexOf returns -1 and the whole string is used.
			this.getLogger().debug("onNeedUpate is :" + strDownloadUrl + "," + nSize_Text);
			// WiFi网络
			if (nNetworkStatus == 1) {
				// The WiFi prompt cannot be cancelled and has one button. Pressing it notifies the
				// custom callback with the URL and MB size, then starts the update.
				new AlertDialog.Builder(myContext)
				.setTitle("更新结果检测：")
				.setMessage("发现新版本，请点击确定更新。")
				.setPositiveButton("确定",
						new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (sm_customCallback != null) {
									sm_customCallback.onNeedUpate(strDownloadUrl, nFinalSize);
								}
								UpgradeUtility.startUpdate(AutoUpgradeCallback.this);

							}
						}).setCancelable(false).show();
			}
			// 移动网络
			if (nNetworkStatus == 2) {
				// With the default limit of 10, a 9 MB package gets the plain prompt and a 10 MB
				// one gets the mobile warning.
				if (nFinalSize < sm_nMobileDownloadThreshold) {
					new AlertDialog.Builder(myContext)
							.setTitle("更新结果检测：")
							.setMessage("发现新版本，请点击确定更新。")
							.setPositiveButton("确定",
									new OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											if (sm_customCallback != null) {
												sm_customCallback.onNeedUpate(strDownloadUrl, nFinalSize);
											}
											UpgradeUtility.startUpdate(AutoUpgradeCallback.this);
										}
									}).setCancelable(false).show();
				} else {
					// The warning also cannot be cancelled, and its only button still starts the
					// download. The warning informs the user but does not block the download.
					new AlertDialog.Builder(myContext)
							.setTitle("更新结果检测：")
							.setMessage(
									"当前您处于移动网络，"
											+ "更新内容大于" + sm_nMobileDownloadThreshold
											+ "M,请确认处于WiFi环境下或点击下载")
							.setPositiveButton("土豪任性下载",
									new OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											if (sm_customCallback != null) {
												sm_customCallback.onNeedUpate(strDownloadUrl, nFinalSize);
											}
											UpgradeUtility.startUpdate(AutoUpgradeCallback.this);
										}
									}).setCancelable(false).show();
				}
			}
			// With a status other than 1 or 2, neither branch ran, so this returns without a
			// dialog and without starting the update.
			return;
		}
		// Any code other than 0 or 1 ends here. OK forwards the code and text to onUpdateError and
		// retries nothing.
		new AlertDialog.Builder(myContext)
				.setTitle("执行更新操作出错")
				.setMessage("错误类型：[" + ret + "],"
						+ "错误消息[" + strInfo + "]")
				.setCancelable(false)
				.setPositiveButton("OK", new OnClickListener() {
					// 错误返回
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (sm_customCallback != null) {
							sm_customCallback.onUpdateError(ret, strInfo);
						}
					}
				}).setCancelable(false).show();
	}

	// 当获取到服务器上是否有更新资料的结果后，会被调用
	public void onUpgradeInfoResultWithUI(final int ret, final String strInfo, int showType) {
		// Follows the same flow as onUpgradeInfoResult but logs the result first. showType is not
		// read.
		this.getLogger().error("onUpgradeInfoResult:" + "result[" + ret + "],message[" + strInfo + "]");
		// 0：无需更新
		if (ret == 0) {
			if (sm_customCallback != null) {
				// 开发方可以选择这里跳转到什么页面
				sm_customCallback.onNotNeedUpate();
			}
			return;
		}
		// 1：需要更新
		if (ret == 1) {
			// 获取url的下载地址
			final String strDownloadUrl = strInfo.substring(strInfo.indexOf(":") + 1);
			final int nSize_Text = (int) UpgradeUtility.m_pakSize;
			// 格式化文件大小
			String strSize = getPrintSize(nSize_Text);
			// 获取文件大小，不足1M时没有小数点，按0M处理
			int nDotIndex = strSize.indexOf(".");
			final int nFinalSize = nDotIndex < 0 ? 0 : (int) Long.parseLong(strSize.substring(0, nDotIndex));
			this.getLogger().debug("onNeedUpate is :" + strDownloadUrl + "," + nSize_Text);
			// WiFi网络
			if (nNetworkStatus == 1) {
				new AlertDialog.Builder(myContext)
				.setTitle("更新结果检测：")
				.setMessage("发现新版本，请点击确定更新。")
				.setPositiveButton("确定",
						new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (sm_customCallback != null) {
									sm_customCallback.onNeedUpate(strDownloadUrl, nFinalSize);
								}
								UpgradeUtility.startUpdate(AutoUpgradeCallback.this);

							}
						}).setCancelable(false).show();
			}
			// 移动网络
			if (nNetworkStatus == 2) {
				if (nFinalSize < sm_nMobileDownloadThreshold) {
					new AlertDialog.Builder(myContext)
							.setTitle("更新结果检测：")
							.setMessage("发现新版本，请点击确定更新。")
							.setPositiveButton("确定",
									new OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											if (sm_customCallback != null) {
												sm_customCallback.onNeedUpate(strDownloadUrl, nFinalSize);
											}
											UpgradeUtility.startUpdate(AutoUpgradeCallback.this);
										}
									}).setCancelable(false).show();
				} else {
					new AlertDialog.Builder(myContext)
							.setTitle("更新结果检测：")
							.setMessage(
									"当前您处于移动网络，"
											+ "更新内容大于" + sm_nMobileDownloadThreshold
											+ "M,请确认处于WiFi环境下或点击下载")
							.setPositiveButton("土豪任性下载",
									new OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											if (sm_customCallback != null) {
												sm_customCallback.onNeedUpate(strDownloadUrl, nFinalSize);
											}
											UpgradeUtility.startUpdate(AutoUpgradeCallback.this);
										}
									}).setCancelable(false).show();
				}
			}
			return;
		}
		// Unlike the version-based handler below, OK here starts no new check.
		new AlertDialog.Builder(myContext)
				.setTitle("执行更新操作出错")
				.setMessage("错误类型：[" + ret + "],"
						+ "错误消息[" + strInfo + "]")
				.setCancelable(false)
				.setPositiveButton("OK", new OnClickListener() {
					// 错误返回
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (sm_customCallback != null) {
							sm_customCallback.onUpdateError(ret, strInfo);
						}
					}
				}).setCancelable(false).show();
	}

	// 当获取到服务器上是否有更新资料的结果后，会被调用
	public void onUpgradeInfoResultWithVersion(final int ret, final String strInfo, int newVersionCode) {
		// 0：无需更新
		if (ret == 0) {
			// Code 0 only notifies the custom callback, as in the two handlers above.
			// newVersionCode is not read anywhere in this method.
			if (sm_customCallback != null) {
				// 开发方可以选择这里跳转到什么页面
				sm_customCallback.onNotNeedUpate();
			}
			return;
		}
		// 1：需要更新
		if (ret == 1) {
			// 获取url的下载地址
			final String strDownloadUrl = strInfo.substring(strInfo.indexOf(":") + 1);
			final int nSize_Text = (int) UpgradeUtility.m_pakSize;
			// 格式化文件大小
			String strSize = getPrintSize(nSize_Text);
			// 获取文件大小，不足1M时没有小数点，按0M处理
			int nDotIndex = strSize.indexOf(".");
			final int nFinalSize = nDotIndex < 0 ? 0 : (int) Long.parseLong(strSize.substring(0, nDotIndex));
			this.getLogger().debug("onNeedUpate is :" + strDownloadUrl + "," + nSize_Text);
			// WiFi网络
			if (nNetworkStatus == 1) {
				new AlertDialog.Builder(myContext)
				.setTitle("更新结果检测：")
				.setMessage("发现新版本，请点击确定更新。")
				.setPositiveButton("确定",
						new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (sm_customCallback != null) {
									sm_customCallback.onNeedUpate(strDownloadUrl, nFinalSize);
								}
								UpgradeUtility.startUpdate(AutoUpgradeCallback.this);

							}
						}).setCancelable(false).show();
			} else if (nNetworkStatus == 2 && nFinalSize >= sm_nMobileDownloadThreshold) {
				// 移动网络且不小于限制时询问，其他网络同WiFi只提示一次
				new AlertDialog.Builder(myContext)
						.setTitle("更新结果检测：")
						.setMessage("当前处于移动网络是否更新?")
						.setPositiveButton("土豪任性下载",
								new OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (sm_customCallback != null) {
											sm_customCallback.onNeedUpate(strDownloadUrl, nFinalSize);
										}
										UpgradeUtility.startUpdate(AutoUpgradeCallback.this);

									}
								}).setCancelable(false).show();
			} else {
				// This branch covers mobile packages under the limit and any status other than 1
				// or 2, so here every status gets a prompt.
				new AlertDialog.Builder(myContext)
						.setTitle("更新结果检测：")
						.setMessage("发现新版本，请点击确定更新。")
						.setPositiveButton("确定",
								new OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (sm_customCallback != null) {
											sm_customCallback.onNeedUpate(strDownloadUrl, nFinalSize);
										}
										UpgradeUtility.startUpdate(AutoUpgradeCallback.this);
									}
								}).setCancelable(false).show();
			}
			return;
		}
		// Captures this instance so the OK handler can start a new check with it.
		final AutoUpgradeCallback callback = this;
		new AlertDialog.Builder(myContext)
				.setTitle("执行更新操作出错")
				.setMessage("错误类型：" + ret + "]," + "错误消息[" + strInfo + "]")
				.setCancelable(false).setPositiveButton("OK", new OnClickListener() {
					// 错误返回
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (sm_customCallback != null) {
							sm_customCallback.onUpdateError(ret, strInfo);
						}
						// After the error is reported, InitUpgradeAsync runs with the same context
						// and instance, so another check begins.
						UpgradeUtility.InitUpgradeAsync(myContext, callback);
					}
		}).setCancelable(false).show();
	}

}
