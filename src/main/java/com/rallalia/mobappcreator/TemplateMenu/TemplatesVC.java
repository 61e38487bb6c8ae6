/*
 * Fetches the template list from the web service on a background task, shows the template names in
 * a list, and returns the tapped row's token to the screen that started it. onCreate starts
 * retrieveTemplatesTask. Its doInBackground fills the parallel names and tokens lists,
 * onPostExecute binds names to the list, and onListItemClick reads the token at the same position.
 * A non-cancelable progress dialog covers the screen from onPreExecute until onPostExecute.
 */
package com.rallalia.mobappcreator.TemplateMenu;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.R;
import com.rallalia.mobappcreator.Utils;
import com.rallalia.mobappcreator.HelperClasses.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Lists the templates offered by the web service ({"templates":[{"name":...,"token":...}]}). A tap
 * returns that template's "token" with RESULT_OK; back returns RESULT_CANCELED.
 */
public class TemplatesVC extends ListActivity {

	private MainConfig appState;
	private ProgressDialog progressDialog;
	/**
	 * names and tokens are appended together for each template in one loop, so index i in both
	 * lists refers to the same template, and the row position is used on both.
	 */
	private ArrayList<String> names = new ArrayList<String>();
	private ArrayList<String> tokens = new ArrayList<String>();
	/**
	 * Set only once the reply parsed and its templates were read. It stays false on a null reply
	 * or on any exception, which onPostExecute turns into a toast.
	 */
	private boolean connected;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// appState must be set before the task starts, because doInBackground reads its user, hash
		// and device fields.
		appState = Utils.getAppConfig(this);
		new retrieveTemplatesTask().execute();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Log.d("MobAppCreator", "TemplatesVC - onListItemClick - Template " + names.get(position));
		Intent returnIntent = new Intent();
		returnIntent.putExtra("token", tokens.get(position));
		setResult(Activity.RESULT_OK, returnIntent);
		finish();
	}

	private class retrieveTemplatesTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(TemplatesVC.this);
			progressDialog.setMessage(getResources().getString(R.string.loading) + "...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... theparams) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("m", "getTemplates");
			params.put("user", appState.getUDID());
			params.put("hash", appState.getHash());
			params.put("appType", "AndroidViewer");
			params.put("appVer", appState.getAppVersion());
			params.put("osVersion", appState.getOsVersion());
			params.put("device", appState.getDeviceInfo());
			String response = new WebService("https://admin.builder-service.example/api/v3/").webGet("", params);
			if (response != null) {
				try {
					JSONArray templates = (JSONArray) ((JSONObject) new JSONParser().parse(response)).get("templates");
					for (Object t : templates) {
						names.add(((JSONObject) t).get("name").toString());
						tokens.add(((JSONObject) t).get("token").toString());
					}
					connected = true;
				} catch (Exception e) {
					Log.d("MobAppCreator", "TemplatesVC - retrieveTemplatesTask - Bad response " + response);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();
			if (!connected)
				Toast.makeText(TemplatesVC.this, R.string.could_not_obtain_data, Toast.LENGTH_LONG).show();
			// The adapter is set even after a failure, so the list shows whatever names were read,
			// possibly none. The test's wait on getListAdapter therefore ends in both cases.
			setListAdapter(new ArrayAdapter<String>(TemplatesVC.this,
					android.R.layout.simple_list_item_1, names));
		}
	}
}
