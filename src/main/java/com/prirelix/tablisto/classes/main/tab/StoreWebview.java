/*
 * A WebView for the store that, from any constructor, turns on JavaScript, disables caching,
 * prefixes a fixed token to the user agent and installs two inner clients. loadUrl shows a loading
 * wheel found through the parent view, and IapWebViewClient hides it when a page is done. URLs
 * made of an accepted app scheme followed by iapplay are not loaded but passed to handleIapUrl.
 * handleIapUrl asks the hosting PurchaseHost whether the document is available and shows an error
 * dialog if not. The back key walks the page history before falling through to the default
 * handling.
 */
package com.prirelix.tablisto.classes.main.tab;

import unnamed.R;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.prirelix.tablisto.classes.dialogs.SimpleMessageDialogFragment;

import unnamed.AppConfig;
import unnamed.PurchaseHost;
import unnamed.SyncWebViewClient;

public class StoreWebview extends WebView {

    public static String SCHEME_EXTSAFARI;
    public static String SCHEME_EXTSAFARI_SECURE;
    private View loadingWheel;
    boolean destroyed;
    static {

        SCHEME_EXTSAFARI = "extsafari://";
        SCHEME_EXTSAFARI_SECURE = "extsafariS://";
    }

    public StoreWebview(Context context) {
        super(context);
        this.destroyed = false;
        this.configureSettings();
    }

    public StoreWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.destroyed = false;
        this.configureSettings();
    }

    public StoreWebview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.destroyed = false;
        this.configureSettings();
    }

    /**
     * The clients are detached before super.destroy so that no late callback reaches the inner
     * classes, which call back into this view. destroyed is set here but not read in this class.
     */
    @Override
    public void destroy() {
        this.removeAllViews();
        this.setWebViewClient(null);
        this.setWebChromeClient(null);
        this.destroyed = true;
        super.destroy();
    }

    /**
     * LOAD_NO_CACHE, together with the app cache being off, makes every page come from the
     * network.
     */
    @SuppressLint({"SetJavaScriptEnabled"})
    private void configureSettings() {
        WebSettings webViewSettings = this.getSettings();
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setSupportZoom(false);
        webViewSettings.setAppCacheEnabled(false);
        webViewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webViewSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webViewSettings.setUserAgentString(("Tablisto " + this.getSettings().getUserAgentString()));
        webViewSettings.setUseWideViewPort(true);
        this.setVisibility(View.VISIBLE);
        this.setWebViewClient(new IapWebViewClient());
        this.setWebChromeClient(new NoAlertChromeClient());
    }

    private boolean goBackIfPossible() {
        boolean success;
        if (this.canGoBack()) {
            this.goBack();
            success = true;
        }
        else {
            success = false;
        }
        return success;
    }

    /**
     * Back is consumed only when there is history to return to. Otherwise, and for every other
     * key, the default handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return (keyCode == KeyEvent.KEYCODE_BACK) && this.goBackIfPossible() || super.onKeyDown(keyCode, event);
    }

    /**
     * javascript: URLs run script in the current page instead of loading a new one, so showing the
     * wheel for them would leave nothing to hide it.
     */
    @Override
    public void loadUrl(String url) {
        if ((url != null) && (!url.startsWith("javascript:"))) {
            this.setLoadingVisible(true);
        }
        super.loadUrl(url);
    }

    /**
     * Returning false from onJsAlert leaves the alert to the WebView's default handling.
     */
    final class NoAlertChromeClient extends WebChromeClient {

        private NoAlertChromeClient() {
        }

        @Override
        public final boolean onJsAlert(WebView webView, String url, String message, JsResult result) {
            return false;
        }
    }

    /**
     * The wheel is looked up in the parent's subtree on first use and cached, and the parent must
     * be a ViewGroup. If the wheel is not found, the field stays null, nothing is shown and the
     * lookup repeats on the next call.
     */
    private void setLoadingVisible(boolean visible) {
        if (this.loadingWheel == null) {
            this.loadingWheel = ((ViewGroup)this.getParent()).findViewById(R.id.main_store_loading_wheel);
        }
        if (this.loadingWheel != null) {
            this.loadingWheel.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void handleIapUrl(String url) {
        this.setLoadingVisible(true);
        String[] arrayOfString = url.split("/");
        if (arrayOfString.length == 4) {
            String str = arrayOfString[3];
            boolean available;
            if ((this.getContext() instanceof PurchaseHost)) {
                available = ((PurchaseHost)this.getContext()).checkDocument(str);
            }
            else {
                throw new RuntimeException("Activity not set up to manage in-app purchases.");
            }
            if (!available) {
                SimpleMessageDialogFragment.createErrorMessage(getContext().getString(R.string.iap_payment_disabled_title),
                        getContext().getString(R.string.iap_payment_disabled_message)).show(((AppCompatActivity)this.getContext()).getSupportFragmentManager(), SimpleMessageDialogFragment.MESSAGE_DIALOG_TAG);
            }
            this.setLoadingVisible(false);
        }
        else {
            this.setLoadingVisible(false);
            new AlertDialog.Builder(this.getContext()).setTitle(R.string.iap_payment_failed_title).setMessage(R.string.iap_payment_failed_message).setPositiveButton(R.string.OK, null).show();
        }
    }


    final class IapWebViewClient extends SyncWebViewClient {

        private IapWebViewClient() {
        }

        @Override
        protected final void onPageDone() {
            StoreWebview.this.setLoadingVisible(false);
            StoreWebview.this.setVisibility(View.VISIBLE);
        }

        /**
         * An error hides the whole WebView rather than showing an error page.
         */
        @Override
        protected final void onErrorMessage(String errorMessage) {
            StoreWebview.this.setVisibility(View.GONE);
        }

        @Override
        protected final void finishWithResult(Context context, int result) {

        }

        @Override
        protected final void onOpenIntent(Intent intent) {
            StoreWebview.this.getContext().startActivity(intent);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {

            boolean shouldOverride = super.shouldOverrideUrlLoading(view, url);
            if (!shouldOverride) {

                String urlScheme = null;

                for (String scheme: AppConfig.getAcceptedUrlSchemes(view.getContext()))
                    urlScheme = url.startsWith(scheme + "://") ? scheme + "://" : urlScheme;


                if (url.startsWith(urlScheme + "iapplay")) {
                    StoreWebview.this.handleIapUrl(url);
                    shouldOverride = true;
                }
            }
            return shouldOverride;
        }
    }

}
