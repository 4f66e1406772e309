/*
 * Singleton that posts a step code and JSON text as a form to a URL. The call is queued on
 * OkHttp's own threads, so sendSubmitAsync returns at once and the outcome is only logged.
 */
package com.ralbelio.gameplus.upgradeutil.okhttp;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.log4j.Logger;

/**
 * 升级步骤上报：异步发送，不阻塞调用方
 */
public class OkHttpUtil {
	private static OkHttpUtil sm_instance = null;
	private final OkHttpClient m_client = new OkHttpClient();
	private final Logger myLog = Logger.getLogger(OkHttpUtil.class);

	/**
	 * Synchronized so that concurrent first calls create just one instance and one shared
	 * OkHttpClient.
	 */
	public static synchronized OkHttpUtil getInstance() {
		if (sm_instance == null) {
			sm_instance = new OkHttpUtil();
		}
		return sm_instance;
	}

	// 以表单提交一条上报：code为步骤码，info为json内容
	public void sendSubmitAsync(final String strUrl, final String strCode, String strJson) {
		FormBody body = new FormBody.Builder().add("code", strCode).add("info", strJson).build();
		Request request = new Request.Builder().url(strUrl).post(body).build();
		m_client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				myLog.error("submit[" + strCode + "] to [" + strUrl + "] failed:[" + e.getMessage() + "]");
			}

			@Override
			public void onResponse(Call call, Response response) {
				// isSuccessful covers statuses 200 to 299, and any other status is logged.
				if (!response.isSuccessful()) {
					myLog.error("submit[" + strCode + "] to [" + strUrl + "] answered [" + response.code() + "]");
				}
				// Closing releases the response body and lets its connection be reused.
				response.close();
			}
		});
	}
}
