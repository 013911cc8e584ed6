/*
 * Control bar for read-aloud playback. A start/stop button reports clicks to a StartStopListener,
 * and a checkbox reads and writes the auto-scroll setting in AppPreferences. The AudioView base
 * supplies the seek bar, time text and progress. setContinueReadingOnLoad locks both controls. On
 * each progress tick, updateProgress checks the stop point set by setMaxProgress; once it is
 * reached, it hides the controller and notifies the completion listener.
 */
package com.prirelix.tablisto.reader.overlay.audio;

import android.content.Context;
import android.os.Build;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import unnamed.AppPreferences;
import unnamed.R;
import android.support.v4.content.ContextCompat;

/**
 * Audio controls for read aloud playback.
 */
public class AudioReadAloudView extends AudioView implements CompoundButton.OnCheckedChangeListener {
  /** Listener to attach to audio view to know when user clicks on start / stop button. */
  public interface StartStopListener {
    /**
     * Notification that start / stop button toggle has been clicked.
     */
    public void onStartStopClicked();
  }
  
  private Button startStopButton;
  private CheckBox autoSwitchCheckBox;
  private StartStopListener controlListener;
  private boolean continueOnLoad = false;
  /**
   * Stop position in the same units as the progress values; -1 means none.
   */
  private int maxProgress = -1;
  
  public AudioReadAloudView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initViews(context);
  }

  public AudioReadAloudView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews(context);
  }

  public AudioReadAloudView(Context context) {
    super(context);
    initViews(context);
  }

  @Override
  protected final void initViews(Context context) {
    inflate(context, R.layout.reader_overlay_read_aloud_controls, this);

    startStopButton = (Button)findViewById(R.id.read_aloud_start_stop);
    startStopButton.setOnClickListener(this);
    
    autoSwitchCheckBox = (CheckBox)findViewById(R.id.auto_switch_pages);
    autoSwitchCheckBox.setOnCheckedChangeListener(this);
    // The listener is attached first, so a stored value that differs from the unchecked default
    // fires onCheckedChanged, which writes the same value back.
    autoSwitchCheckBox.setChecked(new AppPreferences(context).isReadAloudAutoScroll());
    
    super.initViews(context);
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    if (buttonView.getId() == R.id.auto_switch_pages) {
      new AppPreferences(getContext()).setReadAloudAutoScroll(buttonView.isChecked());
    }
  }

  @Override
  public void onClick(View v) {
    // Only the start/stop id is handled, and clicks are not passed on to the base handler.
    if (v.getId() == R.id.read_aloud_start_stop && controlListener != null) {
      controlListener.onStartStopClicked();
    }
  }
  
  @Override
  public final void hide() {
    // Unlike the base hide, this neither stops the controller nor hides the parent.
    this.setVisibility(View.GONE);
  }

  @Override
  public void setVisibility(int visibility) {
    // Only GONE-to-VISIBLE and VISIBLE-to-GONE changes animate alpha. From Jelly Bean on,
    // withLayer draws the fade on a hardware layer; changes involving INVISIBLE are not animated.
    if (visibility == View.VISIBLE && getVisibility() == View.GONE) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        animate().withLayer().alpha(1f);
      } else {
        animate().alpha(1f);
      }
    } else if (visibility == View.GONE && getVisibility() == View.VISIBLE) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        animate().withLayer().alpha(0f);
      } else {
        animate().alpha(0f);
      }
    }
    super.setVisibility(visibility);
  }
  
  public StartStopListener getOnReadAloudControlListener() {
    return this.controlListener;
  }
  
  public void setOnReadAloudControlListener(StartStopListener listener) {
    this.controlListener = listener;
  }

  public boolean getContinueReadingOnLoad() {
    return continueOnLoad;
  }

  public void setContinueReadingOnLoad(boolean continueOnLoad) {
    this.continueOnLoad = continueOnLoad;
    if (continueOnLoad) {
      // While locked, setPlayButtonValue shows pause whatever it is passed. Clearing the lock does
      // not reset the label.
      setPlayButtonValue(true);
      startStopButton.setEnabled(false);
      startStopButton.setAlpha(0.5f);
      autoSwitchCheckBox.setEnabled(false);
      autoSwitchCheckBox.setAlpha(0.5f);
    }
    else {
      startStopButton.setEnabled(true);
      startStopButton.setAlpha(1f);
      autoSwitchCheckBox.setEnabled(true);
      autoSwitchCheckBox.setAlpha(1f);
    }
  }
  
  @Override
  public final void pause() {
    setPlayButtonValue(false);
    super.pause();
  }
  
  @Override
  public final void load(String path) {
    // The label turns to pause first, because the fragment starts playing once prepared;
    // super.load hands the path to setTitle.
    setPlayButtonValue(true);
    super.load(path);
  }

  public void setPlayButtonValue(boolean isPlaying) {
    // Play appears only when not playing and not locked, so isPlaying false with continueOnLoad
    // true still shows pause.
    startStopButton.setText(!isPlaying && !continueOnLoad ? R.string.play : R.string.pause);
    startStopButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), (!isPlaying && !continueOnLoad ? R.drawable.icon_play : R.drawable.icon_pause)), null, null, null);
  }
  
  @Override
  protected void onRestoreInstanceState(Parcelable state) {
    if(!(state instanceof SavedState)) {
      super.onRestoreInstanceState(state);
      return;
    }
    SavedState ss = (SavedState)state;
    super.onRestoreInstanceState(ss.getSuperState());
    // No playing flag or coordinates are read, so this bar is neither moved nor resumed.
    this.setVisibility(ss.visibility);
    this.updateTimeText(ss.duration);
    this.setProgressAndMax(ss.duration, ss.position);
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    Parcelable superState = super.onSaveInstanceState();
    SavedState ss = new SavedState(superState);
    ss.visibility = this.getVisibility();
    // Playing state and coordinates are not written and keep their defaults of false and 0.
    if (controller != null) {
      ss.position = controller.getPageCount();
      ss.duration = controller.getCurrentPage();
    }
    else {
      ss.position = 0;
      ss.duration = 0;
    }
    return ss;
  }

  @Override
  public final void updateProgress(int current, int duration) {
    super.updateProgress(current, duration);
    
    // check if we have reached max position
    if (maxProgress != -1 && current >= maxProgress) {
      maxProgress = -1;
      controller.hide();
      
      if (completionListener != null) {
        completionListener.onComplete();
      }
    }
  }
  
  public void setMaxProgress(int maxProgress) {
    this.maxProgress = maxProgress;
  }
}
