package com.rallalia.mobappcreator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallalia.mobappcreator.GCM.GcmHelper;
import com.rallalia.mobappcreator.GridMenu.GridMenuActivity;
import com.rallalia.mobappcreator.HelperClasses.ConnectionDetector;
import com.rallalia.mobappcreator.HelperClasses.ObjectCache;
import com.rallalia.mobappcreator.HelperClasses.WebService;
import com.rallalia.mobappcreator.ListMenu.ListMenu;
import com.rallalia.mobappcreator.Login.LoginVC;
import com.rallalia.mobappcreator.MediaPlayerSvc.MediaPlayerService;
import com.rallalia.mobappcreator.PluginModule.PluginVCActivity;
import com.rallalia.mobappcreator.TemplateMenu.TemplatesVC;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Launch screen. The final app loads a stored or downloaded config and draws it. The previewer
 * first logs in or picks a template to get a token, then loads that config.
 */
public class MainActivity extends FragmentActivity {

	private EditText mPassText, mUserText;
	private MainConfig appState;
	private String email, appId, appToken;
	private Boolean connected = false;
	private Boolean validApp = false;
	private Boolean localConfig = false;
	private ProgressDialog progressDialog;
	private int measuredHeight = 0;
	private int measuredWidth = 0;
	private WSResponse ws;
	private ObjectCache oc;
	private WebService webService;
	private ConnectionDetector cd;
	private boolean loggedIn = false;
	private boolean startupRunning = false;
	private ImageView ivSplash;
    private SharedPreferences prefs;
    private String pushMessage;
    private Activity activity;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow();
		// Must run before setContentView, which happens further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Create global configuration object

		appState = Utils.getAppConfig(this, true);
		
        oc = new ObjectCache();
        oc.clearObjectCache(this, appState);
        
		// Store screen dimensions.
		WindowManager windowManager = getWindowManager();
		// Display.getSize exists from API 13. Older devices use the deprecated width and height
		// getters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			windowManager.getDefaultDisplay().getSize(size);
			measuredWidth = size.x;
			measuredHeight = size.y;
		} else {
			Display display = windowManager.getDefaultDisplay();
			measuredWidth = display.getWidth();
			measuredHeight = display.getHeight();
		}
		
        // Get the app's shared preferences.
        
		prefs = getSharedPreferences("mobappcreator_store", MODE_PRIVATE);
        
		// Create connection detector object.
		cd = new ConnectionDetector(this);

		// Save screen dimensions to config.
		appState.setDisplayHeight(measuredHeight);
		appState.setDisplayWidth(measuredWidth);
		Log.d("MobAppCreator", "MainActivity - Device size width "
				+ measuredWidth + " height " + measuredHeight);
		prefs.edit().putInt("displayHeight", measuredHeight).commit();
		prefs.edit().putInt("displayWidth", measuredWidth).commit();

		// Create WebService object.
		webService = new WebService("https://admin.builder-service.example/api/v3/");

		//Initialize Google Cloud Messaging.
		GcmHelper gcm = new GcmHelper(getApplicationContext(), appState, this);
		gcm.InitPushServices();
		
		// Retrieve latest push message if there is one.
		pushMessage = prefs.getString("pushMessage", "");
        
        activity = this;

		// Load splash screen according to specific resolution.
		if (this.measuredWidth > 320)
			setContentView(R.layout.login_view_frame);
		else if (this.measuredWidth > 240)
			setContentView(R.layout.login_view_frame_lq);
		else
			setContentView(R.layout.login_view_frame_ldpi);

		// Get image splash screen view.
		ivSplash = (ImageView) this.findViewById(R.id.splash_img);

		// Set splash image resource.
		if (this.appState.getIsBigScreen())
			ivSplash.setImageResource(R.drawable.splash_image_big);
		else
			ivSplash.setImageResource(R.drawable.splash_image);

		// Hide by default.
		ivSplash.setVisibility(View.GONE);

		// Check for splash screen request on preferences.
		if (!prefs.getBoolean("showSplash", true)) {
			// Setting config variable will be assumed the user chose not to
			// see
			// splash screen.
			appState.setShowSplash(false);
			// Remove setting from preferences.
			prefs.edit().remove("showSplash").commit();
		}

		// Check for force app files re-dowbload on preferences.
		if (prefs.getBoolean("forceAppFilesDownload", false)) {
			Log.d("MobAppCreator",
					"MainActivity - App files download are forced");
			// Force files download.
			appState.setForceAppFilesDownload(true);
			// Remove setting from preferences.
			prefs.edit().remove("forceAppFilesDownload").commit();
			// Set empty app config to preferences.
			prefs.edit().putString("appConfig", "").commit();
		}

		// Check if splash screen display is active or not.
		if (!MainConfig.FINAL_APP && appState.getShowSplash()) {

			// Make splash visible.
			ivSplash.setVisibility(View.VISIBLE);

			// On the viewer version, display the splash for 4 seconds.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					// Hide splash.
					ivSplash.setVisibility(View.GONE);
					// Set config variable.
					appState.setShowSplash(false);
				}
			}, 4000);
		}
		
        // The previewer resets the media player section and stops any playback left from a
        // previously viewed app.
        if (!MainConfig.FINAL_APP){
        	appState.setMpSection(-1);
            Intent intent = new Intent(this, MediaPlayerService.class);
            stopService(intent);
        }
        
        

		// If this is the final app, the local config must be processed first
		// and try to check if the web service has a different config file which
		// will force to redraw the app call afterwards.
		if (MainConfig.FINAL_APP) {
			
			
			
			Log.d("MobAppCreator", "MainActivity - FINAL APP");

			// Set blank app token.
			appToken = "";

			// Check if avaliable a local config.
			String appConfig = prefs.getString("appConfig", "");
			// An empty string means no config is stored.
			if (!appConfig.equals("")){
				// Config stored, get it.
				localConfig = true;
				try {
				ws = new Gson().fromJson(appConfig, WSResponse.class);
				
				
					ws.setSections(ws.getSections());
					appState.setWs(ws);
				} catch (Exception e) {
				}
						
			}

			// With a stored config no connection is needed, since retrieveConfTask checks for
			// updates in the background. Without one, the app needs the network and otherwise
			// shows the error screen.
			if (localConfig || cd.isConnectedToInternet()) {

				// If avaliable an internet connecion, retrieve the app
				// confing and decide to redraw the app or continue using the
				// local config.
				new retrieveConfTask().execute();
				// Show push message dialog if there is a new one.
				if (!pushMessage.equals("")){
					Log.d("MobAppCreator", "MainActivity - New push message: "
							+ pushMessage);
					// Remove push message from preferences.
					prefs.edit().remove("pushMessage").commit();
					// Remove any notification from system notification tray.
		            NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		            // Only clears a notification posted with id 0.
		            nMgr.cancel(0);
					// Show splash screen.
					ivSplash.setVisibility(View.VISIBLE);
					// Display dialog.
					DialogFragment newFragment = pushMessageDialog.newInstance(pushMessage);
					// Not cancelable, so the OK button is the only way on. It calls initialAppDraw
					// with a local config; without one retrieveConfTask draws once the config arrives.
					newFragment.setCancelable(false);
					newFragment.show(getSupportFragmentManager(), "push");
				}else{
					// After the splash, the app is drawn here only from a local config. Without
					// one, retrieveConfTask.onPostExecute draws once a valid config arrives.
					if (appState.getShowSplash()) {

						appState.setShowSplash(false);

						// Make splash visible.
						ivSplash.setVisibility(View.VISIBLE);

						// Display splash for 4 seconds.
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							public void run() {
								if (localConfig)
									initialAppDraw();
							}
						}, 4000);

					} else {
						if (localConfig)
							initialAppDraw();
					}
				}	
			} else {
				// Show error message.
				ivSplash.setImageResource(R.drawable.bck_error);
				ivSplash.setVisibility(View.VISIBLE);
				TextView errorText = (TextView) findViewById(R.id.error_message);
				errorText.setText(R.string.connection_error);
			}
		} else {
			Log.d("MobAppCreator", "MainActivity - PREVIEWER");

			// Remove logged in status on preferences.
			prefs.edit().remove("loggedIn").commit();

			// Show app version on footer
			TextView appVerText = (TextView) findViewById(R.id.app_version);
			appVerText.setText("Ver " + appState.getAppVersion());

			Button btnLogin = (Button) findViewById(R.id.confirm_button);
			Button btnTemplates = (Button) findViewById(R.id.templates_button);
			mUserText = (EditText) findViewById(R.id.username_edit);
			mPassText = (EditText) findViewById(R.id.password_edit);

			mUserText.setText(prefs.getString("appEmail", ""));
			mPassText.setText(prefs.getString("appId", ""));

			// Handle each button click event.
			btnLogin.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					email = mUserText.getText().toString();
					appId = mPassText.getText().toString();

					// Save preferences.
					SharedPreferences.Editor editor = getSharedPreferences("mobappcreator_store",
							MODE_PRIVATE).edit();
					editor.putString("appEmail", email);
					editor.putString("appId", appId);
					editor.commit();

					new loginTask().execute();

					// Hidesoft keybord after click.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mPassText.getWindowToken(), 0);

				}
			});

			btnTemplates.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Display templates view controller.
					Intent i = new Intent(MainActivity.this,
							TemplatesVC.class);
					// Request code 2. onActivityResult reads the "token" extra from the result.
					startActivityForResult(i, 2);
					overridePendingTransition(R.anim.fadein_fast,R.anim.fadeout_fast);
				}
			});
		}
	}
	
	protected void onResume() {
	    super.onResume();
        if (appState.wasInBackground)
        {
        	// Do nothing.
        }
        // onPause starts the transition timer and onResume stops it, so the timer only runs while
        // no activity is in front.
        appState.stopActivityTransitionTimer();
	}
	
	@Override
	public void onPause() {
	    super.onPause();

	    appState.startActivityTransitionTimer();
	}

	public void initialAppDraw() {

		// Retrieve app shared prefs.
		SharedPreferences sharedPref = getSharedPreferences(
				"mobappcreator_store", MODE_PRIVATE);

		// Iterate for startup sections looking for a force startup request.
		// Processing this sections must be done before continue with app load.
		for (int k = ws.getMenuSectionsSize(); k < ws.getStartupSectionsSize(); k++) {
			// Check startup hash is sent on module wrapper.
			if (!ws.getSections().get(k).getStartup_hash().equals("")) {
				// Launch the section if its stored startup hash differs from
				// the sent one.
				if (!startupRunning && sharedPref != null
						&& !sharedPref.getString(
								"mobileapp://"
										+ ws.getSections().get(k)
												.getSectionID() + "-startup",
								"").equals(
								ws.getSections().get(k).getStartup_hash())) {
					Log.d("MobAppCreator",
							"MainActivity - initialAppDraw - Startup module found sectionID: "
									+ ws.getSections().get(k).getSectionID());
					// Forced startup section found, must launch it.
					Bundle bundle = new Bundle();
					bundle.putInt("section_pos", k);
					bundle.putBoolean("startup_section", true);
					Intent startupIntent = new Intent(MainActivity.this,
							PluginVCActivity.class);
					startupIntent.putExtras(bundle);
					startupRunning = true;
					startActivityForResult(startupIntent, 3);
				}
			}

		}

		// If there is no startup module(s) to show and there is a login module
		// displays it.
		if (!startupRunning && ws.hasLoginModule()
				&& prefs.getBoolean("loggedIn", false) == false && !loggedIn) {
			// Display login view controller.
			Log.d("MobAppCreator",
					"MainActivity - initialAppDraw - Must show login view");
			Intent i = new Intent(MainActivity.this, LoginVC.class);
			startActivityForResult(i, 1);
		}

		// Goes to the main menu when no startup section is pending and there is no login module or
		// the user is logged in in memory or in prefs. The activity then finishes, so back does not
		// return to the launch screen.
		if (!startupRunning && (!ws.hasLoginModule() || loggedIn
				|| prefs.getBoolean("loggedIn", false))) {
			// Jump to the app's main menu.
			Log.d("MobAppCreator",
					"MainActivity - initialAppDraw - Logged in app or does not have login view");
	  		Intent i;
			// Check wich menu must be displayed.
			if ( appState.getWs().getConfig().getMenuType().equals("0") || appState.getWs().getConfig().getMenuType().equals("4") || appState.getWs().getConfig().getMenuType().equals("24")) {

				// Launch top bar app.
				Bundle bundle = new Bundle();
				bundle.putInt("section_pos", 0);
				i = new Intent(this, ModuleLauncher.class);
				i.putExtras(bundle);
				
			} else {
				
				if( appState.getWs().getConfig().getMenuType().equals("6") ){
				
					// Launch list menu.
					i = new Intent(this, ListMenu.class);
				} else if( appState.getWs().getConfig().getMenuType().equals("7")){
					// Launch list menu.
					i = new Intent(this, ListMenu.class);
				}else{
					// Launch grid menu.
					i = new Intent(this, GridMenuActivity.class);
				}
			}
			startActivity(i);
			finish();
		}
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("MobAppCreator", "MainActivity - onActivityResult - requestCode "
				+ requestCode);

		// Returning from login view controller.
		if (requestCode == 1) {

			// Login succesful, redraw app.
			if (resultCode == Activity.RESULT_OK) {
				loggedIn = true;
				initialAppDraw();
			}
			// Login not succesful or user quit the view.
			if (resultCode == Activity.RESULT_CANCELED) {
				finish();
			}
		} else if (requestCode == 2) {
			// Returning from templates view controller.
			if (resultCode == Activity.RESULT_OK) {
				// Get app token from returning result.
				appToken = data.getStringExtra("token");
				// Without a token no config is requested, and the launch screen stays.
				if (appToken != null && !appToken.equals("")) {
					// If a token is received, continue and obtain config.
					new retrieveConfTask().execute();
				}
			}
		} else if (requestCode == 3) {
			// Returning from startup section.
			if (resultCode == Activity.RESULT_OK) {
				// Cleared before redrawing so initialAppDraw can launch the next pending startup
				// section.
				startupRunning = false;
				// Continue with next section or completes app loading.
				initialAppDraw();
			}
			// Quit the app.
			if (resultCode == Activity.RESULT_CANCELED) {
				finish();
			}
		}
	}

	/**
	 * Logs in with the email and app id. A token is read only when the response has no "config"
	 * value, because a missing key throws inside the try and leaves api_res empty.
	 */
	private class loginTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected void onPreExecute() {
			Log.d("MobAppCreator", "MainActivity - LoginTask - onPreExecute");
			// Show spash screen.
			ivSplash.setVisibility(View.VISIBLE);
			// Display progress dialog.
			progressDialog = new ProgressDialog(MainActivity.this);
			progressDialog.setMessage(getResources().getString(R.string.loading) + "...");
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			progressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected Void doInBackground(Void... theparams) {
			// Reset so a failed request reports no connection, and a wrong pair no token, after an earlier answer.
			connected = false;
			appToken = "";
			synchronized (this) {
				Map<String, String> params = new HashMap<String, String>();
				String api_res;
				params.put("m", "login");
				params.put("email", email);
				params.put("appID", appId);
				params.put("user", appState.getUDID());
				params.put("hash", appState.getHash());
				if (MainConfig.FINAL_APP)
					params.put("appType", "Android");
				else
					params.put("appType", "AndroidViewer");
				params.put("appVer", appState.getAppVersion());
				params.put("osVersion", appState.getOsVersion());
				params.put("device", appState.getDeviceInfo());

				String response = webService.webGet(
						"",
						params);

				if (response != null) {
					// True whenever the server answered, even with wrong credentials.
					// onPostExecute uses it to tell "no response" apart from "no token".
					connected = true;
					JSONParser parser = new JSONParser();
					JSONObject jsonObject = null;
					api_res = "";
					try {
						jsonObject = (JSONObject) parser.parse(response);
						api_res =  jsonObject.get("config").toString();
					} catch (Exception e) {

					}

					if (jsonObject != null && api_res.equals("")) {
						appToken = jsonObject.get("token").toString();
						Log.d("MobAppCreator",
								"MainActivity - LoginTask - doInbackground - App token received");
					}

				} else {
					Log.d("MobAppCreator",
							"MainActivity - LoginTask - doInBackground - Error while retrieving token");
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();
			// Hide splash.
			ivSplash.setVisibility(View.GONE);

			if (!connected)
				Toast.makeText(MainActivity.this, R.string.could_not_obtain_data, Toast.LENGTH_LONG)
						.show();
			else {
				if (appToken == null || appToken.equals(""))
					Toast.makeText(MainActivity.this, R.string.incorrect_data, Toast.LENGTH_LONG)
							.show();
				else
					// Continue loading app config.
					new retrieveConfTask().execute();
			}
		}
	}

	/**
	 * Passes the message through the arguments bundle so it is available in onCreateDialog. Public
	 * and static so the system can re-create it, for instance after a rotation.
	 */
	public static class pushMessageDialog extends DialogFragment {
		private static pushMessageDialog newInstance(String message) {
			pushMessageDialog frag = new pushMessageDialog();
			Bundle args = new Bundle();
			args.putString("message", message);
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			String message = getArguments().getString("message");
			AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.setIcon(R.drawable.icon).setTitle(R.string.app_name)
					.setMessage(message)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							MainActivity main = (MainActivity) getActivity();
							if (main.localConfig)
								main.initialAppDraw();
						}
					}
					).create();
			return dialog;
		}
	}

	/**
	 * Fetches the app config. "token" is empty in the final app and comes from login or templates
	 * in the previewer. When the config changed from the local one, it restarts the activity.
	 */
	private class retrieveConfTask extends AsyncTask<Void, Integer, Void> {

		Boolean redraw = false;

		@Override
		protected void onPreExecute() {
			Log.d("MobAppCreator",
					"MainActivity - retrieveConfTask - onPreExecute");
			// Set retrieving config status flag.
			appState.setRetrievingConf(true);
			// If a local config is found, do it on background. Otherwise, show
			// a progress dialog.
			if (!localConfig) {
				// Show splash screen.
				ivSplash.setVisibility(View.VISIBLE);
				progressDialog = new ProgressDialog(MainActivity.this);
				progressDialog.setMessage(getResources().getString(R.string.downloading) + "...");
				progressDialog.setCancelable(false);
				progressDialog.setIndeterminate(false);
				progressDialog.show();
			}

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected Void doInBackground(Void... theparams) {
			String appUpdated = "";
			// Reset so a failed request reports no connection even after an earlier success.
			connected = false;
			synchronized (this) {
				Map<String, String> params = new HashMap<String, String>();
				if (localConfig) {
					// lastUpdate is sent only when a local config exists to compare against.
					params.put("lastUpdate", appState.getWs().getConfig()
							.getLastUpdate());
				}
				if (MainConfig.FINAL_APP)
					params.put("appType", "Android");
				else
					params.put("appType", "AndroidViewer");
				params.put("appVer", appState.getAppVersion());
				params.put("osVersion", appState.getOsVersion());
				params.put("device", appState.getDeviceInfo());
				params.put("lat", String.valueOf(appState.getLat()));
				params.put("lng", String.valueOf(appState.getLng()));
				params.put("m", "getConfig");
				params.put("coreVer", "1");
				params.put("token", appToken);
				params.put("user", appState.getUDID());
				params.put("hash", appState.getHash());
				String response = webService.webGet("", params);

				// Decides whether the server config replaces the local one. The value "1" means up
				// to date. With a local config, a response without a "config" object counts as
				// "1". Otherwise "config.appUpdated" is read: {"config":{"appUpdated":"1"}} keeps
				// the local config, while "0" forces a redraw. If "appUpdated" is missing, the
				// value stays the config JSON text, which is not "1", so it also redraws. Without
				// a local config the full response is always parsed. A redraw needs a config
				// that parses and carries no server message.
				if (response != null) {
					connected = true;
					if (localConfig) {
						JSONParser parser = new JSONParser();
						JSONObject jsonObject = null;
						appUpdated = "";
						try {
							jsonObject = (JSONObject) parser.parse(response);
							appUpdated = ((JSONObject) jsonObject.get("config")).toString();
						} catch (Exception e) {

					}
						if (!appUpdated.equals("")) {
							try {
								jsonObject = (JSONObject) parser.parse(response);
								appUpdated = ((JSONObject) jsonObject.get("config")).get("appUpdated").toString();
							} catch (Exception e) {}
						} else {
							appUpdated = "1";
						}
					}

					if (localConfig && appUpdated.equals("1")) {
						Log.d("MobAppCreator",
								"MainActivity - retrieveConfTask - doInbackground - App is uptodate.");
					} else {
						if (localConfig) {
							Log.d("MobAppCreator",
									"MainActivity - retrieveConfTask - doInbackground - App updated. Redraw");
						}
						
						try {
							ws = new Gson().fromJson(response,
									WSResponse.class);

							String msg = ws.getConfig().getMessage();
							// A null message marks a usable config. A non-null message leaves
							// validApp false, and onPostExecute shows the "could not obtain data"
							// toast, or with a local config keeps drawing that one.
							if (msg == null) {
								validApp = true;
								// Only a usable config replaces the local one and restarts.
								redraw = localConfig;
								// All Ok, Download files
								Log.d("MobAppCreator",
										"MainActivity - retrieveConfTask - doInBackground - Setting WS to applicationContext");
								ws.setSections(ws.getSections());
								appState.setWs(ws);

								// Download files from core
								if (!Utils.downloadAppFiles(
										MainActivity.this, appState, ws)) {
									Log.d("MobAppCreator",
											"MainActivity - retrieveConfTask - doInBackground - Error downloading files.");
									// Store blank config on preferences.
									prefs.edit().putString("appConfig", "")
											.commit();
									// Force rename files names with the
									// filenames
									// obtained from the first json response.
									if (!Utils.renameDownloadedFiles(
											MainActivity.this, appState, ws)) {
										Log.d("MobAppCreator",
												"MainActivity - retrieveConfTask - doInBackground - Error renaming files.");
									}
								} else if (!Utils.renameDownloadedFiles(
										MainActivity.this, appState, ws)) {
									Log.d("MobAppCreator",
											"MainActivity - retrieveConfTask - doInBackground - Error renaming files.");
									// Store blank config on preferences.
									prefs.edit().putString("appConfig", "")
											.commit();
								} else {
									// Store config on preferences.
									prefs.edit()
											.putString("appConfig", response)
											.commit();
								}
							} else if (localConfig)
								ws = appState.getWs();
						} catch (Exception e) {
							e.printStackTrace();
							Log.d("MobAppCreator",
									"MainActivity - retrieveConfTask - DoInbackground - Bad JSON response. "
											+ e.getMessage()
											+ ". response: "
											+ response);
						}

						// Delete any forced startup request.
						if (!MainConfig.FINAL_APP) {
							// Retrieve app shared prefs.
							SharedPreferences sharedPref = getSharedPreferences(
									"mobappcreator_store", MODE_PRIVATE);

							// ws is still null when no reply so far could be read.
							if (sharedPref != null && ws != null) {
								for (int k = ws.getMenuSectionsSize(); k < ws
										.getStartupSectionsSize(); k++) {
									String startup_hash = sharedPref
											.getString(
													"mobileapp://"
															+ ws.getSections()
																	.get(k)
																	.getSectionID()
															+ "-startup",
													null);
									if (startup_hash != null) {
										sharedPref
												.edit()
												.remove(
														"mobileapp://"
																+ ws.getSections()
																		.get(k)
																		.getSectionID()
																+ "-startup")
												.commit();
									}
								}
							}

							// Delete any last saved mbSession.
							String value = sharedPref.getString(
									"mobileapp://mbSession", null);
							if (value != null) {
								sharedPref.edit()
										.remove("mobileapp://mbSession")
										.commit();
							}
						}
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The dialog is created only when there is no local config, so it is dismissed under
			// the same condition.
			if (!localConfig)
				progressDialog.dismiss();
			if (redraw) {
				Log.d("MobAppCreator",
						"MainActivity - retrieveConfTask - onPostExecute - Redraw app.");
				// One-shot flag read and removed in onCreate, so the relaunched instance skips the
				// splash.
				prefs.edit().putBoolean("showSplash", false).commit();
				// Restarts this activity on the new config. CLEAR_TASK needs API 11, so older
				// devices fall back to CLEAR_TOP. System.exit then ends the current process, so
				// nothing after this in the old instance runs.
				Intent i = new Intent(activity,
						MainActivity.class);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				} else {
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				}
				activity.startActivity(i);
				System.exit(0);
			} else {
				if (MainConfig.FINAL_APP) {
					// A final app with a local config already drew from it in onCreate. Here it
					// only acts when no local config existed.
					if (!localConfig) {
						if (validApp) {
							initialAppDraw();
						} else {
							// Show error message.
							Toast.makeText(MainActivity.this, R.string.could_not_obtain_data, Toast.LENGTH_LONG)
									.show();
						}
					}
				} else {
					if (validApp)
						initialAppDraw();
					else {
					    ivSplash.setVisibility(View.GONE);
						Toast.makeText(MainActivity.this, R.string.could_not_obtain_data, Toast.LENGTH_LONG)
								.show();
					}
				}
			}

			// Clear retrieving conf status flag.
			appState.setRetrievingConf(false);
		}
	}

}
