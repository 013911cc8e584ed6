/*
 * Callback for a host that follows a WebView's URL changes, loading progress and page errors.
 */
package unnamed;

import android.webkit.WebView;

public interface WebPageListener {
  public void onUrlChanged(WebView webView, String url);
  public void onLoadingProgress(int progress);
  public void onPageError(String url);
}
