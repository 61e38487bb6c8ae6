/*
 * Login screen that sends the typed user name and password to the web service and, when a session
 * comes back, stores it and finishes with RESULT_OK. A click starts loginUserTask, whose
 * doInBackground builds the GET parameters and sets connected and session; onPostExecute reads
 * those two on the UI thread to choose between a network error, a rejected login and success.
 */
package com.rallalia.mobappcreator.Login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.rallalia.mobappcreator.JSONSections;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.R;
import com.rallalia.mobappcreator.Utils;
import com.rallalia.mobappcreator.HelperClasses.WebService;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Login module of an app with a "LoginVC" section. The user and password are checked by the web
 * service; success returns RESULT_OK and keeps "loggedIn" and the session ("mobileapp://mbSession",
 * readable by plug-in pages). Back returns RESULT_CANCELED, which closes the app.
 */
public class LoginVC extends Activity {

	private MainConfig appState;
	private EditText mUserText, mPassText;
	private ProgressDialog progressDialog;
	/**
	 * Shared with loginUserTask: the click sets username and password before execute, the
	 * background step writes connected and session, and AsyncTask runs onPostExecute only after
	 * that step.
	 */
	private String username, password, session;
	private boolean connected;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which fixes the window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		appState = Utils.getAppConfig(this);
		setContentView(R.layout.login_module);

		mUserText = (EditText) findViewById(R.id.login_user);
		mPassText = (EditText) findViewById(R.id.login_password);
		Button btnLogin = (Button) findViewById(R.id.login_button);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				username = mUserText.getText().toString();
				password = mPassText.getText().toString();
				new loginUserTask().execute();
			}
		});
	}

	private class loginUserTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(LoginVC.this);
			progressDialog.setMessage(getResources().getString(R.string.loading) + "...");
			// The dialog stays up until onPostExecute, so back cannot dismiss it while the request
			// runs.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... theparams) {
			// Reset on each attempt, so a session from an earlier try cannot make a failed one
			// look successful.
			connected = false;
			session = null;
			Map<String, String> params = new HashMap<String, String>();
			params.put("m", "loginUser");
			params.put("username", username);
			params.put("password", password);
			params.put("appID", appState.getWs().getConfig().getAppID());
			// put overwrites, so with several LoginVC sections the last one's ID is sent; with
			// none, sectionID is left out.
			for (JSONSections s : appState.getWs().getSections()) {
				if (s.getType().equals("LoginVC"))
					params.put("sectionID", s.getSectionID());
			}
			params.put("user", appState.getUDID());
			params.put("hash", appState.getHash());
			if (MainConfig.FINAL_APP)
				params.put("appType", "Android");
			else
				params.put("appType", "AndroidViewer");
			params.put("appVer", appState.getAppVersion());
			params.put("osVersion", appState.getOsVersion());
			params.put("device", appState.getDeviceInfo());
			// webGet returns null for any connection, HTTP or read failure; the empty method
			// appends the query straight to the base URL.
			String response = new WebService("https://api.example/api/v3/").webGet("", params);
			if (response != null) {
				// Set on any 200 body, even one that fails to parse, so an unreadable reply counts
				// as wrong credentials rather than no connection.
				connected = true;
				// A right pair answers {"session":...}, a wrong one {"error":...}.
				try {
					Object s = ((JSONObject) new JSONParser().parse(response)).get("session");
					if (s != null)
						session = s.toString();
				} catch (Exception e) {
					Log.d("MobAppCreator", "LoginVC - loginUserTask - Bad response " + response);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();
			if (!connected) {
				Toast.makeText(LoginVC.this, R.string.could_not_obtain_data, Toast.LENGTH_LONG).show();
			} else if (session == null) {
				Toast.makeText(LoginVC.this, R.string.incorrect_data, Toast.LENGTH_LONG).show();
			} else {
				Log.d("MobAppCreator", "LoginVC - loginUserTask - User logged in");
				SharedPreferences prefs = getSharedPreferences("mobappcreator_store", MODE_PRIVATE);
				// commit writes before it returns, so both values are saved by the time finish
				// runs.
				prefs.edit().putBoolean("loggedIn", true)
						.putString("mobileapp://mbSession", session).commit();
				setResult(Activity.RESULT_OK, new Intent());
				finish();
			}
		}
	}
}
