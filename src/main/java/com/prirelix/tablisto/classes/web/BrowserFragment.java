/*
 * An in-app web browser tab that loads a URL, keeps its WebView history across recreation, and
 * offers bookmarks, image clippings, opening in an external browser and Google or Wikipedia
 * searches. onCreate settles the URL in a fixed order: fragment arguments first, then a decoded
 * http or https URL from the activity intent's OpenDocumentRef, then saved state, then a fallback.
 * The web client calls back into this fragment to keep url and the activity title in step with
 * navigation. Clipping runs as an action mode: startClipping lays a ClippingNoteView over the
 * page, and the action callback either saves it as a PNG-backed note through DocumentHolder or
 * discards it via saveClipping.
 */
package com.prirelix.tablisto.classes.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.prirelix.tablisto.classes.model.Note;
import com.prirelix.tablisto.classes.model.user.User;
import com.prirelix.tablisto.reader.app.ContentActivity;
import com.prirelix.tablisto.reader.document.OpenDocumentRef;
import com.prirelix.tablisto.reader.document.YMPage;
import com.prirelix.tablisto.reader.overlay.notes.ClippingNoteView;
import com.prirelix.tablisto.reader.tab.interfaces.TabFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.acra.ACRA;

import unnamed.AccountManager;
import unnamed.AppConfig;
import unnamed.BrowserWebClient;
import unnamed.ClassInstanceFactory;
import unnamed.DocumentHolder;
import unnamed.R;
import unnamed.ManualLauncher;
import unnamed.ToolbarHost;
import unnamed.WebPageListener;

/**
 * Browser fragment.
 */
public class BrowserFragment extends TabFragment
        implements WebPageListener, BrowserWebClient.OnAppUrlListener {

    /**
     * Evaluated once, when the class loads, from the default locale's language code; for example
     * "de" gives the German subdomain. Later locale changes do not update it.
     */
    public static final String WIKIPEDIA_URL =
            "http://" + Locale.getDefault().getLanguage() + ".wikipedia.org/";
    /**
     * BrowserFragment container view.
     */
    private BrowserContainerView containerView;

    /**
     * Current web view.
     */
    protected BrowserWebView webView;

    /**
     * Web view client instance.
     */
    private BrowserWebClient webViewClient;

    /**
     * Current YMPage.
     */
    private YMPage page;

    /**
     * Together with page, this decides whether the notes menu is inflated.
     */
    private boolean allowNotes = true;

    /**
     * When true, onDestroy sets RESULT_OK on the host activity.
     */
    private boolean synOnClose = false;

    private boolean showCloseButton = false;

    /**
     * The start URL. It is replaced by arguments, the intent or saved state in onCreate, and
     * afterwards by onUrlChanged and onPageError.
     */
    protected String url = "http://www.google.com/";

    private boolean startInOverviewMode = false;

    private boolean showPadding = true;

    public int unsetIndex = -1;

    /**
     * WebView history Bundle, filled by onPause and onSaveInstanceState and replayed in
     * onCreateView; the same Bundle object is reused once created.
     */
    private Bundle webViewState;

    private boolean showAddressBar;

    /**
     * With no URL passed, onCreate keeps the default start URL; padding and the address bar are
     * both on.
     */
    public static BrowserFragment newInstance(boolean allowNotes) {
        return createInstance(null, allowNotes, true, false, false, false, true);
    }

    public static BrowserFragment createInstance(final String url, final boolean allowNotes,
            final boolean showPadding, final boolean synOnClose, final boolean startInOverviewMode,
            final boolean showCloseButton, final boolean showAddressBar) {
        // The concrete class comes from ClassInstanceFactory. If it cannot be instantiated, the
        // failure is reported silently through ACRA and a plain BrowserFragment is used, so a
        // fragment is returned either way.
        final Class<?> type = ClassInstanceFactory.getInstance(BrowserFragment.class);
        BrowserFragment fragment;
        try {
            fragment = (BrowserFragment) type.newInstance();
        } catch (final Exception e) {
            ACRA.getErrorReporter().handleSilentException(e);
            fragment = new BrowserFragment();
        }

        // Arguments survive fragment recreation, unlike fields, and onCreate reads them back under
        // these same keys.
        final Bundle args = new Bundle();
        args.putString("webview_uri", url);

        args.putBoolean("allow_notes", allowNotes);
        args.putBoolean("bundle_show_padding", showPadding);
        args.putBoolean("syn_on_close", synOnClose);
        args.putBoolean("start_in_overview_mode", startInOverviewMode);
        args.putBoolean("show_close_button", showCloseButton);
        args.putBoolean("BUNDLE_SHOW_ADDRESS_BAR", showAddressBar);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Consumes back.
     */
    @Override
    public final boolean consumesBack() {
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Boolean keys that are missing read as false.
        if (getArguments() != null) {
            allowNotes = getArguments().getBoolean("allow_notes");
            showPadding = getArguments().getBoolean("bundle_show_padding");
            synOnClose = getArguments().getBoolean("syn_on_close");
            startInOverviewMode = getArguments().getBoolean("start_in_overview_mode");
            showCloseButton = getArguments().getBoolean("show_close_button");
            showAddressBar = getArguments().getBoolean("BUNDLE_SHOW_ADDRESS_BAR");
            final String urlFromBundle = getArguments().getString("webview_uri");
            if (urlFromBundle != null) {
                url = urlFromBundle;
            }
        }
        //merge in url from intent if available
        final OpenDocumentRef openDocumentRef =
                getActivity().getIntent().getParcelableExtra("licenseUIDToOpenDocumentRef");
        if (openDocumentRef != null) {
            if (openDocumentRef.extraData != null) {
                try {
                    final String openDocumentRefUrl =
                            URLDecoder.decode(openDocumentRef.extraData, "UTF-8");
                    if (openDocumentRefUrl.contains("http://") || openDocumentRefUrl
                            .contains("https://")) {
                        url = openDocumentRefUrl;
                    }
                } catch (final UnsupportedEncodingException e) {
                }
            }
        }
        // Saved state is checked after the intent, so after recreation the page last reached wins
        // over the original request.
        if (savedInstanceState != null) {
            final String urlFromSavedInstance = savedInstanceState.getString("webview_uri");
            url = (urlFromSavedInstance != null ? urlFromSavedInstance : url);
            if (savedInstanceState.getParcelable("extra_parcelable_ympage") != null) {
                page = savedInstanceState.getParcelable("extra_parcelable_ympage");
            }
            if (savedInstanceState.getBundle("bundle_webview_history") != null) {
                webViewState = savedInstanceState.getBundle("bundle_webview_history");
            }
        }
        // Guarantees a non-null url for loadUrl in onCreateView and for openInExternalBrowser.
        if (url == null) {
            url = "http://www.google.com/";
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("webview_uri", url);
        outState.putParcelable("extra_parcelable_ympage", page);
        if (webView != null) {
            // The Bundle is created once and reused, so onCreateView replays whichever history was
            // saved last.
            if (webViewState == null) {
                webViewState = new Bundle();
            }
            webView.saveState(webViewState);
            outState.putBundle("bundle_webview_history", webViewState);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Destroys view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webViewClient != null) {
            // Detaches this fragment from the web client, so page callbacks arriving after the
            // view is gone no longer reach it.
            webViewClient.listener = null;
        }
    }

    /**
     * Creates view.
     *
     * @param inflater inflater
     * @param container container
     * @param savedInstanceState savedInstanceState
     * @return view
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // Without a container, no view is created and webView stays null.
        if (container == null) {
            return null;
        }
        final LinearLayout root =
                (LinearLayout) inflater.inflate(R.layout.web_browser_fragment, null);
        containerView = (BrowserContainerView) root.findViewById(R.id.browser_container);

        if (showCloseButton) {
            Button btn = (Button) containerView.findViewById(R.id.button_close);
            if (btn != null) {
                btn.setVisibility(View.VISIBLE);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isAdded()) {
                            getActivity().finish();
                        }
                    }
                });
            }
        }
        if (!showPadding) {
            root.setPadding(0, 0, 0, 0);
        }
        final TypedValue tv = new TypedValue();
        // The container's top padding becomes the theme's action bar height; for example, 56 dp at
        // a density of 3 gives 168 px. No padding is applied when showPadding is false.
        if (showPadding && getActivity().getTheme()
                .resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            final int actionBarHeight = TypedValue
                    .complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            containerView.setPadding(0, actionBarHeight, 0, 0);
        }
        final BrowserNavigationView navigation =
                (BrowserNavigationView) containerView.findViewById(R.id.browser_navigation);
        // The address bar is shown only when both the resource flag and the argument are true.
        navigation.setAddressBarVisible(
                getResources().getBoolean(R.bool.tab_inapp_browser_show_addressbar) && showAddressBar
        );

        webView = (BrowserWebView) containerView.findViewById(R.id.browser_webview);
        // Overview mode together with a wide viewport starts the page zoomed out to its full
        // width.
        if (startInOverviewMode) {
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
        }
        webViewClient = webView.getBrowserWebClient();
        // Page events from the web client now reach this fragment's WebPageListener and
        // OnAppUrlListener methods.
        webViewClient.listener = this;
        // Disable WebView hardware acceleration.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        navigation.setWebView(webView);
        webView.setNavigationView(navigation);
        webView.setOnBrowserActionListener(this);

        // The first argument is the download URL. Only URLs ending in ".pdf" are handed to another
        // app through ACTION_VIEW; other downloads get no action.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String s, String s1, String s2, String s3, long l) {
                if (s.endsWith(".pdf")) {
                    Intent actionIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
                    startActivity(actionIntent);
                }
            }
        });

        if (webView != null) {
            // The URL is loaded first; restoreState then replaces it with the saved history when
            // there is one.
            webView.loadUrl(url);
            if (webViewState != null) {
                webView.restoreState(webViewState);
            }
        }
        return root;
    }

    /**
     * Called when fragment is hidden.
     */
    @Override
    public final void onHide() {
        // getActivity() is null once the fragment is detached, so nothing is touched then.
        if (getActivity() != null) {
            setActivityTitle(null);
            if (getActivity() instanceof ContentActivity) {
                ((ContentActivity) getActivity()).setTabToolbarVisible(2, true, false);
            }
        }
    }

    private void setActivityTitle(final String title) {
        getActivity().setTitle(title);
    }

    /**
     * Sets the YMPage associated with fragment.
     *
     * @param ympage the YMPage associated with fragment
     */
    public final void setPage(final YMPage ympage) {
        // The menu is rebuilt because onCreateOptionsMenu shows the notes items only when a page
        // is set.
        page = ympage;
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public final void onPageError(final String urlToReplace) {
        url = urlToReplace;
        if (getActivity() != null) {
            setActivityTitle(webView.getTitle());
        }
    }

    @Override
    public final void onLoadingProgress(final int progressValue) {
        if (getActivity() != null) {
            // Activity.setProgress takes values from 0 to 10000, so the percentage is scaled by
            // 100; for example, 45 becomes 4500. The bar hides once loading reaches 100.
            getActivity().setProgressBarVisibility(progressValue < 100);
            getActivity().setProgress(progressValue * 100);
        }
    }

    @Override
    public void onPause() {
        // Relies on onCreateView having set webView before the fragment pauses.
        if (webViewState == null) {
            webViewState = new Bundle();
        }
        webView.saveState(webViewState);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The result is set only when synOnClose is true, and the host activity is still reachable
        // right after super.onDestroy.
        if (synOnClose) {
            getActivity().setResult(Activity.RESULT_OK);
        }
    }

    @Override
    public final void onUrlChanged(final WebView view, final String newUrl) {
        url = newUrl;
        if (getActivity() != null) {
            setActivityTitle(view.getTitle());
        }
    }

    /**
     * Type 0 searches Google and type 1 searches Wikipedia; any other type only updates page.
     */
    public final void loadSearch(final int type, final String searchString,
            final YMPage ymPage) {
        page = ymPage;
        if (type == 0) {
            loadGoogleSearch(searchString, ymPage);
        }
        else if (type == 1) {
            loadWikiSearch(searchString, ymPage);
        }
    }

    /**
     * str is URL-encoded as UTF-8 before it is appended. For example, type 0 with "cat" ends in
     * "search?nota=1&q=cat". An unknown type returns null.
     */
    private static String buildSearchUrl(final int type, final String str) {
        String query;
        try {
            query = URLEncoder.encode(str, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this raw fallback only
            // satisfies the checked exception.
            query = str;
        }
        if (type == 0) {
            return "http://www.google.com/search?nota=1&q=" + query;
        }
        if (type == 1) {
            return BrowserFragment.WIKIPEDIA_URL + "wiki/index.php?search=" + query;
        }
        return null;
    }

    private void loadGoogleSearch(final String str, final YMPage ymPage) {
        page = ymPage;
        loadPage(BrowserFragment.buildSearchUrl(0, str), ymPage);
    }

    private void loadWikiSearch(final String str, final YMPage ymPage) {
        page = ymPage;
        loadPage(BrowserFragment.buildSearchUrl(1, str), ymPage);
    }

    private void openInExternalBrowser(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        final Intent browserOpenIntent =
                new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserOpenIntent);
    }

    private void addBookmark() {
        if (page != null) {
            // A type 2 note at point (0, 0) for the current user, whose text is the page title, a
            // blank line, then the URL.
            final Note bookmarkNote =
                    new Note(2, page.pageType, new Point(0, 0), AccountManager.getUser(getActivity()));
            bookmarkNote.setContents(webView.getTitle() + "\n\n" + webView.getUrl());

            // When notes already exist, the sort order takes the current note count; with none,
            // the Note keeps its own default.
            if (DocumentHolder.getInstance().noteCount > 0) {
                bookmarkNote.setSortOrder(DocumentHolder.getInstance().noteCount);
            }

            DocumentHolder.getInstance().saveNote(page.pageNumber, bookmarkNote, true);
            ManualLauncher.showSnackbarShort(webView, R.string.reader_browser_bookmark_success);
        }
    }

    /**
     * Goes back in the web view history if possible.
     *
     * @return true if the web view went back, false otherwise
     */
    public final boolean injectDependencies() {
        // BrowserActivity.onBackPressed calls this and finishes the activity when it returns
        // false.
        boolean _consumesBack;
        if (webView.canGoBack()) {
            webView.goBack();
            _consumesBack = true;
        }
        else {
            _consumesBack = false;
        }
        return _consumesBack;
    }

    /**
     * Loads web page.
     *
     * @param urlToLoad url to load
     * @param ympage YMPage associated with the fragment
     */
    public final void loadPage(final String urlToLoad, final YMPage ympage) {
        page = ympage;
        // Before the view exists, the URL is only stored, and onCreateView loads it later.
        if (webView != null) {
            webView.loadUrl(urlToLoad);
        }
        else {
            url = urlToLoad;
        }
    }

    /**
     * Creates options menu.
     *
     * @param menu menu to be created
     * @param inflater menu inflater
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Items appear only when notes are allowed and a page is set; setPage invalidates the menu
        // so this runs again.
        if (allowNotes && page != null) {
            inflater.inflate(R.menu.reader_notes_webview, menu);
        }
    }

    /**
     * Deals with menu item selected.
     *
     * @param item item selected
     * @return true if handled event, false otherwise
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == R.id.menu_browser_clipping) {
            startClipping();
        }
        else if (item.getItemId() == R.id.menu_browser_bookmark) {
            addBookmark();
        }
        else if (item.getItemId() == R.id.menu_browser_external) {
            // Opens the url field, which tracks the last URL reported by onUrlChanged or
            // onPageError.
            openInExternalBrowser(url);
        }
        else {
            handled = false;
        }

        return handled;
    }

    private static void saveClippingBitmap(final Bitmap clipping, final User user,
            final Note clippingNote, final ClippingNoteView.ClipListener clipListener) {
        // One folder per user and document. Names carry the zero-padded date and time down to
        // the second.
        final String filePath =
                AppConfig
                        .getNotesImagesPath(user.getUid(), clippingNote.getDocumentEAN(),
                                clippingNote.getDocumentEANPart2());
        // The file name is the local time formatted as yyyyMMddHHmmss, for example "clipping_"
        // followed by 14 digits and ".png".
        final String fileName = "clipping_" +
                new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH)
                        .format(new Date()) + ".png";

        final File clippingDir = new File(filePath);
        // The result of mkdirs is not checked; a directory that cannot be created surfaces as an
        // IOException below, which leads to onDismissed.
        clippingDir.mkdirs();
        final File clippingFile = new File(clippingDir, fileName);
        try {
            clippingFile.createNewFile();
            final FileOutputStream out = new FileOutputStream(clippingFile);
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            clipping.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            // The listener receives only the file name, not the path; onNoteClipped stores it as
            // the note's image file name.
            clipListener.onNoteClipped(clippingNote, fileName);
        } catch (final IOException e) {
            clipListener.onDismissed();
        }
    }

    /**
     * Hides the soft keyboard and finishes any running action mode.
     */
    @Override
    public final void onShow() {
        if (getActivity() != null && getView() != null) {
            final InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
        // Finishing the mode runs onDestroyActionMode, which discards any unsaved clipping
        // overlay.
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    private boolean startClipping() {
        boolean isStartingClipping = false;
        // Only one clipping at a time: actionMode is non-null while one is running. A page is
        // required so the note has somewhere to be saved.
        if (actionMode == null && page != null) {
            // The host activity must implement ToolbarHost, or this cast throws a
            // ClassCastException.
            actionMode = ((ToolbarHost) getActivity()).getToolbar()
                    .startActionMode(actionCallback);
            // The overlay starts at the centre of the fragment's view.
            final Point position =
                    new Point(getView().getWidth() / 2, getView().getHeight() / 2);
            final ClippingNoteView clippingNote =
                    new ClippingNoteView(getActivity(), position, containerView);

            containerView.addView(clippingNote);
            // Touches go to the clipping overlay, not the page, until saveClipping restores them.
            webView.setIgnoreTouch(true);
            isStartingClipping = true;
        }
        return isStartingClipping;
    }

    /**
     * Does nothing unless a page is set, the host is a ContentActivity, and the overlay can be
     * found by its id.
     */
    private void saveClipping(final boolean saveIt) {
        if (page != null) {
            final ClippingNoteView clippingNote =
                    (ClippingNoteView) getView().findViewById(R.id.clippingNote);
            if (clippingNote != null && getActivity() instanceof ContentActivity) {
                getActivity();
                if (saveIt) {
                    getActivity().setProgressBarIndeterminateVisibility(true);

                    final Bitmap clipping = clippingNote.getClippingBitmap();
                    final Note note =
                            new Note(3, page.pageType, new Point(0, 0),
                                    AccountManager.getUser(getActivity()));
                    // UI updates inside the callbacks are posted with runOnUiThread and guarded by
                    // isAdded, since the fragment may be detached by the time they run.
                    BrowserFragment.saveClippingBitmap(
                            clipping, AccountManager.getUser(getActivity()), note,
                            new ClippingNoteView.ClipListener() {

                                @Override
                                public void onNoteClipped(final Note clippedNote,
                                        final String clippingFileName) {
                                    clippedNote.setImageFileName(clippingFileName);

                                    // Set the sort order
                                    if (DocumentHolder.getInstance().noteCount > 0) {
                                        clippedNote.setSortOrder(
                                                DocumentHolder.getInstance().noteCount);
                                    }

                                    DocumentHolder.getInstance()
                                            .saveNote(page.pageNumber, clippedNote, true);
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                if (isAdded() && getActivity() != null) {
                                                    getActivity()
                                                            .setProgressBarIndeterminateVisibility(
                                                                    false);
                                                    ManualLauncher.showSnackbarShort(webView,
                                                            R.string.notes_clipping_success
                                                    );
                                                }
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onDismissed() {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                if (isAdded() && getActivity() != null) {
                                                    getActivity()
                                                            .setProgressBarIndeterminateVisibility(
                                                                    false);
                                                    ManualLauncher.showSnackbarShort(webView,
                                                            R.string.notes_clipping_success
                                                    );
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                    );
                }
                // Destroy the ClippingNote and reset web view interactivity
                clippingNote.detach();
                // Both save and discard reach this point, so the web view always gets its touches
                // back once the overlay is removed.
                webView.setIgnoreTouch(false);
            }
        }
    }

    @Override
    public final void onAppUrl(final String licenseUID, final String ean, final String type,
            final char volume, final String contentContext, final String delta) {
        // Only a ContentActivity host can open the referenced document; other hosts ignore the
        // request.
        if (this != null && getActivity() != null && getActivity() instanceof ContentActivity) {
            final ContentActivity activity = (ContentActivity) getActivity();
            getActivity();
            activity.onOpenDocumentRequest(
                    OpenDocumentRef
                            .create(licenseUID, ean, type, volume, contentContext, delta));
        }
    }

    @Override
    public final void setSelectedTab(boolean animate) {
        if (webView != null) {
            // setSelectedTab scrolls the page down and setVisibleTab scrolls it up; both do
            // nothing before the view exists.
            webView.scrollPageDown();
        }
    }

    @Override
    public final void setVisibleTab(boolean animate) {
        if (webView != null) {
            webView.scrollPageUp();
        }
    }

    /**
     * A single callback is reused for every clipping session, and clippingSaved is reset in
     * onCreateActionMode.
     */
    private final ClippingActionCallback actionCallback = new ClippingActionCallback();

    final class ClippingActionCallback implements ActionMode.Callback {

        /**
         * Tells onDestroyActionMode whether the session ended with a save or with a dismissal.
         */
        boolean clippingSaved = false;

        // Called when the action mode is created, startActionMode() was called
        @Override
        public final boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
            clippingSaved = false;
            final MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.reader_notes_context_clipping, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called
        // after onCreateActionMode, but may be called multiple times
        // if the mode is invalidated.
        @Override
        public final boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
            return false; // Return false if nothing is done
        }

        @Override
        public final boolean onActionItemClicked(final ActionMode mode,
                final MenuItem item) {
            final boolean _consumesBack;
            if (item.getItemId() == R.id.menu_reader_context_clipping_save) {
                saveClipping(true);
                mode.finish();
                clippingSaved = true;
                _consumesBack = true;
            }
            else {
                _consumesBack = false;
            }

            return _consumesBack;
        }

        @Override
        public final void onDestroyActionMode(final ActionMode mode) {
            // Clearing this lets startClipping begin a new session.
            actionMode = null;
            if (!clippingSaved) {
                saveClipping(false);
            }
        }

    }

    /**
     * Non-null only while a clipping action mode is active; onShow and onDestroyActionMode clear
     * it.
     */
    private ActionMode actionMode;
}
