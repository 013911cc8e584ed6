/*
 * Supplies the main pager's fragments from the comma-separated numeric tab ids in
 * R.string.tabs_main. getItem maps each id to a fragment class. instantiateItem and destroyItem
 * keep a map from position to fragment current, so getFragment returns the live page. indexOfTab
 * and getTabId convert between ids and positions for the scroll listeners. For inbox tabs the
 * adapter passes itself to the fragment as a TabFragmentCallback.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.prirelix.tablisto.classes.main.collections.browse.CollectionsBrowseFragment;
import com.prirelix.tablisto.classes.main.collections.friends.CollectionsFriendsFragment;
import com.prirelix.tablisto.classes.main.collections.overview.CollectionsOverviewFragment;
import com.prirelix.tablisto.classes.main.collections.overview.RelatedCollectionsOverviewFragment;
import com.prirelix.tablisto.classes.main.tab.BaseFragment;
import com.prirelix.tablisto.classes.main.tab.CoffeeTableFragment;
import com.prirelix.tablisto.classes.main.tab.InboxFragment;
import com.prirelix.tablisto.classes.main.tab.LibraryFragment;
import com.prirelix.tablisto.classes.main.tab.StoreFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MainTabPagerAdapter extends FragmentPagerAdapter implements TabFragmentCallback
{
	/**
	 * Holds only pages that are currently instantiated, keyed by position.
	 */
	private final SparseArray<Fragment> fragments = new SparseArray<Fragment>();
	private final List<DocumentOpenListener> listeners = new ArrayList<DocumentOpenListener>();
	private List<Float> tabIds;
	private static String TAG = "TabAdapter";

	public MainTabPagerAdapter(Context context, FragmentManager fm)
	{
		super(fm);
		// This single-entry default is replaced at once, because loadTabIds assigns a new list.
		this.tabIds = new ArrayList<Float>(Collections.singletonList(4.0F));
		loadTabIds(context);
	}

	private void loadTabIds(Context context)
	{
		Resources res = context.getResources();
		// Each entry must parse as a float: "0,2,3" gives [0.0, 2.0, 3.0]. A non-numeric entry
		// makes Float.valueOf throw, and the constructor fails.
		String[] array = res.getString(R.string.tabs_main).split(",");
		this.tabIds = new ArrayList<Float>();
		for (String tabIdString : array)
		{
			tabIds.add(Float.valueOf(tabIdString));
		}
	}

	@Override
	public final int getCount()
	{
		return tabIds.size();
	}

	@Override
	public final Fragment getItem(int position)
	{
		BaseFragment fragment;

		// The boxed id is unboxed and compared with float literals by value. attachListener acts
		// only for id 0 with an InboxFragment, so its calls for the other ids change nothing.
		if (tabIds.get(position) == 0.0F)
		{
			InboxFragment inboxFrag = InboxFragment.newInstance();
			fragment = inboxFrag;
			attachListener(fragment, position);

		}
		else if (tabIds.get(position) == 1.0F)
		{
			CoffeeTableFragment coffeeTableFrag = CoffeeTableFragment.newInstance();
			fragment = coffeeTableFrag;
			attachListener(fragment, position);
		}
		else if (tabIds.get(position) == 3.0F)
		{
			StoreFragment storeFrag = StoreFragment.newInstance();
			fragment = storeFrag;
		}
		else if (tabIds.get(position) == 4.0F)
		{
			fragment = CollectionsOverviewFragment.newInstance();
			attachListener(fragment, position);
		}
		else if (tabIds.get(position) == 6.0F)
		{
			fragment = CollectionsFriendsFragment.newInstance();
			attachListener(fragment, position);
		}
		else if (tabIds.get(position) == 5.0F)
		{
			fragment = CollectionsBrowseFragment.newInstance();
			attachListener(fragment, position);
		}
		else if (tabIds.get(position) == 2.0F)
		{
			LibraryFragment libraryFragment = LibraryFragment.newInstance();
			fragment = libraryFragment;
			attachListener(fragment, position);
		}
		else if (tabIds.get(position) == 7.0F)
		{
			fragment = RelatedCollectionsOverviewFragment.newInstance();
			attachListener(fragment, position);
		}
		else
		{
			// An unknown id in the resource fails only when its page is first created, not when
			// the ids are loaded.
			throw new RuntimeException("Error, unknown tab id: '" + tabIds.get(position) + "'");
		}

		fragments.put(position, fragment);

		return fragment;
	}

	@Override
	public final Object instantiateItem(ViewGroup container, int position)
	{
		// FragmentPagerAdapter can return a fragment the FragmentManager already holds without
		// calling getItem, so the listener and the map entry are set here as well. A newly created
		// inbox fragment therefore gets addItem(this) from both getItem and this method.
		BaseFragment fragment = (BaseFragment) super.instantiateItem(container, position);

		if (fragment != null)
		{
			attachListener(fragment, position);
		}

		fragments.put(position, fragment);

		return fragment;
	}

	private void attachListener(BaseFragment fragment, int position)
	{
		if (tabIds.get(position) == 0.0F)
		{
			if (fragment instanceof InboxFragment)
			{
				InboxFragment inboxFragment = (InboxFragment) fragment;
				inboxFragment.addItem(this);
			}
		}
	}

	@Override
	public final void destroyItem(View collection, int position, Object o)
	{
		// The View overload forwards to the ViewGroup version, so both paths remove the map entry.
		destroyItem((ViewGroup) collection, position, o);
	}

	@Override
	public final void destroyItem(ViewGroup container, int position, Object object)
	{
		super.destroyItem(container, position, object);
		// After removal, getFragment returns null for this position until the page is instantiated
		// again.
		fragments.remove(position);
	}

	public final Fragment getFragment(int position)
	{
		return fragments.get(position);
	}

	/**
	 * Returns the first position whose id equals offset under Float.equals, or -1 if there is
	 * none.
	 */
	public final int indexOfTab(Float offset)
	{
		return tabIds.indexOf(offset);
	}

	public final Float getTabId(int position)
	{
		return tabIds.get(position);
	}
}
