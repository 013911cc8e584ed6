/*
 * Shows the subscribe welcome page as three numbered steps and routes its two buttons. The bottom
 * button closes the parent dialog. The container button moves to page 1 when the page's type is 0.
 * For any other type, step 1 is dimmed and the container button does nothing beyond the base
 * handler.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prirelix.tablisto.classes.help.intro.SubscribeIntroPage;
import com.prirelix.tablisto.classes.help.intro.SubscribeIntroPageFragment;


public final class SubscribeWelcomeFragment extends SubscribeIntroPageFragment
{
	public static SubscribeWelcomeFragment newInstance(SubscribeIntroPage page)
	{
		SubscribeWelcomeFragment fragment = new SubscribeWelcomeFragment();
		Bundle args = new Bundle();
		args.putParcelable("subscribe_page", page);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public final void setupViews(LayoutInflater inflater)
	{
		super.setupViews(inflater);

		ViewGroup item1 = (ViewGroup) rootView.findViewById(R.id.item_1);
		ViewGroup item2 = (ViewGroup) rootView.findViewById(R.id.item_2);
		ViewGroup item3 = (ViewGroup) rootView.findViewById(R.id.item_3);

		// Only step 2 has small text. Passing null leaves the small line empty for the other two
		// steps.
		bindStep(item1, 1, getString(R.string.sub_welcome_step_1), null, page.type == 0);
		bindStep(item2, 2, getString(R.string.sub_welcome_step_2), getString(R.string.sub_welcome_step_2_small), true);
		bindStep(item3, 3, getString(R.string.sub_welcome_step_3), null, true);
	}

	private static void bindStep(ViewGroup itemViews, int index, String msg, String msgSmall, boolean enabled)
	{
		TextView number = (TextView) itemViews.findViewById(R.id.item_nr);
		TextView msgView = (TextView) itemViews.findViewById(R.id.item_msg);
		TextView msgSmallView = (TextView) itemViews.findViewById(R.id.item_msg_small);
		number.setText(String.valueOf(index));
		msgView.setText(msg);
		msgSmallView.setText(msgSmall);

		// A disabled step is drawn at 20% opacity, and enabled steps keep the alpha from their
		// layout.
		if (! enabled)
		{
			itemViews.setAlpha(0.2f);
		}
	}

	@Override
	public final void onClick(View v)
	{
		super.onClick(v);
		if (v.getId() == R.id.bottom_button)
		{
			SubscribeWelcomeFragment.this.dismissParentDialog();
		}
		else if (v.getId() == R.id.container_button)
		{
			// Only type-0 pages advance, to page index 1. The parent fragment must implement
			// PageSwitcher or the cast throws.
			if (page.type == 0)
			{
				((SubscribeIntroPageFragment.PageSwitcher) getParentFragment()).goToPage(1);
			}
		}
	}

}
