/*
 * Binds DocumentInfo records as cover tiles in a RecyclerView, with optional header and footer
 * views that the caller supplies and that reach DocumentAdapterBase through createHeaderHolder,
 * createFooterHolder and bindFooter. Each bind sets the title, the optional download progress and
 * a type label chosen from availability flags, price and document type. It then takes one of three
 * paths: with no cover URL it shows the title as a text placeholder, with the URL already shown it
 * keeps the cover, and otherwise it posts a load to the cover view. Loads go through the
 * ImageLoader singleton to a view-less target of the tile size, and every callback checks
 * holder.coverUrl so that a result for a URL the holder no longer shows is dropped. Item ids are
 * uid hash codes; a header shifts adapter positions by one.
 */
package unnamed;

import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import android.support.v4.content.ContextCompat;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prirelix.tablisto.classes.main.collections.CollectionCoverView;
import com.prirelix.tablisto.classes.main.collections.YMScrollRecyclerView;
import com.prirelix.tablisto.classes.main.collections.download.YMCircularProgressView;
import com.prirelix.tablisto.classes.model.collection.DocumentInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DocumentAdapter extends DocumentAdapterBase {
    /**
     * Replaced by reference in setDocuments and never copied, so clear and removeByUid change the
     * caller's list, and changes the caller makes show up here.
     */
    List<DocumentInfo> documents = new ArrayList<DocumentInfo>();

    /**
     * Read only in bindFooter, so a change shows once the footer row is bound again.
     */
    public boolean progressVisible = false;

    private final int aycrLabelRes;
    private final int buyLabelRes;
    /**
     * Set to -1 when free labels are disabled, and bindLabels checks for that value;
     * freeLabelColor then stays 0 and is not used.
     */
    private final int freeLabelRes;
    private int freeLabelColor;

    private final int itemWidth;
    private final int itemHeight;
    private final boolean showItemBackground;
    private final int textColor;

    /**
     * Decode target equal to the tile size, so loaded bitmaps arrive at about tile resolution.
     */
    private final ImageSize imageSize;
    /**
     * Split across both sides with integer division, so an odd value loses a pixel: 9 gives 4 left
     * and 4 right.
     */
    private final int itemMargin;

    private final ImageLoader imageLoader;

    private final boolean showLabels;
    private final boolean aycrAvailable;
    private final boolean buyEnabled;
    private final boolean showDownloadProgress;

    @Override
    public final TypeIconProvider getTypeIcon(int position) {
        return getDocument(position);
    }

    @Override
    protected final DocumentAdapterBase.DocumentViewHolder createFooterHolder() {
        return createFooterViewHolder();
    }

    @Override
    protected final DocumentAdapterBase.DocumentViewHolder createHeaderHolder() {
        return createHeaderViewHolder();
    }

    public DocumentAdapter(Context context, YMScrollRecyclerView collectionsView, final DocumentAdapterBase.ItemClickListener onClickListener, boolean showDownloadProgress,
                           int itemMargin, boolean showItemBackground, View headerView, boolean aycrAvailable,
                           boolean buyEnabled, boolean freeEnabled, View footerView) {
        // setHasStableIds(true) makes the RecyclerView use getItemId. The header and footer views
        // go into base-class fields, and labels appear only when the tab_collections_show_labels
        // resource is true.
        super(collectionsView);
        Resources resources = context.getResources();
        aycrLabelRes = R.drawable.item_cover_type_label_aycr_icon;
        buyLabelRes = R.drawable.item_cover_type_label_buy;
        textColor = ContextCompat.getColor(context, R.color.TextDefault);
        if (freeEnabled) {
            freeLabelRes = R.drawable.item_cover_type_label_free;
            freeLabelColor = ContextCompat.getColor(context, R.color.labelTextFree);
        } else {
            freeLabelRes = -1;
        }

        setHasStableIds(true);
        this.itemMargin = itemMargin;
        this.showItemBackground = showItemBackground;

        clickListener = onClickListener;
        this.headerView = headerView;
        this.footerView = footerView;
        this.aycrAvailable = aycrAvailable;
        this.buyEnabled = buyEnabled;
        this.showDownloadProgress = showDownloadProgress;

        imageLoader = ImageLoader.getInstance();

        showLabels = resources.getBoolean(R.bool.tab_collections_show_labels);

        itemWidth = resources.getDimensionPixelSize(R.dimen.collection_list_doc_item_width);
        itemHeight = resources.getDimensionPixelSize(R.dimen.collection_list_doc_item_height);
        imageSize = new ImageSize(itemWidth, itemHeight);
    }

    @Override
    public final int getPositionForId(long id) {
        int position = 0;
        for (DocumentInfo doc : documents) {
            if (doc.getUid().hashCode() == id) {
                // Adapter positions count the header row first, so with a header the document at
                // list index 2 is reported at position 3.
                return position + (hasHeader() ? 1 : 0);
            }
            position++;
        }
        return -1;
    }

    @Override
    public final int getPositionForUid(String uid) {
        // Returns the index within documents, without the header offset that getPositionForId
        // adds.
        int position = 0;
        for (DocumentInfo doc : documents) {
            if (doc.getUid() != null && doc.getUid().equals(uid)) {
                return position;
            }
            position++;
        }
        return -1;
    }

    @Override
    public final boolean moveItem(int fromPosition, int toPosition) {
        return true;
    }

    @Override
    public final void onDragStarted(long position) {
    }

    public final DocumentInfo getDocument(int position) {
        // Returns null instead of throwing, which lets getItemId map the header and footer
        // positions to NO_ID.
        return position >= 0 && position < documents.size() ? documents.get(position) : null;
    }

    /**
     * A document row's id is its uid's hash, as getPositionForId reads it; the header or footer row
     * keeps NO_ID, so its one view keeps its one holder when the documents change.
     */
    @Override
    public final long getItemId(int position) {
        // With a header, adapter position 0 looks up document -1, gets null and returns NO_ID,
        // while position 1 maps to document 0.
        DocumentInfo doc = getDocument(hasHeader() ? position - 1 : position);
        return doc == null ? RecyclerView.NO_ID : doc.getUid().hashCode();
    }

    @Override
    protected DocumentAdapterBase.DocumentViewHolder createItemHolder(ViewGroup parent, LayoutInflater inflater) {
        // Uses the supplied inflater; with the background disabled, the layout must contain
        // item_doc_item_layout, which is made transparent.
        View documentView = inflater.inflate(R.layout.collection_doc_item, parent, false);
        RecyclerView.LayoutParams layoutParams = ((RecyclerView.LayoutParams) documentView.getLayoutParams());
        layoutParams.leftMargin = itemMargin / 2;
        layoutParams.rightMargin = itemMargin / 2;
        if (!showItemBackground) {
            View doc_item_layout = documentView.findViewById(R.id.item_doc_item_layout);
            doc_item_layout.setBackgroundColor(Color.TRANSPARENT);
        }
        return new DocumentViewHolder(this, documentView, clickListener);
    }

    private DocumentViewHolder createHeaderViewHolder() {
        // The header holder gets a null click listener, so header clicks are not forwarded.
        return new DocumentViewHolder(this, headerView, null);
    }

    private DocumentViewHolder createFooterViewHolder() {
        // The footer is the only row that uses LoadingViewHolder, which bindFooter casts to.
        return new LoadingViewHolder(this, footerView, clickListener);
    }

    @Override
    protected final void onBindItem(final ViewHolderBase holder, int position) {
        final DocumentViewHolder viewHolder = (DocumentViewHolder) holder;

        if (documents.size() <= position) {
            // position is out of range, nothing to bind
            Object[] args = {documents.size(), position};
            return;
        }
        final DocumentInfo info = documents.get(position);

        if (showDownloadProgress) {
            // Progress is keyed by the document uid.
            bindProgress(viewHolder, info.getUid());
        }
        if (showLabels) {
            // Only a price of exactly 0.0 counts as free.
            bindLabels(viewHolder, info.getCanAYCRInGeneral(), info.getDocumentType(), info.getPrice() == 0.0, info.getFileType());
        }

        if (clickListener != null) {
            // Updated only when a click listener exists; otherwise the holder keeps whatever value
            // it had before.
            viewHolder.position = position;
        }
        if (viewHolder.title != null) {
            viewHolder.title.setText(info.getTitle());
        }

        String coverUrl = info.getCoverUrl();

        // if there is no url for the cover, do not even bind document, just put title as placeholder
        if (TextUtils.isEmpty(coverUrl)) {
            // Clearing coverUrl makes any load still in flight for an earlier URL fail its URL
            // check, and makes the next bind that has a URL start a fresh load.
            viewHolder.coverUrl = null;
            bindTitle(info, viewHolder);
            viewHolder.placeholder.setVisibility(View.VISIBLE);
            viewHolder.cover.setVisibility(View.INVISIBLE);
            return;
        }

        // cover should be showing the first time we see item, but if we recycle properly and recycled same image, no need to change state
        if (viewHolder.coverUrl == null || !viewHolder.coverUrl.equals(coverUrl)) {
            // Recorded before the load starts, because the callbacks in loadCover compare against
            // it.
            viewHolder.coverUrl = coverUrl;
            bindTitle(info, viewHolder);

            // set placeholder visible for now untill we get the bitmap
            viewHolder.placeholder.setVisibility(View.VISIBLE);
            viewHolder.cover.setVisibility(View.INVISIBLE);
            // reset image drawable
            viewHolder.cover.setImageDrawable(null);

            final String coverUrl2 = coverUrl;
            // Posting defers the load to the cover view's message queue. If the holder is rebound
            // before the load runs, the load still runs, but its callbacks are dropped by the
            // coverUrl check.
            viewHolder.cover.post(new Runnable() {
                @Override
                public void run() {
                    loadCover(viewHolder, coverUrl2, info);
                }
            });
        } else {
            // With the same URL this call returns at once, leaving the cover and placeholder
            // exactly as they are.
            setCoverBitmap(viewHolder, null);
        }
    }

    @Override
    protected final void bindFooter(ViewHolderBase holder) {
        LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
        if (loadingViewHolder.progressBar != null) {
            // The footer view may have no progress bar; INVISIBLE keeps its space in the layout.
            loadingViewHolder.progressBar.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void bindLabels(DocumentViewHolder viewHolder, boolean canAYCRInGeneral, int documentType, boolean isFree, String fileType) {
        // The audio marker is matched case-insensitively; a null fileType counts as not audio.
        boolean isAudiobook = fileType != null && fileType.equalsIgnoreCase("audio");

        // True when the adapter does not have aycr available but the document supports it.
        boolean aycrLocked = !aycrAvailable && canAYCRInGeneral;

        // The label is chosen in priority order. First comes buy: aycr is available, the document
        // lacks it, buying is enabled and the type is neither 1 nor 6. Then comes the locked aycr
        // icon label with no text, then the free label if enabled, and otherwise the label is
        // hidden. For example, aycrAvailable false with canAYCRInGeneral true takes the second
        // branch.
        if (aycrAvailable && !canAYCRInGeneral && buyEnabled && documentType != 1 && documentType != 6) {
            applyTypeLabel(viewHolder, buyLabelRes, R.string.can_buy, textColor, isAudiobook);

        } else if (aycrLocked) {
            applyTypeLabel(viewHolder, aycrLabelRes, -1, textColor, isAudiobook);

        } else if (isFree && freeLabelRes != -1) {
            applyTypeLabel(viewHolder, freeLabelRes, R.string.free, freeLabelColor, isAudiobook);

        } else {
            // no label applies, hide it
            if (viewHolder.labelContainer != null) {
                viewHolder.labelContainer.setVisibility(View.GONE);
            }
            if (viewHolder.typeLabel != null) {
                viewHolder.typeLabel.setVisibility(View.GONE);
            }
        }
        // Follows aycrLocked whatever branch ran, but only after the stub was inflated, since
        // aycrIcon is assigned nowhere else.
        if (viewHolder.aycrIcon != null) {
            viewHolder.aycrIcon.setVisibility(aycrLocked ? View.VISIBLE : View.GONE);
        }
    }

    private static void applyTypeLabel(DocumentViewHolder viewHolder, int labelRes, int textRes, int textColor, boolean isAudiobook) {
        // Inflates the stub once. labelContainer, audioIcon and aycrIcon are assigned only here,
        // from the inflated stub, and the lines below use them.
        if (viewHolder.typeLabel == null && viewHolder.typeLabelStub != null) {
            viewHolder.labelContainer = viewHolder.typeLabelStub.inflate();
            viewHolder.typeLabel = (TextView) viewHolder.labelContainer.findViewById(R.id.type_label);
            viewHolder.audioIcon = (ImageView) viewHolder.labelContainer.findViewById(R.id.type_label_icon_audio);
            viewHolder.aycrIcon = (ImageView) viewHolder.labelContainer.findViewById(R.id.type_label_icon_aycr);
        }
        viewHolder.typeLabel.setTextColor(textColor);
        viewHolder.audioIcon.setColorFilter(textColor);
        viewHolder.audioIcon.setVisibility((isAudiobook ? View.VISIBLE : View.GONE));
        viewHolder.labelContainer.setBackgroundResource(labelRes);
        // The aycr label passes -1, so it shows only its background and icons and hides the text.
        if (textRes > 0) {
            viewHolder.typeLabel.setText(viewHolder.typeLabel.getResources().getString(textRes));
            viewHolder.typeLabel.setVisibility(View.VISIBLE);
        } else {
            viewHolder.typeLabel.setVisibility(View.GONE);
        }
        viewHolder.labelContainer.setVisibility(View.VISIBLE);
    }

    private static void bindTitle(DocumentInfo info, DocumentViewHolder viewHolder) {
        viewHolder.placeholder.setVisibility(View.VISIBLE);
        String title = info.getTitle();
        String authorDesription;
        // Type 1 with at least one author gets the first author appended: title "T" with first
        // author "A" becomes "T - A"; any other case shows the title alone.
        if (info.getDocumentType() == 1 && info.getAuthors() != null && info.getAuthors().size() > 0) {
            authorDesription = title + " - " + info.getAuthors().get(0).getName();
        } else {
            authorDesription = title;
        }
        viewHolder.placeholder.setText(authorDesription);
    }

    public final void loadCover(final DocumentViewHolder holder, final String url, final DocumentInfo item) {
        // NonViewAware means the loader decodes to imageSize with crop scaling but sets no view;
        // the listener applies the bitmap to the holder.
        NonViewAware config = new NonViewAware(imageSize, ViewScaleType.CROP);
        imageLoader.displayImage(url, config, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // Prefixing "" turns a null url into text so equals cannot throw; a mismatch means
                // the holder has moved on to another URL.
                if (!("" + url).equals(holder.coverUrl)) {
                    return;
                }
                showPlaceholderTitle(holder, item);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // make sure view still exists and contains expected coverUrl
                if (holder.cover == null || !("" + url).equals(holder.coverUrl)) {
                    return;
                }
                setCoverBitmap(holder, loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                if (!("" + url).equals(holder.coverUrl)) {
                    return;
                }
                // A cancelled load that is still current leaves both the cover and the placeholder
                // invisible.
                hideCoverAndPlaceholder(holder);
            }
        });
    }

    public static void hideCoverAndPlaceholder(DocumentViewHolder viewHolder) {
        // Nothing happens without a cover view; the placeholder is assumed present.
        if (viewHolder.cover == null)
            return;
        viewHolder.placeholder.setVisibility(View.INVISIBLE);
        viewHolder.cover.setVisibility(View.INVISIBLE);
    }

    public static void showPlaceholderTitle(final DocumentViewHolder viewHolder, final DocumentInfo document) {
        if (viewHolder.cover == null)
            return;
        bindTitle(document, viewHolder);
        viewHolder.placeholder.setVisibility(View.VISIBLE);
        viewHolder.cover.setVisibility(View.INVISIBLE);
    }

    public final void setCoverBitmap(DocumentViewHolder holder, final Bitmap bitmap) {

        if (bitmap == null) {
            // called from bindItem, don't do anything
            return;
        }

        // scale the image
        if (holder.cover != null) {
            // Fits the bitmap inside the tile while keeping its aspect ratio, using the smaller
            // ratio. A 200x300 tile with a 400x400 bitmap gives scaleW 0.5 and scaleH 0.75, so
            // scale is 0.5 and the size is 200x200.
            double scaleW = (double) itemWidth / bitmap.getWidth();
            double scaleH = (double) itemHeight / bitmap.getHeight();
            double scale = scaleW < scaleH ? scaleW : scaleH;
            int imageW = (int) (bitmap.getWidth() * scale);
            int imageH = (int) (bitmap.getHeight() * scale);

            holder.cover.setSize(imageW, imageH);

            // On API 21 and later the bitmap is wrapped in a ripple tinted with the theme colour;
            // older versions get the plain bitmap. The cover becomes visible either way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                RippleDrawable drawable = new RippleDrawable(ColorStateList.valueOf(
                        ContextCompat.getColor(holder.cover.getContext(), R.color.mainThemeColor1_alpha26)),
                        new BitmapDrawable(holder.cover.getResources(), bitmap), null);
                holder.cover.setImageDrawable(drawable);
            } else {
                holder.cover.setImageBitmap(bitmap);
            }
            holder.cover.setVisibility(View.VISIBLE);
        }

        // hide placeholder
        if (holder.placeholder != null) {
            holder.placeholder.setVisibility(View.GONE);
        }
    }

    public final void setDocuments(List<DocumentInfo> documents) {
        // Keeps the reference without notifying; the caller must call a notify method to refresh
        // the rows.
        this.documents = documents;
    }

    @Override
    public final List<DocumentInfo> getItems() {
        return documents;
    }

    public final void clear() {
        // Empties the shared list in place and does not notify.
        documents.clear();
    }

    public final int removeByUid(String uid) {
        // Removes only the first document whose uid equals the argument and returns its index in
        // documents, without the header offset, or -1 if none match. Every uid must be non-null,
        // and nothing is notified.
        int position = 0;
        for (Iterator<DocumentInfo> i = documents.iterator(); i.hasNext(); ) {
            DocumentInfo doc = i.next();
            if (doc.getUid().equals(uid)) {
                i.remove();
                return position;
            }
            position++;
        }
        return -1;
    }

    public static class DocumentViewHolder extends DocumentAdapterBase.DocumentViewHolder {
        public final CollectionCoverView cover;
        public final TextView placeholder;
        public final TextView title;

        public TextView typeLabel;
        public ImageView audioIcon;
        public ImageView aycrIcon;
        public View labelContainer;

        public ViewStub typeLabelStub;
        public String coverUrl;
        /**
         * Document index recorded at the last bind when a click listener exists.
         */
        public int position;

        public DocumentViewHolder(DocumentAdapter adapter, View itemView, DocumentAdapterBase.ItemClickListener itemClickListener) {
            super(adapter, itemView, itemClickListener);
            cover = (CollectionCoverView) itemView.findViewById(R.id.item_cover);
            placeholder = (TextView) itemView.findViewById(R.id.item_placeholder);
            title = (TextView) itemView.findViewById(R.id.item_title);

            // the type label is either part of the layout or inflated later from its stub
            typeLabel = (YMCircularProgressView) itemView.findViewById(R.id.type_label);
            if (typeLabel == null) {
                typeLabelStub = (ViewStub) itemView.findViewById(R.id.type_label_stub);
            }

            // A progress view or its stub is looked up only when the adapter shows download
            // progress.
            if (adapter.showDownloadProgress) {
                progressView = (YMCircularProgressView) itemView.findViewById(R.id.item_download_progress);
                if (progressView == null) {
                    progressStub = (ViewStub) itemView.findViewById(R.id.item_download_progress_stub);
                }
            }
        }
    }

    /**
     * Footer holder. A null listener is passed to super and the field is set here, and the row
     * handles its own click only when the footer view has no progress bar.
     */
    public final static class LoadingViewHolder extends DocumentViewHolder implements View.OnClickListener {
        public final ProgressBar progressBar;

        public LoadingViewHolder(DocumentAdapter adapter, View view, final DocumentAdapterBase.ItemClickListener listener) {
            super(adapter, view, null);
            itemClickListener = listener;
            progressBar = (ProgressBar) view.findViewById(R.id.collections_loading);
            if (progressBar == null) {
                itemView.setOnClickListener(this);
            }
        }

        @Override
        public final void onClick(View v) {
            if (itemClickListener != null) {
                // Subtracts the header so the index is document-relative: with a header and 5
                // documents, the footer sits at adapter position 6 and reports 5, which equals
                // documents.size().
                itemClickListener.onItemClick(v, adapter.hasHeader() ? getAdapterPosition() - 1 : getAdapterPosition());
            }
        }
    }
}
