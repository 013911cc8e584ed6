/*
 * Base WebViewClient that turns custom-scheme URLs from a page into app actions. These include
 * sync broadcasts, logout, authentication, JavaScript replies about document orders, and closing
 * the host with a result. The same handler runs on navigation and on every resource load, so a
 * command can be triggered from either path. Subclasses supply the hooks for page-done, error
 * messages, finishing with a result, and opening extsafari links as view intents.
 */
package unnamed;

import android.support.v4.content.LocalBroadcastManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.model.Document;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.model.user.User;

import java.util.List;
import java.util.Locale;

public abstract class SyncWebViewClient extends WebViewClient {

  protected abstract void onPageDone();

  protected abstract void onErrorMessage(String description);

  protected abstract void finishWithResult(Context context, int result);

  protected abstract void onOpenIntent(Intent intent);

  @Override
  public void onPageFinished(WebView view, final String url) {
    onPageDone();
  }

  @Override
  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    onPageDone();
    onErrorMessage(description);
  }

  private boolean handleSyncUrl(WebView view, String url) {
    // Extract base url scheme
    String scheme = null;
    // Picks whichever accepted scheme prefixes the URL, with "://" appended. If none matches,
    // scheme stays null and the URL is left to normal handling.
    for (String acceptedUrlScheme : AppConfig.getAcceptedUrlSchemes(view.getContext())) {
      scheme = url.startsWith(acceptedUrlScheme + "://") ? acceptedUrlScheme +"://" : scheme;
    }

    if (scheme == null) {
      return false;
    }

    // This prefix also matches synchronize_and_close and synchronize_close, so those run the sync
    // first and then finish with RESULT_OK. A plain synchronize reaches the final return true
    // without closing.
    if ( url.startsWith(scheme + "synchronize")) {
      synchronizeStore(view.getContext());
      if ( url.startsWith(scheme + "synchronize_and_close") ||
           url.startsWith(scheme + "synchronize_close")) {
        finishWithResult(view.getContext(), Activity.RESULT_OK);
        return true;
      }
    }

    else if (url.startsWith(scheme + "logout")) {
      logoutUser(view.getContext());
      finishWithResult(view.getContext(), Activity.RESULT_OK);
      return true;
    }

    else if (url.startsWith(scheme + "authenticate")) {
      authenticateWithUrl(view.getContext(), url);
      finishWithResult(view.getContext(), Activity.RESULT_OK);
      return true;
    }

    else if (url.startsWith(scheme + "checkDocumentExistence")) {
      // The answer goes back to the page by loading a javascript: URL into the same WebView.
      String orderScript = buildOrderScript(url);
      if (orderScript != null) {
        view.loadUrl(orderScript);
      }

      return true;
    }

    else if (url.startsWith(scheme + "openBliyooSubscribeScreen")) {
      // Finishes with result code 199 and returns true through the last line.
      finishWithResult(view.getContext(), 199);
    }

    else return false;

    return true;
  }

  /**
   * The return value is ignored here, so the resource still loads while any command in it is
   * carried out.
   */
  @Override
  public void onLoadResource(WebView view, String url) {
    handleSyncUrl(view, url);
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    boolean handled = false;

    if (url.startsWith("extsafari://") || url.startsWith("extsafariS://")) {
      handled = true;
      openExternalUrl(url);
    } else {

      handled = handleSyncUrl(view, url);
    }

    return handled;
  }


  /**
   * Broadcast the finishing event of the synchronization for a user
   * Params:
   *  - syncUserId (long): User id of the user affected
   *
   * @param user User affected by the synchronization
   */
  private static void broadcastSyncFinished(Context context, User user) {
    // Sent only inside the app through LocalBroadcastManager; receivers must register for the
    // "bcSyncFinished" action.
    Intent intent = new Intent("bcSyncFinished");
    intent.putExtra("syncUserId", user.getUid());
    intent.putExtra("ignoreFirstSync", true); // Ignore the event if it has been fired by the first sync
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  private void openExternalUrl(String url) {
    String lowerUrl = url.toLowerCase(Locale.ENGLISH);
    // The scheme is compared in lower case, the rest of the url is kept as is
    if (lowerUrl.startsWith("extsafaris://")) {
      url = "https://" + url.substring("extsafaris://".length());
    } else if (lowerUrl.startsWith("extsafari://")) {
      url = "http://" + url.substring("extsafari://".length());
    }

    Intent i = new Intent(Intent.ACTION_VIEW);
    i.setData(Uri.parse(url));

    onOpenIntent(i);
  }

  /**
   * The last "/" segment is taken as the document uid, so ".../checkDocumentExistence/D7" gives
   * "D7". The script's second argument is true only when the first license has a document whose
   * own license is not null and has a state other than 500.
   */
  private static String buildOrderScript(String url) {
    String orderScript = null;
    String[] fields = url.split("/");
    if (fields != null && fields.length > 0 ) {
      String partnerId = fields[fields.length-1];
      // Escape the id for use inside a quoted string of a javascript: url
      String scriptId = partnerId.replace("\\", "\\\\").replace("'", "\\'").replace("%", "%25");
      List<License> partnerLicenses = LicenseManager.getInstance().getLicensesByDocumentUid(partnerId);
      if (partnerLicenses.size() > 0 && partnerLicenses.get(0).getDocument() != null) {
        Document doc = partnerLicenses.get(0).getDocument();
        if (doc.getLicense() != null && doc.getLicense().getState() == 500) {
          orderScript = "javascript:orderDocument('" + scriptId + "', false);";
        } else {
          orderScript = "javascript:orderDocument('" + scriptId + "', true);";
        }
      } else {
        orderScript = "javascript:orderDocument('" + scriptId + "', false);";
      }
    }

    return orderScript;
  }

  /**
   * Nothing is synchronised here; the method only broadcasts sync-finished, and only for a present
   * user whose store type is 2.
   */
  private static void synchronizeStore(Context context) {
    if (AccountManager.getInstance(context) != null && AccountManager.getUser(context) != null) {
      if (AccountManager.getUser(context).getStoreType() == 2) {
        broadcastSyncFinished(context, AccountManager.getUser(context));
      }
    }
  }

  /**
   * The user's stored data is deleted before the logout call.
   */
  private static void logoutUser(Context context) {
    // Delete the stored data of the user
    if (DataManager.getInstance(context) != null) {
      DataManager.getInstance(context).deleteUserData(AccountManager.getUser(context).getUid());
    }
    AccountManager.getAccountManager(context).logout(AccountManager.getUser(context), false);
  }

  /**
   * Authenticate user in Browsers based on a login url.
   */
  private static void authenticateWithUrl(Context context, String url) {
    String[] fields = url.split("/");
    if (fields.length == 5) {
      String storeId = fields[3];
      String key = fields[4];

      if (storeId != null && key != null && !storeId.isEmpty() && !key.isEmpty()) {
        // Login is in progress
        AccountManager.getInstance(context).loggingIn = true;

        // Look up an existing user for this store id
        if (DatabaseManager.getHelper().getUserDao().findByAccount("tablisto", storeId) != null) {
          // A known user for this store id is logged in directly; otherwise a new login request is
          // sent. Either way, the caller then finishes the host with RESULT_OK.
          AccountManager.getInstance(context).login("tablisto", storeId, key, false, false);
        } else {
          AccountManager.getAccountManager(context).sendLoginRequest("tablisto", storeId, key, true, null, false, false);
        }
      }

    } else {
      // Show the login activity/dialog
      Intent intent = new Intent("bcOpenLoginDialog");
      LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
  }
}
