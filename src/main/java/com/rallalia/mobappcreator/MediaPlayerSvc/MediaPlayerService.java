/*
 * Plays one media URL at a time in an Android service that clients can start and bind to, driving
 * either a platform MediaPlayer or a MobExoPlayer depending on the useExoPlayer flag of the last
 * START_PLAY intent. Intents reach onStartCommand, which dispatches a START_PLAY request or a
 * media_action code from notification buttons and receivers to play, stop, start and pause; bound
 * clients reach the same methods and the position queries through LocalBinder. Player callbacks
 * (prepared, error, completion, buffering) update the shared isPlaying flag and the notification
 * under classID, and report through local broadcasts on MP_SVC. play must run before start, pause
 * or seeking have a player to act on.
 */
package com.rallalia.mobappcreator.MediaPlayerSvc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.rallalia.mobappcreator.MainActivity;
import com.rallalia.mobappcreator.MobExoPlayer.MobExoPlayer;
import com.rallalia.mobappcreator.R;

import java.io.IOException;

/**
 * Implementing every listener interface lets the service register itself with both players, so all
 * callbacks act on the same fields.
 */
public class MediaPlayerService extends Service
        implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener,
        MobExoPlayer.ExoListener {

    private MediaPlayer mediaPlayer = null;
    /**
     * Set by onPrepared, onExoPrepared and start, cleared by pause, stop and the error paths; play
     * ignores requests while it is true, and the query methods return -1 while it is false, paused
     * included.
     */
    private boolean isPlaying = false;
    /**
     * Handed out on every bind; clients cast it to LocalBinder to reach this instance.
     */
    private final IBinder mBinder = new LocalBinder();
    private LocalBroadcastManager broadcaster;

    /**
     * Details of the current item from the START_PLAY extras; start replays them when no player
     * exists, and the prepared handlers build the Now Playing text from title and text.
     */
    private String text, title, icon, mediaUrl;
    private int currentSongIndex;

    /**
     * Action of every local broadcast; receivers read the ResultNr and Msg extras set by
     * sendResult.
     */
    public static final String MP_SVC = "com.rallalia.mobappcreator.MediaPlayerSvc.REQUEST_PROCESSED";

    /**
     * Result codes for the ResultNr extra; 0 is not usable, because sendResult omits the extra for
     * it.
     */
    public static final int STOPPED = 1;
    public static final int STARTED = 2;
    public static final int ERROR_MSG = 3;
    public static final int EXO_PLAYER_STOP = 5;

    /**
     * Values of the media_action extra; a missing extra reads as 0, matches none of them, and the
     * intent does nothing.
     */
    public static final int ACTION_STOP = 10;
    public static final int ACTION_START_PAUSE = 20;
    public static final int ACTION_PAUSE_RECEIVER = 30;
    public static final int ACTION_START_RECEIVER = 40;

    /**
     * One id shared by startForeground and every notify, so later notifications replace the
     * foreground one instead of adding another.
     */
    private static int classID = 579;
    private static final int MAX_BUFFERING_UPDATES_AT_PREPARING_STATE = 100;
    /**
     * Buffering callbacks counted since play reset it to 0; -1 after onPrepared turns the timeout
     * check off.
     */
    private int onBufferingUpdateCount;
    /**
     * Set only when a receiver pause actually paused playback, so ACTION_START_RECEIVER resumes
     * only what that pause stopped, not playback the user paused.
     */
    private boolean fromReceiver = false;

    private MobExoPlayer mExoPlayer;
    /**
     * Chooses the player for every later call; it stays as the last START_PLAY set it.
     */
    private boolean useExoPlayer = false;
    /**
     * Null when the START_PLAY intent lacks the extra; play maps null to the default type number.
     */
    private String exoPlayerType = "";

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any sendResult, which uses this broadcaster.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    public static String START_PLAY = "START_PLAY";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d("MobAppCreator", "MediaPlayerService - onStartCommand - Service started");

        if (intent!=null) {
            if (intent.getBooleanExtra(START_PLAY,false)) {

                Log.d("MobAppCreator", "MediaPlayerService - onStartCommand - START_PLAY");
                // play() ignores a request during playback, so the playing item's fields stay too.
                if (isPlaying) {
                    return START_STICKY;
                }
                // Extras are read by these exact keys; a missing currentSongIndex defaults to 0.
                text = intent.getStringExtra("text");
                title = intent.getStringExtra("title");
                icon = intent.getStringExtra("icon");
                mediaUrl = intent.getStringExtra("MediaUrl");
                currentSongIndex = intent.getIntExtra("currentSongIndex", 0);
                useExoPlayer = intent.getBooleanExtra("useExoPlayer", false);
                exoPlayerType = intent.getStringExtra("exoPlayerType");
                 play(mediaUrl, title, text, icon);
            } else {

                if (intent.getIntExtra("media_action",0) == ACTION_STOP) {
                    Log.d("MobAppCreator", "MediaPlayerService - onStartCommand - ACTION_STOP");
                    // stop() returns early while isPlaying is false, so forcing it on lets the
                    // Stop button also tear down a paused or preparing player and leave the
                    // foreground.
                    if (!isPlaying()) {
                        isPlaying = true;
                    }
                    stop();
                } else if (intent.getIntExtra("media_action",0) == ACTION_PAUSE_RECEIVER) {
                    Log.d("MobAppCreator", "MediaPlayerService - onStartCommand - ACTION_PAUSE_RECEIVER");
                    // Only a pause that really happens records fromReceiver, so a later start
                    // request from a receiver cannot start playback that was never playing.
                    if (isPlaying()) {
                        fromReceiver = true;
                        pause();
                    }
                } else if (intent.getIntExtra("media_action",0) == ACTION_START_RECEIVER) {
                    Log.d("MobAppCreator", "MediaPlayerService - onStartCommand - ACTION_PAUSE_RECEIVER");
                    if (fromReceiver) {
                        fromReceiver = false;
                        start();
                    }
                } else if (intent.getIntExtra("media_action",0) == ACTION_START_PAUSE) {
                    Log.d("MobAppCreator", "MediaPlayerService - onStartCommand - ACTION_START_PAUSE");
                    // Toggles on the flag: while preparing, isPlaying is still false, so this
                    // branch calls start().
                    if (isPlaying()) {
                        pause();
                    } else {
                        start();
                    }
                }
            }
        }
        return START_STICKY;
    }

    /**
     * send result to our local broadcast receivers, along with data
     */
    public void sendResult(int res, String msg) {

        // Example: sendResult(STOPPED, null) sends an intent carrying ResultNr 1 and no Msg extra.
        Intent intent = new Intent(MP_SVC);
        if (res != 0) {
            intent.putExtra("ResultNr", res);
        }
        if (msg != null) {
            intent.putExtra("Msg", msg);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Play music
     */
    private void play(String url, String title, String text, String icon) {

        // The same guard as in onStartCommand, so calls from start() also cannot restart current
        // playback.
        if (!isPlaying) {

            // Both player paths enter the foreground with a "Buffering..." notification, before
            // their error paths can leave it; onPrepared later replaces its text under the same id.
            startForeground(classID, getNotification(title, "Buffering...", icon));

            if (useExoPlayer) {

                Log.d("MobAppCreator", "MediaPlayerService - play - ExoPlayer Started playing: " + url);
                if (mExoPlayer == null) {
                    mExoPlayer = new MobExoPlayer(this);
                } else {
                    // An existing ExoPlayer is stopped and reused rather than recreated.
                    mExoPlayer.stop();
                }
                mExoPlayer.setExoListener(this);
                // Type mapping: "hls" gives 102, "dash" gives 103, and null or any other string
                // gives 101; equals is case-sensitive, so "HLS" gives 101.
                int exoPlayerTypeNr = 101;
                if (exoPlayerType != null) {
                    if (exoPlayerType.equals("hls")) exoPlayerTypeNr = 102;
                    else if (exoPlayerType.equals("dash")) exoPlayerTypeNr = 103;
                }
                mExoPlayer.init(url, exoPlayerTypeNr);

            } else {

                Log.d("MobAppCreator", "MediaPlayerService - play - Started playing: " + url);

                Uri myUri = Uri.parse(url);

                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                } else {
                    // stop and reset return a reused MediaPlayer to the idle state, which
                    // setDataSource requires.
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                // Restarting the count at 0 gives each new item its own preparing timeout.
                onBufferingUpdateCount = 0;

                try {
                    mediaPlayer.setDataSource(this, myUri);
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    // Listeners are registered before prepareAsync so that neither the prepared
                    // nor the error callback can be missed.
                    mediaPlayer.setOnPreparedListener(this);
                    mediaPlayer.setOnBufferingUpdateListener(this);
                    mediaPlayer.setOnErrorListener(this);
                    mediaPlayer.setOnCompletionListener(this);
                    mediaPlayer.prepareAsync(); // prepare async to not block main thread

                } catch (IllegalArgumentException e) {
                    Log.d("MobAppCreator", "MediaPlayerService - play - Exception: " + e.getMessage());
                    // Setup failures go through onError with MEDIA_ERROR_UNKNOWN, which is a
                    // stopping code, so the player is released, ERROR_MSG is broadcast and the
                    // foreground ends; the message reads "Media Player Error: Unknown (1) 0".
                    onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);

                } catch (SecurityException e) {
                    Log.d("MobAppCreator", "MediaPlayerService - play - Exception: " + e.getMessage());
                    onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);

                } catch (IllegalStateException e) {
                    Log.d("MobAppCreator", "MediaPlayerService - play - Exception: " + e.getMessage());
                    onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);

                } catch (IOException e) {
                    Log.d("MobAppCreator", "MediaPlayerService - play - Exception: " + e.getMessage());
                    // Only the IOException path passes MEDIA_ERROR_IO as extra, so receivers can
                    // tell an I/O failure apart in the Msg text.
                    onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                }
            }
        }
    }

    /**
     * Create Notification to make us a foreground service
     */
    private Notification getNotification(String title, String text, String icon) {

        // Tapping the notification opens MainActivity, clearing activities above it and reusing an
        // existing top instance.
        Intent i = new Intent(this, MainActivity.class);
        Bitmap bm;
        int ic = R.drawable.icon;
        // The large icon is always decoded from R.drawable.icon, before ic may change to the
        // Lollipop icon below.
        bm = BitmapFactory.decodeResource(getResources(), ic);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);

        Intent stopIntent = new Intent(this, MediaPlayerService.class);
        stopIntent.putExtra("media_action", ACTION_STOP);
        // PendingIntent matching ignores extras but compares actions, so distinct action strings
        // keep Stop and Play/Pause from collapsing into one PendingIntent under request code 0.
        stopIntent.setAction("ACTION_STOP");
        PendingIntent piStop = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent pauseIntent = new Intent(this, MediaPlayerService.class);
        pauseIntent.putExtra("media_action", ACTION_START_PAUSE);
        pauseIntent.setAction("ACTION_START_PAUSE");
        PendingIntent piPause = PendingIntent.getService(this, 0, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Small icon: R.drawable.icon before Lollipop, ic_play_circle from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ic = R.drawable.ic_play_circle;
        }

        return new NotificationCompat.Builder(getApplicationContext())
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(ic)
            .setContentIntent(pi)
            .setLargeIcon(bm)
            .addAction(R.drawable.ic_action_stop, "Stop", piStop)
            .addAction(R.drawable.ic_action_pause, "Play/Pause", piPause)
            .setWhen(0)
            .build();
    }

    /**
     * Update foreground service notification
     */
    private void updateNotification(String title, String text, String icon) {

        // Posting under classID replaces the foreground notification's content while the service
        // stays in the foreground.
        Notification notification = getNotification(title, text, icon);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(
            NOTIFICATION_SERVICE);
        mNotificationManager.notify(classID, notification);
    }

    private void updateNotificationButton() {

        String text;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(
            NOTIFICATION_SERVICE);

        Intent pauseIntent = new Intent(this, MediaPlayerService.class);
        pauseIntent.putExtra("media_action", ACTION_START_PAUSE);
        pauseIntent.setAction("ACTION_START_PAUSE");
        PendingIntent piPause = PendingIntent
            .getService(this, 0, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // While playing the action reads "Pause" with ic_action_play, otherwise "Play" with
        // ic_action_pause; it fires the same ACTION_START_PAUSE intent as getNotification.
        text = "Play";
        int ic = R.drawable.ic_action_pause;
        if (isPlaying()) {
            text = "Pause";
            ic = R.drawable.ic_action_play;
        }

        // Built with only the one action, and posted under classID it replaces the whole
        // notification, title and text included.
        Notification notification = new NotificationCompat.Builder(getApplicationContext())
            .addAction(ic, text, piPause)
            .build();

        mNotificationManager.notify(classID, notification);
    }

    /**
     * Service is being destroyed
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
        // As for ACTION_STOP, isPlaying is forced on so stop() also releases a paused or
        // preparing player.
        isPlaying = true;
        stop();

    }

    /**
     * Stop the player
     */
    private void stop() {
        // Callers that must tear down paused or preparing playback set isPlaying first, since this
        // guard otherwise makes the call a no-op.
        if (isPlaying) {
            isPlaying = false;
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            // The ExoPlayer is dropped only while useExoPlayer is set.
            if (useExoPlayer && mExoPlayer != null) {
                mExoPlayer.stop();
                mExoPlayer = null;
            }
            // true also removes the notification.
            stopForeground(true);
        }
    }

    /**
     * resume playing, or start playing the current media if no player exists
     */
    public void start() {

        // Resumes whichever player exists; with neither, the stored item is prepared again through
        // play.
        if (useExoPlayer && mExoPlayer != null) {
            mExoPlayer.play();
            isPlaying = true;

        } else {

            if (mediaPlayer != null) {
                isPlaying = true;
                mediaPlayer.start();

            } else {
                play(mediaUrl, title, text, icon);
            }
        }
    }

    /**
     * pause the current player
     */
    public void pause() {
        // The flag is cleared before choosing the player, so the query methods return -1 at once.
        isPlaying = false;
        if (useExoPlayer) {
            mExoPlayer.pause();
        } else {
            mediaPlayer.pause();
        }
    }

    public boolean isPlaying() { return isPlaying; }

    public int getMpDuration() {
        // Returns the active player's duration only while playing; paused or preparing gives -1.
        if (isPlaying) {
            if (useExoPlayer) {
                return mExoPlayer.getDuration();
            } else {
                return mediaPlayer.getDuration();
            }
        } else {
            return -1;
        }
    }

    public int getCurrentSongIndex() { return currentSongIndex; }

    public long getMpCurrentPosition() {
        // Same rule as getMpDuration: -1 unless playing.
        if (isPlaying) {
            if (useExoPlayer) {
                return mExoPlayer.getCurrentPosition();
            } else {
                return mediaPlayer.getCurrentPosition();
            }
        } else {
            return -1;
        }
    }

    public void seekMpTo(int msec) {
        // Seeks are dropped while paused or preparing, not queued.
        if (isPlaying) {
            Log.d("MobAppCreator", "MediaPlayerService - seekMpTo - seek to " + msec + " msecs");
            if (useExoPlayer) {
                mExoPlayer.seekTo(msec);
            } else {
                mediaPlayer.seekTo(msec);
            }
        }
    }

    /**
     * Handler for Exceptions in MediaPlayer
     */
    @Override
    public boolean onError(MediaPlayer mediaplayer, int what, int extra) {

        String msg;
        boolean mustStop = true;
        StringBuilder sb = new StringBuilder();
        sb.append("Media Player Error: ");

        // Only the three standard codes stop playback; any other code is logged and playback goes
        // on.
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                sb.append("Not Valid for Progressive Playback");
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                sb.append("Server Died");
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                sb.append("Unknown");
                break;
            default:
                sb.append(" Non standard ("+what+")");
                mustStop = false;
                break;
        }
        // Example: what MEDIA_ERROR_SERVER_DIED (100) with extra 0 gives "Media Player Error:
        // Server Died (100) 0".
        sb.append(" (" + what + ") ");
        sb.append(extra);
        msg = sb.toString();

        Log.d("MobAppCreator", "MediaPlayerService - onError - " + sb.toString());
        // With no player left, for instance after a timeout already released it, only the log
        // remains.
        if (mustStop && mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            isPlaying = false;
            sendResult(ERROR_MSG, msg);
            stopForeground(true);
        }
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    /**
     * Handler for on buffering messages from the MediaPlayer class
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, final int percent) {

        Log.d("MobAppCreator", "MediaPlayerService - onBufferingUpdate - " + percent);
        // Active only while preparing: -1 after onPrepared, or a playing player, skips the count.
        if (onBufferingUpdateCount >= 0 && !mp.isPlaying()) {
            // Counts buffering callbacks while still preparing (onPrepared sets -1); the check runs
            // before the increment, so the 102nd such callback (count 101) gives up with a timeout
            // error.
            if (onBufferingUpdateCount > MAX_BUFFERING_UPDATES_AT_PREPARING_STATE) {
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    mediaPlayer = null;
                    isPlaying = false;
                    sendResult(ERROR_MSG, "Timeout trying to play media");
                    stopForeground(true);
                }
            }
            // Counting goes on even when no player remains after the timeout.
            onBufferingUpdateCount++;
        }
    }

    /**
     * Handler for MediaPlayer completed playing
     */
    @Override
    public void onCompletion(MediaPlayer mp) {

        Log.d("MobAppCreator", "MediaPlayerService - onCompletion - Media completed playing");
        // isPlaying is still true at completion, so stop() releases the player before STOPPED is
        // broadcast.
        stop();
        sendResult(STOPPED, null);
    }

    /**
     * Handler for MediaPlayer prepared for play
     */
    @Override
    public void onPrepared(MediaPlayer mp) {

        Log.d("MobAppCreator", "MediaPlayerService - onPrepared - Media prepared for play");
        // Clients hear STARTED and the notification switches from Buffering before playback
        // begins.
        sendResult(STARTED, null);
        updateNotification(title, "Now Playing: \"" + text + "\"", icon);
        isPlaying = true;
        // Playback has begun, so later buffering, also while paused, is no preparing timeout.
        onBufferingUpdateCount = -1;
        mp.start();
    }


    @Override
    public void onExoStateChanged(boolean playWhenReady, int playbackState) {

        // ExoPlayer reached the end of the media
        if (playbackState == MobExoPlayer.STATE_ENDED) {
            Log.d("MobAppCreator", "MediaPlayerService - onExoStateChanged - ExoPlayer completed playing");
            stop();
            sendResult(STOPPED, null);
        }
    }

    @Override
    public void onExoError(Exception e) {

        Log.d("MobAppCreator", "MediaPlayerService - onExoError - ExoPlayer error" + e.toString());
        // The broadcast goes out even when no ExoPlayer is left, always with the fixed text
        // "Server Error".
        sendResult(ERROR_MSG, "Server Error");
        if (mExoPlayer != null) {
            stopForeground(true);
            mExoPlayer.stop();
            isPlaying = false;
            mExoPlayer = null;
        }
    }

    @Override
    public void onExoPrepared() {

        Log.d("MobAppCreator", "MediaPlayerService - onExoPrepared - ExoPlayer prepared for play");
        // Mirrors onPrepared for the ExoPlayer path; no buffering timeout applies here.
        sendResult(STARTED, null);
        updateNotification(title, "Now Playing: \"" + text + "\"", icon);
        isPlaying = true;
        mExoPlayer.play();
    }


    public class LocalBinder extends Binder {

        /**
         * Returns the running service itself, so bound clients call its public methods directly.
         */
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }
}
