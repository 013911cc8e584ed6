/*
 * Backs a ListView of NavBrowseItem entries shown as checkable text rows, each showing its item's
 * value upper-cased. The adapter owns its list, setItems replaces the list wholesale, and item ids
 * come from the items themselves.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.prirelix.tablisto.classes.main.collections.browse.NavBrowseItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class NavBrowseAdapter extends BaseAdapter {

    private final Context context;
    protected final List<NavBrowseItem> items = new ArrayList<>();

    public NavBrowseAdapter(Context context) {
        this.context = context;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return getItemAt(position);
    }

    public final NavBrowseItem getItemAt(int position) {
        return items.get(position);
    }

    public final List<NavBrowseItem> getItems() {
        return items;
    }

    @Override
    public final long getItemId(int i) {
        // Ids come from NavBrowseItem.getId, so several items can share an id.
        return items.get(i).getId();
    }

    public final int indexOfItem(int id, String value) {
        int i = 0;
        for (NavBrowseItem item : items) {
            // Matches on both id and label, not value, and returns the first such index, or -1 if
            // none match.
            if ((item.getId() == id) && TextUtils.equals(item.getLabel(), value)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        NavBrowseItem item = items.get(position);
        CheckedTextView ctv;

        // Recycled rows are reused as CheckedTextView, so the inflated layout has to be one.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ctv = (CheckedTextView) inflater.inflate(R.layout.collections_browse_list_item, parent, false);
        } else {
            ctv = (CheckedTextView) convertView;
        }

        // Upper-casing uses German locale rules regardless of the device locale.
        ctv.setText(item.getValue().toUpperCase(Locale.GERMAN));

        return ctv;
    }

    public final void setItems(List<NavBrowseItem> navBrowseItems) {
        // Copies the given entries into the adapter's own list, so later changes to navBrowseItems
        // do not show here.
        items.clear();
        items.addAll(navBrowseItems);
    }
}
