/*
 * Shows a PDF in a pager whose pages come from a ReaderPagerAdapter; pager events are forwarded to
 * that adapter. Saved reading state is restored onto the slider container, and page numbers become
 * pager positions through the DocumentHolder mapping for the saved orientation. Link taps go to
 * internal pages or references, or become URLs passed to the activity or, for media, to a
 * WebViewActivity. Search results from the launch intent or the menu appear in a
 * SearchOnePdfFragment dialog, and per-page results go to the cached page fragment. Between
 * onCreate and onDestroy, any preference change redraws the background.
 */
package com.prirelix.tablisto.reader.pdf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.model.DocumentReadingState;
import com.prirelix.tablisto.classes.search.SearchResult;
import com.prirelix.tablisto.classes.web.WebViewActivity;
import com.prirelix.tablisto.reader.app.ContentActivity;
import com.prirelix.tablisto.reader.app.ReaderFragment;
import com.prirelix.tablisto.reader.document.OpenDocumentRef;
import com.prirelix.tablisto.reader.document.YMPage;
import com.prirelix.tablisto.reader.navigationslider.NavigationSliderContainerVC;
import com.prirelix.tablisto.reader.pdf.search.fragment.SearchOnePdfFragment;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Locale;

import unnamed.AppConfig;
import unnamed.R;
import unnamed.BookManager;
import unnamed.DimensionUtils;
import unnamed.DocumentHolder;
import unnamed.DocumentPages;
import unnamed.PageLink;
import unnamed.LinkTypeUtils;
import unnamed.PageSearchListener;
import unnamed.ReaderListener;
import unnamed.ReaderPagerAdapter;
import unnamed.ReaderViewCallback;
import unnamed.AccountManager;

public class ReaderPdfFragment extends ReaderFragment implements PageSearchListener, SharedPreferences.OnSharedPreferenceChangeListener, ReaderViewCallback {
    /**
     * Set in both onCreateView and onActivityCreated. When true, the search results in the intent
     * are not shown again after the fragment is recreated.
     */
    private boolean savedStateExists;
	private ReaderPagerAdapter pagerAdapter3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Paired with the unregister call in onDestroy so the listener does not outlive the
		// fragment.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
	}
	
    @Override
	public final void initPager() {
		// Must run before any method that uses pagerAdapter3.
		pagerAdapter3 = new ReaderPagerAdapter(getActivity(), this, getChildFragmentManager());
    	setPagerAdapter(pagerAdapter3);
	}
    
	@Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container,savedInstanceState);
		
        savedStateExists = (savedInstanceState != null);

		View v = inflater.inflate(R.layout.reader_pdf_pager_window, container, false);
	        
		return v;
	}
		
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        
		savedStateExists = (savedInstanceState != null);
		
		setupSliders();
	}
	
	@Override
	public final void onPageChanged(final int scrollMode, final boolean animated) {
		super.onPageChanged(scrollMode, animated);
		
		setupSliders();
		
		pagerAdapter3.notifyDataSetChanged();
	}

    private void setupSliders() {
        // Search results in the intent are shown only on a first creation, while the fragment is
        // attached with a view, before the document is open, and when a page source exists.
        if (savedStateExists == false// this is the first time
                && isAdded() == true // fragment is present
                && getView() != null // with a view
                && documentController.isOpen() == false
                && documentController.getPageSource() != null) {
    		OpenDocumentRef odr = getActivity().getIntent().getParcelableExtra("licenseUIDToOpenDocumentRef");
    		
    		if (odr != null && odr.searchResults != null && !odr.searchResults.isEmpty())
    			showSearchResults(odr.searchResults);
        }
    }
	
	@Override
	public final void initSliders() {
		// Finds the pager, registers this fragment as its page listener and attaches the adapter,
		// refreshing the adapter around each step.
		pdfViewPager = (ReaderPdfViewPager)getView().findViewById(R.id.PDFReaderViewPager);
		pagerAdapter3.notifyDataSetChanged();
		
		pdfViewPager.setOnPageChangeListener(this);
		pagerAdapter3.notifyDataSetChanged();
		
    	pdfViewPager.setAdapter(pagerAdapter3);
    	pagerAdapter3.notifyDataSetChanged();
	}
	
	@Override
	public final void updateSliders() {
		NavigationSliderContainerVC sliderContainer = this.sliderContainer;
		
		// Restore
		getActivity();
		sliderContainer.configure(documentController, true, true, false, false);

		DocumentReadingState drp = null;
		try {
			// Reading state is keyed by document uid, EAN, EAN extra and user uid. An SQLException
			// leaves drp null, so nothing is restored.
			drp = DatabaseManager.getHelper().getDocumentReadingStateDao()
					.findReadingState(documentController.getLicense().getDocument().getUid(), 
							documentController.getLicense().getDocument().getEAN(), 
							documentController.getLicense().getDocument().getEANExtra(), 
							documentController.getLicense().getDocument().getUser().getUid());
		} catch (SQLException e) {
		}
		if (drp != null) {
			restoreSliders(drp);
		}

		// Makes sure at least one slider exists.
		if (sliderContainer.getNumberOfSliders() == 0) {
			sliderContainer.insertSlider(true);
		}
	}
		
	@Override
	public final void onPageSelected(int position) {
		super.onPageSelected(position);

		// Takes the pages shown at this position for the display mode and orientation. The first
		// of them becomes the last accessed page; an empty range leaves that page unchanged.
		YMPage[] pages = documentController.getPagesRange(position, pageDisplayMode, getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		if(pages.length > 0){
			lastAccessedPage = pages[0];
		}
		
		pagerAdapter3.onPageSelected(position);
	}
	
    @Override
	public final void onPageScrollStateChanged(final int state) {
		pagerAdapter3.onPageScrollStateChanged(state);
	}

	@Override
	public final void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
		pagerAdapter3.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}
	
	@Override
	public final boolean navigateToPosition(int section, double offset, String offset2, boolean animated) {
		boolean ret = true;
		
		DocumentHolder d = DocumentHolder.getInstance();
        final DocumentPages document = d.document;
		int pageNumber = section;
		// section is a page number from 1 to the page count. For a 10-page document, 0 or 11
		// returns false without moving.
		if (document == null || pageNumber <= 0 || pageNumber > document.getPageCount() || document.getPage(pageNumber) == null) {
			ret = false;
		} else {
			if (animated == true) {
				// An animated jump turns off the adapter's restore.
				pagerAdapter3.needsRestore = false;
			}
			
			int currentPos = pdfViewPager.getCurrentItem();
			
			// Maps the page number to a pager position for the saved orientation.
			int nextPos = d.getPageNumber(pageNumber, savedOrientation == Configuration.ORIENTATION_LANDSCAPE);
			ContentWrapperFragment fragment = pagerAdapter3.getCachedFragment(currentPos);
			
			// On a different position, the current fragment's layout is reset before the pager
			// moves. On the same position, an animated call resets that fragment on the pager's
			// next pass instead.
			if (currentPos != nextPos)
			{
				if (fragment != null && fragment.getCurrentPage() != null && fragment.getHorizontalScrollVC() != null)
					fragment.resetToDefaultLayout();
				
				nextPos = d.getPageNumber(pageNumber, savedOrientation == Configuration.ORIENTATION_LANDSCAPE);
				
				final ReaderPdfViewPager docuPager = (ReaderPdfViewPager)pdfViewPager.findViewById(R.id.PDFReaderViewPager);
				docuPager.setCurrentItem(nextPos);
			}
			else
			{
				// Get docupager
				final ReaderPdfViewPager docuPager = (ReaderPdfViewPager)pdfViewPager.findViewById(R.id.PDFReaderViewPager);
				
				// Goto
				final int newPos = nextPos;
				
				if (animated)
				{
					docuPager.post(new Runnable() {
						@Override
						public void run() {
							// Get fragment
							ContentWrapperFragment fragment = pagerAdapter3.getCachedFragment(newPos);
							
							// Check fragment
							if (fragment != null)
								fragment.resetToDefaultLayout();
						}
					});
				}
			}
			
			// Slider progress follows the pager position, not the raw page number.
			sliderContainer.setActiveSliderProgressTo(d.getPageNumber(pageNumber, savedOrientation == Configuration.ORIENTATION_LANDSCAPE ? true : false));
		}
		return ret;
	}

	@Override
	public final void onPrevious() {
		// The target defaults to page 1. At pager position 0 it becomes the last page's number
		// instead, so going back from the start wraps to the end.
		int pdfBefore = 1;
		  
		if (pdfViewPager.getCurrentItem() == 0) {
			  YMPage yp = ((DocumentHolder)documentController).document.getPage(documentController.getPageSource().getPageCount());
			  if (yp != null) {
				  pdfBefore = yp.pageNumber;
			  }
		}
		
		((DocumentHolder)documentController).document.getPage(1);
		navigateToPosition(pdfBefore, 0, null, true);
	}

	@Override
	public final void onNext() {
		if (getActivity() != null)
			getActivity();
	}	

	@Override
	public final void handleNavigation(final String action, int sectionLocation, final String localGuid) {
		// A failed jump shows page-not-found with an empty label.
		if (navigateToPosition(sectionLocation, 0, null, false) == false)
			showPageNotFound("");
	}

	@Override
	public final void onProgressChanged(final int state) {
	}
		
	@Override
	public final void setControlsVisible(boolean visible, boolean animated) {
		setPagerFlags(visible, animated);
	}

	private void setPagerFlags(boolean visible, boolean animated) {
		pdfViewPager.scrollWithAnimation(visible, animated);
	}

	@Override
        public final void onRefresh() {
	      if (getActivity() != null)
	        getActivity();
        }

	@Override
	public final void setPageNumber(final int pageNumber) {
		// go to the page
        YMPage yp = ((DocumentHolder)documentController).document.findPageByNumber(pageNumber);

        if (yp != null) {
        	goToPageSmooth(yp.pageNumber, false);
        } else {
    		Object logArg[] = new Object[1];
    		logArg[0] = pageNumber;
        }
	}
		
	@Override
	public final void showTitle(final String text) {
		// Lower-casing with a fixed locale makes the mailto check case-insensitive; the unchanged
		// text is what gets passed on.
		final String s = text.toLowerCase(Locale.GERMAN);
		if (s.startsWith("mailto:")) {
			DimensionUtils.sendEmail(getActivity(), text);
		} else {
			((ContentActivity)getActivity()).onQueryChanged(text);
		}
	}

	@Override
	public final void showPage(final PageLink oi) {
		boolean share = false;
		// A narrow-type link with right 0 jumps to page left, and one with right 11 opens the
		// reference in title. Any other narrow link, and every media link, is turned into a URL.
		if (LinkTypeUtils.isNarrowType(oi.top)) {
			if (oi.right == 0) {
				if (navigateToPosition(oi.left, 0, null, false) == false) {
					showPageNotFound(oi.left + "");
				}
			} else if (oi.right == 11) {
				openReference(oi.title);
			} else {
				share = true;
			}
		} else if (LinkTypeUtils.isMediaType(oi.top)) {
			share = true;
		}
		
		if (share) {
			String url = "";
			
			if (oi.label != null) {
				url = oi.label;
				if (!url.startsWith("http://") && !url.startsWith("https://")) {
					url = "http://" + url;
				}
			} else {
				String appID = getString(R.string.appID);
				String version = AppConfig.getVersionName();
				url = AppConfig.configProperties.getProperty("url_api_exchange") + 
						AppConfig.configProperties.getProperty("path_redirect_media") + 
						"i=" + oi.url + "&u=" + AccountManager.getUser(getActivity()).getUid() +
						"&ln=" + Locale.getDefault().getLanguage() + 
						"&appID=" + appID + 
						"&v=" + version;
			}

			// Media opens in a WebViewActivity at 50% width and height, centred; other URLs go to
			// the activity's onQueryChanged.
			if (LinkTypeUtils.isMediaType(oi.top)) {
				Intent webintent = new Intent(getActivity(), WebViewActivity.class);

				webintent.putExtra("url", url);
				webintent.putExtra("percent_width", 50);
				webintent.putExtra("percent_height", 50);
				webintent.putExtra("center", true);

				webintent.putExtra("is_media", true);

				startActivity(webintent);

			} else {
				((ReaderListener)getActivity()).onQueryChanged(url);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.reader_pdf, menu);
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		
		if (item.getItemId() == R.id.menu_search_pdf) {
			// Shows the results held by the activity.
			showSearchResults(((ContentActivity)getActivity()).searchResults);
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		
		return ret;
	}

	private void showSearchResults(ArrayList<SearchResult> results) {
		if (getActivity() instanceof ContentActivity) {
			((ContentActivity)getActivity()).setTabToolbarVisible(0, false, true);
		}
		
		final FragmentManager fragmentManager = getChildFragmentManager();
		
		// An existing dialog is found by tag and kept with its earlier results; a new one is built
		// from results only when none exists. It is shown only if it is not already visible.
		SearchOnePdfFragment frag = (SearchOnePdfFragment) fragmentManager
				.findFragmentByTag("SearchOnePdfFragment");
		if (frag == null) {
			frag = SearchOnePdfFragment.groupByPage(results);
		}
		if (!frag.isVisible()) {
			frag.show(fragmentManager, "SearchOnePdfFragment");
		}
	}

	// Page selection
	@Override
	public final void onPageSelected(final YMPage page) {
        // Only a cached page fragment is updated; if none is cached for the page's position,
        // nothing happens.
        final int pos = documentController.getPageNumber(page.pageNumber, savedOrientation == Configuration.ORIENTATION_LANDSCAPE);
        
        ContentWrapperFragment frag = pagerAdapter3.getCachedFragment(pos);
        
    	if (frag != null) {
    		frag.clearSearchResults(page);
    	}
	}

    @Override
	public final void onPageSearchResults(final YMPage page, final ArrayList<SearchResult> results) {
    	final int pos = documentController.getPageNumber(page.pageNumber, savedOrientation == Configuration.ORIENTATION_LANDSCAPE);
        
        ContentWrapperFragment frag = pagerAdapter3.getCachedFragment(pos);
        
        if (frag != null) {
        	frag.showSearchResults(page, results);
        }
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Any key change redraws the background.
		updateBackground();
	}

	/**
	 * Sets the article URL in the tab navigation, then builds the file name for the current
	 * license.
	 */
	private void openReference(String licenseUID) {
		((ContentActivity)getActivity())
        	.getTabNavigation()
        	.setArticleUrl(licenseUID);
    
    	BookManager.getInstance().buildFileName(getActivity(), getLicense(), null, null);
	}
}
