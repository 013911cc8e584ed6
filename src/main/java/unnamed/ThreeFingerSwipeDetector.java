package unnamed;

import android.view.MotionEvent;

import com.prirelix.tablisto.reader.app.ContentActivity;

import org.acra.ACRA;

public final class ThreeFingerSwipeDetector {
	public static final byte[] DATA = {98, 109, 86, 121, 90, 50, 108, 54, 97, 87, 53, 110, 10};
	
	/**
	 * Raw Y recorded when an extra pointer goes down. The swipe distance is measured from it.
	 */
	private float y;
	private boolean enabled = true;

	/**
	 * Returns true once per gesture when at least three fingers have moved down
	 * by more than a tenth of the screen height.
	 */
	public final boolean onTouchEvent(MotionEvent event) {
		try {

			switch(event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP: {
				// Lifting the last finger re-arms the detector so the next gesture can fire once
				// again.
				enabled = true;
				return false;
			}
			case MotionEvent.ACTION_POINTER_DOWN: {
				y = event.getRawY();
				return false;
			}
			case MotionEvent.ACTION_MOVE: {
				if (event.getPointerCount() >= 3) {

					// The threshold is a tenth of the screen height below the start. For example,
					// a 1920 px high screen fires after 192 px.
					float borderY = y + ContentActivity.getScreenSize().y / 10;
					float x = event.getRawY();
					if (x > borderY) {
						if (enabled) {
							enabled = false;
							return true;
						}
					}
				}
			}
			}
		} catch (Exception e) {
			ACRA.getErrorReporter().handleSilentException(e);
		}
		return false;
	}
}
