/*
 * Shows the reader's notes grouped by page in a drag-reorderable list, and exports them to a PDF
 * that is then shared or printed. The fragment is built through newInstance with a license UID.
 * onCreate resolves the license and picks a reader controller. The list views are built in
 * setupViews, either right away in onViewCreated or, if the DocumentHolder singleton has no
 * document yet or is busy, on the first page change from a one-shot listener. Notes come from
 * DocumentHolder's shared notesByPage map through a NoteCollection and the adapter. Edits, deletes
 * and drags write back to that map and to the database. Export runs as a chain: choice dialog,
 * storage permission request with the choice kept in two fields, a background task, then a share
 * or print intent.
 */
package com.prirelix.tablisto.reader.notebook;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.model.Note;
import com.prirelix.tablisto.classes.search.SearchResult;
import com.prirelix.tablisto.reader.app.ContentActivity;
import com.prirelix.tablisto.reader.document.OpenDocumentRef;
import com.prirelix.tablisto.reader.document.YMPage;
import com.prirelix.tablisto.reader.notebook.share.PrintDialogActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

import org.acra.ACRA;

import unnamed.R;
import unnamed.AudiobookManager;
import unnamed.BookManager;
import unnamed.ClassInstanceFactory;
import unnamed.DimensionUtils;
import unnamed.DocumentHolder;
import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import unnamed.LicenseManager;
import unnamed.BookReader;
import unnamed.NoteEvents.NoteListener;
import unnamed.NoteListAdapter;
import unnamed.NotebookPdfExporter;
import unnamed.PageListener;
import unnamed.PageSearchListener;
import unnamed.NoteCollection;
import unnamed.PageSource;
import unnamed.ReaderListener;
import unnamed.ScrollStateListener;
import unnamed.ManualLauncher;

/**
 * Besides being the notebook list, the fragment receives note events from DocumentHolder,
 * page-search results and adapter row clicks, and it acts as a PageSource whose getPage and
 * getPageNumber report no page.
 */
public class NotebookFragment extends NoteListFragment implements NoteListener, ScrollStateListener,
        PageSearchListener, NoteListAdapter.NoteItemListener, PageSource
{

    // ------------------------------------------------------------------------
    // :: CONSTANTS
    // --------------------------------------------------------------------

    private static final int REQUEST_CODE_EDIT = 99981;

    /**
     * Creates the fragment reflectively from the class ClassInstanceFactory returns. Any failure,
     * including a ClassCastException from a class that is not a NotebookFragment, is reported
     * silently to ACRA and replaced by a plain NotebookFragment. The UID is put in the arguments
     * because onCreate throws when it is missing, and arguments survive fragment recreation.
     */
    public static NotebookFragment newInstance(String licenseUid)
    {
        Class<?> clazz = ClassInstanceFactory.createInstance(NotebookFragment.class);
        NotebookFragment fragment;
        try
        {
            fragment = (NotebookFragment)clazz.newInstance();
        }
        catch (Exception e)
        {
            ACRA.getErrorReporter().handleSilentException(e);
            fragment = new NotebookFragment();
        }

        Bundle arguments = new Bundle();
        arguments.putString("licenseUID", licenseUid);
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Null when LicenseManager has no license for the UID. In that case controller is never
     * assigned and the options menu is not enabled.
     */
    private License license;
    private BookReader controller;

    /* The adapter for our main list. */
    NoteListAdapter adapter;

    // ------------------------------------------------------------------------
    // :: MEMBERS
    // --------------------------------------------------------------------

    private View rootView;

    /**
     * The 'empty state' view, which is displayed when there are no results.
     */
    private View emptyView;

    /**
     * This is the actual List view.
     */
    private RecyclerView recyclerView;

    /**
     * The layout manager of the {@link RecyclerView}.
     */
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Handles item dragging.
     */
    private RecyclerViewDragDropManager itemTouchController;

    /**
     * The model that bridges the data between this Fragment and the adapter.
     */
    private NoteCollection noteCollection;

    /**
     * Wraps the adapter with item touch functionality.
     */
    private RecyclerView.Adapter wrappedAdapter;

    /**
     * Page to land on, taken from the open request.
     */
    private int currentPage;
    /**
     * If true, currentPage was taken from the open request
     */
    boolean hasInitialPage = false;

    /**
     * Whether the views still wait for the document to be ready.
     */
    private boolean awaitingReady = false;

    /**
     * The page listener waiting for the document to be ready, if any.
     */
    private PageListener pageListener;

    /**
     * We will use this wheel to show a loading state.
     */
    private View progressWheel;

    /**
     * The search result with id -1, if any.
     */
    private SearchResult searchResult;
    /**
     * Hold the export mode (1 for print, 0 for share) and the page index (-1 for all pages) while
     * the storage permission request is pending, because the grant arrives later through
     * onStoragePermissionGranted.
     */
    int pendingRangeStart;
    int pendingRangeEnd;

    /**
     * Orders notes by ascending sort order. For example, sort orders 3 and 5 compare as -1. The
     * explicit comparisons avoid the overflow that subtracting two ints could cause.
     */
    private final Comparator<Note> sortOrderComparator = new Comparator<Note>()
    {
        @Override
        public int compare(Note note, Note other)
        {
            return note.getSortOrder() == other.getSortOrder() ? 0
                    : note.getSortOrder() < other.getSortOrder() ? -1 : 1;
        }
    };

    /**
     * Action mode used for the manage state: rows shrink to a fixed wrapped height while the mode
     * is active. Menu clicks are not handled here, since onActionItemClicked returns false.
     */
    private final ActionMode.Callback actionModeCallback2 = new ActionModeCallback()
    {

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu)
        {
            // Clearing first keeps items from piling up when the mode is prepared more than once.
            menu.clear();
            actionMode.getMenuInflater().inflate(R.menu.notebook_contextual_actionbar, menu);
            actionMode.setTitle(getString(R.string.done));

            // Change each row to 'wrapped' height
            adapter.setMaxHeight(getResources().getDimensionPixelSize(R.dimen.note_wrapped_height));

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem)
        {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode)
        {
            super.onDestroyActionMode(actionMode);
            // Change each row back to the default height
            adapter.setMaxHeight((int)DimensionUtils.dpToPixels(getActivity(), -1));
        }

    };

    // ------------------------------------------------------------------------
    // :: SETUP
    // --------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Fails fast when the license UID argument is absent, so the fragment cannot run without
        // newInstance or an equivalent Bundle.
        super.onCreate(savedInstanceState);

        String licenseUid = null;
        if (getArguments() != null)
        {
            licenseUid = getArguments().getString("licenseUID");
        }

        if (licenseUid == null)
        {
            throw new IllegalArgumentException("License UID is null");
        }

        // The controller choice reads the license's document type. A null license skips both this
        // choice and the options menu.
        license = LicenseManager.getInstance().getLicense(licenseUid);

        if (license != null)
        {
            // The controller depends on the document type: PDF uses DocumentHolder, audiobook uses
            // AudiobookManager, and anything else uses BookManager.
            if (license.getDocument().isPdfDocument())
            {
                controller = DocumentHolder.getInstance();
            }
            else if (license.getDocument().isAudioBookDocument())
            {
                controller = AudiobookManager.getInstance();
            }
            else
            {
                controller = BookManager.getInstance();
            }
            // To make a Fragment appear as an item on an action bar, you need to call
            // setHasOptionsMenu(boolean) with true during its onCreate(Bundle).
            setHasOptionsMenu(true);
        }

        // Hands this callback to the base class, so its startToolbarActionMode and
        // finishActionMode work with the shrink and restore behaviour above. This happens even
        // when no license was found.
        actionModeCallback = actionModeCallback2;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflating without a parent means the root's layout params do not come from the
        // container.
        rootView = inflater.inflate(R.layout.notebook_fragment, null);

        DocumentHolder documentHolder = DocumentHolder.getInstance();
        // The document is not ready yet, so a listener is registered. The first page change
        // removes it again and builds the views, but only if the fragment is still added and
        // onViewCreated has set awaitingReady.
        if (documentHolder.document == null || documentHolder.busy)
        {

            final DocumentHolder holder = documentHolder;

            documentHolder.addListener(pageListener = new PageListener()
            {
                @Override
                public void onPageChanged(int pageNumber, boolean userTriggered)
                {
                    // Removing itself inside the callback makes the listener one-shot. Clearing
                    // the field stops onDestroyView from removing it a second time.
                    holder.removeListener(this);
                    pageListener = null;
                    if (isAdded() && holder != null && awaitingReady)
                    {
                        setupViews(rootView);
                    }
                }

                @Override
                public void onProgressChanged(int pageNumber) {}

            });
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Repeats the readiness test of onCreateView. If the document is still missing or busy,
        // setting awaitingReady lets the pending listener build the views later; otherwise they
        // are built now.
        DocumentHolder documentHolder = DocumentHolder.getInstance();
        if (documentHolder.document == null || documentHolder.busy)
        {
            awaitingReady = true;
        }
        else
        {
            setupViews(rootView);
        }

        // Pads the root by the theme's action bar height so the list starts below an overlaying
        // bar. For example, 56dp at density 2 gives 112px of top padding.
        if (license != null)
        {
            TypedValue tv = new TypedValue();
            if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            {
                int px = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                rootView.setPadding(0, px, 0, 0);
            }

            // Only on first creation, not when the fragment is restored from saved state.
            if (savedInstanceState == null)
            {
                // See if we need to change to a different page to land on.
                OpenDocumentRef openRequest = getActivity().getIntent().getParcelableExtra(
                        "licenseUIDToOpenDocumentRef");
                // The page number comes from the OpenDocumentRef in the activity's intent,
                // resolved through the controller. It is used only when no page is set yet: with
                // currentPage 0 and a result of 12, currentPage becomes 12 and hasInitialPage
                // becomes true, while a result of 0 changes nothing.
                int alternativePageNumber = openRequest.getContentPageNumber(controller);
                if (currentPage <= 0 && alternativePageNumber > 0)
                {
                    currentPage = alternativePageNumber;
                    hasInitialPage = true;
                }
            }
        }
    }

    /**
     * Show either the empty or non-empty state.
     */
    public void updateEmptyState()
    {
        // if something goes wrong with page loading, this is null
        if (adapter != null)
        {
            // With no rows, the empty view is shown and the list is hidden (INVISIBLE keeps its
            // layout). Any manage action mode is also ended, since there is nothing left to
            // manage.
            if (adapter.getItemCount() == 0)
            {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.INVISIBLE);
                finishActionMode();
            }
            else
            {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }

            // Makes onPrepareOptionsMenu run again, so share and manage visibility follow the
            // current note count.
            getActivity().invalidateOptionsMenu();
        }
    }

    // ------------------------------------------------------------------------
    // :: LISTENERS
    // --------------------------------------------------------------------

    /**
     * Sets up the list views once the document is ready.
     */
    public void setupViews(View rootView)
    {
        // The order matters here: the NoteCollection must exist before the adapter, the adapter is
        // wrapped by the drag manager, the wrapped adapter goes into the RecyclerView, and only
        // then is the drag manager attached.
        recyclerView = (RecyclerView)rootView.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getActivity());
        emptyView = getView().findViewById(R.id.empty_view);

        // Cleared before building, so a late page listener callback will not build the views a
        // second time.
        awaitingReady = false;

        createNoteCollection();

        itemTouchController = new RecyclerViewDragDropManager();
        // Nine-patch shadow drawn under the item being dragged. The cast requires the drawable
        // resource to be a nine-patch.
        itemTouchController.setDraggingItemShadowDrawable((NinePatchDrawable)getResources().getDrawable(
                R.drawable.background_shadow));

        // The fragment is passed as both listeners, so row callbacks such as delete, text click,
        // thumb click, long press and reorder all come back to the methods below.
        adapter = new NoteListAdapter(noteCollection, this, this);

        wrappedAdapter = itemTouchController.createWrappedAdapter(adapter);

        final DraggableItemAnimator notebookItemAnimator = new DraggableItemAnimator();

        // Setup the RecyclerView.
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(wrappedAdapter);
        recyclerView.setItemAnimator(notebookItemAnimator);

        supportsDragReorder();

        itemTouchController.attachRecyclerView(recyclerView);

        // Sets the initial empty or list state from the fresh adapter's item count.
        updateEmptyState();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Note events are received only between onStart and onStop. Additions, changes and
        // deletions made while the fragment is stopped do not reach these handlers.
        DocumentHolder.getInstance().addNoteListener(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        DocumentHolder.getInstance().removeNoteListener(this);
    }

    // ------------------------------------------------------------------------
    // :: DATA AND LIFECYCLE
    // --------------------------------------------------------------------

    @Override
    protected final SparseArray<ArrayList<Note>> injectDependencies()
    {
        // Gives the base class the same shared notesByPage map that the NoteCollection reads.
        return DocumentHolder.getInstance().notesByPage;
    }

    @Override
    public final void onNoteAdded(int pageNumber, final Note note)
    {
        // Ignores the event before the list is built, and ignores notes whose id is already in the
        // collection, so a repeated event adds no duplicate row.
        if (noteCollection == null || noteCollection.hasRow(note.getId()))
        {
            return;
        }

        boolean visibleInNotebook = false;
        // A note is shown only if its type matches one of the types in Note.visibleInNoteBook.
        // Other notes are dropped.
        for (int type : Note.visibleInNoteBook)
        {
            if (note.getNoteType() == type)
            {
                visibleInNotebook = true;
            }
        }

        if (!visibleInNotebook)
        {
            return;
        }

        noteCollection.addNote(note);
        adapter.notifyDataSetChanged();

        // reload data after 200 ms on UI thread
        if (recyclerView != null)
        {
            // After the immediate insert, the list is reloaded through the base class's loadNotes
            // 200 ms later on the RecyclerView's UI thread.
            recyclerView.postDelayed(new Runnable()
            {
                @Override public void run()
                {
                    loadNotes();
                }
            }, 200);
        }
    }

    private void createNoteCollection()
    {
        // Bound to the DocumentHolder map, so moving and removing entries work on the same data
        // the reader uses.
        noteCollection = new NoteCollection(getActivity(),
                DocumentHolder.getInstance().notesByPage);
    }

    @Override
    public final void onNoteChanged(final int pageIndex, final Note note)
    {
        // Swaps in the new Note object on the matching row if one exists. The note is committed to
        // the database even when it has no row, and the pageIndex argument is not used.
        NoteCollection.NoteEntry item = noteCollection == null ? null
                : (NoteCollection.NoteEntry)noteCollection.findRowById(note.getId());
        if (item != null)
        {
            item.note = note;
        }
        note.commit(DatabaseManager.getHelper());

        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    @Override public final void onNoteDeleted(final int pageNumber, final Note note)
    {
        // Removal and the empty-state update run on the UI thread through the activity.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override public void run()
            {
                if (noteCollection != null)
                {
                    noteCollection.removeById(note.getId());
                }
                updateEmptyState();
            }
        });
    }

    @Override
    public final void onHide()
    {
        // Calls the ContentActivity tab toolbar method when the fragment is hidden, so the host
        // activity must be a ContentActivity.
        if (getActivity() != null)
        {
            ((ContentActivity)getActivity()).setTabToolbarVisible(1, true, false);
        }
    }

    @Override
    public final void setSelectedTab(boolean includeOnAudio) {}

    @Override public final void setVisibleTab(boolean onOff) {}

    @Override
    public final void onShow()
    {
        // Showing the fragment ends any manage action mode that was left open.
        finishActionMode();
    }

    // ------------------------------------------------------------------------
    // :: Options menu
    // --------------------------------------------------------------------

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.notebook_actionbar, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        // With no notes, share and manage are hidden. updateEmptyState and onNoteRemoved
        // invalidate the menu so this check runs again.
        if (((DocumentHolder)controller).noteCount == 0)
        {
            MenuItem item = menu.findItem(R.id.reader_notebook_share);
            if (item != null)
            {
                item.setVisible(false);
            }

            item = menu.findItem(R.id.reader_notebook_manage);
            if (item != null)
            {
                item.setVisible(false);
            }
        }

        boolean mayAddNotes = getResources().getBoolean(R.bool.reader_notebook_may_add_notes);
        // The non-short-circuit & evaluates both sides. Add stays visible only when the controller
        // has a page source and the resource flag is true; for example, a page source with the
        // flag false hides it.
        if (!(controller.getPageSource() != null & mayAddNotes))
        {
            MenuItem item = menu.findItem(R.id.reader_notebook_add);
            if (item != null)
            {
                item.setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Share starts the export chain and manage starts the action mode. Returning false for any
        // other id lets other handlers process the item.
        final int itemId = item.getItemId();

        if (itemId == R.id.reader_notebook_share)
        {
            shareNotes();
            return true;
        }
        else if (itemId == R.id.reader_notebook_add)
        {
            return true;
        }
        else if (itemId == R.id.reader_notebook_manage)
        {
            startToolbarActionMode();
            return true;
        }

        return false;
    }

    // ------------------------------------------------------------------------
    // :: Search
    // --------------------------------------------------------------------

    @Override
    public final void onPageSelected(YMPage page)
    {
        // Rescans only while a search result with id -1 is held from the last search.
        if (searchResult != null)
        {
            scanNotesAgain();
        }
    }

    @Override public final void onPageSearchResults(YMPage page, ArrayList<SearchResult> results)
    {
        // Keeps the first result whose id is -1, or null if there is none, which clears the
        // earlier one. The scan is posted to the view's queue so it runs on the UI thread.
        SearchResult found = null;
        for (SearchResult result : results)
        {
            if (result.getId() == -1)
            {
                found = result;
                break;
            }
        }
        searchResult = found;

        getView().post(new Runnable()
        {
            @Override
            public void run()
            {
                scanNotes();
            }
        });
    }

    // ------------------------------------------------------------------------
    // :: Share
    // --------------------------------------------------------------------

    private void shareNotes()
    {
        // Looks for at least one page with a non-empty list. An empty map, or a map whose lists
        // are all empty, shows a snackbar and stops.
        SparseArray<ArrayList<Note>> pageIndexToNotesMap = ((DocumentHolder)controller).notesByPage;

        boolean noteAvailable = false;
        for (int i = 0; i < pageIndexToNotesMap.size(); i++)
        {
            if (pageIndexToNotesMap.valueAt(i).size() > 0)
            {
                noteAvailable = true;
            }
        }

        if (!noteAvailable)
        {
            ManualLauncher.showSnackbarShort(rootView, R.string.notebook_share_pdf_failed_nonotes);
            return;
        }

        showShareDialog();
    }

    private void showShareDialog()
    {
        // The single-choice list starts with nothing selected (-1). Choosing index 1 gives print
        // mode 1; any other index gives share mode 0. The page is always -1, meaning all pages.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true);
        builder.setTitle(R.string.notebook_share_dialog_title);
        builder.setSingleChoiceItems(R.array.share_note_options, -1, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                final int printMode = (which == 1) ? 1 : 0; // don't print by default

                requestStoragePermission(printMode, -1);

                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Stores the mode and page in fields because the permission result comes back asynchronously.
     * Request code 3 identifies this request in the permission result.
     */
    private void requestStoragePermission(final int exportMode, final int pageNumber)
    {
        pendingRangeStart = exportMode;
        pendingRangeEnd = pageNumber;
        ActivityCompat.requestPermissions(getActivity(),
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                3);
    }

    /**
     * Starts the export with the stored mode and page, but only while the fragment is still
     * attached to an activity.
     */
    public final void onStoragePermissionGranted()
    {
        if (isAdded())
        {
            startExport(pendingRangeStart, pendingRangeEnd);
        }
    }

    public final void onStoragePermissionDenied()
    {
        if (isAdded())
        {
            ManualLauncher.showToast(getActivity(), R.string.message_export_notes_permission_denied);
        }
    }

    /**
     * The mode goes to the task's constructor, and the page is passed as the single execute
     * parameter, read in doInBackground.
     */
    private void startExport(final int exportMode, final int pageNumber)
    {
        final ExportTask exportTask = new ExportTask(exportMode);
        exportTask.execute(pageNumber);
    }

    /**
     * Shows the loading wheel before the work starts. The PDF is built off the UI thread, and
     * onPostExecute hides the wheel and either prints or shares the file. A null path from
     * doInBackground means the export failed.
     */
    @SuppressWarnings("unchecked")
    final class ExportTask extends AsyncTask<Integer, Void, String>
    {
        private final int exportMode;

        public ExportTask(final int exportMode)
        {
            super();
            this.exportMode = exportMode;
        }

        @Override protected void onPreExecute()
        {
            super.onPreExecute();
            setLoading(true);
        }

        @Override protected String doInBackground(final Integer... params)
        {
            final int pageIndex = params[0];
            // Reads the license from the hosting ContentActivity, not from the fragment's license
            // field.
            final License license = ((ContentActivity)getActivity()).documentLicense;

            NotebookPdfExporter notebookPdfExporter = new NotebookPdfExporter(getActivity(), license,
                    (DocumentHolder)controller);

            final SparseArray<ArrayList<Note>> notesByPageArray;
            // A real page index exports only that page's notes. Page -1 exports every entry in the
            // map.
            if (pageIndex != -1)
            {
                int pageNumberToUse = pageIndex;

                ArrayList<Note> notes = ((DocumentHolder)controller).notesByPage.get(pageNumberToUse);
                notebookPdfExporter.putNotes(pageNumberToUse, notes);
            }
            else
            {
                notesByPageArray = ((DocumentHolder)controller).notesByPage;
                // Each entry is passed with its own key. For example, keys 2 and 5 give
                // putNotes(2, ...) and then putNotes(5, ...).
                for (int i = 0; i < notesByPageArray.size(); i++)
                {
                    int currentPage = notesByPageArray.keyAt(i);
                    ArrayList<Note> pageNotes = notesByPageArray.valueAt(i);
                    notebookPdfExporter.putNotes(currentPage, pageNotes);
                }
            }

            String file = null;
            try
            {
                // Any exception from the export is reported silently to ACRA, and null is returned
                // so onExportFinished shows the failure toast.
                file = notebookPdfExporter.export();
            }
            catch (Exception e)
            {
                ACRA.getErrorReporter().handleSilentException(e);
            }

            return file;
        }

        @Override protected void onPostExecute(final String file)
        {
            onExportFinished(file);
        }

        private void onExportFinished(String file)
        {
            setLoading(false);
            if (file == null)
            {
                ManualLauncher.showToast(getActivity().getApplicationContext(),
                        R.string.notebook_share_pdf_failed);
            }
            else
            {
                File pdfFile = new File(file);
                // Mode 1 comes from the print choice in the share dialog. Every other mode shares
                // the file.
                if (exportMode == 1)
                {
                    printFile(pdfFile);
                }
                else
                {
                    shareFile(pdfFile);
                }
            }
        }

    }

    private void shareFile(File pdfFile)
    {
        // Sends the PDF as a stream extra with a file-scheme Uri built by Uri.fromFile.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("application/pdf");

        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdfFile));

        startActivity(share);
    }

    private void printFile(File pdfFile)
    {
        // Opens PrintDialogActivity with the PDF's Uri and MIME type, and uses the file name as
        // the title extra.
        Intent intent = new Intent(getActivity(), PrintDialogActivity.class);
        intent.setDataAndType(Uri.fromFile(pdfFile), "application/pdf");
        intent.putExtra("title", pdfFile.getName());
        startActivity(intent);
    }

    /**
     * {@link PageSource}
     */
    @Override
    public final void onPageNumberChanged(int pageNumber)
    {
        // Scrolls to the header row of the given page. A result of 0 or lower leaves the scroll
        // position unchanged.
        int itemPos = noteCollection.findHeaderPosition(pageNumber);
        if (itemPos > 0)
        {
            recyclerView.scrollToPosition(itemPos);
        }
    }

    @Override
    public final YMPage getPage()
    {
        return null;
    }

    @Override
    public final int getPageNumber()
    {
        return -1;
    }

    public final void exportPage(int pageNumber)
    {
        // Maps the page number through the controller's getDisplayPage and scrolls the list to
        // that page's header. Nothing is exported.
        onPageNumberChanged(((DocumentHolder)controller).getDisplayPage(pageNumber));
    }

    /***
     NOTE OVERVIEW
     */

    @Override
    public final void onDeleteClicked(int position)
    {
        // remove the selected note from list
        NoteCollection.NoteEntry pageSectionItem = noteCollection.getRow(position);
        // Row deletion goes through the same path as a deletion returned from the edit activity.
        Note note = pageSectionItem.getNote();
        onNoteRemoved(note);
    }

    @Override
    public final void onNoteTextClicked(TextView textView, int position)
    {
        NoteCollection.NoteEntry pageSectionItem = noteCollection.getRow(position);
        Note note = pageSectionItem.getNote();
        // The dialog is sized using the clicked text view's width.
        showEditDialog(textView, note);
    }

    /**
     * Passes the row id, cast to int, to the hosting activity as a ReaderListener, so the activity
     * must implement that interface.
     */
    @Override
    public final void onThumbClicked(int position)
    {
        ((ReaderListener)getActivity()).onItemChanged(0, true,
                (int)noteCollection.getRow(position).getId());
    }

    @Override
    public final void onLongPress()
    {
        // A long press enters the same manage mode as the menu item.
        startToolbarActionMode();
    }

    // listen for when notes activities return
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Result code 8 means saved, 7 deleted and 6 cancelled. The note is read from the intent's
        // "param_note" extra. The superclass is called for every request code.
        if (requestCode == REQUEST_CODE_EDIT)
        {
            Note note = data.getParcelableExtra("param_note");

            if (resultCode == 8)
            {
                // note saved: find page index for note content page number
                int pageIndex = DocumentHolder.getInstance().document.findPageByNumber(note.getContentPageNumber()).pageNumber;
                // The page index is found by looking up the note's content page number in the
                // document.
                onNoteChanged(pageIndex, note);
            }
            else if (resultCode == 7)
            {
                // note deleted
                onNoteRemoved(note);
            }
            else if (resultCode == 6)
            {
                // editing cancelled
                String cancelledText = data.getStringExtra("param_note_newcontents");
                // Offers a confirmation dialog holding the unsaved text returned under
                // "param_note_newcontents".
                showConfirmCancelDialog(cancelledText, note);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showEditDialog(TextView textView, Note note)
    {
        // Uses the child fragment manager, so the dialog is tied to this fragment's lifecycle.
        final EditNoteDialogFragment dialog = EditNoteDialogFragment.newInstance(note, textView.getWidth());
        dialog.show(getChildFragmentManager(), "EditNoteDialogFragment");
    }

    private void showConfirmCancelDialog(String noteText, Note note)
    {
        final ConfirmEditNoteCancelDialogFragment dialog = ConfirmEditNoteCancelDialogFragment
                .newInstance(note, noteText);
        dialog.show(getChildFragmentManager(), "ConfirmEditNoteCancelDialogFragment");
    }

    /**
     * Called after a drag: pageNumber is the source row position and scrollPos is the destination
     * row position. Equal positions mean nothing moved.
     */
    @Override
    public final void onScrollPositionChanged(int pageNumber, int scrollPos)
    {

        // re-order in database
        if (pageNumber != scrollPos)
        {
            // get the note whose position might have changed
            NoteCollection.NoteEntry pageSectionItem = noteCollection.getRow(pageNumber);
            Note movedNote = pageSectionItem.getNote();
            // The moved note's page list is found by mapping its content page number through
            // getDisplayPage. The note is then removed and inserted again at the destination's
            // index within the page. For example, dragging C to index 0 in [A,B,C] gives [C,A,B].
            int mappedPageIndex = ((DocumentHolder)controller).getDisplayPage(movedNote.getContentPageNumber());

            // from old page, retrieve the list of notes
            ArrayList<Note> oldPageNotes = DocumentHolder.getInstance().notesByPage.get(mappedPageIndex);


            // remove note from old list
            oldPageNotes.remove(movedNote);

            // get the destination index for the new position
            int destPageIndex = noteCollection.getPositionInPage(scrollPos);

            // insert the note at its new index
            oldPageNotes.add(destPageIndex, movedNote);


            // re-order the sort order
            int index = 0;
            // Rewrites sort orders as 0..n-1 in list order and commits each note. Continuing the
            // example, C becomes 0, A 1 and B 2.
            for (Note destNote : oldPageNotes)
            {
                destNote.setSortOrder(index);
                destNote.commit(DatabaseManager.getHelper());
                index++;
            }

            // update the internal model
            noteCollection.moveRow(pageNumber, scrollPos);

            // refresh each note of the page
            for (Note note : ((ArrayList<Note>)oldPageNotes.clone()))
            {
                DocumentHolder.getInstance().refreshNote(note);
            }
        }
    }

    /**
     * Resolves the page index before any removal, takes the row out of the collection, deletes the
     * note through DocumentHolder, and then refreshes the list.
     */
    private void onNoteRemoved(Note note)
    {
        // find page index for note content page number
        int pageIndex = DocumentHolder.getInstance().document.findPageByNumber(note.getContentPageNumber()).pageNumber;

        // remove the selected note from list
        noteCollection.removeById(note.getId());

        // delete the note from the document holder
        DocumentHolder.getInstance().deleteNote(pageIndex, note);

        // refresh the list
        adapter.notifyDataSetChanged();

        if (getActivity() != null)
        {
            // Invalidating the menu lets share and manage disappear once the last note is gone.
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    protected final void onActionModeChanged()
    {}

    /**
     * @return True on API level 21 or higher, false otherwise.
     */
    private static boolean supportsDragReorder()
    {
        // Returns true from API level 21 upward.
        return Build.VERSION.SDK_INT >= 21;
    }

    @Override
    public void onPause()
    {
        // Cancels any drag in progress so it does not outlast the pause.
        if (itemTouchController != null)
        {
            itemTouchController.cancelDrag();
        }

        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        // Releases the drag manager first, then detaches the animator and adapter from the list,
        // then releases the wrapped adapter chain, so nothing keeps the destroyed view alive.
        if (itemTouchController != null)
        {
            itemTouchController.release();
            itemTouchController = null;
        }

        if (recyclerView != null)
        {
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }

        if (wrappedAdapter != null)
        {
            WrapperAdapterUtils.releaseAll(wrappedAdapter);
            wrappedAdapter = null;
        }

        adapter = null;
        layoutManager = null;

        if (pageListener != null)
        {
            // Removes a listener that never fired, so it cannot build views on a destroyed root.
            DocumentHolder.getInstance().removeListener(pageListener);
            pageListener = null;
        }

        super.onDestroyView();
    }

    public final void setLoading(final boolean loading)
    {
        // Toggles the activity's indeterminate progress indicator. The wheel is inflated from its
        // ViewStub on the first call and kept in the field, because the stub is replaced once
        // inflated and cannot be looked up again.
        getActivity().setProgressBarIndeterminateVisibility(loading);
        if (progressWheel == null)
        {
            final ViewStub stub =
                    (ViewStub)rootView.findViewById(R.id.main_container_progress_wheel_stub);
            progressWheel = stub.inflate();
        }

        progressWheel.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
}
