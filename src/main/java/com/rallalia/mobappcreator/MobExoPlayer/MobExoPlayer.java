package com.rallalia.mobappcreator.MobExoPlayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

/**
 * Plays what MediaPlayerService hands to ExoPlayer, on android.media.MediaPlayer (ExoPlayer is not
 * served). The listener hears of the prepared stream, of its end as ExoPlayer's state 5 (ended) and
 * of errors.
 */
public class MobExoPlayer implements
		MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {

	public interface ExoListener {
		void onExoPrepared();
		void onExoStateChanged(boolean playWhenReady, int playbackState);
		void onExoError(Exception e);
	}

	public static final int STATE_ENDED = 5;

	private final Context context;
	private MediaPlayer player;
	private ExoListener listener;
	private boolean playWhenReady = false;

	public MobExoPlayer(Context context) {
		this.context = context;
	}

	public void setExoListener(ExoListener listener) {
		this.listener = listener;
	}

	/**
	 * Prepares url asynchronously. type is the service's 101 (plain), 102 (hls) or 103 (dash):
	 * MediaPlayer finds the format by itself, and one it cannot play comes back as an error.
	 */
	public void init(String url, int type) {
		Log.d("MobAppCreator", "MobExoPlayer - init - type " + type + " url " + url);
		stop();
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			player.setDataSource(context, Uri.parse(url));
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.prepareAsync();
		} catch (Exception e) {
			Log.d("MobAppCreator", "MobExoPlayer - init - Exception: " + e.getMessage());
			if (listener != null) listener.onExoError(e);
		}
	}

	public void play() {
		playWhenReady = true;
		if (player != null) player.start();
	}

	public void pause() {
		playWhenReady = false;
		if (player != null) player.pause();
	}

	/**
	 * Releases the player; reset is allowed in every state, also while preparing.
	 */
	public void stop() {
		playWhenReady = false;
		if (player != null) {
			player.reset();
			player.release();
			player = null;
		}
	}

	public int getDuration() {
		return player != null ? player.getDuration() : -1;
	}

	public long getCurrentPosition() {
		return player != null ? player.getCurrentPosition() : -1;
	}

	public void seekTo(long msec) {
		if (player != null) player.seekTo((int) msec);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.d("MobAppCreator", "MobExoPlayer - onPrepared - prepared");
		if (listener != null) listener.onExoPrepared();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d("MobAppCreator", "MobExoPlayer - onCompletion - ended");
		if (listener != null) listener.onExoStateChanged(playWhenReady, STATE_ENDED);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.d("MobAppCreator", "MobExoPlayer - onError - " + what + " " + extra);
		if (listener != null) listener.onExoError(new Exception("MediaPlayer error (" + what + ") " + extra));
		// Handled here, so MediaPlayer does not call onCompletion as well.
		return true;
	}
}
