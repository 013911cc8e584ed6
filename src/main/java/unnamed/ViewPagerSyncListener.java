/*
 * On scroll, selects the pager page whose configured tab id equals the offset, found through the
 * pager's MainTabPagerAdapter.
 */
package unnamed;

import android.support.v7.app.ActionBar;

import com.prirelix.tablisto.classes.main.YMMainViewPager;

public final class ViewPagerSyncListener extends TabScrollListener
{
	public ViewPagerSyncListener(ActionBar actionBar, YMMainViewPager pager)
	{
		this.actionBar = actionBar;
		this.viewPager = pager;
	}

	@Override
	public final void onScroll(float offset)
	{
		// Select Tab
		int index = ((MainTabPagerAdapter) viewPager.getAdapter()).indexOfTab(offset);
		// If no id matches, -1 is passed to setCurrentItem. The adapter must be a
		// MainTabPagerAdapter, or the cast throws.
		viewPager.setCurrentItem(index);
	}
}
