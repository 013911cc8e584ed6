/*
 * Shows the first-run or update intro as a dialog of swipeable pages. buildPages turns a set of
 * parallel resource arrays, chosen by whether the user is new, into HelpIntroPage objects. It
 * drops type 2 pages for users with an AYCR contract and can append a login page. PagesAdapter
 * creates one page fragment per entry, and each page change updates the close menu item from that
 * page's showCloseButton flag and moves the page indicator. Dismissing stores the app's version
 * code in AppPreferences as the last intro shown.
 */
package com.prirelix.tablisto.classes.help.intro;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prirelix.tablisto.classes.dialogs.YMDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.AccountManager;
import unnamed.AppConfig;
import unnamed.DimensionUtils;
import unnamed.R;
import unnamed.AppPreferences;

/**
 * 
 * Shows pages for the help intro
 * 
 */
public class HelpIntroDialogFragment extends YMDialogFragment implements ViewPager.OnPageChangeListener {

	public final static String simpleName = HelpIntroDialogFragment.class.getSimpleName();
	
	private MenuItem closeMenuItem;
	private PagesAdapter pagesAdapter;
	private ViewPager viewPager;
	private ViewpagerIndicator pageIndicator;
	
	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
	}
	
	@Override
	public void show(FragmentManager manager, String tag) {
		// If a fragment is already registered under the tag, this call does nothing, so repeated
		// calls do not stack two intros.
		if (manager.findFragmentByTag(tag) == null) {
			super.show(manager, tag);
		}
	}

	public static HelpIntroDialogFragment newInstance(boolean showLogInDialogAtEnd, boolean userIsNew) {
		
		HelpIntroDialogFragment fragment = new HelpIntroDialogFragment();

		Bundle bundle = new Bundle();
		bundle.putBoolean("show_log_in_dialog_at_end", showLogInDialogAtEnd);
		bundle.putBoolean("user_is_new", userIsNew);
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(STYLE_NORMAL, R.style.Theme_Default_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Touches outside the dialog leave it open.
		getDialog().setCanceledOnTouchOutside(false);

		boolean showLoginDialogAtEnd = getArguments().getBoolean("show_log_in_dialog_at_end");
		boolean userIsNew = getArguments().getBoolean("user_is_new");
		boolean userHasAYCRContract = AccountManager.getUser(getActivity()).hasAYCRContract();

		ViewGroup mainView = (ViewGroup) inflater.inflate(R.layout.dialog_help_intro_main, container, false);

		setupToolbar(mainView);

		viewPager = (ViewPager) mainView.findViewById(R.id.pager);

		List<HelpIntroPage> pages = buildPages(showLoginDialogAtEnd, userIsNew, userHasAYCRContract);


		TextView titleView = (TextView) mainView.findViewById(R.id.dialog_title);

		// The layout's title text is upper-cased with German rules, and the view is hidden when
		// that text is empty.
		titleView.setText(("" + titleView.getText()).toUpperCase(Locale.GERMAN));
		if(TextUtils.isEmpty(titleView.getText()))
			titleView.setVisibility(View.GONE);
		else
			titleView.setVisibility(View.VISIBLE);

		pagesAdapter = new PagesAdapter(getChildFragmentManager(), pages);
		viewPager.setAdapter(pagesAdapter);
		viewPager.setOnPageChangeListener(this);
		

		// Posted rather than called directly because pageIndicator is only assigned further down.
		// Running later also applies the first page's close state without waiting for a page
		// change.
		viewPager.post(new Runnable() {
			
			@Override
			public void run() {
				updateCloseMenuItem();
			}
		});
		
		pageIndicator = (ViewpagerIndicator) mainView.findViewById(R.id.viewpager_indicator);
		pageIndicator.setCount(pages.size());
		
		return mainView;
	}

	/**
	 * Setup toolbar with the close menu item.
	 */
	private void setupToolbar(ViewGroup mainView) {

		Toolbar toolbar = (Toolbar) mainView.findViewById(R.id.toolbar);
		
		toolbar.inflateMenu(R.menu.help_intro);

		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {

				boolean result = true;

				// Only the close item is consumed; other items return false so they are not
				// treated as handled.
				if(item.getItemId() == R.id.menu_close){
					dismiss();
				}
				else{
					result = false;
				}

				return result;
			}
		});
		
		closeMenuItem = toolbar.getMenu().findItem(R.id.menu_close);
	}
	
	@Override
	public void dismiss() {
		
		// The version is recorded before the dialog goes away, so closing through the menu item
		// marks the intro as shown for this app version.
		new AppPreferences(getActivity()).setIntroShownVersion(AppConfig.getVersionCode());
		
		super.dismiss();
	}

	/**
	 * FragmentStatePagerAdapter builds a fresh page fragment for each position from the matching
	 * HelpIntroPage.
	 */
	final class PagesAdapter extends FragmentStatePagerAdapter {

		private List<HelpIntroPage> pages = new ArrayList<HelpIntroPage>();

		public PagesAdapter(FragmentManager fm, List<HelpIntroPage> pages) {
			super(fm);
			this.pages = pages;
		}

		@Override
		public Fragment getItem(int position) {
			return HelpIntroPageFragment.newInstance(pages.get(position));
		}

		@Override
		public int getCount() {
			return pages.size();
		}
		
		public HelpIntroPage getPage(int position)
		{
			return pages.get(position);
		}

	}

	private List<HelpIntroPage> buildPages(boolean showLoginDialogAtEnd, boolean userIsNew, boolean userHasAYCRContract) {

		List<HelpIntroPage> pages = new ArrayList<HelpIntroPage>();

		// Existing users get the "_update" set of arrays and new users get the full set; all five
		// arrays of a set are read with the same index.
		int titlesResId = !userIsNew ? R.array.help_intro_pages_titles_update : R.array.help_intro_pages_titles;
		List<Integer> pageTitles = DimensionUtils.getResourceIdsInArray(getActivity(), titlesResId);

		int contentResId = !userIsNew ? R.array.help_intro_pages_content_update : R.array.help_intro_pages_content;
		List<Integer> pageContents = DimensionUtils.getResourceIdsInArray(getActivity(), contentResId);

		int drawableResId = !userIsNew ? R.array.help_intro_pages_title_drawables_update : R.array.help_intro_pages_title_drawables;
		List<Integer> pageIconResIds = DimensionUtils.getResourceIdsInArray(getActivity(), drawableResId);

		int typeResId = !userIsNew ? R.array.help_intro_pages_type_update : R.array.help_intro_pages_type;
		List<Integer> pageTypes = DimensionUtils.getTypedArrayValues(getActivity(), typeResId, false);
		
		int showCloseButtonResId = !userIsNew ? R.array.help_intro_pages_show_close_button_update : R.array.help_intro_pages_show_close_button;
		List<Integer> pageShowCloseButtons = DimensionUtils.getTypedArrayValues(getActivity(), showCloseButtonResId, false);
		
		String appName = getString(R.string.app_name);
		int i = 0;
		// i advances for every type, skipped or not, so it stays the index into the parallel
		// arrays. For example, types [0, 2, 0] for a contract holder yield pages from entries 0
		// and 2. Each array needs at least as many entries as the type array.
		for (int pageType : pageTypes) {
			// pages of type 2 are skipped for users with an AYCR contract
			if(pageType != 2 || !userHasAYCRContract){
				
				HelpIntroPage helpIntro = new HelpIntroPage(pageType);
				helpIntro.title = getString(pageTitles.get(i)).toUpperCase(Locale.GERMAN);
				// The app name is passed as the format argument of each content string.
				helpIntro.content = getString(pageContents.get(i), appName);
				helpIntro.drawableRes = pageIconResIds.get(i);
				// Only an array value of exactly 1 shows the close button.
				helpIntro.showCloseButton = pageShowCloseButtons.get(i) == 1;
				pages.add(helpIntro);
			}
			i++;
		}
		
		if(showLoginDialogAtEnd){
			// type 1 is the login page
			HelpIntroPage helpIntro = new HelpIntroPage(1);
			helpIntro.showCloseButton = true;
			pages.add(helpIntro);
		}

		return pages;
	}

	@Override
	public void onPageSelected(int position) {
		updateCloseMenuItem();
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
		
	}
	
	/**
	 * Enables and shows the close menu item only if the current page
	 * allows closing, and updates the page indicator.
	 */
	private void updateCloseMenuItem(){
		// Needs at least one page in the adapter, since getPage reads the entry at the current
		// position.
		int position = viewPager.getCurrentItem();
		
		boolean showClose = pagesAdapter.getPage(position).showCloseButton;
		
		closeMenuItem.setEnabled(showClose);
		closeMenuItem.setVisible(showClose);
		
		pageIndicator.setCurrentPosition(position);
	}
}
