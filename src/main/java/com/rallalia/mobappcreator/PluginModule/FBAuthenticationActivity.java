/*
 * Runs a Facebook login in a WebView and hands the resulting access token back to the activity
 * that started it. onCreate reads the section position, redirect URI, app id and optional
 * permissions from the intent extras and styles the action bar from the shared MainConfig. It then
 * clears cookies and loads the authorization dialog. The attached WebViewClient waits for a
 * finished page whose URL starts with the redirect URI, then finishes with RESULT_OK and the token
 * or RESULT_CANCELED and an error description. onPause and onResume start and stop the shared
 * transition timer, and onResume reloads configuration after the app has been in the background.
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

public class FBAuthenticationActivity extends ActionBarActivity {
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
	private String appId;
	private String error_desc;
	private String permissions;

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
		appId = b.getString("appId");
		permissions = b.getString("permissions");
		// section_pos indexes the shared sections list, so it must be in range or get() throws.
		section = appState.getWs().getSections().get(section_pos);
		config = appState.getWs().getConfig();

		iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState,
				Utils.makeImageURL(appState, config.getIcon(), 0, -1));

		backgroundDraw = Utils.loadBackgroundFromFile(
				getApplicationContext(), appState, section_pos);

		// Configured colors are stored without the leading '#', so "FF0000" becomes "#FF0000"; a
		// malformed value makes parseColor throw.
		Drawable bgDrawColor = new ColorDrawable(Color.parseColor("#"
				+ config.getBackgroundColor()));

		// Set background
		this.getWindow().setBackgroundDrawable(bgDrawColor);

		getSupportActionBar().setLogo(iconDraw);

		if (section.getHideNavBar().equals("1")) {
			getSupportActionBar().hide();
		}

		section.getName();

		// Set navigationbar drawable to color
		String navBarColor = "#" + section.getNavigationBarColor();
		// An empty section color leaves just "#", which selects the app-wide navigation bar color
		// instead.
		if (navBarColor.equals("#")) { // no section navbarcolor
			navBarColor = "#" + config.getNavigationBarColor();
		}
		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(Color.parseColor(navBarColor)));
		getSupportActionBar().setTitle("Facebook");

		// Set up home as back button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Set navigationbar drawable if it is set, this will override the color
		if (!config.getAppNavBarAndroidImage().equals("")) {
			// Set after the color so that a configured image replaces the color background.
			navbarDraw = Utils.loadDrawableFromFile(getApplicationContext(),
					appState,
					Utils.makeImageURL(appState,
							config.getAppNavBarAndroidImage(), 1, -1));

			getSupportActionBar().setBackgroundDrawable(navbarDraw);
		}

		error_desc = "";

		webv = new WebView(this);

		// Clearing every cookie means the login page cannot pick up an earlier session, so the
		// user signs in afresh.
		CookieManager cookieManager = CookieManager.getInstance();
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
						"FBAuthenticationActivity - onPageStarted - page started "
								+ url);
				
				// Only record initial first request
				if (pendingUrl == null) {
					pendingUrl = url;
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				Log.d("MobAppCreator",
						"FBAuthenticationActivity - onPageFinished - page finished "
								+ url);

				// A prefix match accepts the redirect URI with anything appended, such as
				// "#access_token=abc&expires_in=60".
				if (url.startsWith(redirect_uri)) {

					Intent returnIntent = new Intent();

				
					Log.d("MobAppCreator",
							"FBAuthenticationActivity - onPageFinished - redirected to "
									+ redirect_uri);

					Uri uri = Uri.parse(url);

					// Null when the redirect carries no error_description, which selects the token
					// branch.
					error_desc = uri.getQueryParameter("error_description");

					// The token comes back in the fragment of the redirect URL
					if (error_desc == null) {
						// Uri does not parse the fragment as a query, so it is placed in a dummy
						// URL's query; fragment "access_token=abc&expires_in=60" yields "abc".
						// With no fragment the string becomes "null", giving no token.
						String fbToken = Uri.parse("http://w/?" + uri.getFragment()).getQueryParameter("access_token");
						
						if (fbToken != null) {

							Log.d("MobAppCreator",
									"FBAuthenticationActivity - onPageFinished - fbToken received");

							returnIntent.putExtra("appToken", fbToken);
							setResult(RESULT_OK, returnIntent);
							// finish() comes before overridePendingTransition so the exit uses the
							// push-down animation; the return skips the cancel path below.
							finish();
							overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
							return;
						} else {
							
							error_desc = "Invalid access token";
							
							Log.d("MobAppCreator",
									"FBAuthenticationActivity - onPageFinished - " + error_desc);
							
						}

					} else {
						Log.d("MobAppCreator",
								"FBAuthenticationActivity - shouldOverrideUrlLoading - fb error "
										+ error_desc);
					}
					// Reached for both a Facebook error and a missing token; the caller gets an
					// empty appToken plus the reason.
					returnIntent.putExtra("appToken", "");
					returnIntent.putExtra("error_desc", error_desc);
					setResult(RESULT_CANCELED,
							returnIntent);
					finish();
					overridePendingTransition(R.anim.push_down_in,
							R.anim.push_down_out);
				}
				
				// Reset the recorded request
				pendingUrl = null;
			}
		});

		// redirect_uri and appId are inserted as given, so they must already be URL-safe; scope is
		// added only when permissions is non-null, and response_type=token makes the token arrive
		// in the fragment.
		webv.loadUrl("https://m.facebook.com/v2.0/dialog/oauth?redirect_uri="
				+ redirect_uri
				+ "&client_id="
				+ appId
				+ (permissions != null ? "&scope=" + permissions : "")
				+ "&response_type=token");

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Capture top icon click
		if (item.getItemId() == android.R.id.home) {
			// Closing this way leaves the activity result at its default RESULT_CANCELED with no
			// data.
			onBackPressed();
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// reload config if the app was in the background
		if (appState.wasInBackground) {
			// wasInBackground is read from the shared state that the transition timer maintains.
			new AsyncConfRetrieve(this).execute();
		}
		// stop timer thread
		appState.stopActivityTransitionTimer();
	}

	@Override
	public void onPause() {
		super.onPause();
		// start time in a thread to see if app is in the background for certain
		// duration
		appState.startActivityTransitionTimer();
	}
}
