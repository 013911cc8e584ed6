package unnamed;

/**
 *  Callback interface for requesting and indicating changing page indices
 */
public interface PagingCallback {
	/**
	 * Reports the currently covered index range and the last number.
	 */
	void onRangeUpdated(int firstIndex, int lastIndex, int lastNumber);
	/**
	 * Called when a single index has been chosen.
	 */
	void onIndexSelected(int index);
}
