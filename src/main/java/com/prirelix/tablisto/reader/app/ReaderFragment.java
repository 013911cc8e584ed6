/*
 * Base class for a tabbed reader screen. It chooses a document controller by document type (PDF,
 * audiobook, article or other book), registers itself for that controller's page events, and
 * leaves navigation, pager building and slider layout to subclasses through abstract methods. The
 * reading position is a list of navigation sliders. Each slider is saved as a JSON object with
 * keys pa, ra, zs, sx, sy and ac, kept in a DocumentReadingState through DatabaseManager, and
 * older string formats are converted on restore. Lifecycle order matters: onCreate picks the
 * controller and may write a start page before initPager runs, onViewCreated binds the adapter,
 * and onStart or the first onPageChanged sets up sliders. onPause saves state and stops a timer
 * that reports reading seconds per interval, and the static pageDisplayMode and documentOpened are
 * shared by every instance.
 */
package com.prirelix.tablisto.reader.app;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.dialogs.GoToPageDialogFragment;
import com.prirelix.tablisto.classes.dialogs.SimpleMessageDialogFragment;
import com.prirelix.tablisto.classes.model.Document;
import com.prirelix.tablisto.classes.model.DocumentReadingState;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.reader.article.ReaderArticleFragment;
import com.prirelix.tablisto.reader.document.OpenDocumentRef;
import com.prirelix.tablisto.reader.document.YMPage;
import com.prirelix.tablisto.reader.epub.fixed.ReaderEpubFixedFragment;
import com.prirelix.tablisto.reader.navigationslider.NavigationSliderContainerVC;
import com.prirelix.tablisto.reader.navigationslider.NavigationSliderVC;
import com.prirelix.tablisto.reader.overlay.audio.AudioPlayerFragment;
import com.prirelix.tablisto.reader.overlay.audio.AudioView;
import com.prirelix.tablisto.reader.pdf.ContentWrapperFragment;
import com.prirelix.tablisto.reader.pdf.HorizontalScrollVC;
import com.prirelix.tablisto.reader.pdf.ReaderPdfViewPager;
import com.prirelix.tablisto.reader.settings.SettingsActivity;
import com.prirelix.tablisto.reader.tab.TabbedNavigationViewController;
import com.prirelix.tablisto.reader.tab.interfaces.TabFragment;
import com.prirelix.tablisto.reader.toc.TocFragment;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ClassInstanceFactory;
import unnamed.R;
import unnamed.ReadingTracker;
import unnamed.ManualLauncher;
import unnamed.AppConfig;
import unnamed.LicenseManager;
import unnamed.AccountManager;
import unnamed.DimensionUtils;
import unnamed.SliderAdapterListener;
import unnamed.SliderSelectionListener;
import unnamed.AudiobookManager;
import unnamed.PageSource;
import unnamed.TocTree;
import unnamed.PageListener;
import unnamed.BookDocument;
import unnamed.BookManager;
import unnamed.ReadingPositionListener;
import unnamed.ReaderPagerAdapter;
import unnamed.DocumentPages;
import unnamed.DocumentHolder;
import unnamed.ReaderBackground;
import unnamed.BookReader;
import unnamed.TocNode;
import android.support.v4.view.PagerAdapter;

public abstract class ReaderFragment extends TabFragment
  implements ViewPager.OnPageChangeListener, SliderSelectionListener, PageListener, ReadingPositionListener, PageSource {
    /**
     * Shared by all reader instances. It starts at -1, becomes 0 in onCreateView when the device
     * is in landscape, and is passed to getPagesRange when slider positions are saved.
     */
    public static int pageDisplayMode = -1;
    /**
     * Static flag, reset to false at the start of every onCreate and read through
     * isDocumentOpened.
     */
    public static boolean documentOpened = false;
    /**
     * Dismissed and cleared in onPause if it is showing at that moment.
     */
    private Dialog dialog;
    /**
     * Read once from resources in onCreate. When true, onNameChanged saves the reading state on
     * every position-name change for EPUB and article documents.
     */
    private boolean alterDisplayForInkScreen;
    /**
     * Configuration orientation captured in onCreate. onPause hands it to saveReadingState, where
     * only the value 2 (landscape) selects the landscape page range.
     */
    public int savedOrientation;
    /**
     * Found in onViewCreated and null before that or when the layout has no such view, so most
     * slider code checks it first.
     */
    public NavigationSliderContainerVC sliderContainer = null;
    /**
     * Assigned in onCreate and left null when the license or document is missing, because the
     * activity finishes in that case.
     */
    public BookReader documentController;
    /**
     * Backs getPage and getPageNumber. It is refreshed in onHide, saved and restored across
     * recreation, and its page number is the one reported with reading time.
     */
    public YMPage lastAccessedPage;
    public ReaderPdfViewPager pdfViewPager;
    /**
     * Set by subclasses through setPagerAdapter. Several paths cast it to ReaderPagerAdapter or
     * PagerAdapter, so the concrete type must match the document kind.
     */
    private SliderAdapterListener pagerAdapter;
    private License license;
    private AudioView audioOverlay;
    private AudioView readAloudOverlay;
    /**
     * Taken from the isArguments flag "isArticle". When true it forces BookManager as controller
     * and hides the PDF-only and share/help menu items.
     */
    private boolean articleMode = false;
    /**
     * Current periodic task on timer. Each startReadingTimer replaces it and stopReadingTimer
     * cancels it.
     */
    private TimerTask readingTimerTask;
    private final Timer timer = new Timer();
    /**
     * elapsedRealtime of the last recorded tick. The value -1 means no interval is open, so
     * recordReadingTime skips tracking and only starts a new interval.
     */
    private long lastTickTime = -1;
    /**
     * Makes setupSliders run once per creation, from whichever comes first of onStart and the
     * first onPageChanged.
     */
    boolean slidersReady = false;

    /**
     * Builds the fragment through the class that ClassInstanceFactory resolves for clazz, using
     * its no-argument constructor. The arguments carry licenseUID and an isArticle flag. A failed
     * instantiation is reported silently and then rethrown as IllegalArgumentException.
     */
    public static <T extends ReaderFragment> T createFragment(Class<T> clazz, String licenseUID) {
        // The resolved class may be a different subclass from clazz, which is why the result is
        // cast back to T at the end without a check.
        Class<?> reloadedClass = ClassInstanceFactory.resolveClass(clazz);
        ReaderFragment fragment;

        try {
            fragment = (ReaderFragment) reloadedClass.newInstance();
        } catch (Exception e) {
            ACRA.getErrorReporter().handleSilentException(e);

            throw new IllegalArgumentException(
              "Unable to instantiate ReaderFragment. Fragment must have only no-argument constructor.");
        }

        Bundle bundle = new Bundle();
        bundle.putString("licenseUID", licenseUID);
        // Computed from the class actually instantiated, so a resolved ReaderArticleFragment runs
        // in article mode even if clazz was another subclass.
        bundle.putBoolean("isArticle", fragment instanceof ReaderArticleFragment);

        fragment.setArguments(bundle);

        return (T) fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The orientation lock is applied before the orientation is read a few lines below, so
        // savedOrientation reflects the locked state.
        ReaderBackground.applyOrientationLock(getActivity());

        alterDisplayForInkScreen = getResources().getBoolean(R.bool.reader_alter_display_for_ink_screen);

        slidersReady = false;
        savedOrientation = getResources().getConfiguration().orientation;
        documentOpened = false;
        // Resets the shared HorizontalScrollVC view mode to 0 for every new reader.
        HorizontalScrollVC.setViewMode(0);

        // Without a license or document the reader cannot open. A toast is shown only when some
        // licenses are loaded, the activity finishes, and the rest of setup is skipped, leaving
        // documentController null.
        if (getLicense() == null || getLicense().getDocument() == null) {
            new StringBuilder("Could not open Reader; license or license.getDocument() is null. currentlyOpenedLicense: ")
              .append(getLicense());

            if (LicenseManager.getInstance().licenses.size() > 0)
                ManualLauncher.showToast(getActivity().getApplicationContext(), R.string.document_error_opening);

            getActivity().finish();

        } else {
            // Article mode always uses BookManager, whatever the document type. Otherwise PDF uses
            // DocumentHolder, audiobooks use AudiobookManager and everything else uses
            // BookManager.
            articleMode = getArguments().getBoolean("isArticle", false);

            // Article mode overrides the document type; otherwise the first matching type test
            // wins.
            if (articleMode)
                documentController = BookManager.getInstance();
            else {
                if (getLicense().getDocument().isPdfDocument()) {
                    documentController = DocumentHolder.getInstance();
                } else if (getLicense().getDocument().isAudioBookDocument()) {
                    documentController = AudiobookManager.getInstance();
                } else {
                    documentController = BookManager.getInstance();
                }
            }

            // Registered here and removed in onDestroy. This fragment receives page, name and
            // position callbacks from the controller.
            documentController.addListener(this);

            // Stays true unless an explicit start page from the intent is written to the reading
            // state below.
            boolean allowPagePositionLoad = true;

            // Only a fresh creation honours the start page in the launching intent. A recreated
            // fragment keeps the position it already had.
            if (savedInstanceState == null) {
                OpenDocumentRef docRefToOpen = getActivity().getIntent().getParcelableExtra("licenseUIDToOpenDocumentRef");
                int pageNumberToOpen = docRefToOpen.getContentPageNumber(documentController);

                // A number of 0 or below means the intent asks for no specific page. For example,
                // a content page of 12 is resolved to a YMPage whose own pageNumber is then stored
                // as the active slider's page.
                if (pageNumberToOpen > 0) {
                    // The PDF controller looks pages up through its document; other controllers go
                    // through their page source.
                    YMPage page = documentController instanceof DocumentHolder ? ((DocumentHolder) documentController).document.findPageByNumber(pageNumberToOpen) : documentController.getPageSource().getPage(pageNumberToOpen);
                    int packagePageNumber = page.pageNumber;

                    // The start page is persisted before initPager runs, so the pager reads it
                    // back as the stored position.
                    if (packagePageNumber > 0) {
                        saveCurrentPage(packagePageNumber);
                        allowPagePositionLoad = false;
                    }
                }
            }
            setHasOptionsMenu(true);

            // Only non-article PDF documents and audiobooks build their pager during onCreate.
            if ((getLicense().getDocument().isPdfDocument() && !articleMode) || getLicense().getDocument().isAudioBookDocument()) {
                initPager();

                // Clears needsRestore on the PDF adapter after an explicit start page was saved.
                // onPause sets it back to true.
                if (!allowPagePositionLoad && getLicense().getDocument().isPdfDocument()) {
                    ((ReaderPagerAdapter) pagerAdapter).needsRestore = false;
                }
            }

            // Restores the two values written by onSaveInstanceState.
            if (savedInstanceState != null) {
                lastAccessedPage = savedInstanceState.getParcelable("extra_last_accessed_ympage");
                isActive = savedInstanceState.getBoolean("extra_show_actionbar", false);
            }
        }
    }

    /**
     * Caches the license from the host ContentActivity on first use. It returns null while
     * detached if nothing was cached, and the cast requires the host to be a ContentActivity.
     */
    public final License getLicense() {
        if (license == null && getActivity() != null) {
            ContentActivity activity = (ContentActivity) getActivity();
            license = activity.documentLicense;
        }
        return license;
    }

    /**
     * Does nothing without a view or a PagerWrapper. EPUB and article layouts clear the wrapper's
     * background drawable and give the wrapper and the web view the same solid colour; other
     * documents use either the background image or a parsed hex colour, chosen by a resource flag.
     */
    public final void updateBackground() {
        if (getView() == null)
            return;

        View pagerWrapper = getView().findViewById(R.id.PagerWrapper);

        if (pagerWrapper != null) {
            if (getLicense().getDocument().isEpubDocument() || articleMode) {
                DimensionUtils.setBackgroundCompat(pagerWrapper, null);
                // Article mode paints the article web view and EPUB paints the EPUB web view, so
                // the colour matches behind and inside the content.
                View view = articleMode ? getView().findViewById(R.id.ArticleWebView) :
                  getView().findViewById(R.id.EpubWebView);
                int backgroundColor;

                // When page images are shown, the hex colour string is parsed; otherwise the
                // colour value comes straight from ReaderBackground.
                if (getResources().getBoolean(R.bool.reader_show_epub_page_images))
                    backgroundColor = Color.parseColor(ReaderBackground.getBackgroundColorHex(getActivity(), true));
                else
                    backgroundColor = ReaderBackground.getBackgroundColor(getActivity(), true);

                pagerWrapper.setBackgroundColor(backgroundColor);
                view.setBackgroundColor(backgroundColor);
            } else {
                if (getResources().getBoolean(R.bool.reader_support_background_image)) {
                    ReaderBackground backgroundUtils = ReaderBackground.getInstance();
                    backgroundUtils.applyBackground(pagerWrapper, getActivity());
                } else {
                    DimensionUtils.setBackgroundCompat(pagerWrapper, null);
                    pagerWrapper.setBackgroundColor(Color.parseColor(ReaderBackground.getBackgroundColorHex(getActivity(), false)));
                }
            }
        }
    }

    /**
     * Returns no view, so subclasses must inflate the layout. The only side effect is setting the
     * shared pageDisplayMode to 0 in landscape.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        if (AppConfig.isLandscape(getActivity()))
            pageDisplayMode = 0;

        return null;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // Skips binding when the fragment is detached, the activity is finishing or the license is
        // gone, which matches the early finish in onCreate. pagerAdapter must already be set at
        // this point, because it is used without a null check.
        if (isAdded() && !getActivity().isFinishing() && getLicense() != null && getLicense().getDocument() != null) {
            updateBackground();
            // initSliders runs before the container lookup and the adapter binding, so subclasses
            // can prepare slider views first.
            initSliders();
            sliderContainer = (NavigationSliderContainerVC) getView().findViewById(R.id.NavigationSliderViewController);
            // This fragment becomes the adapter's callback before the adapter binds to the view
            // and the slider container.
            pagerAdapter.setCallback(this);
            pagerAdapter.bindItemView(getActivity(), getView(), getLicense(), sliderContainer);
        }
        // Focus is requested even when binding was skipped.
        v.requestFocus();
    }

    public void setPagerAdapter(SliderAdapterListener pagerAdapter) {
        this.pagerAdapter = pagerAdapter;
    }

    @Override
    public void onActivityCreated(Bundle instanceState) {
        super.onActivityCreated(instanceState);
    }

    /**
     * Slider setup and overlay wiring happen only when the controller's isOpen returns false and a
     * page source exists. The reading timer starts in every case.
     */
    @Override public void onStart() {
        super.onStart();

        if (!documentController.isOpen() && documentController.getPageSource() != null) {
            // Marks sliders as ready so a later onPageChanged does not set them up a second time.
            slidersReady = true;
            setupSliders();
            audioOverlay = (AudioView) getView().findViewById(R.id.reader_overlay_audio);
            // Reconnects player fragments still registered under their tags with the overlay views
            // in both directions, because onStop drops the overlay references.
            AudioPlayerFragment fragment = (AudioPlayerFragment) getFragmentManager().findFragmentByTag(
              "audioplayer");

            if (fragment != null && audioOverlay != null) {
                fragment.callback = audioOverlay;
                audioOverlay.setAudioPlayerController(fragment);
            }

            readAloudOverlay = (AudioView) getView().findViewById(R.id.reader_overlay_read_aloud);

            if (readAloudOverlay != null && getFragmentManager().findFragmentByTag("readaloudaudioplayer") != null) {
                AudioPlayerFragment readAloudFragment = (AudioPlayerFragment) getFragmentManager()
                  .findFragmentByTag("readaloudaudioplayer");
                readAloudFragment.callback = readAloudOverlay;
                readAloudOverlay.setAudioPlayerController(readAloudFragment);
            }
        }
        startReadingTimer();
    }

    /**
     * Acts only for PDF documents with a pager and adapter. It clears any selection on the page
     * fragment currently shown, if that fragment is cached.
     */
    @Override public final void onShow() {
        if (pdfViewPager == null || pagerAdapter == null || documentController == null ||
          documentController.getLicense() == null || documentController.getLicense().getDocument() == null ||
          !documentController.getLicense().getDocument().isPdfDocument())
            return;

        int currentPage = pdfViewPager.getCurrentItem();
        ContentWrapperFragment wrapper = ((ReaderPagerAdapter) pagerAdapter).getCachedFragment(currentPage);

        if (wrapper != null)
            wrapper.clearSelections();
    }

    /**
     * Unregisters from both the controller and the slider container so neither keeps calling a
     * destroyed fragment.
     */
    @Override public void onDestroy() {
        if (documentController != null)
            documentController.removeListener(this);

        if (sliderContainer != null)
            sliderContainer.removeListener(this);

        super.onDestroy();
    }

    /**
     * Shows tab toolbar 4 for articles and 0 otherwise, with visibility taken from isActive.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (articleMode)
            ((ContentActivity) getActivity()).setTabToolbarVisible(4,
              isActive, false);
        else
            ((ContentActivity) getActivity()).setTabToolbarVisible(0,
              isActive, false);
        // Requests a new layout pass after the toolbar state may have changed.
        if (getView() != null)
            getView().requestLayout();
    }

    /**
     * Runs only while attached. It sets the title when the resource allows, resyncs the toolbar,
     * restores the TOC backup when tab 0 is selected, and records the first page of the adapter's
     * current position.
     */
    @Override
    public final void onHide() {
        super.onHide();

        if (!isAdded())
            return;

        if (getResources().getBoolean(R.bool.reader_action_bar_title_supported))
            getActivity().setTitle(getLicense().getDocument().getTitle());
        else
            getActivity().setTitle(null);

        ((ContentActivity) getActivity()).setTabToolbarVisible(
          articleMode ? 4 : 0,
          isActive, false);

        if (((ContentActivity) getActivity()).isTabSelected(0))
            TocTree.getInstance().restoreBackup();

        if (pagerAdapter instanceof ReaderPagerAdapter) {
            // In landscape one position can cover more than one page, and lastAccessedPage keeps
            // the first of them. An empty result leaves the previous page in place.
            YMPage[] pages = documentController.getPages(((ReaderPagerAdapter) pagerAdapter).currentPosition,
              AppConfig.isLandscape(getActivity()));

            if (pages.length > 0)
                lastAccessedPage = pages[0];
        }
    }

    @Override public void onRefresh() {
        super.onRefresh();
    }

    /**
     * Closes any open dialog, saves slider state when the license state is below 50, marks the
     * pager for restore, and stops the timer, which records the last interval, before the
     * superclass pause.
     */
    @Override
    public void onPause() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        // The orientation from onCreate is used, not the current one.
        if (getLicense().getState() < 50)
            saveReadingState(savedOrientation);

        if (pagerAdapter instanceof ReaderPagerAdapter)
            ((ReaderPagerAdapter) pagerAdapter).needsRestore = true;

        stopReadingTimer();
        super.onPause();
    }

    /**
     * Pauses both overlays and drops the references. onStart and the play methods look the views
     * up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (audioOverlay != null) {
            audioOverlay.pause();
            audioOverlay = null;
        }

        if (readAloudOverlay != null) {
            readAloudOverlay.pause();
            readAloudOverlay = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle toSave) {
        super.onSaveInstanceState(toSave);

        ((ContentActivity) getActivity()).getTabNavigation();

        // Both values are read back in onCreate when savedInstanceState is not null.
        toSave.putBoolean("extra_show_actionbar", isActive);
        toSave.putParcelable("extra_last_accessed_ympage", lastAccessedPage);
    }

    /**
     * Registers as slider listener. When the controller is at page 1 or earlier, it configures the
     * container with one fresh slider and hides it; otherwise it sizes the slider to the adapter's
     * item count and lets updateSliders place it. Audiobooks without a container still get
     * updateSliders.
     */
    private void setupSliders() {
        if (sliderContainer != null) {
            sliderContainer.addListener(this);

            if (documentController.getCurrentPage() <= 1) {
                sliderContainer.configure(documentController, true, true, true, false);
                sliderContainer.insertSlider(false);
                sliderContainer.setVisibility(View.GONE, true);
            } else {
                sliderContainer.setNumberOfItemsOnSlider(pagerAdapter.getCount());
                updateSliders();
            }
        } else if (getLicense().getDocument().isAudioBookDocument()) {
            updateSliders();
        }
    }

    @Override
    public final YMPage getPage() {
        return lastAccessedPage;
    }

    /**
     * Returns -1 while no page has been recorded.
     */
    @Override
    public int getPageNumber() {
        return lastAccessedPage != null ? lastAccessedPage.pageNumber : -1;
    }

    /**
     * The menu is inflated before the guards, so the items exist even when the method returns
     * early. Go-to-page placement follows a resource flag, and any exception is reported instead
     * of thrown.
     */
    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.reader_action_bar, menu);

        if (!isAdded())
            return;

        if (getLicense() == null || getLicense().getDocument() == null)
            return;

        try {
            if (!getResources().getBoolean(R.bool.menu_show_gotopage_as_action))
                menu.findItem(R.id.menu_goto_page).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            else
                menu.findItem(R.id.menu_goto_page).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        } catch (Exception e) {
            ACRA.getErrorReporter().handleSilentException(e);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Sets item visibility by document kind. Non-article PDF shows settings and optional drawing;
     * audiobooks hide settings, go-to-page, share and draw; other documents show settings and hide
     * draw, and articles also hide share and help. Items that no branch touches keep their state
     * from the menu resource.
     */
    @Override public void onPrepareOptionsMenu(Menu menu) {
        if (!isAdded())
            return;

        if (menu == null || menu.findItem(R.id.menu_share) == null)
            return;

        if (getLicense() == null || getLicense().getDocument() == null)
            return;

        // A failure part way through is reported, and items already changed keep their new state.
        try {
            MenuItem share = menu.findItem(R.id.menu_share);
            if (getResources().getBoolean(R.bool.menu_share_enabled)) {
                share.setEnabled(true);
                share.setVisible(true);
            } else {
                share.setEnabled(false);
                share.setVisible(false);
            }
            if (getLicense().getDocument().isPdfDocument() && !articleMode) {
                menu.findItem(R.id.menu_settings).setEnabled(true);
                menu.findItem(R.id.menu_settings).setVisible(true);

                if (getResources().getBoolean(R.bool.option_drawing_notes_enabled)) {
                    menu.findItem(R.id.menu_draw).setEnabled(true);
                    menu.findItem(R.id.menu_draw).setVisible(true);
                }
            } else if (getLicense().getDocument().isAudioBookDocument()) {
                menu.findItem(R.id.menu_settings).setEnabled(false);
                menu.findItem(R.id.menu_settings).setVisible(false);

                menu.findItem(R.id.menu_goto_page).setEnabled(false);
                menu.findItem(R.id.menu_goto_page).setVisible(false);

                share.setEnabled(false);
                share.setVisible(false);

                menu.findItem(R.id.menu_draw).setEnabled(false);
                menu.findItem(R.id.menu_draw).setVisible(false);
            } else {
                menu.findItem(R.id.menu_settings).setEnabled(true);
                menu.findItem(R.id.menu_settings).setVisible(true);

                menu.findItem(R.id.menu_draw).setEnabled(false);
                menu.findItem(R.id.menu_draw).setVisible(false);

                if (articleMode) {
                    menu.findItem(R.id.menu_share).setEnabled(false);
                    menu.findItem(R.id.menu_share).setVisible(false);

                    menu.findItem(R.id.menu_help).setEnabled(false);
                    menu.findItem(R.id.menu_help).setVisible(false);
                }
            }

            // The TOC item appears only when the shared TocTree has a root with children.
            if (TocTree.getInstance().root != null && TocTree.getInstance().root.hasChildren()) {
                menu.findItem(R.id.menu_toc).setEnabled(true);
                menu.findItem(R.id.menu_toc).setVisible(true);
            } else {
                menu.findItem(R.id.menu_toc).setEnabled(false);
                menu.findItem(R.id.menu_toc).setVisible(false);
            }
            ContentActivity activity = (ContentActivity) getActivity();
            TabbedNavigationViewController tabbedNavigationViewController = activity.getTabNavigation();

            // Notes appear only with tab type 0, a non-article PDF and notebook support enabled.
            // Nothing here hides the item otherwise.
            if (tabbedNavigationViewController != null && tabbedNavigationViewController.getTabsType() == 0 &&
              getLicense().getDocument().isPdfDocument() && !articleMode &&
              getResources().getBoolean(R.bool.reader_notebook_supported)) {
                menu.findItem(R.id.menu_notes).setEnabled(true);
                menu.findItem(R.id.menu_notes).setVisible(true);
            }
        } catch (Exception e) {
            ACRA.getErrorReporter().handleSilentException(e);
        }
    }

    /**
     * Returns true for TOC, go-to-page, settings and help. Draw, share and notes perform their
     * action but return false, as do unknown items.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_toc) {
            TocFragment fragment = (TocFragment) getFragmentManager().findFragmentByTag(TocFragment.TAG);
            TocFragment tocFragment;

            // Opens the TOC only when none is showing under its tag. The active slider's progress
            // is turned into a page index, and the TocTree node at that index supplies the id
            // passed as the preselected audio track.
            if (fragment == null) {
                String selectedAudiotrack = null;
                if (sliderContainer != null && sliderContainer.getActiveSlider() != null) {
                    int pageNumber = documentController
                      .computePageIndex(getActivity(), sliderContainer.getActiveSlider().getProgress());

                    if (pageNumber >= 0) {
                        TocNode item1 = TocTree.getInstance().findNodeAt(pageNumber);
                        if (item1 != null) {
                            selectedAudiotrack = item1.id;
                        }
                    }
                }
                tocFragment = TocFragment.newInstance(
                  getLicense().getDocument().isAudioBookDocument(), selectedAudiotrack);

                // Setting this fragment as target lets the TOC dialog report its choice back here.
                tocFragment.setTargetFragment(this, 0);
                tocFragment.show(getFragmentManager(), TocFragment.TAG);
            }
        } else if (item.getItemId() == R.id.menu_goto_page) {
            // The flag is true for EPUB and article documents, which is also the case where
            // goToPageByLabel parses the entry as a plain number.
            GoToPageDialogFragment goToDialog = GoToPageDialogFragment
              .newInstance(getLicense().getDocument().isEpubDocument() || articleMode);
            goToDialog.show(getFragmentManager(), GoToPageDialogFragment.TAG);
        } else if (item.getItemId() == R.id.menu_settings) {
            openSettings();
        } else if (item.getItemId() == R.id.menu_help) {
            if (getLicense().getDocument().isPdfDocument() && !articleMode) {
                ManualLauncher.openManual(getActivity(), 1, getString(R.string.manual_type_reader_pdf));
            } else {
                ManualLauncher.openManual(getActivity(), 2, getString(R.string.manual_type_reader_epub));
            }
        } else if (item.getItemId() == R.id.menu_draw) {
            // Assumes a PDF pager, since it casts pagerAdapter and reads pdfViewPager. The
            // free-hand drawing toggle goes to the cached fragment of the current page.
            ContentWrapperFragment fragment = ((ReaderPagerAdapter) pagerAdapter)
              .getCachedFragment(pdfViewPager.getCurrentItem());

            if (fragment != null)
                fragment.updateFreeHandDrawing();

            return false;
        } else if (item.getItemId() == R.id.menu_share) {
            ((ContentActivity) getActivity()).shareDocument(null, 1);

            return false;
        } else if (item.getItemId() == R.id.menu_notes) {
            ContentActivity activity = (ContentActivity) getActivity();
            TabbedNavigationViewController tabbedNavigationViewController = activity.getTabNavigation();
            tabbedNavigationViewController.onItemChanged(1, false, 0);

            return false;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Builds the settings screen's visibility flags by document kind. Non-article PDF hides all
     * font settings, fixed-layout EPUB also hides background and vertical scrolling, and other
     * books follow resource flags. Orientation lock, audio-key navigation and brightness flags are
     * added for every kind, and the result is requested with code 2.
     */
    private void openSettings() {
        Intent intent = new Intent(getActivity(), SettingsActivity.class);

        if (getLicense().getDocument().isPdfDocument() && !articleMode) {
            intent.putExtra("PARAM_SHOW_FONT_DISPLAY_MODE_SETTING", false);
            intent.putExtra("PARAM_SHOW_FONT_SIZE_SETTING", false);
            intent.putExtra("PARAM_SHOW_FONT_FAMILY_SETTING", false);
            intent.putExtra("PARAM_SHOW_BACKGROUND_SETTING",
              getResources().getBoolean(R.bool.reader_support_background_selection));
            intent.putExtra("PARAM_SHOW_TAB_SETTING",
              getResources().getBoolean(R.bool.reader_settings_tap_navigation_changeable));
        } else {
            // Fixed-layout EPUB hides every font setting and also the background and vertical
            // scrolling settings, while still letting the tap setting follow its resource.
            if (this instanceof ReaderEpubFixedFragment) {
                intent.putExtra("PARAM_SHOW_FONT_DISPLAY_MODE_SETTING", false);
                intent.putExtra("PARAM_SHOW_FONT_SIZE_SETTING", false);
                intent.putExtra("PARAM_SHOW_FONT_FAMILY_SETTING", false);
                intent.putExtra("PARAM_SHOW_BACKGROUND_SETTING", false);
                intent.putExtra("PARAM_SHOW_VERTICAL_SCROLLING", false);
            } else {
                intent.putExtra("PARAM_SHOW_FONT_DISPLAY_MODE_SETTING",
                  getResources().getBoolean(R.bool.reader_epub_support_display_modes));
                intent.putExtra("PARAM_SHOW_FONT_SIZE_SETTING", true);
                intent.putExtra("PARAM_SHOW_FONT_FAMILY_SETTING", true);
                intent.putExtra("PARAM_SHOW_BACKGROUND_SETTING",
                  getResources().getBoolean(R.bool.reader_support_background_selection));
                intent.putExtra("PARAM_SHOW_VERTICAL_SCROLLING",
                  getResources().getBoolean(R.bool.reader_epub_fluid_tiny_mode));
            }
            intent.putExtra("PARAM_SHOW_TAB_SETTING",
              getResources().getBoolean(R.bool.reader_settings_tap_navigation_changeable));
        }
        intent.putExtra("PARAM_SHOW_ORIENTATION_LOCK",
          getResources().getBoolean(R.bool.reader_support_setting_orientation_lock));

        intent.putExtra("PARAM_SHOW_AUDIO_KEY_NAVIGATION",
          getResources().getBoolean(R.bool.reader_support_setting_browse_with_audio_keys));

        intent.putExtra("PARAM_SHOW_BRIGHTNESS_SETTING", true);
        startActivityForResult(intent, 2);
    }

    @Override
    public void onPageSelected(int position) {

    }

    /**
     * Turns a page-number change into a smooth navigation that is not marked as coming from the
     * TOC.
     */
    public final void onPageNumberChanged(int pageNumber) {
        goToPageSmooth(pageNumber, false);
    }

    /**
     * Navigates to the top of the page (container ratio 0.0) with no extra position properties.
     */
    public final void
    goToPageSmooth(int pageNumber, boolean isFromTOC) {
        navigateToPosition(pageNumber, 0.0, null, isFromTOC);
    }

    /**
     * Ignores a null or empty label. Non-article PDF resolves the label through DocumentPages, for
     * example "iv" to that page's number. Other documents parse the label as an integer, so "12"
     * goes to 12 and "iv" throws, which is caught. Any miss shows the page-not-found dialog
     * without the label.
     */
    public final void goToPageByLabel(String pageLabel) {
        if (pageLabel == null || "".equals(pageLabel))
            return;
        boolean success = false;

        try {
            if (getLicense().getDocument().isPdfDocument() && !articleMode) {
                DocumentPages documentPages = (DocumentPages) documentController.getPageSource();
                YMPage page = documentPages.findPageByLabel(pageLabel);

                if (page != null)
                    success = navigateToPosition(page.pageNumber, 0.0, null, false);
            } else {
                // navigateToPosition returns whether the move succeeded, which decides if the
                // dialog is shown.
                success = navigateToPosition(Integer.valueOf(pageLabel), 0.0, null, false);
            }
        } catch (NumberFormatException e) {
        }

        if (!success)
            showPageNotFound("");
    }

    public static boolean isDocumentOpened() {
        return documentOpened;
    }

    /**
     * Appends the label to the message when present, so "12" gives ": 12."; null or empty gives
     * just ".".
     */
    public final void showPageNotFound(String pageLabel) {
        String description = "";
        if (pageLabel != null && !"".equals(pageLabel))
            description += ": " + pageLabel + ".";
        else
            description += ".";

        SimpleMessageDialogFragment.createMessageOnly(
          getString(R.string.go_to_page_page_not_found) + description)
          .show(getActivity().getSupportFragmentManager(), SimpleMessageDialogFragment.MESSAGE_DIALOG_TAG);
    }

    /**
     * Implemented by subclasses to go to a location given by uuid, page index and a serialized
     * rangy selection.
     */
    public abstract void handleNavigation(String uuid, int pageIndex, String rangyJsonString);

    /**
     * Forwards the controller's position, with its container ratio and property string, to the
     * subclass navigation without the TOC flag.
     */
    @Override
    public final void onReadingPositionChanged(int pageNumber, double containerYRatio, String
      readingPositionProperties) {
        navigateToPosition(pageNumber, containerYRatio, readingPositionProperties, false);
    }

    /**
     * Moves the active slider to the page the controller selected, when a container exists.
     */
    @Override
    public final void onPositionSelected(int pageNumber) {
        if (sliderContainer != null)
            sliderContainer.setActiveSliderProgressTo(pageNumber);
    }

    /**
     * Implemented by subclasses. It returns true when the position could be shown, and
     * goToPageByLabel relies on that result.
     */
    public abstract boolean navigateToPosition(final int pageNumber,
                                               double containerYRatio, final String readingPositionProperties, final boolean isFromTOC);

    /**
     * Called from onCreate for non-article PDF and audiobook documents. For PDF, onCreate may cast
     * pagerAdapter to ReaderPagerAdapter right after this returns.
     */
    public abstract void initPager();

    /**
     * Stores the new position string on the active slider. With the ink-screen flag on EPUB or
     * article documents, the state is saved immediately; the orientation argument 1 is not 2, so
     * the portrait page range is used.
     */
    @Override
    public final void onNameChanged(String nameVal) {
        if (sliderContainer != null && sliderContainer.getActiveSlider() != null)
            sliderContainer.getActiveSlider().setRangyProgress(nameVal);
        if (alterDisplayForInkScreen && getLicense() != null && getLicense().getDocument() != null && (getLicense().getDocument().isEpubDocument() || articleMode))
            saveReadingState(1);
    }

    /**
     * Called from onViewCreated before the slider container is looked up and the adapter is bound.
     */
    public abstract void initSliders();

    /**
     * Called from setupSliders to place sliders once the document has a current page or is an
     * audiobook.
     */
    public abstract void updateSliders();

    /**
     * The first page change sets up sliders if onStart did not already do so. Later calls do
     * nothing here.
     */
    @Override
    public void onPageChanged(int pageNumber, boolean isInFullWidthState) {
        if (!slidersReady) {
            slidersReady = true;
            setupSliders();
        }
    }

    /**
     * Serialises every slider into a JSON array and stores it. Each entry holds page (pa), escaped
     * position string (ra), zoom scale and PDF zoom location (zs, sx, sy) and an active marker
     * (ac). Without a container, "[]" is stored. After an exception, whatever was collected so far
     * is still persisted.
     */
    public void saveReadingState(int orientation) {
        if (documentController == null || documentController.getLicense() == null)
            return;

        JSONArray pdfSlidersStringJson = new JSONArray();
        try {
            if (sliderContainer != null) {
                int activeSlider = -1;
                ArrayList<NavigationSliderVC> sliders = sliderContainer.getSliders();

                // The active slider's index is used; if none is active but sliders exist, index 0
                // is marked active.
                if (sliderContainer.getActiveSlider() != null && sliders.indexOf(sliderContainer.getActiveSlider()) >= 0) {
                    activeSlider = sliders.indexOf(sliderContainer.getActiveSlider());
                }
                if (sliders.size() != 0 && activeSlider == -1) {
                    activeSlider = 0;
                }

                // A null key list, for documents that are neither PDF nor EPUB, writes every key.
                List<String> availableKeys = null;

                if (getLicense().getDocument().isPdfDocument()) {
                    availableKeys = DocumentReadingState.getPdfSliderStringJsonKeys();
                } else if (getLicense().getDocument().isEpubDocument()) {
                    availableKeys = DocumentReadingState.getEpubSliderStringJsonKeys();
                }

                for (int i = 0; i < sliders.size(); ++i) {
                    NavigationSliderVC slider = sliders.get(i);
                    // The range is computed for landscape only when orientation is 2.
                    YMPage[] pages = documentController.getPagesRange(slider.getProgress(), pageDisplayMode,
                      orientation == 2);

                    // Sliders whose progress maps to no page are skipped. ac compares against the
                    // slider index, not the array position, so the correct entry stays marked.
                    if (pages != null && pages.length > 0 && pages[0] != null) {
                        boolean firstIdx = true;

                        // When the current PDF spread shows the same page as both first and second
                        // page and the range has two or more pages, the second page of the range
                        // is stored instead of the first.
                        if (getLicense().getDocument().isPdfDocument()) {
                            int currentPage = pdfViewPager.getCurrentItem();
                            ContentWrapperFragment wrapper = ((ReaderPagerAdapter) pagerAdapter)
                              .getCachedFragment(currentPage);

                            if (wrapper != null && wrapper.getFirstPage() != null && wrapper.getSecondPage() != null &&
                              wrapper.getFirstPage().equals(wrapper.getSecondPage()) && pages.length > 1)
                                firstIdx = false;
                        }

                        int pageNumber = pages[firstIdx ? 0 : 1].pageNumber;

                        // escape commas that are not already escaped
                        String rangyString = slider.getRangyProgress() != null ? slider.getRangyProgress().replaceAll("(?<!\\\\),\\s*", "\\\\,") : "";

                        // The escaping above adds a backslash before every comma that lacks one
                        // and drops the whitespace after it. For example "a,b" becomes "a\,b", "a,
                        // b" becomes "a\,b", and "a\,b" stays unchanged.
                        JSONObject sliderJson = new JSONObject();

                        if (availableKeys == null || availableKeys.contains("pa"))
                            sliderJson.put("pa", pageNumber);

                        if (availableKeys == null || availableKeys.contains("ra"))
                            sliderJson.put("ra", rangyString);

                        if (availableKeys == null || availableKeys.contains("zs"))
                            sliderJson.put("zs", sliders.get(i).getZoomScale());

                        if (availableKeys == null || availableKeys.contains("sx"))
                            sliderJson.put("sx", sliders.get(i).getZoomLocationPdfX());

                        if (availableKeys == null || availableKeys.contains("sy"))
                            sliderJson.put("sy", sliders.get(i).getZoomLocationPdfY());

                        // Example result with two sliders and the second active:
                        // [{"pa":5,...,"ac":0},{"pa":40,...,"ac":1}].
                        if (availableKeys == null || availableKeys.contains("ac"))
                            sliderJson.put("ac", activeSlider == i ? 1 : 0);

                        pdfSlidersStringJson.put(sliderJson);
                    }
                }
            }
        } catch (Exception e) {
            ACRA.getErrorReporter().handleSilentException(e);
        }

        persistSlidersString(pdfSlidersStringJson.toString());
    }

    /**
     * Finds the stored reading state by document uid, EAN, EAN extra and the document user's uid.
     * If none exists, it creates one for the current account user, then sets the string, commits
     * it and creates or updates the document row. A SQLException ends the method with no further
     * writes.
     */
    public void persistSlidersString(String slidersState) {
        if (documentController == null || documentController.getLicense() == null)
            return;

        DocumentReadingState docReadState = null;

        Document document = documentController.getLicense().getDocument();

        try {
            docReadState = DatabaseManager.getHelper().getDocumentReadingStateDao().findReadingState(
              document.getUid(),
              document.getEAN(),
              document.getEANExtra(),
              document.getUser().getUid());

            if (docReadState == null) {
                docReadState = new DocumentReadingState(document.getEAN(),
                  document.getEANExtra(), AccountManager.getUser(getActivity()).getUid());
            }

            docReadState.setSlidersString(slidersState);

            docReadState.commit(DatabaseManager.getHelper());

            DatabaseManager.getHelper().getDocumentDao().createOrUpdate(document);

        } catch (SQLException e) {

        }
    }

    /**
     * Does nothing without a slider container. Older formats are converted first, then all sliders
     * are removed and the adapter is told its data changed. The saved sliders are rebuilt from
     * last to first with zoom, position string and the saved active index restored. A failure is
     * reported and may leave only some sliders added.
     */
    public void restoreSliders(DocumentReadingState docReadState) {
        if (sliderContainer != null) {
            convertSlidersString(docReadState);

            int activeSlider = docReadState.getSavedActiveSliderIndex();

            if (docReadState.getSlidersString() != null) {
                try {
                    sliderContainer.removeAllSliders();

                    if (pagerAdapter instanceof PagerAdapter)
                        ((PagerAdapter) pagerAdapter).notifyDataSetChanged();

                    // Walks the saved entries in reverse order and adds one slider per entry.
                    for (int i = docReadState.getSlidersCount() - 1; i >= 0; --i) {
                        int pageNumber = docReadState.getSavedProgress(i);

                        double containerYRatio = 0;
                        int length = documentController.getPageSource().getPageCount();

                        // The ratio is the page as a percentage of the page count; for example
                        // page 50 of 200 gives 25.0. A page above the count, or an empty document,
                        // keeps 0.
                        if (length > 0 && pageNumber <= length) {
                            containerYRatio = (double) pageNumber / length * 100;
                        }
                        String rangyString = docReadState.getSavedRangyString(i);

                        // The saved number is mapped through the controller for the current
                        // orientation before the slider is created.
                        pageNumber = documentController.getPageNumber(pageNumber,
                          AppConfig.isLandscape(getActivity()));

                        NavigationSliderVC slider = sliderContainer.addSlider(pageNumber,
                          containerYRatio, pagerAdapter.getCount(), false, false);

                        PointF zoomLocation = docReadState.getZoomLocation(i);
                        slider.setZoomScale(docReadState.getZoomFactor(i));
                        slider.setZoomLocationPdfX(zoomLocation.x);
                        slider.setZoomLocationPdfY(zoomLocation.y);
                        slider.setRangyProgress(rangyString);
                        slider.setActive(activeSlider == i, true);
                    }
                } catch (Exception e) {
                    ACRA.getErrorReporter().handleSilentException(e);
                }
            }
        }
    }

    /**
     * Runs only when the stored string is not yet JSON. EPUB strings are converted and, for
     * encrypted books whose DRM conversion has not run, each pa is rewritten through
     * BookManager.indexToPage, the flag is set and the state is committed, so that rewrite happens
     * once per state. PDF strings are only converted here.
     */
    private void convertSlidersString(DocumentReadingState docReadState) {
        if (!docReadState.isSliderStringJson()) {
            License license = getLicense();

            if (license == null || license.getDocument() == null)
                return;

            if (license.getDocument().isEpubDocument()) {
                docReadState.convertEpubSliderStringToJson();

                boolean isEncrypted = ((BookDocument) documentController.getPageSource()).isEncrypted();
                boolean drmConversionDone = docReadState.isDrmConversionDone();

                if (isEncrypted && !drmConversionDone) {
                    try {
                        JSONArray restoredSliders = new JSONArray(docReadState.getSlidersString());

                        for (int i = 0; i < restoredSliders.length(); i++) {
                            JSONObject slider = restoredSliders.getJSONObject(i);
                            int pageClientIndex = slider.optInt("pa");
                            // Assumes an EPUB controller that is a BookManager; optInt returns 0
                            // for a missing pa, and that 0 is mapped as well.
                            slider.put("pa", ((BookManager) documentController).indexToPage(pageClientIndex));
                            restoredSliders.put(i, slider);
                        }

                        // A JSONException before this point leaves the DRM flag unset, so the
                        // rewrite is tried again on the next restore.
                        docReadState.setSlidersString(restoredSliders.toString());
                        docReadState.setDrmConversionDone(true);

                        docReadState.commit(DatabaseManager.getHelper());
                    } catch (JSONException e) {
                    }
                }

            } else if (license.getDocument().isPdfDocument()) {
                docReadState.convertPDFSliderStringToJson();
            }
        }
    }

    /**
     * Writes pageNumber into the stored sliders string so the reader opens there. It does nothing
     * when pageNumber is above the page count. It handles both the JSON format and the legacy
     * comma format, and creates a reading state if none is stored yet. Any failure is reported and
     * nothing is saved.
     */
    private void saveCurrentPage(final int pageNumber) {
        try {
            BookReader content = documentController;
            int pageCount = content.getPageSource().getPageCount();
            // A page beyond the count leaves the stored state untouched.
            if (pageNumber <= pageCount) {

                DocumentReadingState docReadState = DatabaseManager.getHelper().getDocumentReadingStateDao().findReadingState(
                  getLicense().getDocument().getUid(),
                  getLicense().getDocument().getEAN(),
                  getLicense().getDocument().getEANExtra(),
                  getLicense().getDocument().getUser().getUid());

                String slidersString = docReadState == null ? "" : docReadState.getSlidersString();

                // JSON state: the active slider's pa is replaced, so [{"pa":3,"ac":1}] with active
                // index 0 and page 12 becomes [{"pa":12,"ac":1}]. An empty JSON string starts a
                // new array with one active entry.
                if (docReadState != null && docReadState.isSliderStringJson()) {
                    JSONArray readingPosition2;

                    if (slidersString != null && !TextUtils.isEmpty(slidersString)) {
                        readingPosition2 = new JSONArray(slidersString);
                        int activeSlider = docReadState.getSavedActiveSliderIndex();

                        JSONObject object = readingPosition2.getJSONObject(activeSlider);
                        object.put("pa", pageNumber);

                        readingPosition2.put(activeSlider, object);
                    } else {
                        readingPosition2 = new JSONArray();

                        JSONObject outerObj = new JSONObject();
                        outerObj.put("pa", pageNumber);
                        outerObj.put("ac", 1);

                        readingPosition2.put(outerObj);
                    }
                    slidersString = readingPosition2.toString();
                } else if (slidersString != null && !TextUtils.isEmpty(slidersString)) {
                    // legacy format: "page;offset" entries, the last entry is the active slider index
                    String[] twoToSixteen = slidersString.split(",");
                    // Example: "5;0,20;0,1" has active index 1, so writing page 12 gives
                    // "5;0,12;0,1".
                    int lastSlider = Integer.valueOf(twoToSixteen[twoToSixteen.length - 1]);
                    twoToSixteen[lastSlider] = pageNumber + ";0";

                    StringBuilder readingPosition = new StringBuilder();

                    for (String aTwoToSixteen : twoToSixteen)
                        readingPosition.append(aTwoToSixteen).append(",");

                    slidersString = readingPosition.length() > 0 ? readingPosition.substring(0,
                      readingPosition.length() - 1) : "";
                } else {
                    // With no stored string, one slider at the page with offset 0 is written, with
                    // active index 0, for example "12;0,0".
                    slidersString = pageNumber + ";0,0";
                }

                // A missing state is created for the current account user before it is committed.
                if (docReadState == null)
                    docReadState = new DocumentReadingState(getLicense().getDocument()
                      .getEAN(), getLicense().getDocument().getEANExtra(),
                      AccountManager.getUser(getActivity()).getUid());

                docReadState.setSlidersString(slidersString);
                docReadState.commit(DatabaseManager.getHelper());
            }
        } catch (Exception e) {
            ACRA.getErrorReporter().handleSilentException(e);
        }
    }

    /**
     * Static accessors for the display mode shared by all reader instances.
     */
    public static int getDisplayMode() {
        return pageDisplayMode;
    }

    public static void setDisplayMode(int displayMode) {
        ReaderFragment.pageDisplayMode = displayMode;
    }

    /**
     * Reuses the read-aloud player fragment registered under its tag, or adds a new one. It then
     * looks up the overlay if onStop cleared it, wires player and overlay to each other and loads
     * the requested part.
     */
    public final void playReadAloud(String partToPlay) {
        AudioPlayerFragment audioPlayer = (AudioPlayerFragment) getFragmentManager()
          .findFragmentByTag("readaloudaudioplayer");

        if (audioPlayer == null) {
            audioPlayer = AudioPlayerFragment.newInstance();
            // commit schedules the add instead of running it at once, but the new player object is
            // used directly below.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(audioPlayer, "readaloudaudioplayer");
            ft.commit();
        }
        if ((readAloudOverlay == null) && (getView() != null)) {
            readAloudOverlay = (AudioView) getView().findViewById(R.id.reader_overlay_read_aloud);
        }
        audioPlayer.callback = readAloudOverlay;
        readAloudOverlay.setAudioPlayerController(audioPlayer);
        readAloudOverlay.load(partToPlay);
    }

    /**
     * Same flow as playReadAloud for the main audio player, except that the overlay and its parent
     * view are also made visible before loading.
     */
    public final void playAudio(String partToPlay) {
        AudioPlayerFragment audioPlayer = (AudioPlayerFragment) getFragmentManager()
          .findFragmentByTag("audioplayer");

        if (audioPlayer == null) {
            audioPlayer = AudioPlayerFragment.newInstance();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(audioPlayer, "audioplayer");
            ft.commit();
        }
        if ((audioOverlay == null) && (getView() != null)) {
            audioOverlay = (AudioView) getView().findViewById(R.id.reader_overlay_audio);
        }
        audioPlayer.callback = audioOverlay;
        audioOverlay.setAudioPlayerController(audioPlayer);
        audioOverlay.setVisibility(View.VISIBLE);
        ((ViewGroup)audioOverlay.getParent()).setVisibility(View.VISIBLE);
        audioOverlay.load(partToPlay);
    }

    /**
     * Empty hook that subclasses may override.
     */
    public void refreshContent() {

    }

    /**
     * Tab selection is passed to the adapter as its loading state.
     */
    @Override
    public final void setSelectedTab(boolean selected) {
        pagerAdapter.setLoading(selected);
    }

    /**
     * Swiping is enabled only while the tab is visible.
     */
    @Override
    public final void setVisibleTab(boolean visible) {
        pagerAdapter.setSwipeEnabled(visible);
    }

    /**
     * Empty hook for subclasses, called with the fullscreen change.
     */
    public void onFullscreenChanged(boolean changed) {

    }

    /**
     * Restarting first stops any running task, which also records its interval. The new task runs
     * at once and then every 1,800,000 ms (30 minutes). The immediate first run sees almost no
     * elapsed time, so it only resets lastTickTime.
     */
    public void startReadingTimer() {
        if (readingTimerTask != null)
            stopReadingTimer();

        lastTickTime = SystemClock.elapsedRealtime();

        readingTimerTask = new TimerTask() {
            @Override
            public void run() {
                recordReadingTime();
            }
        };

        // Scheduled runs execute on the Timer's background thread, while stopReadingTimer records
        // from the caller's thread.
        timer.scheduleAtFixedRate(readingTimerTask, 0, 1800000);
    }

    /**
     * Records the open interval before cancelling, so time since the last tick is not lost.
     * lastTickTime of -1 then marks no open interval.
     */
    public void stopReadingTimer() {
        if (readingTimerTask != null) {
            recordReadingTime();

            readingTimerTask.cancel();
            readingTimerTask = null;
            lastTickTime = -1;
        }
    }

    /**
     * Reports whole seconds since the last tick. For example, 1,800,500 ms becomes 1800 s, and
     * intervals under one second report nothing. The tick always advances, so the leftover
     * fraction is dropped. The page number is 0 while no page has been recorded.
     */
    public void recordReadingTime() {
        long currentTime = SystemClock.elapsedRealtime();

        if (lastTickTime != -1) {
            int timeRead = (int) TimeUnit.MILLISECONDS.toSeconds(currentTime - lastTickTime);

            if (timeRead > 0) {
                License license = getLicense();
                int page = lastAccessedPage == null ? 0 : lastAccessedPage.pageNumber;

                ReadingTracker.trackTimeRead(license, license.getUser().getUid(), page, timeRead);
            }
        }
        lastTickTime = currentTime;
    }
}
