package com.prirelix.tablisto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.prirelix.tablisto.classes.dialogs.GoToPageDialogFragment;
import com.prirelix.tablisto.classes.dialogs.SimpleMessageDialogFragment;
import com.prirelix.tablisto.classes.main.TablistoMenuActivity;
import com.prirelix.tablisto.reader.app.ContentActivity;
import com.prirelix.tablisto.reader.article.ArticleCustomScrollingWebView;
import com.prirelix.tablisto.reader.document.YMPage;
import com.prirelix.tablisto.reader.navigationslider.NavigationSliderVC;
import com.prirelix.tablisto.reader.overlay.MainOverlayView;
import com.prirelix.tablisto.reader.pdf.ContentWrapperFragment;
import com.prirelix.tablisto.reader.pdf.pageview.PdfPageView;
import com.prirelix.tablisto.reader.pdf.search.fragment.SearchOnePdfFragment;
import com.prirelix.tablisto.reader.quickswitch.QuickSwitchActivity;
import com.prirelix.tablisto.reader.thumb.ThumbView;
import com.prirelix.tablisto.reader.toc.TocFragment;
import com.prirelix.tablisto.reader.overlay.textselection.TextSelectionItemView;
import com.prirelix.tablisto.classes.search.SearchResult;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import backend.BackendServer;
import unnamed.LicenseManager;
import unnamed.R;

/** Issue 13: the PDF reader, opened the app's way from a downloaded PDF tapped on a shelf. */
public class PdfReaderTest extends AppTest {

    /** Each test starts with the backend as seeded (the PDF new, not downloaded) on a new device; each test has its own sandbox (Config). */
    @Before
    public void freshBackendAndDevice() {
        backend.stop();
        backend = BackendServer.start(18080);
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(System.nanoTime()));
    }

    @Test
    @Config(instrumentedPackages = "pdf1")
    public void opensAndPagesThrough() {
        ActivityController<ContentActivity> reader = openPdf(startAsReader(), 0);
        assertEquals(4, pager(reader.get()).getAdapter().getCount());
        assertShows(reader.get(), 1);
        for (boolean shown : new boolean[] {true, false, true}) { // a tap shows the controls, the next hides them
            tap(reader.get(), 0.5f, 0.4f);
            waitFor(() -> controls(reader.get()).isShown() == shown);
        }
        long t = android.os.SystemClock.uptimeMillis(); // a swipe above the controls still turns the page
        for (int i = 0; i <= 4; i++) {
            touch(reader.get(), i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 0.9f - 0.2f * i, 0.4f, t, t + 25 * i);
        }
        waitFor(() -> pager(reader.get()).getCurrentItem() == 1);
        assertShows(reader.get(), 2);
        reader.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN));
        waitFor(() -> pager(reader.get()).getCurrentItem() == 2);
        assertShows(reader.get(), 3);
    }

    @Test
    @Config(instrumentedPackages = "pdf2")
    public void goToPageByLabel() {
        ContentActivity reader = openPdf(startAsReader(), 0).get();
        Dialog dialog = menuDialog(reader, R.id.menu_goto_page, GoToPageDialogFragment.TAG);
        ((EditText) dialog.findViewById(R.id.reader_dialog_goto_page_number_input)).setText("3");
        dialog.findViewById(R.id.reader_dialog_goto_page_number_button_go).performClick();
        waitFor(() -> pager(reader).getCurrentItem() == 2);
        assertShows(reader, 3);

        dialog = menuDialog(reader, R.id.menu_goto_page, GoToPageDialogFragment.TAG);
        ((EditText) dialog.findViewById(R.id.reader_dialog_goto_page_number_input)).setText("xii");
        dialog.findViewById(R.id.reader_dialog_goto_page_number_button_go).performClick();
        waitFor(() -> reader.getSupportFragmentManager().findFragmentByTag(SimpleMessageDialogFragment.MESSAGE_DIALOG_TAG) != null);
        assertEquals(2, pager(reader).getCurrentItem());
        assertEquals("Page not found.", reader.getSupportFragmentManager().findFragmentByTag(SimpleMessageDialogFragment.MESSAGE_DIALOG_TAG).getArguments().getString("message"));
    }

    @Test
    @Config(instrumentedPackages = "pdf3")
    public void tableOfContentsOpensAChapter() {
        ContentActivity reader = openPdf(startAsReader(), 0).get();
        TocFragment toc = (TocFragment) menuFragment(reader, R.id.menu_toc, TocFragment.TAG);
        ListView list = (ListView) toc.getDialog().findViewById(R.id.TocListView);
        assertEquals(4, list.getCount());
        assertEquals("Quay life", ((TextView) find(list.getChildAt(2), TextView.class)).getText().toString());
        list.performItemClick(list.getChildAt(2), 2, 2);
        waitFor(() -> pager(reader).getCurrentItem() == 2);
        assertShows(reader, 3);
    }

    @Test
    @Config(instrumentedPackages = "pdf4")
    public void searchListsHitsAndOpensTheirPage() {
        ContentActivity reader = openPdf(startAsReader(), 0).get();
        SearchOnePdfFragment search = (SearchOnePdfFragment) menuFragment(reader, R.id.menu_search_pdf, "SearchOnePdfFragment");
        search.searchInput.setText("boatyard");
        search.searchInput.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> search.results.size() == 1);
        ListView hits = (ListView) search.getDialog().findViewById(R.id.reader_pdf_search_listview);
        assertEquals("boatyard", ((SearchResult) hits.getItemAtPosition(1)).query);
        hits.performItemClick(hits.getChildAt(1), 1, 1);
        waitFor(() -> pager(reader).getCurrentItem() == 1);
        assertShows(reader, 2);
        assertNotNull(find(screen(reader).getView(), TextSelectionItemView.class));
    }

    @Test
    @Config(instrumentedPackages = "pdf5")
    public void readingPositionIsRestoredOnReopening() {
        TablistoMenuActivity menu = startAsReader();
        ActivityController<ContentActivity> reader = openPdf(menu, 0);
        pager(reader.get()).setCurrentItem(3, false);
        waitFor(() -> true);
        reader.get().finish(); // leaving the reader, as back does; its result goes to the shelf's activity
        reader.pause().stop().destroy();
        shadowOf(menu).receiveResult(reader.getIntent(), shadowOf(reader.get()).getResultCode(), shadowOf(reader.get()).getResultIntent());
        waitFor(() -> true);
        ContentActivity again = openPdf(menu, 1).get();
        assertEquals(3, pager(again).getCurrentItem());
        assertShows(again, 4);
    }

    @Test
    @Config(instrumentedPackages = "pdf6")
    public void linksOpenTheWebOrTheirPage() {
        ContentActivity reader = openPdf(startAsReader(), 0).get();
        tap(reader, 0.5f, 0.2f); // links open while the controls show
        waitFor(() -> controls(reader).isShown());
        tapLink(reader);
        waitFor(() -> reader.getTabNavigation().getCurrentPosition() == 2);
        android.webkit.WebView web = find(reader.getTabNavigation().getFragment(2).getView(), android.webkit.WebView.class);
        waitFor(() -> web.getUrl() != null);
        assertTrue(web.getUrl(), web.getUrl().startsWith("http"));

        reader.getTabNavigation().onItemChanged(0, false, 0); // back to the reader tab
        waitFor(() -> reader.getTabNavigation().getCurrentPosition() == 0);
        pager(reader).setCurrentItem(3, false);
        waitFor(() -> screen(reader) != null && screen(reader).getCurrentOrFirstPage().pageNumber == 4);
        tapLink(reader);
        waitFor(() -> pager(reader).getCurrentItem() == 0);
        assertShows(reader, 1);
    }

    @Test
    @Config(instrumentedPackages = "pdf7")
    public void sliderCalloutShowsThumbnailAndOpensItsPage() {
        ContentActivity reader = openPdf(startAsReader(), 0).get();
        tap(reader, 0.5f, 0.4f); // shows the controls, the slider among them
        waitFor(() -> controls(reader).isShown());
        NavigationSliderVC slider = find(reader.getWindow().getDecorView(), NavigationSliderVC.class);
        slider.onStartTrackingTouch(slider);
        slider.setProgress(2);
        ThumbView thumb = (ThumbView) reader.findViewById(R.id.SliderThumbView2); // pages 2 and 3 face each other
        waitFor(() -> thumb.getYmPage() != null && thumb.getYmPage().pageNumber == 3 && thumb.getDrawable() != null);
        // the page label and the thumbnails show over the slider's knob, the label set off from the page
        View label = reader.findViewById(R.id.SliderPageDisplay), thumbs = reader.findViewById(R.id.SliderThumbs);
        waitFor(() -> label.isShown() && label.getHeight() > 0 && thumbs.isShown() && thumbs.getHeight() > 0);
        int[] box = new int[2], bar = new int[2];
        thumbs.getLocationInWindow(box);
        slider.getLocationInWindow(bar);
        int knob = bar[0] + slider.getPaddingLeft() + (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight()) * slider.getProgress() / slider.getMax();
        assertTrue(box[0] + " " + knob, box[0] <= knob && knob <= box[0] + thumbs.getWidth());
        label.getLocationInWindow(box);
        View window = reader.getWindow().getDecorView();
        android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(window.getWidth(), window.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        window.draw(new android.graphics.Canvas(shot));
        assertTrue(shot.getPixel(box[0] + label.getWidth() / 2, box[1] + 1) != android.graphics.Color.WHITE);
        slider.onStopTrackingTouch(slider);
        waitFor(() -> pager(reader).getCurrentItem() == 2);
        assertShows(reader, 3);
    }

    @Test
    @Config(instrumentedPackages = "pdf8")
    public void notesTabAndThreeFingerSwipeToQuickSwitch() {
        ContentActivity reader = openPdf(startAsReader(), 0).get();
        reader.getTabNavigation().onItemChanged(1, false, 0); // the notes tab
        waitFor(() -> reader.getTabNavigation().getCurrentPosition() == 1);
        assertTrue(reader.getTabNavigation().getFragment(1) instanceof com.prirelix.tablisto.reader.notebook.NotebookFragment);
        reader.dispatchTouchEvent(threeFingers(MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
        reader.dispatchTouchEvent(threeFingers(MotionEvent.ACTION_MOVE, 700));
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(QuickSwitchActivity.class.getName(), request.intent.getComponent().getClassName());
        QuickSwitchActivity quick = Robolectric.buildActivity(QuickSwitchActivity.class, request.intent).setup().get();
        ViewGroup row = (ViewGroup) quick.findViewById(R.id.quickTableRow);
        assertEquals(1, row.getChildCount());
        assertEquals(LicenseManager.getInstance().getLicense("lic-1001").getDocument().getTitle(), ((TextView) row.getChildAt(0).findViewById(R.id.quickItemText)).getText().toString());
        row.getChildAt(0).performClick();
        waitFor(quick::isFinishing);
        assertEquals("lic-1001", shadowOf(quick).getResultIntent().getStringExtra("LicenseUID"));
        shadowOf(reader).receiveResult(request.intent, shadowOf(quick).getResultCode(), shadowOf(quick).getResultIntent());
        waitFor(() -> reader.getTabNavigation().getCurrentPosition() == 0);
        assertShows(reader, 1);
    }

    @Test
    @Config(instrumentedPackages = "pdf9")
    public void doubleTapZoomsPansAndFitsAgain() {
        ContentActivity reader = openPdf(startAsReader(), 0).get();
        PdfPageView view = (PdfPageView) screen(reader).getPageScrollView(screen(reader).getCurrentOrFirstPage()).getPageView();
        waitFor(() -> view.getHeight() > 0);
        int height = view.getHeight();
        doubleTap(reader, 0);
        waitFor(() -> view.getHeight() > height);
        assertTrue(ContentWrapperFragment.isZoomViewMode());
        android.view.View scroll = screen(reader).getPageScrollView(screen(reader).getCurrentOrFirstPage()).getTwoDScrollVC();
        long d = android.os.SystemClock.uptimeMillis() + 1000;
        pager(reader).dispatchTouchEvent(MotionEvent.obtain(d, d, MotionEvent.ACTION_DOWN, 300, 400, 0));
        pager(reader).dispatchTouchEvent(MotionEvent.obtain(d, d + 50, MotionEvent.ACTION_MOVE, 250, 350, 0));
        pager(reader).dispatchTouchEvent(MotionEvent.obtain(d, d + 100, MotionEvent.ACTION_MOVE, 200, 300, 0));
        pager(reader).dispatchTouchEvent(MotionEvent.obtain(d, d + 150, MotionEvent.ACTION_UP, 200, 300, 0));
        waitFor(() -> scroll.getScrollY() > 0);
        doubleTap(reader, 2000); // back to the page fitted to the screen
        waitFor(() -> ContentWrapperFragment.isNormalViewMode() && view.getHeight() == height);
    }

    @Test
    @Config(instrumentedPackages = "pdf10")
    public void landscapeShowsTwoPageSpreads() {
        org.robolectric.RuntimeEnvironment.setQualifiers("land");
        ContentActivity reader = openPdf(startAsReader(), 0).get();
        assertEquals(3, pager(reader).getAdapter().getCount()); // page 1 alone, 2 and 3 side by side, 4
        pager(reader).setCurrentItem(1, false);
        waitFor(() -> screen(reader) != null && screen(reader).getPagesLayout().getChildCount() == 2);
        assertShows(reader, 2);
    }

    // --- the way there: log in, sync, download from the inbox shelf, tap to open ---

    /** Taps the downloaded PDF on the shelf and starts the reader the launch asked for. */
    @Test
    @Config(instrumentedPackages = "pdf11")
    public void anArticleLinkOnAPageOpensTheArticle() {
        ContentActivity reader = openPdf(startAsReader(), 0).get();
        // page 1's overlay (the backend's items.json) has a box at 38,360 sized 330x40 (page units) that links the magazine's second article in its repub: a tap in its middle, where the page shows it
        YMPage page = screen(reader).getCurrentOrFirstPage();
        View shown = screen(reader).getPageScrollView(page).getPageView();
        waitFor(() -> screen(reader).getPageScrollView(page).getOverlayViewGroup() != null && shown.getHeight() > 0);
        android.graphics.Point middle = new android.graphics.Point();
        page.scalePoint(shown.getHeight(), new android.graphics.Point(38 + 165, 360 + 20), middle);
        int[] at = new int[2];
        shown.getLocationInWindow(at);
        View window = reader.getWindow().getDecorView();
        tap(reader, (at[0] + middle.x) / (float) window.getWidth(), (at[1] + middle.y) / (float) window.getHeight());
        waitFor(() -> reader.getTabNavigation().getAdapter().tabKeyAt(reader.getTabNavigation().getCurrentPosition()) == 4);
        ArticleCustomScrollingWebView web = find(reader.getWindow().getDecorView(), ArticleCustomScrollingWebView.class);
        waitFor(() -> {
            web.getViewTreeObserver().dispatchOnGlobalLayout(); // the page, once the book is loaded, waits for its layout (the pager leaves it unmeasured here)
            return shadowOf(web).getLastLoadDataWithBaseURL() != null && shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h1>The boatyard</h1>");
        });
    }

    private static ActivityController<ContentActivity> openPdf(TablistoMenuActivity menu, int shelf) {
        tapPdf(menu, shelf);
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ContentActivity> reader = Robolectric.buildActivity(ContentActivity.class, intent).setup();
        waitFor(() -> reader.get().findViewById(R.id.PDFReaderViewPager) != null && pager(reader.get()).getAdapter() != null);
        return reader;
    }

    /** Taps the link's line on the shown page (the backend's PDF puts it at 38..368 x 319..335 of an A5 page, y down). */
    private static void tapLink(ContentActivity reader) {
        YMPage page = screen(reader).getCurrentOrFirstPage();
        MainOverlayView overlay = (MainOverlayView) screen(reader).getPageScrollView(page).getPageView().findViewById(R.id.BaseOverlayView);
        waitFor(() -> overlay.getHeight() > 0);
        android.graphics.Point point = new android.graphics.Point();
        page.scalePoint(overlay.getHeight(), new android.graphics.Point(200, 327), point);
        int[] at = new int[2];
        overlay.getLocationInWindow(at);
        View window = reader.getWindow().getDecorView();
        tap(reader, (at[0] + point.x) / (float) window.getWidth(), (at[1] + point.y) / (float) window.getHeight());
    }

    /** The reader's controls: the slider bar with its page label and thumbnails. */
    private static View controls(ContentActivity reader) {
        return reader.findViewById(R.id.NavigationSliderViewController);
    }

    /** A finger's tap through the window, at a fraction of its width and height. */
    private static void tap(ContentActivity reader, float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        touch(reader, MotionEvent.ACTION_DOWN, x, y, t, t);
        touch(reader, MotionEvent.ACTION_UP, x, y, t, t + 50);
    }

    private static void touch(ContentActivity reader, int action, float x, float y, long down, long at) {
        View window = reader.getWindow().getDecorView();
        reader.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x * window.getWidth(), y * window.getHeight(), 0));
    }

    private static MotionEvent threeFingers(int action, float y) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[3];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[3];
        for (int i = 0; i < 3; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 + 100 * i;
            coords[i].y = y;
        }
        return MotionEvent.obtain(0, 0, action, 3, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void doubleTap(ContentActivity reader, long later) {
        long t = android.os.SystemClock.uptimeMillis() + later;
        for (long at : new long[] {t, t + 150}) {
            pager(reader).dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 200, 300, 0));
            pager(reader).dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 200, 300, 0));
        }
    }

    /** The pager's current screen shows the PDF page with its rendered image. */
    private static void assertShows(ContentActivity reader, int pageNumber) {
        ViewPager pager = pager(reader);
        ContentWrapperFragment screen = screen(reader);
        YMPage page = screen.getCurrentOrFirstPage();
        assertEquals(pageNumber, page.pageNumber);
        PdfPageView view = (PdfPageView) screen.getPageScrollView(page).getPageView();
        waitFor(() -> view.getPageViewImageWidth() > 0);
    }

    private static Fragment menuFragment(ContentActivity reader, int item, String tag) {
        shadowOf(reader).clickMenuItem(item);
        waitFor(() -> fragment(reader, tag) != null);
        return fragment(reader, tag);
    }

    private static Dialog menuDialog(ContentActivity reader, int item, String tag) {
        return ((DialogFragment) menuFragment(reader, item, tag)).getDialog();
    }

    /** A fragment by tag in the activity or in one of its fragments. */
    private static Fragment fragment(ContentActivity reader, String tag) {
        Fragment f = reader.getSupportFragmentManager().findFragmentByTag(tag);
        for (Fragment parent : reader.getSupportFragmentManager().getFragments()) {
            if (f == null && parent != null && parent.isAdded()) {
                f = parent.getChildFragmentManager().findFragmentByTag(tag);
            }
        }
        return f;
    }

}
