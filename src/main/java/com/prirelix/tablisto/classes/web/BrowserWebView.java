/*
 * A WebView subclass that sets itself up at construction: white background, zoom, JavaScript, DOM
 * storage, no caching and an app-prefixed user agent. It also gives typed URLs a scheme. Its
 * PageClient reports each page start and finish to two optional receivers, a WebPageListener and a
 * BrowserNavigationView, and ChromeClient passes loading progress to the listener. The last
 * finished URL is kept in the view tag, so landing on about:blank reloads it. Touch input can be
 * switched off, and two helpers scroll by one view height.
 */
package com.prirelix.tablisto.classes.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import unnamed.AppConfig;
import unnamed.BrowserWebClient;
import unnamed.WebPageListener;

public class BrowserWebView extends WebView {

    private String acceptedUrlScheme;
    private PageClient pageClient;
    private BrowserNavigationView navigationView;
    private boolean ignoreTouch = false;
    private WebPageListener browserActionListener;

    // -----------------------------------------------------------------------------------------
    // constructors
    // -----------------------------------------------------------------------------------------

    public BrowserWebView(Context context) {
        super(context);
        initWebView();
    }

    public BrowserWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebView();
    }

    public BrowserWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initWebView();
    }

    // -----------------------------------------------------------------------------------------
    // initialization
    // -----------------------------------------------------------------------------------------

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        acceptedUrlScheme = AppConfig.configProperties.getProperty("accepted_url_scheme");
        this.setBackgroundResource(android.R.color.white);
        this.setWebChromeClient(new ChromeClient());
        // Kept in a field so that getBrowserWebClient returns this same client.
        // BrowserNavigationView uses it to decide whether a typed URL should be overridden before
        // loading.
        pageClient = new PageClient();
        this.setWebViewClient(pageClient);

        WebSettings webSettings = this.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(true);
        // Prefixes the WebView's default user agent string with the app name.
        webSettings.setUserAgentString("Tablisto " + this.getSettings().getUserAgentString());
    }

    public BrowserWebClient getBrowserWebClient() {
        return pageClient;
    }

    // ignores about:blank and prefixes http:// unless the url has a known scheme
    @Override
    public void loadUrl(String url) {

        if (!url.equals("about:blank")) {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                if (acceptedUrlScheme == null || !url.startsWith(acceptedUrlScheme))
                    url = "http://" + url;
            }
            super.loadUrl(url);
        }
    }

    public void setNavigationView(BrowserNavigationView view) {
        navigationView = view;
    }

    public void setOnBrowserActionListener(WebPageListener listener) {
        browserActionListener = listener;
    }

    /**
     * If true this view ignores all touch screen input.
     */
    public void setIgnoreTouch(boolean ignore) {
        ignoreTouch = ignore;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false marks the event as unhandled, so the page does not scroll or zoom and
        // the event passes to the parent views.
        return ignoreTouch ? false : super.onTouchEvent(event);
    }

    /***
     * Scrolls to the next position according to the current scroll position
     */
    public final void scrollPageDown() {
        // The target is one view height further down, capped so that the view's bottom meets the
        // content's end. For example, with content 3000, view 800 and scrollY 2000, the target
        // 2800 exceeds 3000-800=2200 and is clamped to 2200.
        int y = getContentHeight();
        int scY = getScrollY() + getHeight();
        if (scY > y - getHeight())
            scY = y - getHeight();
        scrollTo(getScrollX(), scY);
    }

    /***
     * Scrolls to the next position according to the current scroll position
     */
    public final void scrollPageUp() {
        // The target is one view height up, floored at the top. For example, with scrollY 500 and
        // view 800, the target -300 becomes 0.
        int scY = getScrollY() - getHeight();
        if (scY < 0)
            scY = 0;
        scrollTo(getScrollX(), scY);
    }

    // -----------------------------------------------------------------------------------------
    // classes
    // -----------------------------------------------------------------------------------------

    final class ChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // The listener is optional. Progress is forwarded before the default WebChromeClient
            // handling runs.
            if (browserActionListener != null)
                browserActionListener.onLoadingProgress(progress);
            super.onProgressChanged(view, progress);
        }
    }

    final class PageClient extends BrowserWebClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The base client runs first. Then each receiver is told about the page start through
            // onPageError, which shows the URL while the page loads.
            super.onPageStarted(view, url, favicon);
            if (browserActionListener != null)
                browserActionListener.onPageError(url);
            if (navigationView != null)
                navigationView.onPageError(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // about:blank is never recorded. Finishing on it reloads the last finished URL kept in
            // the tag, if one has been set. Because loadUrl ignores
            // about:blank, this cannot loop.
            if ("about:blank".equals(url)) {
                if (view.getTag() != null)
                    view.loadUrl(view.getTag().toString());
            } else {
                // Storing the finished URL in the tag is what the about:blank branch above reads
                // back later.
                view.setTag(url);

                // The base client is notified before the receivers, so both receivers learn of the
                // finished page after the BrowserWebClient logic has run.
                super.onPageFinished(view, url);

                if (browserActionListener != null)
                    browserActionListener.onUrlChanged(view, url);
                if (navigationView != null)
                    navigationView.onUrlChanged(view, url);
            }
        }
    }
}
