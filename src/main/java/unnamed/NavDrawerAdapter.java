/*
 * Renders navigation drawer rows from parallel lists indexed by position: titles, ids, icons,
 * selected icons, tints and badge counts. A title of "-" or "" produces a divider row. Any other
 * title produces an item row whose color, icon and check state follow the ListView's checked
 * position. setTitleById and setBadgeCount find a row by its id and then redraw the list.
 */
package unnamed;

import android.support.v4.content.ContextCompat;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.prirelix.tablisto.YMCheckedTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NavDrawerAdapter<T> extends ArrayAdapter<String>
{
	private final LayoutInflater inflater;

	private final List<String> titles;
	public final List<Integer> ids;
	private final List<Integer> iconRes;
	private final List<Integer> selectedIconRes;
	private final List<Integer> iconTint;
	private final List<Integer> badgeCounts;

	public NavDrawerAdapter(Context context, List<String> tabTitleList, List<Integer> tabIdList,
			List<Integer> tabIconResList, List<Integer> selected_tab_icon_res, List<Integer> icon_tint)
	{
		super(context, 0, tabTitleList);
		titles = tabTitleList;
		this.ids = tabIdList;
		this.iconRes = tabIconResList;
		selectedIconRes = selected_tab_icon_res;
		iconTint = icon_tint;
		// There is one zero badge per id. Rows are read by position from ids and badgeCounts, so
		// both need an entry for every title position; icons are checked by size.
		badgeCounts = new ArrayList<Integer>(Collections.nCopies(ids.size(), 0));

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		// Each non-null title inflates a new row rather than reusing convertView.
		String item = titles.get(position);
		int id = ids.get(position);

		if (item != null)
		{
			if (item.equals("-") || item.equals("")) // Divider
			{
				convertView = inflater.inflate(R.layout.nav_drawer_list_divider, null);
				convertView.setOnClickListener(null);
				convertView.setOnLongClickListener(null);
				convertView.setLongClickable(false);
				TextView textView = (TextView) convertView.findViewById(R.id.nav_list_divider_tv);

				// Calculte height to avoid double divider
				int i = 1;
				String previousItem = "";
				// Walks back over empty titles to the nearest non-empty one. Index 0 is also
				// examined.
				while (previousItem.equals("") && position - i >= 0)
				{
					previousItem = titles.get(position - i);
					i++;
				}
				// Height 0 hides an empty-title divider and any "-" whose nearest non-empty
				// predecessor is also "-". For example, titles [A, -, "", -] give heights 1, 0, 0
				// for positions 1 to 3.
				int visibility = (item.equals("") || previousItem.equals("-")) ? 0 : 1;
				textView.setHeight(visibility);
			}
			else // Item
			{
				convertView = inflater.inflate(R.layout.nav_drawer_list_item, null);
				YMCheckedTextView pinTextview = (YMCheckedTextView) convertView.findViewById(R.id.nav_list_item_tv);
				TextView badgeTextview = (TextView) convertView.findViewById(R.id.nav_list_item_badge_tv);
				pinTextview.setText(titles.get(position));

				// A count of zero hides the badge view.
				int badge_count = badgeCounts.get(position);
				badgeTextview.setText(String.valueOf(badge_count));
				badgeTextview.setVisibility((badge_count == 0) ? View.GONE : View.VISIBLE);

				// The parent is cast to ListView. Its single checked position sets the text color,
				// the check state and which icon is used.
				boolean isChecked = ((ListView) parent).getCheckedItemPosition() == position;
				if (isChecked)
				{
					pinTextview.setTextColor(ContextCompat.getColor(getContext(), R.color.NavDrawerSelectedTextColor));
				}
				else
				{
					pinTextview.setTextColor(ContextCompat.getColor(getContext(), R.color.NavDrawerTextColor));
				}
				pinTextview.setChecked(isChecked);

				// Add icon
				if (iconRes.size() > position)
				{
					Context context = convertView.getContext();
					Drawable drawable = ContextCompat.getDrawable(context, isChecked ? selectedIconRes.get(position) : iconRes.get(position));
					if (drawable != null)
					{
						// Only unchecked icons are tinted. mutate() keeps the color filter from
						// spreading to other drawables loaded from the same resource.
						if (!isChecked && iconTint.get(position) != null)
						{
							drawable.mutate().setColorFilter(iconTint.get(position), PorterDuff.Mode.MULTIPLY);
						}
						// setCompoundDrawables draws with the drawable's own bounds, so they are
						// set to its intrinsic size first.
						drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
						pinTextview.setCompoundDrawables(drawable, null, null, null);
					}
				}
			}
		}
		// Every row is tagged with its id, dividers included.
		convertView.setTag(id);
		return convertView;
	}

	public final void setTitleById(int id, String title)
	{
		// Unknown ids are ignored. With duplicate ids, only the first matching row changes, and
		// the same holds in setBadgeCount.
		int idx = ids.indexOf(id);
		if (idx != -1)
		{
			setItemTitle(idx, title);
		}
	}

	private void setItemTitle(int idx, String title)
	{
		// titles is the same list given to the ArrayAdapter superclass, so changing it changes
		// what the adapter shows.
		titles.set(idx, title);
		notifyDataSetChanged();
	}

	public final void setBadgeCount(int tab_id, Integer count)
	{
		int index = ids.indexOf(tab_id);
		if (index != -1)
		{
			badgeCounts.set(index, count);
			notifyDataSetChanged();
		}
	}
}
