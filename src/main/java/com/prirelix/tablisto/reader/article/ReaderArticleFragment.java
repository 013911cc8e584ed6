/*
 * Shows an article in the fluid EPUB reader, using its own layout and a ReaderPagerController as
 * pager adapter. initPager creates the controller, and most page methods use it, so they rely on
 * initPager having run. The current page number is saved in the instance state and restored when
 * the view is recreated. saveReadingState writes the page into the stored sliders JSON, and
 * persistSlidersString then tells the hosting activity that the reading state changed. When the
 * page changes, the fragment jumps to the article set in articleId, or to page 1 if that article
 * cannot be found.
 */
package com.prirelix.tablisto.reader.article;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.model.DocumentReadingState;
import com.prirelix.tablisto.classes.model.listener.DocumentReadingStateListener;
import com.prirelix.tablisto.reader.app.ContentActivity;
import com.prirelix.tablisto.reader.epub.fluid.ReaderEpubFluidFragment;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.R;
import unnamed.BookManager;
import unnamed.EpubResource;
import unnamed.ReaderPagerController;
import unnamed.TocTree;

/**
 * A view for displaying an Article.
 * 
 * Subclasses the Fluid class to provide article-specific functionality.
 * Overrides some pager functionality.
 */
public class ReaderArticleFragment extends ReaderEpubFluidFragment {

    /**
     * Set from the hosting activity in onAttach and cleared in onDetach, so it is null whenever
     * the fragment is detached.
     */
    private DocumentReadingStateListener readingStateListener;

    public String articleId = null;
    private ReaderPagerController pageController;
    private final String pageNumberKey;

    public ReaderArticleFragment () {
        pageNumberKey = "bundleRealPageNumber";
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.reader_article_web_window, container, false);
    }

    @Override
    public void onAttach (Activity activity) {
        super.onAttach(activity);
        try {
            readingStateListener = (DocumentReadingStateListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ExchangeCodeCallbackListener");
        }
    }

    @Override
    public void onDetach () {
        readingStateListener = null;
        super.onDetach();
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The saved page is restored only if the pager controller already exists; the table of
        // contents swaps in its backup on any recreation, whether or not a page was saved.
        if (savedInstanceState != null) {
            if (pageController != null) {
                onPageNumberChanged(savedInstanceState.getInt(pageNumberKey, 1));
            }
            TocTree.getInstance().swapBackup();
        }
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        // Written before super, under the same key that onViewCreated reads, with page 1 as the
        // default there.
        if (pageController != null) {
            outState.putInt(pageNumberKey, pageController.getCurrentPageNumber());
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Must run before the navigation and reading-state methods, which call the controller without
     * a null check.
     */
    @Override
    public final void initPager () {
        pageController = new ReaderPagerController();
        setPagerAdapter(pageController);
    }

    @Override
    public final void onRefresh () {
        if (pageController != null) {
            ((ContentActivity) getActivity()).getTabNavigation();
        }
        super.onRefresh();
    }

    // region Page Controller methods

    @Override
    public final int getPageNumber () {
        return pageController != null ? pageController.getCurrentPageNumber() : -1;
    }

    @Override
    public final boolean navigateToPosition (int pageIndex, double pageLocation, String href, boolean animated) {
        // Navigation always runs without animation, because the animated argument is not passed
        // on.
        return pageController.goToPosition(pageIndex, pageLocation, href, false);
    }

    @Override
    public final void handleNavigation (String resourceFullPath, int percentage, String elementId) {
        pageController.navigateToReference(elementId, resourceFullPath);
    }

    // endregion


    // region Reading Progress

    @Override
    public final void saveReadingState (int activeSliderIndex) {

        // On a database or JSON failure nothing is persisted and the error is logged.
        try {
            // The reading state is looked up by the document's uid, EAN and EAN extra together
            // with the user's uid.
            DocumentReadingState readingState = DatabaseManager.getHelper()
                    .getDocumentReadingStateDao().findReadingState(getLicense().getDocument().getUid(), getLicense().getDocument().getEAN(),
                            getLicense().getDocument().getEANExtra(),
                            getLicense().getDocument().getUser().getUid());

            String systemString = readingState.getSlidersString();
            int savedActiveSliderIndex = readingState.getSavedActiveSliderIndex();
            JSONArray sliders = new JSONArray(systemString);
            // The slider that gets updated is the one at the index saved in the reading state, not
            // the activeSliderIndex argument; its page number is replaced and its other three
            // values are reset to 0.
            JSONObject activeSlider = sliders.getJSONObject(savedActiveSliderIndex);

            activeSlider.put("pa", pageController.getPageNumber());
            activeSlider.put("zs", 0);
            activeSlider.put("sx", 0);
            activeSlider.put("sy", 0);

            String slidersString = sliders.toString();
            persistSlidersString(slidersString);

        } catch (SQLException | JSONException e) {
            Log.e("ReaderArticleFragment", "Could not save reading state", e);
        }
    }

    /**
     * Saves through the parent class first, then notifies the activity if one is still attached.
     */
    @Override
    public final void persistSlidersString (String slidersString) {
        super.persistSlidersString(slidersString);
        if (readingStateListener != null) {
            readingStateListener.onDocumentReadingStateChangedExternally();
        }
    }

    // endregion

    @Override
    public final void onPageChanged (int pageNumber, boolean calculateCounts) {
        super.onPageChanged(pageNumber, calculateCounts);

        getActivity().invalidateOptionsMenu();

        // When articleId resolves to a resource, the pager jumps to it, using articleId as the
        // element id and the resource id as the path; if articleId is unset or unknown, the reader
        // falls back to page 1.
        EpubResource epubResource = null;
        String articleHref = null;
        if (articleId != null) {
            epubResource = ((BookManager) documentController).findByResourceId(articleId);
            if (epubResource != null) {
                articleHref = epubResource.resourceId;
            }
        }
        if (articleHref != null) {
            pageController.navigateToReference(articleId, articleHref);
        } else {
            onPageNumberChanged(1);
        }
    }
}
