/*
 * Detects a double tap made with two fingers. Each tap must lift one of exactly two fingers and
 * then the last one, and onDoubleTap fires on the second such release if it comes within the
 * timeout of the first tap's down time. Subclasses implement onDoubleTap and pass every touch
 * event to onTouchEvent.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

public abstract class DoubleTapDetector {
    private static final int doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout() + 100;
    private long lastTapTime;
    private boolean firstTapReleased;
    public byte tapCount;

    public DoubleTapDetector() {
        this.lastTapTime = 0L;
        this.firstTapReleased = false;
        this.tapCount = 0;
    }

    private void reset(long time) {
        lastTapTime = time;
        firstTapReleased = false;
        tapCount = 0;
    }

    public final boolean onTouchEvent(MotionEvent event) {
        long eventTime;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                eventTime = event.getEventTime();
                // A down after the timeout, or after a cancel or a finished double tap has zeroed
                // lastTapTime, starts a new sequence.
                if (lastTapTime == 0 || eventTime - lastTapTime > doubleTapTimeout) {
                    reset(event.getDownTime());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!firstTapReleased) {
                    firstTapReleased = true;
                } else if ((tapCount == 2) && (event.getEventTime() - lastTapTime < doubleTapTimeout)) {
                    this.onDoubleTap();
                    lastTapTime = 0;
                    return true;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The count includes the leaving pointer, so 2 means one finger remains; lifting a
                // finger while three or more are down zeroes lastTapTime and the next down starts
                // over.
                if (event.getPointerCount() == 2) {
                    tapCount++;
                } else {
                    this.lastTapTime = 0;
                }
                break;
        }
        return false;
    }

    public abstract void onDoubleTap();

}
