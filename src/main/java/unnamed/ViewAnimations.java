/*
 * Static view helpers. They build and run slide and fade animations, compute a view's top offset
 * inside an ancestor, start or stop frame animations, and dim the system bars. They also hit-test
 * a point against a translated view and make substrings of a TextView into clickable links with no
 * underline.
 */
package unnamed;

import android.support.v4.view.ViewCompat;
import android.support.v4.content.ContextCompat;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public final class ViewAnimations
{
  /**
   * Interface named OnLinkClickListener to handle the linkification event.
   *
   */
  public static interface OnLinkClickListener {
    public void onLinkClicked(String text);
  }

  /**
   * ABSOLUTE values are pixel offsets from the view's laid-out position. The animation lasts 500
   * ms, eases in and out, and keeps the end position once it finishes.
   */
  public static TranslateAnimation createSlideAnimation(Point start, Point end){
    TranslateAnimation anim = new TranslateAnimation(
        Animation.ABSOLUTE, start.x, Animation.ABSOLUTE, end.x, Animation.ABSOLUTE, start.y, Animation.ABSOLUTE, end.y);
    anim.setDuration(500);

    anim.setFillEnabled(true);
    anim.setFillBefore(true);
    anim.setFillAfter(true);
    anim.setInterpolator(new AccelerateDecelerateInterpolator());

    return anim;
  }

  /**
   * The slide takes 0–500 ms, and the fade from 1 to 0.7 alpha starts at 500 ms and lasts 250 ms,
   * so the whole set runs 750 ms. Both end states are kept.
   */
  public static void animateFadeSlide(final View view, Point from, Point to) {

    AlphaAnimation alphaAnim = new AlphaAnimation(1f, 0.7f);
    alphaAnim.setDuration(250);
    alphaAnim.setStartOffset(500);
    alphaAnim.setFillEnabled(true);
    alphaAnim.setFillAfter(true);

    TranslateAnimation anim = createSlideAnimation(from, to);

    AnimationSet animationSet = new AnimationSet(true);
    animationSet.addAnimation(alphaAnim);
    animationSet.addAnimation(anim);
    animationSet.setFillEnabled(true);
    animationSet.setFillAfter(true);
    
    // The hardware layer is only enabled when supportsJellyBean is true, but the end listener
    // always resets the layer type to NONE.
    if (AppConfig.supportsJellyBean()){
      view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }
    
    animationSet.setAnimationListener(new Animation.AnimationListener(){
      @Override
      public void onAnimationEnd(Animation animation) {
        view.setLayerType(View.LAYER_TYPE_NONE, null);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }

      @Override
      public void onAnimationStart(Animation animation) {
      }
    });

    // Cancels any running animation so the new set starts from a clean state.
    view.clearAnimation();
    view.startAnimation(animationSet);
  }
  
  /**
   * Adds up getTop along the parent chain until it reaches other; a view at top 10 inside a parent
   * at top 30 inside other gives 40. other must be an ancestor of v, since the walk has no other
   * stopping point.
   */
  public static int getTopRelativeTo(View v, View other){
    int top;
    if (v.getParent() == other){      
      top = v.getTop();
    }
    else {
      top = v.getTop() + getTopRelativeTo((View) v.getParent(), other);
    }
    
    return top;
  }
  
  /**
   * Only acts on an ImageView whose drawable is an AnimationDrawable or null; other views are
   * ignored. start or stop is posted to the view's queue, so it runs on the UI thread after the
   * current work.
   */
  public static void setFrameAnimationRunning(View view, final boolean isRunning){    
    if (view != null){
      if (view instanceof ImageView){        
        ImageView imgView = (ImageView) view;
        final AnimationDrawable drawable = (AnimationDrawable) imgView.getDrawable();        
        if (drawable != null){
          view.post(new Runnable(){
            @Override
            public void run() {              
              if (isRunning){
                drawable.start();
              }
              else {
                drawable.stop();
              }              
            }            
          });
        }
      }
    }
  }
  
  @SuppressLint("InlinedApi")    
  public static void setLowProfileUi(Activity activity){
    // Dim the system bars
    View decorView = activity.getWindow().getDecorView();
    if (decorView != null)
    {
      // This replaces all other system UI visibility flags currently set on the decor view.
      decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }
  }

  /**
   * Checks whether the point, given in the coordinates of the view's parent,
   * lies inside the view's bounds shifted by the view's offsets.
   */
  public static boolean isPointInView(View view, int x, int y) {
    // Adding 0.5 before the int cast rounds positive translations to the nearest pixel, so 2.6
    // becomes 3. Both edges are inclusive, so a point on the right or bottom edge counts as
    // inside.
    int scrollX = (int) (ViewCompat.getTranslationX(view) + 0.5f);
    int scrollY = (int)(ViewCompat.getTranslationY(view) + 0.5f);
    if (x >= view.getLeft() + scrollX && x <= view.getRight() + scrollX
        && y >= view.getTop() + scrollY && y <= view.getBottom() + scrollY) {
      return true;
    }
    return false;
  }

  /**
   * Each search text marks only its first occurrence, and the listener receives that search text.
   * Every search text must occur in text, because indexOf returns -1 otherwise and the span range
   * would be invalid.
   */
  public static void linkifyTexts(TextView textView, String text, List<String> searchTexts, final OnLinkClickListener listener) {
    SpannableString ss = new SpannableString(text);
    for (final String searchText : searchTexts) {
      ClickableSpan clickableSpan = new ClickableSpan() {
        @Override
        public void onClick(View textView) {
          listener.onLinkClicked(searchText);
        }

        @Override
        public void updateDrawState(TextPaint ds) {// override updateDrawState
          super.updateDrawState(ds);
          ds.setUnderlineText(false); // set to false to remove underline
        }
      };

      int startIndex = text.indexOf(searchText);
      ss.setSpan(clickableSpan, startIndex, startIndex + searchText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    textView.setText(ss);
    // ClickableSpans receive taps only with LinkMovementMethod set; the highlight colour is used
    // as the background of a pressed link.
    textView.setMovementMethod(LinkMovementMethod.getInstance());
    textView.setHighlightColor(ContextCompat.getColor(textView.getContext(), R.color.TextLinkDefault));
  }
}
