/*
 * An address bar made of a text field and a clear button, inflated from a layout into this
 * RelativeLayout. The clear button empties the field and is visible only while the field has
 * focus. As a WebPageListener it writes the URL it receives in onPageError and onUrlChanged into
 * the field, and it ignores loading progress. The editor-action listener is supplied from outside
 * through setOnEditorActionListener, so the caller decides what happens when typed text is
 * submitted.
 */
package com.prirelix.tablisto.classes.web;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import unnamed.R;
import unnamed.WebPageListener;

public class BrowserNavigationAddressBarView extends RelativeLayout implements WebPageListener {

    private EditText addressBarTextInputEditText;
    private ImageView addressBarClearImageView;

    // -----------------------------------------------------------------------------------------
    // constructors
    // -----------------------------------------------------------------------------------------

    public BrowserNavigationAddressBarView(Context context) {
        super(context);
        initViews();
    }

    public BrowserNavigationAddressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BrowserNavigationAddressBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    // -----------------------------------------------------------------------------------------
    // initialization
    // -----------------------------------------------------------------------------------------

    private void initViews() {
        // The layout must be inflated before the findViewById lookups below, because those lookups
        // search the children that this call adds to the view.
        inflate(getContext(), R.layout.reader_browser_navigation_addressbar, this);
        addressBarTextInputEditText = (EditText) this.findViewById(R.id.reader_browser_addressbar_bar);
        addressBarClearImageView = (ImageView) this.findViewById(R.id.reader_browser_addressbar_clearbutton);

        addressBarClearImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing only empties the field; it loads nothing and does not change focus, so
                // the clear button stays visible.
                addressBarTextInputEditText.setText("");
            }
        });

        // Focus alone controls whether the clear button shows. INVISIBLE, unlike GONE, keeps the
        // button's space in the layout, so the text field does not resize when focus changes.
        addressBarTextInputEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    addressBarClearImageView.setVisibility(View.VISIBLE);
                else
                    addressBarClearImageView.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Passes the listener straight to the inner EditText, so a later call replaces an earlier one.
     */
    public void setOnEditorActionListener(TextView.OnEditorActionListener l) {
        addressBarTextInputEditText.setOnEditorActionListener(l);
    }

    public void setText(String text) {
        addressBarTextInputEditText.setText(text);
    }

    @Override
    public void onPageError(String URL) {
        this.setText(URL);
    }

    @Override
    public void onUrlChanged(WebView webView, String URL) {
        this.setText(URL);
    }

    @Override
    public void onLoadingProgress(int progess) {
    }
}
