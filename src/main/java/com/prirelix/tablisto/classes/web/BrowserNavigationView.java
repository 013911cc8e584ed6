/*
 * A browser toolbar with an address bar, back and forward buttons, a stop/reload button, a
 * progress wheel and optional shortcut links. It controls the WebView passed to setWebView: button
 * taps and address-bar submissions call into that WebView, and the WebPageListener callbacks
 * coming back from it update the buttons. onPageError puts the state button into its stop look and
 * shows the wheel, while onUrlChanged switches it to reload and hides the wheel. setWebView has to
 * be called before any tap or callback, because those paths use webView directly.
 */
package com.prirelix.tablisto.classes.web;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import unnamed.R;
import android.support.v4.content.ContextCompat;
import unnamed.WebPageListener;

public class BrowserNavigationView extends LinearLayout implements WebPageListener {

    private BrowserNavigationAddressBarView addressBar;
    private ImageView backButton;
    private ImageView forwardButton;
    private ImageView stateButton;
    private ProgressBar progressBar;
    /**
     * The WebView this toolbar controls. It is null until setWebView is called, and only the
     * editor-action path checks for null.
     */
    WebView webView;
    /**
     * Loaded for each instance when it is constructed.
     */
    private Drawable stopIcon;
    /**
     * Paired with stopIcon. The state button always shows one of the two icons, and its click
     * handler compares the current drawable against stopIcon to choose between stopping and
     * reloading.
     */
    private Drawable reloadIcon;

    // -----------------------------------------------------------------------------------------
    // constructors
    // -----------------------------------------------------------------------------------------

    public BrowserNavigationView(Context context) {
        super(context);
        initView(context);
    }

    public BrowserNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public BrowserNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    // -----------------------------------------------------------------------------------------
    // initialization
    // -----------------------------------------------------------------------------------------

    private void initView(Context context) {
        // Each icon is loaded once, and the same objects are later passed to setImageDrawable. The
        // equals check in the state button's handler works because it compares against that very
        // stopIcon object.
        stopIcon = ContextCompat.getDrawable(context, R.drawable.ic_action_clear);
        reloadIcon = ContextCompat.getDrawable(context, R.drawable.ic_action_refresh);

        inflate(getContext(), R.layout.reader_browser_navigation, this);

        addressBar = (BrowserNavigationAddressBarView) this.findViewById(R.id.reader_browser_addressbar);
        backButton = (ImageView) this.findViewById(R.id.reader_browser_navigation_back);
        forwardButton = (ImageView) this.findViewById(R.id.reader_browser_navigation_forward);
        stateButton = (ImageView) this.findViewById(R.id.reader_browser_navigation_state);

        TextView google = (TextView) this.findViewById(R.id.reader_browser_navigation_google);
        TextView wikipedia = (TextView) this.findViewById(R.id.reader_browser_navigation_wikipedia);
        TextView youtube = (TextView) this.findViewById(R.id.reader_browser_navigation_youtube);

        progressBar = (ProgressBar) this.findViewById(R.id.web_progress_wheel);

        // A boolean resource decides whether the three shortcut links appear. GONE removes them
        // from the layout completely, so they take no space.
        Boolean showShortcuts = context.getResources().getBoolean(R.bool.option_browser_fragment_show_shortcuts);

        if (showShortcuts != null && Boolean.valueOf(showShortcuts.toString())) {
            google.setVisibility(VISIBLE);
            wikipedia.setVisibility(VISIBLE);
            youtube.setVisibility(VISIBLE);
        } else {
            google.setVisibility(GONE);
            wikipedia.setVisibility(GONE);
            youtube.setVisibility(GONE);
        }

        // Goes through setAddressBar so that the inflated bar gets the listener that loads typed
        // URLs. Here addressBar already is the same object as bar, so the bar is not hidden.
        setAddressBar(addressBar);

        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        forwardButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goForward();
            }
        });

        stateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon doubles as the load state. onPageError sets the stop icon when a page
                // starts, so a tap stops the load. onUrlChanged sets the reload icon when the page
                // finishes, so a tap reloads it.
                if (stateButton.getDrawable().equals(stopIcon))
                    webView.stopLoading();
                else
                    webView.reload();
            }
        });

        google.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.loadUrl("http://www.google.com/");
            }
        });

        wikipedia.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Wikipedia address comes from a constant on BrowserFragment, while the other
                // two shortcuts use literal URLs.
                webView.loadUrl(BrowserFragment.WIKIPEDIA_URL);
            }
        });

        youtube.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.loadUrl("http://www.youtube.com/");
            }
        });

    }

    /**
     * INVISIBLE keeps the bar's space, so the neighbouring buttons do not move when the bar is
     * hidden.
     */
    public final void setAddressBarVisible(boolean visible) {
        this.addressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Replaces the address bar that receives submissions. A previous, different bar is hidden with
     * INVISIBLE but kept in the layout. The new bar gets a fresh editor-action listener, which
     * replaces any listener it had before.
     */
    public void setAddressBar(BrowserNavigationAddressBarView bar) {
        if (addressBar != null && addressBar != bar)
            addressBar.setVisibility(View.INVISIBLE);
        addressBar = bar;

        addressBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // A submission is the IME search or done action, or a hardware Enter key-down
                // (only when event is non-null). All of these are ignored while no WebView is
                // attached.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) &&
                                (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))
                        && webView != null) {

                    String url = v.getText().toString();
                    if (webView instanceof BrowserWebView) {
                        if (((BrowserWebView) webView).getBrowserWebClient().shouldOverrideUrlLoading(webView, url) == false)
                            webView.loadUrl(url);
                    }
                    else
                        webView.loadUrl(url);

                    // After a submission the soft keyboard is hidden, using this toolbar's window
                    // token.
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindowToken(), 0);
                    handled = true;
                }
                else {
                    // If the action is not a submission and is IME_ACTION_NONE, the field is reset
                    // to the WebView's current URL and the typed text is discarded. handled stays
                    // false, so default editor handling still runs.
                    switch (actionId) {
                        case EditorInfo.IME_ACTION_NONE:
                            v.setText(webView.getUrl());
                            // do restore url
                            break;
                    }
                }
                return handled;
            }
        });
    }

    public void setWebView(WebView w) {
        webView = w;
    }

    /**
     * Both navigation methods check the WebView's history first, so a tap with nothing to go to
     * does nothing.
     */
    public final void goForward() {
        if (webView.canGoForward())
            webView.goForward();
    }

    public final void goBack() {
        if (webView.canGoBack())
            webView.goBack();
    }

    /**
     * BrowserWebView calls this at page start. It shows the starting URL, sets the stop icon,
     * shows the wheel and makes back and forward clickable only when history allows.
     */
    @Override
    public void onPageError(String URL) {
        addressBar.setText(URL);
        stateButton.setImageDrawable(stopIcon);
        backButton.setClickable(webView.canGoBack());
        forwardButton.setClickable(webView.canGoForward());
        progressBar.setVisibility(View.VISIBLE);

        updateNavButtons();
    }

    /**
     * Called when a page finishes. History is checked on the stored this.webView rather than on
     * the webView parameter, and the address bar text is not changed here.
     */
    @Override
    public void onUrlChanged(WebView webView, String URL) {
        stateButton.setImageDrawable(reloadIcon);
        backButton.setClickable(this.webView.canGoBack());
        forwardButton.setClickable(this.webView.canGoForward());
        progressBar.setVisibility(View.GONE);

        updateNavButtons();
    }

    /**
     * The clickability just set decides the look. A clickable button is drawn fully opaque and a
     * non-clickable one at half alpha, and both states use the same icon resource.
     */
    private void updateNavButtons() {
        backButton.setImageResource((backButton.isClickable()) ? R.drawable.ic_action_back : R.drawable.ic_action_back);
        backButton.setAlpha(backButton.isClickable() ? 1f : 0.5f);
        forwardButton.setImageResource((forwardButton.isClickable()) ? R.drawable.ic_action_forward : R.drawable.ic_action_forward);
        forwardButton.setAlpha(forwardButton.isClickable() ? 1f : 0.5f);
    }

    @Override
    public void onLoadingProgress(int progess) {
    }
}
