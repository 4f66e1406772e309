/*
 * Provides static helpers for an APK self-update flow: device identification, storage and
 * free-space checks, MD5 hashing, network type detection and launching the system package
 * installer. The install path starts at install, which stores the APK path in a static field that
 * the three installer-launching methods later read, so those methods depend on install having run
 * first. On Oreo-level devices without install permission, a settings screen is opened from the
 * activity given to setMainActivity. Its result must be passed back through onActivityResult to
 * resume installation. Device identifiers are cached in public static fields after the first
 * successful lookup.
 */
package com.ralbelio.gameplus.upgrade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

public class CommonUtility {
	/**
	 * Cached IMEI; an empty or null value makes getImei query the system again.
	 */
	public static String strImei;
	/**
	 * Cached Android ID; set to an empty string rather than null whenever the lookup gives
	 * nothing.
	 */
	public static String strAndroidID;
	/**
	 * Activity used to open the unknown-sources settings screen for a result; if it is never set,
	 * the permission request is only logged.
	 */
	private static Activity sm_mainActivity;
	private static Logger myLog = null;

	/**
	 * Request code for install-permission requests.
	 */
	static final int INSTALL_PACKAGES_REQUESTCODE = 100000 + 2385;
	/**
	 * Request code for the unknown-sources settings screen; onActivityResult only acts on results
	 * carrying this code.
	 */
	static final int GET_UNKNOWN_APP_SOURCES = 100000 + 95462;
	/**
	 * APK path recorded by install and read by every installer-launching method.
	 */
	static String sm_strApkFilePath = null;

	private static Logger getLogger() {
		if (myLog == null) {
			myLog = Logger.getLogger(CommonUtility.class);
		}

		return myLog;
	}

	/**
	 * Must be called before the install flow if the app may need to ask for unknown-source install
	 * permission.
	 */
	protected static void setMainActivity(Activity activity) {
		sm_mainActivity = activity;
	}

	/**
	 * Handles the return from the settings screen. RESULT_OK goes straight to the FileProvider
	 * install. Otherwise it re-checks the permission, because the user may have granted it without
	 * an OK result, and on success re-enters the Oreo check, which then installs.
	 */
	protected static void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
		if (requestCode == CommonUtility.GET_UNKNOWN_APP_SOURCES) {
			getLogger().debug("onActivityResult code: " + resultCode);
			if (resultCode == Activity.RESULT_OK) {
				androidNougatInstall(context);
			} else if (context.getPackageManager().canRequestPackageInstalls()) {//再次检测用户是否选择了允许安装
				androidOreoCheckPermissonAndInstall(context);
			}
		}
	}

	/**
	 * Each byte is masked to 0..255 before formatting, so negative bytes do not sign-extend. For
	 * example, -1 becomes "ff" and 10 becomes "a", which is padded to "0a". The output is two
	 * lowercase hex digits per byte.
	 */
	public static String byteArrayToHex(byte[] a) {
		String strHex = "";
		String strTemp = "";
		for (int i = 0; i < a.length; ++i) {
			strTemp = Integer.toHexString(a[i] & 0xFF);
			if (1 == strTemp.length()) {
				strTemp = "0" + strTemp;
			}
			strHex = strHex + strTemp;
			if (i < a.length - 1) {
				strHex = strHex + "";
			}
		}
		return strHex;
	}

	/**
	 * 0:no file
	 * 1:not enough
	 * 2:ok
	 */
	public static int checkFileExits(String strFilePath, long lFileLen) {
		File file = new File(strFilePath);
		int iRet = 0;
		long lFileSize = 0;

		// A missing path or a directory leaves the size at 0, which is reported as "no file".
		if (file.isFile() && file.exists()) {
			lFileSize = file.length();
		}

		if (lFileSize == 0) {
			iRet = 0;
			getLogger().debug("checkFileExits," + "FileLen[ " + "0" + " ]," + "Return " + iRet);
		} else if (lFileSize > 0 && lFileSize < lFileLen) {
			iRet = 1;
			getLogger().debug("checkFileExits," + "FileLen[" + lFileSize + "]," + "Return " + iRet);
		} else if (lFileSize == lFileLen) {
			iRet = 2;
			getLogger().debug("checkFileExits," + "FileLen[" + lFileSize + "]," + "Return " + iRet);
		} else {
			boolean bResult = file.delete();
			if (bResult) {
				getLogger().debug("checkFileExits," + "FileLen[" + lFileSize + "]," + "Del OK,Return " + iRet);
			} else {
				getLogger().debug("checkFileExits," + "FileLen[" + lFileSize + "]," + "Del Fail,Return " + iRet);
			}
			iRet = 0;
		}

		return iRet;
	}

	public static long getFileLen(String strFilePath) {
		File file = new File(strFilePath);
		// A missing path or a directory gives 0, the same as an empty file.
		return file.isFile() ? file.length() : 0;
	}

	/**
	 * Returns free bytes on external storage as available blocks times block size; for example,
	 * 1000 blocks of 4096 bytes give 4,096,000. It returns 0 when storage is not mounted.
	 */
	public static long getSDCardInfo() {
		long blockSize = 0;
		long availableBlocks = 0;

		String status = Environment.getExternalStorageState();

		if (status.equals(Environment.MEDIA_MOUNTED)) {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			blockSize = stat.getBlockSize();
			availableBlocks = stat.getAvailableBlocks();
		} else {
			getLogger().debug("getExternalStorageState not mounted!");
		}

		long lRet = availableBlocks * blockSize;

		if (lRet <= 0) {
			getLogger().debug("getSDCardInfo return false!");
		}
		return lRet;
	}

	/**
	 * Tests writability by creating and deleting a flag file inside the update directory on
	 * external storage, creating the directory if needed. An existing flag file counts as
	 * writable. Any exception yields false.
	 */
	public static boolean getSdcardWriteAuthority() {
		boolean bRet = false;
		try {
			String strPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			String strServerPackPath = strPath + File.separator + "GAPKUpdateService" + File.separator;
			String strTestFile = strServerPackPath + "write_test" + ".flag";
			File file = new File(strServerPackPath);
			if (!file.exists()) //判断文件目录是否存在
			{
				file.mkdirs();
			}
			File myTestFile = new File(strTestFile);
			if (myTestFile.exists()) {
				myTestFile.delete();
				bRet = true;
			} else {
				bRet = myTestFile.createNewFile();
				if (myTestFile.exists()) {
					myTestFile.delete();
				}
			}
		} catch (Exception e) {
			System.out.println("getSdcardWriteAuthority err! " + e);
			if (!bRet) {
				getLogger().debug("getSdcardWriteAuthority return false!");
			}
		}

		return bRet;

	}

	/**
	 * Same write probe as the variant without a context, but rooted in the app-specific external
	 * files directory.
	 */
	public static boolean getSdcardWriteAuthority(Context context) {
		boolean bRet = false;
		try {
			String strPath = context.getExternalFilesDir(null).getAbsolutePath();
			String strServerPackPath = strPath + File.separator + "GAPKUpdateService" + File.separator;
			String strTestFile = strServerPackPath + "write_test" + ".flag";
			File file = new File(strServerPackPath);
			if (!file.exists()) //判断文件目录是否存在
			{
				file.mkdirs();
			}
			File myTestFile = new File(strTestFile);
			if (myTestFile.exists()) {
				myTestFile.delete();
				bRet = true;
			} else {
				bRet = myTestFile.createNewFile();
				if (myTestFile.exists()) {
					myTestFile.delete();
				}
			}
		} catch (Exception e) {
			System.out.println("getSdcardWriteAuthority err! " + e);
			if (!bRet) {
				getLogger().debug("getSdcardWriteAuthority return false!");
			}
		}

		return bRet;

	}

	/**
	 * Hashes the string's bytes in the platform default charset and returns lowercase hex. It
	 * returns null only when MD5 is unavailable.
	 */
	public static String stringMD5(String input) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(input.getBytes());
			byte[] byteArray = messageDigest.digest();
			return byteArrayToHex(byteArray);
		} catch (java.security.NoSuchAlgorithmException e) {
			getLogger().error("stringMD5 Gen Fail:[" + "No Such Algorithm Exception:" + e.getMessage() + "]");
		}

		return null;
	}

	/**
	 * Streams the file through a DigestInputStream so the digest is updated as bytes are read.
	 * Read and open failures propagate as IOException; a missing MD5 algorithm returns null.
	 */
	public static String fileMD5(String innerFile) throws IOException {
		String strRet = null;
		DigestInputStream digestInputStream = null;
		FileInputStream fileInputStream = null;
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			fileInputStream = new FileInputStream(innerFile);
			digestInputStream = new DigestInputStream(fileInputStream, messageDigest);
			byte[] buffer = new byte[256 * 1024];
			while (digestInputStream.read(buffer) > 0) ;
			messageDigest = digestInputStream.getMessageDigest();
			byte[] resultByteArray = messageDigest.digest();
			strRet = byteArrayToHex(resultByteArray);
			getLogger().debug("fileMD5 Gen OK:" + "[" + strRet + "]");
		} catch (NoSuchAlgorithmException e) {
			getLogger().error("fileMD5 Gen Fail:[" + "No Such Algorithm Exception:" + e.getMessage() + "]");
		} finally {
			// Both streams are closed in finally, so an exception thrown while reading still
			// releases the file.
			if (digestInputStream != null) {
				digestInputStream.close();
			}
			if (fileInputStream != null) {
				fileInputStream.close();
			}
		}

		return strRet;
	}

	private static String getImei(Context context) {
		// 获取设备的DeviceId
		if (null != strImei && strImei.length() > 0) {
			return strImei;
		}
		try {
			TelephonyManager telephonyMgr =
					(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			strImei = telephonyMgr.getDeviceId(); // 获取IMEI
		} catch (Exception e) {
			getLogger().error("CommonUtility getDeviceId Exception:[" + e.getMessage() + "]");
			// The exception path caches an empty string, so the next call tries again.
			strImei = "";//赋个默认值，防止崩溃
		}
		return strImei;
	}

	private static String getAndroidId(Context context) {
		if (null != strAndroidID && strAndroidID.length() > 0) {
			return strAndroidID;
		}
		try {
			String szAndroidID = Settings.Secure.getString(
					context.getContentResolver(), Settings.Secure.ANDROID_ID);// 获取androidId

			// A null Android ID is normalized to an empty string.
			strAndroidID = szAndroidID == null ? "" : szAndroidID;
		} catch (Exception e) {
			getLogger().error("CommonUtility getDeviceId Exception:[" + e.getMessage() + "]");
			strAndroidID = "";//赋个默认值，防止崩溃
		}

		return strAndroidID;
	}

	/**
	 * Builds an identifier as IMEI, a dash, then Android ID. A missing IMEI becomes fifteen zeros
	 * and a missing Android ID becomes sixteen zeros. With both missing, the result is
	 * "000000000000000-0000000000000000".
	 */
	public static String getDeviceId(Context context) {
		String strDeviceId = "";
		String szIMEI = getImei(context);
		String szAndroidID = getAndroidId(context);
		if (null == szIMEI || 0 == szIMEI.length()) {
			szIMEI = "000000000000000";
		}

		if (null == szAndroidID || 0 == szAndroidID.length()) {
			szAndroidID = "0000000000000000";
		}

		strDeviceId = szIMEI + "-" + szAndroidID;
		getLogger().debug("CommonUtility getDeviceId:[" + strDeviceId + "]");
		return strDeviceId;
	}

	/**
	 * Returns the update directory path with a trailing separator; the directory itself is not
	 * created here.
	 */
	public static String getStoreageDir() {
		String sdcardPath = "";
		String externalPath = "";

		sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		externalPath = sdcardPath + File.separator + "GAPKUpdateService" + File.separator;

		return externalPath;
	}

	/**
	 * Returns an empty string when building the app-specific path throws.
	 */
	public static String getStoreageDir(Context context) {
		String sdcardPath = "";
		String externalPath = "";

		try {
			sdcardPath = context.getExternalFilesDir(null).getAbsolutePath();
			externalPath = sdcardPath + File.separator + "GAPKUpdateService" + File.separator;
		} catch (Exception e) {
			e.printStackTrace();
		}


		return externalPath;
	}

	public static int getAndroidVersion() {
		int version = Build.VERSION.SDK_INT;

		return version;
	}

	/**
	 * True only when the package installer activity resolves and is marked exported. The install
	 * methods use this to decide whether to target that activity explicitly.
	 */
	private static boolean checkSystemInstallerExported(Context context) {
		Intent intent = new Intent();
		intent.setClassName("com.android.packageinstaller", "com.android.packageinstaller.PackageInstallerActivity");
		boolean bRet = false;
		PackageManager packageManager = context.getPackageManager();
		ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (null != info) {
			bRet = info.activityInfo.exported;
		}

		getLogger().debug("checkSystemInstallerExported exported: " + bRet);
		return bRet;
	}

	public static void androidDefaultInstall(Context context) {
		Intent intent = new Intent();
		Uri uri = Uri.fromFile(new File(sm_strApkFilePath));
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		intent.setAction(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("return-data", false);
		if (checkSystemInstallerExported(context)) {
			getLogger().debug("checkInstallerExist ok");
			intent.setClassName("com.android.packageinstaller", "com.android.packageinstaller.PackageInstallerActivity");
		}
		try {
			context.startActivity(intent);
			getLogger().debug("start androidDefaultInstall");
		} catch (Exception ae) {
			getLogger().debug(ae.getMessage());
		}
	}

	/**
	 * Nougat-and-later path: wraps the APK in a content URI from a FileProvider whose authority is
	 * the package name plus ".update.fileprovider". That authority must match the provider
	 * declared by the app. Read permission on the URI is granted to the installer through the
	 * intent flag.
	 */
	public static void androidNougatInstall(Context context) {
		File apkFile = new File(sm_strApkFilePath);
		Uri apkUri = null;
		Intent intent = new Intent();
		String managedUri = TextUtils.concat(context.getPackageName(), ".update.fileprovider").toString();
		getLogger().debug("current uri name is : " + managedUri);
		try {
			apkUri = FileProvider.getUriForFile(context, managedUri, apkFile);
		}catch (Exception e){
			getLogger().debug(e.getMessage());
		}

		intent.setAction(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
		intent.putExtra("return-data", false);
		if (checkSystemInstallerExported(context)) {
			getLogger().debug("checkInstallerExist ok");
			intent.setClassName("com.android.packageinstaller", "com.android.packageinstaller.PackageInstallerActivity");
		}
		try {
			context.startActivity(intent);
			getLogger().debug("start androidNougatInstall");
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Installs directly when the app targets Oreo or later and already holds install permission.
	 * Otherwise it opens the per-app unknown-sources settings screen, and the result comes back
	 * through onActivityResult.
	 */
	public static void androidOreoCheckPermissonAndInstall(Context context) {
		boolean bHavaPermisson = false; //默认没有安装权限，需要申请
		int nTargetVersion = context.getApplicationInfo().targetSdkVersion;
		getLogger().debug("android target version is: " + nTargetVersion);
		if (nTargetVersion >= android.os.Build.VERSION_CODES.O && context.getPackageManager().canRequestPackageInstalls()) {
			bHavaPermisson = true;
			getLogger().debug("have the install permission");
			androidNougatInstall(context);
		}

		if (!bHavaPermisson) {
			getLogger().debug("开始设置未知来源应用安装权限。");
			String packageName = context.getPackageName();
			Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + packageName));
			try {
				if (sm_mainActivity != null) {
					sm_mainActivity.startActivityForResult(intent, GET_UNKNOWN_APP_SOURCES);
					getLogger().debug("设置未知来源应用安装权限调用完毕。");
				} else {
					getLogger().debug("main activity is null, invalid param.");
				}
			}catch (Exception e){
				getLogger().debug(e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns true once an installer or settings screen has been launched, not when installation
	 * finishes. It returns false only for a missing, non-regular or empty file.
	 */
	public static boolean install(Context context, String strFilePath) {
		getLogger().debug("into package install.");
		EventSubmit.getInstance().sendReport("12", "02", "00", "08");

		boolean bRet = false;
		// The path must be stored before the install methods below run, since they read it from
		// this field.
		sm_strApkFilePath = strFilePath;
		File file = new File(sm_strApkFilePath);
		if (!file.exists() || !file.isFile() || 0 >= file.length()) {
			getLogger().error("install Fail:[" + "File Error" + "]");
			bRet = false;
		} else {
			getLogger().debug("apk file is valid.");
			// Makes the APK world-readable so an installer running as another user can open it.
			// Failure is only printed.
			String strCmd = "chmod 644 " + file.getPath();
			Runtime runtime = Runtime.getRuntime();
			try {
				runtime.exec(strCmd);
			} catch (IOException e) {
				e.printStackTrace();
			}

			int sysVersion = CommonUtility.getAndroidVersion();
			getLogger().debug("android os version: " + String.valueOf(sysVersion));
			int nTargetVersion = context.getApplicationInfo().targetSdkVersion;
			getLogger().debug("targert version: " + nTargetVersion);
			// Both the device OS and the app's target SDK must reach a level for its path to be
			// used. For example, an Oreo device with an app targeting Nougat takes the
			// FileProvider path without the permission check.
			if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) && (nTargetVersion >= android.os.Build.VERSION_CODES.O)) {
				getLogger().debug("into androidOreoCheckPermissonAndInstall");
				androidOreoCheckPermissonAndInstall(context);
			} else if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) && (nTargetVersion >= android.os.Build.VERSION_CODES.N)) {
				getLogger().debug("into androidNougatInstall");
				androidNougatInstall(context);
			} else {
				getLogger().debug("into androidDefaultInstall");
				androidDefaultInstall(context);
			}
			bRet = true;
		}
		return bRet;
	}

	/**
	 * 0:no network
	 * 1:wifi
	 * 2:mobile
	 * 3:other
	 */
	public static int isNetworkAvailable(Context context) {
		int nRetValue = 0;
		TelephonyManager phone = (TelephonyManager)
				context.getSystemService(Context.TELEPHONY_SERVICE);
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isAvailable()) {
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				return 1;
			} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)// 判断为mobile类型
			{
				int type = phone.getNetworkType();
				System.out.println("网络类型: " + "type:" + type);
				// Only the listed cellular types map to 2. Any other cellular type reported by the
				// phone, and any non-Wi-Fi, non-mobile connection, map to 3.
				switch (type) {
					case TelephonyManager.NETWORK_TYPE_GPRS:
					case TelephonyManager.NETWORK_TYPE_EDGE:
					case TelephonyManager.NETWORK_TYPE_UMTS:
					case TelephonyManager.NETWORK_TYPE_CDMA:
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
					case TelephonyManager.NETWORK_TYPE_1xRTT:
					case TelephonyManager.NETWORK_TYPE_HSDPA:
					case TelephonyManager.NETWORK_TYPE_HSUPA:
					case TelephonyManager.NETWORK_TYPE_HSPA:
					case TelephonyManager.NETWORK_TYPE_IDEN:
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
					case TelephonyManager.NETWORK_TYPE_LTE:
					case TelephonyManager.NETWORK_TYPE_EHRPD:
					case TelephonyManager.NETWORK_TYPE_HSPAP: {
						nRetValue = 2;
						break;
					}
					default: {
						nRetValue = 3;
					}
				}
			} else {
				nRetValue = 3;
			}
		}

		return nRetValue;
	}
}
