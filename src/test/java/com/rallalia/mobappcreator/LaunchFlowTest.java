/*
 * Drives the app's launch paths end to end under Robolectric: previewer login and template pick,
 * the final app's first and later starts, push messages, startup sections, login modules and
 * resuming from the background. Tests talk to the shared builder server from AppTestBase, or to a
 * local canned server that sends the same text to every call when a reply must be forced. Restarts
 * are detected by trapping System.exit as ExitTrapped through finalApp and restarts. settle waits
 * for queued AsyncTasks and their main-thread posts before results are checked.
 */
package com.rallalia.mobappcreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.rallalia.mobappcreator.GridMenu.GridMenuActivity;
import com.rallalia.mobappcreator.HelperClasses.WebService;
import com.rallalia.mobappcreator.ListMenu.ListMenu;
import com.rallalia.mobappcreator.Login.LoginVC;
import com.rallalia.mobappcreator.PluginModule.PluginVCActivity;
import com.rallalia.mobappcreator.TemplateMenu.TemplatesVC;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class LaunchFlowTest extends AppTestBase {

	/**
	 * Timestamp found in the server's config replies. Replacing it with an older one makes a
	 * stored copy out of date, which the restart tests rely on.
	 */
	private static final String LAST_UPDATE = "2024-05-01 10:00:00";

	private HttpServer canned;
	/**
	 * The canned server's handler reads answer[0] on every request, so a test changes the reply by
	 * assigning it, without restarting the server.
	 */
	private final String[] answer = new String[1];

	@After
	public void restoreServer() {
		// Stops the canned server if this test started one. It then points the app back at the
		// shared server, even when the test ended while aimed elsewhere.
		if (canned != null)
			canned.stop(0);
		System.setProperty("mobappcreator.server", server.getBaseUrl());
	}

	@Test
	public void previewerLoginLoadsTheApp() throws Exception {
		Intent first = login("demo@example.com", "1001");
		// App 1001 has a startup section with a new hash: it opens before the menu.
		assertEquals(PluginVCActivity.class.getName(), first.getComponent().getClassName());
		assertEquals("1001", appState().getWs().getConfig().getAppID());
		assertEquals("demo@example.com", prefs().getString("appEmail", ""));
		assertEquals("1001", prefs().getString("appId", ""));
		// The app's images are downloaded and given their final names.
		String[] stored = RuntimeEnvironment.getApplication().getDir("mobappcreator_store", 0).list();
		// Each download is first saved as appID + "." + the URL's file name and then renamed
		// without that prefix, so no name may keep "1001.". The icon URL path ending in
		// 7/1001/icon.png is stored with "/" and "." turned into "_", giving the suffix
		// _7_1001_icon_png.
		boolean icon = false;
		for (String name : stored) {
			assertFalse(name, name.startsWith("1001."));
			icon |= name.endsWith("_7_1001_icon_png");
		}
		assertTrue(icon);
	}

	@Test
	public void previewerLoginReportsWrongPairThenServerDown() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A template picked while its config cannot be had leaves no token for the next login.
		main.findViewById(R.id.templates_button).performClick();
		// getNextStartedActivity pops the intent, so the assertNull at the end sees only screens
		// started after this one.
		Intent list = shadowOf(main).getNextStartedActivity();
		TemplatesVC picker = launch(list);
		waitFor(() -> picker.getListAdapter() != null);
		// Calls onListItemClick for row 0, which sets RESULT_OK with that row's token and finishes
		// the picker.
		picker.getListView().performItemClick(null, 0, 0);
		// No server is expected on loopback port 1, so the config fetch for the picked token fails
		// while settle waits for it.
		System.setProperty("mobappcreator.server", "http://127.0.0.1:1");
		shadowOf(main).receiveResult(list, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		settle();
		System.setProperty("mobappcreator.server", server.getBaseUrl());
		tapLogin(main, "nobody@example.com", "1001");
		// The server is reachable again but rejects this email for app 1001.
		waitForToast(R.string.incorrect_data);
		System.setProperty("mobappcreator.server", "http://127.0.0.1:1");
		try {
			tapLogin(main, "demo@example.com", "1001");
			waitForToast(R.string.could_not_obtain_data);
			// So is a config reply that is not JSON.
			ShadowToast.reset();
			useCannedServer();
			answer[0] = "<html>Server error</html>";
			main.findViewById(R.id.templates_button).performClick();
			// Hands the launch screen a pick of tok-1004 directly, skipping the picker screen.
			shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("token", "tok-1004"));
			waitForToast(R.string.could_not_obtain_data);
		} finally {
			System.setProperty("mobappcreator.server", server.getBaseUrl());
		}
		// None of the failures may have opened a screen after the template list intents that were
		// already popped.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void templatePickLoadsThatAppAndBackKeepsTheLaunchScreen() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.templates_button).performClick();
		Intent list = shadowOf(main).getNextStartedActivity();
		TemplatesVC left = launch(list);
		// Back on a ListActivity finishes it with the default RESULT_CANCELED and no intent, which
		// must leave the launch screen open and start nothing.
		left.onBackPressed();
		shadowOf(main).receiveResult(list, shadowOf(left).getResultCode(), shadowOf(left).getResultIntent());
		assertFalse(main.isFinishing());
		settle();
		assertNull(shadowOf(main).getNextStartedActivity());

		main.findViewById(R.id.templates_button).performClick();
		list = shadowOf(main).getNextStartedActivity();
		TemplatesVC picker = launch(list);
		waitFor(() -> picker.getListAdapter() != null);
		// The shared server offers two templates with Shop first, and row 0 carries tok-1004.
		assertEquals(2, picker.getListAdapter().getCount());
		assertEquals("Shop", picker.getListAdapter().getItem(0));
		ListView rows = picker.getListView();
		rows.performItemClick(null, 0, 0);
		assertEquals("tok-1004", shadowOf(picker).getResultIntent().getStringExtra("token"));
		shadowOf(main).receiveResult(list, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// Template 1004 is a list menu app.
		assertEquals(ListMenu.class.getName(), waitForStarted(main).getComponent().getClassName());
		assertEquals("1004", appState().getWs().getConfig().getAppID());
	}

	@Test
	public void finalAppFirstStartShowsErrorOfflineAndStoresAndDrawsOnline() throws Exception {
		MainConfig.FINAL_APP = true;
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Keeps the online network info so it can be restored, then reports no active network to
		// the first launch screen.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
		ImageView splash = (ImageView) offline.findViewById(R.id.splash_img);
		// Offline, the splash shows the error drawable and the connection_error text instead of
		// loading.
		assertEquals(R.drawable.bck_error, shadowOf(splash.getDrawable()).getCreatedFromResId());
		assertEquals(app.getString(R.string.connection_error),
				((TextView) offline.findViewById(R.id.error_message)).getText().toString());

		shadowOf(cm).setActiveNetworkInfo(online);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The server finds the final app (1003, a grid menu) by the build's hash.
		assertEquals(GridMenuActivity.class.getName(), waitForStarted(main).getComponent().getClassName());
		// The fetched config is stored as JSON text under appConfig, which getAppConfig reads back
		// later.
		assertTrue(prefs().getString("appConfig", "").contains("\"appID\":\"1003\""));
	}

	@Test
	public void finalAppDrawsStoredConfigAndRestartsWhenTheServerHasANewOne() throws Exception {
		String current = serverConfig("tok-1003");
		ActivityController<MainActivity> upToDate = finalApp(current);
		// The server's config equals the stored one, so setup must not restart. Idling 4 s of
		// looper time then lets the delayed posts run, after which the menu has been started.
		assertFalse(restarts(upToDate::setup));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(GridMenuActivity.class.getName(), shadowOf(upToDate.get()).getNextStartedActivity().getComponent().getClassName());

		// The same config is stored with the older timestamp, so the server's reply is newer: the
		// launch must store it and exit, which trapExit turns into ExitTrapped.
		ActivityController<MainActivity> stale = finalApp(current.replace(LAST_UPDATE, "2020-01-01 00:00:00"));
		assertTrue(restarts(stale::setup));
		assertEquals(current, prefs().getString("appConfig", ""));
		// Started screens come latest first: restarted after being drawn at once (splash already shown).
		Intent restart = shadowOf(stale.get()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		// The restart intent clears the task, so the relaunched screen starts with nothing below
		// it.
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertEquals(GridMenuActivity.class.getName(), shadowOf(stale.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pushMessageIsShownInADialogAtTheNextStart() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The delivered message is kept under pushMessage and posted as notification 0 until the
		// app next starts.
		GoogleCloudMessaging.deliver(app, "Sale today");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Sale today", prefs().getString("pushMessage", ""));
		assertNotNull(shadowOf(nm).getNotification(0));

		ActivityController<MainActivity> start = finalApp(serverConfig("tok-1003"));
		assertFalse(restarts(start::setup));
		MainActivity main = start.get();
		// Starting the app cancels the notification, clears the stored message and shows it in the
		// dialog fragment tagged push.
		assertNull(shadowOf(nm).getNotification(0));
		assertEquals("", prefs().getString("pushMessage", ""));
		AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("push")).getDialog();
		assertEquals("Sale today", shadowOf(dialog).getMessage().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		// The menu waits for the dialog: 4 s pass with no screen started, and only OK starts it.
		assertNull(shadowOf(main).getNextStartedActivity());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(GridMenuActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pushDialogOutlivesARotation() throws Exception {
		prefs().edit().putString("pushMessage", "Sale today").commit();
		ActivityController<MainActivity> start = finalApp(serverConfig("tok-1003"));
		// recreate destroys and rebuilds the screen as a rotation does, and the dialog is then
		// found again by its fragment tag.
		assertFalse(restarts(() -> start.setup().recreate()));
		assertEquals("Sale today", shadowOf(pushDialog(start.get())).getMessage().toString());
	}

	@Test
	public void pushDialogOkBeforeTheFirstConfigLeavesItToDrawOnce() throws Exception {
		prefs().edit().putString("pushMessage", "Sale today").commit();
		// No config is stored, so the launch must fetch one while the dialog is up. After OK and
		// settle, exactly one menu start may have happened.
		MainActivity main = finalApp("").setup().get();
		pushDialog(main).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(GridMenuActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void pushTokenReachesTheServer() throws Exception {
		// Counts the registrations so far, because the shared server keeps devices from earlier
		// tests.
		int before = server.getDevices().size();
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> server.getDevices().size() > before);
		// The newest registration must carry the token the app stored and the app's hash.
		Map<String, String> device = server.getDevices().get(server.getDevices().size() - 1);
		assertTrue(device.get("pushToken").length() > 0);
		assertEquals(prefs().getString("pushToken", ""), device.get("pushToken"));
		assertEquals(appState().getHash(), device.get("hash"));
	}

	@Test
	public void startupSectionStoresItsHashAndHandsOnToTheMenu() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		tapLogin(main, "demo@example.com", "1001");
		Intent startup = waitForStarted(main);
		assertTrue(startup.getBooleanExtra("startup_section", false));
		// section_pos indexes getSections(), the menu, startup and off lists combined, and here
		// picks section 105.
		assertEquals("105", appState().getWs().getSections().get(startup.getIntExtra("section_pos", -1)).getSectionID());
		PluginVCActivity page = launch(startup);
		WebView wv = (WebView) page.findViewById(R.id.webview);
		// The bridge's client is set once the page's files are downloaded and unpacked.
		waitFor(() -> shadowOf(wv).getWebViewClient() != null && shadowOf(wv).getWebViewClient().getClass() != WebViewClient.class);
		WebViewClient bridge = shadowOf(wv).getWebViewClient();
		bridge.shouldOverrideUrlLoading(wv, "mobileapp://setpreference?key=105-startup&value=intro-v1");
		assertEquals("intro-v1", prefs().getString("mobileapp://105-startup", ""));
		// closestartupmodule ends the section with RESULT_OK, which the launch screen takes as the
		// cue to go on.
		bridge.shouldOverrideUrlLoading(wv, "mobileapp://closestartupmodule");
		assertTrue(page.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		shadowOf(main).receiveResult(startup, Activity.RESULT_OK, shadowOf(page).getResultIntent());
		// The stored hash now matches: the section is not opened again, the menu follows.
		assertEquals(GridMenuActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void loginModuleComesBeforeTheMenu() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		tapLogin(main, "demo@example.com", "1002");
		Intent module = waitForStarted(main);
		assertEquals(LoginVC.class.getName(), module.getComponent().getClassName());
		LoginVC login = launch(module);
		// A wrong password shows incorrect_data and keeps the login screen open.
		logInAs(login, "ana", "wrong");
		waitForToast(R.string.incorrect_data);
		assertFalse(login.isFinishing());
		logInAs(login, "ana", "secret");
		waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		shadowOf(main).receiveResult(module, Activity.RESULT_OK, shadowOf(login).getResultIntent());
		// App 1002 reaches its list menu only after the login module's RESULT_OK.
		assertEquals(ListMenu.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// Back on the login module closes the app.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		tapLogin(again, "demo@example.com", "1002");
		module = waitForStarted(again);
		LoginVC left = launch(module);
		left.onBackPressed();
		shadowOf(again).receiveResult(module, shadowOf(left).getResultCode(), shadowOf(left).getResultIntent());
		// A cancelled login result finishes the launch screen without opening the menu.
		assertTrue(again.isFinishing());
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void menuResumedFromBackgroundKeepsOrRestartsOnTheServerConfig() throws Exception {
		String current = serverConfig("tok-1003");
		ActivityController<MainActivity> main = finalApp(current);
		assertFalse(restarts(main::setup));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		// Builds the menu from the intent the launch screen started, as the system would.
		ActivityController<GridMenuActivity> menu = Robolectric.buildActivity(GridMenuActivity.class,
				shadowOf(main.get()).getNextStartedActivity()).setup();
		// With the same config in memory and on the server, coming back from the background keeps
		// the app and its stored config.
		assertFalse(restarts(() -> toBackgroundAndBack(menu)));
		assertEquals(current, prefs().getString("appConfig", ""));

		// The process was dropped while in the background and its stored config is older.
		prefs().edit().putString("appConfig", current.replace(LAST_UPDATE, "2020-01-01 00:00:00")).commit();
		// Dropping the in-memory reply makes getAppConfig read the older stored config back, as
		// after a process restart. The server's newer config then forces a restart and is stored.
		appState().setWs(null);
		assertTrue(restarts(() -> toBackgroundAndBack(menu)));
		assertEquals(current, prefs().getString("appConfig", ""));
		assertEquals(MainActivity.class.getName(), shadowOf(menu.get()).getNextStartedActivity().getComponent().getClassName());
	}

	// Rules the launch rests on.

	@Test
	public void appUpdatedDecidesBetweenKeepingAndRestarting() throws Exception {
		String current = serverConfig("tok-1003");
		String noFlag = current.replace(",\"appUpdated\":\"0\"", "");
		// Checks that the replace matched, so noFlag really lacks appUpdated.
		assertNotEquals(current, noFlag);
		// "1" and "0" are the stored-config and resume tests'. No config object: up to date. A config without appUpdated: new config.
		// A server message: nothing new.
		String[] answers = { "{\"status\":\"1\"}", noFlag, "{\"config\":{\"message\":\"App not found\"}}" };
		boolean[] restarts = { false, true, false };
		useCannedServer();
		for (int i = 0; i < answers.length; i++) {
			answer[0] = answers[i];
			// Each round stores the same config again and re-arms FINAL_APP and the exit trap
			// before the task runs.
			finalApp(current); // the final app's stored config; the screen itself is not needed here
			Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
			// AsyncConfRetrieve and MainActivity must reach the same keep-or-restart decision for
			// the same reply.
			assertEquals("AsyncConfRetrieve on " + answers[i], restarts[i], restarts(() -> new AsyncConfRetrieve(screen).execute()));
			// finalApp is called again so that MainActivity starts from current, whatever the task
			// stored.
			assertEquals("MainActivity on " + answers[i], restarts[i], restarts(finalApp(current)::setup));
			// A trapped exit leaves the flag of the "ended" process set.
			appState().setRetrievingConf(false);
		}
	}

	@Test
	public void startupSectionOpensOnlyForAHashNotStoredYet() throws Exception {
		// The previewer forgets stored hashes at each login, so it always shows the startup section.
		prefs().edit().putString("mobileapp://105-startup", "intro-v1").commit();
		assertEquals(PluginVCActivity.class.getName(), login("demo@example.com", "1001").getComponent().getClassName());

		String config = serverConfig("tok-1001");
		String noHash = config.replace("\"startup_hash\":\"intro-v1\"", "\"startup_hash\":\"\"");
		// Checks that the config carries startup_hash intro-v1, which noHash blanks.
		assertNotEquals(config, noHash);
		// The last start is logged in (kept from a login module): the startup section still comes first.
		String[] configs = { config, config, noHash, config };
		// Storing a null value removes the key, so the third start has no stored hash.
		String[] storedHash = { "intro-v0", "intro-v1", null, "intro-v0" };
		Class<?>[] opens = { PluginVCActivity.class, GridMenuActivity.class, GridMenuActivity.class, PluginVCActivity.class };
		useCannedServer();
		// Every start gets this reply from the canned server. A restart here would throw
		// ExitTrapped out of setup and fail the test, so each start goes on with configs[i].
		answer[0] = "{\"config\":{\"appUpdated\":\"1\"}}";
		for (int i = 0; i < configs.length; i++) {
			// commit writes synchronously, so the hash and the loggedIn flag are in place before
			// the screen is built; only case 3 runs logged in.
			prefs().edit().putString("mobileapp://105-startup", storedHash[i]).putBoolean("loggedIn", i == 3).commit();
			MainActivity main = finalApp(configs[i]).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
			assertEquals("stored hash " + storedHash[i], opens[i].getName(),
					shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		settle(); // the starts' config tasks end here, not in the next test
	}

	// Helpers.

	private void logInAs(LoginVC login, String user, String password) {
		((EditText) login.findViewById(R.id.login_user)).setText(user);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_button).performClick();
	}

	private AlertDialog pushDialog(MainActivity main) {
		return (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("push")).getDialog();
	}

	private void waitForToast(int text) throws Exception {
		String expected = RuntimeEnvironment.getApplication().getString(text);
		// Matches only the newest toast's text, polling for up to about 10 s.
		waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The config the stand-in server hands out for the token, as the app receives it. */
	private String serverConfig(String token) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("m", "getConfig");
		// Only m and token are sent, without the device fields the app adds.
		params.put("token", token);
		return new WebService(server.getBaseUrl() + "/").webGet("", params);
	}

	/** The final app's launch screen, to start with this config stored by an earlier start. */
	private ActivityController<MainActivity> finalApp(String storedConfig) {
		MainConfig.FINAL_APP = true;
		// The exit trap must be in place before the screen runs, since a restart calls System.exit
		// during setup or during settle.
		trapExit();
		// commit, not apply, so the config is stored before the controller's setup reads it.
		prefs().edit().putString("appConfig", storedConfig).commit();
		// Returned unstarted, so callers choose to set it up, recreate it or discard it.
		return Robolectric.buildActivity(MainActivity.class);
	}

	/** Pauses the screen until the app counts as in the background, then resumes it. */
	private void toBackgroundAndBack(ActivityController<?> screen) throws Exception {
		screen.pause();
		// Polls for up to about 10 s until the app flags itself as being in the background, so
		// that resume takes the return-from-background path.
		waitFor(() -> appState().wasInBackground);
		screen.resume();
	}

	private interface Step {
		/**
		 * Like Runnable, but it may throw checked exceptions, so lambdas can hold calls such as
		 * setup.
		 */
		void run() throws Exception;
	}

	/** Runs the step and settles; true if the app restarted (its System.exit trapped). */
	private boolean restarts(Step step) throws Exception {
		try {
			step.run();
			// ExitTrapped may surface here too, when the restart is decided by work that settle
			// runs.
			settle();
			return false;
		} catch (ExitTrapped e) {
			return true;
		}
	}

	/** Lets the queued background tasks finish and runs what they posted. */
	private void settle() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in order, so the countdown runs only after
		// every task queued before it. Idling then runs what those tasks posted to the main
		// thread.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		waitFor(() -> done.getCount() == 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Points the builder URLs at a server that answers every call with answer[0]. */
	private void useCannedServer() throws Exception {
		// Port 0 lets the system pick a free port.
		canned = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		canned.createContext("/", ex -> {
			byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
			// Every path gets status 200 with answer[0] as it stands at request time.
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		canned.start();
		// Requests from the app go to this server until restoreServer resets the property.
		System.setProperty("mobappcreator.server", "http://127.0.0.1:" + canned.getAddress().getPort());
	}
}
