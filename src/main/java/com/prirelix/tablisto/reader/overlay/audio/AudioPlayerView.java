/*
 * Floating playback bar for one audio file. It inflates the player layout, swaps the play button
 * between play and pause icons, and hides that button while the player loads. Clicks, seek-bar
 * drags and progress ticks are handled by the AudioView base and forwarded to the controller.
 * Saving state records position, duration, playing flag and the last dragged spot, and restoring
 * puts them back inside the current screen.
 */
package com.prirelix.tablisto.reader.overlay.audio;

import android.content.Context;
import android.graphics.Point;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;

import unnamed.R;

public class AudioPlayerView extends AudioView implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, AudioPlayerFragment.PlaybackCallback {
  private ImageView playButton;
  
  public AudioPlayerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initViews(context);
  }

  public AudioPlayerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews(context);
  }

  public AudioPlayerView(Context context) {
    super(context);
    initViews(context);
  }

  @Override
  protected final void initViews(Context context) {
    // Inflate must run before the lookups, and super.initViews comes last because it finds the
    // seek bar and time text in this same layout.
    inflate(context, R.layout.reader_overlay_audio, this);
    playButton = (ImageView)findViewById(R.id.reader_audio_play);
    playButton.setOnClickListener(this);
    ImageView closeButton = (ImageView)findViewById(R.id.reader_audio_close);
    closeButton.setOnClickListener(this);
    
    super.initViews(context);
  }

  @Override
  public void setIsLoading(boolean loading) {
    // The button is hidden while the base disables the seek bar; when loading ends, the base
    // applies any pending play or seek.
    playButton.setVisibility(loading ? View.GONE : View.VISIBLE);
    super.setIsLoading(loading);
  }

  @Override
  public final void setPlaying(boolean isPlaying) {
    super.setPlaying(isPlaying);
    if (isPlaying) {
      playButton.setImageResource(R.drawable.icon_pause);
    } else {
      playButton.setImageResource(R.drawable.icon_play);
    }
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    Parcelable superState = super.onSaveInstanceState();
    SavedState ss = new SavedState(superState);
    ss.visibility = this.getVisibility();
    if (controller != null) {
      // With the fragment as controller, getPageCount is the position and getCurrentPage the
      // duration, both in milliseconds, and isZoomed is whether it plays.
      ss.position = controller.getPageCount();
      ss.duration = controller.getCurrentPage();
      ss.playing  = controller.isZoomed();
    }
    else {
      ss.position = 0;
      ss.duration = 0;
      ss.playing = false;
    }
    // resume playback once the player is ready again
    pendingPlay = ss.playing;
    ss.height   = getHeight();
    ss.width    = getWidth();
    ss.x        = savedX;
    ss.y        = savedY;
    return ss;
  }

  @Override
  protected void onRestoreInstanceState(Parcelable state) {
    if(!(state instanceof SavedState)) {
      super.onRestoreInstanceState(state);
      return;
    }
    SavedState ss = (SavedState)state;
    super.onRestoreInstanceState(ss.getSuperState());
    savedX = ss.x;
    savedY = ss.y;
    this.setVisibility(ss.visibility);
    this.updateTimeText(ss.duration);
    this.setProgressAndMax(ss.duration, ss.position);
    // A bar whose saved coordinates are both 0 keeps its layout position. For example, with screen
    // width 1080, saved x 900 and width 300, the sum 1200 exceeds 1080, so x becomes 780.
    if (ss.x > 0.0f || ss.y > 0.0f) {
      Display display = ((WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
  
      Point size = new Point();
      display.getSize(size);
  
      // adjust restored position if screen size change resulted in view being off-screen
      if (ss.x + ss.width > size.x) {
        setX(size.x - ss.width);
      } else {
        setX(ss.x);
      }
  
      if (ss.y + ss.height > size.y) {
        setY(size.y - ss.height);
      } else {
        setY(ss.y);
      }
    }
  }
}
