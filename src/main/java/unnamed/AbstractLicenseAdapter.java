/*
 * Binds a list of License objects to RecyclerView rows and leaves subclasses to supply the row
 * view and the way a loaded cover is shown. The constructor resolves label drawables and colors
 * once. setLicenses and its variants replace the backing list and the count maps, then redraw.
 * onBindItem reads that state and, per row, chooses between the container label, the type label,
 * the title and the subtitle, sets the cover's download state and starts an asynchronous cover
 * load through the shared ImageLoader. The load callbacks compare the holder's coverPath, so a
 * recycled row only shows the cover it currently wants.
 */
package unnamed;

import android.support.v4.content.res.ResourcesCompat;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prirelix.tablisto.classes.main.collections.DocumentInfoDownloadProgress;
import com.prirelix.tablisto.classes.main.collections.YMScrollRecyclerView;
import com.prirelix.tablisto.classes.main.collections.download.YMCircularProgressView;
import com.prirelix.tablisto.classes.main.collections.license.LicenseCoverImageView;
import com.prirelix.tablisto.classes.main.collections.license.list.LicenseListItem;
import com.prirelix.tablisto.classes.main.tab.MultiChoiceModeHandler;
import com.prirelix.tablisto.classes.model.DocumentReadingState;
import com.prirelix.tablisto.classes.model.License;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 *  Adapter to provide views and Holder items for each license
 */
public abstract class
        AbstractLicenseAdapter
        extends MultiSelectListAdapter{

    /**
     * Read from a boolean resource in the constructor. It is passed to the cover's setState
     * inverted as the third argument, and as the fourth argument combined with the row's download
     * progress state.
     */
    protected boolean showDownloadButton = false;

    /**
     * Backing list in display order. Its indices exclude the header row, so with a header, adapter
     * position p maps to index p - 1. It is final, so getItems callers keep seeing the list that
     * setLicenses refills.
     */
    final protected List<License> licenses = new ArrayList<>();
    /**
     * Count per document type, keyed by the value of DocumentParser.getDocumentTypeOf and read
     * only by showCountAndExtension in read-only mode; a missing key shows as 0, the
     * SparseIntArray default.
     */
    protected SparseIntArray labelCounts = new SparseIntArray();
    /**
     * Number of licenses per container id; a row shows its container label instead of its own
     * title only when this count is above 1.
     */
    protected ArrayMap<Integer, Integer> containerCounts = new ArrayMap<>();
    private boolean titlesUppercase = false;

    /**
     * Split evenly into the left and right margins of each row; integer division drops an odd
     * pixel, e.g. 5 gives 2 on each side.
     */
    protected final int itemSpacing;
    protected final int archiveColor;
    protected final boolean showReadingProgress;
    protected final boolean readOnly;
    protected final boolean showTypeLabel;
    protected final boolean showCounts;
    protected final boolean showTitle;
    protected final boolean showSubTitle;
    /**
     * Starts at 10 x 10 and is replaced by subclass constructors after super returns;
     * createItemHolder reads it for every new row.
     */
    public ImageSize coverSize;
    protected final Drawable shadowDrawable;
    protected final int titleColor;
    protected final int undownloadedTextColor;

    protected final ImageLoader imageLoader;

    private final Drawable updateLabelDrawable;
    private final int updateLabelColor;

    private final Drawable aycrLabelDrawable;
    private final int aycrLabelColor;

    private final Drawable draftLabelDrawable;
    private final int draftLabelColor;

    private final Drawable previewLabelDrawable;
    private final int previewLabelColor;

    private final Drawable freeLabelDrawable;
    private final int freeLabelColor;

    private final Drawable defaultLabelDrawable;
    private final int defaultLabelColor;

    /**
     * Registered through addDragListener without duplicates and told about each drag start with
     * the dragged license and its index.
     */
    private final List<LicenseDragListener> dragListeners = new ArrayList<>();

    /**
     * Constructor
     */
    public AbstractLicenseAdapter(
            Context context,
            YMScrollRecyclerView recyclerView,
            final ItemClickListener ril,
            int itemSpacing,
            int archiveColor,
            final MultiChoiceModeHandler choiceModeHandler,
            boolean showReadingProgress,
            boolean readOnly,
            boolean showCounts,
            boolean showTitle,
            boolean showSubTitle,
            View headerView,
            View footerView
    ) {
        // Type labels are shown only in editable adapters. The free and default labels reuse the
        // draft background drawable with their own text colors.
        super(recyclerView);

        Resources r = context.getResources();

        showTypeLabel = !readOnly;
        Resources.Theme theme = context.getTheme();
        updateLabelDrawable = ResourcesCompat.getDrawable(r, R.drawable.item_cover_type_label_update, theme);
        updateLabelColor = ContextCompat.getColor(recyclerView.getContext(), R.color.labelTextUpdate);

        aycrLabelDrawable = ResourcesCompat.getDrawable(r, R.drawable.item_cover_type_label_aycr, theme);
        aycrLabelColor = ContextCompat.getColor(recyclerView.getContext(), R.color.labelTextAycr);

        draftLabelDrawable = ResourcesCompat.getDrawable(r, R.drawable.item_cover_type_label_draft, theme);
        draftLabelColor = ContextCompat.getColor(recyclerView.getContext(), R.color.TextDefault);

        previewLabelDrawable = ResourcesCompat.getDrawable(r, R.drawable.item_cover_type_label_preview, theme);
        previewLabelColor = ContextCompat.getColor(recyclerView.getContext(), R.color.TextDefault);

        freeLabelDrawable = ResourcesCompat.getDrawable(r, R.drawable.item_cover_type_label_draft, theme);
        freeLabelColor = ContextCompat.getColor(recyclerView.getContext(), R.color.labelTextFree);

        showDownloadButton = context.getResources().getBoolean(R.bool.tab_license_grid_item_show_download_button);
        titlesUppercase = context.getResources().getBoolean(R.bool.tab_license_container_titles_uppercase);

        defaultLabelDrawable = ResourcesCompat.getDrawable(r, R.drawable.item_cover_type_label_draft, theme);
        defaultLabelColor = ContextCompat.getColor(recyclerView.getContext(), R.color.TextDefault);

        this.coverSize = new ImageSize(10,10);

        this.imageLoader = ImageLoader.getInstance();

        // These four are inherited fields that the base adapter and the holders read.
        clickListener = ril;
        this.choiceModeHandler = choiceModeHandler;

        this.headerView = headerView;
        this.footerView = footerView;

        this.itemSpacing = itemSpacing;
        this.archiveColor = archiveColor;
        this.showReadingProgress = showReadingProgress;
        this.readOnly = readOnly;
        this.showCounts = showCounts;
        this.showTitle = showTitle;
        this.showSubTitle = showSubTitle;

        shadowDrawable = ResourcesCompat.getDrawable(r, R.drawable.background_shadow, context.getTheme());
        titleColor = ContextCompat.getColor(context, R.color.LicenseListItemTitle);
        undownloadedTextColor = ContextCompat.getColor(context, R.color.LicenseListItemTextUnDownloaded);
    }

    /**
     * Maps an adapter position to a stable id from the uid's hashCode; header and footer positions
     * get NO_ID. E.g. with a header and 3 licenses, position 3 returns the hash of licenses[2]'s
     * uid and position 4 returns NO_ID.
     */
    @Override
    public final long getItemId(int position){
        int r = licenses.size();
        if (position >= (hasHeader() ? 1 : 0) && position < (r + (hasHeader() ? 1 : 0))){
            return licenses.get(hasHeader() ? position - 1 : position).getUid().hashCode();
        }
        return RecyclerView.NO_ID;
    }

    /**
     * Linear search comparing each uid's hashCode with an id from getItemId. The result is an
     * index into licenses without the header offset, or -1 if nothing matches; uids with equal
     * hash codes resolve to the first.
     */
    @Override
    public final int getPositionForId(long id){
        int i = 0;
        for(License item: licenses){
            if (item.getUid().hashCode() == id){
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Exact-uid search that skips entries whose uid is null; a null argument matches nothing,
     * because equals(null) is false.
     */
    @Override
    public final int getPositionForUid(String uid){
        int i = 0;
        for(License item: licenses){
            if (item.getUid() != null){
                if (item.getUid().equals(uid)){
                    return i;
                }
            }
            i++;
        }
        return -1;
    }

    /**
     * Moves an entry by removing and reinserting it with indices into licenses, e.g. [A,B,C]
     * moving 0 to 2 gives [B,C,A]. The view is not notified here.
     */
    @Override
    public final boolean moveItem(int fromPosition, int toPosition) {
        licenses.add(toPosition, licenses.remove(fromPosition));
        return true;
    }

    /**
     * Resolves the dragged id back to a list index and hands that license and index to every drag
     * listener.
     */
    @Override
    public final void onDragStarted(long uid){
        int p = getPositionForId(uid);
        notifyDragListeners(licenses.get(p), p);
    }

    /**
     * Create viewholder by which the items are displayed
     */
    @Override
    protected final DocumentViewHolder createItemHolder(ViewGroup parent, LayoutInflater inflater) {
        // The shown subclasses inflate the row with the RecyclerView as parent, which gives it
        // RecyclerView.LayoutParams for the cast below.
        View v = createItemView(parent);
        ((RecyclerView.LayoutParams)v.getLayoutParams()).leftMargin = itemSpacing/2;
        ((RecyclerView.LayoutParams)v.getLayoutParams()).rightMargin = itemSpacing/2;
        LicenseViewHolder mdvh = new LicenseViewHolder(
                this,
                v,
                this.clickListener,
                getChoiceModeHandler(),
                showReadingProgress,
                readOnly,
                showCounts,
				showTitle,
                showSubTitle);

        // The cover gets the archive tint and a fixed size, and image decoding is capped at
        // coverSize.
        mdvh.coverImage.setArchiveColor(archiveColor);
        mdvh.coverImage.setSize(coverSize.getWidth(), coverSize.getHeight());
        mdvh.coverImage.setMaxTargetImageSize(coverSize);
        return mdvh;
    }

    public abstract View createItemView(ViewGroup parent);

    /**
     * create a header holder for all documents
     */
    @Override
    protected final DocumentViewHolder createHeaderHolder(){
        // Header and footer reuse LicenseViewHolder with no click listener and every optional
        // element off. The cover, placeholder and progress lookups can then come back null for
        // these views.
        return new LicenseViewHolder ( this, headerView, null, getChoiceModeHandler(), false, false, false,false, false);
    }

    @Override
    protected final DocumentViewHolder createFooterHolder(){
        return new LicenseViewHolder( this, footerView, null, getChoiceModeHandler(), false, false, false, false, false);
    }

    @Override
    protected final void bindFooter(ViewHolderBase vh){
        // Collapses the footer to zero height while it is not visible so it takes no space, and
        // restores wrap-content when it is visible.
        ViewGroup.LayoutParams lp = footerView.getLayoutParams();
        lp.height = footerView.getVisibility()==View.VISIBLE
                ? ViewGroup.LayoutParams.WRAP_CONTENT
                : 0;
        footerView.setLayoutParams(lp);
    }

    /**
     * position is used as an index into licenses. The steps set every optional view either shown
     * or hidden, so a recycled holder never keeps the previous row's content.
     */
    @Override
    protected final void onBindItem(ViewHolderBase viewHolder, int position) {

        final License license = licenses.get(position);
        final LicenseViewHolder v = (LicenseViewHolder) viewHolder;

        // The activated state marks the row as checked in multi-choice mode.
        if (getChoiceModeHandler() != null) {
            v.itemView.setActivated(isItemChecked(position));
        }

        bindProgress(v, license.getUid());

        if(showReadingProgress) {
        	showReadingProgress(v, license);
        }

        // Read-only rows show the count for the document's type and the type name in the count and
        // title labels.
        if(this.readOnly){
            showCountAndExtension(v, license);
        }

        // display number of copies and shared name of container documents
        boolean countAndTitleDisplayed = false;

        // containerCount stays null when the license has no container or its id is missing from
        // containerCounts. E.g. a count of 3 shows "3" and the container name, while 1 hides the
        // count label and the row keeps its own title.
        if(showCounts) {
            Integer containerCount = null;
            if (license.getContainer() != null){
                containerCount =
                        containerCounts.get(license.getContainer().getId());
            }
            if (containerCount != null && containerCount > 1) {
                showContainerLabel(v, license, containerCount, titlesUppercase);
                countAndTitleDisplayed = true;
            }
            else {
                v.countLabel.setVisibility(View.GONE);
            }
        }

        //display document type label
        if(!countAndTitleDisplayed && showTypeLabel) {
            if (v.placeholderView == null && v.typeLabelStub != null) {
                v.placeholderView = v.typeLabelStub.inflate();
                v.typeLabel = (TextView) v.placeholderView.findViewById(R.id.type_label);
                v.typeLabelIcon = (ImageView) v.placeholderView.findViewById(R.id.type_label_icon_audio);
            }

            showTypeLabel(
                    license.getDocument().isPreview(),
                    license.hasUpdateAvailable(),
                    license.getDocument().isDraft(),
                    v,
                    license.hasAYCRContract(),
                    license.getDocument().isAudioBookDocument()

             );
        }
        else if (v.placeholderView != null) {
            v.placeholderView.setVisibility(View.GONE);
        }

        // display states of ongoing downloads
        bindProgress(v, license.getUid());
        // downloadable is true only for document type 1. info is null when no download is tracked
        // for this uid, and a null info or a state of 0 lets the download button show.
        boolean downloadable = license.getDocument().getDocumentType()==1;
        DocumentInfoDownloadProgress info = downloadProgress.get(license.getUid());

        // set download state of cover
        if(!license.isAvailable() && !readOnly && !countAndTitleDisplayed){
            v.coverImage.setState(true, downloadable, !showDownloadButton,showDownloadButton && (info==null || info.state==0));
        } else {
            v.coverImage.setState(false, downloadable, !showDownloadButton,showDownloadButton && (info==null || info.state==0));
        }

        // display title
        if (showTitle && !readOnly && !countAndTitleDisplayed) {
            showTitleLabel(v, license);
        }
        else if (v.titleLabel != null && !countAndTitleDisplayed && !readOnly){
            v.titleLabel.setText(null);
            v.titleLabel.setVisibility(View.INVISIBLE);
        }

        if (showSubTitle && !readOnly && !countAndTitleDisplayed) {
            showSubTitle(v, license);
        }
        else if (v.subTitleLabel != null){
            v.subTitleLabel.setText(null);
            v.subTitleLabel.setVisibility(View.GONE);
        }

        // display or hide download icon
        if(v.itemView instanceof LicenseListItem){
            ((LicenseListItem) v.itemView).showDownloadIcon =
                    (license.getState() <= 35 ||
                    license.getState()==39 ||
                    license.getState()>=50) &&
                    !readOnly &&
                    !countAndTitleDisplayed;
        }

        // try to load cover
        String coverFile =
                AppConfig.getCoverPath(
                        AccountManager.getUser(
                                v.coverImage.getContext()
                        ).getUid() ,
                        license.getUid());
        String coverUrl = "file://" + coverFile;
        if (!TextUtils.isEmpty(coverUrl) &&
                new File(coverFile).exists()) {

            // cover has already been loaded
            if(v.coverPath != null && v.coverPath.equals(coverUrl)) {
                showCover(v, (Bitmap) null);

            // load cover from file
            } else {
                // The shadow background is set before the asynchronous load starts.
                DimensionUtils.setBackgroundCompat(v.coverImage, shadowDrawable);
                loadCoverImage(v, coverUrl, license);
            }

        // display placeholder if no cover available
        } else {
            showTitleOnly(license, v);
            v.placeholderText.setVisibility(View.VISIBLE);
            v.coverImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * start loading cover from file
     */
    private void loadCoverImage(final LicenseViewHolder v, final String coverUrl, final License license){
        // coverPath is set first so later callbacks can tell whether the holder still wants this
        // URL. The old bitmap is cleared and any running load for the view is cancelled before the
        // new load is posted to the view's queue.
        v.coverPath = coverUrl;
        v.coverImage.setImageBitmap(null);
        imageLoader.cancelDisplayTask(v.coverImage);
        final String ctUrl = coverUrl;
        v.coverImage.post(new Runnable() {
            @Override
            public void run() {
                imageLoader.displayImage(ctUrl, v.coverImage, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        onCoverLoadFailed(imageUri, v, license);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        hideCover(v);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                        if (bitmap != null && bitmap.getWidth() != 0 && bitmap.getHeight() != 0) {
                            // A bitmap that arrives after the holder was rebound to another cover
                            // is dropped, because coverPath no longer matches. An empty or
                            // zero-sized bitmap counts as a failure.
                            if(v.coverImage != null && v.coverPath.equals(coverUrl + "")) {
                                showCover(v, bitmap);
                            }
                        } else {
                            onCoverLoadFailed(imageUri, v, license);
                        }
                    }
                });
            }
        });
    }

    /**
     * Used when a load is cancelled; it hides both the cover and the placeholder text.
     */
    protected static void hideCover(LicenseViewHolder v){
        v.placeholderText.setVisibility(View.INVISIBLE);
        v.coverImage.setVisibility(View.INVISIBLE);
    }

    protected abstract void showCover(LicenseViewHolder v, Bitmap b);

    /**
     * Clears coverPath only when the failed URI is still the one the holder wants, so the next
     * bind retries the load, and a failure for an older URI leaves a newer path alone. Then the
     * title placeholder is shown.
     */
    protected static void onCoverLoadFailed(String imageUri, LicenseViewHolder v, License license){
        if(imageUri != null && v.coverPath != null && imageUri.equals(v.coverPath)) {
            v.coverPath = null;
        }
        if (v.coverImage != null) {
            showTitleOnly(license, v);
            v.placeholderText.setVisibility(View.VISIBLE);
            v.coverImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The placeholder is the document title; for document type 1 with an author it becomes "Title
     * - Author".
     */
    private static void showTitleOnly(License license, LicenseViewHolder v) {
        v.placeholderText.setVisibility(View.VISIBLE);
        String text = license.getDocument().getTitle();
        if (license.getDocument().getDocumentType() == 1 &&
                license.getDocument().getAuthor() != null) {
            text += " - " + license.getDocument().getAuthor();
        }
        v.placeholderText.setText(text);
    }

    /**
     * The title color differs for licenses that are not available.
     */
    private void showTitleLabel(LicenseViewHolder v, License license) {
        v.titleLabel.setText(license.getDocument().getTitle());
        v.titleLabel.setTextColor(license.isAvailable() ? titleColor : undownloadedTextColor);
        v.titleLabel.setVisibility(View.VISIBLE);
    }

    /**
     * The subtitle is chosen in order: the download status text while downloading; the author, or
     * an empty string, for document type 1; otherwise the formatted publication start.
     */
    private static void showSubTitle(LicenseViewHolder v, License license) {
        String text =
                license.isDownloading() ?
                        LicenseManager2.getDownloadStatusText(license.getState(), v.itemView.getContext()) :
                            license.getDocument().getDocumentType() == 1 ?
                                    (license.getDocument().getAuthor() != null ?
                                            license.getDocument().getAuthor()
                                            : "")
                                    : DimensionUtils.formatDate(license.getDocument().getPublicationStart(), license.getDocument().getDocumentType() != 1);
        v.subTitleLabel.setText(text);
        v.subTitleLabel.setVisibility(View.VISIBLE);
    }

    /**
     * countLabel and titleLabel exist here because readOnly makes the holder inflate both. The
     * type name is upper-cased with German locale rules.
     */
    private void showCountAndExtension(LicenseViewHolder v, License license) {
        int type = DocumentParser.getDocumentTypeOf(license);
        String fileExtension = license != null && license.getDocument() != null ? license.getDocument().getFileExtension() : null;

        v.countLabel.setText("" + labelCounts.get(type));
        v.countLabel.setVisibility(View.VISIBLE);
        v.titleLabel.setText(
                DocumentParser.getDocTypeLabel(
                        v.itemView.getContext(),
                        type,
                        fileExtension,
                        true)
                        .toUpperCase(Locale.GERMAN));
        v.titleLabel.setVisibility(View.VISIBLE);
    }

    /**
     * Falls back to the default folder name string when the container has no title, then
     * upper-cases it with German locale rules if configured.
     */
    private static void showContainerLabel(LicenseViewHolder v, License license, int count, boolean uppercase){
        v.countLabel.setText(String.valueOf(count));
        v.countLabel.setVisibility(View.VISIBLE);
        String label = license.getContainer().getTitle() != null
                ? license.getContainer().getTitle()
                : v.titleLabel.getResources().getString(R.string.default_folder_name);
        if (uppercase){
            label = label.toUpperCase(Locale.GERMAN);
        }
        v.titleLabel.setText(label);
        v.titleLabel.setVisibility(View.VISIBLE);
    }

    /**
     * With no reading state, the bar resets to 0 and the page label hides. Audiobooks show the
     * saved playback position (times 1000 for formatDuration), and the bar shows that position
     * over getNumberOfPages, e.g. 30 of 120 gives 25. Other documents show the saved page of the
     * active slider, and the bar shows page * 100 / pages, e.g. page 15 of 60 gives 25. With zero
     * pages the bar keeps its previous value.
     */
    private static void showReadingProgress(LicenseViewHolder v, License license) {
        DocumentReadingState readingState =
                license.getDocument().getReadingState();
        if (readingState == null) {
            v.progressBar.setProgress(0);
            v.pageNumberLabel.setVisibility(View.INVISIBLE);
        }
        else {
        	String lableContent;

        	int number;
        	if (license.getDocument().isAudioBookDocument()){
				double numberDbl = readingState.getSavedPlaybackProgress();
				lableContent = DimensionUtils.formatDuration(
						(long)(1000*numberDbl),
        				3,
        				v.pageNumberLabel.getContext()
        		);

				double duration = license.getDocument().getNumberOfPages();
				if (duration > 0) {
					numberDbl = (numberDbl / duration);
	                v.progressBar.setProgress((int) (numberDbl * 100));
	            }
			}
        	else {
            	// display page number
	            number = readingState.getSavedProgress(readingState.getSavedActiveSliderIndex());
				lableContent = v.pageNumberLabel.getResources().getString(R.string.page_short) + " " + number;

	            // display progress bar
	            if (license.getDocument().getNumberOfPages() > 0) {
	                int progress = (int) (number * 100.0 / license.getDocument().getNumberOfPages());
	                v.progressBar.setProgress(progress);
	            }
			}

            v.pageNumberLabel.setText(lableContent);
            v.pageNumberLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the backing list itself; changes made through it are not followed by
     * notifyDataSetChanged.
     */
    @Override
    public final List<License> getItems() {
        return licenses;
    }

    /**
     * set documents in for this adapter and display on screen
     */
    public final void setLicenses(List<License> licenses) {
        // Copies the entries, so later changes to the argument list do not reach the adapter, then
        // redraws every row.
        this.licenses.clear();
        this.licenses.addAll(licenses);
        notifyDataSetChanged();
    }

    /**
     * The counts are stored before setLicenses so that the redraw it triggers already reads them.
     */
    public final void setLicensesWithLabelCounts(List<License> licenses, SparseIntArray counts) {
        this.labelCounts = counts;
        setLicenses(licenses);
    }

    public final void setLicensesWithContainerCounts(List<License> licenses, ArrayMap<Integer, Integer> counts) {
        // Stored before the redraw for the same reason, so container labels use the new counts.
        this.containerCounts = counts;
        setLicenses(licenses);
    }

    /**
     * register drag listener
     */
    public final void addDragListener(LicenseDragListener listener) {
        // A listener that is already registered is not added again.
        if (!dragListeners.contains(listener)){
            dragListeners.add(listener);
        }
    }

    /**
     * notify drag listener
     */
    private void notifyDragListeners(License license, int position) {
        for (LicenseDragListener l: dragListeners) {
            l.onUpdateAdapterLicensesAfterDrag(license, position);
        }
    }

    /**
     * The license itself serves as the icon provider. position is an index into licenses, and
     * out-of-range values give null.
     */
    @Override
    public final TypeIconProvider getTypeIcon(int position) {
        if (position < licenses.size() && position >= 0) {
            return licenses.get(position);
        }
        return null;
    }

    /*
     * show or hide type label
     */
    private void showTypeLabel(boolean preview, boolean update, boolean draft, LicenseViewHolder v, boolean aycr, boolean audioBook) {
       
    	// The audiobook icon shows only for audiobooks. Labels are chosen by priority: update,
    	// preview (with audio text for audiobooks), draft, then aycr; e.g. a draft with an update
    	// shows only the update label. With none of these, an audiobook still shows an empty label
    	// box with its icon tinted in the default color, and anything else hides the whole label.
    	v.typeLabelIcon.setVisibility(audioBook ? View.VISIBLE : View.GONE);

        // if items relates to a type with a label get the labels content
        int content;
        Drawable backgroundDrawable;
        int color;
        if (update){
        	content = R.string.update;
        	backgroundDrawable = updateLabelDrawable;
        	color = updateLabelColor;
        }else if (preview){
        	content = !audioBook ? R.string.preview : R.string.preview_audio;
        	backgroundDrawable = previewLabelDrawable;
        	color = previewLabelColor;
        }else if (draft){
        	content = R.string.draft;
        	backgroundDrawable = draftLabelDrawable;
        	color = draftLabelColor;
        }
        else if (aycr) {
            content = R.string.label_aycr;
            backgroundDrawable = aycrLabelDrawable;
            color = aycrLabelColor;
        }
        else {
        	if (audioBook) {
        		// show empty label
        		
        		v.typeLabelIcon.setColorFilter(defaultLabelColor);
        		
        		v.placeholderView.setVisibility(View.VISIBLE);
        		v.typeLabel.setVisibility(View.GONE);
        		DimensionUtils.setBackgroundCompat(v.placeholderView, defaultLabelDrawable);
        		return;
        	}
            else {
                v.placeholderView.setVisibility(View.GONE); // default label
                v.typeLabel.setVisibility(View.GONE);
                return;
        	}
        }

        //display label
        v.typeLabel.setVisibility(View.VISIBLE);
        v.typeLabel.setText(content);
        v.typeLabel.setTextColor(color);
        
        // The icon tint follows the label's text color.
        v.typeLabelIcon.setColorFilter(color);
        
        v.placeholderView.setVisibility(View.VISIBLE);
        DimensionUtils.setBackgroundCompat(v.placeholderView, backgroundDrawable);
    }

    /**
     * licnese item view holder
     */
    public final class LicenseViewHolder
            extends DocumentViewHolder
            implements View.OnLongClickListener{

        // basic ui elements
        public final View itemView;
        public final LicenseCoverImageView coverImage;
        public final TextView placeholderText;
        /**
         * URL of the cover this holder currently wants; it is null after a failed load, so the
         * next bind loads again.
         */
        public String coverPath;
        /**
         * Container of the type label; it stays null until the stub is inflated when the layout
         * uses a stub.
         */
        public View placeholderView;

        // reading progress elements
        public ProgressBar progressBar;
        public TextView pageNumberLabel;
        public TextView countLabel;
        public TextView titleLabel;
        public TextView subTitleLabel;

        public TextView typeLabel;
        public ImageView typeLabelIcon;
        /**
         * Set only when the layout has no inline type label; onBindItem inflates it on first use.
         */
        public ViewStub typeLabelStub;

        public MultiChoiceModeHandler choiceHandler;

        public LicenseViewHolder(
                final AbstractLicenseAdapter adapter,
                View itemView,
                ItemClickListener itemInterface,
                MultiChoiceModeHandler choiceModeHandler,
                boolean displayReadingProgress,
                boolean readOnly,
                boolean showCounts,
				boolean showTitle,
                boolean showSubTitle) {
            // Long-click and multi-choice wiring happen only with a choice handler; without one,
            // choiceHandler stays null and clicks always go to the base handling.
            super(adapter, itemView, itemInterface);

            if (choiceModeHandler != null) {
                this.choiceHandler = choiceModeHandler;

                itemView.setOnLongClickListener(this);
                itemView.setLongClickable(true);
            }

            this.itemView = itemView;

            coverImage = (LicenseCoverImageView) itemView.findViewById(R.id.item_cover);
            placeholderText = (TextView) itemView.findViewById(R.id.item_placeholder);

            // The reading progress views are inflated from stubs, and the cover is laid out above
            // the progress bar.
            if(displayReadingProgress) {
                progressBar = (ProgressBar) ((ViewStub) itemView.findViewById(R.id.reading_progress_stub)).inflate();
                pageNumberLabel = (TextView) ((ViewStub) itemView.findViewById(R.id.page_number_stub)).inflate();
                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) coverImage.getLayoutParams();
                p.addRule(RelativeLayout.ABOVE, R.id.reading_progress);
                coverImage.setLayoutParams(p);
            }
            // The count and title labels serve type counts, container labels and titles, so they
            // are inflated when any of those is on.
            if (readOnly || showCounts || showTitle) {
                countLabel = (TextView) ((ViewStub) itemView.findViewById(R.id.count_label_stub)).inflate();
                titleLabel = (TextView) ((ViewStub) itemView.findViewById(R.id.title_stub)).inflate();
            }
            if (showSubTitle){
                subTitleLabel = (TextView) itemView.findViewById(R.id.sub_title);
            }

            typeLabel = (TextView) itemView.findViewById(R.id.type_label);
            if (typeLabel == null){
                typeLabelStub = (ViewStub) itemView.findViewById(R.id.type_label_stub);
            }

            // Like the type label, the download progress view is either inline or left as a stub
            // for the base class.
            progressView = (YMCircularProgressView) itemView.findViewById(R.id.item_download_progress);
            if (progressView == null) {
                progressStub = (ViewStub)itemView.findViewById(R.id.item_download_progress_stub);
            }
        }

        @Override
        public final void bindUid(String uid) {
            if (uid != null && itemView instanceof LicenseListItem){
                ((LicenseListItem) itemView).showDownloadIcon = false;
            }
            if (subTitleLabel != null && !TextUtils.isEmpty(uid)) {
                subTitleLabel.setText(uid);
            }
        }

        /**
         * Outside action mode a click goes to the normal item handling; inside it, the click
         * toggles the row's checked state.
         */
        @Override
        public final void onClick(View view) {
            if (choiceHandler == null || !choiceHandler.isActionModeActive()){
                super.onClick(view);
            }
            else {
                notifyChoiceChanged(view, !view.isActivated());
            }
        }

        /**
         * Starts multi-choice mode and toggles this row; without a handler it returns false, so
         * the long click is not consumed.
         */
        @Override
        public final boolean onLongClick(View view) {
            if (choiceHandler != null){
                choiceHandler.startMultiChoiceMode();
                notifyChoiceChanged(view, !view.isActivated());
                return true;
            }
            return false;
        }

        /**
         * One is subtracted for the header so the handler gets an index into licenses.
         */
        private void notifyChoiceChanged(View view, boolean b) {
            choiceHandler.onItemCheckedStateChanged(view, adapter.hasHeader() ? getAdapterPosition() - 1 : getAdapterPosition(), b);
        }

    }
}
