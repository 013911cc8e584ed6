/*
 * Shows a resizable, draggable rectangle over a host container and renders the part of the host's
 * clip view under it into a bitmap. The position is kept as a center point in x and y plus a width
 * and height. Touch handling changes those fields, and the setX/setY, onMeasure and layout
 * overrides turn them into the view's bounds. One onTouch listener is installed on both this view
 * and the host, and it chooses between dragging and edge resizing from the touched view and the
 * dragging and resizing flags. getClippingBitmap draws the clip view, scaled down if it is larger
 * than three screens, and crops it to this view's rectangle.
 */
package com.prirelix.tablisto.reader.overlay.notes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.prirelix.tablisto.classes.model.Note;

import unnamed.R;
import unnamed.ClipHost;
import android.support.v4.content.ContextCompat;

public class ClippingNoteView extends View implements View.OnTouchListener {
  private final ClipHost clipHost;
  private boolean dragging = false;
  private boolean resizing = false;
  /**
   * When set, movingHorizontally stops width changes and movingVertically stops height changes
   * during a resize gesture; both are cleared on ACTION_UP or when a pointer leaves the touched
   * view.
   */
  private boolean movingVertically = false;
  private boolean movingHorizontally = false;

  //Current center position of the clipping.
  private float x;
  private float y;

  //Current distance between the topleft and topright.
  private float width;

  //Current distance between the topleft and bottomleft.
  private float height;

  /**
   * Offset from the raw touch point to the center, captured on ACTION_DOWN so the point under the
   * finger stays the same while the clipping is dragged.
   */
  private float dX;
  private float dY;

  /**
   * Listener for manifesting the clipping creation or cancelling.
   */
  public interface ClipListener {
    /**
     * Clipping created.
     */
    public void onNoteClipped(Note n, String url);

    /**
     * User canceled the clipping creation.
     */
    public void onDismissed();
  }

  /**
   * Constructor.
   * Initializes the clipping with some reasonable settings.
   *
   * @param c The context.
   * @param fP  The first touch coordinates.
   */
  public ClippingNoteView(Context c, Point fP, ClipHost clipHost) {
    super(c);
    this.clipHost = clipHost;

    // The first touch becomes the clipping's center, before it is clamped below.
    this.x = fP.x;
    this.y = fP.y;

    setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
    setBackgroundResource(R.drawable.clipping_background);
    setId(R.id.clippingNote);

    setMinimumHeight(40);
    setMinimumWidth(40);

    // Starts as a 160 dp square, for example 320 px at density 2.0.
    width = dpToPx(160);
    height = dpToPx(160);

    //Constrains
    View cv = clipHost.getContainerView();
    // Clamps the center so the whole square lies inside the container; the lower bounds also add
    // the container's own offset in its parent.
    float minX = (cv.getX() + (width / 2));
    float maxX = (cv.getWidth() - (width / 2));

    float minY = (cv.getY() + (height / 2));
    float maxY = (cv.getHeight() - (height / 2));

    if (x < minX) x = minX;
    if (x > maxX) x = maxX;
    if (y < minY) y = minY;
    if (y > maxY) y = maxY;

    // The same listener serves both this view and the host, and onTouch tells them apart by the
    // view id.
    this.setOnTouchListener(this);
    clipHost.setOnTouchListener(this);
  }

  /**
   * Detaches the listener and removes itself from the VIEW.
   */
  public final void detach() {
    // Unregisters from the host before removal, so host touches no longer reach this listener.
    clipHost.setOnTouchListener(null);
    clipHost.removeView(this);
  }

  /**
   * Translates DP to resolution specific PX.
   * @param dp Density independent pixels.
   * @return The pixels for the current display density.
   */
  private int dpToPx(int dp) {
    // Truncates toward zero, so 160 dp at density 1.5 gives 240 px and 41 dp at 1.5 gives 61 px.
    float density = getResources().getDisplayMetrics().density;
    return (int) ((float) dp * density);
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    boolean handled = false;
    // Drags start only on this view (id clippingNote) and continue from any view once dragging is
    // set. Once a resize has started, or when the touch comes from another view with no drag under
    // way, the event goes to handleResize.
    if (!resizing && (v.getId()==R.id.clippingNote || dragging)) {
      if (!dragging) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        // Touches within 40 px of this view's edges are not taken as a drag and return unconsumed;
        // with a width of 320, a touch at x 300 is rejected.
        if (x < 40 || x > width - 40 || y < 40 || y > height - 40) {
          return false;
        }
      }
      handled = handleDrag(event);
    } else {
      handled = handleResize(v,event);
    }
    return handled;
  }

  /**
   * Handles dragging.
   * @param e The touch information.
   * @return true
   */
  private boolean handleDrag(MotionEvent e) {
    // Raw screen coordinates keep the offset stable while the view itself moves under the finger.
    final float X = e.getRawX();
    final float Y = e.getRawY();

    View cv = clipHost.getContainerView();

    // The center may move only strictly between half the size and the container size minus half; a
    // move past either bound leaves that axis where it was instead of clamping it.
    final float minX = (width / 2);
    final float maxX = (cv.getWidth() - (width / 2));

    final float minY = (height / 2);
    final float maxY = (cv.getHeight() - (height / 2));

    switch (e.getAction()) {
      case MotionEvent.ACTION_DOWN:
        dragging = true;
        // For example, with the center at 400 and the raw touch at 420, dX is -20, so a later move
        // to 500 puts the center at 480.
        dX = x - X;
        dY = y - Y;
        break;
      case MotionEvent.ACTION_UP:
        dragging = false;
        // Falls through to apply the final position.
      case MotionEvent.ACTION_MOVE:
        float movedX = X + dX;
        if (movedX > minX && movedX < maxX) {
          setX(movedX);
        }
        float movedY = dY + Y;
        if (movedY > minY && movedY < maxY) {
          setY(movedY);
        }
        break;
      default:
        break;
    }
    return true;
  }

  /**
   * Handles resizing.
   * @param v The view to be resized.
   * @param e The touch information.
   * @return true
   */
  private boolean handleResize(View v, MotionEvent e) {
    // Each pointer is tested in turn, and the first one outside the touched view's bounds ends the
    // resize and stops the loop.
    for (int i = 0; i < e.getPointerCount(); i++) {
      float iX = e.getX(i);
      float iY = e.getY(i);

      float vW = v.getWidth();
      float vH = v.getHeight();

      //Limit to view bounds.
      if (iX < 0 || iX > vW || iY < 0 || iY > vH) {
        resizing = false;
        movingHorizontally = false;
        movingVertically = false;
        break;
      }

      // The edges come from the rectangle before this event, so all eight checks below compare
      // against the same rectangle.
      float leftMostVB = (x - (width / 2));
      float rightMostVB = (x + (width / 2));
      float bottomMostVB = (y + (height / 2));
      float topMostVB = (y - (height / 2));

      // A touch within a quarter of the size from the center counts as grabbing the middle of an
      // edge.
      float trigXL = (width / 4);
      float trigYL = (height / 4);

      switch (e.getAction()) {
        case MotionEvent.ACTION_DOWN:
          resizing = true;
          // Grabbing near the horizontal middle freezes width, so only height follows; otherwise
          // grabbing near the vertical middle freezes height. DOWN then falls through to apply the
          // first move.
          if(iX > (x - trigXL) && iX < (x + trigXL)) movingHorizontally = true;
          if(!movingHorizontally && iY > (y - trigYL) && iY < (y + trigYL)) movingVertically = true;
        case MotionEvent.ACTION_MOVE:
          if (resizing) {
            // Each branch moves one edge to the touch and keeps the opposite edge fixed by
            // shifting the center half the distance. With x 200, width 100 and a touch at 130, d
            // is 20, so width becomes 120 and x becomes 190, and the right edge stays at 250.
            if (!movingHorizontally && iX < leftMostVB) {
              float d = Math.abs(leftMostVB - iX);
              width += d;
              x -= d / 2;
            }
            // A touch inside the left half pulls the left edge inward in the same way.
            if (!movingHorizontally && iX > leftMostVB && iX < rightMostVB && iX < x) {
              float d = Math.abs(leftMostVB - iX);
              width -= d;
              x += d / 2;
            }
            if (!movingHorizontally && iX > rightMostVB) {
              float d = Math.abs(rightMostVB - iX);
              width += d;
              x += d / 2;
            }
            if (!movingHorizontally && iX < rightMostVB && iX > leftMostVB && iX > x) {
              float d = Math.abs(rightMostVB - iX);
              width -= d;
              x -= d / 2;
            }
            // The vertical edges follow the same four cases as the horizontal ones.
            if (!movingVertically && iY < topMostVB) {
              float d = Math.abs(topMostVB - iY);
              height += d;
              y -= d / 2;
            }
            if (!movingVertically && iY > topMostVB && iY < bottomMostVB && iY < y) {
              float d = Math.abs(topMostVB - iY);
              height -= d;
              y += d / 2;
            }
            if (!movingVertically && iY > bottomMostVB) {
              float d = Math.abs(bottomMostVB - iY);
              height += d;
              y += d / 2;
            }
            if (!movingVertically && iY > topMostVB && iY < bottomMostVB && iY > y) {
              float d = Math.abs(bottomMostVB - iY);
              height -= d;
              y -= d / 2;
            }
            // Triggers onMeasure, which applies the 40 dp minimum, and layout, which recenters the
            // view on x and y.
            requestLayout();
          }
          break;
        case MotionEvent.ACTION_UP:
          resizing = false;
          movingHorizontally = false;
          movingVertically = false;
          break;
      }
    }
    return true;
  }

  @Override
  public void setX(float x) {
    // Stores the center and passes the top-left corner to the framework.
    this.x = x;
    super.setX(x - (getMeasuredWidth() / 2));
  }

  @Override
  public void setY(float y) {
    this.y = y;
    super.setY(y - (getMeasuredHeight() / 2));
  }

  @Override
  public void onMeasure(int widthSpec, int heightSpec) {
    // The clamp writes back to the fields, so later resizes start from the clamped size.
    if (width < dpToPx(40)) width = dpToPx(40);
    if (height < dpToPx(40)) height = dpToPx(40);

    // The parent's specs are ignored, and the size comes only from the fields.
    setMeasuredDimension((int) width, (int) height);
  }

  @Override
  public void layout(int l, int t, int r, int b) {
    int middleXL = (getMeasuredWidth() / 2);
    int middleYL = (getMeasuredHeight() / 2);

    // The incoming bounds are replaced by a box centered on x and y.
    l = ((int) x) - middleXL;
    t = ((int) y) - middleYL;
    r = ((int) x) + middleXL;
    b = ((int) y) + middleYL;

    // Translations left by setX and setY are cleared because the new bounds already hold that
    // position.
    super.setTranslationX(0);
    super.setTranslationY(0);

    super.layout(l, t, r, b);
  }

  /**
   * Creates a bitmap from the current clipping.
   * @return The clipped bitmap, or null if there is no view to clip.
   */
  public Bitmap getClippingBitmap() {

    //Reset background
    setBackgroundResource(android.R.color.transparent);

    // The frame drawable from the constructor has just been swapped for transparent and is not
    // restored here; when there is no view to clip, null is returned after that swap.
    Bitmap out = null;
    View clipV = clipHost.getViewToClip();
    if(clipV == null) return null;

    Point maxSizePx = new Point();
    WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    // The output is capped at three times the display size on each axis.
    wm.getDefaultDisplay().getSize(maxSizePx);

    float maxW = maxSizePx.x * 3.0f;
    float maxH = maxSizePx.y * 3.0f;

    float actualW = clipV.getMeasuredWidth();
    float actualH = clipV.getMeasuredHeight();

    float hwRatio = actualH / actualW;

    float outW = actualW;
    float outH = actualH;

    float scale = 1.0f;

    // The test checks whether the height still fits once the width is at the cap, and scaling is
    // uniform so the aspect is kept. For
    // example, 4000x2000 against that cap gives scale 0.81 and an output of 3240x1620.
    if (actualW > maxW || actualH > maxH) {
      if ((hwRatio * maxW) <= maxH) {
        scale = (maxW / actualW);
        outW = maxW;
        outH = actualH * scale;
      } else {
        scale = (maxH / actualH);
        outH = maxH;
        outW = actualW * scale;
      }
    }
    // The whole clip view is rendered at the chosen scale before the clipping's area is cut out.
    out = Bitmap.createBitmap((int) outW, (int) outH, Bitmap.Config.ARGB_8888);
    Canvas cvs = new Canvas(out);
    cvs.scale(scale, scale);
    clipV.draw(cvs);

    // The crop origin is this view's position plus the clip view's padding, scaled into bitmap
    // space.
    float nX = (getX() + clipV.getPaddingLeft()) * scale;
    float nY = (getY() + clipV.getPaddingTop()) * scale;

    float cropW = getMeasuredWidth() * scale;
    float cropH = getMeasuredHeight() * scale;

    // The crop is trimmed to end at the bitmap's edge; at scale 1, with nX 100 and a 480 px
    // clipping on a 500 px bitmap, cropW becomes 400.
    if (cropW+nX > out.getWidth()) {
      cropW = out.getWidth() - nX;
    }
    if (cropH+nY > out.getHeight()) {
      cropH = out.getHeight() - nY;
    }

    // A negative origin moves to 0 and a size of zero or less becomes 1 px, since createBitmap
    // needs a positive size.
    out = Bitmap.createBitmap(out, (int) (nX < 0 ? 0 : nX),
                                   (int) (nY < 0 ? 0 : nY),
                                   (int) (cropW <= 0 ? 1: cropW),
                                   (int) (cropH <= 0 ? 1: cropH));

    return out;
  }
}
