package com.rallalia.mobappcreator.GCM;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.HelperClasses.WebService;

import java.util.HashMap;
import java.util.Map;

/**
 * Gets this device's push token (kept as pref "pushToken") and sends it to the web service on
 * every start, so the builder can address push messages to the app.
 */
public class GcmHelper {

	// Project number of the builder's push account.
	private static final String SENDER_ID = "000000000000";

	private Context context;
	private MainConfig appState;
	private SharedPreferences prefs;

	public GcmHelper(Context context, MainConfig appState, Activity activity) {
		this.context = context;
		this.appState = appState;
		prefs = context.getSharedPreferences("mobappcreator_store", Context.MODE_PRIVATE);
	}

	public void InitPushServices() {
		Log.d("MobAppCreator", "GcmHelper - InitPushServices - Registering device");
		new registerTask().execute();
	}

	private class registerTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... theparams) {
			try {
				// A stored token is reused; only a new install asks the push service.
				String token = prefs.getString("pushToken", "");
				if (token.equals("")) {
					token = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
					prefs.edit().putString("pushToken", token).commit();
				}
				Map<String, String> params = new HashMap<String, String>();
				params.put("m", "registerDevice");
				params.put("pushToken", token);
				params.put("user", appState.getUDID());
				params.put("hash", appState.getHash());
				if (MainConfig.FINAL_APP)
					params.put("appType", "Android");
				else
					params.put("appType", "AndroidViewer");
				params.put("appVer", appState.getAppVersion());
				params.put("osVersion", appState.getOsVersion());
				params.put("device", appState.getDeviceInfo());
				String response = new WebService("https://api.example/api/v3/").webGet("", params);
				Log.d("MobAppCreator", "GcmHelper - registerTask - Token " + (response != null ? "sent" : "not sent"));
			} catch (Exception e) {
				Log.d("MobAppCreator", "GcmHelper - registerTask - Error " + e.getMessage());
			}
			return null;
		}
	}
}
