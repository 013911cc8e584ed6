package com.prirelix.tablisto.reader.overlay.audio;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import unnamed.R;
import unnamed.ReaderView;

/**
 * Extendable view to provide read aloud or media play back which displays current playback elapsed time, total time,
 * current play state, and can be dragged around the screen.
 */
public class AudioView extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, AudioPlayerFragment.PlaybackCallback {
  /** Listener to monitor for completion of audio play back. */
  public interface CompletionListener {
    /** Notification that audio play as completed. */
    public void onComplete();
  }
  
  /** Data object for persisting state of audio player views. */
  public static class SavedState extends BaseSavedState {
    /**
     * Fields are read back in exactly the order writeToParcel writes them. The order must stay the
     * same in both places.
     */
    int visibility;
    int position;
    int duration;
    boolean playing;
    float x;
    float y;
    float width;
    float height;

    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
    {
      @Override
      public SavedState createFromParcel(Parcel in) {
        return new SavedState(in);
      }

      @Override
      public SavedState[] newArray(int size) {
        return new SavedState[size];
      }
    };

    SavedState(Parcelable superState)
    {
      super(superState);
    }

    private SavedState(Parcel in) {
      super(in);
      this.visibility = in.readInt();
      this.position = in.readInt();
      this.playing = in.readInt() == 1;
      this.duration = in.readInt();
      this.x = in.readFloat();
      this.y = in.readFloat();
      this.width = in.readFloat();
      this.height = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel destination, int flags) {
      super.writeToParcel(destination, flags);
      destination.writeInt(visibility);
      destination.writeInt(position);
      destination.writeInt(playing ? 1 : 0);
      destination.writeInt(duration);
      destination.writeFloat(x);
      destination.writeFloat(y);
      destination.writeFloat(width);
      destination.writeFloat(height);
    }
  }

  protected TextView timeText;
  protected SeekBar seekBar;
  protected ReaderView controller;
  protected CompletionListener completionListener;
  protected boolean pendingPlay = false;
  /**
   * -1 means no seek is pending. A pending seek is applied when loading finishes.
   */
  protected int pendingProgress = -1;
  /**
   * Set to -1 after a touch ends. On touch down they hold the offset from the finger to the view's
   * origin.
   */
  public float touchOffsetX;
  public float touchOffsetY;
  protected float savedX;
  protected float savedY;
  
  public AudioView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public AudioView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AudioView(Context context) {
    super(context);
  }

  /**
   * Initialize child views.
   * @param context
   */
  protected void initViews(final Context context) {
    seekBar = (SeekBar)findViewById(R.id.reader_audio_progress);
    seekBar.setOnSeekBarChangeListener(this);
    timeText = (TextView)findViewById(R.id.reader_audio_time);
  }
  
  /**
   * Set controller to get current player state and to send commands to player.
   * @param controller controller for player
   */
  public void setAudioPlayerController(ReaderView controller) {
    // controller must not be null. If the player is already prepared, a pending play resumes
    // immediately.
    this.controller = controller;
    setIsLoading(!controller.isLoaded());
    if (pendingPlay && controller.isLoaded()) {
      controller.reset();
      pendingPlay = false;
    }
  }

  @Override
  public void setPlaying(boolean isPlaying) {
    // extend to change image for play vs. stop when audio state changes
  }

  @Override
  public void setIsLoading(boolean isLoading) {
    // Resets the bar to 0. When loading ends, the pending play and seek are applied, which needs a
    // controller.
    seekBar.setEnabled(!isLoading);
    seekBar.setProgress(0);
    if (!isLoading) {
      updateTimeText(controller.getCurrentPage());
      if (pendingPlay) {
        controller.reset();
        pendingPlay = false;
      }
      
      if (pendingProgress != -1) {
        controller.setPage(pendingProgress);
        pendingProgress = -1;
      }
    }
  }

  protected final void updateTimeText(int totalPlaytime) {
    // The locale is fixed so the digits do not depend on the device. Minutes are not wrapped at
    // 60: 125000 ms gives "02:05" and 3725000 ms gives "62:05".
    String text = (String.format(Locale.GERMAN, "%02d:%02d", 
        TimeUnit.MILLISECONDS.toMinutes(totalPlaytime),
        TimeUnit.MILLISECONDS.toSeconds(totalPlaytime) - 
        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(totalPlaytime))
    ));
    if(timeText != null) {
      timeText.setText(text);
    }
  }
  
  @Override
  public void updateProgress(int current, int max) {
    seekBar.setProgress(current);
    seekBar.setMax(max);
  }

  @Override
  public final void onPlaybackComplete() {
    if (completionListener != null) {
      completionListener.onComplete();
    }
  }
  
  @Override
  public void onClick(View sender) {
    if(sender.getId() == R.id.reader_audio_play) {
      // isZoomed reports playing, so a click pauses via show or starts via reset.
      if(controller.isZoomed()) {
        controller.show();
      }
      else {
        controller.reset();
      }
    }
    else if(sender.getId() == R.id.reader_audio_close) {
      hide();
    }
  }

  /**
   * Seek to the given progress, or remember it until the player is ready.
   * @param progress
   */
  public void setProgress(int progress) {
    if (isReady()) {
      controller.setPage(progress);
    }
    else {
      pendingProgress = progress;
    }
  }
  
  public int getProgress() {
    // Returns -1 when no controller is attached.
    return (controller != null ? seekBar.getProgress() : -1);
  }

  protected final void setProgressAndMax(int duration, int position) {
    // The max is set first so the position is not clamped to a smaller previous max.
    seekBar.setMax(duration);
    seekBar.setProgress(position);
  }

  /**
   * Mute (true) or unmute (false) the audio.
   * @param enabled true if audio should be muted
   */
  public void setMute(boolean enabled) {
    // Volume 0 mutes and 1 restores full volume on both channels.
    controller.setZoom(enabled ? 0.0f : 1.0f);
  }

  /**
   * Prepare audio player view to play file at supplied path.
   * @param path full file name and path to file to play
   */
  public void load(String path) {
    if (controller != null) {
      controller.setTitle(path);
    }
  }

  /**
   * Start player if audio player has been prepared to play. 
   */
  public final void play() {
    if (controller != null) {
      controller.reset();
    }
  }

  /**
   * Pause audio play back if audio player has been prepared to play.
   */
  public void pause() {
    if (controller != null) {
      controller.show();
    }
  }

  /**
   * Stop audio play back if audio player has been prepared to play, and hide the view.
   */
  public void hide() {
    if (controller != null) {
      controller.hide();
    }

    this.setVisibility(View.GONE);
    // The parent container is hidden as well.
    if (this.getParent() != null) {
      ((ViewGroup) this.getParent()).setVisibility(View.GONE);
    }
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Only user drags are forwarded, so progress set from updateProgress does not seek the player
    // again.
    if (fromUser && controller != null && controller.isLoaded()) {
      controller.setPage(progress);
    }
  }
  

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
    
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev)
  {
    float eventX = ev.getRawX();
    float eventY = ev.getRawY();
    
    switch (ev.getAction()) {
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
        touchOffsetX = -1.0f;
        touchOffsetY = -1.0f;
        return true;
      case MotionEvent.ACTION_DOWN:
        // The finger-to-view offset keeps the view from jumping under the finger during a drag.
        touchOffsetX = getX() - eventX;
        touchOffsetY = getY() - eventY;
        return true;
      case MotionEvent.ACTION_MOVE:
        float offsetX = (eventX + touchOffsetX);
        float offsetY = (eventY + touchOffsetY);
        // Keeps the view inside its parent. Example: a parent width of 1000, a view width of 200
        // and an offsetX of 900 give x = 800.
        if(offsetX > 0.0f && offsetX < ((View)getParent()).getWidth() - getWidth()) {
          setX(offsetX);
        }
        else if(offsetX <= 0.0f) {
          setX(0.0f);
        }
        else {
          setX(((View)getParent()).getWidth() - this.getWidth());
        }
          
        if(offsetY > 0.0f && offsetY < ((View)getParent()).getHeight() - getHeight()) {
          setY(offsetY);
        } 
        else if(offsetY <= 0.0f) {
          setY(0.0f);
        }
        else {
          setY(((View)getParent()).getHeight() - this.getHeight());
        }
        
        // Remembered for restoring the position after a configuration change.
        savedX = getX();
        savedY = getY();
        return true;
    }

    return super.onTouchEvent(ev);
  }

  public void setOnCompletionListener(CompletionListener listener) {
    completionListener = listener;
  }

  public final boolean isReady() {
    return (controller != null ? controller.isLoaded() : false);
  }

}
