/*
 * Feeds a list view with the table-of-contents nodes of the TocTree singleton that are currently
 * marked visible, and renders bookmarks and chapters differently. items holds that visible list.
 * reload, the delete dialog and the filter's publishResults replace it from
 * tocManager.getVisibleItems under lock and then notify the view. Tapping a row's arrow toggles
 * its direct children and reloads, while bookmark rows get edit and delete dialogs that look nodes
 * up by id in the full node list and change the tree directly.
 */
package unnamed;

import android.support.v4.content.ContextCompat;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class TocAdapter extends BaseAdapter implements Filterable {

	TocTree tocManager;
	private final LayoutInflater inflater;
	private final Object lock = new Object();
	public ArrayList<TocNode> items;
	private TocFilter<TocNode> filter;
	public String searchText = null;
	private String currentItemId = null;
	final Handler handler = new Handler();
	/**
	 * One listener serves every row; the node comes from the tag that getView sets on the arrow.
	 * The 250 ms delay lets the pressed state show before the list is rebuilt.
	 */
	final View.OnClickListener arrowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View arrowView) {
			arrowView.setPressed(true);
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					final TocNode node = (TocNode) arrowView.getTag();
					if (node != null) {
						// If any direct child is visible, all children are hidden; otherwise all
						// of them are shown.
						node.setChildrenVisible(!node.hasVisibleChild());
						reload();
					}
					arrowView.setPressed(false);
				}
			}, 250);
		}
	};

	public TocAdapter(Context context, ArrayList<TocNode> items, String currentItemId) {
		synchronized (lock) {
			this.items = items;
			this.currentItemId = currentItemId;
		}
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		tocManager = TocTree.getInstance();
	}

	public final int getCount() {
		return items.size();
	}

	/**
	 * Replaces items rather than editing it, so the list passed to the constructor is no longer
	 * used after the first reload.
	 */
	public final void reload() {
		synchronized (lock) {
			items = tocManager.getVisibleItems();
		}
		notifyDataSetChanged();
	}

	public final Object getItem(int position) {
		return getNode(position);
	}

	private TocNode getNode(int position) {
		return items.get(position);
	}

	/**
	 * Ids are positions, so they change whenever items is reloaded or filtered.
	 */
	public final long getItemId(int position) {
		return position;
	}

	/**
	 * Rows are recycled, so each branch below resets the text colour, compound drawable,
	 * background and button visibility that an earlier node may have set.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.reader_toc_item, null);
		}

		final TocNode node = getNode(position);

		if (node != null) {
			final LinearLayout container = (LinearLayout) convertView.findViewById(R.id.toc_item_layout);
			final ImageButton openArrow = (ImageButton) convertView
					.findViewById(R.id.toc_item_open_arrow);
			final TextView titleText = (TextView) convertView.findViewById(R.id.toc_item_text);

			final ImageButton editButton = (ImageButton) convertView
					.findViewById(R.id.toc_item_edit_title);
			final ImageButton removeButton = (ImageButton) convertView
					.findViewById(R.id.toc_item_remove);

			if (node.isBookmark()) {
				convertView.setBackgroundColor(Color.TRANSPARENT);
				// Bookmark rows put their start offset, formatted by
				// DimensionUtils.formatDuration, ahead of the title.
				titleText.setText(DimensionUtils.formatDuration(node.start, 1, convertView.getContext()) + " - " + node.title);
				// TextUtils.equals tolerates a null currentItemId; the current bookmark is marked
				// by text colour and icon instead of by background.
				if (TextUtils.equals(currentItemId, node.id)) {
					titleText.setTextColor(ContextCompat.getColor(titleText.getContext(),
							R.color.TextTocNew));
					titleText
							.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(convertView.getContext(),
									R.drawable.ic_action_bookmark), null, null, null);
				}
				else {
					titleText.setTextColor(ContextCompat.getColor(titleText.getContext(),
							R.color.TextTocBookmark));
					titleText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(convertView.getContext(),
							R.drawable.ic_action_bookmark_2), null, null, null);
				}
				editButton.setVisibility(View.VISIBLE);
				// Listeners are attached anew on each bind so that they capture the node now shown
				// in this recycled row.
				editButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showEditDialog(v.getContext(), "Edit bookmark title", node.title, node.id);

					}
				});
				removeButton.setVisibility(View.VISIBLE);
				removeButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showDeleteConfirm(v.getContext(), node.title, node.id);
					}
				});
			}
			else {
				titleText.setTextColor(ContextCompat.getColor(titleText.getContext(),
						R.color.TextTocDefault));
				removeButton.setVisibility(View.GONE);
				editButton.setVisibility(View.GONE);
				titleText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				titleText.setText(node.title);
				if (currentItemId != null && currentItemId.equals(node.id)) {
					convertView.setBackgroundColor(ContextCompat.getColor(titleText.getContext(),
							R.color.mainThemeColor1Light));
				}
				else {
					convertView.setBackgroundColor(Color.TRANSPARENT);
				}
			}
			// The arrow is shown only for nodes with children and only while searchText is null or
			// empty.
			if (openArrow != null && node.hasChildren() && TextUtils.isEmpty(searchText)) {
				if (node.hasVisibleChild()) {
					openArrow.setImageDrawable(ContextCompat.getDrawable(convertView.getContext(),
							R.drawable.toc_arrow_selector_down));
				}
				else {
					openArrow.setImageDrawable(ContextCompat.getDrawable(convertView.getContext(),
							R.drawable.toc_arrow_selector_right));
				}
				if (openArrow.getVisibility() != View.VISIBLE) {
					openArrow.setVisibility(View.VISIBLE);
				}
				openArrow.setOnClickListener(arrowClickListener);
				openArrow.setTag(node);
			}
			else if (openArrow != null) {
				// INVISIBLE keeps the arrow's space when TocTree reports three levels; otherwise
				// GONE removes it.
				if (TocTree.getInstance().hasThreeLevels()) {
					openArrow.setVisibility(View.INVISIBLE);
				}
				else {
					openArrow.setVisibility(View.GONE);
				}
			}
			if (container != null) {
				final int mergeSize = parent.getResources()
						.getDimensionPixelOffset(R.dimen.reader_toc_depth_marge);
				// Indents by depth: depth 1 gets no padding, and depth 3 with a 20 px margin
				// dimension gets 40 px.
				container.setPadding((node.depth - 1) * mergeSize, 0, 0, 0);
			}
		}
		return convertView;
	}

	public void showDeleteConfirm(Context context, String title, final String tocNodeId) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(context.getString(R.string.delete));
		alert.setMessage(context.getString(R.string.message_bookmark_delete, title));
		alert.setPositiveButton(context.getString(R.string.delete), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Searches the full node list rather than items, so hidden nodes are found too;
				// only the first match is removed from its parent's children, and reload then
				// drops it from the view.
				List<TocNode> tocNodes = TocTree.getInstance().getAllItems();
				for (TocNode tocNode : tocNodes) {
					if (tocNode.id.equals(tocNodeId)) {
						tocNode.parent.removeChild(tocNode);
						break;
					}
				}
				reload();
			}
		});
		alert.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		alert.show();
	}

	/**
	 * title is the dialog heading, and selectedTitle pre-fills the input.
	 */
	public void showEditDialog(Context context, String title, String selectedTitle, final String tocNodeId) {

		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		alert.setTitle(title);

		final EditText input = new EditText(context);
		input.setText(selectedTitle);
		alert.setView(input);

		alert.setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Renames every node with that id, then only notifies, since the set of visible
				// nodes has not changed.
				List<TocNode> tocNodes = TocTree.getInstance().getAllItems();
				for (TocNode tocNode : tocNodes) {
					if (tocNode.id.equals(tocNodeId)) {
						tocNode.title = input.getText().toString();
					}
				}
				notifyDataSetChanged();
			}
		});

		alert.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		alert.show();
	}

	@Override
	public Filter getFilter() {
		// Created once and reused on later calls.
		if (filter == null) {
			filter = new TocFilter<TocNode>();
		}
		return filter;
	}

	final class TocFilter<T> extends Filter {
		/**
		 * Runs on the Filter worker thread and builds a new list, leaving items untouched until
		 * publishResults. A null constraint leaves values null, so nothing is published.
		 */
		protected FilterResults performFiltering(CharSequence constraint) {
			final FilterResults results = new FilterResults();
			final ArrayList<TocNode> filteredNodes = new ArrayList<TocNode>();
			final ArrayList<TocNode> allItems = tocManager.getAllItems();
			if (constraint != null) {
				for (int i = 0; i < allItems.size(); i++) {
					final TocNode node = allItems.get(i);
					// Both sides are lower-cased with the German locale, so "kap" matches "Kapitel
					// 2"; an empty constraint matches every title.
					if (node.title.toLowerCase(Locale.GERMAN).contains(constraint.toString().toLowerCase(Locale.GERMAN))) {
						filteredNodes.add(node);
					}
				}
				results.values = filteredNodes;
				results.count = filteredNodes.size();
			}
			return results;
		}

		protected void publishResults(CharSequence constraint, FilterResults results) {
			if (results.values != null) {
				final ArrayList<TocNode> filteredTocNodes = (ArrayList<TocNode>) results.values;
				// Calls setAllVisible(true), then TocTree.markAncestors for each match whose
				// visible flag is still false, and rereads the visible list under lock.
				tocManager.setAllVisible(true);
				for (TocNode node : filteredTocNodes) {
					if (!node.visible) {
						TocTree.markAncestors(node);
					}
				}
				synchronized (lock) {
					items = tocManager.getVisibleItems();
				}
				notifyDataSetChanged();
			}
		}
	}
}
