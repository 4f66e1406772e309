/*
 * Restarts the app by scheduling its launch activity through AlarmManager and then killing the
 * current process.
 */
package com.nornetia.shelter;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.os.SystemClock;

public class AndroidSystemUtil {

	// time毫秒后由AlarmManager重新启动应用，然后结束当前进程
	public static void RestartAPP(Context context, int time) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// CLEAR_TASK makes the relaunch start in a fresh task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent restartIntent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The delay counts from now on the elapsed-since-boot clock, so time 500 fires half a
		// second later.
		alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + time, restartIntent);
		Process.killProcess(Process.myPid());
	}
}
