/*
 * A WebView for one fixed-layout EPUB spread. It turns edge taps into spread changes and double
 * taps into a full zoom-out. It also links the page's SMIL scripts to the read-aloud and
 * sound-track overlays of the hosting ContentActivity. The two-argument constructor registers an
 * EpubAudioInterface, so page scripts call the ReadAloudController methods here. Java drives the
 * scripts in the other direction by loading "javascript:SMIL..." URLs. pageSelected and
 * readAloudOnSelect are kept so that a SMIL load that finishes after selection can replay
 * setPageSelected. isReady turns false once destroy clears the gesture detector, which stops later
 * posted script calls.
 */
package com.prirelix.tablisto.reader.epub.fixed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.prirelix.tablisto.reader.app.ContentActivity;
import com.prirelix.tablisto.reader.epub.EpubWebView;
import com.prirelix.tablisto.reader.epub.fixed.EpubAudioInterface.ReadAloudController;
import com.prirelix.tablisto.reader.overlay.audio.AudioReadAloudView;
import com.prirelix.tablisto.reader.overlay.audio.AudioView;

import java.lang.reflect.Method;

import unnamed.AppPreferences;
import unnamed.R;
import unnamed.DoubleTapDetector;
import unnamed.EpubFixedPagerAdapter;

public class EpubFixedWebView extends EpubWebView implements OnSharedPreferenceChangeListener, ReadAloudController {

	private GestureDetector gestureDetector;

	private EpubFixedPagerAdapter.PageEventListener listener;

	private AudioReadAloudView readAloudView;
	private AudioView audioView;

	private boolean pageSelected = false;
	private boolean readAloudOnSelect = false;

	/**
	 * Single taps go to handleTap. Its result tells the detector whether the tap was consumed.
	 */
	private GestureDetector.SimpleOnGestureListener tapListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return handleTap(e);
		}
	};

	DoubleTapDetector zoomOutListener = new DoubleTapDetector() {

		@Override
		public final void onDoubleTap() {
			zoomOutFully();
		}
	};

	/**
	 * Zooms all the way out. WebView.zoomOut returns false once it can zoom out no further; each
	 * step is posted, so the scale can update in between.
	 */
	public final void zoomOutFully() {
		post(new Runnable() {
			@Override
			public void run() {
				if (zoomOut()) {
					post(this);
				}
			}
		});
	}

	public EpubFixedWebView(Context context) {
		super(context);
		// This constructor leaves the listener, the overlays and the JavaScript interface unset.
		// Edge taps therefore turn no spreads, and page scripts cannot call back.
		gestureDetector = new GestureDetector(context, tapListener);
	}

	public EpubFixedWebView(Context context, EpubFixedPagerAdapter.PageEventListener listener) {
		super(context);
		gestureDetector = new GestureDetector(context, tapListener);
		this.listener = listener;

		// Page scripts must use this exact name to reach the EpubAudioInterface.
		addJavascriptInterface(new EpubAudioInterface(this), "YMEpubAudioInterface");

		// The overlays are looked up in the activity's layout, not inside this view, so the
		// context must be a ContentActivity or the cast fails.
		readAloudView = (AudioReadAloudView) ((ContentActivity) getContext())
				.findViewById(R.id.reader_overlay_read_aloud);
		audioView = (AudioView) ((ContentActivity) getContext()).findViewById(R.id.reader_overlay_audio);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// When the double-tap detector handles the event, the single-tap detector is skipped, so a
		// double tap neither turns a spread nor toggles the toolbar. The WebView still receives
		// every event.
		if (zoomOutListener.onTouchEvent(event)) {
			return super.onTouchEvent(event);
		}

		gestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	@Override
	public void destroy() {
		// Release listeners and page content before the WebView is destroyed.
		listener = null;
		zoomOutListener = null;
		// Nulling gestureDetector makes isReady false. Runnables posted earlier then skip their
		// javascript: loads.
		gestureDetector = null;
		tapListener = null;

		loadUrl("about:blank");
		stopLoading();
		removeAllViews();
		clearCache(true);
		// Calls WebView.onPause through reflection. Any exception is swallowed, so destroy still
		// reaches super.destroy.
		invokeWebViewOnPause();
		super.destroy();

	}

	@Override
	public void loadUrl(String url) {
		super.loadUrl(url);
	}

	private void invokeWebViewOnPause() {
		try {
			Method onPause = Class.forName("android.webkit.WebView").getMethod("onPause");
			onPause.invoke(this);
		} catch (Exception e) {
			// ignored
		}
	}

	/**
	 * With tap support on, taps near either edge turn spreads. For example, with a margin of 60 px
	 * on a 1080 px view, x < 60 goes back and x > 1020 goes forward. Edge taps are consumed even
	 * without a listener. Any other tap toggles the toolbar; if that does not consume it, the
	 * read-aloud overlay is hidden and false is returned.
	 */
	public final boolean handleTap(MotionEvent e) {
		if (new AppPreferences(getContext()).isTapSupportEnabled()) {
			if (e.getX() < getContext().getResources()
					.getDimensionPixelSize(R.dimen.single_tap_margin_epub)) {

				if (listener != null) {
					getResources().getBoolean(R.bool.option_smooth_scroll_enabled);
					listener.onPreviousSpread();
				}
				return true;
			}
			else if (e.getX() > getWidth()
					- getContext().getResources().getDimensionPixelSize(R.dimen.single_tap_margin_epub)) {

				if (listener != null) {
					getResources().getBoolean(R.bool.option_smooth_scroll_enabled);
					listener.onNextSpread();
				}
				return true;
			}
		}

		ContentActivity activity = (ContentActivity) getContext();
		// If the tap shows the toolbar, the tap is consumed.
		boolean loginIfRequired = activity != null && activity.toggleToolbar();
		if (loginIfRequired) {
			return true;
		}

		if (readAloudView != null) {
			readAloudView.setVisibility(GONE);
		}

		return false;
	}

	@Override
	public final void onSmilFinishedLoading() {
		// When selection came before the SMIL data was ready, this replays it with the stored flag
		// so the script receives it now.
		if (pageSelected) {
			setPageSelected(readAloudOnSelect);
		}
	}

	@Override
	public final void onScrollStopped() {
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if ("epub_readaloud_autoscroll".equals(key)) {
			updateAutoPlay();
		}
	}

	private void updateAutoPlay() {
		// Posted so the script call runs later on the UI thread, and only if the view is not
		// destroyed. The boolean becomes text, e.g. javascript:SMILsetAutoPlay(true).
		post(new Runnable() {

			@Override
			public void run() {
				if (isReady()) {
					loadUrl("javascript:SMILsetAutoPlay("
							+ new AppPreferences(EpubFixedWebView.this.getContext()).isReadAloudAutoScroll() + ")");
				}
			}
		});
	}

	@Override
	public void setReadAloudToNextPage(boolean b) {
		if (readAloudView != null) {
			readAloudView.setContinueReadingOnLoad(b);
		}
		// Only true refreshes the activity layout. False just clears the continue flag on the
		// overlay.
		if (b) {
			((ContentActivity) getContext()).refreshEpubLayout();
		}
	}

	@Override
	public double getCurrentReadAloudPosition() {
		// The overlay holds milliseconds, so for example 2500 becomes 2.5 seconds. With no
		// overlay, the result is 0.
		return readAloudView != null ? ((double) readAloudView.getProgress() / 1000d) : 0;
	}

	@Override
	public final void resetReadAloudPosition() {
		// A progress of -1 is left as is; any other value is reset to 0. The same rule applies to
		// the sound-track overlay below.
		if (readAloudView != null && readAloudView.getProgress() != -1) {
			readAloudView.setProgress(0);
		}

		if (audioView != null && audioView.getProgress() != -1) {
			audioView.setProgress(0);
		}
	}

	@Override
	public final void setupScrollPoller() {
		if (readAloudView != null) {
			readAloudView.pause();
		}
	}

	@Override
	public final void pauseSoundTrack() {
		if (audioView != null) {
			audioView.pause();
		}
	}

	@Override
	public final void playReadAloud(String src, double start, double end) {
		updateAutoPlay();
		String playable_src = getResources().getString(R.string.content_provider_auth) + src;

		boolean audioWasHidden = false;
		if (readAloudView != null && readAloudView.getVisibility() != VISIBLE) {
			audioWasHidden = true;
		}

		((ContentActivity) getContext()).setReaderHighlight(playable_src);

		if (audioWasHidden) {
			readAloudView.setVisibility(GONE);
		}
		if (readAloudView != null) {
			readAloudView.setProgress((int) (start * 1000d));
			readAloudView.setMaxProgress((int) (end * 1000D));
		}
	}

	@Override
	public final void playSoundTrack(String src) {
		// A ready overlay simply resumes. Otherwise the prefixed source goes to the activity
		// through setReaderText, and the overlay is hidden.
		if (audioView != null && audioView.isReady()) {
			audioView.play();
		}
		else {
			String playable_src = getResources().getString(R.string.content_provider_auth) + src;
			((ContentActivity) getContext()).setReaderText(playable_src);
			if (audioView != null) {
				audioView.setVisibility(GONE);
			}
		}
	}

	public final void toggleReadAloud() {
		post(new Runnable() {

			@Override
			public void run() {
				if (isReady()) {
					loadUrl("javascript:SMILtoggleResumePauseStart()");
				}
			}
		});
	}

	public final void onAudioPlaybackEnded() {
		post(new Runnable() {

			@Override
			public void run() {
				if (isReady()) {
					loadUrl("javascript:SMILonAudioPlaybackEnded()");
				}
			}
		});
	}

	/**
	 * Records the selection for onSmilFinishedLoading. With read-aloud, the script is told whether
	 * to keep reading, using the overlay's continue flag. Without it, the overlay is hidden, its
	 * play button is reset and the continue flag is cleared.
	 */
	public final void setPageSelected(boolean readAloudOnSelect) {
		pageSelected = true;
		this.readAloudOnSelect = readAloudOnSelect;
		if (readAloudOnSelect) {
			post(new Runnable() {

				@Override
				public void run() {
					if (isReady()) {
						loadUrl("javascript:SMILonPageSelected("
								+ (readAloudView != null && readAloudView.getContinueReadingOnLoad()) + ")");
					}
				}
			});
		}
		else {
			hideReadAloud();
			setReadAloudToNextPage(false);
		}
	}

	public final void setPageUnselected() {
		pageSelected = false;
		// Uses the flag from the last selection, so the script is notified only if that selection
		// enabled read-aloud.
		if (readAloudOnSelect) {
			post(new Runnable() {

				@Override
				public void run() {
					if (isReady()) {
						loadUrl("javascript:SMILonPageUnSelected()");
					}
				}
			});
		}
	}

	private void hideReadAloud() {
		if (readAloudView != null) {
			readAloudView.setVisibility(GONE);
			readAloudView.setPlayButtonValue(false);
		}
	}

	/**
	 * True from construction until destroy nulls gestureDetector.
	 */
	public final boolean isReady() {
		return gestureDetector != null;
	}
}
