/*
 * Moves the pager to the page whose configured tab id equals the scroll offset, resolving the
 * position through the pager's MainTabPagerAdapter.
 */
package unnamed;

import android.support.v7.app.ActionBar;

import com.prirelix.tablisto.classes.main.YMMainViewPager;

public final class ActionBarSyncListener extends TabScrollListener
{
	public ActionBarSyncListener(ActionBar actionBar, YMMainViewPager pager)
	{
		this.actionBar = actionBar;
		this.viewPager = pager;
	}

	@Override
	public final void onScroll(float offset)
	{
		// indexOfTab matches with Float.equals, so only an exact id works: ids [0,2,3] with offset
		// 2.0 give 1, and 2.5 gives -1.
		int index = ((MainTabPagerAdapter) viewPager.getAdapter()).indexOfTab(offset);
		viewPager.setCurrentItem(index);
	}
}
