/*
 * Fills a container with one clickable text label per tab id and keeps the chosen label
 * highlighted. Each label is tagged with its id. A click reads that tag, restyles the labels and
 * then reports the id to the ItemSelectionListener. Highlighting colors and underlines the
 * matching label, unless it is the only label.
 */
package unnamed;

import android.support.v4.content.ContextCompat;
import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public final class GroupSelectView
{
	final ViewGroup container;
	final ItemSelectionListener listener;

	public GroupSelectView(ViewGroup container, ItemSelectionListener listener, List<Integer> tabIds, int tabId)
	{
		this.container = container;
		this.listener = listener;

		populateTabs(tabIds, tabId);

		// A negative tabId matches no label tag, so no label ends up selected or underlined.
		if (tabId >= 0)
		{
			highlightSelected(tabId);
		}
	}

	private void populateTabs(List<Integer> tabIds, int tabId)
	{
		LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Old children are removed before inflating, so the container shows only the labels for
		// the given ids.
		container.removeAllViews();

		for (final Integer entry : tabIds)
		{
			TextView view = (TextView) inflater.inflate(R.layout.group_select_item, container, false);
			// The id tag is what both the click handler and highlightSelected read back. An id
			// that is not 1, 2 or 3 gets the generic label from getLabel.
			view.setTag(entry);
			view.setText(getLabel(entry));
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public final void onClick(View v)
				{
					int tabId = (Integer) v.getTag();
					onItemSelected(tabId);
				}
			});
			container.addView(view);
		}

		container.setVisibility(View.VISIBLE);
		highlightSelected(tabId);
	}

	/**
	 * The labels are restyled before the listener is notified, so the listener already sees the
	 * new highlight.
	 */
	final void onItemSelected(int tabId)
	{
		highlightSelected(tabId);
		listener.onItemClick(tabId);
	}

	private void highlightSelected(int tabId)
	{
		for (int i = 0; i < container.getChildCount(); i++)
		{
			TextView v = (TextView) container.getChildAt(i);
			// The Integer tag is unboxed before ==, so tags are compared by value.
			v.setSelected((Integer) v.getTag() == tabId);

			if ((Integer) v.getTag() == tabId)
			{
				// With a single label, the matching label is still marked selected but keeps the
				// default color and no underline. For example, tabIds [2] shows plain text.
				if (container.getChildCount() != 1)
				{
					v.setTextColor(ContextCompat.getColor(container.getContext(), R.color.mainThemeColor1));
					v.setPaintFlags(v.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				}
				else
				{
					v.setTextColor(ContextCompat.getColor(container.getContext(), R.color.TextDefault));
					v.setPaintFlags(v.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
				}
			}
			else
			{
				v.setTextColor(ContextCompat.getColor(container.getContext(), R.color.TextDefault));
				v.setPaintFlags(v.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
			}
		}
	}

	public interface ItemSelectionListener
	{
		void onItemClick(int tabId);
	}

	/**
	 * Ids 1, 2 and 3 map to fixed strings. Any other id, including 0 or a negative one, uses
	 * R.string.all. Every label is upper-cased.
	 */
	public final String getLabel(int tabId)
	{
		if (tabId == 1)
		{
			return container.getResources().getString(R.string.on_this_device).toUpperCase();
		}
		else if (tabId == 2)
		{
			return container.getResources().getString(R.string.group_complete_set).toUpperCase();
		}
		else if (tabId == 3)
		{
			return container.getResources().getString(R.string.group_aycr).toUpperCase();
		}
		else
		{
			return container.getResources().getString(R.string.all).toUpperCase();
		}
	}
}
