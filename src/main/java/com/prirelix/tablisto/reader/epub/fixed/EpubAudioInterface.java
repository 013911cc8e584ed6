/*
 * Bridges JavaScript calls from a WebView page to a ReadAloudController. Each void method posts
 * its work to a Handler, so the controller runs on the Handler's looper in the order the calls
 * arrive. The position query is answered directly on the calling thread. With a null controller
 * every call does nothing, and the position reads as 0.
 */
package com.prirelix.tablisto.reader.epub.fixed;

import android.os.Handler;
import android.webkit.JavascriptInterface;

public class EpubAudioInterface {

	final ReadAloudController controller;

	/**
	 * Handler() binds to the looper of the thread that builds this object. JavaScript bridge
	 * methods run on a WebView background thread, so posting moves the controller calls onto that
	 * looper.
	 */
	final Handler handler = new Handler();

	EpubAudioInterface(final ReadAloudController controller) {
		this.controller = controller;
	}

	@JavascriptInterface
	public void playReadAloudAudio(final String src, final double start, final double end) {
		handler.post(new Runnable() {
			public void run() {
				if (controller != null) {
					controller.playReadAloud(src, start, end);
				}
			}
		});
	}

	@JavascriptInterface
	public void pauseReadAloudAudio() {
		handler.post(new Runnable() {
			public void run() {
				if (controller != null) {
					// Pause is routed to setupScrollPoller. In EpubFixedWebView, that method
					// pauses the read-aloud overlay.
					controller.setupScrollPoller();
				}
			}
		});
	}

	@JavascriptInterface
	public double getCurrentReadAloudPosition() {
		// Not posted, because the script needs the value returned synchronously. The controller is
		// therefore called on the bridge thread.
		return controller != null ? controller.getCurrentReadAloudPosition() : (double) 0;
	}

	@JavascriptInterface
	public void resetCurrentAudioPosition() {
		handler.post(new Runnable() {
			public void run() {
				if (controller != null) {
					controller.resetReadAloudPosition();
				}
			}
		});
	}

	@JavascriptInterface
	public void setReadAloudToNextPage(final boolean value) {
		handler.post(new Runnable() {
			public void run() {
				if (controller != null) {
					controller.setReadAloudToNextPage(value);
				}
			}
		});
	}

	@JavascriptInterface
	public void playSoundTrack(final String src) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (controller != null) {
					controller.playSoundTrack(src);
				}
			}
		});
	}

	@JavascriptInterface
	public void pauseSoundTrack() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (controller != null) {
					controller.pauseSoundTrack();
				}
			}
		});
	}

	@JavascriptInterface
	public void onSmilFinishedLoading() {
		handler.post(new Runnable() {
			public void run() {
				if (controller != null) {
					controller.onSmilFinishedLoading();
				}
			}
		});
	}

	public interface ReadAloudController {

		void onSmilFinishedLoading();

		void setReadAloudToNextPage(boolean value);

		double getCurrentReadAloudPosition();

		void resetReadAloudPosition();

		void setupScrollPoller();

		/**
		 * start and end arrive from the script as doubles. EpubFixedWebView treats them as seconds
		 * and stores milliseconds.
		 */
		void playReadAloud(String src, double start, double end);

		void pauseSoundTrack();

		void playSoundTrack(String src);
	}
}
