/*
 * Adds per-position checked state and a multi-choice flag to the document adapter base, for
 * subclasses that drive multi-select.
 */
package unnamed;

import android.util.SparseBooleanArray;

import com.prirelix.tablisto.classes.main.collections.YMScrollRecyclerView;
import com.prirelix.tablisto.classes.main.tab.MultiChoiceModeHandler;

public abstract class MultiSelectListAdapter extends DocumentAdapterBase
{
    /**
     * Only checked positions are stored; unchecking deletes the entry, so absent keys read as
     * false. Positions are not shifted when items are inserted or removed.
     */
    public final SparseBooleanArray checkedItems = new SparseBooleanArray();
    protected MultiChoiceModeHandler choiceModeHandler;
    public boolean multiChoice = false;

	public MultiSelectListAdapter(final YMScrollRecyclerView recyclerView)
	{
		super(recyclerView);
	}

	public final void setItemChecked(final int position, final boolean checked)
	{
		if(checked)
		{
			this.checkedItems.put(position, checked);
		}
		else
		{
			this.checkedItems.delete(position);
		}
	}

	public final boolean isItemChecked(final int position)
	{
		return this.checkedItems.get(position);
	}

	public final MultiChoiceModeHandler getChoiceModeHandler()
	{
		return this.choiceModeHandler;
	}
}
