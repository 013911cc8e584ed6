/*
 * Adapts a list of CollectionInfo records to rows of a scrolling recycler view, with
 * DocumentAdapterBase creating rows through createItemHolder and filling them through onBindItem.
 * setItems copies the caller's list into the adapter's own list and refreshes every row. Item ids
 * are uid hash codes, which getPositionForId matches back to list indexes. Binding writes an
 * uppercased title and subtitle, then loads the cover through the shared ImageLoader unless the
 * holder already shows that URL. The holder's coverUrl records which image is showing: it is
 * cleared when a load starts and set again in setCoverBitmap.
 */
package unnamed;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import android.support.v4.content.ContextCompat;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirelix.tablisto.classes.main.collections.YMScrollRecyclerView;
import com.prirelix.tablisto.classes.main.collections.download.YMCircularProgressView;
import com.prirelix.tablisto.classes.model.collection.CollectionInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class CollectionListAdapter extends DocumentAdapterBase {
    /**
     * Owned by the adapter: setItems replaces its contents, not the reference, so getItems hands
     * out this same live list.
     */
    protected final List<CollectionInfo> items = new ArrayList<CollectionInfo>();
    /**
     * The constructor only ever sets this to 0, so the half margins in createItemHolder come out
     * as 0 / 2 = 0.
     */
    private final int itemSpacing;
    private final ImageLoader imageLoader;

    @Override
    public final TypeIconProvider getTypeIcon(int position) {
        // The CollectionInfo is returned as the icon provider; an out-of-range position throws
        // from List.get.
        return getItem(position);
    }

    public CollectionListAdapter(YMScrollRecyclerView collectionsView, DocumentAdapterBase.ItemClickListener onClickListener) {
        super(collectionsView);
        itemSpacing = 0;
        this.imageLoader = ImageLoader.getInstance();
        clickListener = onClickListener;
    }

    @Override
    public final int getPositionForId(long id) {
        // Linear scan comparing each uid's hash with the id that getItemId produced; the first
        // match wins, so two uids with equal hashes resolve to the earlier one, and -1 means no
        // match.
        int position = 0;
        for (CollectionInfo collection : items) {
            if (collection.getUid().hashCode() == id) {
                return position;
            }
            position++;
        }
        return -1;
    }

    @Override
    public final int getPositionForUid(String uid) {
        int position = 0;
        for (CollectionInfo collection : items) {
            // Items whose uid is null are skipped, so a null uid argument never matches.
            if (collection.getUid() != null && collection.getUid().equals(uid)) {
                return position;
            }
            position++;
        }
        return -1;
    }

    @Override
    public final boolean moveItem(int fromPosition, int toPosition) {
        // Reports success without touching items, so the order never changes.
        return true;
    }

    @Override
    public final void onDragStarted(long position) {
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final List<?> getItems() {
        return items;
    }

    private CollectionInfo getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return getItem(position).getUid().hashCode();
    }

    @Override
    protected final DocumentAdapterBase.DocumentViewHolder createItemHolder(ViewGroup parent, LayoutInflater inflater) {
        // Inflates through the parent's context rather than the supplied inflater; attachToRoot is
        // false so the RecyclerView attaches the row itself.
        View collectionView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.collection_col_item, parent, false);
        ((RecyclerView.LayoutParams) collectionView.getLayoutParams()).leftMargin = itemSpacing / 2;
        ((RecyclerView.LayoutParams) collectionView.getLayoutParams()).rightMargin = itemSpacing / 2;
        return new CollectionViewHolder(this, collectionView, clickListener);
    }

    @Override
    protected final void onBindItem(ViewHolderBase holder, int position) {
        final CollectionInfo collection = items.get(position);
        final CollectionViewHolder viewHolder = (CollectionViewHolder) holder;
        // A ViewStub can be inflated only once, so the stub is used on the first bind only;
        // afterwards typeLabel is non-null. The layout must provide either the label or its stub.
        if (viewHolder.typeLabel == null && viewHolder.typeLabelStub != null) {
            viewHolder.typeLabel = (TextView) viewHolder.typeLabelStub.inflate();
        }
        // Title and subtitle must be non-null; uppercasing follows German locale rules.
        viewHolder.typeLabel.setText(collection.getTitle().toUpperCase(Locale.GERMAN));
        viewHolder.subtitle.setText(collection.getSubtitle().toUpperCase(Locale.GERMAN));
        final String imageUrl = collection.getImageUrl();
        // With no URL only the placeholder is made visible; the cover drawable and coverUrl are
        // left as they were.
        if (TextUtils.isEmpty(imageUrl)) {
            viewHolder.placeholder.setVisibility(View.VISIBLE);
        } else if (viewHolder.coverUrl == null || !viewHolder.coverUrl.equals(imageUrl)) {
            loadCover(viewHolder, imageUrl);
        } else {
            setCoverBitmap(viewHolder, imageUrl, null);
        }
    }

    private void loadCover(final CollectionViewHolder holder, final String imageUrl) {
        // If the bitmap is already in the memory cache the placeholder is hidden up front;
        // otherwise it stays visible until the load completes or fails.
        if (imageLoader.getMemoryCache().get(imageUrl) != null) {
            holder.placeholder.setVisibility(View.GONE);
        } else {
            holder.placeholder.setVisibility(View.VISIBLE);
        }
        // Cleared so that a rebind before this load finishes finds no match and starts its own
        // load; setCoverBitmap sets it again on completion.
        holder.coverUrl = null;
        imageLoader.displayImage(imageUrl, holder.cover, new ImageLoadingListener() {
            @Override
            public final void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public final void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // coverUrl stays null after a failure, so the next bind of this row tries again.
                holder.placeholder.setVisibility(View.VISIBLE);
            }

            @Override
            public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                setCoverBitmap(holder, imageUrl, loadedImage);
            }

            @Override
            public final void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }

    public static void setCoverBitmap(CollectionViewHolder holder, String url, Bitmap loadedImage) {
        // On API 21 and later, a loaded bitmap is wrapped in a RippleDrawable tinted with the
        // theme colour so touches ripple over the cover. Otherwise the drawable the loader set
        // stays. The placeholder is hidden and the URL recorded in every case.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && loadedImage != null
                && holder.cover != null) {
            RippleDrawable drawable = new RippleDrawable(ColorStateList.valueOf(
                    ContextCompat.getColor(holder.cover.getContext(), R.color.mainThemeColor1_alpha26)),
                    new BitmapDrawable(holder.cover.getResources(), loadedImage), null);
            holder.cover.setImageDrawable(drawable);
        }
        if (holder.placeholder != null) {
            holder.placeholder.setVisibility(View.GONE);
        }
        holder.coverUrl = url;
    }

    public final void setItems(List<CollectionInfo> items) {
        // Clearing and then adding copies the elements, so later changes to the caller's list do
        // not reach the adapter; notifyDataSetChanged rebinds all rows.
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public static final class CollectionViewHolder extends DocumentAdapterBase.DocumentViewHolder {
        public final ImageView cover;
        public final TextView placeholder;
        public final TextView subtitle;
        /**
         * URL whose image finished binding into cover; null while a load is pending.
         */
        public String coverUrl;
        public TextView typeLabel;
        public ViewStub typeLabelStub;

        public CollectionViewHolder(CollectionListAdapter adapter, View itemView, DocumentAdapterBase.ItemClickListener clickListener) {
            super(adapter, itemView, clickListener);
            cover = (ImageView) itemView.findViewById(R.id.item_cover);
            placeholder = (TextView) itemView.findViewById(R.id.item_placeholder);
            subtitle = (TextView) itemView.findViewById(R.id.item_subtitle);
            // the type label is either part of the layout or inflated later from its stub
            typeLabel = (YMCircularProgressView) itemView.findViewById(R.id.type_label);
            if (typeLabel == null) {
                typeLabelStub = (ViewStub) itemView.findViewById(R.id.type_label_stub);
            }
        }
    }
}
