package com.prirelix.tablisto.reader.audiobook.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.RemoteControlClient;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.prirelix.tablisto.classes.model.License;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import unnamed.AppConfig;
import unnamed.R;
import unnamed.AudioBook;
import unnamed.AudioPlayerController;
import unnamed.AudioSection;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.LicenseManager;
import unnamed.ManualLauncher;
import unnamed.MediaButtonCompat;
import unnamed.ReadingTracker;
import unnamed.RemoteControlClientWrapper;
import unnamed.RemoteControlCompat;

/**
 * This service handles audio playback.
 */
public class AudioService extends Service implements AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener {

    /**
     * Playback speed multiplier applied to the media player.
     */
    public float playbackSpeed = 1f;

    /**
     * onStartCommand switches on these exact strings. REWIND leads to restart(), which seeks to
     * the start of the track; FAST_FORWARD skips 30 seconds ahead.
     */
    public static final String ACTION_SKIP         = "com.prirelix.tablisto.audioplayer.action.SKIP";
    public static final String ACTION_REWIND       = "com.prirelix.tablisto.audioplayer.action.REWIND";
    public static final String ACTION_FAST_FORWARD = "com.prirelix.tablisto.audioplayer.action.FAST_FORWARD";
    public static final String ACTION_PLAY         = "com.prirelix.tablisto.audioplayer.action.PLAY";
    public static final String ACTION_PAUSE        = "com.prirelix.tablisto.audioplayer.action.PAUSE";
    public static final String ACTION_STOP         = "com.prirelix.tablisto.audioplayer.action.STOP";

    /**
     * Asks the service to toggle the play status.
     */
    public static final String ACTION_TOGGLE_PLAYBACK = "com.prirelix.tablisto.audioplayer.action.TOGGLE_PLAYBACK";
    /**
     * Sent as a broadcast by the notification, not to the service directly. AudioIntentReceiver
     * converts it to ACTION_TOGGLE_PLAYBACK.
     */
    public static final String ACTION_TOGGLE_PLAYBACK_EXTERNAL = "com.prirelix.tablisto.audioplayer.action.TOGGLE_PLAYBACK_EXTERNAL";
    /**
     * Every outgoing broadcast uses this one action. Receivers tell them apart by the
     * BROADCAST_TYPE extra, which holds one of the three type strings below.
     */
    public static final String ACTION_AUDIO_STATE_CHANGED = "com.prirelix.tablisto.audioplayer.action.LOCAL_AUDIO_SERVICE_BROADCAST";
    public static final String BROADCAST_TYPE = "broadcast.type";
    public static final String END_OF_BOOK_REACHED_BROADCAST = "com.prirelix.tablisto.audioplayer.broadcast.type.END_OF_BOOK_REACHED";
    public static final String SLEEP_FINISHED = "com.prirelix.tablisto.audioplayer.broadcast.type.SLEEP_FINISHED";
    public static final String STATE_CHANGED_BROADCAST = "com.prirelix.tablisto.audioplayer.broadcast.type.STATE_CHANGED";
    /**
     * Wake mode flag to keep the CPU running but allow screen to go dark.
     */
    final int wakeMode = 1;
    /**
     * Created in onCreate and held only while the current path is streamed.
     */
    WifiManager.WifiLock wifiLock;
    // Our media player
    public MediaPlayer mediaPlayer = null;
    // indicates the state our service:
    public int state = State.IDLE;
    boolean flagPending = false;
    int resumeMode = ResumeMode.DEFAULT;
    // do we have audio focus?
    int focusState = FocusState.NONE;
    // AudioManager used to request and abandon audio focus
    AudioManager focusManager;
    // title of the song we are currently playing
    String currentItemTitle = "";
    // whether the song we are playing is streaming from the network
    boolean streaming = false;
    //Used to resume the MediaPlayer at a position
    public int seekPosition;
    Notification notification = null;
    /**
     * Timer tasks run on the timer's own thread, not the main thread.
     */
    private Timer progressTimer = new Timer(); //timer to save the current playing position
    private final int progressPeriod = 1000 * 60; //60 seconds
    private final Timer listeningTimer = new Timer(); //timer to add current playing time to the license
    private final int listeningPeriod = 1000 * 60 * 30; //30 minutes
    /**
     * -1 means no listening session is being timed, so recordListeningTime credits nothing.
     */
    private long listenStart = -1L;
    private final IBinder binder = new LocalBinder();
    private PlaybackController controller;
    private TimerTask listeningTask;
    Bitmap artwork;
    /**
     * Remote control client for media buttons and metadata.
     */
    RemoteControlClientWrapper mediaSession;
    /**
     * ComponentName for referring to our IntentReceiver (receives remote control events) from the
     * AudioManager.
     */
    ComponentName receiverName;
    /**
     * AudioManager used for volume and media button registration.
     */
    AudioManager audioManager;
    NotificationManager notificationManager;

    /**
     * Returns the playback controller, creating it on first use.
     */
    public final PlaybackController obtainController(AudioBook book, String section, String track,
                                               AudioSection sectionParams) {
        // Built once. Later calls return the first controller and ignore their arguments until
        // onDestroy clears it.
        if (controller == null) {
            PlaybackController newController = new AudioPlayerController(book, section, track, this, sectionParams);
            controller = newController;
        }
        return controller;
    }

    /**
     * Makes sure the media player exists and has been reset. This will create the media player
     * if needed, or reset the existing media player if one already exists.
     */
    private void initPlayer() {
        // The reset branch returns an existing player to the idle state so setDataSource can be
        // called again. The listeners set below stay attached.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();

            // Make sure the audio player will acquire a wake-lock while playing. If we don't do
            // that, the CPU might go to sleep while the song is playing, causing playback to stop.
            mediaPlayer.setWakeMode(getApplicationContext(), wakeMode);

            // we want the media player to notify us when it's ready preparing, and when it's done
            // playing:
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
        }

        else
            mediaPlayer.reset();
    }

    @Override
    public void onCreate() {
        // Create the Wifi lock (this does not acquire the lock, this just creates it)
        wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = AppConfig.imageConfig;
        artwork = BitmapFactory.decodeResource(getResources(), R.drawable.splash, options);

        receiverName = new ComponentName(this, AudioIntentReceiver.class);

        // Delay 0 runs the first save at once, when controller is usually still null, so that save
        // does nothing.
        progressTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                saveProgress();
            }
        }, 0, progressPeriod);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        focusManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        String action = intent.getAction();
        if (action != null) {
            switch (action){
                case ACTION_TOGGLE_PLAYBACK:
                    togglePlayback();
                    break;
                case ACTION_PLAY:
                    if (controller != null)
                        controller.play(-1);
                    break;
                case ACTION_PAUSE:
                    pause();
                    break;
                case ACTION_SKIP:
                    skip();
                    break;
                case ACTION_STOP:
                    stop(false);
                    break;
                case ACTION_REWIND:
                    restart();
                    break;
                case ACTION_FAST_FORWARD:
                    if (controller != null)
                        controller.skipForward();
                    break;
            }
        }

        // After a process kill the service is not recreated, so onStartCommand never receives a
        // redelivered intent.
        return START_NOT_STICKY; // Means we started the service, but don't want it to
        // restart in case it's killed.
    }

    private void togglePlayback() {
        // LOADED (still preparing) falls to pause(), which leaves state unchanged and only stops
        // the listening timer and the remote-control state.
        if (state == State.PAUSED || state == State.IDLE) {
            if (controller!= null && controller.getCurrentItem() != null)
                controller.play(-1);
        } else {
            pause();
        }
    }

    /**
     * A negative secondsToStart keeps the current player position if the controller is playing or
     * paused. A value >= 0 is passed to MediaPlayer.seekTo unchanged, and that call takes
     * milliseconds.
     */
    public final void play(String section, String track, int secondsToStart) {
        // If focus is not granted, focusState stays NONE and resume() pauses instead of starting
        // once preparation ends.
        requestFocus();

        startPlayback(section, track, secondsToStart);
        // A failed load leaves state IDLE; nothing plays, so nothing is timed or reported.
        if (state != State.LOADED)
            return;
        startListeningTimer();
        // Runs right after prepareAsync, while the player may still be preparing. applySpeed
        // swallows any IllegalStateException.
        applySpeed();

        if (mediaSession != null)
            mediaSession.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
    }

    public final void pause() {
        // Only PLAYING changes state. From other states this only stops timing and updates the
        // remote-control state.
        if (state == State.PLAYING) {
            // Pause media player and cancel the 'foreground service' state.
            state = State.PAUSED;
            mediaPlayer.pause();
            broadcastStateChanged();
            // while paused, we always retain the MediaPlayer
            releasePlayer(false);
        }
        stopListeningTimer();

        if (mediaSession != null) {
            mediaSession.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
        }
    }

    private void restart() {
        // mediaPlayer is non-null in PLAYING and PAUSED, so the state check stands in for a null
        // check.
        if (state == State.PLAYING || state == State.PAUSED)
            mediaPlayer.seekTo(0);
    }

    private void skip() {
        if (state == State.PLAYING || state == State.PAUSED) {
            requestFocus();

            if(controller != null)
                controller.skipToNext();
        }
    }

    public final void stop(boolean force) {
        // force tears down even from IDLE or LOADED.
        if (state == State.PLAYING || state == State.PAUSED || force) {
            // Let go of all resources...
            state = State.IDLE;
            releasePlayer(true);
            releaseFocus();
            stopListeningTimer();

            if (mediaSession != null)
                mediaSession.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);

            // service is no longer necessary. Will be started again if needed.
            stopSelf();
        }
    }

    /**
     * Releases resources used by the service for playback. This includes the "foreground service"
     * status and notification, the wake locks and possibly the MediaPlayer.
     *
     * @param releaseMediaPlayer Indicates whether the Media Player should also be released or not
     */
    private void releasePlayer(boolean releaseMediaPlayer) {
        // stop being a foreground service
        stopForeground(true);

        // stop and release the Media Player, if it's available
        if (releaseMediaPlayer && mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // we can also release the Wifi lock, if we're holding it
        if (wifiLock.isHeld())
            wifiLock.release();
    }

    /**
     * Releases resources used by the service for audio focus.
     */
    private void releaseFocus() {
        if (focusState == FocusState.FOCUSED) {
            // If abandoning is not granted, focusState stays FOCUSED.
            if (abandonAudioFocus())
                focusState = FocusState.NONE;
        }
    }

    /**
     * The one place where focus is applied to the player: NONE pauses, DUCKED plays at 10% volume,
     * FOCUSED at full volume. Requires mediaPlayer to be non-null.
     */
    private void resume() {
        if(focusState == FocusState.NONE) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                broadcastStateChanged();
            }
        }
        else {
            if (focusState == FocusState.DUCKED)
                mediaPlayer.setVolume(.1f, .1f);
            else
                mediaPlayer.setVolume(1.0f, 1.0f);

            // start playing!
            if (!mediaPlayer.isPlaying()) {
                // Consumed once and cleared, so later resumes after focus changes do not jump
                // back.
                if (seekPosition > 0) {
                    mediaPlayer.seekTo(seekPosition);
                    seekPosition = 0;
                }
                mediaPlayer.start();
                broadcastStateChanged();
            }
        }
    }

    private void requestFocus () {
        if (focusState != FocusState.FOCUSED)
            if (requestAudioFocus())
                focusState = FocusState.FOCUSED;
    }

    public final void seekTo(int position) {
        mediaPlayer.seekTo(position);
    }

    /**
     * Loads the given track into the media player and starts preparing it asynchronously.
     */
    private void startPlayback(String title, String path, int seconds) {
        // Must run before the player is reset below. Example: paused at 30000 with -1 resumes at
        // 30000. Passing 90000 seeks to 90000. -1 from a stopped controller keeps whatever
        // seekPosition already holds.
        if (seconds >= 0)
            seekPosition = seconds;
        else if (controller != null && (controller.isPlaying() || controller.isPaused()))
            seekPosition = mediaPlayer.getCurrentPosition();

        // If loading throws, state stays IDLE.
        state = State.IDLE;
        releasePlayer(false);
        FileInputStream fis = null;
        try
        {
            initPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            fis = new FileInputStream(path);
            mediaPlayer.setDataSource(fis.getFD());
            // Decides only whether the Wi-Fi lock is held below.
            streaming = path.startsWith("http:") || path.startsWith("https:");

            MediaMetadata meta = new MediaMetadata(title);
            currentItemTitle = meta.album;

            // Stays LOADED until onPrepared sets PLAYING.
            state = State.LOADED;
            showNotification(title);
            MediaButtonCompat.registerMediaButtonReceiver(audioManager, receiverName);

            // Created and registered once per service instance, then reused for every track.
            if (mediaSession == null) {
                Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                mediaButtonIntent.setComponent(receiverName);
                mediaSession = new RemoteControlClientWrapper(PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0));
                RemoteControlCompat.registerRemoteControl(audioManager, mediaSession);
            }
            mediaSession.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
            mediaSession.enableTransportControls();
            mediaSession.editMetadata().putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, meta.artist)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, meta.title)
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, meta.album)
                    .putDuration(meta.duration)
                    .putArtwork(artwork)
                    .apply();

            // starts preparing the media player in the background. When it's done, it will call
            // our OnPreparedListener (that is, the onPrepared() method on this class).
            mediaPlayer.prepareAsync();

            if (streaming)
                wifiLock.acquire(); // prevent Wifi from going to sleep
            else
                if (wifiLock.isHeld())
                    wifiLock.release();
        }
        catch (IOException ex)
        {
            String message = "IOException playing audio: " + ex.getMessage();
            ex.printStackTrace();
        }
        finally
        {
            // MediaPlayer.setDataSource(FileDescriptor) leaves closing to the caller. The
            // descriptor may be closed once that call returns.
            if(fis != null)
                try {
                    fis.close();
                } catch (IOException e) {
                    // ignore
                }
        }
    }

    /**
     * Called when media player is done preparing.
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        // The media player is done preparing. That means we can start playing!
        state = State.PLAYING;
        // Goes through resume so the focus state decides whether playback actually starts.
        resume();
    }

    private void onFocusGained(){
        focusState = FocusState.FOCUSED;
        // A user pause (PAUSED) stays paused when focus returns.
        if (state == State.PLAYING)
            resume();
    }

    /**
     * ducked=false means focus was lost. resume() then pauses the player but state stays PLAYING,
     * so a later AUDIOFOCUS_GAIN restarts it.
     */
    private void setDucked(boolean ducked) {
        focusState = ducked ? FocusState.DUCKED : FocusState.NONE;
        if (mediaPlayer != null && mediaPlayer.isPlaying())
            resume();
    }

    /**
     * Called when media player is done playing current song.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // A sleep timer set to the end of the chapter ends playback here. Otherwise the next
        // section plays; only when there is none does playback pause and end-of-book get broadcast.
        if (controller != null)
            if (controller.isSleepTimerEndOfChapter())
                controller.playNextTrack();
            else if (!controller.skipToNext()){
                pause();
                broadcastEndOfBook();
            }
    }

    private void broadcastStateChanged() {
        Intent intent = new Intent(ACTION_AUDIO_STATE_CHANGED);
        intent.putExtra(BROADCAST_TYPE, STATE_CHANGED_BROADCAST);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastEndOfBook() {
        Intent intent = new Intent(ACTION_AUDIO_STATE_CHANGED);
        intent.putExtra(BROADCAST_TYPE, END_OF_BOOK_REACHED_BROADCAST);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public final void broadcastSleepFinished() {
        Intent intent = new Intent(ACTION_AUDIO_STATE_CHANGED);
        intent.putExtra(BROADCAST_TYPE, SLEEP_FINISHED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Configures service as a foreground service. A foreground service is a service that's doing
     * something the user is actively aware of (such as playing music), and must appear to the
     * user as a notification. That's why we create the notification here.
     */
    private void showNotification(final String fileName) {
        Intent notificationIntent = new Intent(ACTION_TOGGLE_PLAYBACK_EXTERNAL);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across notifications.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                .setOngoing(true)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(fileName == null ? "" : fileName)
                .setSmallIcon(R.drawable.icon_pause);
        builder.setContentIntent(pendingIntent);
        this.notification = builder.getNotification();
        // Id 1. stopForeground(true) in releasePlayer removes this notification.
        this.startForeground(1, this.notification);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        ManualLauncher.showToastText(getApplicationContext(), "Media player error. Resetting.");

        state = State.IDLE;
        releasePlayer(true);
        releaseFocus();
        stopListeningTimer();
        // Returning true keeps MediaPlayer from calling onCompletion after the error.
        return true; // true indicates we handled the error
    }

    @Override
    public void onDestroy() {
        // Service is being killed, so make sure we release our resources
        state = State.IDLE;
        releasePlayer(true);
        releaseFocus();
        stopListeningTimer();
        progressTimer.cancel();
        listeningTimer.cancel();
        // The next obtainController call builds a new controller.
        controller = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private boolean requestAudioFocus(){
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == focusManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    private boolean abandonAudioFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == focusManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int i) {
        switch (i){
            case AudioManager.AUDIOFOCUS_GAIN:
                this.onFocusGained();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                setDucked(true);
                break;
            // Transient and permanent loss are handled alike: playback pauses, but focus is not
            // abandoned.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                setDucked(false);
                break;
        }
    }

    static final class ResumeMode {

        public static final int DEFAULT    = 1;
        public static final int ALTERNATE  = 2;
        private static final int[] ALL_VALUES = {
                DEFAULT,
                ALTERNATE
        };

        protected ResumeMode() {}
    }

    public static final class State {

        public static final int IDLE               = 1; // initial state or when stopped
        /**
         * Only between startPlayback and onPrepared.
         */
        public static final int LOADED    = 2; // media player is loaded and preparing, but not playing
        public static final int PLAYING            = 3; // playback active (media player ready!)
        public static final int PAUSED             = 4; // pause received
        private static final int[] ALL_VALUES = {
                IDLE,
                LOADED ,
                PLAYING,
                PAUSED
        };

        protected State() {}
    }

    static final class FocusState {

        public static final int NONE       = 1; // we have no focus
        public static final int DUCKED     = 2; // we were asked to "duck"
        public static final int FOCUSED    = 3; // we have full focus
        private static final int[] ALL_VALUES = {
                NONE,
                DUCKED,
                FOCUSED
        };

        protected FocusState() {}
    }

    /**
     * Class used for the client Binder.
     */
    public final class LocalBinder extends Binder {
        public AudioService getService() {
            return AudioService.this;
        }
    }

    public interface PlaybackController{
        boolean isPlaying();
        boolean isPreparing();
        boolean isSleepTimerActive();
        boolean isPaused();
        int getPosition();
        int getSleepTimer();
        long getSleepTimerRemaining();
        int getMaxVolume();
        int getVolume();
        AudioBook getBook();
        AudioSection getCurrentItem();
        float getSpeed();
        void playNextTrack();
        boolean isSleepTimerEndOfChapter();
        void setVolume(int volume);
        void skipForward();
        void setSpeed(float playbackSpeed);
        void playSection(int section, int time);
        void seekTo(int time);
        boolean skipToNext();
        void skipToPrevious();
        void play(int time);
        void pause();
        void selectSection(int section);
        void stop();
        void updateProgress(long seconds);
        void setSleepTimer(int minutes);
    }

    public static final class MediaMetadata {
        final String artist;
        final String album;
        final String title;
        final long duration;
        final long trackId;

        public MediaMetadata(String albumName) {
            artist = null;
            album = albumName;
            title = null;
            duration = 0;
            trackId = 0;
        }
    }

    /**
     * Called every 60 s from the progress timer. It does nothing until both a player and a
     * controller exist.
     */
    public final void saveProgress() {
        //check if there is anything to save
        if (mediaPlayer != null && controller != null) {

            // The sum is in milliseconds until converted. Example: 45000 into a track with
            // startMillis 600000 gives 645000 ms, which is saved as 645 s.
            long progressSeconds = controller.getPosition() +  controller.getCurrentItem().startMillis;
            progressSeconds = TimeUnit.MILLISECONDS.toSeconds(progressSeconds);
            controller.updateProgress(progressSeconds);
        }
    }

    public final int getMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public final int getVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public final void setVolume(int currentVolume) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
    }

    private void startListeningTimer() {
        // Stopping first credits the running session, so no interval is lost or counted twice.
        if (listeningTask != null)
            stopListeningTimer();

        listenStart = SystemClock.elapsedRealtime();
        listeningTask = new TimerTask() {
            @Override
            public void run() {
                recordListeningTime();
            }
        };
        // The immediate first run finds about 0 s elapsed and reports nothing. After that it runs
        // every 30 minutes.
        listeningTimer.scheduleAtFixedRate(listeningTask, 0, listeningPeriod);
    }

    private synchronized void stopListeningTimer() {
        if (listeningTask != null) {
            recordListeningTime();
            listeningTask.cancel();
            listeningTask = null;
            listenStart = -1L;
        }
    }

    private synchronized void recordListeningTime() {
        long currentTime = SystemClock.elapsedRealtime();
        if (listenStart != -1L) {
            // Example: 95400 ms elapsed gives 95 s. Sub-second remainders are dropped because
            // listenStart moves to now either way.
            int seconds = (int)TimeUnit.MILLISECONDS.toSeconds(currentTime - listenStart);
            if (seconds > 0) {
                AudioBook book = controller.getBook();
                License license = LicenseManager.getInstance().getLicense(book.basePath);

                ReadingTracker.trackAudioPlayed(license, license.getUser().getUid(), seconds);
            }
        }

        // Each run credits only the time since the previous run.
        listenStart = currentTime;
    }

    public final void setPlaybackSpeed(float speed) {
        playbackSpeed = speed;
        applySpeed();
    }

    private void applySpeed() {
        // PlaybackParams needs API 23. On older releases the speed is stored but not applied.
        if (mediaPlayer != null && Build.VERSION.SDK_INT >= 23)
            try {
                boolean playing = mediaPlayer.isPlaying();
                PlaybackParams pp = new PlaybackParams();
                pp.setSpeed(playbackSpeed);
                // Pitch stays at 1 so the speed change does not shift the voice pitch.
                pp.setPitch(1.0f);
                mediaPlayer.setPlaybackParams(pp);

                // Setting a non-zero speed can start a paused or prepared player, so the previous
                // not-playing state is restored.
                if (!playing && mediaPlayer.isPlaying())
                    mediaPlayer.pause();
            } catch (IllegalStateException e) {
                // speed can't be applied in the current player state; playback continues
            }
    }
}
