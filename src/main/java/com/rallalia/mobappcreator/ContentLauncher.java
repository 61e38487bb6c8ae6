/*
 * Fetches one content's items from the web service and shows them as a list in a bare ListView.
 * onCreate wires the click handler and starts retrieveContentTask; the task sends the getContent
 * request off the main thread and, in onPostExecute, parses the reply, fills labels and links in
 * step, then sets the action bar title and the adapter. With no reply, or a reply without an items
 * array, it shows a toast and closes the activity.
 */
package com.rallalia.mobappcreator;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.rallalia.mobappcreator.HelperClasses.MobAppSchemeLauncher;
import com.rallalia.mobappcreator.HelperClasses.WebService;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists the items of the content "contentID" from the web service. The reply is
 * {"title", "cellHeight", "categoryStyle", "items": [{"title", "image", "link"}]}; a reply without
 * items is an unknown content. A tapped item opens its link: mobileapp:// links through
 * MobAppSchemeLauncher, others in WebBrowserView.
 */
public class ContentLauncher extends ActionBarActivity {

	private MainConfig appState;
	private String contentID;
	private ListView lv;
	/**
	 * labels and links are parallel: entry n of each comes from item n, so the clicked row's
	 * position picks its link.
	 */
	private final ArrayList<String[]> labels = new ArrayList<String[]>();
	private final ArrayList<String> links = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appState = Utils.getAppConfig(this);
		contentID = getIntent().getStringExtra("contentID");
		Log.d("MobAppCreator", "ContentLauncher - onCreate - contentID [" + contentID + "]");

		lv = new ListView(this);
		setContentView(lv);
		// No row can be tapped before the reply arrives, because the adapter is only set in
		// onPostExecute.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				openLink(links.get(position));
			}
		});
		new retrieveContentTask().execute();
	}

	private void openLink(String link) {
		Log.d("MobAppCreator", "ContentLauncher - openLink - " + link);
		// An item without a link gets "" from str, so tapping it does nothing.
		if (link.equals(""))
			return;
		if (link.toLowerCase().startsWith("mobileapp://")) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link), this, MobAppSchemeLauncher.class));
		} else {
			Intent i = new Intent(this, WebBrowserView.class);
			i.putExtra("html_url", link);
			startActivity(i);
		}
	}

	/**
	 * Any non-null value is turned into text, so a numeric cellHeight of 80 becomes "80"; a
	 * missing key or a JSON null gives def.
	 */
	private static String str(JSONObject o, String key, String def) {
		Object v = o.get(key);
		return v != null ? v.toString() : def;
	}

	private class retrieveContentTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... theparams) {
			// The request names the content and carries the app's id and token plus the device
			// user and hash.
			Map<String, String> params = new HashMap<String, String>();
			params.put("m", "getContent");
			params.put("contentID", contentID);
			params.put("appID", appState.getWs().getConfig().getAppID());
			params.put("token", appState.getWs().getConfig().getToken());
			params.put("user", appState.getUDID());
			params.put("hash", appState.getHash());
			return new WebService("https://api.example/api/v3/").webGet("", params);
		}

		@Override
		protected void onPostExecute(String response) {
			// When webGet returns null, nothing is parsed.
			if (response == null) {
				Toast.makeText(ContentLauncher.this, R.string.could_not_obtain_data, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			JSONObject content = null;
			JSONArray items = null;
			// A parse error, a reply that is not an object, or an "items" that is not an array is
			// caught and logged, leaving items null for the not-found branch below.
			try {
				content = (JSONObject) new JSONParser().parse(response);
				items = (JSONArray) content.get("items");
			} catch (Exception e) {
				Log.d("MobAppCreator", "ContentLauncher - onPostExecute - Bad JSON response. " + e.getMessage());
			}
			if (items == null) {
				Toast.makeText(ContentLauncher.this, R.string.content_not_found, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			for (Object o : items) {
				JSONObject item = (JSONObject) o;
				// Each row holds {title, image}, with "" for a missing field.
				labels.add(new String[] { str(item, "title", ""), str(item, "image", "") });
				links.add(str(item, "link", ""));
			}
			getSupportActionBar().setTitle(str(content, "title", ""));
			// When the reply omits them, cellHeight defaults to "-1" and categoryStyle to "1".
			lv.setAdapter(new CVCArrayAdapter(ContentLauncher.this, labels, false,
					str(content, "cellHeight", "-1"), str(content, "categoryStyle", "1")));
		}
	}
}
