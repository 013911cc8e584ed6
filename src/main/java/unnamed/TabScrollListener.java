/*
 * Base for scroll callbacks: subclasses set the shared ActionBar and pager fields and implement
 * onScroll.
 */
package unnamed;

import android.support.v7.app.ActionBar;

import com.prirelix.tablisto.classes.main.YMMainViewPager;

public abstract class TabScrollListener
{
	protected ActionBar actionBar;
	protected YMMainViewPager viewPager;

	public abstract void onScroll(float offset);
}
