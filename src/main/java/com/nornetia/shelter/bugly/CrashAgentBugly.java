/*
 * Keeps the context passed to SetContext in a static field, and each call replaces it.
 */
package com.nornetia.shelter.bugly;

import android.content.Context;

// 崩溃上报：保存上报使用的上下文
public class CrashAgentBugly {
	private static Context sm_context;

	public static void SetContext(Context context) {
		sm_context = context;
	}
}
