/*
 * DocumentAdapter variant that shows each document with the selection item layout and builds its
 * holders with the base class's click listener.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirelix.tablisto.classes.main.collections.YMScrollRecyclerView;

public final class DocumentSelectAdapter
  extends DocumentAdapter
{
  public DocumentSelectAdapter(Context context, YMScrollRecyclerView scrollRecyclerView, DocumentAdapterBase.ItemClickListener itemClickListener, boolean infiniteScolling, boolean hasProgressview)
  {
    // Only context, scroll view, listener, infinite scrolling and progress view come from the
    // caller; every other base option is fixed to false, 0 or null.
    super(context, scrollRecyclerView, itemClickListener, false, 0, false, null, infiniteScolling, hasProgressview, false, null);
  }


  @Override
  protected final DocumentAdapterBase.DocumentViewHolder createItemHolder(ViewGroup parent, LayoutInflater inflater)
  {
    // attachToRoot is false because the RecyclerView attaches item views itself.
    View view = inflater.inflate(R.layout.collection_doc_item_select, parent, false);
    DocumentViewHolder holder = new DocumentViewHolder(this, view, clickListener);
    return holder;
  }

}
