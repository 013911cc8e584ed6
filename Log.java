package unnamed;

/**
 * The app's debug logger: one tag for every message.
 */
public final class Log {

	private static final String TAG = "Tablisto";

	private Log() {
	}

	public static void d(String message) {
		android.util.Log.d(TAG, String.valueOf(message));
	}

	public static void e(String message) {
		android.util.Log.e(TAG, String.valueOf(message));
	}

	public static void e(String message, Throwable t) {
		android.util.Log.e(TAG, String.valueOf(message), t);
	}
}
