/*
 * Checks the config service for a newer app configuration and, when one arrives, switches the
 * running app over to it. doInBackground runs only when MainConfig.FINAL_APP is set, no other
 * retrieval is flagged in appState, and the device is online. It sends the current lastUpdate,
 * token and device details as a getConfig request. A reply that marks the app as updated is parsed
 * into ws, its files are fetched and renamed, and appConfig is written. onPostExecute then reads
 * the redraw flag set on the worker thread and relaunches MainActivity.
 */
package com.rallalia.mobappcreator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.rallalia.mobappcreator.HelperClasses.ConnectionDetector;
import com.rallalia.mobappcreator.HelperClasses.WebService;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Background task that asks the config service for changes. When the reply carries a new config
 * (not up to date, no server message), it downloads files, stores the raw reply under "appConfig"
 * and restarts into MainActivity.
 */
public class AsyncConfRetrieve extends AsyncTask<Void, Integer, Void> {

	private WebService webService;
	private ConnectionDetector cd;
	private Context mContext;
	private MainConfig appState;
	/**
	 * Written only on the background thread and read in onPostExecute, which AsyncTask runs after
	 * doInBackground returns.
	 */
	private Boolean redraw = false;
	private Activity activity;
	private SharedPreferences prefs;

	/**
	 * Parsed reply, handed to both the download and the rename helpers so they work from the same
	 * config.
	 */
	private WSResponse ws;

	public AsyncConfRetrieve(Context c) {

		this.mContext = c;
		// The context must be an Activity, or this cast throws ClassCastException; onPostExecute
		// needs it to start and finish activities.
		activity = (Activity) c;
		webService = new WebService("https://api.example/api/v3/");
		// Config snapshot taken once at construction; every request parameter below is read from
		// it.
		appState = Utils.getAppConfig(mContext);
		cd = new ConnectionDetector(c);
		this.prefs = c.getSharedPreferences("mobappcreator_store",
				Context.MODE_PRIVATE);
		Log.d("MobAppCreator",
				"AsyncConfRetrieve - Calling AsyncConfRetrieve");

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

		if (MainConfig.FINAL_APP == true) {

			if (appState.getRetrievingConf() == false) {
				synchronized (this) {

					if (cd.isConnectedToInternet() == true) {

						// Do the Web Service call
						Map<String, String> params = new HashMap<String, String>();
						// Sending the stored lastUpdate lets the service compare it against its
						// own copy and decide whether the config changed.
						params.put("lastUpdate", appState.getWs().getConfig()
								.getLastUpdate());
						if (MainConfig.FINAL_APP == true)
							params.put("appType", "Android");
						else
							params.put("appType", "AndroidViewer");
						params.put("appVer", appState.getAppVersion());
						params.put("osVersion", appState.getOsVersion());
						params.put("device", appState.getDeviceInfo());
						params.put("lat", String.valueOf(appState.getLat()));
						params.put("lon", String.valueOf(appState.getLng()));
						params.put("m", "getConfig");
						params.put("coreVer", "1");
						params.put("token", appState.getWs().getConfig()
								.getToken());
						params.put("user", appState.getUDID());
						params.put("hash", appState.getHash());

						String response = webService.webGet("", params);

						if (response != null) {

							// Stays empty when the reply is not JSON or has no config object,
							// because get("config") then returns null and the toString call
							// throws.
							String appUpdated = "";

							JSONParser parser = new JSONParser();
							try {
								JSONObject jsonObject = (JSONObject) parser.parse(response);
								appUpdated = ((JSONObject) jsonObject
										.get("config")).toString();
							} catch (Exception ex) {
								Log.d("MobAppCreator",
										"AsyncConfRetrieve - DoInbackground - Bad JSON response. "
												+ ex.getMessage());
							}

							// Reads config.appUpdated, for example "1" from
							// {"config":{"appUpdated":1}}. If that key is missing, the lookup
							// throws and appUpdated keeps the whole config JSON, which then counts
							// as an update.
							if (appUpdated.equals("") == false) {
								try {
									JSONObject jsonObject = (JSONObject) parser.parse(response);
									appUpdated = ((JSONObject) jsonObject
											.get("config")).get("appUpdated")
											.toString();
								} catch (Exception ex) {

								}
							} else
								appUpdated = "1";

							if (appUpdated.equals("1") == true) {
								Log.d("MobAppCreator",
										"AsyncConfRetrieve - DoInbackground - App is uptodate.");
							} else {
								Log.d("MobAppCreator",
										"AsyncConfRetrieve - DoInbackground - App updated. Redraw");
								try {
									// Gson maps the whole reply onto WSResponse. A null config or
									// any parse failure throws and lands in the catch below,
									// leaving redraw false.
									ws = new Gson().fromJson(response,
											WSResponse.class);

									// Look for server-side error
									String msg = ws.getConfig().getMessage();
									// A non-null message means nothing is downloaded, stored or
									// restarted. A config that parses restarts even when its
									// downloads fail, since appConfig is then emptied and the
									// restart loads the new config afresh.
									if (msg == null) {
										// Set before the downloads, so the restart happens
										// whichever storage branch follows.
										redraw = true;
										if (Utils.downloadAppFiles(mContext,
												appState, ws) == false) {
											Log.d("MobAppCreator",
													"AsynConfRetrieve - DoInbackground - Error downloading files.");
											prefs.edit()
													.putString("appConfig", "")
													.commit();
											if (Utils
													.renameDownloadedFiles(
															mContext,
															appState, ws) == false)
												Log.d("MobAppCreator",
														"AsynConfRetrieve - DoInBackground - Error renaming files.");

										} else {
											// Only when both the download and the rename succeed
											// is the full reply stored as appConfig; a rename
											// failure empties it instead.
											if (Utils
													.renameDownloadedFiles(
															mContext,
															appState, ws) == false) {
												Log.d("MobAppCreator",
														"AsynConfRetrieve - DoInbackground - Error renaming files.");
												prefs.edit()
														.putString(
																"appConfig", "")
														.commit();
											} else
												prefs.edit()
														.putString(
																"appConfig",
																response)
														.commit();
										}
									}

								} catch (Exception ex) {
									Log.d("MobAppCreator",
											"AsyncConfRetrieve - DoInbackground - JSON malformed exception. response: "
													+ response);
								}
							}
						}

					}// connected

					else
						Log.d("MobAppCreator",
								"AsynConfRetrieve - DoInbackground - No connection.");
				}
			} else
				Log.d("MobAppCreator",
						"AsynConfRetrieve - DoInbackground - Other thread running. Skipping.");
		} else
			Log.d("MobAppCreator",
					"AsynConfRetrieve - DoInbackground - Not final app. Skipping.");
		return null;
	}

	// Once the code has runns.
	@Override
	protected void onPostExecute(Void result) {

		if (redraw == true) {
			Log.d("MobAppCreator", "AsyncConfRetrieve - onPostExecute - Redraw app.");
			// Turning showSplash off before the relaunch lets the restarted activity know to skip
			// its splash.
			prefs.edit().putBoolean("showSplash", false).commit();
			Intent i = new Intent(activity, MainActivity.class);
			// FLAG_ACTIVITY_CLEAR_TASK only exists from Honeycomb (API 11) on, so older systems
			// fall back to CLEAR_TOP.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			else
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			activity.startActivity(i);
			activity.finish();
			// Ends the process after the new activity is requested, so in-memory state built from
			// the old config does not carry over into the relaunch.
			System.exit(0);
		}
	}
}
