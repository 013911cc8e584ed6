package com.prirelix.tablisto.classes.help.intro;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prirelix.tablisto.classes.dialogs.YMDialogFragment;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppConfig;
import unnamed.R;
import unnamed.SubscribeLoginFragment;
import unnamed.SubscribeRegisterFragment;
import unnamed.SubscribeWelcomeFragment;

/**
 * Pages are navigated by type, not position: goToPage maps a type to its list index through the
 * adapter before moving the pager.
 */
public class SubscribeIntroDialogFragment extends YMDialogFragment implements ViewPager.OnPageChangeListener, View.OnClickListener,
		SubscribeIntroPageFragment.PageSwitcher
{

	public static final String TAG = SubscribeIntroDialogFragment.class.getSimpleName();

	private ViewPager pager;
	private IntroPagerAdapter adapter;
	private MenuItem closeItem;
	private TextView backButton;


	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	@Override
	public void show(FragmentManager manager, String tag)
	{
		// Showing is skipped when a fragment with this tag is already in the manager, so repeated
		// calls never stack a second intro dialog.
		if (manager.findFragmentByTag(tag) == null)
		{
			super.show(manager, tag);
		}
	}

	public static SubscribeIntroDialogFragment newInstance()
	{
		SubscribeIntroDialogFragment fragment = new SubscribeIntroDialogFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setStyle(STYLE_NORMAL, R.style.Theme_Dialog_Fullsreen_SlideIn_FromBottom);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Dialog dialog = getDialog();
		// Taps beside the dialog do not close it, so the intro ends only through the close item or
		// a page calling dismiss.
		dialog.setCanceledOnTouchOutside(false);

		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.dialog_subscribe_intro_main,
				container, false);

		// setup the toolbar
		setupToolbar(rootView);

		pager = (ViewPager) rootView.findViewById(R.id.pager);

		List<SubscribeIntroPage> pages = createPages();

		adapter = new IntroPagerAdapter(getChildFragmentManager(), pages);

		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(this);

		// update the navigation once the pager has been set up
		pager.post(new Runnable()
		{
			@Override
			public final void run()
			{
				injectDependencies();
			}
		});

		return rootView;
	}

	/**
	 * Types 0 to 3 are the values that goToPage, navigateBack and the adapter's getItem switch on,
	 * so each type must stay unique in this list.
	 */
	private List<SubscribeIntroPage> createPages()
	{

		List<SubscribeIntroPage> pages = new ArrayList<>();
		// welcome page
		pages.add(new SubscribeIntroPage(0, R.layout
				.dialog_subscribe_intro_container_normal,
				getString(R.string.sub_welcome_title),
				getString(R.string.sub_welcome_msg),
				getString(R.string.sub_welcome_bottom_button_label),
				getString(R.string.sub_welcome_confirm_button_label),
				false));

		// register page
		pages.add(new SubscribeIntroPage(1, R.layout
				.dialog_subscribe_intro_container_register,
				getString(R.string.sub_register_title),
				null,
				getString(R.string.sub_register_bottom_button_label),
				getString(R.string.sub_register_confirm_button_label),
				true));

		// login page
		pages.add(new SubscribeIntroPage(2, R.layout
				.dialog_subscribe_intro_container_login,
				getString(R.string.sub_login_title),
				getString(R.string.sub_login_msg),
				getString(R.string.sub_login_bottom_button_label),
				getString(R.string.sub_register_confirm_button_label),
				true));

		// thank you page
		pages.add(new SubscribeIntroPage(3, R.layout
				.dialog_subscribe_intro_container_normal,
				getString(R.string.sub_thankyou_title),
				getString(R.string.sub_thankyou_msg),
				getString(R.string.sub_thankyou_bottom_button_label),
				null,
				false));

		return pages;
	}


	private void setupToolbar(ViewGroup rootView)
	{
		Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);

		toolbar.inflateMenu(R.menu.help_intro);
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				boolean consumed = false;

				int id = item.getItemId();
				// Only the close item is consumed; every other item reports false.
				if (id == R.id.menu_close)
				{
					dismiss();
					consumed = true;
				}

				return consumed;
			}
		});

		// get the back button for later use
		backButton = (TextView) rootView.findViewById(R.id.button_back);

		// get the menu item for later use
		closeItem = toolbar.getMenu().findItem(R.id.menu_close);
	}

	@Override
	public void dismiss()
	{
		// Every dismissal stores the current version code as the first-start version, whichever
		// page or menu item triggered it.
		settings.setIntroShownVersion(AppConfig.getVersionCode());

		super.dismiss();
	}

	/**
	 * Go to specified page. This is called in Fragments to force a switch of the Pager.
	 * @param pageType The page type as defined {@link SubscribeIntroPage}
	 */
	@Override
	public final void goToPage(int pageType)
	{
		// convert to array index
		pageType = adapter.indexOfType(pageType);
		// go to the page:
		pager.setCurrentItem(pageType);
	}

	// OnClickListener for the back button press
	@Override
	public void onClick(View view)
	{

		if (view.getId() == R.id.button_back)
		{
			// navigate to the previous page
			navigateBack();
		}
	}

	/**
	 * The current position is resolved to its page type first, because goToPage expects a type,
	 * not an index.
	 */
	private void navigateBack()
	{

		// getPage() works zero based so getCurrentItem() is enough
		int pageType = adapter.getPage(pager.getCurrentItem()).type;

		// login goes back to register, all other pages go back to welcome
		if (pageType == 2)
		{
			goToPage(1);
		}
		else
		{
			goToPage(0);
		}
	}

	@Override
	public final void onPageScrollStateChanged(int state)
	{
		// do nothing
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		// do nothing
	}

	/**
	 * Updates the navigation for the current page. Call this after the pager was initialized
	 */
	private void injectDependencies()
	{
		updateNavigation(pager.getCurrentItem());
	}

	/**
	 * Update the navigation depending on the current page
	 * @param position The position of the page. Start with 0
	 */
	private void updateNavigation(int position)
	{

		// update menu items
		boolean showClose = adapter.getPage(position).showCloseButton;
		// Enabled and visible are set together, so a hidden close item cannot fire either.
		closeItem.setEnabled(showClose);
		closeItem.setVisible(showClose);

		// update back button
		boolean showBack = adapter.getPage(position).showBackButton;
		backButton.setEnabled(showBack);
		backButton.setVisibility(showBack ? View.VISIBLE : View.GONE);
		// This runs on every page change, so the text and listener are reapplied each time.
		// Assigning the same listener again replaces it.
		backButton.setText(R.string.back_button);
		backButton.setOnClickListener(this);
	}

	@Override
	public final void onPageSelected(int position)
	{
		// update the navigation for the selected page
		injectDependencies();
	}


	/*
	* Custom PagerAdapter
	 */
	final class IntroPagerAdapter extends FragmentStatePagerAdapter
	{

		/**
		 * The constructor replaces this empty list with the caller's list, so pager positions
		 * equal indices in createPages order.
		 */
		private List<SubscribeIntroPage> pages = new ArrayList<SubscribeIntroPage>();

		public IntroPagerAdapter(FragmentManager fm, List<SubscribeIntroPage> list)
		{
			super(fm);

			pages = list;
		}

		@Override
		public final Fragment getItem(int position)
		{

			SubscribeIntroPage page = pages.get(position);

			// Only types 1 and 2 get their own fragment classes. Any other type, including 0 and
			// 3, is shown by the welcome fragment with that page's own texts.
			if (page.type == 1)
			{
				return SubscribeRegisterFragment.newInstance(page);
			}
			else if (page.type == 2)
			{
				return SubscribeLoginFragment.newInstance(page);
			}
			else
			{
				return SubscribeWelcomeFragment.newInstance(page);
			}
		}

		public final SubscribeIntroPage getPage(int position)
		{
			return pages.get(position);
		}

		/**
		 * Returns the list index of the page with the given type, or -1
		 */
		public final int indexOfType(int pageType)
		{
			for (SubscribeIntroPage page : pages)
			{
				if (page.type == pageType)
				{
					return pages.indexOf(page);
				}

			}

			// Returned when no page in the list has the requested type.
			return -1;
		}

		@Override
		public final int getCount()
		{
			return pages.size();
		}
	}
}
