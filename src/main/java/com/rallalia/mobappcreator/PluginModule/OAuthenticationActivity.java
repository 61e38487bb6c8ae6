/*
 * Runs a configurable OAuth login in a WebView and returns the token, or the whole response
 * fragment, to the activity that started it. onCreate reads the OAuth URL, HTTP method, optional
 * POST body, optional token name and redirect URI from the intent extras and styles the action bar
 * from the shared MainConfig. It then clears cookies and either loads the URL with GET or posts a
 * form body. The WebViewClient reacts once a finished page's URL starts with the redirect URI and
 * finishes with RESULT_OK or RESULT_CANCELED. The onPause and onResume hooks drive the shared
 * background timer as in the other login screens.
 */
package com.rallalia.mobappcreator.PluginModule;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.JSONConfig;
import com.rallalia.mobappcreator.JSONSections;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.R;
import com.rallalia.mobappcreator.Utils;

public class OAuthenticationActivity extends ActionBarActivity {
	private MainConfig appState;
	// Icon and drawable
	private Drawable iconDraw;
	private Drawable navbarDraw;
	private Drawable backgroundDraw;
	private WebView webv;
	private JSONSections section;
	private JSONConfig config;
	private int section_pos;
	private String redirect_uri;
	private String token_name;
	private String oauth_url;
	private String error_desc;
	private String post_body;
	private String method;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Get global app state
		appState = Utils.getAppConfig(this);
		// The caller must supply these extras; with none, getExtras returns null and the reads
		// below throw.
		Bundle b = getIntent().getExtras();

		// Get position
		section_pos = b.getInt("section_pos");
		redirect_uri = b.getString("redirect_uri");
		oauth_url = b.getString("oauth_url");
		post_body = b.getString("post_body");
		// method must be non-null because of the equals call below; any value other than "GET" is
		// treated as POST.
		method = b.getString("method");
		// Optional; null or empty switches the result to the whole fragment rather than one
		// parameter.
		token_name = b.getString("token_name");

		// section_pos must be in range for the shared sections list or get() throws.
		section = appState.getWs().getSections()
				.get(section_pos);
		config = appState.getWs().getConfig();

		iconDraw = Utils.loadDrawableFromFile(getApplicationContext(),
				appState, Utils.makeImageURL(appState, config.getIcon(), 0, -1));

		backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(),
				appState, section_pos);

		// Colors are stored without '#'; a malformed value makes parseColor throw.
		Drawable bgDrawColor = new ColorDrawable(
				Color.parseColor("#" + config.getBackgroundColor()));

		// Set background
		this.getWindow().setBackgroundDrawable(bgDrawColor);

		getSupportActionBar().setLogo(iconDraw);

		if (section.getHideNavBar().equals("1")) {
			getSupportActionBar().hide();
		}

		section.getName();

		// Set navigationbar drawable to color
		String navBarColor = "#" + section.getNavigationBarColor();
		// An empty section color leaves only "#", so the app-wide color is used.
		if (navBarColor.equals("#")) { // no section navbarcolor
			navBarColor = "#" + config.getNavigationBarColor();
		}
		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(Color.parseColor(navBarColor)));
		getSupportActionBar().setTitle("");

		// Set up home as back button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Set navigationbar drawable if it is set, this will override the color
		if (!config.getAppNavBarAndroidImage().equals("")) {
			// Set after the color so that a configured image replaces it.
			navbarDraw = Utils
					.loadDrawableFromFile(
							getApplicationContext(),
							appState,
							Utils.makeImageURL(appState,
									config.getAppNavBarAndroidImage(), 1, -1));

			getSupportActionBar().setBackgroundDrawable(navbarDraw);
		}

		error_desc = "";

		webv = new WebView(this);

		CookieManager cookieManager = CookieManager.getInstance();
		// Clearing cookies prevents an earlier provider session from being reused.
		cookieManager.removeAllCookie();

		webv.getSettings().setSaveFormData(false);
		webv.getSettings().setSavePassword(false);
		webv.getSettings().setJavaScriptEnabled(true);

		this.setContentView(webv);

		webv.setWebViewClient(new WebViewClient() {

			String pendingUrl = null;

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.d("MobAppCreator",
						"OAuthenticationActivity - onPageStarted - page started "
								+ url);

				// Only record initial first request
				if (pendingUrl == null) {
					pendingUrl = url;
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				Log.d("MobAppCreator",
						"OAuthenticationActivity - onPageFinished - page finished "
								+ url);

				// Prefix match, so the redirect URI with any query or fragment appended triggers
				// the result handling.
				if (url.startsWith(redirect_uri)) {

					Intent returnIntent = new Intent();

					Log.d("MobAppCreator",
							"OAuthenticationActivity - onPageFinished - redirected to "
									+ redirect_uri);

					Uri uri = Uri.parse(url);

					// Null unless the provider reported an error in the query string.
					error_desc = uri.getQueryParameter("error_description");

					if (error_desc == null) {
						String appToken = "";

						if (token_name != null && !token_name.equals("")) {

							// The fragment is wrapped as a dummy URL's query so one parameter can
							// be read; token_name "code" with fragment "code=xyz&state=1" yields
							// "xyz".
							appToken = Uri.parse("http://w/?" + uri.getFragment()).getQueryParameter(token_name);

							if (appToken != null) {

								Log.d("MobAppCreator",
										"OAuthenticationActivity - onPageFinished - appToken received");

								returnIntent.putExtra("appToken", appToken);
								setResult(RESULT_OK, returnIntent);
								finish();
								overridePendingTransition(R.anim.push_down_in,
										R.anim.push_down_out);
								return;
							} else {
								error_desc = "Invalid access token";

								Log.d("MobAppCreator",
										"OAuthenticationActivity - onPageFinished - "
												+ error_desc);
							}
						} else { // If there's no token name - return whole
									// fragment query string
							Log.d("MobAppCreator",
									"OAuthenticationActivity - onPageFinished - token_name empty. returning full query string");
							// getQuery returns the decoded fragment whole, for example
							// "code=xyz&state=1"; with no fragment it is the text "null".
							appToken = Uri.parse("http://w/?" + uri.getFragment()).getQuery();

							returnIntent.putExtra("appToken", appToken);
							setResult(RESULT_OK, returnIntent);
							finish();
							overridePendingTransition(R.anim.push_down_in,
									R.anim.push_down_out);
							return;
						}

					} else {
						Log.d("MobAppCreator",
								"OAuthenticationActivity - shouldOverrideUrlLoading - oauth error "
										+ error_desc);
					}
					// Reached for a provider error or a missing named token; the caller receives
					// an empty appToken and the reason.
					returnIntent.putExtra("appToken", "");
					returnIntent.putExtra("error_desc", error_desc);
					setResult(RESULT_CANCELED, returnIntent);
					finish();
					overridePendingTransition(R.anim.push_down_in,
							R.anim.push_down_out);
				}

				// Reset the recorded request
				pendingUrl = null;
			}
		});

		// Determined for POST vs. GET
		if (method.equals("GET")) {
			// GET loads oauth_url unchanged, query string included.
			webv.loadUrl(oauth_url);
		} else {
			// post url with body
			Uri uri = Uri.parse(oauth_url);
			// Only scheme, host and path are kept, so "host:8080/auth?a=1" posts to "host/auth"
			// and drops the port and query.
			String baseUrl = uri.getScheme() + "://" + uri.getHost() + uri.getPath();
			// The body is the page's post_body, else the url's query, form-encoded as postUrl expects.
			String postData = post_body != null && !post_body.equals("") ? post_body : uri.getEncodedQuery();
			// postUrl sends these bytes as a form-encoded body; when post_body is set, the URL's
			// own query is not sent at all.
			webv.postUrl(baseUrl, postData.getBytes());
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Uses the same push-down animation as the result exits.
		overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Capture top icon click
		if (item.getItemId() == android.R.id.home) {
			// Leaving this way keeps the default RESULT_CANCELED with no data for the caller.
			onBackPressed();
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// reload config if the app was in the background
		if (appState.wasInBackground) {
			// Reloads configuration only when the shared timer has marked the app as backgrounded.
			new AsyncConfRetrieve(this).execute();
		}
		// stop timer thread
		appState.stopActivityTransitionTimer();
	}

	@Override
	public void onPause() {
		// Paired with onResume: if no activity resumes before the timer runs out, the app counts
		// as backgrounded.
		super.onPause();
		// start time in a thread to see if app is in the background for certain
		// duration
		appState.startActivityTransitionTimer();
	}
}
