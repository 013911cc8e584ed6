/*
 * A SeekBar that picks an item index, usually a page, and reports the chosen position to its
 * NavigationSliderContainerVC. attach must run first: it stores the container and BookReader, sets
 * the range to numberOfItems - 1 and finds the add/remove button in the parent view, and setActive
 * and the seek callbacks use the container without null checks. On an inactive slider a touch only
 * activates it on release, while on an active slider the down event is held back 150 ms before the
 * SeekBar sees it. Dragging shows the container's callout, page label and thumbnail strip, and
 * releasing maps the progress to a page through BookReader and notifies the container's listeners.
 */
package com.prirelix.tablisto.reader.navigationslider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prirelix.tablisto.reader.app.ReaderFragment;
import com.prirelix.tablisto.reader.document.YMPage;

import unnamed.AppConfig;
import unnamed.R;
import android.support.v4.content.ContextCompat;
import unnamed.BookReader;

public class NavigationSliderVC extends android.widget.SeekBar implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

  private NavigationSliderContainerVC container;
  private BookReader pageProvider;
  private ImageButton addRemoveButton = null;
  /**
   * Horizontal track pixels per progress step, recomputed at each drag start and read through
   * getSeekbarPixelsPerItem.
   */
  private double pixelsPerItem = 0;
  private double zoomScale;
  private float zoomLocationPdfX;
  private float zoomLocationPdfY;
  /**
   * Inactive sliders swallow touches in onTouch; in the non-type-1 path setActive also dims them
   * to 0.6 alpha.
   */
  boolean active = false;
  /**
   * Sent along with the page number to listeners; reset to 0 at every drag start.
   */
  private double secondaryProgressPercentage = 0;
  /**
   * Upper bound in pixels on the width of one step, used by onMeasure to cap the bar's width.
   */
  private float maxItemSize;

  /**
   * Pointer id of the delayed ACTION_DOWN; -1 means none, which makes the delayed runnable skip
   * its replay.
   */
  int activePointerId = -1;
  /**
   * Copy of the latest event, which the delayed runnable replays to SeekBar if it is still usable.
   */
  private MotionEvent lastEvent = null;
  /**
   * True during the 150 ms delay window; while it is true, events other than a down are consumed
   * without reaching SeekBar.
   */
  private boolean touchHandled = false;
  /**
   * When non-null, setActive reports this string instead of the percentage and passes -1 in the
   * percentage's place.
   */
  private String rangyProgress = null;

  public NavigationSliderVC(Context context) {
    super(context);
  }

  public NavigationSliderVC(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public NavigationSliderVC(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Progress 0..max maps one to one onto items, so 10 items give a range of 0 to 9. The button
   * lookup needs the slider to be inside its parent already.
   */
  public final void attach(NavigationSliderContainerVC container, int numberOfItems, BookReader pageProvider) {
    this.container = container;
    this.pageProvider = pageProvider;
   
    maxItemSize = container.getResources().getDimensionPixelSize(R.dimen.navigation_slider_max_item_size);
    
    setOnTouchListener(this);
    setOnSeekBarChangeListener(this);
    setMax(numberOfItems - 1);
    addRemoveButton = (ImageButton)((View)getParent()).findViewById(R.id.SliderAddRemove);
  }
  
  /**
   * Slider type 1 only reports the raw progress when expectingResults is set, leaving alpha and
   * the button untouched. Other types, when activated, show the plus icon, hide the button when
   * the container holds exactly 5 sliders and, when expectingResults is set, report the first page
   * of the current range. When deactivated they show the button with the stop icon and dim to 0.6.
   */
  public void setActive(boolean active, boolean expectingResults) {
      this.active = active;
      if (active) {
        // Only activation registers with the container; deactivating leaves the container's active
        // slider as it was.
        container.setActiveSlider(this);
      }
      if (container.getSliderType() == 1) {
        setActiveForNotebook(expectingResults);
      } else {
        if(active) {
          if (addRemoveButton != null) {
            addRemoveButton.setImageResource(R.drawable.icon_plus);
          }
          if (container.getNumberOfSliders() == 5) {
            updateAddRemoveButton(false);
          }
          setAlpha(1.0f);
        
          if (expectingResults) {      
            // The range depends on the reader's display mode and the landscape flag; if no pages
            // come back, nothing is sent.
            YMPage[] pages = pageProvider.getPagesRange(getProgress(), ReaderFragment.getDisplayMode(), getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
            if (pages.length > 0) {
                if (rangyProgress != null) {
                    container.notifyListeners(pages[0].pageNumber, -1, rangyProgress);
                } else {
                    container.notifyListeners(pages[0].pageNumber, secondaryProgressPercentage, null);
                }
            }
          }
        } else {
          updateAddRemoveButton(true);
          if (addRemoveButton != null) {
            addRemoveButton.setImageResource(R.drawable.icon_stop);
          }
          setAlpha(0.6f);
        }
      }
  } 
  
  /**
   * Reports the progress as is, without mapping it to a page number.
   */
  private void setActiveForNotebook(boolean expectingResults) {
    if (expectingResults) {      
        int progress = this.getProgress();
        container.notifyListeners(progress, secondaryProgressPercentage, null);
    }
  }  
  /**
   * true makes the button visible; false hides it, GONE for slider type 1 so it frees its space,
   * INVISIBLE otherwise so the row keeps its width.
   */
  public final void updateAddRemoveButton(boolean threadedMode) {
    if (addRemoveButton != null) {
      if (threadedMode) {
        addRemoveButton.setVisibility(View.VISIBLE);
      } else {
        if (container.getSliderType() == 1) {
          addRemoveButton.setVisibility(View.GONE);        
        } else {
          addRemoveButton.setVisibility(View.INVISIBLE);        
        }
      }
    }
  }
  
  @Override
  public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
    // The callout follows progress only while the container's tracking flag is set, so setProgress
    // calls outside a drag don't show it.
    if(container.getTrackingTouch())
    {
      container.getNavigationSliderCallout().showFor(this);
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar arg0) {
    secondaryProgressPercentage = 0;
    container.setTrackingTouch(true);
    // Padding is excluded from the width. With max 0 the whole width is one step; otherwise a 900
    // px track with max 9 gives 100 px per item.
    float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
    if (getMax() == 0) {
      pixelsPerItem = viewWidth;
    } else {
      float seekBarMax = getMax() == 0 ? 1.0f : getMax();
      pixelsPerItem = (double) viewWidth / seekBarMax;
      
      // An infinite ratio falls back to the full width.
      if (Float.isInfinite((float)pixelsPerItem) == true) {
        pixelsPerItem = viewWidth;
      }
    }
    container.getNavigationSliderCallout().showFor(this);
    ((TextView)container.findViewById(R.id.SliderPageDisplay)).setVisibility(View.VISIBLE);
    LinearLayout thumbsLL = ((LinearLayout)container.findViewById(R.id.SliderThumbs));
    // The thumbnail strip appears only when the container's showThumbs flag is set.
    if (container.showThumbs == true) {
        thumbsLL.setVisibility(View.VISIBLE);
    } else {
        thumbsLL.setVisibility(View.GONE);      
    }
  }

  @Override
  public void onStopTrackingTouch(SeekBar arg0) {
    container.setTrackingTouch(false);
    YMPage[] pageObj = null;
    
    // Landscape asks getPagesRange with display mode 0 and portrait asks getPages. Type 1 ignores
    // this result and reports the raw progress; other types report the first page, if there is
    // one.
    if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        pageObj = pageProvider.getPagesRange(getProgress(), 0, getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    } else {
        pageObj = pageProvider.getPages(getProgress(), getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    if (container.getSliderType() == 1) {
        container.notifyListeners(getProgress(), secondaryProgressPercentage, null);
    } else {
      if (pageObj.length > 0) {    
        container.notifyListeners(pageObj[0].pageNumber, secondaryProgressPercentage, null);
      }
    }

    ((TextView)container.findViewById(R.id.SliderPageDisplay)).setVisibility(View.INVISIBLE);
    ((TextView)container.findViewById(R.id.SliderContentInfoDisplay)).setVisibility(View.INVISIBLE);
    // The drag overlays are hidden as INVISIBLE rather than GONE, so they keep their layout space.
    LinearLayout thumbsLL = ((LinearLayout)container.findViewById(R.id.SliderThumbs));
    thumbsLL.setVisibility(View.INVISIBLE);     
  }

  public double getSeekbarPixelsPerItem() {
    return pixelsPerItem;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    if (active == false) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            container.deactivateAllSliders();
            setActive(true, true);
        }
        return true;
    }

    return false;  
  } 

  /**
   * Example: a down followed by an up 80 ms later. The up clears lastEvent and activePointerId and
   * is swallowed because touchHandled is still true, so the runnable then finds activePointerId at
   * -1 and SeekBar never sees the tap.
   */
  @Override  
  public boolean onTouchEvent(MotionEvent event) {
      boolean result = true;
     
      // The copy is needed because the framework may reuse the original event after dispatch,
      // while the runnable reads it later.
      lastEvent = MotionEvent.obtain(event);
   
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
  
          activePointerId = event.getPointerId(0);
      
          // forward the down event only after 150 ms, if the pointer is still down
          touchHandled = true;
          postDelayed(new Runnable() {
     
              @Override
              public void run() {
   
                  touchHandled = false;
      
                  // The replayed event is the latest copy, which may be a move rather than the
                  // original down.
                  if(activePointerId != -1) {
                      if(lastEvent != null && lastEvent.getAction() != MotionEvent.ACTION_UP) {
                         // if pointerId is still valid?
                         if(lastEvent.findPointerIndex(activePointerId) >= 0){
                              NavigationSliderVC.super.onTouchEvent(lastEvent);
                          }
                      }
                   
                  }
              }
          }, 150);
      } else {
      
          // Only the tracked pointer lifting cancels the pending replay; other fingers leave it in
          // place.
          if(event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) { 
              // tracked pointer lifted => forget it
              if (event.getPointerId(event.getActionIndex()) == activePointerId) { 
                  activePointerId = -1;
              }
          } else  if(event.getAction() == MotionEvent.ACTION_UP) {
              // ACTION_UP ends the gesture, so the copy is recycled and cleared and the runnable
              // finds nothing to replay.
              lastEvent.recycle();
              lastEvent = null;
              activePointerId = -1;
          }
      
          // Once the 150 ms window has passed, events go straight to SeekBar.
          if (touchHandled == false) {
              result = super.onTouchEvent(event);            
          } else {
              result = true;
          }
      }
  
      return result;
  }
  
  @Override
  public void setProgress(int progressValue) {
    super.setProgress(progressValue);
  }
  

  @Override
  public void onRestoreInstanceState(Parcelable stateParcelable) {
    super.onRestoreInstanceState(stateParcelable);
  }

  @Override
  public Parcelable onSaveInstanceState() {
    super.onSaveInstanceState();
    return null;
  }
  
  /**
   * Layout is requested only when the max changes, because onMeasure derives the width cap from
   * getMax().
   */
  public void setMax(int maxValue) {
    int oldMaxValue = getMax();
    super.setMax(maxValue);
    if (oldMaxValue != maxValue) {
      requestLayout();
    }
  }
  
  /**
   * The parent view is animated, so the whole slider row moves. A hardware layer is used during
   * the animation where AppConfig reports Jelly Bean support, and it is dropped in onAnimationEnd.
   */
  @SuppressLint("NewApi")
  public final void slideInFromLeft() {
    Animation slideIn;
    slideIn = AnimationUtils.loadAnimation(this.getContext(), android.R.anim.slide_in_left);
    
    if(AppConfig.supportsJellyBean() == true)
    {
      this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }
    
    slideIn.setAnimationListener(new Animation.AnimationListener() {

      @Override
      public void onAnimationStart(Animation animation) {}

      @SuppressLint("NewApi")
      @Override
      public void onAnimationEnd(Animation animation) {
        NavigationSliderVC.this.setLayerType(View.LAYER_TYPE_NONE, null);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {}
      
    });
    ((View)this.getParent()).startAnimation(slideIn);
  }

  /**
   * Moves the parent row down with the same hardware-layer handling as slideInFromLeft.
   */
  @SuppressLint("NewApi")
  public final void slideDown() {
    Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down_one_step);
    
    if(AppConfig.supportsJellyBean() == true)
    {
      this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }
    
    anim.setAnimationListener(new Animation.AnimationListener() {

      @Override
      public void onAnimationStart(Animation animation) {}

      @SuppressLint("NewApi")
      @Override
      public void onAnimationEnd(Animation animation) {
        NavigationSliderVC.this.setLayerType(View.LAYER_TYPE_NONE, null);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {}
    });
    ((View)this.getParent()).startAnimation(anim);
  }

  /**
   * Takes the spec sizes whatever the measure mode and caps the width at max times maxItemSize;
   * for example max 4 with 48 px items caps a 1000 px spec at 192 px.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    
    int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

    if (widthSpecSize > getMax() * maxItemSize) {
      widthSpecSize = (int)(getMax() * maxItemSize);
    }
    
    setMeasuredDimension(widthSpecSize, heightSpecSize);
  }
  
  /**
   * The add/remove button is dimmed or restored together with the bar.
   */
  public void setAlpha(float value) {
    super.setAlpha(value);
    if (addRemoveButton != null) {
      addRemoveButton.setAlpha(value);
    }
  }
 
  public double getZoomScale() {
    return zoomScale;
  }

  public void setZoomScale(double zoomScale) {
    this.zoomScale = zoomScale;
  }

  public double getSecondaryProgressPercentage() {
    return secondaryProgressPercentage;
  }

  public void setSecondaryProgressPercentage(double secondaryProgressPercentage) {
    this.secondaryProgressPercentage = secondaryProgressPercentage;
  }

  public float getZoomLocationPdfX() {
    return zoomLocationPdfX;
  }

  public void setZoomLocationPdfX(float zoomLocationPdfX) {
    this.zoomLocationPdfX = zoomLocationPdfX;
  }

  public float getZoomLocationPdfY() {
    return zoomLocationPdfY;
  }

  public void setZoomLocationPdfY(float zoomLocationPdfY) {
    this.zoomLocationPdfY = zoomLocationPdfY;
  }

  
  public void setRangyProgress(String rangyProgress) {
      this.rangyProgress = rangyProgress;
  }

  public String getRangyProgress() {
      return rangyProgress;
  }

  /**
   * From Jelly Bean on the existing thumb is tinted; below that it is replaced with an oval sized
   * to the bar's current height. Night mode tints both drawables with SRC_IN, which keeps their
   * shape but replaces their colour; otherwise their filters are cleared.
   */
  public void setDisplayModeColor(boolean isNightMode) {
      Drawable progressDrawable = getProgressDrawable();
      Drawable thumbDrawable = null;
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
          thumbDrawable = getThumb();
      } else {
          ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
          thumbDrawable = shapeDrawable;
          shapeDrawable.setIntrinsicHeight(getHeight());
          shapeDrawable.setIntrinsicWidth(getHeight());
          setThumb(thumbDrawable);
      }

      if (isNightMode == true) {
          progressDrawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getContext(), R.color.sliderNightModeColor), android.graphics.PorterDuff.Mode.SRC_IN));
          thumbDrawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getContext(), R.color.sliderNightModeColor), android.graphics.PorterDuff.Mode.SRC_IN));
      } else {
          progressDrawable.clearColorFilter();
          thumbDrawable.clearColorFilter();
      }
  }
}
