package com.rallalia.mobappcreator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user meets it: MainActivity under Robolectric against the stand-in server.
 * -Demail=... -DappId=... logs in on the previewer; -Dfinal=true starts the final app instead.
 * Prints each screen it passes and writes a picture of the last one to target/screen.png.
 * Not part of the test run: mvn test -Dtest=StartApp.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		MainConfig.FINAL_APP = Boolean.getBoolean("final");
		Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("Screen: MainActivity" + (MainConfig.FINAL_APP ? " (final app)" : " (previewer launch screen)"));
		String email = System.getProperty("email", ""), appId = System.getProperty("appId", "");
		if (!MainConfig.FINAL_APP && !email.equals("")) {
			tapLogin((MainActivity) screen, email, appId);
		}
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
		for (int hops = 0; hops < 5; hops++) {
			Intent next = null;
			for (int i = 0; i < 300 && next == null; i++) {
				shadowOf(android.os.Looper.getMainLooper()).idle();
				next = shadowOf(screen).getNextStartedActivity();
				if (next == null)
					Thread.sleep(20);
			}
			if (next == null)
				break;
			Activity opened = launch(next);
			System.out.println("Screen: " + opened.getClass().getSimpleName());
			if (!opened.isFinishing())
				screen = opened;
		}
		// Lets the last screen's animations (list rows fly in) run their course.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
		View root = screen.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture of " + screen.getClass().getSimpleName() + ": target/screen.png");
	}
}
