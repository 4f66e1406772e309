/*
 * Builds upgrade event reports as JSON and posts them. Callers use the single instance from
 * getInstance, call Init with a Context, fill in identifiers and versions through the setters,
 * then call sendReport with four two-digit codes. Each report refreshes device and network data,
 * adds the fields its code combination selects, sends the packet asynchronously to a submit URL
 * fixed on first use, and increments the sequence number. Download start and stop reports share
 * startTime, stopTime and totalBytes to derive the download duration.
 */
package com.ralbelio.gameplus.upgrade;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.ralbelio.gameplus.upgradeutil.okhttp.OkHttpUtil;

import java.io.File;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class EventSubmit extends UtilityBase {

	/**
	 * Static, so the URL resolved by the first report is kept for later reports; the constructor
	 * clears both it and the flag below.
	 */
	private static String  m_strSubmitUrl      = null;   //data submit server url 
	private static boolean m_bInitSubmitUrl    = false;  //init submit url flag
    private static EventSubmit _instance       = null;
	private Context appContext;                          //application context
	private int  m_nAPILevel                   = 0;      //api level:Build.VERSION.SDK_INT
	/**
	 * Millisecond timestamp of the latest sendReport call, sent as mtime.
	 */
	private long mTime                         = 0;      //running time
	/**
	 * Zero until device details are first read in updateEventInfo; any other value stops them from
	 * being read again.
	 */
	private long lLastGetDeviceInfo            = 0;      //last getdeviceinfo

	/**
	 * Sequence number of the next report, starting at 0 and raised after each send.
	 */
	private int    nSeqID                      = 0;     //operation sequence id
	private String strSessionID                = null;  //session id
	private String strDevideID                 = null;  //device id
	private String strPackageName              = null;  //package name
	private String m_strManufacturer           = null;  //device manufacturer
	private String m_strModel                  = null;  //device brand + device model
	private String strCurrentVersion           = null;  //current version
	private String strTargetVersion            = null;  //target version
	private String m_strNetworkType            = null;  //network type
	private String strServerIP                 = null;  //server ip
	private String strHttpResCode              = null;  //http response code
	private String strAppID                    = null;  //app id
	private String strChannelID                = null;  //channel id
	/**
	 * Both timestamps are milliseconds set inside sendReport; totalBytes is set by
	 * setDownloadBytes before stop and finish reports.
	 */
	private long   startTime                   = 0;     //开始下载时间戳
	private long   stopTime                    = 0;     //结束下载时间戳
	private long   totalBytes                  = 0;     //下载字节数
	private Logger myLog                       = null;

	LinkedBlockingQueue eventSubmitQueue =new LinkedBlockingQueue(1000);	

	//******************************注意：在初始化时，一定要将appContext参数传入***************************************
    public EventSubmit() {
    	// Resets the shared submit URL state; the session id is the current time in milliseconds
    	// multiplied by 1000, so 1,700,000,000,000 becomes 1,700,000,000,000,000.
    	m_bInitSubmitUrl   = false;
    	m_strSubmitUrl     = null;
    	m_nAPILevel        = 0;
    	lLastGetDeviceInfo = 0;
    	nSeqID             = 0;
    	//generate session id
        strSessionID=Long.valueOf(System.currentTimeMillis()*1000).toString();
    }
    
    //**************************get instance*******************************
    public static EventSubmit getInstance() {
        // Creates the instance on the first call and returns that same object afterwards, so the
        // context and setter values carry over to every later report.
        if (_instance== null) {
            _instance = new EventSubmit();
        }
        return _instance;
    }
    
    //**************************get package name*******************************
    private String getAppInfo() {
    	// Joins the labels of packages lacking FLAG_SYSTEM as "a,b,c,"; the final substring drops
    	// the trailing comma, so it needs at least one such package, because an empty string gives
    	// an end index of -1.
    	String sysApps          =  "";
    	List<PackageInfo> pInfo =  appContext.getPackageManager().getInstalledPackages(0);
    	for (PackageInfo info:pInfo) {
            if((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0){
            	String mCName = info.applicationInfo.loadLabel(appContext.getPackageManager()).toString();
                sysApps       = sysApps + mCName + ",";
            }
        }
    	return sysApps.substring(0, sysApps.length()-1);
    }
    

    //**************************get network type*******************************
	private void getNetworkType() {
		// Encodes connection state as text: 1 gives "WIFI", 3 gives "other", 2 gives operator,
		// hyphen and mobile subtype such as "CMCC-13", and any other state leaves an empty string.
		int netState = CommonUtility.isNetworkAvailable(appContext);
	    // Cleared first so that a state with no match never keeps the previous report's value.
	    m_strNetworkType = "";
	     
	    if (1 == netState) {          //wifi
	    	m_strNetworkType = "WIFI";
	    } else if (3 == netState) {   //other
	    	m_strNetworkType = "other";
	    } else if (2 == netState) {   //mobile
	    	//获取运营商信息
	    	m_strNetworkType = GetNetworkOperator();
		    m_strNetworkType = m_strNetworkType + "-";
		    ConnectivityManager mConnectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			try{  
		        // With no active network, or on any exception, the value stays as operator plus
		        // hyphen, such as "CTCC-", with no subtype.
		        if (mConnectivityManager.getActiveNetworkInfo() == null) return;  
		        
			    NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();  
			    if (mNetworkInfo != null) {  
			    	if(mNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE){  
			    		//获取网络类型
			    		m_strNetworkType = m_strNetworkType + mNetworkInfo.getSubtype();
			    	}
			    }  
			}catch (Exception e) {
				return;
			}
	    }
		
		return ;
	}
    
    
	//**************************get network operator*******************************
    public String GetNetworkOperator() {
    	// Prefers the IMSI prefix; only when the IMSI is null and the SIM is ready is the SIM
    	// operator code matched exactly instead. Unmatched codes, a null context and any exception
    	// from the telephony calls all give "unknown".
    	String sNetworkOperatorID = "unknown"; // 运营商名称

    	if (null == appContext) {
    		return "unknown";
    	}
    	
	    TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
	    try {
	    	String imsi = telephonyManager.getSubscriberId();
		    if (null == imsi) {
		    	if (TelephonyManager.SIM_STATE_READY == telephonyManager.getSimState()) {
		    		String strNetworkOperatorName = telephonyManager.getSimOperator();
		    		if (null == strNetworkOperatorName) {
		    			return sNetworkOperatorID;
		    		}
		    		if (strNetworkOperatorName.equals("46000") || strNetworkOperatorName.equals("46002") || strNetworkOperatorName.equals("46007")) { //中国移动 
		    			sNetworkOperatorID = "CMCC";
		    		} else if (strNetworkOperatorName.equals("46001") || strNetworkOperatorName.equals("46006")) {  //中国联通
		    			sNetworkOperatorID = "CUCC";
		    		} else if (strNetworkOperatorName.equals("46003") || strNetworkOperatorName.equals("46005")) {  //中国电信
		    			sNetworkOperatorID = "CTCC";
		    		}
		    	}
			}else if (imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46007")) { //中国移动
				sNetworkOperatorID = "CMCC";
		    } else if (imsi.startsWith("46001") || imsi.startsWith("46006")) {
		    	sNetworkOperatorID = "CUCC";
		    } else if (imsi.startsWith("46003") || imsi.startsWith("46005")) {
		    	sNetworkOperatorID = "CTCC";
		    }
        } catch (Exception e) {                                                 
                
	    }
	    return sNetworkOperatorID;
    }
    
    //**************************initialize*******************************
    public boolean Init(Context context) {
        // The device id is read before the null check, so a null context still reaches
        // CommonUtility.getDeviceId; false is returned only for a null context.
        appContext         =  context;
        strDevideID        =  CommonUtility.getDeviceId(appContext);
        if (null == appContext) {
        	return false;
        }
        
        return true;
    }
    
	//**************************get apk current version*******************************
    public String getAPKCurrentVersion() {
    	return strCurrentVersion;
    }

    //**************************get apk target version*******************************
    public String getAPKTargetVersion() {
    	return strTargetVersion;
    }

    //**************************get logger*******************************
    public Logger getLogger() {
    	if (null == myLog) {
    		// Named after UpgradeUtility, so these messages share that class's log category.
    		myLog = Logger.getLogger(UpgradeUtility.class);
    	}
    	return myLog;
    }
     
    //**************************get server ip*******************************
    public String getServerIP() {
    	return strServerIP;
    }
    
    //**************************get app id*******************************
    public String getStrAppID() {
    	return strAppID;
    }
    
    //**************************get channel id*******************************
    public String getStrChannelID() {
    	return strChannelID;
    }
    
    //**************************get http response code*******************************
    public String getStrHttpResCode() {
    	return strHttpResCode;
    }
    
    //**************************get session id*******************************
    public String getStrSessionID() {
    	return strSessionID;
    }
    
    
    //**************************check if rooted************************************
    public String isRoot() {
    	try{
    	    // Returns the flag as a string: "1" when an su binary exists at either path, otherwise
    	    // "0", including when the check throws.
    	    if (new File("/system/bin/su").exists() || new File("/system/xbin/su").exists()){ // 普通su目录
                return "1";
    	    }
	        else {
	        	return "0";
	        }
    	}
    	catch (Exception e) {
        	return "0";
        }
    }
    
    //**************************send upgrade report*******************************
    public void sendReport(String strModuleCode,String strActionCode,String strStepCode,String strStateCode) {
    	sendReport(strModuleCode, strActionCode, strStepCode, strStateCode, "");
    }
     
    //**************************send upgrade report*******************************
    public void sendReport(String strModuleCode,String strActionCode,String strStepCode,String strStateCode, String strMsg) {
    	// The codes are parsed to ints for the comparisons below and joined unparsed into strCode,
    	// so ("12", "02", "00", "05") gives 12, 2, 0, 5 and "12020005"; text that is not a number
    	// throws NumberFormatException before anything is sent.
    	int nModule      = new Integer(strModuleCode);
    	int nAction      = new Integer(strActionCode);
    	int nStep        = new Integer(strStepCode);
    	int nState       = new Integer(strStateCode);
    	String strCode = strModuleCode + strActionCode + strStepCode + strStateCode;
    	
    	
    	//get alarm time	
    	mTime           = System.currentTimeMillis();
    
    	//get some information
    	updateEventInfo();

    	//generate json packet
    	JSONObject jsonObject = new JSONObject();
    	try {
    		jsonObject.put("apilevel", Integer.valueOf(m_nAPILevel).toString());
    		jsonObject.put("uuid", strDevideID);
    		jsonObject.put("networktype", m_strNetworkType);
    		jsonObject.put("platform", "android");
    		jsonObject.put("root", isRoot());
    		jsonObject.put("packagename", strPackageName);
    		jsonObject.put("device", m_strManufacturer + m_strModel);
    		jsonObject.put("projectid", strAppID);
    		jsonObject.put("dversion", "1");
    		jsonObject.put("sessionid", strSessionID);
    		jsonObject.put("sequence", new Integer(nSeqID).toString());
    		jsonObject.put("sdk_version", "3.7.0.8");
    		jsonObject.put("apkcversion", getAPKCurrentVersion());
    		jsonObject.put("channelid", strChannelID);
    		jsonObject.put("mtime", Long.toString(mTime));
    		//统一处理开始、结束下载事件
    		if (nModule == 12 && nAction == 02 && nStep == 0 && nState == 04)
	    	{
    			startTime = System.currentTimeMillis();
	    	}
    		if (nModule == 12 && nAction == 02 && nStep == 0 && (nState == 06 || nState == 07))
	    	{
    			stopTime  = System.currentTimeMillis();
    			// Duration is in whole seconds, and both fields are added only when it is at least
    			// one: a start at 1,000 ms and a stop at 1,800 ms gives 0 and no fields, while a
    			// stop at 5,500 ms gives 4.
    			if(startTime > 0 && stopTime > startTime)
    			{
    				long timeDiff = (stopTime - startTime)/1000;
    				if(timeDiff > 0)
    				{
    					jsonObject.put("totaltime", Long.toString(timeDiff));
    					jsonObject.put("totalbytes", Long.toString(totalBytes));
    				}
    			}
	    	}
    		// The target version goes on every download event from state 04 through 07.
    		if (nModule == 12 && nAction == 02 && nStep == 0 && nState >= 04 && nState <= 07)
	    	{
    			jsonObject.put("apktversion", getAPKTargetVersion());
	    	}
    		// The server address goes on 12/99/02 events with states 02 to 04, and the HTTP
    		// response code only on state 03.
    		if (nModule == 12 && nAction == 99 && nStep == 02 && nState >= 02 && nState <= 04)
	    	{
    			jsonObject.put("serverip", getServerIP());
	    	}
    		if (nModule == 12 && nAction == 99 && nStep == 02 && nState == 03)
	    	{
    			jsonObject.put("httpresponse", getStrHttpResCode());
	    	}
    		
    		// strMsg must not be null; the four-argument overload passes an empty string, which
    		// adds no msg field.
    		if (strMsg.length() > 0) {
    			jsonObject.put("msg", strMsg);
    		}
    		
    	}
    	catch (JSONException e) {
    		// A failed put is only logged; the object built so far is still sent below.
    		getLogger().error("get EventSubmit info json error:[" + e.getMessage() + "]");
    	}	
    	
    	String sJsonInfo = jsonObject.toString();   
    
		//print for debug
    	getLogger().debug("submit Code == " + strCode);
    	// The URL is taken from UpgradeUtility.m_dataSubmitUrl on the first report after
    	// construction, falling back to the built-in address when that is null or empty; later
    	// changes to it are not read.
    	if (!m_bInitSubmitUrl) {
    		//init submit url
    		m_strSubmitUrl = UpgradeUtility.m_dataSubmitUrl;
    		if (m_strSubmitUrl==null || m_strSubmitUrl.length()==0) {
    			m_strSubmitUrl = "http://upd-report.example:8080/launchersubmit/eventInfoSubmit";
    		}
    		getLogger().debug("submit url : " + m_strSubmitUrl);
    		m_bInitSubmitUrl = true;
    	}
    	
    	OkHttpUtil.getInstance().sendSubmitAsync(m_strSubmitUrl, strCode, sJsonInfo);
    	
    	// Incremented once the async call is issued, not on delivery, so sequence numbers count
    	// send attempts.
    	nSeqID=nSeqID+1;

		return;
    }
    
    
    //**************************set current version*******************************
    public void setAPKCurrentVersion(String strCurVersion) {
    	strCurrentVersion = strCurVersion;
    }
     
    //**************************set target version*******************************
    public void setAPKTargetVersion(String strTargetVersion) {
    	this.strTargetVersion = strTargetVersion;
    }
    
    //**************************set download bytes*******************************
    public void setDownloadBytes(long downloadBytes) {
    	totalBytes = downloadBytes;
    }
    
    //**************************set package name*******************************
    public void setPackageName(String strPackName) {
    	strPackageName = strPackName;
    }
    
    //**************************set server ip*******************************
    public void setServerIP(String strIP) {
    	strServerIP = strIP;
    }
    
    //**************************set app id*******************************
    public void setStrAppID(String strID) {
    	strAppID = strID;
    }
    
    //**************************set chennel id*******************************
    public void setStrChannelID(String strID) {
    	strChannelID = strID;
    }
    
    //**************************set http response code*******************************
    public void setStrHttpResCode(String strHttpCode) {
    	strHttpResCode = strHttpCode;
    }
    
    //**************************set session id*******************************
    public void setStrSessionID(String strSession) {
    	strSessionID = strSession;
    }
    
    
    //**************************update event info*******************************
    public void updateEventInfo() {
         
        // Manufacturer, model and API level are read on the first call made after Init has
        // supplied a context; reports sent before that keep the null and zero defaults.
        if (0 == lLastGetDeviceInfo && null != appContext) {
        	m_strManufacturer = android.os.Build.MANUFACTURER;
            m_strModel        = android.os.Build.MODEL;
            m_nAPILevel       = CommonUtility.getAndroidVersion();
            //device information is read only once
            lLastGetDeviceInfo = System.currentTimeMillis();
        }
        
        // Network type is refreshed on every report, unlike the device details above.
        getNetworkType();
        
        return ;
    }
}
