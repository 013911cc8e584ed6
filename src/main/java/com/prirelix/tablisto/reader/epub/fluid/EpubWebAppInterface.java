/*
 * Receives calls from page script on the WebView's background thread and replays each one on the
 * thread that created this object, where the fluid web view can be changed. Every method posts a
 * Runnable to one Handler, so the calls run in the order they arrive. The null checks turn every
 * call into a no-op when no view was given, and the call that applies layout after a full content
 * load also skips a destroyed view.
 */
package com.prirelix.tablisto.reader.epub.fluid;

import android.os.Handler;
import android.webkit.JavascriptInterface;

public class EpubWebAppInterface {
    final EpubFluidCustomScrollingWebView fluidWebView;

    /**
     * A Handler made without a Looper binds to the constructing thread's Looper, so this object
     * must be built on the UI thread for the posts to run there.
     */
    private final Handler handlerOnUiThread = new Handler();

    EpubWebAppInterface(EpubFluidCustomScrollingWebView fluidWebView) {
        this.fluidWebView = fluidWebView;
    }

    /**
     * Posting instead of calling directly keeps view changes off the script bridge thread; the
     * width is applied later, after any calls already queued.
     */
    @JavascriptInterface
    public void setContentWidth(final int width) {
        if (fluidWebView == null) {
            return;
        }

        handlerOnUiThread.post(new Runnable() {
            @Override
            public void run() {
                if (fluidWebView != null) {
                    fluidWebView.setContentWidth(width);
                }
            }
        });
    }

    @JavascriptInterface
    public void openVideoPlayer(final String src, final String width, final String height) {
        if (fluidWebView == null) {
            return;
        }

        handlerOnUiThread.post(new Runnable() {
            @Override
            public void run() {
                if (fluidWebView != null) {
                    fluidWebView.openVideoPlayer(src, width, height);
                }
            }
        });
    }

    @JavascriptInterface
    public void openAudioPlayer(final String src) {
        if (fluidWebView == null) {
            return;
        }

        handlerOnUiThread.post(new Runnable() {
            @Override
            public void run() {
                if (fluidWebView != null) {
                    fluidWebView.openAudioPlayer(src);
                }
            }
        });
    }

    @JavascriptInterface
    public void openImageWindow(final String src) {
        if (fluidWebView == null) {
            return;
        }

        handlerOnUiThread.post(new Runnable() {
            @Override
            public void run() {
                if (fluidWebView != null) {
                    fluidWebView.openImageWindow(src);
                }
            }
        });
    }

    @JavascriptInterface
    public void ymSetRangyProgress(final String progressStr) {
        if (fluidWebView == null) {
            return;
        }

        handlerOnUiThread.post(new Runnable() {
            public void run() {
                if (fluidWebView != null) {
                    fluidWebView.reportAnchorFor(progressStr);
                }
            }
        });
    }

    @JavascriptInterface
    public void scrollToRangyItemAt(final int childrenIndex, final int rangyItem) {
        if (fluidWebView == null) {
            return;
        }

        handlerOnUiThread.post(new Runnable() {
            public void run() {
                if (fluidWebView != null) {
                    fluidWebView.scrollToRangyItem(childrenIndex, rangyItem);
                }
            }
        });
    }

    @JavascriptInterface
    public void scrollToAnchorAt(final int position, final int rangyItem) {
        if (fluidWebView == null) {
            return;
        }

        handlerOnUiThread.post(new Runnable() {
            public void run() {
                if (fluidWebView != null) {
                    fluidWebView.scrollToItem(position, rangyItem);
                }
            }
        });
    }


    /**
     * Uses postDelayed with a delay of 0, so it still waits behind queued work; unlike the other
     * calls it posts without first checking for a null view.
     */
    @JavascriptInterface
    public void onLoadingAllContentFinished(final int scrollX, final int height, final int position, final int childIndex) {
        int delay = 0;

        handlerOnUiThread.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (fluidWebView != null && !fluidWebView.isDestroyed()) {
                    fluidWebView.applyLayout(scrollX, height, position, childIndex);
                }
            }
        }, delay);
    }
}
