/*
 * Lays out a TabPager between a left and a right TabViewContainer and wires one TabPagerAdapter
 * into all three in setAdapter. As the pager's page listener, onPageEntered updates the tab strips
 * or action bar tabs and the activity title. It then records the page and page number of the
 * previously entered fragment when that fragment is a PageSource. Reader callbacks and
 * onItemChanged move the pager to a numbered page and hand that page's fragment the item, query or
 * page to show. The last accessed page and page number survive instance-state saving through
 * SavedState.
 */
package com.prirelix.tablisto.reader.tab;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.prirelix.tablisto.classes.web.BrowserFragment;
import com.prirelix.tablisto.reader.app.ContentActivity;
import com.prirelix.tablisto.reader.app.ReaderFragment;
import com.prirelix.tablisto.reader.article.ReaderArticleFragment;
import com.prirelix.tablisto.reader.document.YMPage;
import com.prirelix.tablisto.reader.notebook.NotebookFragment;
import com.prirelix.tablisto.reader.tab.interfaces.TabFragment;

import unnamed.R;
import unnamed.PageSource;
import unnamed.ReaderListener;

/**
 * TabbedNavigationViewController is a container for tab fragments in a tab pager,
 * with tab holders for each of the child fragments.
 */

public class TabbedNavigationViewController extends RelativeLayout implements ReaderListener,
                                                                        TabPager.OnPageChangeListener {

    /** Position should be set before setAdapter for correct initialization. **/
    private int initialPosition = -1;
    /**
     * Page of the last PageSource fragment left; it is passed on to the browser fragment and to
     * searches.
     */
    protected YMPage lastAccessedYMPage;
    protected int lastAccessedRealPageNumber;

    private TabPagerAdapter adapter;
    private TabViewContainer leftTabHolder;
    private TabViewContainer rightTabHolder;
    private TabPager tabPager;

    private int tabsType = 0; // 0 - no tabs, 1 - sliding tabs, 2 - actionbar tabs

    /*
     * ### TabbedNavigationFragment methods ###
     */

    public TabbedNavigationViewController(Context context) {
        super(context);
        setup(0);
    }

    public TabbedNavigationViewController(Context context, int initialPosition) {
        super(context);
        setup(initialPosition);
    }

    public TabbedNavigationViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(0);
    }

    public TabbedNavigationViewController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(0);
    }

    private void setup(int initialPosition ) {
        // Keeps a stored non-negative position, otherwise takes the argument.
        this.initialPosition = this.initialPosition >= 0 ? this.initialPosition : initialPosition;

        // sliding tabs are enabled by a resource option
        tabsType = getResources().getBoolean(R.bool.option_reader_sliding_tabs_enabled) ? 1 : 0;

        // The inflated layout must supply both tab holders and the pager under these ids.
        inflate(getContext(), R.layout.reader_tabnavigation_wrapper, this);

        leftTabHolder = (TabViewContainer) findViewById(R.id.tabnavigation_tabholder_left);
        rightTabHolder = (TabViewContainer) findViewById(R.id.tabnavigation_tabholder_right);

        // The left holder shows pages before the current one, and the right holder shows pages
        // after it.
        leftTabHolder.setViewPosition(0);
        rightTabHolder.setViewPosition(1);

        tabPager = (TabPager) findViewById(R.id.tabnavigation_pager);
        // Routes onPageEntered and onPageLeft to this controller.
        tabPager.setOnPageChangeListener(this);
    }

    /** Position should be set before setAdapter for correct initialization. **/
    public void setPositionForInitialization(int position){
        // Read by setAdapter as the starting page, then overwritten with each entered page.
        this.initialPosition = position;
    }

    public final Fragment getFragment(int id) {
        // Maps a tab key to its adapter index first; returns null when no adapter is set or the
        // key is absent.
        if (adapter != null) {
            int index = adapter.indexOfTab(id);
            if (index >= 0) {
                return adapter.getFragment(index);
            }
        }

        return null;
    }

    public TabPagerAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(TabPagerAdapter adapter) {
        // The current page is set before the adapter so the pager starts on initialPosition.
        tabPager.setCurrentPage(initialPosition);
        tabPager.setAdapter(adapter);
        // Each holder builds its tabs here and posts a selection update that needs the pager,
        // which is set later in this same method.
        leftTabHolder.setAdapter(adapter);
        rightTabHolder.setAdapter(adapter);

        this.adapter = adapter;

        if (tabsType==1) {
            updateTitle(initialPosition);
        } else if (tabsType==2) {
            // "unset" action bar title for default ActionBar tab indicator
            ((ContentActivity) getContext()).setTitle(null);
            // enable tabs mode for init
            ((ContentActivity) getContext()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            leftTabHolder.setVisibility(View.INVISIBLE);
            rightTabHolder.setVisibility(View.INVISIBLE);

            setupActionBarTabs(initialPosition);

        } else {
            // Without tabs, both strips stay hidden and only the title marks the page.
            leftTabHolder.setVisibility(View.INVISIBLE);
            rightTabHolder.setVisibility(View.INVISIBLE);

            updateTitle(initialPosition);
            setupMenuButtons(initialPosition);
        }


        leftTabHolder.setTabPager(tabPager);
        rightTabHolder.setTabPager(tabPager);

        // Runs the entry logic for the starting page, since no page change has happened yet.
        onPageEntered(initialPosition);
    }

    private void setupActionBarTabs(int position) {
        ActionBar ab = ((ContentActivity) getContext()).getSupportActionBar();
        // "unset" action bar title for default ActionBar tab indicator
        ((ContentActivity) getContext()).setTitle(null);

        boolean onCreate = false;
        // Action bar tabs are created only when none exist; later calls only change the selection.
        if (ab.getTabCount() == 0) {
            onCreate = true;
        }

        int spaceCounter = 0;
        for (int i = 0; i < adapter.getCount(); i++) {

            // Pages for which isNotBrowserTab is false get no action bar tab, so selection indexes
            // skip them.
            if (!adapter.isNotBrowserTab(i)) {
                spaceCounter++;
                continue;
            }

            if (onCreate) {

                ActionBar.Tab tab = ab.newTab();
                // The tag holds the adapter index for TabSelectionListener.
                tab.setTag(i);
                tab.setText(adapter.getPageTitle(i));
                tab.setTabListener(new TabSelectionListener());

                ab.addTab(tab, i == position);
            }

            if (i == position) {
                // Example: pages 0 to 4 with page 2 skipped and position 3 give spaceCounter 1, so
                // action bar item 2 is selected.
                ab.setSelectedNavigationItem(position - spaceCounter);
            }
        }
    }

    private void setupMenuButtons(int position) {
    }

    @Override
    public final void onItemSelected(int item, String query) {
        BrowserFragment browserFragment = (BrowserFragment) getFragment(2);
        // Stores the key of the page being left on the browser fragment before switching to page
        // 2.
        browserFragment.unsetIndex = (int) getAdapter().tabKeyAt(getCurrentPosition());

        tabPager.selectPosition(2);

        // The search is loaded together with the last accessed page.
        browserFragment.loadSearch(item, query, lastAccessedYMPage);

        tabPager.scrollToPosition(2);
    }

    @Override
    public final void onQueryChanged(String query) {
        BrowserFragment browserFragment = (BrowserFragment) getFragment(2);
        browserFragment.unsetIndex = (int) getAdapter().tabKeyAt(getCurrentPosition());

        tabPager.selectPosition(2);

        // Loads the query as a page, again with the last accessed page.
        browserFragment.loadPage(query, lastAccessedYMPage);

        tabPager.scrollToPosition(2);
    }

    public YMPage getLastAccessedYMPage() {
        return lastAccessedYMPage;
    }

    public int getLastAccessedRealPageNumber() {
        return lastAccessedRealPageNumber;
    }

    @Override
    public final void onItemChanged(int index, boolean isClick, int pos) {
        //if is click selected tab equals to page for navigation, use smooth scroll
        if (isClick && initialPosition == adapter.indexOfTab(index)) {
            // initialPosition holds the last entered page here, so this branch acts inside the
            // visible fragment without switching pages. Key 1 exports the page and key 0 scrolls
            // the reader smoothly.
            if (index == 1) {
                ((NotebookFragment) getFragment(index)).exportPage(pos);

            } else if (index == 0) {
                ((ReaderFragment) getFragment(index)).goToPageSmooth(pos, true);
            }
        } else {
            switch (index) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    // Selects the page, lets its fragment act, then scrolls, so the action reaches
                    // the fragment being shown.
                    tabPager.selectPosition(index);

                    if (index == 0 && isClick) {
                        ((ReaderFragment) getFragment(index)).goToPageSmooth(pos, true);

                    } else if (index == 1 && isClick) {
                        ((NotebookFragment) getFragment(index)).exportPage(pos);

                    } else if (index == 4 && isClick) {
                        ((ReaderArticleFragment) getFragment(index)).onPageNumberChanged(pos);
                    }

                    tabPager.scrollToPosition(index);

                    break;
                default:
                    // Only items 0 to 4 are handled; any other index throws.
                    throw new IllegalArgumentException("Tab #" + index + " does not exist in TabPagerAdapter.");
            }
        }
    }

    public final void setArticleUrl(String url) {
        // Page 4 is selected before its fragment gets the article id, then scrolled to.
        tabPager.selectPosition(4);
        ReaderArticleFragment browserFragment = (ReaderArticleFragment) getFragment(4);
        browserFragment.articleId = url;
        tabPager.scrollToPosition(4);
    }

    @Override
    public final void onPageLeft(int position) {
        TabPagerAdapter adapter = getAdapter();
        TabFragment fragment = adapter.getFragment(position);

        // The fragment of the page being left is refreshed.
        if (fragment != null && fragment instanceof TabFragment) {
            fragment.onRefresh();
        }
    }

    private void updateTitle(int position){
        String relativeTitle = (String) adapter.getPageTitle(position);
        // Key 0 shows the document title from the activity; key 2 leaves the current title
        // unchanged.
        String title = adapter.tabKeyAt(position) == 0 ? ((ContentActivity) getContext()).documentLicense.getDocument().getTitle() : relativeTitle;
        if (adapter.tabKeyAt(position) != 2) {
            ((ContentActivity) getContext()).setTitle( title );
        }
    }

    @Override
    public final void onPageEntered(int position) {
        ActionBar ab = ((ContentActivity) getContext()).getSupportActionBar();


        TabPagerAdapter adapter = getAdapter();

        if (tabsType==1) {
            leftTabHolder.updateSelection(position);
            rightTabHolder.updateSelection(position);

            updateTitle(position);
        } else if (tabsType==2) {
            // In action bar mode, entering the page with key 2 removes all action bar tabs, and
            // entering any other page recreates or reselects them.
            if (adapter.tabKeyAt(position) == 2) {
                ab.removeAllTabs();
            } else {
                setupActionBarTabs(position);
            }
        }

        // initialPosition still holds the previously entered page, so its PageSource values are
        // recorded before it is replaced.
        if (initialPosition != -1) {
            TabFragment fragment = adapter.getFragment(initialPosition);
            if (fragment instanceof PageSource) {
                setLastAccessedYMPage(((PageSource) fragment).getPage());
                setLastAccessedRealPageNumber(((PageSource) fragment).getPageNumber());
            }
        }
        initialPosition = position;

        // The entered page's fragment receives onHide on every entry.
        adapter.getFragment(position).onHide();
    }

    private void setLastAccessedYMPage(YMPage lastAccessedPage) {
        // A null page or an unset adapter is ignored, keeping the stored page.
        if (getAdapter() == null || lastAccessedPage == null) {
            return;
        }

        this.lastAccessedYMPage = lastAccessedPage;
        TabPagerAdapter adapter = getAdapter();
        // The browser fragment under key 2, when present, gets the same page.
        int index = adapter.indexOfTab(2);
        if (index >= 0) {
            TabFragment browser = adapter.getFragment(index);
            if (browser instanceof BrowserFragment) {
                ((BrowserFragment) browser).setPage(lastAccessedPage);
            }
        }
    }

    private void setLastAccessedRealPageNumber(int realPageNumber){
        // -1 marks no page number and leaves the stored value in place.
        if (getAdapter() == null || realPageNumber == -1) {
            return;
        }
        this.lastAccessedRealPageNumber = realPageNumber;
    }

    public int getCurrentPosition() {
        return tabPager.getCurrentPage();
    }

    /*
     * ### Saving ###
     */

    @Override protected Parcelable onSaveInstanceState() {
        // Only the last accessed page and page number are stored beside the superclass state.
        Parcelable superState = super.onSaveInstanceState();

        SavedState state = new SavedState(superState);
        state.lastAccessedYMPage = lastAccessedYMPage;
        state.realPageNumber = lastAccessedRealPageNumber;
        return state;
    }

    @Override protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        // Routed through the setters, so the restored values are dropped if no adapter is set yet
        // or if the page is null or the number is -1.
        setLastAccessedYMPage(savedState.lastAccessedYMPage);
        setLastAccessedRealPageNumber(savedState.realPageNumber);
    }

    static class SavedState extends BaseSavedState {
        private YMPage lastAccessedYMPage;
        private int realPageNumber;

        public SavedState(Parcel in) {
            super(in);

            // Read in the order writeToParcel writes them: superclass state, then page, then
            // number.
            lastAccessedYMPage = in.readParcelable(YMPage.class.getClassLoader());
            realPageNumber = in.readInt();
        }

        private SavedState(Parcelable state) {
            super(state);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            dest.writeParcelable(lastAccessedYMPage, flags);
            dest.writeInt(realPageNumber);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    public int getTabsType() {
        return tabsType;
    }

    final class TabSelectionListener implements ActionBar.TabListener {

        @Override
        public final void onTabSelected(ActionBar.Tab tab, FragmentTransaction fts) {
            // The tag is the adapter index set in setupActionBarTabs.
            int index = (Integer) tab.getTag();
            // Skips the page already shown, so selections made while the tabs are rebuilt for the
            // current page do not switch again. isClick false requests only a page switch.
            if (getCurrentPosition() != index ) {
                onItemChanged(index, false, 0);
            }
        }

        @Override
        public final void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fts) {}

        @Override
        public final void onTabReselected(ActionBar.Tab tab, FragmentTransaction fts) {}

    }

}
