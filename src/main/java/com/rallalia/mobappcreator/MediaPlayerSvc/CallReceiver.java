/*
 * Registers a phone-state listener on its first broadcast and turns call states into commands for
 * MediaPlayerService. When the phone goes idle it sends the start action, and when it rings it
 * sends the pause action. Both are sent only while a media player section is configured. The
 * listener uses the context and app state saved by the latest onReceive.
 */
package com.rallalia.mobappcreator.MediaPlayerSvc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.Utils;

public class CallReceiver extends BroadcastReceiver {
 
	Context context = null;
	TelephonyManager telManager;
	MainConfig appState;
	/**
	 * Keeps the listener from being registered more than once for this receiver instance.
	 */
	boolean noCallListenerYet = true;

	private final PhoneStateListener phoneListener = new PhoneStateListener() {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {

			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				try {
					Log.d("MobAppCreator",
							"CallReceiver - onCallStateChanged - phone idle. Start service.");
					// -1 means no media player section, so no command is sent.
					if (appState.getMpSection() != -1) {
						Log.d("MobAppCreator", "CallReceiver - onCallStateChanged - phone idle. MpSection active.");
						Intent myIntent = new Intent(context, MediaPlayerService.class);
						// The command travels both as the "media_action" extra and as the intent
						// action.
						myIntent.putExtra("media_action", MediaPlayerService.ACTION_START_RECEIVER);
						myIntent.setAction("ACTION_START_RECEIVER");
						context.startService(myIntent);
					}
				} catch (Exception e) {
					Log.d("MobAppCreator", "CallReceiver - onCallStateChanged - phone idle. Exception: " + e.getMessage());
				}
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				try {
					Log.d("MobAppCreator",
							"CallReceiver - onCallStateChanged - phone ringing. Pause service.");
					if (appState.getMpSection() != -1) {
						Log.d("MobAppCreator", "CallReceiver - onCallStateChanged - phone ringing. MpSection active.");
						Intent myActionIntent = new Intent(context, MediaPlayerService.class);
						myActionIntent.putExtra("media_action", MediaPlayerService.ACTION_PAUSE_RECEIVER);
						myActionIntent.setAction("ACTION_PAUSE_RECEIVER");
						context.startService(myActionIntent);
					}
				} catch (Exception e) {
					Log.d("MobAppCreator", "CallReceiver - onCallStateChanged - phone ringing. Exception: " + e.getMessage());
				}

				break;
			// Off-hook and any other state send nothing.
			default:
			}
		}
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		// Refreshed on every broadcast because the listener reads these fields later.
		this.context = context;
		appState = Utils.getAppConfig(context);
		if (noCallListenerYet) {
			telManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			telManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
			noCallListenerYet = false;
		}
	}
}
