/*
 * Drives one fingerprint authentication attempt and mirrors its outcome in an icon and a hint
 * text. startListening begins a scan only when hardware exists and fingerprints are enrolled.
 * stopListening cancels the scan and sets a flag so that the resulting error callback is ignored.
 * Help and failure callbacks show an error state, and a shared runnable reverts it to the touch
 * hint after 2 seconds. Success cancels that revert, shows the success state and notifies the
 * listener 1.3 seconds later, while errors ask the listener to reset after 2 seconds.
 */
package unnamed;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Runs fingerprint authentication and reflects its state in an icon and a hint text.
 */
@TargetApi(Build.VERSION_CODES.M)
public final class FingerprintController extends FingerprintManager.AuthenticationCallback {
	private final ImageView iconView;
	private final TextView hintView;
	private final FingerprintManager fingerprintManager;
	private final FingerprintListener listener;
	private CancellationSignal cancellationSignal;
	/**
	 * Set by stopListening before cancelling, because cancelling makes the framework deliver
	 * onAuthenticationError, which must then neither show an error nor trigger a reset.
	 */
	private boolean cancelled;

	public FingerprintController(FingerprintManager fingerprintManager, ImageView iconView, TextView hintView, FingerprintListener listener) {
		this.fingerprintManager = fingerprintManager;
		this.iconView = iconView;
		this.hintView = hintView;
		this.listener = listener;
	}

	public final boolean isAvailable() {
		return this.fingerprintManager.isHardwareDetected() && this.fingerprintManager.hasEnrolledFingerprints();
	}

	public final void startListening(FingerprintManager.CryptoObject cryptoObject) {
		if (isAvailable()) {
			// A fresh signal is needed for each scan because a cancelled CancellationSignal stays
			// cancelled; the flag is cleared so that errors from this scan are shown again.
			cancellationSignal = new CancellationSignal();
			cancelled = false;

			fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0 /* flags */, this, null);

			iconView.setImageResource(R.drawable.ic_fingerprint_round);
		}
	}

	public final void stopListening() {
		if (cancellationSignal != null) {
			cancelled = true;

			cancellationSignal.cancel();
			cancellationSignal = null;
		}
	}

	@Override
	public final void onAuthenticationError(int errMsgId, CharSequence errString) {
		if (!cancelled) {
			showMessage(errString);

			iconView.postDelayed(new Runnable() {
				@Override
				public void run() {
					listener.onReset();
				}
			}, 2000);
		}
	}

	@Override
	public final void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
		showMessage(helpString);
	}

	@Override
	public final void onAuthenticationFailed() {
		showMessage(iconView.getResources().getString(R.string.fingerprint_not_recognized_try_again));
	}

	@Override
	public final void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
		// Drops any pending hint reset from an earlier help or failure message, so it cannot
		// overwrite the success state during the 1.3 second pause.
		hintView.removeCallbacks(resetHintRunnable);
		iconView.setImageResource(R.drawable.ic_fingerprint_success);
		hintView.setTextColor(hintView.getResources()
				.getColor(R.color.fingerprint_success_color, null));
		hintView.setText(hintView.getResources().getString(R.string.fingerprint_recognized));

		// Fingerprint recognized. Show the success state briefly before notifying the listener
		iconView.postDelayed(new Runnable() {
			@Override
			public void run() {
				listener.onAccepted();
			}
		}, 1300);
	}

	private Runnable resetHintRunnable = new Runnable() {
		@Override
		public final void run() {
			hintView.setTextColor(hintView.getResources()
					.getColor(R.color.fingerprint_hint_color, null));
			hintView.setText(hintView.getResources().getString(R.string.fingerprint_touch_sensor));
			iconView.setImageResource(R.drawable.ic_fingerprint_round);
		}
	};

	private void showMessage(CharSequence error) {
		iconView.setImageResource(R.drawable.ic_fingerprint_error);
		hintView.setText(error);
		hintView.setTextColor(hintView.getResources()
				.getColor(R.color.fingerprint_error_color, null));
		// Removing before posting keeps a single pending reset, so each new message restarts the 2
		// second timer instead of an older one reverting the hint early.
		hintView.removeCallbacks(resetHintRunnable);
		hintView.postDelayed(resetHintRunnable, 2000);
	}

	public interface FingerprintListener {
		public void onAccepted();

		public void onReset();
	}
}
