package com.rallalia.mobappcreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.Maps.MapViewController;
import com.rallalia.mobappcreator.MediaPlayerSvc.MediaPlayerService;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** Radio and map sections; then the player service's rules and skipped map points. */
public class RadioMapTest extends AppTestBase {

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> results = new ArrayList<String>();
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	/** The last service intent started, skipping the mini player's bind intent. */
	private Intent lastServiceIntent() {
		Intent i, last = null;
		while ((i = shadowOf(app).getNextStartedService()) != null)
			if (i.getExtras() != null)
				last = i;
		return last;
	}

	/** Streams of the stand-in server play for a second under Robolectric's MediaPlayer. */
	private void playable(String url, int preparationDelay) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(1000, preparationDelay));
	}

	private MediaPlayerService service(Intent first) {
		ShadowMediaPlayer.setCreateListener((MediaPlayer mp, ShadowMediaPlayer s) -> players.add(mp));
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				results.add(i.getIntExtra("ResultNr", 0) + " " + i.getStringExtra("Msg"));
			}
		}, new IntentFilter(MediaPlayerService.MP_SVC));
		MediaPlayerService svc = Robolectric.buildService(MediaPlayerService.class, first).create().startCommand(0, 1).get();
		idle();
		return svc;
	}

	private static Intent action(int a) {
		return new Intent().putExtra("media_action", a);
	}

	private static void assertPlayer(FlyMediaPlayerView v, int icon, String title) {
		assertEquals(icon, shadowOf(((ImageButton) v.getChildAt(0)).getDrawable()).getCreatedFromResId());
		assertEquals(title, ((TextView) v.getChildAt(1)).getText().toString());
	}

	private static GoogleMap map(MapViewController a) {
		return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	@Test
	public void radioSectionPlaysInTheMiniPlayer() throws Exception {
		// App 1400: a grid menu with a radio and a map section.
		Activity grid = launch(login("demo@example.com", "1400"));
		idle();
		FlyMediaPlayerView mini = (FlyMediaPlayerView) grid.findViewById(R.id.fly_player_view);
		tapCell(grid, "Radio");
		Intent play = lastServiceIntent();
		assertTrue(play.getBooleanExtra(MediaPlayerService.START_PLAY, false));
		assertFalse(play.getBooleanExtra("useExoPlayer", true));
		playable(play.getStringExtra("MediaUrl"), 0);
		MediaPlayerService svc = service(play);
		assertTrue(svc.isPlaying());
		assertPlayer(mini, R.drawable.ic_action_pause, "Tone 440");
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(579);
		assertEquals("Now Playing: \"A test stream\"", shadowOf(n).getContentText().toString());

		// A ringing phone pauses, idle resumes (CallReceiver listens once it heard PHONE_STATE).
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		idle();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "555");
		svc.onStartCommand(lastServiceIntent(), 0, 2);
		assertFalse(svc.isPlaying());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
		svc.onStartCommand(lastServiceIntent(), 0, 3);
		assertTrue(svc.isPlaying());

		// The notification's Play/Pause then Stop.
		assertEquals("Stop", n.actions[0].title);
		svc.onStartCommand(shadowOf(n.actions[1].actionIntent).getSavedIntent(), 0, 4);
		assertFalse(svc.isPlaying());
		svc.onStartCommand(shadowOf(n.actions[0].actionIntent).getSavedIntent(), 0, 5);
		assertTrue(shadowOf(svc).isForegroundStopped());

		// The mini player starts it again; its end reaches the mini player.
		mini.getChildAt(0).performClick();
		svc.onStartCommand(lastServiceIntent(), 0, 6);
		idle();
		assertTrue(svc.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertPlayer(mini, R.drawable.ic_action_play, "Tone 440");

		// Audio becoming noisy stops the service.
		while (shadowOf(app).getNextStoppedService() != null);
		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		idle();
		assertEquals(MediaPlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		// App 1401's radio item asks for the ExoPlayer path; its end and its errors reach the mini player.
		MapViewController tab = launch(next(launch(login("demo@example.com", "1401")), MapViewController.class));
		((TabHost) tab.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		mini = (FlyMediaPlayerView) tab.findViewById(R.id.fly_player_view);
		play = lastServiceIntent();
		assertTrue(play.getBooleanExtra("useExoPlayer", false));
		playable(play.getStringExtra("MediaUrl"), 0);
		svc = service(play);
		assertPlayer(mini, R.drawable.ic_action_pause, "Exo tone");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertPlayer(mini, R.drawable.ic_action_play, "Exo tone");
		ShadowMediaPlayer.addException(DataSource.toDataSource(play.getStringExtra("MediaUrl")), new IOException("gone"));
		mini.getChildAt(0).performClick();
		svc.onStartCommand(lastServiceIntent(), 0, 2);
		idle();
		assertPlayer(mini, R.drawable.ic_action_play, "Server Error");
		assertTrue(shadowOf(svc).isForegroundStopped());
	}

	@Test
	public void mapSectionShowsItsPointsAlsoWithTabs() throws Exception {
		// App 1400: a grid menu with a radio and a map section.
		Activity grid = launch(login("demo@example.com", "1400"));
		idle();
		tapCell(grid, "Map");
		MapViewController screen = launch(next(launch(next(grid, ModuleLauncher.class)), MapViewController.class));
		idle();
		GoogleMap gm = map(screen);
		assertEquals(2, gm.getMarkers().size());
		assertEquals("Sagrada Familia", gm.getMarkers().get(1).getTitle());
		// Two points: once laid out, the camera fits both.
		CameraPosition cam = gm.getCameraPosition();
		assertEquals((40.4155 + 41.4036) / 2, cam.target.latitude, 1e-6);
		assertEquals((-3.7074 + 2.1744) / 2, cam.target.longitude, 1e-6);
		assertTrue(cam.zoom > 2);

		// App 1401 (tab menu) opens on a map with one point, under a tab bar of its four sections.
		MapViewController tab = launch(next(launch(login("demo@example.com", "1401")), MapViewController.class));
		idle();
		// (Robolectric's TabHost keeps the tabs in its shadow, not as views.)
		ShadowTabHost tabs = shadowOf((TabHost) tab.findViewById(android.R.id.tabhost));
		assertEquals("Nowhere", shadowOf(tabs.getSpecByTag("3")).getIndicatorLabel());
		assertEquals(null, tabs.getSpecByTag("4"));
		assertEquals("0", tabs.getCurrentTabSpec().getTag());
		assertEquals(1, map(tab).getMarkers().size());
		cam = map(tab).getCameraPosition();
		assertEquals(40.4155, cam.target.latitude, 1e-6);
		assertEquals(14f, cam.zoom, 0);
	}

	@Test
	public void playerServiceActionRules() throws Exception {
		String url = server.getBaseUrl() + "/media/tone440.wav";
		playable(url, 0);
		MediaPlayerService svc = service(new Intent().putExtra(MediaPlayerService.START_PLAY, true).putExtra("MediaUrl", url));
		assertTrue(svc.isPlaying());
		// Another radio's request during playback is ignored, and Play/Pause still pauses this stream.
		svc.onStartCommand(new Intent().putExtra(MediaPlayerService.START_PLAY, true).putExtra("MediaUrl", url + "?2")
				.putExtra("useExoPlayer", true), 0, 2);
		svc.onStartCommand(action(MediaPlayerService.ACTION_START_PAUSE), 0, 2);
		assertFalse(svc.isPlaying());
		// Buffering reports while paused are no preparing timeout.
		for (int i = 0; i < 102; i++)
			svc.onBufferingUpdate(players.get(0), 100);
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(players.get(0)).getState());
		// The receiver does not undo a pause the user chose, nor pause what is not playing.
		svc.onStartCommand(action(MediaPlayerService.ACTION_START_RECEIVER), 0, 3);
		svc.onStartCommand(action(MediaPlayerService.ACTION_PAUSE_RECEIVER), 0, 4);
		svc.onStartCommand(action(MediaPlayerService.ACTION_START_RECEIVER), 0, 5);
		assertFalse(svc.isPlaying());
		svc.onStartCommand(action(MediaPlayerService.ACTION_START_PAUSE), 0, 6);
		assertTrue(svc.isPlaying());
		svc.onStartCommand(action(MediaPlayerService.ACTION_PAUSE_RECEIVER), 0, 7);
		assertFalse(svc.isPlaying());
		svc.onStartCommand(action(MediaPlayerService.ACTION_START_RECEIVER), 0, 8);
		assertTrue(svc.isPlaying());
		assertTrue(shadowOf(players.get(0)).isReallyPlaying());
		// No action, or a restart's null intent: nothing changes.
		svc.onStartCommand(new Intent().putExtra("x", 1), 0, 9);
		assertEquals(Service.START_STICKY, svc.onStartCommand(null, 0, 10));
		assertTrue(svc.isPlaying());
		// Stop while paused still releases the player and leaves the foreground.
		svc.onStartCommand(action(MediaPlayerService.ACTION_START_PAUSE), 0, 11);
		svc.onStartCommand(action(MediaPlayerService.ACTION_STOP), 0, 12);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		assertTrue(shadowOf(svc).isForegroundStopped());
	}

	@Test
	public void bufferingTimeoutAndErrorCodes() throws Exception {
		String url = server.getBaseUrl() + "/media/tone440.wav";
		Intent start = new Intent().putExtra(MediaPlayerService.START_PLAY, true).putExtra("MediaUrl", url);
		// A stream that never gets prepared: the 102nd buffering report gives up, once.
		playable(url, -1);
		MediaPlayerService svc = service(start);
		MediaPlayer mp = players.get(0);
		for (int i = 0; i < 101; i++)
			svc.onBufferingUpdate(mp, 10);
		idle();
		assertEquals(0, results.size());
		svc.onBufferingUpdate(mp, 10);
		svc.onBufferingUpdate(mp, 10);
		idle();
		assertEquals("[3 Timeout trying to play media]", results.toString());
		assertTrue(shadowOf(svc).isForegroundStopped());

		playable(url, 0);
		int[][] codes = { { 42, 0 }, { MediaPlayer.MEDIA_ERROR_SERVER_DIED, -1004 }, { MediaPlayer.MEDIA_ERROR_UNKNOWN, -1 },
				{ MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK, 0 } };
		results.clear();
		for (int[] c : codes) {
			svc.onStartCommand(start, 0, 2);
			idle();
			shadowOf(players.get(players.size() - 1)).invokeErrorListener(c[0], c[1]);
			idle();
		}
		// A non-standard code leaves playback running (the next start is ignored); the others stop it.
		assertEquals("[2 null, 3 Media Player Error: Server Died (100) -1004, 2 null, 3 Media Player Error: Unknown (1) -1, "
				+ "2 null, 3 Media Player Error: Not Valid for Progressive Playback (200) 0]", results.toString());
	}

	@Test
	public void badAddressReportsAnErrorAndDestroyReleases() throws Exception {
		String url = server.getBaseUrl() + "/media/tone440.wav", bad = server.getBaseUrl() + "/media/none.wav";
		ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("gone"));
		MediaPlayerService svc = service(new Intent().putExtra(MediaPlayerService.START_PLAY, true).putExtra("MediaUrl", bad));
		assertEquals("[3 Media Player Error: Unknown (1) -1004]", results.toString());
		assertTrue(shadowOf(svc).isForegroundStopped());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		// A stream still preparing when the service ends is released.
		playable(url, -1);
		svc.onStartCommand(new Intent().putExtra(MediaPlayerService.START_PLAY, true).putExtra("MediaUrl", url), 0, 2);
		svc.onDestroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
	}

	@Test
	public void pointsWithoutAValidPositionAreSkipped() throws Exception {
		MapViewController office = launch(next(launch(login("demo@example.com", "1401")), MapViewController.class));
		((TabHost) office.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		// "Mixed": one valid point, then an empty latitude, a non-numeric longitude, no latitude, no longitude.
		MapViewController mixed = launch(next(launch(next(office, ModuleLauncher.class)), MapViewController.class));
		assertEquals(1, map(mixed).getMarkers().size());
		assertEquals(40.4155, map(mixed).getCameraPosition().target.latitude, 1e-6);
		assertEquals(14f, map(mixed).getCameraPosition().zoom, 0);
		// "Nowhere": no valid point, no marker, the camera stays.
		((TabHost) mixed.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		MapViewController nowhere = launch(next(launch(next(mixed, ModuleLauncher.class)), MapViewController.class));
		idle();
		assertEquals(0, map(nowhere).getMarkers().size());
		assertEquals(2f, map(nowhere).getCameraPosition().zoom, 0);
	}
}
