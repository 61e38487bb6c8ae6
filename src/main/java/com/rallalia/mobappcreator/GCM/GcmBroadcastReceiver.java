/*
 * Handles an incoming push intent: only ordinary messages with a "message" extra pass, and each is
 * stored before the notification is posted.
 */
package com.rallalia.mobappcreator.GCM;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.rallalia.mobappcreator.MainActivity;
import com.rallalia.mobappcreator.R;

/**
 * Keeps an arriving push message as pref "pushMessage", which MainActivity shows at the next
 * start, and posts it as notification 0, which opens MainActivity.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		// Other message types, and messages without text, return early, leaving the stored message
		// and the notifications as they were.
		if (!GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(
				GoogleCloudMessaging.getInstance(context).getMessageType(intent)) || message == null)
			return;
		Log.d("MobAppCreator", "GcmBroadcastReceiver - onReceive - Push message: " + message);
		// commit writes before returning, so the message is saved before the notification appears;
		// a new message overwrites the previous one.
		context.getSharedPreferences("mobappcreator_store", Context.MODE_PRIVATE).edit()
				.putString("pushMessage", message).commit();

		// With request code 0 and FLAG_UPDATE_CURRENT, every notification reuses the same
		// PendingIntent.
		PendingIntent pi = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		// Posting under the fixed id 0 replaces any earlier push notification instead of adding
		// another.
		NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// MainActivity clears id 0 when it shows the message.
		nMgr.notify(0, new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(message)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setAutoCancel(true)
				.setContentIntent(pi).build());
	}
}
