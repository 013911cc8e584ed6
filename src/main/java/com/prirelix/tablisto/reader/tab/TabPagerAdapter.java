package com.prirelix.tablisto.reader.tab;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;

import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.web.BrowserFragment;
import com.prirelix.tablisto.reader.app.ReaderFragment;
import com.prirelix.tablisto.reader.article.ReaderArticleFragment;
import com.prirelix.tablisto.reader.audiobook.ReaderAudioBookFragment;
import com.prirelix.tablisto.reader.epub.fixed.ReaderEpubFixedFragment;
import com.prirelix.tablisto.reader.epub.fluid.ReaderEpubFluidFragment;
import com.prirelix.tablisto.reader.notebook.NotebookFragment;
import com.prirelix.tablisto.reader.pdf.ReaderPdfFragment;
import com.prirelix.tablisto.reader.tab.interfaces.TabFragment;

import java.io.File;

import unnamed.AppConfig;
import android.support.v4.view.PagerAdapter;
import unnamed.BookManager;
import unnamed.DocumentParser;
import unnamed.LicenseManager;
import android.support.v4.util.ArrayMap;
import unnamed.R;

/**
 * Maps tab keys to fragments: 0 is the reader, 1 notes, 2 browser and 4 article.
 * SparseBooleanArray keeps keys sorted, so positions follow ascending key order.
 */
public class TabPagerAdapter extends PagerAdapter {
    private final FragmentManager fragmentManager;
    private final Context context;
	private FragmentTransaction transaction;
	private Fragment primaryFragment = null;
	private String licenseUid;
	public final License license;
	public License exerciseLicense;

	/**
	 * Contains the tab keys that should appear as active tabs in the UI. This is populated by the
	 * {@link #populateTabs()} method and is iterated for various tasks.
	 */
	final SparseBooleanArray enabledTabs = new SparseBooleanArray();

	private final ArrayMap<TabFragment, Integer> fragmentPositions =
			new ArrayMap<>();


	private final ArrayMap<Long, TabFragment> fragmentKeys =
			new ArrayMap<>();

	public TabPagerAdapter(FragmentManager fragmentManager, Context context, String licenseUid, String exerciseLicenseUid) {
		this.context = context;
		this.licenseUid = licenseUid;
		this.fragmentManager = fragmentManager;
		this.license = LicenseManager.getInstance().getLicense(licenseUid);
		// An explicit exercise uid wins, then the license's active one; otherwise the exercise
		// license stays null.
		if (exerciseLicenseUid != null) {
			this.exerciseLicense = LicenseManager.getInstance().getLicense(exerciseLicenseUid);
		} else if(license.getActiveExerciseLicenseUID() != null) {
			this.exerciseLicense = LicenseManager.getInstance().getLicense(license.getActiveExerciseLicenseUID());
		}
	}

	/**
	 * Populates the list of tabs. The tabs that come back depend on the license's document.
	 */
	public final void populateTabs() {
		// Only adds keys, never removes them, so a repeated call keeps tabs enabled earlier.
		fillTabs(enabledTabs, license);
	}
	private static SparseBooleanArray fillTabs(SparseBooleanArray to, License license) {
		// A downloaded PDF with a repub file enables keys 0, 1, 2 and 4 at positions 0..3. A PDF
		// without a local copy gets only notes, at position 0.
		boolean isArticleAvailable = isDownloaded(license);
		if (isArticleAvailable) {
			to.put(0, true);
		}

		if (license.getDocument().isPdfDocument()) {
			to.put(1, true);
		}
		if (isArticleAvailable) {
			to.put(2, true);
		}

		boolean hasRepub = DocumentParser.hasRepubFile(license, license.getUser().getUid());

		if (isArticleAvailable && hasRepub) {
			to.put(4, true);
		}

		return to;
	}

	private static boolean isDownloaded(License license) {
		// State below 50 counts as having a copy. The non-short-circuit & means the file check
		// runs even when the state test fails.
		boolean copyFound = license.getState() < 50;
		String path = AppConfig.getDocumentPath(license.getUser().getUid(), license.getUid(), license.getDocument().getFileExtension());
		return copyFound & (new File(path)).exists();
    }

	public final boolean isNotBrowserTab(int position) {
		return tabKeyAt(position) != 2;
	}

	@Override
	public int getCount() {
		return enabledTabs.size();
	}

	/**
	 * Gets the "active" index of a tab.
	 * @param tab The tab key for which to get an index.
	 * @return The position of the tab, or a negative value if it is not enabled.
	 */
	public final int indexOfTab(int tab) {
		return enabledTabs.indexOfKey(tab);
	}

	/**
	 * Gets a key for a position.
	 * @param position The position for which to get a key.
	 * @return A long key value for the position.
	 */
	public final long tabKeyAt(int position) {
		return enabledTabs.keyAt(position);
	}

	@Override
	public int getItemPosition(Object object) {
		TabFragment f = (TabFragment) object;
		return fragmentPositions.get(f);
	}

	/**
	 * Looks for fragments we have already instantiated.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (transaction == null) {
			transaction = fragmentManager.beginTransaction();
		}

		long tabKey = tabKeyAt(position);

		String name = fragmentTag(tabKey);
		// The tag is built from the tab key, for example "mfragments_4", so a tab finds its
		// earlier fragment even if its position shifted. A fragment still held by the
		// FragmentManager is reattached rather than added again.
		TabFragment item = (TabFragment) fragmentManager.findFragmentByTag(name);
		if (item != null) {
			transaction.attach(item);
		} else {
			item = getFragment(position);
			transaction.add(container.getId(), item, fragmentTag(tabKey));
		}

		// If we're selecting the item, it's already set up to be created.
		// Otherwise, set the menu to not be visible and hint to the fragment not to be visible.
		if (item != this.primaryFragment) {
			item.setMenuVisibility(false);
			item.setUserVisibleHint(false);
		}

		// Both maps are refreshed so later position and key lookups find this instance.
		fragmentPositions.put(item, position);
		fragmentKeys.put(tabKeyAt(position), item);
		return item;
	}

	/**
	 * Gets the tag for a particular fragment.
	 */
	private static String fragmentTag(long tabKey) {
		return "mfragments_" + tabKey;
	}

	/**
	 * Returns the fragment for the given position, creating and caching it if needed.
	 * @param position The position of the fragment
	 */
	public final TabFragment getFragment(int position) {

		long tabKey = tabKeyAt(position);

		// If we have already instantiated the fragment for this tab, return it. Otherwise, create it anew.
		TabFragment item = fragmentKeys.get(tabKey);
		if (item == null) {

			String name = fragmentTag(tabKey);
			item = (TabFragment) fragmentManager.findFragmentByTag(name);

			if(item == null) {
				// A key other than 0, 1, 2 or 4 leaves item null, and nothing is cached.
				if(tabKey == 0){
					if (license.getDocument().isPdfDocument()) {
						item = ReaderFragment.createFragment(ReaderPdfFragment.class, licenseUid);
					} else if (license.getDocument().isAudioBookDocument()) {
						item = ReaderFragment.createFragment(ReaderAudioBookFragment.class, licenseUid);
					} else {
						// The EPUB variant is fixed when the fragment is first created and reused
						// afterwards.
						if (BookManager.getInstance().document.loaded) {
							item = ReaderFragment.createFragment(ReaderEpubFixedFragment.class, licenseUid);
						} else {
							item = ReaderFragment.createFragment(ReaderEpubFluidFragment.class, licenseUid);
						}
					}
				} else if (tabKey == 1) {
					item = NotebookFragment.newInstance(licenseUid);
				} else if (tabKey == 2) {
					// The browser gets true only for PDF documents on builds where the notebook is
					// supported.
					item = BrowserFragment.newInstance(license.getDocument().isPdfDocument() && context.getResources().getBoolean(R.bool.reader_notebook_supported));
				} else if (tabKey == 4) {
					item = ReaderFragment.createFragment(ReaderArticleFragment.class, licenseUid);
				}
				cacheFragment(position, item);
			}
		}
		return item;
	}

	private void cacheFragment(int position, TabFragment item) {
		if (item != null) {
			fragmentKeys.put(tabKeyAt(position), item);
			fragmentPositions.put(item, position);
		}
	}

	/**
	 * Detaches the fragment.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (transaction == null) {
			transaction = fragmentManager.beginTransaction();
		}

		Fragment fr = (Fragment) object;
		// Detaching keeps the fragment in the FragmentManager, so instantiateItem can reattach it
		// by tag later.
		transaction.detach(fr);
	}

	/**
	 * Makes the given fragment the visible one and hides the previously visible fragment.
	 */
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;

		if (fragment != primaryFragment) {
			if (primaryFragment != null) {
				primaryFragment.setMenuVisibility(false);
				primaryFragment.setUserVisibleHint(false);
			}

			if (fragment != null) {
				fragment.setMenuVisibility(true);
				fragment.setUserVisibleHint(true);
			}
			primaryFragment = fragment;
		}
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (transaction != null) {
			// Operations collect in one transaction until this commit. The reference is cleared
			// before executing, so nested adapter calls start a fresh transaction. Executing
			// pending transactions means new fragment views exist on return, which TabPager needs
			// when it positions a page.
			transaction.commitAllowingStateLoss();
			transaction = null;
			fragmentManager.executePendingTransactions();
		}
	}

	/**
	 * Returns a title for the given tab.
	 * @param position position of the tab
	 * @return The Tab's title.
	 */
	@Override
	public CharSequence getPageTitle(int position) {

		long tabKey = tabKeyAt(position);

		int resId = 0;
		if (tabKey == 0) {
			resId = R.string.main_tabs_book;
		} else if (tabKey == 1) {
			resId = R.string.main_tabs_notes;
		} else if (tabKey == 2) {
			resId = R.string.main_tabs_www;
		} else if (tabKey == 4) {
			resId = R.string.main_tabs_article;
		}
		// A key without a title yields null.
		return resId != 0 ? this.context.getString(resId) : null;
	}

	/**
	 * Returns whether or not a view is attached to an object.
	 * @param view   the view to check
	 * @param object the object to check
	 * @return true if "view" corresponds to "object"
	 */
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}

}
