package com.rallalia.mobappcreator.HelperClasses;

import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

public class NotificationsHelper {

	// Whether the user lets this app post notifications (called on KitKat and later)
	public static boolean isNotificationEnabled(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled();
		}
		// before N the setting is the hidden app op OP_POST_NOTIFICATION
		try {
			AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			int op = (Integer) AppOpsManager.class.getDeclaredField("OP_POST_NOTIFICATION").get(null);
			int mode = (Integer) AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class)
					.invoke(ops, op, context.getApplicationInfo().uid, context.getPackageName());
			return mode == AppOpsManager.MODE_ALLOWED;
		} catch (Exception e) {
			Log.d("MobAppCreator", "NotificationsHelper - isNotificationEnabled - " + e.toString());
			return true;
		}
	}
}
