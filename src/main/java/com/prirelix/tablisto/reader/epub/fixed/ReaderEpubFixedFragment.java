/*
 * Shows a fixed-layout EPUB as a ViewPager of spreads supplied by EpubFixedPagerAdapter. It also
 * acts as that adapter's PageEventListener for tap-driven spread turns. initPager may run before
 * or after the view exists, so both initPager and onCreateView attach the adapter to whichever
 * pager is present. Start/stop and completion events on the read-aloud overlay pause or resume the
 * current spread. Each page selection zooms out the other spreads, syncs the slider, refreshes the
 * menu, focuses the page and records a reading event.
 */
package com.prirelix.tablisto.reader.epub.fixed;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.prirelix.tablisto.reader.app.ContentActivity;
import com.prirelix.tablisto.reader.document.YMPage;
import com.prirelix.tablisto.reader.epub.ReaderEpubFragment;
import com.prirelix.tablisto.reader.overlay.audio.AudioReadAloudView;
import com.prirelix.tablisto.reader.overlay.audio.AudioReadAloudView.StartStopListener;
import com.prirelix.tablisto.reader.overlay.audio.AudioView.CompletionListener;

import unnamed.R;
import unnamed.BookManager;
import unnamed.EpubFixedPagerAdapter;
import unnamed.EpubFixedPagerAdapter.PageEventListener;
import unnamed.ReadingTracker;
import unnamed.AccountManager;

public class ReaderEpubFixedFragment extends ReaderEpubFragment implements PageEventListener {

	private EpubFixedPagerAdapter pagerAdapter2;
	private ViewPager viewPager;
	private AudioReadAloudView readAloudView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		View rootView = View.inflate(getActivity(), R.layout.reader_epub_fixed, null);

		viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
		viewPager.setOnPageChangeListener(this);
		// Covers the case where initPager ran before the view was created; initPager covers the
		// opposite order.
		if (pagerAdapter2 != null) {
			viewPager.setAdapter(pagerAdapter2);
		}

		bindReadAloudView(rootView);

		return rootView;
	}

	@Override
	public void onDestroyView() {
		// Pages are released and the adapter's listener cleared before super runs. viewPager is
		// nulled last, so a later initPager does not touch the destroyed pager.
		if (getView() != null) {
			((ViewGroup) getView()).removeAllViews();
		}
		if (pagerAdapter2 != null) {
			pagerAdapter2.releaseAll(viewPager);
			pagerAdapter2.listener = null;
		}
		super.onDestroyView();
		viewPager = null;
	}

	@Override
	public final void initPager() {
		pagerAdapter2 = new EpubFixedPagerAdapter(getActivity(), getLicense());
		pagerAdapter2.listener = this;
		setPagerAdapter(pagerAdapter2);
		if (viewPager != null) {
			viewPager.setAdapter(pagerAdapter2);
		}
	}

	private void bindReadAloudView(View parent) {
		readAloudView = (AudioReadAloudView) parent.findViewById(R.id.reader_overlay_read_aloud);
		// Both callbacks read pagerAdapter2 and viewPager when they fire, so both must be set by
		// then.
		readAloudView.setOnReadAloudControlListener(new StartStopListener() {

			@Override
			public void onStartStopClicked() {
				pagerAdapter2.pauseAt(viewPager.getCurrentItem());
			}
		});
		readAloudView.setOnCompletionListener(new CompletionListener() {

			@Override
			public void onComplete() {
				pagerAdapter2.resumeAt(viewPager.getCurrentItem());
			}
		});

	}

	@Override
	public final void onNavigate(int page) {
		viewPager.setCurrentItem(page);
	}

	@Override
	public final void onNextSpread() {
		if (pagerAdapter2 != null) {
			int pos = viewPager.getCurrentItem();
			// With a count of 5, position 4 is the last item, so the activity is told about the
			// end boundary (false). Otherwise the pager advances by one.
			if (pos < pagerAdapter2.getCount() - 1) {
				viewPager.setCurrentItem(pos + 1);
			}
			else {
				((ContentActivity) getActivity()).onPageBoundary(false);
			}
		}
	}

	@Override
	public final void onPreviousSpread() {
		if (pagerAdapter2 != null) {
			int pos = viewPager.getCurrentItem();
			// At position 0 the activity gets the start boundary (true) instead of moving.
			if (pos > 0) {
				viewPager.setCurrentItem(pos - 1);
			}
			else {
				((ContentActivity) getActivity()).onPageBoundary(true);
			}
		}
	}

	@Override
	public final boolean navigateToPosition(int page, double offset, String fragment, boolean hide) {
		if (viewPager != null && pagerAdapter2 != null) {
			// The page is mapped to its spread index; offset, fragment and hide are not used. The
			// result is false only when the pager or adapter is missing.
			viewPager.setCurrentItem(EpubFixedPagerAdapter.getSpreadIndex(page));
			return true;
		}
		return false;
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		MenuItem settingsItem = menu.findItem(R.id.menu_settings);
		settingsItem.setVisible(false);
		// The menu must contain both menu_settings and menu_audio, since each item is used without
		// a null check.
		if (viewPager != null && hasMediaOverlay(viewPager.getCurrentItem())) {
			MenuItem audioItem = menu.findItem(R.id.menu_audio);
			audioItem.setVisible(true);
		}
		else {
			MenuItem audioItem = menu.findItem(R.id.menu_audio);
			audioItem.setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Toggles the overlay between VISIBLE and GONE and always consumes the item.
		if (item.getItemId() == R.id.menu_audio) {
			if (readAloudView != null) {
				if (readAloudView.getVisibility() == View.VISIBLE) {
					readAloudView.setVisibility(View.GONE);
				}
				else {
					readAloudView.setVisibility(View.VISIBLE);
				}
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onPageSelected(int position) {
		super.onPageSelected(position);

		// Other spreads are zoomed out before this one is focused. The menu is then invalidated so
		// the audio item reflects this spread.
		pagerAdapter2.zoomOutOthers(position);

		if (sliderContainer != null && sliderContainer.getActiveSlider() != null) {
			sliderContainer.getActiveSlider().setProgress(position);
		}

		getActivity().invalidateOptionsMenu();
		pagerAdapter2.focusPage(position);

		// Tracking runs only while the fragment is attached, and passes position minus 1.
		if (isAdded()) {
			ReadingTracker.trackTwoPageZoomedInGotoPage(documentController.getLicense(),
					AccountManager.getUser(getActivity()).getUid(), position - 1);
		}
	}

	@Override
	public final void onProgressChanged(int position) {
	}

	/**
	 * Checks the first one or two pages in the range. Each page's spine index is pageNumber minus
	 * 1, so pages 7 and 8 check indices 6 and 7. The result is true if either page has a media
	 * overlay, and false for an empty range.
	 */
	public static boolean hasMediaOverlay(int pageIndex) {
		BookManager bm = BookManager.getInstance();
		YMPage[] pages = bm.getPagesRange(pageIndex, 0, false);
		if (pages.length > 0) {
			if (bm.book.getSpine().getResource(pages[0].pageNumber - 1).getMediaOverlay() != null) {
				return true;
			}
			else if (pages.length > 1
					&& bm.book.getSpine().getResource(pages[1].pageNumber - 1).getMediaOverlay() != null) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final void handleNavigation(String cfi, int index, String fragment) {
		// cfi and fragment are not used; index is passed as the page. On failure, the
		// page-not-found message is shown with an empty string.
		boolean found = navigateToPosition(index, 0, null, false);
		if (!found) {
			showPageNotFound("");
		}
	}

	public final void openSettings() {
		// moves to the next page, if there is one
		if (viewPager.getCurrentItem() < pagerAdapter2.getCount() - 1) {
			viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
		}
	}
}
