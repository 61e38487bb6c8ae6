/*
 * Reports a single app event to the web service as an eventRegister request. The event is one
 * extra query parameter, registerType=registerData, added to the app and device details taken from
 * the stored config. The call is fire-and-forget: the outcome is only logged and nothing reaches
 * onPostExecute.
 */
package com.rallalia.mobappcreator;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.rallalia.mobappcreator.HelperClasses.ConnectionDetector;
import com.rallalia.mobappcreator.HelperClasses.WebService;

import java.util.HashMap;
import java.util.Map;

public class AsyncEventRegister extends AsyncTask<Void, Integer, Void> {

	private WebService webService;
	private ConnectionDetector cd;
	private MainConfig appState;
	private String registerType;
	private String registerData;

	/**
	 * registerType becomes a query parameter name, and registerData becomes its value.
	 */
	public AsyncEventRegister(Context c, String registerType,
			String registerData) {

		this.registerData = registerData;
		this.registerType = registerType;
		webService = new WebService("https://api.example/api/v3/");
		appState = Utils.getAppConfig(c);
		cd = new ConnectionDetector(c);
		Log.d("MobAppCreator",
				"AsyncEventRegister - Calling AsyncEventRegister");

	}

	// Before the thread starts
	@Override
	protected void onPreExecute() {
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
	}

	// Code run in the background
	@Override
	protected Void doInBackground(Void... theparams) {

		synchronized (this) {

			// When offline the event is dropped without any log or retry.
			if (cd.isConnectedToInternet() == true) {

				// Do the Web Service call
				Map<String, String> params = new HashMap<String, String>();
				// An unset FINAL_APP marks the request as coming from the viewer build.
				if (MainConfig.FINAL_APP == true)
					params.put("appType", "Android");
				else
					params.put("appType", "AndroidViewer");
				params.put("appVer", appState.getAppVersion());
				params.put("osVersion", appState.getOsVersion());
				params.put("device", appState.getDeviceInfo());
				params.put("lat", String.valueOf(appState.getLat()));
				params.put("lon", String.valueOf(appState.getLng()));
				params.put("m", "eventRegister");
				params.put("appID", appState.getWs().getConfig().getAppID());
				params.put("user", appState.getUDID());
				params.put("hash", appState.getHash());
				// This is put last, so a registerType equal to a fixed key such as "user" replaces
				// that key's value.
				params.put(registerType, registerData);
				// A null response is the only sign of failure used here.
				String response = webService.webGet("", params);
				if (response != null)
					Log.d("MobAppCreator", "AsyncEventRegister - Event registered " + registerType + " - " + registerData);
				else
					Log.d("MobAppCreator", "AsyncEventRegister - Could not register event " + registerType + " - " + registerData);

			}
		}

		return null;
	}

	// Once the code has runns.
	@Override
	protected void onPostExecute(Void result) {
	}
}
