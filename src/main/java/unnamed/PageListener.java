/*
 * Callback for page changes, with an annotation flag, and for progress updates.
 */
package unnamed;

public interface PageListener {
	public void onPageChanged(int page, boolean annotation);
	public void onProgressChanged(int page);
}
