/*
 * Configures a WebView subclass for the fluid EPUB reader, and opens native video, audio and image
 * viewers for media that page script reports. setupScrollPoller must run once, from an Activity
 * context on a thread with a Looper, before the view is used. The audio and image openers cast the
 * context to ContentActivity, and sendToController needs jsController to be assigned. Three hooks
 * have empty bodies and act only where a subclass overrides them.
 */
package com.prirelix.tablisto.reader.epub.fluid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;

import com.prirelix.tablisto.classes.dialogs.image.ImageZoomScrollDialogFragment;
import com.prirelix.tablisto.classes.video.VideoActivity;
import com.prirelix.tablisto.reader.app.ContentActivity;
import com.prirelix.tablisto.reader.epub.EpubWebView;

import org.acra.ACRA;

import unnamed.R;
import unnamed.EpubFluidReaderListener;

public class EpubFluidWebView extends EpubWebView {
    public EpubFluidReaderListener jsController;

    /**
     * Created in setupScrollPoller, so it is null until then and bound to the Looper of the
     * calling thread.
     */
    protected Handler handler;

    /**
     * Filled by setupScrollPoller with the default display size in pixels.
     */
    protected final Point screenSize = new Point();
    public boolean touchEnabled = false;
    protected boolean destroyed = false;


    public EpubFluidWebView(Context context) {
        super(context);
    }

    public EpubFluidWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EpubFluidWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public void setupScrollPoller() {
        handler = new Handler();

        // Drops cached resources, disk files included, so each setup loads content fresh.
        clearCache(true);
        setInitialScale(100);

        WebSettings webSettings = this.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setAppCacheEnabled(false);
        webSettings.setGeolocationEnabled(false);
        webSettings.setNeedInitialFocus(false);
        webSettings.setSaveFormData(false);

        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setStandardFontFamily("serif");

        webSettings.setDefaultFontSize(
                getContext().getResources().getDimensionPixelSize(
                        R.dimen.reader_epub_fontsize
                )
        );

        // Devices flagged by this resource draw the page in software instead of with hardware
        // acceleration.
        if (getResources().getBoolean(
                R.bool.reader_use_software_rendering_for_epub)) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getSize(screenSize);

        // Returning true consumes every long press, so the web view's own long-press handling
        // never starts.
        setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View v) {
                return true;
            }
        });

        setWebChromeClient(new WebChromeClient());

    }

    /**
     * Empty hooks here; they take effect only in a subclass that overrides them.
     */
    public void onViewportChanged(int middleElementIndex, int middleElementRyw) {
    }

    @Override
    public void onScrollStopped() {
    }


    public void onContentReady(String contentUrl) {
    }

    // marks the view as destroyed and releases the web view
    @Override
    public void destroy() {
        // Delayed layout work posted from EpubWebAppInterface checks this flag and is dropped
        // once it is set.
        destroyed = true;
        super.destroy();
    }

    public final boolean isDestroyed() {
        return this.destroyed;
    }

    /**
     * Both sizes must parse to positive numbers to be forced: "640px" and "480px" give 640 x 480,
     * while "100%" on either side, or a value that fails to parse, adds no size extras.
     */
    public final void openVideoPlayer(String src, String origWidth, String origHeight) {
        // Both stay 0 when either size is a percentage.
        int width = 0;
        int height = 0;

        // percentage sizes are not forced on the player
        if (!origWidth.contains("%") && !origHeight.contains("%")) {
            width = parseDigits(origWidth);
            height = parseDigits(origHeight);
        }

        Intent intent = new Intent(getContext(), VideoActivity.class);
        intent.putExtra("video_url", src);

        if (width > 0 && height > 0) {
            intent.putExtra("video_force_width", width);
            intent.putExtra("video_force_height", height);
        }

        getContext().startActivity(intent);

    }

    /**
     * Strips every character other than digits and dots, then parses, so "640px" becomes 640. A
     * leftover dot, as in "12.5", or an empty result makes parseInt throw; the exception is
     * reported silently and 0 is returned.
     */
    private static int parseDigits(String s) {
        int result = 0;

        try {
            result = Integer.parseInt(s.replaceAll("[^\\d.]", ""));
        } catch (Exception e) {
            ACRA.getErrorReporter().handleSilentException(e);
        }

        return result;
    }

    /**
     * The cast fails if the hosting context is not a ContentActivity.
     */
    public final void openAudioPlayer(String src) {
        ((ContentActivity) getContext()).setReaderText(src);
    }

    public final void openImageWindow(String src) {
        ImageZoomScrollDialogFragment.newInstance(src)
                .show(((ContentActivity) getContext()).getSupportFragmentManager(), ImageZoomScrollDialogFragment.TAG);
    }

    // historyUrl is ignored
    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        // Render priority is set again before every load, as in setupScrollPoller.
        getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, null);
    }

    /**
     * jsController must be assigned before this is called.
     */
    public final void sendToController(String str) {
        jsController.navigateToHref(str);
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }
}
