/*
 * A page view that shows a web page instead of a rendered page. The zoom, reset, release,
 * coordinate and focus hooks of PageView are final no-ops here. When the view is attached to a
 * window, it finds its WebView and progress bar among its children and configures the WebView. It
 * then loads the page's text field as a URL and shows the bar until the client reports the page
 * finished.
 */
package com.prirelix.tablisto.reader.pdf.pageview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import unnamed.R;

public class WebPageView extends PageView {

    public WebPageView(Context context) {
        super(context);
    }

    public WebPageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WebPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void zoomTo(float x, float y, float factor) { }
    @Override
    public final void reset() { }
    @Override
    public final void release() { }
    @Override
    public final Point toPageCoordinates(float pX, float pY, float viewTotalScale) { return null; }
    @Override
    public final boolean handleFocus(boolean focus) { return false; }

    private ProgressBar progressBar;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Setup runs on every attach, so a view that is detached and attached again reloads the
        // URL.
        setUpWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebView() {
        // Both views must already be inflated as children with these ids.
        WebView webView = (WebView)findViewById(R.id.PageViewWebView);
        progressBar = (ProgressBar)findViewById(R.id.PageViewProgressBar);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setAppCacheEnabled(false);
        // Both the app cache and the cache mode are turned off, so pages are not served from
        // cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        settings.setLoadWithOverviewMode(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the bar when loading ends; it is shown below when the load starts.
                progressBar.setVisibility(View.GONE);
            }
        });

        webView.setWebChromeClient(new WebChromeClient());

        // With no URL in the page text, nothing loads and the bar keeps the visibility set in its
        // layout.
        if (ymPage.text != null) {
            webView.loadUrl(ymPage.text);
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
