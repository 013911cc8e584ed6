/*
 * Callback for text messages and progress updates carrying a dialog message and two counts.
 */
package unnamed;

public interface ApiResponseListener {
    void onMessage(String msg);

    void onProgress(String dialogMessage, int min, int total);
}
