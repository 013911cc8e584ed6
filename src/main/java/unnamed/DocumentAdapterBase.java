/*
 * Builds a RecyclerView adapter on top of DragSortAdapter that lays out an optional header view,
 * the data items from getItems and an optional footer view, and keeps per-uid download progress
 * for the rows. Subclasses supply the data, the item holders and the uid-to-position lookup. This
 * class maps adapter positions to data indexes by subtracting one when a header exists.
 * DownloadProgressReporter writes progress through setProgress, and bindProgress shows it when a
 * row is bound. saveState and restoreState carry the progress map across a Bundle.
 */
package unnamed;

import android.support.v4.util.ArrayMap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;

import com.prirelix.tablisto.classes.main.collections.DocumentInfoDownloadProgress;
import com.prirelix.tablisto.classes.main.collections.YMScrollRecyclerView;
import com.prirelix.tablisto.classes.main.collections.download.YMCircularProgressView;

import java.util.ArrayList;
import java.util.List;

public abstract class DocumentAdapterBase extends DragSortAdapter {

    protected LayoutInflater inflater;
    public ItemClickListener clickListener;

    /**
     * Header and footer exist only while these views are non-null; hasHeader and hasFooter read
     * them on every count and position check.
     */
    public View headerView, footerView;

    /**
     * Entries are keyed by model uid and outlive the rows, so a recycled or rebound holder gets
     * its last reported progress back.
     */
    public ArrayMap<String, DocumentInfoDownloadProgress> downloadProgress = new ArrayMap<>();

    public DocumentAdapterBase(YMScrollRecyclerView recycler) {
        super(recycler);
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    abstract public int getPositionForUid(String uid);

    abstract protected void onBindItem(ViewHolderBase holder, int pos);

    abstract protected DocumentViewHolder createItemHolder(ViewGroup parent, LayoutInflater inflater);

    abstract public TypeIconProvider getTypeIcon(int position);

    abstract public List<?> getItems();

    protected void bindFooter(ViewHolderBase holder) {}

    protected DocumentViewHolder createHeaderHolder() {
        return null;
    }

    protected DocumentViewHolder createFooterHolder() {
        return null;
    }

    public static class DocumentViewHolder extends ViewHolderBase implements View.OnClickListener {
        public YMCircularProgressView progressView;
        public ViewStub progressStub;

        protected ItemClickListener itemClickListener;

        /**
         * Clicks on the item button, when the layout has one, and on the whole row view both reach
         * onClick.
         */
        public DocumentViewHolder(DocumentAdapterBase adapter, View v, ItemClickListener clickListener) {
            super(adapter, v);
            this.itemClickListener = clickListener;
            Button btn = (Button) v.findViewById(R.id.main_item_button);
            if (btn != null) {
                btn.setOnClickListener(this);
            } else {
                v.setOnClickListener(this);
            }
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                // The listener gets a data index: with a header, adapter position 3 becomes 2.
                itemClickListener.onItemClick(view, adapter.hasHeader() ? getAdapterPosition() - 1 : getAdapterPosition());
            }
        }

        public void bindUid(String uid) {}
    }

    @Override
    public final int getItemViewType(int position) {
        // View types are 0 for the header, 1 for a data item and 2 for the footer; createHolder
        // switches on the same numbers.
        return isFooterPosition(position) ? 2 : isHeaderPosition(position) ? 0 : 1;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ViewHolderBase) holder, position);
    }

    @Override
    public int getItemCount() {
        // Example: five items with a header and a footer give seven rows, with the footer at
        // position 6. A null item list gives zero rows even when a header or footer is set.
        return getItems() == null ? 0 : getDataCount() + (hasHeader() ? 1 : 0) + (hasFooter() ? 1 : 0);
    }

    public final int getDataCount() {
        // Unlike getItemCount, this does not guard against getItems returning null.
        return getItems().size();
    }

    public final void bindProgress(DocumentViewHolder holder, String modelUid) {
        DocumentInfoDownloadProgress progress = downloadProgress.get(modelUid);
        // The progress view is inflated from its stub on the first bind only and reused
        // afterwards.
        if (holder.progressView == null && holder.progressStub != null) {
            holder.progressView = (YMCircularProgressView) holder.progressStub.inflate();
        }
        if (progress != null) {
            holder.progressView.setState(progress.state, progress.progress, progress.max);
        } else {
            // Rows without a recorded entry are reset to state 0 with no progress, so a recycled
            // holder does not show another row's progress.
            holder.progressView.setState(0, 0, 0);
        }
    }

    public final void removeProgress(String modelUid) {
        downloadProgress.remove(modelUid);
    }

    public final void setProgress(String modelUid, int state, int progress, int max) {
        DocumentInfoDownloadProgress progressInfo = downloadProgress.get(modelUid);
        // An existing entry object is updated in place; a new one is made only for a uid not seen
        // before.
        if (progressInfo == null) {
            progressInfo = new DocumentInfoDownloadProgress();
        }
        progressInfo.state = state;
        progressInfo.progress = progress;
        progressInfo.max = max;

        downloadProgress.put(modelUid, progressInfo);
    }

    private DocumentViewHolder createHolder(ViewGroup parent, int viewType) {
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }

        // With the base implementations, header and footer types get a null holder; only
        // createItemHolder is abstract.
        return viewType == 1 ? createItemHolder(parent, inflater)
                : viewType == 0 ? createHeaderHolder() : createFooterHolder();
    }

    private void bindItem(ViewHolderBase holder, int position) {
        // Header rows are not bound here; data rows get the position minus one when a header
        // exists.
        if (!isHeaderPosition(position)) {
            if (isFooterPosition(position)) {
                bindFooter(holder);
            } else {
                onBindItem(holder, hasHeader() ? position - 1 : position);
            }
        }
    }

    private boolean isFooterPosition(int position) {
        return hasFooter() && position == getItemCount() - 1;
    }

    public final boolean isHeaderPosition(int position) {
        return hasHeader() && position == 0;
    }

    public final void restoreState(Bundle inState) {
        // Keys and values come back as two parallel lists matched by index, in the order saveState
        // wrote them.
        List<String> keys = inState.getStringArrayList("downloadStatesKeys");
        List<DocumentInfoDownloadProgress> values = inState.getParcelableArrayList("downloadStatesValues");
        ArrayMap<String, DocumentInfoDownloadProgress> downloadStates = new ArrayMap<>();
        int i = 0;
        for (String key : keys) {
            downloadStates.put(key, values.get(i++));
        }
        downloadProgress = downloadStates;
    }

    public final void saveState(Bundle outState) {
        // Keys and values are copied in the map's own order, so index i of both lists belongs to
        // the same entry.
        List<String> keys = new ArrayList<>(downloadProgress.keySet());
        List<DocumentInfoDownloadProgress> values = new ArrayList<>(downloadProgress.values());
        // The casts hold because both lists were just created as ArrayList.
        outState.putStringArrayList("downloadStatesKeys", (ArrayList<String>) keys);
        outState.putParcelableArrayList("downloadStatesValues", (ArrayList<DocumentInfoDownloadProgress>) values);
    }

    public final boolean hasHeader() {
        return headerView != null;
    }

    private boolean hasFooter() {
        return footerView != null;
    }

}
