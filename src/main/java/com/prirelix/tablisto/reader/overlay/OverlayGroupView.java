/*
 * Manages the overlay layer drawn over one document page. load builds link item views from the
 * document's overlay list and adds sticky and drawing note views for the page; resize scales the
 * link views to the displayed page width, and show and hide reveal or remove the layer. Note views
 * are kept in noteViews so that later add, change and remove callbacks can find them through
 * accepts, and redrawDrawings refreshes drawing views on a one-thread executor. Toolbar action
 * modes add sticky, clipping or notebook notes, or delete a selected drawing. The field mode is
 * shared by both callbacks and is cleared in their destroy hooks.
 */
package com.prirelix.tablisto.reader.overlay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prirelix.tablisto.classes.model.Note;
import com.prirelix.tablisto.classes.model.user.User;
import com.prirelix.tablisto.reader.app.ContentActivity;
import com.prirelix.tablisto.reader.document.YMPage;
import com.prirelix.tablisto.reader.overlay.notes.ClippingNoteView;
import com.prirelix.tablisto.reader.overlay.notes.StickyNoteView;
import com.prirelix.tablisto.reader.overlay.notes.draw.DrawingNoteView;
import com.prirelix.tablisto.reader.overlay.notes.draw.DrawingNoteViewSharp;
import com.prirelix.tablisto.reader.overlay.notes.draw.DrawingNoteViewThumb;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.acra.ACRA;

import unnamed.AccountManager;
import unnamed.AppConfig;
import unnamed.R;
import unnamed.FileUtils;
import unnamed.ClipHost;
import android.support.v4.content.ContextCompat;
import unnamed.DimensionUtils;
import unnamed.DocumentHolder;
import unnamed.NoOpTask;
import unnamed.NoteItemView;
import unnamed.PageLink;
import unnamed.LinkTypeUtils;
import unnamed.PageNavigator;
import unnamed.ManualLauncher;
import unnamed.ToolbarHost;

public class OverlayGroupView extends RelativeLayout implements View.OnDragListener, ClipHost {

	/**
	 * Page navigator used by show, setDragging and addDrawingNote. show and setDragging call it
	 * without a null check, so load or the setter must run before a delayed show fires or before a
	 * drag starts.
	 */
	private PageNavigator baseOverlayListener;
	private YMPage page;
	/**
	 * Height of the displayed page, used to convert between page and view coordinates. Note views
	 * get it when they are created, and resize updates it.
	 */
	private int pageHeight;
	/**
	 * Link item views created by load. resize and findItemAt walk only this list, not every child,
	 * so note views are never scaled or hit-tested as links.
	 */
	private ArrayList<OverlayItemVC> overlayItems;

	private boolean allowStickyNotes = true;

	/**
	 * Cleared by hide, so the delayed runnables posted by show do nothing if the layer was hidden
	 * before they fire.
	 */
	private boolean shown = true;
	boolean dragging = false;
	/**
	 * Every sticky, drawing thumb and drawing sharp view on the page. Each drawing note adds two
	 * entries, and both are matched to their note through accepts.
	 */
	private final ArrayList<NoteItemView> noteViews = new ArrayList<NoteItemView>();
	/**
	 * Explicit clip target. When null, getViewToClip falls back to the grandparent view.
	 */
	private View viewToClip = null;
	
	/**
	 * Redraw tasks that have not finished yet. cancelTasks cancels them all, and a finished task
	 * removes itself in onPostExecute.
	 */
	private final ArrayList<AsyncTask<?, ?, ?>> runningTasks = new ArrayList<AsyncTask<?, ?, ?>>();
	
	/**
	 * Single worker thread, so redraw tasks run one at a time. It is shut down on detach and
	 * re-created by redrawDrawings when needed.
	 */
	private ExecutorService executor;

	public OverlayGroupView(Context context) {
		super(context);
		init();
	}

	public OverlayGroupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public OverlayGroupView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * All three constructors end here, so the drag listener and the executor exist however the
	 * view is inflated.
	 */
	private void init() {
		setOnDragListener(this);
		executor = Executors.newFixedThreadPool(1);
	}

	public void setBaseOverlayListener(PageNavigator baseOverlayListener) {
		this.baseOverlayListener = baseOverlayListener;
	}

	public PageNavigator getBaseOverlayListener() {
		return baseOverlayListener;
	}

	/**
	 * Posts two delayed steps. After 500 ms the navigator is asked to show this page; after 1000
	 * ms the layer becomes visible and the link borders glow. Both steps check shown, so a hide in
	 * between cancels them.
	 */
	public final void show() {
		shown = true;
		postDelayed(new Runnable() {
			@Override
			public void run() {
				if (shown) {
					setVisibility(VISIBLE);
					highlightItems();
				}
			}

		}, 1000);
		postDelayed(new Runnable() {
			@Override
			public void run() {
				if (shown) {
					baseOverlayListener.showPage(page);
				}
			}

		}, 500);
	}

	/**
	 * Borders glow first, and a separate post clears them 2000 ms later.
	 */
	public final void highlightItems() {
		highlightBorders();
		scheduleClearBorders();
	}
	
	/**
	 * Calls super directly and clears shown, so pending show runnables do not make the layer
	 * visible again.
	 */
	public final void hide() {
		shown = false;
		super.setVisibility(GONE);
	}

	/**
	 * mode is non-null from the start of either action mode until that mode's destroy callback
	 * runs.
	 */
	public final boolean isActionModeActive() {
		return mode != null;
	}

	public final void finishActionMode() {
		if (isActionModeActive()) {
			mode.finish();
		}
	}

	/**
	 * Only wide-type link items whose right value is other than 11 get the glowing background.
	 * Icon items are left as they are.
	 */
	private void highlightBorders() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof OverlayItemVC) {
				OverlayItemVC item = (OverlayItemVC) child;
				if(LinkTypeUtils.isWideType(item.getOverlayItem().top)) {
					if(item.getOverlayItem().right!=11)
						((OverlayItemVC) child).setBackgroundResource(R.drawable.overlay_glowing_border);
				}
			}
		}
	}

	/**
	 * Resets every wide-type item to transparent, including those that highlightBorders skipped.
	 */
	public final void clearBorders() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof OverlayItemVC) {
				OverlayItemVC item = (OverlayItemVC) child;
				if(LinkTypeUtils.isWideType(item.getOverlayItem().top)) {
					((OverlayItemVC) child).setBackgroundColor(Color.TRANSPARENT);
				}
			}
		}
	}
	
	private void scheduleClearBorders() {
		// The Handler binds to the calling thread's looper. Here it is reached from show's
		// runnable, which runs on the UI thread.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				clearBorders();
			}
		}, 2000);
	}
	
	/**
	 * Static check straight against DocumentHolder. It is true if the page has at least one link
	 * item or at least one note of type 1 or 8.
	 */
	public static boolean hasNotes(YMPage page) {
		ArrayList<PageLink> notes = DocumentHolder.getInstance().document.getOverlayItems(page);
		return (notes != null && notes.size()>0) || 
				DocumentHolder.getInstance().getNotesOfType(page, 1).size() > 0 || 
				DocumentHolder.getInstance().getNotesOfType(page, 8).size() > 0;
	}

	/**
	 * Sets the listener, height and page before building any views, because addStickyNoteView and
	 * addDrawingNote read getPage and pageHeight.
	 */
	public final void load(YMPage page, PageNavigator overlayListener, int pageHeight) {
		this.setBaseOverlayListener(overlayListener);
		this.pageHeight = pageHeight;
		this.overlayItems = new ArrayList<OverlayItemVC>();
		this.page = page;
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ArrayList<PageLink> notes = DocumentHolder.getInstance().document.getOverlayItems(page);
		if (notes != null) {
			for (PageLink item : notes) {
				// Inflated with no parent, so each item only gets its position and size later,
				// from resize.
				OverlayItemVC vcItem = (OverlayItemVC) inflater.inflate(R.layout.reader_overlay_item, null);
				vcItem.setOverlayItem(item);
				// Wide items get no icon; they are shown instead through the border background set
				// in highlightBorders.
				if(!LinkTypeUtils.isWideType(item.top)) {
					vcItem.setImageDrawable(ContextCompat.getDrawable(getContext(), LinkTypeUtils.getOverlayIcon(item.right)));
				}
				addView(vcItem);
				overlayItems.add(vcItem);
			}
		}

		for (Note note : DocumentHolder.getInstance().getNotesOfType(getPage(), 1)) {
			addStickyNoteView(note);
		}
		
		// Passes false so that loading does not ask the navigator to show the page again.
		for (Note note : DocumentHolder.getInstance().getNotesOfType(getPage(), 8)) {
			addDrawingNote(note, false);
		}
	}

	/**
	 * Does nothing before load, because page is still null. scale is documentWidth divided by the
	 * page's own width. For example, a page 600 wide shown at 900 gives 1.5, so a link at left 100
	 * and width 40 becomes margin 150 and width 60. The int casts truncate. Any exception is
	 * reported silently to ACRA rather than thrown to the caller.
	 */
	public final void resize(float documentWidth, int pageHeight) {
		if (page != null) {
			this.pageHeight = pageHeight;
			try {
				double scale = documentWidth / page.getBounds().width();
				for (OverlayItemVC child : overlayItems) {
					PageLink item = child.getOverlayItem();
					child.setLayoutParamsTo((int) (item.bounds.left * scale), (int) (item.bounds.top * scale), (int) (item.bounds
							.width() * scale), (int) (item.bounds.height() * scale));
				}
				for(NoteItemView noteView : noteViews)
					noteView.setPageHeight(pageHeight);
			} catch (Exception exception) {
				ACRA.getErrorReporter().handleSilentException(exception);
			}
		}
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// After shutdown, redrawDrawings builds a new executor if the view is used again.
		executor.shutdown();
	}

	/**
	 * Starting a drag or clipping calls goBack on the navigator; ending it calls refresh.
	 */
	private void setDragging(boolean dragging) {
		this.dragging = dragging;
		if (dragging) {
			baseOverlayListener.goBack();
		} else {
			baseOverlayListener.refresh();
		}
	}
	
	/**
	 * cancel(false) does not interrupt work already running, but a cancelled AsyncTask gets
	 * onCancelled instead of onPostExecute, so its view refresh is skipped. The list is cleared
	 * here because those tasks will not remove themselves.
	 */
	private void cancelTasks() {
		for(AsyncTask<?, ?, ?> task : runningTasks) {
			task.cancel(false);
		}
		runningTasks.clear();
	}

	/**
	 * Weak references let views removed before the task completes be collected. Sharp views get
	 * the new bounds and thumb views rebuild their bitmap. While the quick switch is active, no
	 * task starts, and a finished task skips the refresh.
	 */
	public final void redrawDrawings(final Rect rect, final int pageHeight) {
		// Earlier tasks are cancelled first, so only the latest rect and pageHeight reach the
		// views.
		cancelTasks();
		
		final ArrayList<WeakReference<NoteItemView>> refs = new ArrayList<WeakReference<NoteItemView>>();
		
		for(NoteItemView view : noteViews) {
			refs.add(new WeakReference<NoteItemView>(view));
		}
		
		// With no note views, no task is created at all.
		if(refs.size() > 0) {
			NoOpTask task = new NoOpTask() {
				@Override
				protected void onPostExecute(Object result) {
					refreshViews();
				}
				
				private void refreshViews() {
					if(!ContentActivity.isQuickSwitchActive()) {
						for(WeakReference<NoteItemView> ref : refs) {
							NoteItemView view = ref.get();
							if (view != null && view instanceof DrawingNoteView) {
								if(view instanceof DrawingNoteViewSharp) {
									((DrawingNoteViewSharp) view).updateBounds(pageHeight, rect);
								}
								if(view instanceof DrawingNoteViewThumb) {
									((DrawingNoteViewThumb) view).refreshBitmap();
								}
							}
						}
						
						// Invalidate and re-layout after the children change, so the new bounds
						// and bitmaps are drawn.
						invalidate();
						requestLayout();
					}
					
					// Runs even when quick switch blocks the refresh. If cancelTasks already
					// cleared the list, this removal has no effect.
					runningTasks.remove(this);
				}
				
			};
			
			// The task is listed before it runs, so a following call can cancel it. The executor
			// is rebuilt if a detach shut it down.
			if(!ContentActivity.isQuickSwitchActive()) {
				if (executor.isShutdown()) {
					executor = Executors.newFixedThreadPool(1);
				}
				runningTasks.add(task);
				task.executeOnExecutor(executor, refs, rect);
			}
		}
	}

	@Override
	public boolean onDrag(View v, DragEvent event) {
		// Only drags whose local state is a StickyNoteView are handled, and events delivered to
		// that note itself are ignored. Returning false for all other cases leaves them to other
		// listeners.
		final StickyNoteView noteView = (StickyNoteView) event.getLocalState();
		if (noteView != null && !v.equals(noteView)) {
			// Drag start hides the note, calls goBack through setDragging, and resets dragMoved
			// for this drag.
			if (event.getAction() == DragEvent.ACTION_DRAG_STARTED) {
				noteView.post(new Runnable() {
					@Override
					public void run() {
						noteView.setVisibility(INVISIBLE);
					}
				});
				setDragging(true);
				dragMoved = false;
			}
			if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
				dragMoved = true;
			}
			// A drag that ends, or a drop with no move in between, only restores the note's
			// visibility and refreshes the navigator.
			if (event.getAction() == DragEvent.ACTION_DRAG_ENDED
					|| (event.getAction() == DragEvent.ACTION_DROP && !dragMoved)) {
				noteView.post(new Runnable() {
					@Override
					public void run() {
						noteView.setVisibility(VISIBLE);
					}
				});
				setDragging(false);
			} else if (event.getAction() == DragEvent.ACTION_DROP && dragMoved) {
				noteView.setVisibility(VISIBLE);
				// Set new x/y values.
				if (noteView.getParent().equals(this)) {
					noteView.setX(event.getX());
					int y = (int) (event.getY() - (80 * getPage().scaleFor(pageHeight)));
					if (y < 0) {
						y = 0;
					}
					noteView.setY(y);
				}
				setDragging(false);
			}
			return true;
		}
		return false;
	}

	/**
	 * Set by any location event after the drag starts. It separates a tap-like drop from a real
	 * move.
	 */
	private boolean dragMoved;

	private YMPage getPage() {
		return page;
	}

	@Override
	public View getContainerView() {
		return this;
	}

	/**
	 * The one action mode at a time, shared by the note callback and the drawing callback.
	 */
	ActionMode mode;

	/**
	 * Returns false and changes nothing while any mode is active. The anchor is stored on the
	 * shared callback so that menu actions place new notes there. The activity must implement
	 * ToolbarHost.
	 */
	public final boolean startNoteActionMode(Activity context, Point anchorPoint) {
		if (mode != null) {
			return false;
		}
		callback.anchorPoint = anchorPoint;
		mode = ((ToolbarHost) context).getToolbar().startActionMode(callback);
		return true;
	}

	/**
	 * menuState 0 shows the main note menu. State 1 shows the clipping menu once clipping has been
	 * chosen.
	 */
	final class NoteContextCallback implements ActionMode.Callback {

		Point anchorPoint;
		private int menuState;

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			menuState = 0;
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// The menu is cleared and inflated again on every prepare, so mode.invalidate after a
			// state change swaps the visible menu.
			menu.clear();
			int menuId = 0;
			switch (menuState) {
			case 1:
				menuId = R.menu.reader_notes_context_clipping;
				break;
			}
			if (menuId == 0) {
				menuId = R.menu.reader_notes_context;
			}
			mode.getMenuInflater().inflate(menuId, menu);
			// The sticky note item is removed only from the main menu, and only when sticky notes
			// are not allowed.
			if (!allowStickyNotes && menuId == R.menu.reader_notes_context) {
				menu.removeItem(R.id.menu_reader_context_stickynote);
			}
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean retval = false;

			// Clipping keeps the mode open, switches the menu to the clipping one and adds the
			// clipping view. The other actions finish the mode.
			if (item.getItemId() == R.id.menu_reader_context_clipping) {
				menuState = 1;
				mode.invalidate();
				addClippingNote(anchorPoint);
				retval = true;
			} else if (item.getItemId() == R.id.menu_reader_context_stickynote) {
				addStickyNoteAt(anchorPoint);
				retval = true;
				mode.finish();
			} else if (item.getItemId() == R.id.menu_reader_context_clipping_save) {
				finishClipping(true);
				retval = true;
				mode.finish();
			} else if (item.getItemId() == R.id.menu_reader_context_regularnote) {
				showNotebookDialog();
				retval = true;
				mode.finish();
			}

			return retval;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Frees the shared mode field so a new mode can start. Leaving the mode while still in
			// clipping state removes the clipping view without saving it.
			OverlayGroupView.this.mode = null;
			if (menuState == 1) {
				finishClipping(false);
			}
		}

	}

	private final NoteContextCallback callback = new NoteContextCallback();

	/**
	 * Drawing mode whose menu holds a delete action for the selected drawing note.
	 */
	private final ActionMode.Callback drawingCallback = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.reader_drawing_context_selected, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false leaves the menu from onCreateActionMode as it is.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			if (item.getItemId() == R.id.menu_draw_delete) {
				// Deletes the note from the document by page number. The views are not removed
				// here.
				Note note = getSelectedDrawingNoteView().getNote();
				DocumentHolder.getInstance().deleteNote(page.pageNumber, note);
				finishActionMode();
				return true;
			}
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			OverlayGroupView.this.mode = null;
			// Drops the selected flag from the thumb when the mode ends.
			DrawingNoteViewThumb view = getSelectedDrawingNoteView();
			if(view!=null) {
				view.setIsSelectedNote(false);
			}
		}

	};

	public void setAllowStickyNotes(boolean allowNotes) {
		this.allowStickyNotes = allowNotes;
	}

	/**
	 * Creates a type 2 note at the page origin. Its sort order becomes noteCount only when the
	 * count is positive. The save button stores the text and dismisses the dialog. Cancelling
	 * through the button, the back key or a touch outside asks whether to save, but only if some
	 * text was typed.
	 */
	@SuppressLint("NewApi")
    private void showNotebookDialog() {
		User user = AccountManager.getUser(getContext());
		final Note note = new Note(2, getPage().pageType, new Point(0, 0), user);
		if(DocumentHolder.getInstance().noteCount>0) {
			note.setSortOrder(DocumentHolder.getInstance().noteCount);
		}

		final View view = View.inflate(getContext(), R.layout.notebook_dialog_edit, null);
		view.setBackgroundResource(R.color.DefaultNoteColor);
		TextView title = (TextView) view.findViewById(R.id.notebook_dialog_title);
		if (title != null)
			title.setText(null);

		EditText editText = (EditText) view.findViewById(R.id.notebook_dialog_edit_edittext);
		// setBackground exists from API 16. This branch calls it only above 16 and uses the older
		// call otherwise.
		if (Build.VERSION.SDK_INT > 16) {
			editText.setBackground(null);
		} else {
			editText.setBackgroundDrawable(null);
		}

		final AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.Notebook_Note_Dialog)
				.setView(view)
				.setCancelable(true)
				.create();

		dialog.setCanceledOnTouchOutside(true);

		dialog.show();

		view.findViewById(R.id.notebook_dialog_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		view.findViewById(R.id.notebook_dialog_save).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText editText = (EditText) view.findViewById(R.id.notebook_dialog_edit_edittext);
				String text = editText.getText().toString();
				note.setContents(text);
				saveNote(note);
				// dismiss does not fire the cancel listener, so saving never triggers the save
				// prompt.
				dialog.dismiss();
			}
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface onCancelListener) {

				EditText editText = (EditText) view.findViewById(R.id.notebook_dialog_edit_edittext);
				if (editText.getText() != null && editText.getText().length() != 0) {

					final String text = editText.getText().toString();
					AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
					
					alert.setTitle(R.string.notebook_dialog_oncancel_title);
					alert.setMessage(R.string.notebook_dialog_oncancel_message);
					
					alert.setPositiveButton(R.string.notebook_dialog_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							note.setContents(text);
							saveNote(note);
							dialog.dismiss();
						}
					});

					alert.setNegativeButton(
							R.string.notebook_dialog_no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});

					alert.show();

				}
			}
		});

	}

	private void saveNote(Note note) {
		// Saves under this page's number with the flag true, while addStickyNoteAt saves its new
		// note with false.
		DocumentHolder.getInstance().saveNote(page.pageNumber, note, true);
	}

	// Note types: 1 sticky note, 8 drawing, 4 text selection note
	public final void onNoteAdded(Note note) {
		// Sticky and drawing notes get views here, and drawings also ask the navigator to show the
		// page. Type 4 notes need only a refresh of the parent's text-selection controller, and
		// only when the parent is a MainOverlayView.
		if (note.getNoteType() == 1) {
			addStickyNoteView(note);
		} else if(note.getNoteType() == 8) {
			addDrawingNote(note, true);
		} else if (note.getNoteType() == 4) {
			if (getParent() instanceof MainOverlayView)
				((MainOverlayView) getParent()).getTextSelectionVC().refresh();
		}
	}

	public final void onNoteChanged(Note note) {
		// Any type other than 1 or 8 refreshes the text-selection controller instead.
		if ((note.getNoteType() == 1 || note.getNoteType() == 8)) {
			updateNoteView(note);
		} else if (note.getNoteType() == 4) {
			if (getParent() instanceof MainOverlayView)
				((MainOverlayView) getParent()).getTextSelectionVC().refresh();
		} else {
			if (getParent() instanceof MainOverlayView)
				((MainOverlayView) getParent()).getTextSelectionVC().refresh();
		}
	}

	public final void onNoteRemoved(Note note) {
		// Removes every matching view, which is both views for a drawing note.
		if ((note.getNoteType() == 1 || note.getNoteType() == 8)) {
			removeNoteView(note);
		} else if (note.getNoteType() == 4) {
			if (getParent() instanceof MainOverlayView)
				((MainOverlayView) getParent()).getTextSelectionVC().refresh();
		}
	}

	/**
	 * Converts the view point to page coordinates with unscalePoint, so the note stays in place at
	 * other zoom levels. Sort order is noteCount plus 1 whenever the count is not negative. The
	 * view is added before the save, and its popup then opens for editing.
	 */
	private void addStickyNoteAt(Point position) {
		User user = AccountManager.getUser(getContext());
		Point pagePosition = new Point();
		getPage().unscalePoint(pageHeight, position, pagePosition);
				
		final Note note = new Note(1, getPage().pageType, pagePosition, user);
		if(DocumentHolder.getInstance().noteCount >= 0) {
			note.setSortOrder(DocumentHolder.getInstance().noteCount + 1);
		}
		
		StickyNoteView view = new StickyNoteView(getContext(), getPage(), this, note, pageHeight);
		addView(view);
		if(!noteViews.contains(view))
			noteViews.add(view);
		DocumentHolder.getInstance().saveNote(getPage().pageNumber, note, false);
		view.openPopup(true);
	}
	
	/**
	 * Each drawing needs a thumb view and a sharp view. Both are added only when no existing view
	 * accepts the note, so repeated calls do not create duplicates; otherwise the two new views
	 * are simply dropped.
	 */
	public final void addDrawingNote(Note note, boolean addToDocument) {
		DrawingNoteViewThumb thumb = new DrawingNoteViewThumb(getContext(), getPage(), note, pageHeight);
		DrawingNoteViewSharp drawingNoteViewSharp = new DrawingNoteViewSharp(getContext(), getPage(), note, pageHeight);
		boolean exists = false;
		for(NoteItemView view : noteViews) {
			if(view.accepts(note)) {
				exists = true;
				break;
			}
		}
		if(!exists) {
			addView(thumb);
			addView(drawingNoteViewSharp);
			if(!noteViews.contains(thumb))
				noteViews.add(thumb);
			if(!noteViews.contains(drawingNoteViewSharp))
				noteViews.add(drawingNoteViewSharp);
		}
		// Only notes that were just added, and only when a listener is set, make the navigator
		// show the page.
		if(addToDocument && baseOverlayListener!=null)
			baseOverlayListener.showPage(page);
	}
	
	/**
	 * Uses the same check as addDrawingNote, so a note that already has a view is not added a
	 * second time.
	 */
	public final void addStickyNoteView(Note note) {
		StickyNoteView view = new StickyNoteView(getContext(), getPage(), this, note, pageHeight);
		boolean exists = false;
		for(NoteItemView v : noteViews) {
			if(v.accepts(note)) {
				exists = true;
				break;
			}
		}
		if(!exists) {
			addView(view);
			if(!noteViews.contains(view))
				noteViews.add(view);
		}
	}
	
	/**
	 * Every matching view gets the new note and re-layouts, which is two views for a drawing.
	 */
	public final void updateNoteView(Note note) {
		if(note.getNoteType()==1 || note.getNoteType()==8) {
			for(NoteItemView view : noteViews) {
				if(view.accepts(note)) {
					view.setNote(note);
					view.requestLayout();
				}
			}
		}
	}
	
	public final void removeNoteView(Note note) {
		if(note.getNoteType()==1 || note.getNoteType()==8) {
			// The iterator removes entries safely while the loop walks the list, and each matching
			// view is removed from the layout as well.
			Iterator<NoteItemView> it = noteViews.iterator();
			while(it.hasNext()) {
				final NoteItemView view = it.next();
				if(view.accepts(note)) {
					removeView((View) view);
					it.remove();
				}
			}
		}
	}
	
	private void addClippingNote(Point point) {
		// Adding the clipping view starts dragging, so the navigator goes back until
		// finishClipping ends it.
		ClippingNoteView clippingNote = new ClippingNoteView(getContext(), point, this);
		addView(clippingNote);
		setDragging(true);
	}

	@Override
	public View getViewToClip() {
		if (viewToClip != null)
			return viewToClip;

		// Falls back to the grandparent only when it is a View; otherwise it returns null.
		if (getParent() != null && getParent().getParent() != null
				&& getParent().getParent() instanceof View) {
			return (View) getParent().getParent();
		}
		return null;
	}

	public void setViewToClip(View view) {
		this.viewToClip = view;
	}

	/**
	 * Always ends dragging. It finds the clipping view by id, and when createNote is true it
	 * builds a type 3 note from the clipped bitmap and saves it off the UI thread. The bitmap is
	 * taken before detach removes the clipping view.
	 */
	private void finishClipping(boolean createNote) {
		setDragging(false);
		final ClippingNoteView clippingNote = (ClippingNoteView) findViewById(R.id.clippingNote);
		if (clippingNote != null) {
			// Turns on the activity's progress spinner. The listener turns it off again on success
			// or failure.
			if (createNote) {
				((Activity) getContext()).setProgressBarIndeterminateVisibility(true);
				
				final Bitmap bitmap = clippingNote.getClippingBitmap();
				final Note note = new Note(3, getPage()
						.pageType, new Point(0, 0), AccountManager.getUser(clippingNote.getContext()));
				if(DocumentHolder.getInstance().noteCount>0) {
					note.setSortOrder(DocumentHolder.getInstance().noteCount);
				}
				
				final ClippingNoteView.ClipListener listener = new ClippingNoteView.ClipListener() {
					@Override
					public void onNoteClipped(final Note note, String filename) {
						note.setImageFileName(filename);
						Activity context = (Activity) getContext();
						if(context!=null) {
							saveNote(note);
							context.setProgressBarIndeterminateVisibility(false);
							ManualLauncher.showSnackbarShort(OverlayGroupView.this, R.string.notes_clipping_success);
						}
					}

					@Override
					public void onDismissed() {		
						Activity context = (Activity) getContext();
						if(context!=null) {
							context.setProgressBarIndeterminateVisibility(false);
							ManualLauncher.showSnackbarShort(OverlayGroupView.this, R.string.notes_clipping_error);
						}
					}

				};
				
				User user = AccountManager.getUser(getContext());
				DocumentHolder.getInstance();
				
		        saveClippingBitmap(bitmap, user, note, listener);
			}
			clippingNote.detach();
		}
	}
	
	private void saveClippingBitmap(final Bitmap bitmap,
			final User user,
			final Note note,
			final ClippingNoteView.ClipListener listener) {
		
		// The image folder is built from the user id and the note's two document ids.
		final String path = AppConfig.getNotesImagesPath(user.getUid(), 
				note.getDocumentEAN(), 
				note.getDocumentEANPart2());
		
		// PNG writing runs on a plain thread. The result goes back to the UI thread through
		// runOnUiThread: success calls onNoteClipped, which stores the file name and saves the
		// note, and failure calls onDismissed, which shows an error.
		Thread th = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The file name carries a timestamp down to the second, formatted with the English
				// locale so the digits do not depend on the device language.
				final String filename = "clipping_" + 
						new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(new Date()) + ".png";
				final boolean result = FileUtils.saveBitmapPng(bitmap, path, filename);
				Context context = getContext();
				if(context!=null) {
					Activity act = (Activity)context;
					Runnable r = new Runnable() {
						
						@Override
						public void run() {
							if(result) {
								listener.onNoteClipped(note, filename);
							} else {
								listener.onDismissed();
							}
						}
					};
					act.runOnUiThread(r);
				}
			}
		});
		th.start();
	}

	/**
	 * Hit test that widens each link item's layout box by 20 dp on every side. At 2 px per dp, an
	 * item at left 100 and width 60 accepts x from 60 up to, but not including, 200. The first
	 * match in list order wins.
	 */
	public final OverlayItemVC findItemAt(Point point) {
	
		int margin = (int) DimensionUtils.dpToPixels(getContext(), 20);
		Rect rect = new Rect();
		for(OverlayItemVC view : overlayItems) {
			RelativeLayout.LayoutParams lp = (LayoutParams) view.getLayoutParams();
				
			int left = lp.leftMargin - margin;
			int top = lp.topMargin - margin;
			int right = lp.leftMargin + lp.width + margin;
			int bottom = lp.topMargin + lp.height + margin;
			rect.set(left, top, right, bottom);
			if(rect.contains(point.x, point.y)) {
				return view;
			}
			
		}
		
		return null;
	}
	
	/**
	 * Hit-tests the sharp views but returns the thumb for the same note, because selection state
	 * is kept on the thumb.
	 */
	public final DrawingNoteViewThumb findDrawingNoteAt(Point point) {
		for(NoteItemView view : noteViews) {
			if(view instanceof DrawingNoteViewSharp
					&& ((DrawingNoteViewSharp) view).hitTestPoint(point)) {
				for(NoteItemView view2 : noteViews) {
					if(view2 instanceof DrawingNoteViewThumb
							&& view2.accepts(view.getNote()))
						return ((DrawingNoteViewThumb) view2);
				}
			}
		}
		return null;
	}

	/**
	 * With a mode already open, selection moves from the current thumb to the given one, but only
	 * when a thumb is currently selected. Otherwise it starts drawing mode and selects the given
	 * thumb.
	 */
	public final void selectDrawingNote(Activity context, DrawingNoteViewThumb note) {
		if(mode!=null) {
			DrawingNoteViewThumb thmb = null;
			thmb = getSelectedDrawingNoteView();
			if(thmb!=null) {
				thmb.setIsSelectedNote(false);
				note.setIsSelectedNote(true);
			}
		} else {
			mode = ((ToolbarHost) context).getToolbar().startActionMode(drawingCallback);
			note.setIsSelectedNote(true);
		}
	}

	/**
	 * Returns the first thumb flagged as selected, or null when none is.
	 */
	public DrawingNoteViewThumb getSelectedDrawingNoteView() {
		for(NoteItemView view : noteViews) {
			if(view instanceof DrawingNoteViewThumb) {
				if(((DrawingNoteViewThumb) view).isSelectedNote()) {
					return ((DrawingNoteViewThumb) view);
				}
			}
		}
		return null;
	}

}
