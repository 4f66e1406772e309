/*
 * Exposes static entry points for Unity scripts, which forward upgrade requests to one shared
 * UpgradeUtility instance or to GApkUpdateInterface, all reporting through one shared
 * GApkUpdateU3dCallback. The callback is initialized once, by whichever check, init or start
 * method runs first, and the config string passed to later calls is ignored. Asynchronous requests
 * are posted to UnityPlayer.currentActivity's UI thread and return before they run, while the
 * InitUpgrade methods and network checks run on the caller's thread and return a result.
 */
package com.ralbelio.gameplus.upgrade;

import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class GApkUpdateU3dWrap extends UnityPlayerActivity {
    static private String TAG = "U3DWRAP";
    /**
     * Created when the class loads and shared by every static method, so values passed to the
     * setters reach the same object that later calls use.
     */
    static private UpgradeUtility s_updateUtil = new UpgradeUtility();
	static private GApkUpdateU3dCallback s_callback = new GApkUpdateU3dCallback();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    //0：网络不可用
    //1：WIFI
    //3：其他（包括4G网络和代理方式接入的网络）
    //2：移动网络
    static public int CheckNetWorkStatus(){
    	// Goes through GApkUpdateInterface, while checkNetworkStatus below calls the shared
    	// UpgradeUtility; both pass false and return one of the codes listed above.
    	int nResult = 0;
    	Log.v(TAG, "call CheckNetWorkStatus");
    	nResult = GApkUpdateInterface.checkNetworkStatus(UnityPlayer.currentActivity,false);
    	Log.v(TAG, "end call CheckNetWorkStatus");
    	return nResult;
    };
    
    
    //************初始化配置文件
    //strJson:待解析的配置数据
    static public void InitUpdateConfig(String strJson) throws Exception{
    	Log.v(TAG, "call InitUpdateConfig");
    	s_updateUtil.InitUpdateConfig(strJson);
    };
    
    //************检查是否更新----------------------------------------------------------------
    //f_nTimeout连接超时时间:单位毫秒
    static public void CheckForUpdates(String strConfig,int f_nTimeout,String f_strAreaId){
    	Log.v(TAG, "call v2 InitUpgradeAsync");
    	// Only the first initializing call's config reaches the callback, since the flag stays
    	// true afterwards.
    	if (!bCallbackInit) {
        	s_callback.Init(strConfig);
        	bCallbackInit = true;
        }
    	// The check runs later on the UI thread, so this method returns before it starts and
    	// results arrive only through s_callback.
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	GApkUpdateInterface.checkForUpdates(UnityPlayer.currentActivity, f_nTimeout,f_strAreaId, s_callback);
            }
        });

    	Log.v(TAG, "end call v2 InitUpgradeAsync");
    };
    //异步初始化并检查更新
    static public void InitUpgradeAsync(String strConfig){
    	Log.v(TAG, "call v1 InitUpgradeAsync");
    	if (!bCallbackInit) {
        	s_callback.Init(strConfig);
        	bCallbackInit = true;
        }
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				s_updateUtil.InitUpgradeAsync(UnityPlayer.currentActivity, s_callback);
			}
		});
    	Log.v(TAG, "end call v1 InitUpgradeAsync");
    };
    
    //初始化并检查更新
    //f_nTimeout连接超时时间:单位毫秒
    //f_strAreaId:区域ID
    static public void InitUpgradeAsync(String strConfig,int f_nTimeout,String f_strAreaId){
    	Log.v(TAG, "call v2 InitUpgradeAsync");
    	if (!bCallbackInit) {
        	s_callback.Init(strConfig);
        	bCallbackInit = true;
        }
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				s_updateUtil.InitUpgradeAsync(UnityPlayer.currentActivity, f_nTimeout,f_strAreaId,s_callback);
			}
		});
    	Log.v(TAG, "end call v2 InitUpgradeAsync");
    };
    
    //等待升级初始化完成
    //nTimeout：超时等待时间，单位毫秒
    static public int InitUpgradeEx(int nTimeout){
    	int nResult = -100;
    	Log.v(TAG, "call v1 InitUpgrade");
		// Called directly on the caller's thread rather than posted, so its result can be
		// returned; the -100 set above is replaced by this value.
		nResult = s_updateUtil.InitUpgrade(UnityPlayer.currentActivity,nTimeout);
    	Log.v(TAG, "end call v1 InitUpgrade,Result[" + nResult + "]");
    	return nResult;
    };
    /**
     * Area-id variant of InitUpgradeEx, with the same direct call on the caller's thread.
     */
    static public int InitUpgradeEx(int nTimeout,String strAreaId){
    	int nResult = -100;
    	Log.v(TAG, "call v2 InitUpgrade");
		nResult = s_updateUtil.InitUpgrade(UnityPlayer.currentActivity,nTimeout,strAreaId);
    	Log.v(TAG, "end call v2 InitUpgrade,Result[" + nResult + "]");
    	return nResult;
    };

    
    //同InitUpgradeEx，使用默认超时3000毫秒
    //-------------------------------------------------------------------------------------------------------
	static public int InitUpgrade()
	{
		return InitUpgradeEx(3000);
	}
	static public int InitUpgrade(String strAreaId)
	{
		return InitUpgradeEx(3000,strAreaId);
	}
	
	//************带界面的更新
    //strUiParam:界面参数
    //nUiParam:显示界面样式
    static public void UpdateWithUI(String strUiParam, int nUiParam){
    	Log.v(TAG, "call UpdateWithJson");
    	GApkUpdateInterface.updateWithUI(UnityPlayer.currentActivity, strUiParam, nUiParam);
    	Log.v(TAG, "end call UpdateWithJson");
    }; 
	
    /**
     * Set by whichever of CheckForUpdates, InitUpgradeAsync, StartUpdate or startUpdate runs
     * first, and never reset, so the callback cannot be initialized again with a new config.
     */
    static private boolean bCallbackInit = false;
    
    static public void SetChannelId(String strChannelId)
	{
    	Log.v(TAG, "call SetChannelId");
    	s_updateUtil.SetChannelId(strChannelId);
	}
    
    static public void SetGameId(String strGameId)
	{
    	Log.v(TAG, "call SetGameId");
    	s_updateUtil.SetGameId(strGameId);
	}
    
    static public void SetVerCtrlUrl(String strVerCtrlUrl)
	{
    	Log.v(TAG, "call SetVerCtrlUrl");
    	s_updateUtil.SetVerCtrlUrl(strVerCtrlUrl);
	}
    
    static public void SetDataSubmitUrl(String strDataSubmitUrl)
	{
    	Log.v(TAG, "call SetDataSubmitUrl");
    	s_updateUtil.SetDataSubmitUrl(strDataSubmitUrl);
	}
    
    /**
     * Starts through GApkUpdateInterface, whereas startUpdate below uses the shared UpgradeUtility
     * instance; both initialize the callback first if needed.
     */
    static public void StartUpdate(String strInitParam)
    {
    	Log.v(TAG, "call startUpdate,in[" + strInitParam + "]");
    	if (!bCallbackInit)
    	{
    		Log.v(TAG, "call startUpdate,not init,start init[" + strInitParam + "]");
    		s_callback.Init(strInitParam);
    		bCallbackInit = true;
    		Log.v(TAG, "init[" + strInitParam + "] OK");
    	}

    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	Log.v(TAG, "call s_updateUtil.startUpdate");
            	GApkUpdateInterface.startUpdate(s_callback);
            	Log.v(TAG, "end call s_updateUtil.startUpdate");
            }
        });

    	Log.v(TAG, "end call StartUpdate");
    }
    
    static public void StopUpdate()
    {
    	Log.v(TAG, "call StopUpdate");
    	// Runs directly on the caller's thread, unlike stopUpdate below, which posts
    	// UpgradeUtility.stopUpdate to the UI thread.
    	GApkUpdateInterface.stopUpdate();
    	Log.v(TAG, "end call StopUpdate");
    }
    
    //------------------------------------------------------------
    static public int checkNetworkStatus()
    {
    	int nResult = 0;
    	Log.v(TAG, "call checkNetworkStatus,in[" + UnityPlayer.currentActivity +"]");
    	// Same query as CheckNetWorkStatus but through the shared UpgradeUtility; the activity is
    	// logged alongside it.
    	nResult = s_updateUtil.checkNetworkStatus(UnityPlayer.currentActivity,false);
    	Log.v(TAG, "end call checkNetworkStatus,Result[" + nResult + "]");
    	return nResult;
    }
    
    static public void startUpdate(String strInitParam)
    {
    	Log.v(TAG, "call startUpdate,in[" + strInitParam + "]");
    	if (!bCallbackInit)
    	{
    		Log.v(TAG, "call startUpdate,not init,start init[" + strInitParam + "]");
    		s_callback.Init(strInitParam);
    		bCallbackInit = true;
    		Log.v(TAG, "init[" + strInitParam + "] OK");
    	}

    	// Posted to the UI thread, so the log line after it runs before the update starts.
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	Log.v(TAG, "call s_updateUtil.startUpdate");
            	s_updateUtil.startUpdate(s_callback);
            	Log.v(TAG, "end call s_updateUtil.startUpdate");
            }
        });

    	Log.v(TAG, "end call startUpdate");
    }
    
    static public void stopUpdate()
    {
    	Log.v(TAG, "call stopUpdate");
    	// Posted to the UI thread, as the start request is; when called from that thread,
    	// runOnUiThread runs it at once.
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	s_updateUtil.stopUpdate();
            }
        });
    	Log.v(TAG, "end call stopUpdate");
    }	
}
