/*
 * Hosts a single BrowserFragment in the activity's content area and builds it from intent extras.
 * Back first steps back through the web history and closes the activity only when there is nothing
 * to go back to; the home item closes it directly. The window progress feature is requested before
 * super.onCreate, because window features must be requested before any content is added.
 */
package com.prirelix.tablisto.classes.web;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.Window;

import unnamed.AppConfig;

/**
 * BrowserActivity that loads the BrowserFragment class.
 */
public class BrowserActivity extends AppCompatActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        AppConfig.initialize(this);
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        // After recreation, the fragment manager restores the existing fragment, so adding it
        // again here would create a second one.
        if (savedInstanceState == null) {
            final String extraWebviewUri = getIntent().getStringExtra("webview_uri");
            final boolean synOnClose = getIntent().getBooleanExtra("syn_on_close", false);
            final boolean showCloseButton =
                    getIntent().getBooleanExtra("show_close_button", false);

            // Notes and padding are both off in this standalone host; the URL, close button,
            // overview mode, address bar and sync flag come from the intent.
            final BrowserFragment fragment = BrowserFragment.createInstance(
                    extraWebviewUri,
                    false,
                    false,
                    synOnClose,
                    getIntent().getBooleanExtra("start_in_overview_mode", false),
                    showCloseButton, getIntent().getBooleanExtra("BUNDLE_SHOW_ADDRESS_BAR", false)
            );
            // onBackPressed finds the fragment again by this tag.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, "BrowserFragment").commit();
        }
    }

    @Override
    public void onBackPressed() {
        BrowserFragment browserFragment =
                (BrowserFragment) getSupportFragmentManager().findFragmentByTag(
                        "BrowserFragment");
        // With no fragment, or no web history to go back through, the activity finishes.
        final boolean handled = (browserFragment != null) && browserFragment.injectDependencies();
        if (!handled) {
            this.finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The home (up) item closes the browser without walking back through its history.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
