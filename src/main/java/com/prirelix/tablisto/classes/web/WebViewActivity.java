/*
 * An activity that shows one URL in a WebView, sized and configured from intent extras, usually as
 * a window over other content. onCreate reads extras for the URL, title, size, media mode,
 * external-link prefix, back-key and outside-touch behaviour, then loads the page or restores
 * saved WebView state. ActivityWebViewClient passes mail and audio links to other apps and sends
 * links outside the prefix to other apps. It also hides the loader when a page is done and closes
 * the activity on host-lookup or file-not-found errors. In onDestroy, the root layout's views are
 * removed before the WebView is destroyed.
 */
package com.prirelix.tablisto.classes.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.prirelix.tablisto.classes.dialogs.SimpleMessageDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;

import unnamed.AppConfig;
import unnamed.R;
import unnamed.DimensionUtils;
import unnamed.AttachmentCallback;
import unnamed.FileUtils;
import unnamed.ManualLauncher;
import unnamed.SyncWebViewClient;

public class WebViewActivity extends AppCompatActivity implements AttachmentCallback, View.OnTouchListener {

    /**
     * File extensions that make a URL open in an external audio player. They are compared exactly,
     * case included, against the text after the URL's last dot.
     */
    static final ArrayList<String> mediaExtensions = new ArrayList<String>(Arrays.asList("mp3", "mpga", "wav", "mid", "midi", "rm", "ram", "wma"));
    WebView webView;
    FrameLayout rootLayout;
    boolean backKeyClosesView = false;
    /**
     * Taken from the "openLinksInExternalWindowWhenNotStartingWith" extra. When set, links not
     * starting with it are opened by another app through ACTION_VIEW; null turns this off.
     */
    String externalLinkPrefix = null;
    boolean closeOnTouchOutside = true;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(final Bundle savedInstanceState) {
        // AppConfig is initialized before super.onCreate and before any later step in this method.
        AppConfig.initialize(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.reader_web_window);
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        externalLinkPrefix = intent.getStringExtra("openLinksInExternalWindowWhenNotStartingWith");

        final boolean isMedia = intent.getBooleanExtra("is_media", false);

        rootLayout = (FrameLayout) findViewById(R.id.WebViewLayout);
        webView = (WebView) rootLayout.findViewById(R.id.WebView);

        if (intent.hasExtra("title"))
            setTitle(intent.getStringExtra("title"));
        else
            setTitle("");

        this.closeOnTouchOutside = intent.getBooleanExtra("closeOnTouchOutsideWindow", true);

        // Resizing happens only when percent_width or percent_height is positive. Otherwise the
        // WebView keeps the layout params from XML.
        if (intent.getIntExtra("percent_width", 0) > 0 || intent.getIntExtra("percent_height", 0) > 0) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) webView.getLayoutParams();
            Point size = new Point();

            // For non-media content, each given percentage is applied to the screen size, and a
            // missing one becomes WRAP_CONTENT. For example, with a 1080 px wide screen and
            // percent_width 80, the width is 1080*80/100 = 864. Multiplying before dividing keeps
            // integer precision.
            if (isMedia == false) {
                if (intent.getIntExtra("percent_width", 0) > 0) {
                    Display display = getWindowManager().getDefaultDisplay();
                    display.getSize(size);
                    layoutParams.width = size.x * intent.getIntExtra("percent_width", 100) / 100;
                } else
                    layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;

                if (intent.getIntExtra("percent_height", 0) > 0) {
                    Display display = getWindowManager().getDefaultDisplay();
                    display.getSize(size);
                    layoutParams.height = size.y * intent.getIntExtra("percent_height", 100) / 100;
                } else
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                if (intent.getBooleanExtra("center", false))
                    layoutParams.gravity = (Gravity.CENTER);
                else
                    layoutParams.gravity = (Gravity.CENTER_HORIZONTAL | Gravity.TOP);

            } else {
                // For media content the size follows a 3:2 shape, driven by width when
                // percent_width is given and otherwise by height.
                getWindowManager().getDefaultDisplay().getSize(size);
                if (intent.getIntExtra("percent_width", 0) > 0) {
                    layoutParams.width = size.x * intent.getIntExtra("percent_width", 100) / 100;

                    // minimum size for media (dialog)
                    if (layoutParams.width < 600 * getResources().getDisplayMetrics().density)
                        layoutParams.width = (int) (600 * getResources().getDisplayMetrics().density);

                    // maximum size for media (dialog)
                    if (layoutParams.width > size.x)
                        layoutParams.width = size.x;

                    layoutParams.height = (int) (layoutParams.width / 1.5);
                    // topmargin = (screen height - dialog height) / 2
                    layoutParams.topMargin = (size.y - layoutParams.height) / 2;

                    // From Jelly Bean on, the window is centred horizontally with a computed left
                    // margin. On older versions the width is set to MATCH_PARENT instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        layoutParams.leftMargin = (size.x - layoutParams.width) / 2;
                    }
                    else {
                        // fill width via layout params
                        layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
                    }
                } else if (intent.getIntExtra("percent_height", 0) > 0) {
                    // In the height-driven case, the width is 1.5 times the height and neither
                    // value is clamped. For example, 1920*50/100 = 960 tall gives 1440 wide.
                    layoutParams.height = size.y * intent.getIntExtra("percent_height", 100) / 100;
                    layoutParams.width = (int) (layoutParams.height * 1.5);
                } else {
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                }

                // scale the content relative to a base width of 600
                if (layoutParams.width != FrameLayout.LayoutParams.WRAP_CONTENT && layoutParams.height != FrameLayout.LayoutParams.WRAP_CONTENT) {
                    // For example, with width 1080 and density 2, the factor is 1080/600*2 = 3.6,
                    // which sets an initial scale of 360 percent.
                    float scaleFactor = layoutParams.width / 600f * getResources().getDisplayMetrics().density;
                    webView.setInitialScale((int) (scaleFactor * 100));
                }
            }
            webView.setLayoutParams(layoutParams);
        }

        // When true, the back key closes the activity even if page history exists.
        backKeyClosesView = intent.getBooleanExtra("backKeyAlwaysClosesView", false);

        WebSettings settings = webView.getSettings();
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setUserAgentString("Tablisto " + settings.getUserAgentString());

        // show extra loading wheel
        if (intent.getBooleanExtra("show_extra_loader", false)) {
            View extraLoader = rootLayout.findViewById(R.id.web_progress_wheel_extra);

            // The extra loader may be missing from the layout. In that case no wheel is shown at
            // all, and hideLoader only ever hides the regular web_progress_wheel.
            if (extraLoader != null)
                extraLoader.setVisibility(View.VISIBLE);
        } else
            showLoader();

        // NARROW_COLUMNS together with overview mode opens the page zoomed out to fit the view's
        // width.
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setLoadWithOverviewMode(true);

        webView.setWebChromeClient(new ActivityChromeClient());
        webView.setWebViewClient(new ActivityWebViewClient());

        // On a fresh start the URL is loaded. On recreation, the state stored by
        // onSaveInstanceState is restored into the WebView instead, without reloading the URL.
        if (savedInstanceState == null) {
            // load the asset page with the display name placeholder replaced
            boolean replaceDisplayName = intent.getBooleanExtra("replace_display_name", false);
            if (replaceDisplayName) {
                String html = FileUtils.readAssetText(webView.getContext(), url.replaceFirst("file:///android_asset/", ""));
                html = html.replaceAll("##DISPLAY_NAME##", getResources().getString(R.string.app_name));
                webView.loadData(html, "text/html", "UTF-8");
            } else
                webView.loadUrl(url);
        } else {
            webView.restoreState(savedInstanceState);
        }

        // We want to close the webview when touching outside of it
        findViewById(R.id.WebViewLayout).setOnTouchListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Saves the WebView's state into the same bundle that onCreate passes to restoreState.
        webView.saveState(state);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Stops any load in progress and then finishes the activity. Both onKeyDown and onPageStarted
     * use this path.
     */
    private void closeWebView() {
        if (webView != null)
            webView.stopLoading();

        finish();
    }

    @Override
    public void onDestroy() {
        // Views are removed from the root before the WebView is destroyed. The field is then set
        // to null, so the null checks in closeWebView and the scroll helpers skip it afterwards.
        super.onDestroy();
        if (rootLayout != null)
            rootLayout.removeAllViews();
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void onAttachmentsChanged(int requestCode, ArrayList<Parcelable> attachments, String changedFilePath) {
    }

    private void openAudio(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "audio/*");
        startActivity(intent);
    }

    private static boolean isMediaUrl(String url) {
        String[] split = url.split("\\.");
        String ext = null;
        if (split.length > 0)
            ext = split[split.length - 1];

        return (ext != null && mediaExtensions.contains(ext));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with history either goes back one page or, when backKeyAlwaysClosesView is set,
        // closes the activity, and the event is consumed in both cases. Back without history falls
        // through to the default handling. The page keys scroll and are then passed on to super as
        // well.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
            if (backKeyClosesView == false) {
                if (this.webView != null) {
                    this.webView.stopLoading();
                    this.webView.goBack();
                }
            } else {
                closeWebView();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN)
            scrollPageDown();
        else if (keyCode == KeyEvent.KEYCODE_PAGE_UP)
            scrollPageUp();

        return super.onKeyDown(keyCode, event);
    }

    private void scrollPageUp() {
        if (webView != null) {
            int scY = webView.getScrollY() - webView.getHeight();

            if (scY < 0)
                scY = 0;
            webView.scrollTo(webView.getScrollX(), scY);
        }
    }

    /**
     * Scrolls by the same rule as BrowserWebView.scrollPageDown: one view height down, never past
     * content height minus view height.
     */
    private void scrollPageDown() {
        if (webView != null) {
            int y = webView.getContentHeight();
            int scY = webView.getScrollY() + webView.getHeight();

            if (scY > y - webView.getHeight())
                scY = y - webView.getHeight();
            webView.scrollTo(webView.getScrollX(), scY);
        }
    }

    private void showLoader() {
        if (rootLayout != null) {
            View v = findViewById(R.id.web_progress_wheel);
            if (v != null)
                v.setVisibility(View.VISIBLE);
        }
    }

    public final void hideLoader() {
        // Skipped while the activity is finishing, for example after onPageStarted has handed a
        // mail or audio link off and closed the view.
        if (rootLayout != null && !isFinishing()) {
            View v = findViewById(R.id.web_progress_wheel);
            if (v != null)
                v.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // This listener sits on the root layout. Touches the WebView consumes do not reach it, so
        // in practice it reacts to touches outside the WebView. Returning false leaves the event
        // unconsumed.
        if (closeOnTouchOutside)
            finish();
        else {
            // hide keyboard (if displayed)
            if (getCurrentFocus() != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
            ManualLauncher.showToast(getApplicationContext(), R.string.message_close_with_back_button);
        }
        return false;
    }

    /**
     * Connects the SyncWebViewClient hooks to this activity. The hooks finish the activity, start
     * intents, show non-empty error messages as toasts and hide the loader when a page is done.
     */
    final class ActivityWebViewClient extends SyncWebViewClient {

        @Override
        protected void finishWithResult(Context context, int resultCode) {
            WebViewActivity.this.finish();
        }

        @Override
        protected void onOpenIntent(Intent intent) {
            startActivity(intent);
        }

        @Override
        protected void onErrorMessage(String message) {
            if (!message.isEmpty())
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPageDone() {
            hideLoader();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // check if super class handles url
            boolean handled = super.shouldOverrideUrlLoading(view, url);

            if (handled == false) {
                // mailto URLs are handed to the mail app
                if (url.startsWith("mailto:") || url.startsWith("http://mailto")) {
                    DimensionUtils.sendEmail(WebViewActivity.this, url);
                    return true;
                } else if (isMediaUrl(url)) {
                    openAudio(url);
                    return true;
                }
                // check if urls shall be opened in an external app
                else if (externalLinkPrefix != null && url.startsWith(externalLinkPrefix) == false) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
            }
            return handled;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The same link types are checked again at page start, because loads that skip
            // shouldOverrideUrlLoading, such as the first loadUrl, arrive here. The activity
            // closes after passing the link off.
            if (url.startsWith("mailto:") || url.startsWith("http://mailto:")) {
                DimensionUtils.sendEmail(WebViewActivity.this, url);
                closeWebView();
            } else if (isMediaUrl(url)) {
                openAudio(url);
                closeWebView();
            } else
                super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Only host-lookup and file-not-found errors show the no-internet toast and finish the
            // activity. Other error codes are ignored, and the base onReceivedError is not called.
            switch (errorCode) {
                case ERROR_HOST_LOOKUP:
                case ERROR_FILE_NOT_FOUND:
                    ManualLauncher.showToast(getApplicationContext(), R.string.message_no_internet_short);
                    finish();
                    break;
            }
        }
    }

    final class ActivityChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            if (view != null) {
                SimpleMessageDialogFragment dialog = SimpleMessageDialogFragment.createMessageOnly(message);
                dialog.show(getSupportFragmentManager(), SimpleMessageDialogFragment.MESSAGE_DIALOG_TAG);
                result.confirm();
                return true;
            } else
                return false;
        }
    }
}
