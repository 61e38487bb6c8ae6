package com.rallalia.mobappcreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.security.Permission;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import builderserver.BuilderServer;

/**
 * Runs the app under Robolectric against the stand-in builder server (stubs/builderserver), started
 * once in this JVM on a free port and named by the system property mobappcreator.server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static BuilderServer server;

	/** Thrown in place of System.exit(0), which MainActivity and AsyncConfRetrieve call on restart. */
	public static class ExitTrapped extends SecurityException {
	}

	@Before
	public void startServer() throws Exception {
		if (server == null) {
			server = new BuilderServer();
			System.setProperty("mobappcreator.server", server.start(0));
		}
		MainConfig.FINAL_APP = false;
		server.getEvents().clear();
	}

	@After
	public void releaseExit() {
		System.setSecurityManager(null);
		MainConfig.FINAL_APP = false;
	}

	/** From here on System.exit throws ExitTrapped on the thread that calls it. */
	@SuppressWarnings("removal")
	protected void trapExit() {
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new ExitTrapped();
			}
		});
	}

	protected MainConfig appState() {
		return (MainConfig) RuntimeEnvironment.getApplication();
	}

	protected SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("mobappcreator_store", Context.MODE_PRIVATE);
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper and lets background tasks work until the condition holds (10 s at most). */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		fail("condition not reached");
	}

	/** Waits for the next activity that the given one starts, and returns its intent. */
	protected Intent waitForStarted(final Activity from) throws Exception {
		final Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		return started[0];
	}

	/** The screen an implicit intent resolves to, as the system would pick it from the manifest. */
	protected static Intent resolve(Intent i) {
		if (i.getComponent() == null) {
			ActivityInfo a = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0).activityInfo;
			i.setComponent(new ComponentName(a.packageName, a.name));
		}
		return i;
	}

	/** Waits for the next screen that the activity starts, and checks that it is the expected one. */
	protected Intent next(Activity a, Class<?> expected) throws Exception {
		Intent i = resolve(waitForStarted(a));
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return i;
	}

	/** Taps the grid cell (or row) showing the text. */
	protected static void tapCell(Activity a, String text) {
		ArrayList<View> found = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		((View) found.get(0).getParent()).performClick();
	}

	/** Types the email and app ID on the previewer's launch screen and taps login. */
	protected void tapLogin(MainActivity main, String email, String appId) {
		((EditText) main.findViewById(R.id.username_edit)).setText(email);
		((EditText) main.findViewById(R.id.password_edit)).setText(appId);
		main.findViewById(R.id.confirm_button).performClick();
	}

	/** Logs in on a new launch screen and returns the screen it opens. */
	protected Intent login(String email, String appId) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		tapLogin(main, email, appId);
		return waitForStarted(main);
	}

	/** Creates, starts and resumes the activity the intent names, as the system would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T launch(Intent intent) throws Exception {
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}
}
