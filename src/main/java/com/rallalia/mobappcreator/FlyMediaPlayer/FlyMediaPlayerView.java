package com.rallalia.mobappcreator.FlyMediaPlayer;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallalia.mobappcreator.JSONSections;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.MediaPlayerSvc.MediaPlayerService;
import com.rallalia.mobappcreator.R;
import com.rallalia.mobappcreator.Utils;

import java.util.ArrayList;

/**
 * The mini player of every screen (id fly_player_view): a play/pause button and the title of the
 * radio section's (appState.getMpSection()) current item. It drives MediaPlayerService and shows
 * the results the service broadcasts under MP_SVC.
 */
public class FlyMediaPlayerView extends LinearLayout {

	private MainConfig appState;
	private ImageButton playButton;
	private TextView titleView;
	private boolean bound = false;
	private boolean forcePlay = false;
	// started: the service was given a song and has not reported its end; playing: not paused.
	private boolean started = false;
	private boolean playing = false;
	private boolean hidden = false;
	private int currentSongIndex = 0;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			if (binder instanceof MediaPlayerService.LocalBinder) {
				MediaPlayerService service = ((MediaPlayerService.LocalBinder) binder).getService();
				currentSongIndex = service.getCurrentSongIndex();
				started = service.isPlaying();
				showState(started, null);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			started = false;
			showState(false, null);
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int res = intent.getIntExtra("ResultNr", 0);
			Log.d("MobAppCreator", "FlyMediaPlayerView - onReceive - result " + res);
			if (res == MediaPlayerService.STARTED) {
				started = true;
				showState(true, null);
			} else if (res == MediaPlayerService.STOPPED || res == MediaPlayerService.ERROR_MSG) {
				started = false;
				showState(false, intent.getStringExtra("Msg"));
			}
		}
	};

	public FlyMediaPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		playButton = new ImageButton(context);
		playButton.setImageResource(R.drawable.ic_action_play);
		playButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A service without a song has nothing to resume: the current item starts again.
				if (!started)
					forcePlay = true;
				togglePlayer();
			}
		});
		titleView = new TextView(context);
		addView(playButton);
		addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		setVisibility(View.GONE);
	}

	/**
	 * Listens for the service's results and binds it. Flag 0 follows the service without keeping
	 * it alive, so stopService (noisy audio, a new preview) still ends it.
	 */
	public void initPlayer() {
		appState = Utils.getAppConfig(getContext());
		if (!bound) {
			LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter(MediaPlayerService.MP_SVC));
			getContext().bindService(new Intent(getContext(), MediaPlayerService.class), connection, 0);
			bound = true;
		}
	}

	public void setForcePlay(boolean forcePlay) {
		this.forcePlay = forcePlay;
	}

	public void setCurrentSongIndex(int currentSongIndex) {
		this.currentSongIndex = currentSongIndex;
	}

	/**
	 * With force play, starts the current item of the radio section (START_PLAY and the extras the
	 * service reads); otherwise play and pause take turns.
	 */
	public void togglePlayer() {
		Intent i = new Intent(getContext(), MediaPlayerService.class);
		if (forcePlay) {
			JSONSections.MediaItem item = currentItem();
			if (item == null) {
				Log.d("MobAppCreator", "FlyMediaPlayerView - togglePlayer - no media item " + currentSongIndex);
				return;
			}
			Log.d("MobAppCreator", "FlyMediaPlayerView - togglePlayer - START_PLAY " + item.getUrl());
			forcePlay = false;
			started = true;
			i = playIntent(getContext(), item, currentSongIndex);
			showState(false, null);
		} else {
			i.putExtra("media_action", MediaPlayerService.ACTION_START_PAUSE);
			i.setAction("ACTION_START_PAUSE");
			showState(!playing, null);
		}
		getContext().startService(i);
		showMinifiedPlayer();
	}

	// START_PLAY for a radio item, with the extras the service reads.
	public static Intent playIntent(Context context, JSONSections.MediaItem item, int songIndex) {
		Intent i = new Intent(context, MediaPlayerService.class);
		i.putExtra(MediaPlayerService.START_PLAY, true);
		i.putExtra("title", item.getTitle());
		i.putExtra("text", item.getText());
		i.putExtra("icon", item.getIcon());
		i.putExtra("MediaUrl", item.getUrl());
		i.putExtra("currentSongIndex", songIndex);
		i.putExtra("useExoPlayer", "1".equals(item.getUseExoPlayer()));
		i.putExtra("exoPlayerType", item.getExoPlayerType());
		return i;
	}

	public void showMinifiedPlayer() {
		hidden = false;
		showState(playing, null);
		setVisibility(View.VISIBLE);
	}

	/**
	 * Hidden while its screen is left; shown again when the screen resumes or its window comes back.
	 */
	public void hidePlayer() {
		hidden = true;
		setVisibility(View.GONE);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility == View.VISIBLE && hidden)
			showMinifiedPlayer();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (bound) {
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
			getContext().unbindService(connection);
			bound = false;
		}
	}

	// Button and title: pause when playing, play otherwise; a message (an error) replaces the title.
	private void showState(boolean playing, String msg) {
		this.playing = playing;
		playButton.setImageResource(playing ? R.drawable.ic_action_pause : R.drawable.ic_action_play);
		if (msg != null) {
			titleView.setText(msg);
		} else if (currentItem() != null) {
			titleView.setText(currentItem().getTitle());
		}
	}

	// The radio section's item at currentSongIndex, or null.
	private JSONSections.MediaItem currentItem() {
		if (appState == null || appState.getMpSection() == -1)
			return null;
		ArrayList<JSONSections.MediaItem> media = appState.getWs().getSections().get(appState.getMpSection()).getMedia();
		return media != null && currentSongIndex < media.size() ? media.get(currentSongIndex) : null;
	}
}
