package unnamed;

/**
 * Callback for progress events, carrying a text, a percentage and extra data.
 */
public interface Listener {
	/**
	 * Generic event callback.
	 */
	void onEvent(String text, int percent, String data);
}
