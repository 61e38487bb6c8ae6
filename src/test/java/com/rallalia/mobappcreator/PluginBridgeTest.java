package com.rallalia.mobappcreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import com.rallalia.mobappcreator.PluginModule.PluginVCActivity;
import com.rallalia.mobappcreator.QrScanner.QrScannerActivity;
import com.rallalia.mobappcreator.YouTube.OpenYouTubePlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The plug-in section screen and its page bridge, on app 1300 (tab menu, PluginVC sections). */
@Config(shadows = PluginBridgeTest.RecordingWebView.class)
public class PluginBridgeTest extends AppTestBase {

	/** The WebView shadow, also keeping every URL loaded (the javascript: callbacks too) and a POST; UI thread only. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Every URL passed to loadUrl, in call order, page loads and javascript: callbacks alike;
		 * tests compare its size before and after a command to prove no callback was sent, and
		 * search it for injected scripts.
		 */
		final List<String> loaded = new ArrayList<String>();
		/**
		 * Set only by postUrl; the OAuth POST checks read the target URL and the body from these
		 * two fields.
		 */
		String postedUrl;
		byte[] postedData;
		/**
		 * The last non-javascript: URL, returned by getUrl; it stays null until a page loads.
		 */
		String page;

		@Implementation
		protected void loadUrl(String url) {
			// Throwing here makes any command that touches the WebView from the JavaBridge thread
			// fail in bridgeCmd, because FutureTask.get rethrows it.
			if (Looper.myLooper() != Looper.getMainLooper()) // as on a device
				throw new IllegalStateException("A WebView method was called off the UI thread");
			loaded.add(url);
			if (!url.startsWith("javascript:"))
				page = url;
			// Calling super keeps ShadowWebView's own last-loaded URL up to date, which last()
			// reads through getLastLoadedUrl.
			super.loadUrl(url);
		}

		@Implementation
		protected String getUrl() { // as on a device: the page shown, not the last javascript: call
			return page;
		}

		/**
		 * Nothing is passed on to ShadowWebView, so a POST leaves both the loaded list and
		 * getLastLoadedUrl unchanged.
		 */
		@Implementation
		protected void postUrl(String url, byte[] data) {
			postedUrl = url;
			postedData = data;
		}
	}

	/** Logs in to app 1300 and follows ModuleLauncher to its first section, waiting for the page. */
	private PluginVCActivity open() throws Exception {
		// Signs in to app 1300; the launcher then starts the first section, whose intent
		// waitForStarted returns for launching.
		Activity launcher = launch(login("bridge@example.com", "1300"));
		final PluginVCActivity pvc = launch(waitForStarted(launcher));
		waitFor(() -> rec(pvc).loaded.stream().anyMatch(u -> u.startsWith("file://")));
		return pvc;
	}

	private WebView wv(Activity a) {
		return (WebView) a.findViewById(R.id.webview);
	}

	private RecordingWebView rec(Activity a) {
		return rec(wv(a));
	}

	private RecordingWebView rec(WebView w) {
		return (RecordingWebView) Shadow.extract(w);
	}

	private String last(Activity a) {
		return rec(a).getLastLoadedUrl();
	}

	private File plugDir(Activity a, int sectionID) {
		// getDir with mode 0 (MODE_PRIVATE) gives the app's private store directory; for example,
		// section 1301 unpacks into "1301_pluginvc" inside it.
		return new File(a.getDir("mobappcreator_store", 0), sectionID + "_pluginvc");
	}

	/** The page loads a mobileapp:// URL. */
	private void url(Activity a, String url) {
		assertTrue(rec(a).getWebViewClient().shouldOverrideUrlLoading(wv(a), url));
		// Idling runs whatever the command posted to the main looper, so its callback or started
		// intent exists before the test reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The page calls MbAndroid.sendCmd(url) (here on the main thread). */
	private void cmd(Activity a, String url) throws Exception {
		// getJavascriptInterface returns null once the activity has removed the interface, which
		// theBridgeServesOnlyThePluginsOwnPages checks.
		Object js = rec(a).getJavascriptInterface("MbAndroid");
		Method m = js.getClass().getMethod("sendCmd", String.class);
		assertTrue(m.isAnnotationPresent(JavascriptInterface.class)); // else the page cannot see it
		m.setAccessible(true);
		m.invoke(js, url);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent started(Activity a) {
		// Pops the oldest recorded intent, so each call returns the next one, and null once none
		// are left.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void messageDialogSurvivesRecreation() throws Exception {
		PluginVCActivity pvc = open();
		// The instance from open() has no controller, so a second instance of the same section is
		// built from its intent to allow recreate().
		ActivityController<PluginVCActivity> c = Robolectric.buildActivity(PluginVCActivity.class, pvc.getIntent()).setup();
		url(c.get(), "mobileapp://showmessage?title=Hi&message=Hello%20there");
		c.recreate(); // e.g. a rotation while the message shows
		// After recreation the alert is expected back from the new activity's fragment manager
		// under the tag native_alert, still showing its message.
		AlertDialog alert = (AlertDialog) ((DialogFragment) c.get().getSupportFragmentManager()
				.findFragmentByTag("native_alert")).getDialog();
		assertTrue(alert.isShowing());
		assertEquals("Hello there", shadowOf(alert).getMessage());
	}

	@Test
	public void eventDatesLeftOutOrInAnotherFormatAreLeftToTheCalendar() throws Exception {
		PluginVCActivity pvc = open();
		// Only startDate is given, in the "MM/dd/yyyy hh:mm a" form parsed below, so beginTime is
		// set and endTime stays absent.
		cmd(pvc, "mobileapp://createevent?title=Party&startDate=05/20/2024%2010:00%20AM&address=Main%20St");
		Intent i = started(pvc);
		SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US);
		assertEquals(df.parse("05/20/2024 10:00 AM").getTime(), i.getLongExtra("beginTime", 0));
		assertFalse(i.hasExtra("endTime"));
		// Dates like 2024-05-20 do not fit that pattern, so both times are expected to be left out
		// while the event intent still opens with its title.
		cmd(pvc, "mobileapp://createevent?title=Party&startDate=2024-05-20&endDate=2024-05-21");
		i = started(pvc);
		assertEquals(Intent.ACTION_EDIT, i.getAction());
		assertFalse(i.hasExtra("beginTime") || i.hasExtra("endTime"));
		assertEquals("Party", i.getStringExtra("title"));
	}

	@Test
	public void mediaResultsGoOnlyToTheirOwnRequest() throws Exception {
		PluginVCActivity pvc = open();
		// With the resolution at 100, a 400x200 image comes back as 100x50: the longer side is
		// scaled to 100 and the ratio is kept.
		url(pvc, "mobileapp://setcameraresolution?resolution=100");
		assertEquals("100x50", pickMedia(pvc, 400, 200));
		// The page's file input on older WebViews, then getmedia again.
		final List<Uri> uploads = new ArrayList<Uri>();
		ValueCallback<Uri> upload = v -> uploads.add(v);
		WebChromeClient chrome = rec(pvc).getWebChromeClient();
		// openFileChooser with three arguments is looked up by reflection, since WebChromeClient
		// in this API level has no such method to call directly.
		Method open = chrome.getClass().getMethod("openFileChooser", ValueCallback.class, String.class, String.class);
		open.setAccessible(true); // a method of the activity's anonymous client
		open.invoke(chrome, upload, "audio/*", "filesystem");
		IntentForResult pick = shadowOf(pvc).getNextStartedActivityForResult();
		// The count before the result is delivered; an unchanged count afterwards means no
		// javascript: callback was loaded.
		int loads = rec(pvc).loaded.size();
		// This result belongs to the openFileChooser request, so it goes to the upload callback
		// and not to the page as a getmedia answer.
		shadowOf(pvc).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image(pvc, 30, 20)));
		assertEquals(loads, rec(pvc).loaded.size()); // no getmedia callback for it
		assertEquals("80x60", pickMedia(pvc, 80, 60));
		// The upload callback fired exactly once, for its own request, and not for the getmedia
		// pick that followed.
		assertEquals(1, uploads.size());
		loads = rec(pvc).loaded.size();

		// Neither a picked video (not an image) nor a file that cannot be read answers getmedia.
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as a device: no bitmap from such a file
		// A text file named like a video, so that no bitmap can be decoded from it.
		File video = new File(pvc.getCacheDir(), "clip.mp4");
		Files.write(video.toPath(), "not an image".getBytes());
		// Each Uri answers a fresh getmedia request; the content Uri has no provider behind it, so
		// it cannot be opened.
		for (Uri u : new Uri[] { Uri.fromFile(video), Uri.parse("content://com.example.none/1") }) {
			cmd(pvc, "mobileapp://getmedia?type=video&source=library");
			pick = shadowOf(pvc).getNextStartedActivityForResult();
			shadowOf(pvc).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(u));
			assertEquals(loads, rec(pvc).loaded.size());
		}
	}

	@Test
	public void pluginPageLoadsFromItsZipWithAppData() throws Exception {
		PluginVCActivity pvc = open();
		String page = "file://" + new File(plugDir(pvc, 1301), "index.html").getPath();
		assertEquals(page, rec(pvc).loaded.get(1)); // after mbViewWillAppear()
		// A file from the same zip, unpacked next to index.html; the right-button test later loads
		// it by name.
		assertTrue(new File(plugDir(pvc, 1301), "button.png").isFile());

		// Finishing the plug-in page triggers the scripts that hand the app, section and device
		// data to the page.
		rec(pvc).getWebViewClient().onPageFinished(wv(pvc), page);
		// Joined with newlines, each regex tests one loaded URL: (?s) lets .* cross entries while
		// [^\n]* keeps each key inside the same javascript: line.
		String all = String.join("\n", rec(pvc).loaded);
		assertTrue(all, all.matches("(?s).*\njavascript:mbConfig=\\{[^\n]*\"appID\":\"1300\".*"));
		assertTrue(all, all.matches("(?s).*\njavascript:mbSection=\\{[^\n]*\"sectionID\":\"1301\".*"));
		assertTrue(all, all.matches("(?s).*\njavascript:mbDevice=\\{[^\n]*\"platform\":\"Android\".*"));
		// The section's two variables are expected last, in order, followed by mbDeviceReady() as
		// the final load.
		assertTrue(all, all.endsWith("\njavascript:var mbA = 1;\njavascript:var mbB = 'two';\njavascript:mbDeviceReady()"));
		// The server is expected to receive an event carrying sectionID 1301 once the section is
		// shown.
		waitFor(() -> server.getEvents().stream().anyMatch(e -> "1301".equals(e.get("sectionID"))));

		pvc.findViewById(R.id.header_img).performClick();
		Intent web = started(pvc);
		assertEquals(WebBrowserView.class.getName(), web.getComponent().getClassName());
		assertEquals(server.getBaseUrl() + "/files/about.html", web.getStringExtra("html_url"));
		pvc.findViewById(R.id.footer_img).performClick();
		Intent video = started(pvc);
		assertEquals(OpenYouTubePlayerActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("ytv://abc123XYZ00", video.getDataString());

		// A section whose zip the server does not have.
		cmd(pvc, "mobileapp://opensection?sectionID=1303");
		// opensection starts an intermediate activity; launching it yields the section's intent
		// through waitForStarted, and that section is launched in turn.
		Activity broken = launch(waitForStarted(launch(started(pvc))));
		waitFor(() -> "Could not obtain data".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, rec(broken).loaded.size()); // mbViewWillAppear() only
	}

	@Test
	public void preferencesAreStoredAndReadBack() throws Exception {
		PluginVCActivity pvc = open();
		cmd(pvc, "mobileapp://setpreference?key=visits&value=3");
		assertEquals("javascript:mbDidSuccessSetPreference('visits')", last(pvc));
		assertEquals("3", prefs().getString("mobileapp://visits", null));
		// Alternating url and cmd shows both paths read and write the same stored value, 3 and
		// then 4.
		url(pvc, "mobileapp://getpreference?key=visits");
		assertEquals("javascript:mbDidSuccessGetPreference('visits','3')", last(pvc));
		url(pvc, "mobileapp://setpreference?key=visits&value=4");
		assertEquals("javascript:mbDidSuccessSetPreference('visits')", last(pvc));
		cmd(pvc, "mobileapp://getpreference?key=visits");
		assertEquals("javascript:mbDidSuccessGetPreference('visits','4')", last(pvc));
	}

	@Test
	public void navigationCommandsMoveBetweenPagesAndSections() throws Exception {
		PluginVCActivity pvc = open();
		url(pvc, "mobileapp://settitle?title=Hello");
		assertEquals("Hello", pvc.getSupportActionBar().getTitle());

		url(pvc, "mobileapp://addrightbuttontext?title=Save");
		// The right button is item 0 of the action bar's menu.
		MenuItem button = ((Toolbar) pvc.findViewById(R.id.action_bar)).getMenu().findItem(0);
		assertEquals("Save", button.getTitle());
		assertTrue(button.isEnabled());
		cmd(pvc, "mobileapp://addrightbuttonimage?imgSrc=button.png");
		// button.png (96 px) sampled down by 4 for the bar's 12 px icon size
		assertEquals(24, ((BitmapDrawable) button.getIcon()).getBitmap().getWidth());
		// Selecting the button sends mbTapRightButton() to the page.
		pvc.onOptionsItemSelected(button);
		assertEquals("javascript:mbTapRightButton()", last(pvc));

		// Each togglenavigationbar flips the action bar between hidden and shown.
		cmd(pvc, "mobileapp://togglenavigationbar");
		assertFalse(pvc.getSupportActionBar().isShowing());
		cmd(pvc, "mobileapp://togglenavigationbar");
		assertTrue(pvc.getSupportActionBar().isShowing());

		// The page parameter is decoded once, to "index.html?tab=2", which opens a pushed section
		// (navigation_type 1) loaded from the plug-in folder with its query kept.
		url(pvc, "mobileapp://navigate.push?page=index.html%3Ftab%3D2");
		Intent push = started(pvc);
		assertEquals(1, push.getIntExtra("navigation_type", 0));
		PluginVCActivity pushed = launch(push);
		assertTrue(rec(pushed).loaded.contains("file://" + new File(plugDir(pvc, 1301), "index.html?tab=2").getPath()));
		// navigate.back is expected to finish the pushed screen.
		cmd(pushed, "mobileapp://navigate.back");
		assertTrue(pushed.isFinishing());

		// A modal with a remote URL opens with navigation_type 2, and its first load is the remote
		// page itself, with no mbViewWillAppear() before it.
		cmd(pvc, "mobileapp://navigate.modal?page=https://example.com/terms");
		PluginVCActivity modal = launch(started(pvc));
		assertEquals("https://example.com/terms", rec(modal).loaded.get(0));
		assertEquals(2, modal.getIntent().getIntExtra("navigation_type", 0));

		cmd(pvc, "mobileapp://opensection?sectionID=1302");
		// Section 1302 is expected at section_pos 1 among the app's sections, while pvc stays
		// open.
		Intent second = waitForStarted(launch(started(pvc)));
		assertEquals(PluginVCActivity.class.getName(), second.getComponent().getClassName());
		assertEquals(1, second.getIntExtra("section_pos", -1));
		assertFalse(pvc.isFinishing());
		// This variant starts the section directly, without an intermediate activity, and finishes
		// pvc.
		url(pvc, "mobileapp://closeloginmoduleandopensection?sectionID=1302");
		assertEquals(1, started(pvc).getIntExtra("section_pos", -1));
		assertTrue(pvc.isFinishing());
	}

	@Test
	public void messageAndLoadingDialogsShow() throws Exception {
		PluginVCActivity pvc = open();
		url(pvc, "mobileapp://showmessage?title=Hi&message=Hello%20there");
		AlertDialog alert = (AlertDialog) ((DialogFragment) pvc.getSupportFragmentManager()
				.findFragmentByTag("native_alert")).getDialog();
		assertTrue(alert.isShowing());
		assertEquals("Hi", shadowOf(alert).getTitle());
		assertEquals("Hello there", shadowOf(alert).getMessage());

		// showloading opens a ProgressDialog; hideloading is expected to dismiss that same dialog.
		cmd(pvc, "mobileapp://showloading");
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof ProgressDialog && loading.isShowing());
		url(pvc, "mobileapp://hideloading");
		assertFalse(loading.isShowing());
	}

	@Test
	public void otherAppsAreStartedWithTheirIntents() throws Exception {
		PluginVCActivity pvc = open();
		// share maps link to EXTRA_TEXT and text to EXTRA_SUBJECT.
		url(pvc, "mobileapp://share?text=Look&link=https://example.com/a");
		Intent i = started(pvc);
		assertEquals(Intent.ACTION_SEND, i.getAction());
		assertEquals("https://example.com/a", i.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Look", i.getStringExtra(Intent.EXTRA_SUBJECT));

		cmd(pvc, "mobileapp://sms?to=555&body=Hi");
		i = started(pvc);
		assertEquals(Intent.ACTION_SENDTO, i.getAction());
		assertEquals("sms:555", i.getDataString());
		assertEquals("Hi", i.getStringExtra("sms_body"));

		url(pvc, "mobileapp://mail?to=a@example.com&subject=S&body=B");
		// mail goes through a chooser, and the email intent is read from its EXTRA_INTENT.
		i = started(pvc).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, i.getAction());
		assertEquals("a@example.com", i.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("S", i.getStringExtra(Intent.EXTRA_SUBJECT));

		cmd(pvc, "mobileapp://tel?tel=555");
		i = started(pvc);
		assertEquals(Intent.ACTION_CALL, i.getAction());
		assertEquals("tel:555", i.getDataString());
		// A device lets the app start the call only with this permission.
		assertTrue(Arrays.asList(pvc.getPackageManager().getPackageInfo(pvc.getPackageName(), PackageManager.GET_PERMISSIONS)
				.requestedPermissions).contains(Manifest.permission.CALL_PHONE));

		// No app takes fb://: the fallback page is pushed.
		shadowOf(pvc.getApplication()).checkActivities(true);
		url(pvc, "mobileapp://openapp?scheme=fb://profile/1&url=https://example.com/fb");
		i = started(pvc);
		assertEquals(PluginVCActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("https://example.com/fb", i.getStringExtra("page"));
		assertEquals(1, i.getIntExtra("navigation_type", 0));
		shadowOf(pvc.getApplication()).checkActivities(false);

		// With both dates present, begin and end are parsed with the same pattern, and the
		// location is taken from address.
		cmd(pvc, "mobileapp://createevent?title=Party&startDate=05/20/2024%2010:00%20AM"
				+ "&endDate=05/20/2024%2011:30%20PM&address=Main%20St");
		i = started(pvc);
		assertEquals(Intent.ACTION_EDIT, i.getAction());
		assertEquals("vnd.android.cursor.item/event", i.getType());
		SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US);
		assertEquals(df.parse("05/20/2024 10:00 AM").getTime(), i.getLongExtra("beginTime", 0));
		assertEquals(df.parse("05/20/2024 11:30 PM").getTime(), i.getLongExtra("endTime", 0));
		assertEquals("Party", i.getStringExtra("title"));
		assertEquals("Main St", i.getStringExtra("eventLocation"));
	}

	@Test
	public void deviceCommandsAnswerAndClearCacheRefetchesFiles() throws Exception {
		PluginVCActivity pvc = open();
		cmd(pvc, "mobileapp://getlocation");
		// With no enabled provider and no known location, the page gets the failure callback.
		assertEquals("javascript:mbDidFailGetLocation('Location not available')", last(pvc));
		LocationManager lm = (LocationManager) pvc.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(40.5);
		here.setLongitude(-3.25);
		// Enabling GPS and giving it a last known location makes the same command answer with the
		// coordinates as strings.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		url(pvc, "mobileapp://getlocation");
		assertEquals("javascript:mbDidSuccessGetLocation('40.5','-3.25')", last(pvc));

		cmd(pvc, "mobileapp://remotenotifications");
		assertEquals("javascript:mbDidSuccessRemoteNotifications()", last(pvc));
		// The NotificationManager's enabled flag decides between the success and fail callbacks.
		shadowOf((NotificationManager) pvc.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
		cmd(pvc, "mobileapp://remotenotifications");
		assertEquals("javascript:mbDidFailRemoteNotifications()", last(pvc));

		// A stored app image spoilt: only a forced download replaces it.
		File icon = null;
		// Finds the stored file whose name ends with "icon_png" and overwrites it with text.
		for (File f : pvc.getDir("mobappcreator_store", 0).listFiles())
			if (f.getName().endsWith("icon_png"))
				icon = f;
		Files.write(icon.toPath(), "spoilt".getBytes());
		cmd(pvc, "mobileapp://clearcache");
		assertEquals("javascript:mbDidSuccessClearCache()", last(pvc));
		// The next login is expected to download the app files again, restoring the icon, and no
		// forceAppFilesDownload preference remains afterwards.
		login("bridge@example.com", "1300");
		assertEquals((byte) 0x89, Files.readAllBytes(icon.toPath())[0]); // a PNG again
		assertFalse(prefs().contains("forceAppFilesDownload"));
	}

	@Test
	public void facebookAndOAuthLoginsReturnTheirTokens() throws Exception {
		PluginVCActivity pvc = open();
		url(pvc, "mobileapp://authenticateFB?client_id=42&redirect_uri=https://example.com/done&scope=email");
		IntentForResult fb = shadowOf(pvc).getNextStartedActivityForResult();
		Activity login = launch(fb.intent);
		WebView w = content(login);
		// Expected order of parameters: redirect_uri, client_id, scope, then response_type=token,
		// on the Facebook mobile dialog.
		assertEquals("https://m.facebook.com/v2.0/dialog/oauth?redirect_uri=https://example.com/done"
				+ "&client_id=42&scope=email&response_type=token", rec(w).getLastLoadedUrl());
		// The redirect carries the token in its fragment; reaching it ends the login screen.
		rec(w).getWebViewClient().onPageFinished(w, "https://example.com/done#access_token=FBTOK&expires_in=60");
		assertTrue(login.isFinishing());
		// Robolectric does not route results between launched activities, so the login's result
		// code and intent are handed to pvc here, which passes the token to the page.
		shadowOf(pvc).receiveResult(fb.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		assertEquals("javascript:mbDidSuccessAuthenticationFB('FBTOK')", last(pvc));

		cmd(pvc, "mobileapp://oauth?method=GET&url=https%3A%2F%2Fexample.com%2Fauth%3Fclient%3D1"
				+ "&redirect_uri=https://example.com/back&token_name=access_token");
		IntentForResult oauth = shadowOf(pvc).getNextStartedActivityForResult();
		login = launch(oauth.intent);
		w = content(login);
		assertEquals("https://example.com/auth?client=1", rec(w).getLastLoadedUrl());
		// token_name access_token picks OTOK out of the fragment, skipping token_type.
		rec(w).getWebViewClient().onPageFinished(w, "https://example.com/back#token_type=bearer&access_token=OTOK");
		shadowOf(pvc).receiveResult(oauth.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		assertEquals("javascript:mbDidSuccessOAuth('OTOK')", last(pvc));
	}

	@Test
	public void qrScannerReturnsTheDecodedCode() throws Exception {
		PluginVCActivity pvc = open();
		url(pvc, "mobileapp://getqr");
		IntentForResult qr = shadowOf(pvc).getNextStartedActivityForResult();
		assertEquals(QrScannerActivity.class.getName(), qr.intent.getComponent().getClassName());
		Activity scanner = launch(qr.intent);
		ViewGroup frame = (ViewGroup) scanner.findViewById(R.id.content_frame);
		// Reflection reads the scanner view's mCamera field to reach the camera it opened; the
		// view is the content frame's first child.
		Field f = frame.getChildAt(0).getClass().getDeclaredField("mCamera");
		f.setAccessible(true);
		Camera camera = (Camera) f.get(frame.getChildAt(0)); // the camera the scanner view opened
		Camera.Size size = camera.getParameters().getPreviewSize();
		// An NV21 preview frame showing the code: luminance from the QR matrix, neutral chroma.
		BitMatrix m = new QRCodeWriter().encode("https://example.com/q?id=7", BarcodeFormat.QR_CODE, size.width, size.height);
		// NV21 has a full-size luminance plane followed by a half-size interleaved chroma plane,
		// so a 4x2 frame takes 8 + 4 = 12 bytes.
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(nv21, (byte) 128);
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				nv21[y * size.width + x] = (byte) (m.get(x, y) ? 0 : 255);
		// Delivering the frame makes the scanner decode it and finish with its result.
		shadowOf(camera).invokePreviewCallback(nv21);
		assertTrue(scanner.isFinishing());
		shadowOf(pvc).receiveResult(qr.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		// The page expects the decoded text, Base64-encoded from its UTF-8 bytes, followed by the
		// format name QRCODE.
		String b64 = java.util.Base64.getEncoder().encodeToString("https://example.com/q?id=7".getBytes("UTF-8"));
		assertEquals("javascript:mbDidSuccessGetQR('" + b64 + "','QRCODE')", last(pvc));
	}

	@Test
	public void pickedMediaIsScaledAndSentToThePage() throws Exception {
		PluginVCActivity pvc = open();
		url(pvc, "mobileapp://setcameraresolution?resolution=100");
		assertEquals("100x50", pickMedia(pvc, 400, 200));

		// The page's own file input gets the picked file.
		final Uri[][] chosen = new Uri[1][];
		rec(pvc).getWebChromeClient().onShowFileChooser(wv(pvc), v -> chosen[0] = v, null);
		IntentForResult pick = shadowOf(pvc).getNextStartedActivityForResult();
		assertEquals("image/*", ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		Uri picked = image(pvc, 30, 20);
		shadowOf(pvc).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		// The callback gets the picked Uri itself, not a scaled copy.
		assertEquals(picked, chosen[0][0]);
	}

	@Test
	public void unknownCommandsAndMissingDataAreAnsweredSafely() throws Exception {
		PluginVCActivity pvc = open();
		int loads = rec(pvc).loaded.size();
		// An unknown command sent both ways, and a non-mobileapp URL sent through sendCmd, must
		// neither load a callback nor start an activity.
		url(pvc, "mobileapp://selfdestruct?now=1");
		cmd(pvc, "mobileapp://selfdestruct?now=1");
		cmd(pvc, "https://example.com/not-a-command");
		assertEquals(loads, rec(pvc).loaded.size());
		assertNull(started(pvc));

		// A key that was never stored gives the failure callback with "Key not set".
		url(pvc, "mobileapp://getpreference?key=nokey");
		assertEquals("javascript:mbDidFailGetPreference('nokey','Key not set')", last(pvc));
		rec(pvc).loaded.clear();
		cmd(pvc, "mobileapp://getpreference?key=nokey");
		assertEquals("javascript:mbDidFailGetPreference('nokey','Key not set')", last(pvc));

		// A zip without the section's initial page.
		cmd(pvc, "mobileapp://opensection?sectionID=1304");
		launch(waitForStarted(launch(started(pvc))));
		waitFor(() -> "Content not found".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void loginRedirectRules() throws Exception {
		PluginVCActivity pvc = open();
		// Facebook without scope; a page before the redirect keeps the dialog open.
		String fb = "mobileapp://authenticateFB?client_id=42&redirect_uri=https://example.com/done";
		Activity login = startLogin(pvc, fb);
		// Without scope, client_id is followed directly by response_type.
		assertTrue(rec(content(login)).getLastLoadedUrl().endsWith("&client_id=42&response_type=token"));
		// A page before redirect_uri is reached keeps the login screen open.
		rec(content(login)).getWebViewClient().onPageFinished(content(login), "https://m.facebook.com/login");
		assertFalse(login.isFinishing());
		// An error_description in the query fails with its decoded text.
		assertEquals("javascript:mbDidFailAuthenticationFB('Permissions error')",
				finishLogin(pvc, login, "https://example.com/done?error_description=Permissions%20error"));
		// A fragment without access_token fails with "Invalid access token".
		assertEquals("javascript:mbDidFailAuthenticationFB('Invalid access token')",
				finishLogin(pvc, startLogin(pvc, fb), "https://example.com/done#expires_in=60"));

		// OAuth without token_name: the whole fragment.
		String oauth = "mobileapp://oauth?redirect_uri=https://example.com/back&url=https%3A%2F%2Fexample.com%2Fauth";
		// Without token_name, the whole fragment after # is returned.
		assertEquals("javascript:mbDidSuccessOAuth('code=1&state=x')",
				finishLogin(pvc, startLogin(pvc, oauth + "&method=GET"), "https://example.com/back#code=1&state=x"));
		// POST: the url's query as the body, else post_body; a missing token or an error fails.
		login = startLogin(pvc, oauth + "%3Fclient%3D1%26scope%3Da%2520b&method=POST&token_name=code");
		// The query is split off: the POST goes to the bare URL, and the query is sent as the
		// body, still percent-encoded.
		assertEquals("https://example.com/auth", rec(content(login)).postedUrl);
		assertEquals("client=1&scope=a%20b", new String(rec(content(login)).postedData));
		// token_name=code, but the fragment only has state, so the login fails.
		assertEquals("javascript:mbDidFailOAuth('Invalid access token')",
				finishLogin(pvc, login, "https://example.com/back#state=x"));
		// When the url has no query, post_body is sent as the body instead.
		login = startLogin(pvc, oauth + "&post_body=user%3Dme&method=POST&token_name=code");
		assertEquals("user=me", new String(rec(content(login)).postedData));
		assertEquals("javascript:mbDidFailOAuth('denied')",
				finishLogin(pvc, login, "https://example.com/back?error_description=denied"));
	}

	@Test
	public void photoSampleSizeAndScalingRules() throws Exception {
		PluginVCActivity pvc = open();
		// Expected values fit doubling the factor while both halved sides divided by it stay at
		// least 100: for 1000 (half 500), 500/1, 500/2 and 500/4 pass, and 500/8 = 62 stops at 8.
		assertEquals(8, sampleSize(pvc, 1000, 1000, 100));
		assertEquals(2, sampleSize(pvc, 300, 4000, 100)); // stops once one side would fall under
		assertEquals(1, sampleSize(pvc, 150, 150, 100));
		assertEquals(1, sampleSize(pvc, 100, 100, 100));

		url(pvc, "mobileapp://setcameraresolution?resolution=100");
		assertEquals("50x100", pickMedia(pvc, 200, 400)); // portrait: the height to the resolution
		assertEquals("80x60", pickMedia(pvc, 80, 60)); // smaller: as it is
		url(pvc, "mobileapp://setcameraresolution?resolution=big"); // not a number: kept
		assertEquals("100x50", pickMedia(pvc, 400, 200));
	}

	@Test
	public void theBridgeServesOnlyThePluginsOwnPages() throws Exception {
		PluginVCActivity pvc = open();
		// File pages must not be allowed to read other origins.
		assertFalse(wv(pvc).getSettings().getAllowUniversalAccessFromFileURLs());
		// A remote page opened by the plug-in gets neither MbAndroid nor the app's data, and its links do nothing.
		cmd(pvc, "mobileapp://navigate.modal?page=https://example.com/terms");
		PluginVCActivity remote = launch(started(pvc));
		// A remote page must get no MbAndroid interface.
		assertNull(rec(remote).getJavascriptInterface("MbAndroid"));
		url(remote, "mobileapp://tel?tel=555");
		assertNull(started(remote));
		// Finishing a remote page injects none of the app's data.
		rec(remote).getWebViewClient().onPageFinished(wv(remote), "https://example.com/terms");
		assertFalse(String.join("\n", rec(remote).loaded).contains("mbDevice"));
		// A plain link opens in the page's own WebView, without the bridge.
		url(pvc, "https://example.com/page");
		assertEquals("https://example.com/page", last(pvc));
		assertNull(rec(pvc).getJavascriptInterface("MbAndroid"));
		// After that, a command URL no longer stores anything.
		url(pvc, "mobileapp://setpreference?key=k&value=v");
		assertFalse(prefs().contains("mobileapp://k"));
	}

	@Test
	public void commandsFromTheBridgeThreadRunOnTheUiThread() throws Exception {
		PluginVCActivity pvc = open();
		bridgeCmd(pvc, "mobileapp://showloading");
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof ProgressDialog && loading.isShowing());
		bridgeCmd(pvc, "mobileapp://hideloading");
		assertFalse(loading.isShowing());
		bridgeCmd(pvc, "mobileapp://remotenotifications");
		assertEquals("javascript:mbDidSuccessRemoteNotifications()", last(pvc));
		bridgeCmd(pvc, "mobileapp://clearcache");
		assertEquals("javascript:mbDidSuccessClearCache()", last(pvc));
	}

	/** The page calls MbAndroid.sendCmd(url), on the bridge's own thread as on a device. */
	private void bridgeCmd(Activity a, String url) throws Exception {
		Object js = rec(a).getJavascriptInterface("MbAndroid");
		Method m = js.getClass().getMethod("sendCmd", String.class);
		m.setAccessible(true);
		// FutureTask captures whatever invoke throws, including the IllegalStateException raised
		// by RecordingWebView for a WebView call off the UI thread, and get rethrows it wrapped in
		// ExecutionException.
		FutureTask<Object> call = new FutureTask<Object>(() -> m.invoke(js, url));
		new Thread(call, "JavaBridge").start();
		// The main thread is blocked here, so if sendCmd waited for the UI thread, get would time
		// out after 20 seconds.
		call.get(20, TimeUnit.SECONDS);
		// Work the command posted to the main looper runs only now.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int sampleSize(PluginVCActivity pvc, int height, int width, int req) {
		// Only outHeight and outWidth are set, as a bounds-only decode would fill them; the same
		// req is passed as both the height and the width.
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.outHeight = height;
		o.outWidth = width;
		return pvc.calculateInSampleSize(o, req, req);
	}

	/**
	 * Set by startLogin and read by finishLogin, so each finishLogin answers the request of the
	 * login screen opened last.
	 */
	private IntentForResult loginRequest;

	/** Sends an authenticateFB or oauth command and opens the login screen it starts. */
	private Activity startLogin(PluginVCActivity pvc, String command) throws Exception {
		cmd(pvc, command);
		// The command starts the login screen for a result; the request is kept so that its result
		// can be handed back.
		loginRequest = shadowOf(pvc).getNextStartedActivityForResult();
		return launch(loginRequest.intent);
	}

	/** The login page reaches the given URL; its result goes back to the page, whose callback is returned. */
	private String finishLogin(PluginVCActivity pvc, Activity login, String url) {
		// The URL decides how the login ends; finishLogin expects it to end, so pass only a
		// redirect URL here.
		rec(content(login)).getWebViewClient().onPageFinished(content(login), url);
		assertTrue(login.isFinishing());
		shadowOf(pvc).receiveResult(loginRequest.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		return last(pvc);
	}

	/** getmedia from the library: the chooser picks a w x h image; returns the size the page gets. */
	private String pickMedia(PluginVCActivity pvc, int w, int h) throws Exception {
		cmd(pvc, "mobileapp://getmedia?type=photo&source=library");
		IntentForResult pick = shadowOf(pvc).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
		assertEquals("image/*", ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		shadowOf(pvc).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image(pvc, w, h)));
		String js = last(pvc);
		// The JPEG comes Base64-encoded as the first argument, and the second argument is empty.
		assertTrue(js, js.startsWith("javascript:mbDidSuccessGetMedia('") && js.endsWith("','')"));
		// The prefix "javascript:mbDidSuccessGetMedia('" is 11 + 20 + 2 = 33 characters, and the
		// suffix "','')" is 5, so the substring is just the Base64 text.
		byte[] jpeg = Base64.decode(js.substring(33, js.length() - 5), Base64.DEFAULT);
		// Decoding the JPEG back gives the size the page received.
		Bitmap bm = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		return bm.getWidth() + "x" + bm.getHeight();
	}

	private WebView content(Activity a) {
		// The login screen's WebView is the first child of its content view.
		return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** A picked gallery image of the given size, as a file Uri. */
	private Uri image(Activity a, int w, int h) throws Exception {
		// Files are named by size, for example picked30x20.png, so the same size reuses one file.
		File f = new File(a.getCacheDir(), "picked" + w + "x" + h + ".png");
		FileOutputStream out = new FileOutputStream(f);
		// A blank bitmap is enough, because only its width and height matter to the scaling
		// checks.
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return Uri.fromFile(f);
	}
}
