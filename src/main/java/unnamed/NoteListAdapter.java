/*
 * Supplies NoteDataSource rows to a RecyclerView and lets note rows be dragged within their page
 * section. The row type comes from getNoteType. Type -1 inflates a header layout with the page
 * label, the last-change subtitle and a page thumbnail. Any other type builds a NotebookListItem
 * showing a text note (type 0) or an image note (type 1), scaled to the free width and cropped to
 * maxHeight. Drag support follows the DraggableItemAdapter contract: a drag starts only inside a
 * note's drag handle, its range is the run of notes between two headers, and each move goes to the
 * scroll listener before the view is told. Clicks and long presses are passed on to the
 * NoteItemListener.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.model.Note;
import com.prirelix.tablisto.reader.document.YMPage;
import com.prirelix.tablisto.reader.notebook.NotebookFragment;
import com.prirelix.tablisto.reader.notebook.views.AutoLinkIABTextView;
import com.prirelix.tablisto.reader.notebook.views.NotebookListItem;
import com.prirelix.tablisto.reader.notebook.views.NotebookTextView;
import com.prirelix.tablisto.reader.thumb.ThumbView;

import java.io.File;

public final class NoteListAdapter extends RecyclerView.Adapter implements DraggableItemAdapter {
    private static final int[] emptyArray;
    private final NoteDataSource dataSource;
    /**
     * Provides the paging state and receives move notices; it is also handed to every bound text
     * note.
     */
    private final ScrollStateListener scrollListener;
    private final NoteItemListener listener;
    /**
     * Height limit passed to each note item and used to crop image notes; at its initial 0, or
     * below, images are not cropped.
     */
    private int maxHeight;
    
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int n) {
        return this.inflateViewHolder(viewGroup, n);
    }
    
    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int n) {
        this.bindRow((NoteViewHolder)viewHolder, n);
    }
    
    /**
     * n and n2 are the touch x and y within the item view; header rows always refuse.
     */
    @Override
    public final boolean onCheckCanStartDrag(final RecyclerView.ViewHolder viewHolder, final int position, final int n, final int n2) {
        return isInDragHandle((NoteViewHolder)viewHolder, n, n2);
    }
    
    /**
     * The drop target is kept inside this range, so a note never leaves its page section and
     * onCheckCanDrop can accept every target.
     */
    @Override
    public final ItemDraggableRange onGetItemDraggableRange(final RecyclerView.ViewHolder viewHolder, final int n) {
        return this.buildSectionRange(n);
    }

    @Override
    public final boolean onCheckCanDrop(final int n, final int n2) {
        return true;
    }

    @Override
    public final void onItemDragStarted(final int n) {
    }

    @Override
    public final void onItemDragFinished(final int n, final int n2, final boolean result) {
    }
    
    /**
     * A full rebind happens only on a real change, because both the item height limit and the
     * image crop read this value at bind time.
     */
    public final void setMaxHeight(final int maxHeight) {
        if (this.maxHeight != maxHeight) {
            this.maxHeight = maxHeight;
            this.notifyDataSetChanged();
        }
    }
    
    /**
     * Stable ids are turned on, so getItemId must give each row an id that stays with it while
     * rows move.
     */
    public NoteListAdapter(final NoteDataSource dataSource, final ScrollStateListener scrollListener, final NoteItemListener listener) {
        super();
        this.dataSource = dataSource;
        this.scrollListener = scrollListener;
        this.listener = listener;
        this.setHasStableIds(true);
    }
    
    /**
     * For example, a page-3 header gets 3 + 4294967296 = 4294967299, while a note with id 3 keeps
     * 3.
     */
    @Override
    public final long getItemId(final int n) {
        // A header's id is its page number: headers go above the int range, apart from note ids.
        return this.dataSource.getRow(n).getId() + (this.dataSource.getRow(n).isPinned() ? 1L << 32 : 0);
    }
    
    @Override
    public final int getItemViewType(final int n) {
        return this.dataSource.getRow(n).getNoteType();
    }
    
    // view type -1 is a page header, every other type is a note item
    private NoteViewHolder inflateViewHolder(final ViewGroup viewGroup, final int n) {
        final LayoutInflater from = LayoutInflater.from(viewGroup.getContext());
        View view;
        if (n == -1) {
            view = from.inflate(R.layout.reader_notebook_listitem_header, viewGroup, false);
        }
        else {
            // The view type is passed on so the item builds the layout for its note kind.
            view = new NotebookListItem(viewGroup.getContext(), n);
        }
        // One holder class serves both kinds; its constructor copes with layouts that lack a given
        // child id.
        return new NoteViewHolder(view, n, this.listener);
    }
    
    private void bindRow(final NoteViewHolder noteViewHolder, final int n) {
        if (noteViewHolder.getItemViewType() == -1) {
            this.bindHeader(noteViewHolder, n);
        }
        else {
            this.bindNote(noteViewHolder, n);
        }
    }
    
    /**
     * The title and subtitle come from the row's contents and image file name slots, which for a
     * header hold the page label and the last-change text.
     */
    private void bindHeader(final NoteViewHolder noteViewHolder, final int n) {
        final NoteDataSource.NoteRow row = this.dataSource.getRow(n);
        noteViewHolder.title.setText(row.getContents());
        noteViewHolder.subtitle.setText(row.getImageFileName());
        final ThumbManager instance = ThumbManager.getInstance();
        noteViewHolder.thumb.setHasMinumumSize(false);
        final DocumentPages document = DocumentHolder.getInstance().document;
        YMPage page;
        // The thumbnail is hidden when no document is open or when the page
        // lookup returns null.
        if (document == null) {
            page = null;
        }
        else {
            // The header id is the page number, narrowed back to int for the lookup.
            page = document.getPage((int)this.dataSource.getRow(n).getId());
        }
        if (page == null) {
            noteViewHolder.thumb.setVisibility(View.GONE);
        }
        else {
            // The document is non-null in this branch, since a null document leaves page null. The
            // thumbnail request uses the document path built from the user for the thumb's
            // context, the license uid and the document's file extension.
            noteViewHolder.thumb.setPage(page, false);
            final License license = DocumentHolder.getInstance().license;
            instance.requestThumb(noteViewHolder.thumb, AppConfig.getDocumentPath(AccountManager.getUser(noteViewHolder.thumb.getContext()).getUid(), license.getUid(), license.getDocument().getFileExtension()), license.getUser().getUid(), true, page, false, license.getUid(), DocumentHolder.getInstance().document.document, noteViewHolder.title.getResources().getDisplayMetrics());
        }
    }
    
    private void bindNote(final NoteViewHolder noteViewHolder, final int n) {
        final NoteDataSource.NoteRow row = this.dataSource.getRow(n);
        // Header rows never reach this method, because bindRow splits on view type.
        final Note note = row.getNote();
        if (noteViewHolder.listItem != null) {
            noteViewHolder.listItem.setMaxHeight(this.maxHeight);
        }
        switch (row.getNoteType()) {
            case 0: {
                noteViewHolder.noteText.bind(this.scrollListener, this.dataSource.getRow(n).getNote());
                NotebookFragment.applyNoteBackground(noteViewHolder.noteText, note);
                break;
            }
            case 1: {
                // the image is decoded once the row is laid out, so the available width is known
                noteViewHolder.noteImage.post(new Runnable() {
                    @Override
                    public final void run() {
                        // The free width for the image is the container width minus the delete
                        // button and drag handle widths; for example, 720 - 96 - 96 = 528 pixels.
                        final int n = noteViewHolder.container.getWidth() - noteViewHolder.deleteButton.getMeasuredWidth() - noteViewHolder.dragHandle.getMeasuredWidth();
                        NotebookFragment.applyNoteBackground(noteViewHolder.noteImage, note);
                        final Bitmap bitmap = decodeThumbnail(AccountManager.getUser(noteViewHolder.container.getContext()).getUid(), note, n);
                        Bitmap bitmap2;
                        // Cropping keeps the top maxHeight rows of pixels: with maxHeight 300, a
                        // bitmap 500 pixels tall becomes 300 tall at the same width. A null bitmap
                        // is passed to setImageBitmap unchanged.
                        if (NoteListAdapter.this.maxHeight > 0 && bitmap != null && bitmap.getHeight() > NoteListAdapter.this.maxHeight) {
                            bitmap2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), NoteListAdapter.this.maxHeight);
                        }
                        else {
                            bitmap2 = bitmap;
                        }
                        noteViewHolder.noteImage.setImageBitmap(bitmap2);
                    }
                });
                break;
            }
        }
        // The delete and drag controls show only when paging is enabled. The drag handle also
        // needs more than one note on the note's display page.
        // INVISIBLE keeps the space reserved, so the measured widths used for the image width stay
        // the same.
        if (this.scrollListener.isPagingEnabled()) {
            noteViewHolder.deleteButton.setVisibility(View.VISIBLE);
            // The count is for the section whose header id equals the display page derived from
            // the note's content page number.
            if (this.dataSource.getCountForPage(DocumentHolder.getInstance().getDisplayPage(note.getContentPageNumber())) > 1) {
                noteViewHolder.dragHandle.setVisibility(View.VISIBLE);
            }
            else {
                noteViewHolder.dragHandle.setVisibility(View.INVISIBLE);
            }
        }
        else {
            noteViewHolder.deleteButton.setVisibility(View.INVISIBLE);
            noteViewHolder.dragHandle.setVisibility(View.INVISIBLE);
        }
    }
    
    // decodes the note image scaled down to roughly the given width
    private static Bitmap decodeThumbnail(final String s, final Note note, final int n) {
        // Only the image dimensions are read first, so the sample size can be chosen before any
        // pixel memory is allocated.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        String s2 = note.getImageFileName();
        // A file name without a path separator is resolved inside the notes image folder for this
        // user and the note's two document EAN parts; a name that has a separator is used as it
        // stands.
        if (!s2.contains(new StringBuilder().append(File.separatorChar).toString())) {
            s2 = AppConfig.getNotesImagesPath(s, note.getDocumentEAN(), note.getDocumentEANPart2()) + s2;
        }
        BitmapFactory.decodeFile(s2, options);
        options.inJustDecodeBounds = false;
        final int outWidth = options.outWidth;
        options.inSampleSize = 1;
        // The sample size is the image width divided by the target width, rounded. For example,
        // 2000 / 480 rounds to 4, decoding about 500 pixels wide, while an image narrower than the
        // target gives 0 or 1 and decodes at full size. BitmapFactory rounds other values down to
        // a power of two.
        options.inSampleSize = Math.round((float)outWidth / n);
        return BitmapFactory.decodeFile(s2, options);
    }
    
    @Override
    public final int getItemCount() {
        return this.dataSource.getCount();
    }
    
    @Override
    public final void onMoveItem(final int n, final int n2) {
        // Equal positions are ignored; otherwise the scroll listener hears of the move before the
        // RecyclerView is told to animate it.
        if (n != n2) {
            this.scrollListener.onScrollPositionChanged(n, n2);
            this.notifyItemMoved(n, n2);
        }
    }
    
    /**
     * Converts the touch point from item-view coordinates into the container's coordinates before
     * testing it against the drag handle. It subtracts the container's left and top edges plus its
     * current translation, rounded to the nearest pixel with + 0.5f. Header rows never start a
     * drag.
     */
    private static boolean isInDragHandle(final NoteViewHolder noteViewHolder, final int n, final int n2) {
        if (noteViewHolder.getItemViewType() == -1) {
            return false;
        }
        final RelativeLayout container = noteViewHolder.container;
        final View dragHandle = noteViewHolder.dragHandle;
        final int n3 = container.getLeft() + (int)(ViewCompat.getTranslationX(container) + 0.5f);
        final int top = container.getTop();
        final int n4 = (int)(ViewCompat.getTranslationY(container) + 0.5f);
        return ViewAnimations.isPointInView(dragHandle, n - n3, n2 - (top + n4));
    }
    
    private ItemDraggableRange buildSectionRange(final int n) {
        return new ItemDraggableRange(this.findSectionStart(n), this.findSectionEnd(n));
    }
    
    /**
     * Walks back from a note to the first note after its header: in rows [H, N, N, H, N], position
     * 2 gives 1. Calling it on a header throws.
     */
    private int findSectionStart(int n) {
        if (this.dataSource.getRow(n).isPinned()) {
            throw new IllegalStateException("section item is expected");
        }
        while (n > 0 && !this.dataSource.getRow(n - 1).isPinned()) {
            --n;
        }
        return n;
    }
    
    /**
     * Walks forward to the last note before the next header or the list end: from position 2 in
     * the same rows it stays at 2, because position 3 is a header, so the range is [1, 2].
     */
    private int findSectionEnd(int n) {
        if (this.dataSource.getRow(n).isPinned()) {
            throw new IllegalStateException("section item is expected");
        }
        for (int last = this.dataSource.getCount() - 1; n < last && !this.dataSource.getRow(n + 1).isPinned(); ++n) {}
        return n;
    }
    
    static {
        emptyArray = new int[0];
    }
    
    /**
     * Holds the views for both row kinds; any child missing from the layout stays null, and each
     * listener is attached only when its view exists.
     */
    public static final class NoteViewHolder extends AbstractDraggableItemViewHolder implements View.OnClickListener, View.OnLongClickListener, AutoLinkIABTextView.OnLinkClickListener
    {
        public final RelativeLayout container;
        public NotebookListItem listItem;
        public final View dragHandle;
        public final ThumbView thumb;
        public final TextView title;
        public final TextView subtitle;
        public NotebookTextView noteText;
        public ImageView noteImage;
        public final ImageButton deleteButton;
        public final NoteItemListener listener;
        
        public NoteViewHolder(final View view, final int n, final NoteItemListener listener) {
            super(view);
            this.container = (RelativeLayout)view.findViewById(R.id.container);
            if (this.container != null) {
                // The container's parent is used as the NotebookListItem that takes the height
                // limit; without a container listItem stays null, and bindNote checks for that.
                this.listItem = (NotebookListItem)this.container.getParent();
            }
            this.dragHandle = view.findViewById(R.id.drag_handle);
            this.thumb = (ThumbView)view.findViewById(R.id.notebook_listitem_header_thumb);
            if (this.thumb != null) {
                this.thumb.setOnClickListener(this);
            }
            this.title = (TextView)view.findViewById(R.id.title);
            this.subtitle = (TextView)view.findViewById(R.id.subtitle);
            // Type 0 holds a text view that takes both click and long click; any other type holds
            // an image that only reacts to a long press.
            if (n == 0) {
                this.noteText = (NotebookTextView)view.findViewById(R.id.notebook_listitem_content);
                if (this.noteText != null) {
                    this.noteText.setOnClickListener(this);
                    this.noteText.setOnLongClickListener(this);
                }
            }
            else {
                this.noteImage = (ImageView)view.findViewById(R.id.notebook_listitem_content);
                if (this.noteImage != null) {
                    this.noteImage.setOnLongClickListener(this);
                }
            }
            this.deleteButton = (ImageButton)view.findViewById(R.id.delete_button);
            if (this.deleteButton != null) {
                this.deleteButton.setOnClickListener(this);
            }
            this.listener = listener;
        }
        
        @Override
        public final void onClick(final View view) {
            // ignore clicks while text is selected
            if (view instanceof TextView) {
                final TextView textView = (TextView)view;
                // TextView reports -1 for both ends when nothing is selected, so either end being
                // set blocks the click.
                if (textView.getSelectionStart() != -1 || textView.getSelectionEnd() != -1) {
                    return;
                }
            }
            if (this.listener != null) {
                if (view == this.deleteButton) {
                    this.listener.onDeleteClicked(this.getAdapterPosition());
                }
                else if (view == this.thumb) {
                    this.listener.onThumbClicked(this.getAdapterPosition());
                }
                else {
                    // Only the text view reaches this branch, since image views get no click
                    // listener here.
                    this.listener.onNoteTextClicked(this.noteText, this.getAdapterPosition());
                }
            }
        }
        
        @Override
        public final boolean onLongClick(final View view) {
            // With no listener the long press is not consumed and goes on to default handling;
            // otherwise it is consumed.
            if (this.listener == null) {
                return false;
            }
            this.listener.onLongPress();
            return true;
        }
    }
    
    /**
     * The click callbacks carry the holder's adapter position at the time of the click; a long
     * press carries no position.
     */
    public interface NoteItemListener
    {
        void onNoteTextClicked(final TextView p0, final int p1);
        
        void onDeleteClicked(final int p0);
        
        void onThumbClicked(final int p0);
        
        void onLongPress();
    }
}
