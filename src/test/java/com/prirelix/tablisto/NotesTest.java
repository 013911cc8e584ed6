package com.prirelix.tablisto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.widget.GridView;
import android.widget.SeekBar;
import com.prirelix.tablisto.classes.dialogs.ShareEmailSocialDialogFragment;
import com.prirelix.tablisto.classes.web.BrowserWebView;
import com.prirelix.tablisto.reader.overlay.textselection.TextSelectionVC;
import org.robolectric.util.ReflectionHelpers;
import unnamed.AppConfig;
import unnamed.ColorPickerDialogFragment;
import unnamed.LineOptionsDialog;
import unnamed.NoteCollection;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.main.TablistoMenuActivity;
import com.prirelix.tablisto.classes.model.Note;
import com.prirelix.tablisto.reader.app.ContentActivity;
import com.prirelix.tablisto.reader.notebook.NotebookFragment;
import com.prirelix.tablisto.reader.notebook.share.PrintDialogActivity;
import com.prirelix.tablisto.reader.overlay.OverlayGroupView;
import com.prirelix.tablisto.reader.overlay.notes.StickyNotePopupDialogFragment;
import com.prirelix.tablisto.reader.overlay.textselection.TextSelectionManager;
import com.prirelix.tablisto.reader.overlay.notes.StickyNoteView;
import com.prirelix.tablisto.reader.pdf.ContentWrapperFragment;
import com.prirelix.tablisto.reader.pdf.pageview.PdfPageView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import unnamed.AccountManager;
import unnamed.DocumentHolder;
import unnamed.DrawingController;
import unnamed.R;

/** Issue 14: notes in an open PDF – sticky and text notes, the notebook tab, its PDF export, text selection, clipping and drawing. */
public class NotesTest extends AppTest {

    /** Closes the reader left open, as leaving it does. */
    @After
    public void closeReader() {
        if (lastReader != null && !lastReader.get().isDestroyed()) {
            lastReader.pause().stop().destroy();
        }
        lastReader = null;
    }

    private static ActivityController<ContentActivity> lastReader;

    @Test
    public void stickyNoteIsSavedAndComesBackOnReopening() throws Exception {
        TablistoMenuActivity menu = startAsReader();
        ActivityController<ContentActivity> reader = openPdf(menu);
        longPress(reader.get(), 0.9f, 0.95f);
        noteMenu(reader.get(), R.id.menu_reader_context_stickynote);
        Dialog popup = dialog(reader.get(), StickyNotePopupDialogFragment.TAG);
        ((EditText) popup.findViewById(R.id.dialog_stickynote_content)).setText("Ask about the quay");
        popup.findViewById(R.id.dialog_stickynote_save).performClick();
        waitFor(() -> !popup.isShowing());
        reader.pause().stop().destroy();

        ContentActivity again = open(reader.getIntent()).get();
        waitFor(() -> find(overlay(again), StickyNoteView.class) != null);
        Note note = find(overlay(again), StickyNoteView.class).getNote();
        assertEquals("Ask about the quay", note.getContents());
        assertEquals(1, note.getNoteType());
    }

    @Test
    public void cancelledEmptyNotesAreNotKept() throws Exception {
        ContentActivity reader = openPdf(startAsReader()).get();
        longPress(reader, 0.9f, 0.95f);
        noteMenu(reader, R.id.menu_reader_context_regularnote);
        AlertDialog textNote = ShadowAlertDialog.getLatestAlertDialog();
        textNote.cancel();
        waitFor(() -> true);
        assertEquals(textNote, ShadowAlertDialog.getLatestAlertDialog()); // empty: no "keep the text?" question

        longPress(reader, 0.9f, 0.95f);
        noteMenu(reader, R.id.menu_reader_context_stickynote);
        dialog(reader, StickyNotePopupDialogFragment.TAG).cancel();
        waitFor(() -> find(overlay(reader), StickyNoteView.class) == null);
        assertTrue(DocumentHolder.getInstance().notesByPage.get(1) == null || DocumentHolder.getInstance().notesByPage.get(1).isEmpty());
        assertEquals(0, DatabaseManager.getHelper().getNoteDao().queryForAll().size());
    }

    @Test
    public void notebookListsEditsAndDeletesNotes() throws Exception {
        ContentActivity reader = openPdf(startAsReader()).get();
        turnTo(reader, 2);
        addTextNote(reader, "First thought");
        turnTo(reader, 0);
        NotebookFragment notebook = notebook(reader);
        RecyclerView list = find(notebook.getView(), RecyclerView.class);
        waitFor(() -> withText(list, "Page 3") != null);
        assertTrue("a header fills the list", withText(list, "First thought") != null);

        assertTrue(withText(list, "First thought").performClick());
        waitFor(() -> notebook.getChildFragmentManager().findFragmentByTag("EditNoteDialogFragment") != null);
        Dialog edit = ((DialogFragment) notebook.getChildFragmentManager().findFragmentByTag("EditNoteDialogFragment")).getDialog();
        ((EditText) edit.findViewById(R.id.notebook_dialog_edit_edittext)).setText("Second thought");
        edit.findViewById(R.id.notebook_dialog_save).performClick();
        waitFor(() -> withText(list, "Second thought") != null);
        assertEquals("Second thought", DatabaseManager.getHelper().getNoteDao().queryForAll().get(0).getContents());

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.notebook_listitem_header_thumb).performClick();
        waitFor(() -> reader.getTabNavigation().getCurrentPosition() == 0 && pager(reader).getCurrentItem() == 2);
        turnTo(reader, 0);
        addTextNote(reader, "Kept on page one"); // id 2, under the header "Page 1" (id 1, as the note deleted below)
        RecyclerView again = find(notebook(reader).getView(), RecyclerView.class);
        waitFor(() -> withText(again, "Second thought") != null);

        find(again.findContainingViewHolder(withText(again, "Second thought")).itemView, android.widget.ImageButton.class).performClick();
        waitFor(() -> withText(again, "Second thought") == null);
        assertEquals(1, DatabaseManager.getHelper().getNoteDao().queryForAll().size());
        assertTrue(withText(again, "Page 1") != null && withText(again, "Kept on page one") != null);
    }

    @Test
    public void notebookIsExportedToPdfAndShared() throws Exception {
        ContentActivity reader = openPdf(startAsReader()).get();
        addTextNote(reader, "For the export");
        NotebookFragment notebook = notebook(reader);
        notebook.onOptionsItemSelected(new RoboMenuItem(R.id.reader_notebook_share));
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        choice.getListView().performItemClick(choice.getListView().getChildAt(0), 0, 0);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(reader).getNextStartedActivity().getAction());
        reader.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> shadowOf(reader).peekNextStartedActivity() != null);
        Intent share = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/pdf", share.getType());
        File pdf = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
        assertTrue(pdf.getName(), pdf.getName().endsWith(".pdf"));

        notebook.onOptionsItemSelected(new RoboMenuItem(R.id.reader_notebook_share));
        choice = ShadowAlertDialog.getLatestAlertDialog();
        choice.getListView().performItemClick(choice.getListView().getChildAt(1), 1, 1);
        shadowOf(reader).getNextStartedActivity();
        reader.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> shadowOf(reader).peekNextStartedActivity() != null);
        Intent print = shadowOf(reader).getNextStartedActivity();
        assertEquals(PrintDialogActivity.class.getName(), print.getComponent().getClassName());
        assertEquals(pdf.getName(), print.getStringExtra("title"));
    }

    @Test
    public void selectedTextIsUnderlinedAndCopied() throws Exception {
        ContentActivity reader = openPdf(startAsReader()).get();
        longPress(reader, 0.12f, 0.168f); // on "Page" of the first text line
        ActionMode mode = actionMode(TextSelectionManager.getInstance(reader), TextSelectionManager.class);
        ((Spinner) mode.getMenu().findItem(R.id.menu_reader_context_mark_select_color).getActionView()).setSelection(3);
        waitFor(() -> true);
        assertTrue(mode.getMenu().performIdentifierAction(R.id.menu_reader_context_mark, 0));
        Note mark = DatabaseManager.getHelper().getNoteDao().queryForAll().get(0);
        assertEquals(4, mark.getNoteType());
        assertEquals(4, mark.getStyle());
        assertEquals("Page", mark.getContents().trim());
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // the colour spinner reports at layout, as on a device
        touch(reader, 0.12f, 0.168f, 50); // a tap on the stored highlight opens its own menu, with delete
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        System.clearProperty("robolectric.useRealSpinnerSelection");
        assertTrue(actionMode(TextSelectionManager.getInstance(reader), TextSelectionManager.class).getMenu().findItem(R.id.menu_reader_context_delete).isVisible());

        longPress(reader, 0.12f, 0.2f); // on "Page" of the second line
        mode = actionMode(TextSelectionManager.getInstance(reader), TextSelectionManager.class);
        assertTrue(mode.getMenu().performIdentifierAction(R.id.menu_reader_context_copy, 0));
        ClipboardManager clipboard = (ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Page", clipboard.getPrimaryClip().getItemAt(0).getText().toString().trim());
    }

    @Test
    public void selectionAcrossLinesIsSharedAndLookedUp() throws Exception {
        ContentActivity reader = openPdf(startAsReader()).get();
        longPress(reader, 0.12f, 0.168f); // on "Page" of the first text line
        // the right handle dragged down onto the second line, past its "Page 1, line 2"
        TextSelectionVC selection = page(reader).getOverlayView().getTextSelectionVC();
        View handle = ReflectionHelpers.getField(selection, "selectionHandleRight");
        selection.handleTouch(MotionEvent.ACTION_DOWN, new Point((int) handle.getX() + 1, (int) handle.getY() + 1));
        selection.handleTouch(MotionEvent.ACTION_MOVE, new Point((int) (page(reader).getWidth() * 0.3f) + handle.getWidth() / 2, (int) (page(reader).getHeight() * 0.2f) + handle.getHeight()));
        selection.handleTouch(MotionEvent.ACTION_UP, new Point());
        ActionMode mode = actionMode(TextSelectionManager.getInstance(reader), TextSelectionManager.class);
        assertTrue(mode.getMenu().performIdentifierAction(R.id.menu_reader_context_share, 0));
        dialog(reader, ShareEmailSocialDialogFragment.TAG).findViewById(R.id.main_dialog_share_email).performClick();
        waitFor(() -> shadowOf(reader).peekNextStartedActivity() != null);
        Intent mail = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String quote = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().replaceAll("\\s", "");
        assertTrue(quote, quote.contains("theboatsgoout.Page1,line2")); // the first line whole, the second up to the handle
        mode.finish();

        longPress(reader, 0.12f, 0.2f);
        mode = actionMode(TextSelectionManager.getInstance(reader), TextSelectionManager.class);
        assertTrue(mode.getMenu().performIdentifierAction(R.id.menu_reader_context_google, 0));
        waitFor(() -> reader.getTabNavigation().getAdapter().tabKeyAt(reader.getTabNavigation().getCurrentPosition()) == 2
                && find(reader.getWindow().getDecorView(), BrowserWebView.class) != null);
        waitFor(() -> loads(find(reader.getWindow().getDecorView(), BrowserWebView.class)).stream().anyMatch(url -> url.contains("q=Page")));
    }

    @Test
    public void clippingNoteKeepsThePageRegionAsAnImage() throws Exception {
        ContentActivity reader = openPdf(startAsReader()).get();
        longPress(reader, 0.9f, 0.95f);
        noteMenu(reader, R.id.menu_reader_context_clipping);
        waitFor(() -> overlay(reader).findViewById(R.id.clippingNote) != null);
        noteMenu(reader, R.id.menu_reader_context_clipping_save);
        waitFor(() -> DocumentHolder.getInstance().notesByPage.get(1) != null && !DocumentHolder.getInstance().notesByPage.get(1).isEmpty());
        Note clipping = DatabaseManager.getHelper().getNoteDao().queryForAll().get(0);
        assertEquals(3, clipping.getNoteType());
        String folder = AppConfig.getNotesImagesPath(AccountManager.getUser(reader).getUid(), clipping.getDocumentEAN(), clipping.getDocumentEANPart2());
        assertTrue(BitmapFactory.decodeFile(new File(folder, clipping.getImageFileName()).getPath()) != null);
    }

    @Test
    public void freehandDrawingWithUndoIsSavedAsANote() throws Exception {
        ContentActivity reader = openPdf(startAsReader()).get();
        shadowOf(reader).clickMenuItem(R.id.menu_draw);
        waitFor(() -> page(reader).getFreeHandDrawingView() != null && page(reader).getFreeHandDrawingView().isShown());
        View canvas = page(reader).getFreeHandDrawingView();
        Field field = ContentWrapperFragment.class.getDeclaredField("pagePositionTracker");
        field.setAccessible(true);
        ActionMode mode = actionMode(field.get(screen(reader)), DrawingController.class);
        // the pen's colour from the picker, its thickness from the line options that drawing opens with
        assertTrue(mode.getMenu().performIdentifierAction(R.id.menu_pick_color, 0));
        waitFor(() -> screen(reader).getChildFragmentManager().findFragmentByTag(ColorPickerDialogFragment.TAG) != null);
        DialogFragment picker = (DialogFragment) screen(reader).getChildFragmentManager().findFragmentByTag(ColorPickerDialogFragment.TAG);
        ((GridView) picker.getDialog().findViewById(R.id.gridViewColors)).performItemClick(null, 3, 3); // #E53935
        SeekBar thickness = (SeekBar) screen(reader).getChildFragmentManager().findFragmentByTag(LineOptionsDialog.TAG).getView().findViewById(R.id.draw_line_thickness_seekbar);
        thickness.setProgress(4);
        shadowOf(thickness).getOnSeekBarChangeListener().onStopTrackingTouch(thickness);
        stroke(canvas, 50, 50, 150, 80);
        stroke(canvas, 60, 200, 160, 260);
        assertTrue(mode.getMenu().performIdentifierAction(R.id.menu_history_back, 0));
        mode.finish();
        waitFor(() -> true);
        List<Note> notes = DatabaseManager.getHelper().getNoteDao().queryForAll();
        assertEquals(1, notes.size());
        assertEquals(8, notes.get(0).getNoteType());
        org.json.JSONArray paths = new org.json.JSONArray(notes.get(0).getContents());
        assertEquals(1, paths.length());
        assertEquals("0.898 0.224 0.208 1.000", paths.getJSONObject(0).getString("c"));
        assertEquals(5, paths.getJSONObject(0).getDouble("w"), 1.5); // whole pixels at the page's scale
    }

    @Test
    public void notesAreReorderedByDragInTheNotebook() throws Exception {
        ContentActivity reader = openPdf(startAsReader()).get();
        addTextNote(reader, "First");
        addTextNote(reader, "Second");
        NotebookFragment notebook = notebook(reader);
        RecyclerView list = find(notebook.getView(), RecyclerView.class);
        notebook.onOptionsItemSelected(new RoboMenuItem(R.id.reader_notebook_manage)); // handles and delete buttons show
        waitFor(() -> withText(list, "Second") != null);
        // "First" dragged by its handle below "Second", by a finger on the window (rows: the header "Page 1", then the page's notes)
        View row = list.findContainingViewHolder(withText(list, "First")).itemView, grip = row.findViewById(R.id.drag_handle);
        View header = list.findContainingViewHolder(withText(list, "Page 1")).itemView;
        int[] handle = new int[2];
        grip.getLocationInWindow(handle);
        float x = handle[0] + grip.getWidth() / 2f, y = handle[1] + grip.getHeight() / 2f, to = y;
        long down = SystemClock.uptimeMillis();
        View window = reader.getWindow().getDecorView();
        ShadowChoreographer.setPaused(true); // frames at the pace of the finger: the drag scrolls the list on every frame
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        while (to < y + row.getHeight() + 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, to += 10, 0));
        }
        assertEquals("the header is dragged along", 0, header.getTranslationY(), 0); // "First" has id 1, the header page 1
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, to, 0));
        ShadowChoreographer.setPaused(false);
        notebook.finishActionMode(); // "Done"
        waitFor(() -> true);
        assertEquals("Second", ((NoteCollection) ReflectionHelpers.getField(notebook, "noteCollection")).getRow(1).getNote().getContents());
        for (Note note : DatabaseManager.getHelper().getNoteDao().queryForAll()) {
            assertEquals(note.getContents(), note.getContents().equals("Second") ? 0 : 1, note.getSortOrder());
        }
    }

    private static void stroke(View canvas, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x2, y2, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x2, y2, 0));
        waitFor(() -> true);
    }

    // --- the way there: log in, sync, download from the inbox shelf (AppTest), tap to open ---

    private static ActivityController<ContentActivity> openPdf(TablistoMenuActivity menu) {
        tapPdf(menu, 0);
        return open(shadowOf(menu).getNextStartedActivity());
    }

    /** Starts the reader the shelf asked for (again, with the same request, to reopen the document). */
    private static ActivityController<ContentActivity> open(Intent intent) {
        ActivityController<ContentActivity> reader = Robolectric.buildActivity(ContentActivity.class, intent).setup();
        lastReader = reader;
        waitFor(() -> reader.get().findViewById(R.id.PDFReaderViewPager) != null && pager(reader.get()).getAdapter() != null
                && screen(reader.get()) != null && page(reader.get()).getPageViewImageWidth() > 0);
        return reader;
    }

    private static PdfPageView page(ContentActivity reader) {
        ContentWrapperFragment screen = screen(reader);
        return (PdfPageView) screen.getPageScrollView(screen.getCurrentOrFirstPage()).getPageView();
    }

    private static OverlayGroupView overlay(ContentActivity reader) {
        return page(reader).getOverlayView().getOverlayViewInflate();
    }

    /** A long press on an empty part of the page, "Note" in the action bar, text typed and saved. */
    private static void addTextNote(ContentActivity reader, String text) throws Exception {
        longPress(reader, 0.9f, 0.95f);
        noteMenu(reader, R.id.menu_reader_context_regularnote);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.notebook_dialog_edit_edittext)).setText(text);
        dialog.findViewById(R.id.notebook_dialog_save).performClick();
        waitFor(() -> true);
    }

    private static void turnTo(ContentActivity reader, int position) {
        pager(reader).setCurrentItem(position, false);
        waitFor(() -> screen(reader) != null && screen(reader).getCurrentOrFirstPage().pageNumber == position + 1
                && page(reader).getPageViewImageWidth() > 0);
    }

    /** The notebook tab, opened from the reader's menu. */
    private static NotebookFragment notebook(ContentActivity reader) {
        shadowOf(reader).clickMenuItem(R.id.menu_notes);
        waitFor(() -> reader.getTabNavigation().getFragment(1) != null && reader.getTabNavigation().getFragment(1).getView() != null);
        return (NotebookFragment) reader.getTabNavigation().getFragment(1);
    }

    private static void longPress(ContentActivity reader, float fx, float fy) {
        touch(reader, fx, fy, 1500);
    }

    /** A finger held on the current page at a fraction of its width and height. */
    private static void touch(ContentActivity reader, float fx, float fy, long holdMillis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // a while after the last touch: no double tap
        PdfPageView page = page(reader);
        int[] at = new int[2];
        page.getLocationOnScreen(at);
        float x = at[0] + page.getWidth() * fx;
        float y = at[1] + page.getHeight() * fy;
        long down = SystemClock.uptimeMillis();
        pager(reader).dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        pager(reader).dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        waitFor(() -> true);
    }

    /** Taps an item of the note action bar that the long press opened. */
    private static void noteMenu(ContentActivity reader, int item) throws Exception {
        assertTrue(actionMode(overlay(reader), OverlayGroupView.class).getMenu().performIdentifierAction(item, 0));
        waitFor(() -> true);
    }

    /** The contextual action bar a long press opened (held by the view that opened it). */
    private static ActionMode actionMode(Object owner, Class<?> type) throws Exception {
        Field field = type.getDeclaredField(type == OverlayGroupView.class ? "mode" : "actionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(owner);
        assertTrue("no action mode", mode != null);
        return mode;
    }

    private static Dialog dialog(ContentActivity reader, String tag) {
        waitFor(() -> reader.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) reader.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

}
