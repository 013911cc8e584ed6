package com.prirelix.tablisto.reader.overlay.audio;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;

import unnamed.R;
import unnamed.ManualLauncher;
import unnamed.ReaderView;

/**
 * Wrapper for media player
 */
public class AudioPlayerFragment extends Fragment implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, ReaderView {

  public interface PlaybackCallback {
    /**
     * Update progress in ready seek bar
     * @param current progress in milliseconds
     * @param duration duration in milliseconds
     */
    void updateProgress(int current, int duration);

    /**
     * Update play button
     * @param playing true if button to pause should be displayed
     */
    void setPlaying(boolean playing);

    /**
     * Show a progress indicator and inhibit the user from interacting with the buttons while loading is active
     * @param loading true if indicator should be displayed
     */
    void setIsLoading(boolean loading);

    /**
     * Called when current playback of media has completed (player reached end of its buffer)
     */
    void onPlaybackComplete();
  }

  /**
   * Create a new {@link AudioPlayerFragment}.
   * @return new instance of {@link AudioPlayerFragment}
   */
  public static AudioPlayerFragment newInstance() {
    // The fragment is retained across configuration changes, so the MediaPlayer and its playback
    // state outlive the activity and its views.
    AudioPlayerFragment fragment = new AudioPlayerFragment();
    fragment.setRetainInstance(true);
    return fragment;
  }
  
  /**
   * Null before onCreate and after onDestroy. setTitle and the progress task check for null; most
   * other members rely on the prepared flag.
   */
  private MediaPlayer player;
  private String dataSource;
  private final Handler handler = new Handler();
  /**
   * Gates every player call except reset, stop, setDataSource and prepareAsync. It is true only
   * between onPrepared and the next setTitle or onError.
   */
  private boolean prepared = false;
  private boolean released;
  private boolean stopped = false;
  /** Callback to parent view. */
  public PlaybackCallback callback;
  /**
   * Task to update progress
   */
  private final Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // Reports position and duration in milliseconds every 100 ms. The loop ends when the player
      // is gone or no longer prepared, and stops rescheduling once released is set.
      if (player != null && prepared) {
        int current = player.getCurrentPosition();
        int duration = player.getDuration();
        callback.updateProgress(current, duration);
        if (!released) {
          handler.postDelayed(this, 100);                // check progress at each 100ms
        }
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // callback must be set before this point, because setTitle below reports loading through it
    // unconditionally.
    player = new MediaPlayer();
    player.setOnCompletionListener(this);
    player.setOnPreparedListener(this);
    player.setOnErrorListener(this);
    // Replays a path passed to setTitle before onCreate. At that time the player was null, so only
    // dataSource was stored.
    if (dataSource != null) {
      setTitle(dataSource);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Listeners are detached before release so no callback arrives for a released player. Setting
    // released stops the progress task from rescheduling.
    player.setOnCompletionListener(null);
    player.setOnPreparedListener(null);
    player.setOnErrorListener(null);
    released = true;
    player.release();
    player = null;
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    // Playback starts automatically once preparation finishes, and the first progress tick follows
    // 100 ms later.
    prepared = true;
    callback.setIsLoading(false);
    callback.setPlaying(true);
    mp.start();
    released = false;
    handler.postDelayed(progressUpdater, 100);
  }

  @Override
  public final boolean isLoaded() {
    return prepared;
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    // Ignored when onError has cleared prepared first. Returning false from onError makes
    // MediaPlayer call this listener afterwards.
    if (prepared) {
      callback.setPlaying(false);
      callback.onPlaybackComplete();
      // Rewinds so the next start plays from the beginning.
      mp.seekTo(0);
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    // Cleared before returning false so the completion callback that follows is ignored and no
    // further player calls are made.
    prepared = false;
    callback.setIsLoading(false);
    Object[] errorDetails = {what, extra};
    switch (what) {
      case -38:
        // error -38 is not reported to the user
        break;
      default:
        ManualLauncher.showToast(getActivity().getApplicationContext(), R.string.reader_audio_loadfailed);
        break;
    }
    return false;
  }

  @Override
  public final void reset() {
    // Starts playback and clears the stopped flag.
    if (prepared) {
      if (stopped) {
        // A stopped player must be prepared again; onPrepared starts playback.
        setTitle(dataSource);
        return;
      }
      stopped = false;
      callback.setPlaying(true);
      player.start();
    }
  }

  /**
   * Pauses playback. pause is skipped after stop, because MediaPlayer does not allow pause in the
   * stopped state.
   */
  @Override
  public final void show() {
    if (prepared) {
      callback.setPlaying(false);
      if (!stopped) {
        player.pause();
      }
    }
  }

  /**
   * Stops at most once. The stopped flag keeps a second call from calling stop again.
   */
  @Override
  public final void hide() {
    if (prepared) {
      callback.setPlaying(false);
      if (!stopped) {
        stopped = true;
        player.stop();
      }
    }
  }

  @Override
  public final void setTitle(String path) {
    // prepare resource
    if (prepared && !stopped) {
      player.stop();
    }
    if(player != null) {
      // reset returns the player to the idle state, which setDataSource requires.
      player.reset();
    }
    stopped = false;
    prepared = false;
    // The loading state lasts until onPrepared. A null path only resets the player and records
    // null.
    callback.setIsLoading(true);
    try {
      if (player != null && path != null) {
        player.setDataSource(getActivity(), Uri.parse(path));
        player.prepareAsync();
      }
      // Skipped when setDataSource throws, so dataSource keeps the previous path.
      dataSource = path;
    } catch (Exception e) {
      callback.setIsLoading(false);
      ManualLauncher.showToast(getActivity().getApplicationContext(), R.string.reader_audio_loadfailed);
    }
  }

  /**
   * Returns the playback position in milliseconds, or 0 until prepared.
   */
  @Override
  public final int getPageCount() {
    return prepared ? player.getCurrentPosition() : 0;
  }

  /**
   * Returns the duration in milliseconds, or 0 until prepared.
   */
  @Override
  public final int getCurrentPage() {
    return prepared ? player.getDuration() : 0;
  }

  /**
   * Returns true while the player is playing.
   */
  @Override
  public final boolean isZoomed() {
    return prepared ? player.isPlaying() : false;
  }

  /**
   * pos is in milliseconds. The seek is skipped when the player is already at that position.
   */
  @Override
  public final void setPage(int pos) {
    if (prepared && player.getCurrentPosition() != pos) {
      player.seekTo(pos);
    }
  }

  /**
   * Applies the same volume to both channels, so 0 mutes (see setMute).
   */
  @Override
  public final void setZoom(float volume) {
    if (prepared) {
      player.setVolume(volume, volume);
    }
  }
}
