/*
 * Handles link clicks in an in-app browser WebView, on top of the sync-URL handling of its
 * superclass. Any URL the superclass does not claim is checked against a configured scheme.
 * Five-segment app URLs are split into fields and passed to the listener. YouTube and Vimeo links
 * are handed to another app through an ACTION_VIEW intent. The page-done, error-message and
 * open-intent hooks do nothing, and finishing only acts on a BrowserActivity.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prirelix.tablisto.classes.web.BrowserActivity;

import java.util.Locale;

public class BrowserWebClient extends SyncWebViewClient {
  public interface OnAppUrlListener {
    void onAppUrl(String path, String param1, String param2, char param3, String param4, String param5);
  }

  private final String acceptedScheme;

  /**
   * May stay null; in that case app URLs are not consumed and fall through to return false.
   */
  public OnAppUrlListener listener = null;

  public BrowserWebClient(){
    acceptedScheme =  AppConfig.configProperties.getProperty("accepted_url_scheme") + "://";
  }

  /**
   * Replaces the superclass version, so onPageDone and onErrorMessage are not reached from here.
   * Only host-lookup and file-not-found errors give feedback (a short snackbar); all other errors
   * are ignored.
   */
  @Override
  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    if (errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_FILE_NOT_FOUND) {
      Context context = view.getContext();
      if (context != null) {
        ManualLauncher.showSnackbarShort(view, R.string.message_no_internet_short);
      }
    }
  }

  @Override
  protected final void onPageDone() {

  }

  @Override
  protected final void onErrorMessage(String description) {

  }

  /**
   * Any other context is left open, so superclass commands such as logout or authenticate do not
   * close it.
   */
  @Override protected final void finishWithResult(Context c, int resultCode) {
    if (c instanceof BrowserActivity) {
      ((BrowserActivity) c).setResult(resultCode);
      ((BrowserActivity) c).finish();
    }
  }

  @Override protected final void onOpenIntent(Intent intent) {

  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {

    // The superclass gets the first chance; when it has handled the URL, the else branch returns
    // true.
    if (!super.shouldOverrideUrlLoading(view, url)) {
      if (url.startsWith(acceptedScheme)) {
        String[] pieces = url.split(acceptedScheme);
        String[] params = pieces[1].split("/");
        if (params.length == 5) {
          String storeType = params[0];
          String storeId = params[1];
          // A folder segment of "0" means no folder and is passed on as null.
          String folder = "0".equals(params[2]) ? null : params[2];
          char itemType = 0;
          String browserItemId = null;
          // For www, wb and db the item type is fixed ('o' for db, 'w' otherwise) and segment 3 is
          // the whole id. Any other store type splits segment 3 into a type and an id, so "x42"
          // gives 'x' and "42".
          if ("www".equals(storeType) || "wb".equals(storeType) || "db".equals(storeType)) {
            itemType = "db".equals(storeType) ? 'o' : 'w';
            browserItemId = params[3];
          }
          else {
            itemType = params[3].charAt(0);
            browserItemId = params[3].substring(1);
          }

          String storeItemId = params[4];
          if (listener != null) {
            listener.onAppUrl(storeType, storeId, folder, itemType, browserItemId, storeItemId);
            return true;
          }
        }
      }

      // Support video
      else if (url.toLowerCase(Locale.GERMAN).contains("youtube.com") || url.toLowerCase(Locale.GERMAN).contains("vimeo.com")) {

        if (!url.contains("http://") && !url.contains("https://")) {
          url = "http://" + url;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        view.getContext().startActivity(intent);
        return true;
      }
    }
    else {
      return true;
    }

    // Lets the WebView load the URL itself; this also covers app URLs with a segment count other
    // than five.
    return false;
  }
}
