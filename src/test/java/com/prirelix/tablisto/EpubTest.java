package com.prirelix.tablisto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import com.prirelix.tablisto.classes.main.collections.download.DownloadRequestReference;
import com.prirelix.tablisto.classes.main.collections.download.DownloadRequestService;
import com.prirelix.tablisto.reader.epub.EpubContentProvider;
import com.prirelix.tablisto.reader.epub.fixed.EpubAudioInterface;
import com.prirelix.tablisto.reader.epub.fixed.EpubFixedWebView;
import com.prirelix.tablisto.reader.epub.fixed.ReaderEpubFixedFragment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.io.IOException;
import java.io.InputStream;
import unnamed.RightsChecker;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.prirelix.tablisto.classes.main.TablistoMenuActivity;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.reader.app.ContentActivity;
import com.prirelix.tablisto.reader.document.OpenDocumentRef;
import com.prirelix.tablisto.reader.epub.fluid.EpubFluidCustomScrollingWebView;
import com.prirelix.tablisto.reader.epub.fluid.EpubWebAppInterface;

import android.widget.VideoView;
import com.prirelix.tablisto.classes.dialogs.image.ImageZoomScrollDialogFragment;
import com.prirelix.tablisto.classes.video.VideoActivity;
import com.prirelix.tablisto.classes.web.BrowserWebView;
import org.junit.FixMethodOrder;
import org.junit.runners.MethodSorters;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowWebView;

import unnamed.AccountManager;
import unnamed.BookManager;
import unnamed.LicenseManager;
import unnamed.R;

/** Issue 15: EPUB reading (reflowable and fixed layout), links, media and the rights check. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Config(shadows = EpubTest.FifoPipe.class)
public class EpubTest extends AppTest {

    /** Robolectric's pipe is a temporary file that its reader may find still empty; this one is a FIFO, whose reader waits for the writer as on a device. */
    @Implements(ParcelFileDescriptor.class)
    public static class FifoPipe extends ShadowParcelFileDescriptor {
        @Implementation
        protected static ParcelFileDescriptor[] createPipe() throws IOException {
            File fifo = File.createTempFile("pipe", null);
            fifo.delete();
            fifo.deleteOnExit();
            new ProcessBuilder("mkfifo", fifo.getPath()).start().onExit().join();
            ParcelFileDescriptor write = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
            return new ParcelFileDescriptor[] {ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY), write};
        }
    }

    private static License licenceOf(String documentUid) {
        return LicenseManager.getInstance().getLicensesByDocumentUid(documentUid).isEmpty() ? null
                : LicenseManager.getInstance().getLicensesByDocumentUid(documentUid).get(0);
    }

    /** Opens the document as a shelf tap does: the first tap downloads it, the next opens the reader; returns the loaded reader. */
    private static ContentActivity open(TablistoMenuActivity menu, String documentUid) {
        waitFor(() -> licenceOf(documentUid) != null);
        menu.onDocumentOpened(new OpenDocumentRef(licenceOf(documentUid), 0));
        waitFor(() -> licenceOf(documentUid).getState() >= 40);
        menu.onDocumentOpened(new OpenDocumentRef(licenceOf(documentUid), 0));
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), started.getComponent().getClassName());
        ContentActivity reader = Robolectric.buildActivity(ContentActivity.class, started).setup().get();
        waitFor(() -> BookManager.getInstance().document != null && reader.getTabNavigation().getAdapter() != null);
        return reader;
    }

    /** The friend's reflowable book, Letters from the Lighthouse, open with its first chapter loaded. */
    private static ContentActivity openLetters() {
        ContentActivity reader = open(startAs("friend@example.com", "secret2"), "doc-epub-002");
        waitFor(() -> shadowOf((WebView) reader.findViewById(R.id.EpubWebView)).getLastLoadDataWithBaseURL() != null);
        return reader;
    }

    @Test
    public void chaptersOfAReflowableEpubLoadWithTheReadersSettings() throws Exception {
        ContentActivity reader = openLetters();
        EpubFluidCustomScrollingWebView web = (EpubFluidCustomScrollingWebView) reader.findViewById(R.id.EpubWebView);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        assertEquals(EpubContentProvider.authority, page.baseUrl);
        assertTrue(page.data.contains("<h1>The first letter</h1>"));
        // the provider answers the chapter's stylesheet and the reader's generated one; the page's client its script
        assertTrue(read(EpubContentProvider.authority + "style.css").contains("font-family:serif"));
        String readerCss = page.data.replaceAll("(?s).*href=\"(v\\d+_tablisto_epub_portrait.css)\".*", "$1");
        assertTrue(read(EpubContentProvider.authority + readerCss).contains("column"));
        assertTrue(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, EpubContentProvider.authority + "tablisto_epub_script.js") != null);
        // the page's script reports its layout: the page numbers show
        EpubWebAppInterface js = (EpubWebAppInterface) shadowOf(web).getJavascriptInterface("YMEpubFluidWebView");
        js.onLoadingAllContentFinished(ContentActivity.getScreenSize().x * 3, ContentActivity.getScreenSize().y, ContentActivity.getScreenSize().x, 0);
        waitFor(() -> reader.findViewById(R.id.EpubPageNumberView).getVisibility() == View.VISIBLE);
        // night mode from the settings: the chapter is built again in night colours
        String dayPage = page.data;
        PreferenceManager.getDefaultSharedPreferences(reader).edit().putString("pref_epub_display_mode", "1").commit();
        waitFor(() -> !shadowOf(web).getLastLoadDataWithBaseURL().data.equals(dayPage));
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("_tablisto_epub_portrait_nightmode.css"));
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h1>The first letter</h1>"));
        // font size from the settings: the page's script scales the text from the old size to the new
        PreferenceManager.getDefaultSharedPreferences(reader).edit().putString("pref_fontsize", "150").commit();
        waitFor(() -> loads(web).contains("javascript:adjustFontSizeFromTo(100,150)"));
        // paging instead of scrolling from the settings: the chapter is laid out again in pages
        String scrolledPage = shadowOf(web).getLastLoadDataWithBaseURL().data;
        PreferenceManager.getDefaultSharedPreferences(reader).edit().putBoolean("pref_epub_vertical_scrolling", false).commit();
        web.getViewTreeObserver().dispatchOnGlobalLayout();
        waitFor(() -> !shadowOf(web).getLastLoadDataWithBaseURL().data.equals(scrolledPage));
        assertFalse(web.verticalScrollingEnabled);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<div class=\"tablisto_page_breaks\">"));
        assertFalse(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("tablisto_page_break_vertical"));
        // the page reports its pages; a tap at the right edge turns to the next, scrolling on by a screen
        int screen = ContentActivity.getScreenSize().x;
        js.onLoadingAllContentFinished(screen * 10, ContentActivity.getScreenSize().y, screen, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the reload's own scroll restore, 0.8 s after it, runs first
        int before = web.getScrollX();
        for (int tap = 1; tap <= 5; tap++) {
            long now = SystemClock.uptimeMillis();
            web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, screen - 5, 200, 0));
            web.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, screen - 5, 200, 0));
            for (int frame = 0; frame < 60; frame++) {
                SystemClock.sleep(16); // the turn's animation posts itself again each frame: the paused clock moves on between frames only
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            assertEquals(before + screen * tap, web.getScrollX());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the reader sees the scroll stop
        }
        // the fourth tap reached the chapter's last page, the fifth one turns past it: the next chapter opens
        web.getViewTreeObserver().dispatchOnGlobalLayout(); // the chapter waits for the page's layout (the pager leaves it unmeasured here)
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h1>Winter storms</h1>"));
    }

    private static String read(String uri) throws Exception {
        try (InputStream in = context().getContentResolver().openInputStream(Uri.parse(uri))) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes); // readAllBytes would seek, which a pipe can't
            return bytes.toString("UTF-8");
        }
    }

    /** Takes a free title as the store's "get" does: a download request through the app's download service. */
    private static String getFree(TablistoMenuActivity menu, String documentUid, String ean) {
        DownloadRequestService[] service = new DownloadRequestService[1];
        context().bindService(new Intent(context(), DownloadRequestService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service[0] = ((DownloadRequestService.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        waitFor(() -> service[0] != null);
        service[0].startDownload(new DownloadRequestReference(documentUid, "iap", false, ean, null, null, false), AccountManager.getUser(menu));
        return documentUid;
    }

    @Test
    public void fixedLayoutEpubShowsSpreadsAndReadsAloud() {
        TablistoMenuActivity menu = startApp();
        ContentActivity reader = open(menu, getFree(menu, "doc-epub-003", "9780000000035"));
        assertTrue(BookManager.getInstance().document.loaded);
        assertTrue(reader.getTabNavigation().getFragment(0) instanceof ReaderEpubFixedFragment);
        waitFor(() -> find(reader.getWindow().getDecorView(), EpubFixedWebView.class) != null);
        EpubFixedWebView page = find(reader.getWindow().getDecorView(), EpubFixedWebView.class);
        waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        // the first page, a lone right-hand page, shows in the right page's place at its size (600x800), with its media overlay
        String spread = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(spread, spread.contains("<div class=\"tablisto_epubfixed_spreadRightPage\" style=\"left: 0px; top: 0px; width: 600px; height: 800px;\"><iframe src=\"page1.xhtml\""));
        assertTrue(spread.contains("page1.smil"));
        // read-aloud: the page's media overlay script asks for the first phrase's audio
        ((EpubAudioInterface) shadowOf(page).getJavascriptInterface("YMEpubAudioInterface")).playReadAloudAudio("audio/page1.wav", 0, 1);
        waitFor(() -> reader.getSupportFragmentManager().findFragmentByTag("readaloudaudioplayer") != null);
    }

    @Test
    public void rightsAreCheckedAndABookWithoutRightsOpensPlain() {
        TablistoMenuActivity menu = startApp();
        ContentActivity reader = open(menu, getFree(menu, "doc-epub-003", "9780000000035"));
        assertEquals(null, RightsChecker.getInstance().rightsXml);
        assertTrue(reader.getTabNavigation().getFragment(0) instanceof ReaderEpubFixedFragment);
    }

    @Test
    public void linksInABookGoToAnotherChapterAndToTheWeb() {
        ContentActivity reader = openLetters();
        EpubFluidCustomScrollingWebView web = (EpubFluidCustomScrollingWebView) reader.findViewById(R.id.EpubWebView);
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // a tap on the chapter link: the WebView resolves it against the page's base URL and asks the client
        String chapterLink = page.replaceAll("(?s).*<a href=\"([^\"]*)\">Next letter.*", "$1");
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, EpubContentProvider.authority + chapterLink));
        web.getViewTreeObserver().dispatchOnGlobalLayout(); // the page waits for its layout (the pager leaves it unmeasured here)
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h1>Winter storms</h1>"));
        // a tap on the web link opens it in the reader's browser tab
        String webLink = page.replaceAll("(?s).*<a href=\"([^\"]*)\">Lighthouses.*", "$1");
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, webLink));
        waitFor(() -> reader.getTabNavigation().getAdapter().tabKeyAt(reader.getTabNavigation().getCurrentPosition()) == 2);
        waitFor(() -> find(reader.getWindow().getDecorView(), BrowserWebView.class) != null);
        waitFor(() -> loads(find(reader.getWindow().getDecorView(), BrowserWebView.class)).contains(webLink));
    }

    @Test
    public void embeddedVideoPlaysAndImagesOpenZoomable() throws Exception {
        ContentActivity reader = openLetters();
        EpubFluidCustomScrollingWebView web = (EpubFluidCustomScrollingWebView) reader.findViewById(R.id.EpubWebView);
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        EpubWebAppInterface js = (EpubWebAppInterface) shadowOf(web).getJavascriptInterface("YMEpubFluidWebView");
        // the page's script hands a tapped video to the app: the video player plays it from the book through the provider
        String video = EpubContentProvider.authority + page.replaceAll("(?s).*<video src=\"([^\"]*)\".*", "$1");
        js.openVideoPlayer(video, "320px", "240px");
        waitFor(() -> shadowOf(reader).peekNextStartedActivity() != null);
        Intent started = shadowOf(reader).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, started).setup().get();
        assertEquals(video, shadowOf((VideoView) player.findViewById(R.id.MyVideoView)).getVideoURIString());
        assertTrue(read(video).contains("ftyp"));
        // a tapped image opens zoomable, loaded from the book
        String image = EpubContentProvider.authority + page.replaceAll("(?s).*<img src=\"([^\"]*)\".*", "$1");
        js.openImageWindow(image);
        waitFor(() -> reader.getSupportFragmentManager().findFragmentByTag(ImageZoomScrollDialogFragment.TAG) != null);
        DialogFragment zoom = (DialogFragment) reader.getSupportFragmentManager().findFragmentByTag(ImageZoomScrollDialogFragment.TAG);
        waitFor(() -> zoom.getDialog().findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, zoom.getDialog().findViewById(R.id.image_zoom).getVisibility());
    }
}
