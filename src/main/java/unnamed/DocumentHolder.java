/*
 * Keeps one process-wide reader session: the open document, its license and session id, the notes
 * grouped by page, and the listeners told about loading and note changes. buildFileName starts a
 * session and opens the file on an AsyncTask, then reports a status to each PageListener;
 * loadDocument does the same load on the calling thread. Notes are read from the database into
 * notesByPage, and saveNote and deleteNote keep that map in step while firing NoteListener
 * callbacks. The page-layout methods turn a screen index into one or two visible YMPage entries
 * for single-page or spread display. closeSession drops the singleton only when it is given the
 * current session id.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import com.radaee.pdf.Document;
import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.model.Note;
import com.prirelix.tablisto.reader.app.ReaderFragment;
import com.prirelix.tablisto.reader.document.YMPage;
import com.prirelix.tablisto.reader.quickswitch.QuickSwitchActivity;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONObject;

public class DocumentHolder implements BookReader, NoteEvents {
    /**
     * Set on first use by getInstance and cleared by closeSession. The next getInstance then
     * builds a fresh holder with no notes or listeners.
     */
    private static DocumentHolder instance;
    private final ArrayList<PageListener> listeners = new ArrayList<PageListener>();
    public String sessionId;
    public License license;
    public DocumentPages document = null;
    /**
     * True from the start of buildFileName until notifyListeners runs. isOpen reports this flag.
     */
    public boolean busy = false;
    boolean showRepubOverlay;
    /**
     * With a document loaded, keys are page positions (YMPage.pageNumber); without one, keys are
     * the notes' stored content page numbers. Lists are created on demand, and deleteNote removes
     * a key once its list is empty.
     */
    public final SparseArray<ArrayList<Note>> notesByPage = new SparseArray<ArrayList<Note>>();
    /**
     * Reset by reloadNotes and raised by insertNote. deleteNote lowers it only when a note was
     * actually removed.
     */
    public int noteCount = 0;
    private final ArrayList<NoteEvents.NoteListener> noteListeners = new ArrayList<NoteEvents.NoteListener>();

    private DocumentHolder() {
    }

    /**
     * The inner null check, run under the class lock, stops two threads that both saw null from
     * each building a holder.
     */
    public static DocumentHolder getInstance() {
        if (instance == null) {
            synchronized (DocumentHolder.class) {
                if (instance == null) {
                    instance = new DocumentHolder();
                }
            }
        }
        return instance;
    }

    /**
     * Never creates a holder, so it returns null before first use or after closeSession.
     */
    public static DocumentHolder peekInstance() {
        return instance;
    }

    /**
     * Tears down only when a document is loaded and the given id equals the current one. A null id
     * on either side, or no document, leaves everything in place and returns false. Listeners are
     * cleared and the document closed before the singleton is dropped.
     */
    public static boolean closeSession(String sessionId) {
        boolean valid = false;
        if (instance != null) {
            DocumentHolder holder = instance;
            if (holder.document != null) {
                if (sessionId != null && holder.sessionId != null && sessionId.equals(holder.sessionId)) {
                    valid = true;
                }
                if (valid) {
                    holder.listeners.clear();
                    holder.document.close();
                    instance = null;
                }
            }
        }
        return valid;
    }

    /**
     * Maps a content page number to its 1-based position. findPageByNumber returns null when no
     * page has that number, so this line then throws NullPointerException.
     */
    public final int getDisplayPage(int pageNumber) {
        return this.document.findPageByNumber(pageNumber).pageNumber;
    }

    /**
     * int plus String is string concatenation, so a random -42 and uid "abc" give "-42abc".
     */
    private static String newSessionId(License l) {
        return new Random().nextInt() + l.getUid();
    }

    @Override
    public final String buildFileName(Context context, License license, String password, String targetSession) {
        busy = true;
        showRepubOverlay = context.getResources().getBoolean(R.bool.reader_show_repub_overlay);
        if (this.document != null && this.document.uid != null && this.document.uid.equals(license.getUid()) && targetSession != null && targetSession.equals("" + this.sessionId)) {
            notifyListeners(0, password != null);
        } else {
            this.license = license;
            // Replaced before any load finishes, so the caller gets the new id even when the open
            // later fails.
            this.sessionId = newSessionId(license);
            final String uid = AccountManager.getUser(context).getUid();
            if (!new File(AppConfig.getDocumentPath(uid, license.getUid(), license.getDocument().getFileExtension())).exists()) {
                reloadNotes();
                try {
                    DatabaseManager.getHelper().getDocumentDao().createOrUpdate(license.getDocument());
                } catch (SQLException e) {
                }
                notifyListeners(-4, password != null);
            } else {
                // Read here on the calling thread so the background task does not need the
                // context.
                final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                // doInBackground opens the file off the main thread, and onPostExecute stores the
                // result, reloads notes and notifies on the main thread. onCancelled does nothing,
                // so a cancelled load notifies no one and busy stays true.
                new AsyncTask() {
                    @Override
                    protected final Object doInBackground(Object[] params) {
                        return loadInBackground();
                    }

                    @Override
                    protected final void onPostExecute(Object result) {
                        applyResult((LoadResult) result);
                    }

                    private LoadResult loadInBackground() {
                        // syncOverlays is false, so the overlay JSON is read as part of this load.
                        return DocumentHolder.this.openDocumentInternal(license, uid, password, displayMetrics, false, DocumentHolder.this.showRepubOverlay);
                    }

                    @Override
                    protected final void onCancelled() {
                    }

                    private void applyResult(LoadResult loadResult) {
                        // The field is replaced even by null when the open failed.
                        DocumentHolder.this.document = loadResult.document;
                        if (loadResult.document != null) {
                            // Runs only after the document is set, so notes are keyed by page
                            // position rather than content page number.
                            reloadNotes();
                        }
                        notifyListeners(loadResult.status, password != null);
                    }
                }.execute(new Void[0]);
            }
        }
        return this.sessionId;
    }

    /**
     * Blocking variant. It passes no password and syncOverlays true, so overlay JSON is not read.
     * It also does not set license or session, reload notes or notify listeners.
     */
    public final int loadDocument(License license, String userId, DisplayMetrics displayMetrics, boolean showRepub) {
        LoadResult result = openDocumentInternal(license, userId, null, displayMetrics, true, showRepub);
        document = result.document;
        return result.status;
    }

    @Override
    public final String getTitle() {
        // Returns the session id, not a document title.
        return sessionId;
    }

    /**
     * Password order: an explicit pwd wins, then the document's stored password, then a derived
     * MD5 hex string for non-local documents, else empty. Status 0 means success and leads to
     * building DocumentPages. A nonzero status is returned with a null document. Any exception is
     * reported silently to ACRA, and the document handle is released through b() when a() is true.
     */
    final LoadResult openDocumentInternal(License l, String userId, String pwd, DisplayMetrics displayMetrics, boolean syncOverlays, boolean aShowRepub) {
        Document pdf = null;
        // Set here so loadOverlayItems, later in this call, sees the same flag.
        showRepubOverlay = aShowRepub;
        LoadResult res = new LoadResult();
        res.status = 0;
        res.document = null;
        String p = "";
        try {
            if (pwd == null) {
                if (l.getDocument().getPassword() != null) {
                    p = l.getDocument().getPassword();
                } else if (!l.getDocument().isLocalOnlyDocument()) {
                    // store documents open with a password derived from the license uid
                    p = DimensionUtils.md5Hex(
                            new String(Base64.decode(QuickSwitchActivity.encoded, 0), "UTF-8") +
                                    AppConfig.defaultLanguage +
                                    new String(Base64.decode(ThreeFingerSwipeDetector.DATA, 0), "UTF-8") +
                                    new String(Base64.decode(PdfSearchResultAdapter.encodedValue, 0), "UTF-8") +
                                    l.getUid() +
                                    new String(Base64.decode(SecretStrings.constantBytes, 0), "UTF-8"));
                } else {
                    p = "";
                }
            } else {
                p = pwd;
            }
            pdf = new Document();
            res.status = pdf.a(AppConfig.getDocumentPath(userId, l.getUid(), l.getDocument().getFileExtension()), p);
            // Any nonzero status skips all setup and returns with a null document.
            if (res.status == 0) {
                l.getUid();
                res.document = new DocumentPages(pdf);
                // Only local documents opened with a non-empty password and no cover yet get a
                // cover and metadata. Metadata is copied even when cover generation fails.
                if (p != null && !p.isEmpty() && !l.getDocument().isCoverAvailable() && l.getDocument().isLocalOnlyDocument()) {
                    boolean b = generateCover(displayMetrics, pdf, l.getUid(), userId);
                    if (b) {
                        l.getDocument().setCoverAvailable(true);
                    }
                    copyMetadata(pdf, l.getDocument());
                }
                // Fills pages before getPageCount is read, so the stored page count comes from the
                // structure JSON or the PDF.
                res.document.openBook(userId, l);
                l.getDocument().setNumberOfPages(res.document.getPageCount());
                try {
                    DatabaseManager.getHelper().getDocumentDao().createOrUpdate(l.getDocument());
                } catch (SQLException e) {
                }
                // loadDocument passes true and skips this step; the buildFileName path reads the
                // overlays.
                if (!syncOverlays) {
                    loadOverlayItems(res.document, userId, l);
                }
            } else {
                Object[] objArr = new Object[1];
                objArr[0] = Integer.valueOf(res.status);
            }
        } catch (Exception e) {
            ACRA.getErrorReporter().handleSilentException(e);
            // Keeps a nonzero status already returned by the load; otherwise marks the failure as
            // -11.
            if (res.status == 0) {
                res.status = -11;
            }
            res.document = null;
            if ((pdf != null) && (pdf.a())) {
                pdf.b();
            }
        }
        return res;
    }

    /**
     * Renders page 1 at 150x200 and saves it as a PNG in the license folder under the cover file
     * name from the config. Returns true only if the save succeeded and the bitmap is non-null
     * with a positive byte count.
     */
    public static boolean generateCover(DisplayMetrics displayMetrics, Document document, String aUid, String userId) {
        AppConfig.getFolderPath(userId, aUid);
        int h = 200;
        int w = 150;
        Bitmap image = PdfBitmapRenderer.renderPage(displayMetrics, document, 1, w, h, true);
        boolean r = FileUtils.saveBitmapPng(image, AppConfig.getFolderPath(userId, aUid), AppConfig.configProperties.getProperty("file_name_cover"));
        return (r) && (image != null) && (image.getByteCount() > 0);
    }

    /**
     * Copies the Title and Author values into the model. A null or empty value leaves the existing
     * field unchanged.
     */
    public static void copyMetadata(Document doc, com.prirelix.tablisto.classes.model.Document d) {
        String str = doc.c("Title");
        if ((str != null) && (!str.isEmpty())) {
            d.setTitle(str);
        }
        str = doc.c("Author");
        if ((str != null) && (!str.isEmpty())) {
            d.setAuthor(str);
        }
    }

    /**
     * Rebuilds notesByPage and noteCount from the notes stored for this license's user and
     * document EAN pair, calling load() on each first. license must be set. With a document, a
     * note whose content page matches no page makes the position lookup throw.
     */
    private void reloadNotes() {
        if (this.notesByPage != null) {
            this.notesByPage.clear();
        }
        this.noteCount = 0;
        for (Note note : DatabaseManager.getHelper().getNoteDao().findNotes(this.license.getUser().getUid(), this.license.getDocument().getEAN(), this.license.getDocument().getEANExtra())) {
            note.load();
            if (this.document != null) {
                getOrCreateNotes(this.document.findPageByNumber(note.getContentPageNumber()).pageNumber).add(note);
            } else {
                getOrCreateNotes(note.getContentPageNumber()).add(note);
            }
            this.noteCount++;
        }
    }

    @Override
    public final int getPageNumber(int pageNumber, boolean landscape) {
        return computeScreenIndex(pageNumber, ReaderFragment.getDisplayMode(), landscape);
    }

    /**
     * Returns a 0-based screen index. In mode 1 in portrait it is pageNumber - 1. Otherwise it
     * counts pages numbered up to pageNumber whose spreadType is 0 or 2, each of which starts a
     * new screen, minus one. For spread types 2,0,1,2 and pageNumber 3, pages 1 and 2 count and
     * page 3 does not, giving screen 1. With no pages it returns -1.
     */
    private int computeScreenIndex(int pageNumber, int displayMode, boolean landscape) {
        int i = -1;
        boolean singlePage;
        if ((displayMode == 1) && (!landscape)) {
            singlePage = true;
        } else {
            singlePage = false;
        }
        int j;
        if (singlePage) {
            j = pageNumber - 1;
        } else {
            j = -1;
            for (YMPage page : this.document.pages) {
                i = j;
                if (page.pageNumber <= pageNumber) {
                    if ((page.spreadType != 0) && (page.spreadType != 2)) {
                        i = j;
                    } else {
                        i = j + 1;
                    }
                }
                j = i;
            }
            j = i;
        }
        return j;
    }

    @Override
    public final int getCurrentPage() {
        if (document != null) {
            int pageIndex = getPageNumber(document.getPageCount(), false);
            return pageIndex + 1;
        }
        return 0;
    }

    @Override
    public final BookPages getPageSource() {
        return document;
    }

    @Override
    public final int computePageIndex(Context context, int pageSequence) {
        int type;
        // The result is the first visible page's position, or -1.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            type = 2;
        } else {
            type = 1;
        }
        YMPage[] pages = getPages(pageSequence, type == 2);
        return pages.length > 0 && pages[0] != null ? pages[0].pageNumber : -1;
    }

    @Override
    public final YMPage[] getPages(int contentPageNumber, boolean landscape) {
        // Landscape picks display mode 0 (spreads) and portrait picks mode 1 (single page).
        return getPagesRange(contentPageNumber, landscape ? 0 : 1, landscape);
    }

    @Override
    public final YMPage[] getPagesRange(int contentPageNumber, int displayMode, boolean landscape) {
        YMPage leftPage = null;
        YMPage rightPage = null;
        YMPage[] visiblePages = new YMPage[0];
        try {
            if (this.document == null) {
                return visiblePages;
            }
            if ((displayMode != 0) && (!landscape)) {
                YMPage currentPage = this.document.getPage(contentPageNumber + 1);
                if (currentPage != null) {
                    return new YMPage[]{
                            currentPage
                    };
                }
                return visiblePages;
            }
            int k = contentPageNumber * 2;
            int j = 0;
            // every single page before the spread fills a spread of its own
            while (j < k) {
                if (j < this.document.getPageCount()) {
                    YMPage selectedPage = this.document.pages.get(j);
                    if ((selectedPage != null) && (selectedPage.spreadType == 2)) {
                        k--;
                    }
                }
                j++;
            }
            contentPageNumber = k + 1;
            this.document.getPageCount();

            if (k + 1 <= this.document.getPageCount()) {
                YMPage currentPage = this.document.getPage(contentPageNumber);
                // No right page when the left page is missing, is the last page, or has no
                // successor.
                if ((currentPage == null) || (currentPage.pageNumber >= this.document.getPageCount()) || (contentPageNumber + 1 > this.document.getPageCount())) {
                    leftPage = currentPage;
                } else {
                    leftPage = currentPage;
                    YMPage nextPage = this.document.getPage(contentPageNumber + 1);
                    rightPage = nextPage;
                }
            }
            // The left page stands alone if its type is 2, if there is no right page, or if the
            // right page's type is not 1.
            if ((leftPage != null) && ((leftPage.spreadType == 2) || (rightPage == null) || (rightPage.spreadType != 1))) {
                visiblePages = new YMPage[]{
                        leftPage
                };
            } else if ((leftPage == null) || (rightPage == null)) {
                visiblePages = new YMPage[0];
            } else {
                visiblePages = new YMPage[]{
                        leftPage, rightPage
                };
            }
        } catch (Exception e) {
            ACRA.getErrorReporter().handleSilentException(e);
        }

        return visiblePages;
    }

    /**
     * Reads a JSON object keyed by page number strings, each holding an array of link items, into
     * overlayItems under that number. Shape items take their size from w and h; others get a 32x32
     * box at x,y. width, height, title and uuid default to 0 or "" when absent. Any JSON or number
     * error stops reading and is reported silently, but lists stored for earlier keys stay.
     */
    private void loadOverlayItems(DocumentPages document, String userId, License license) {
        JSONObject objectsJson = DimensionUtils.readJsonFile(AppConfig.getFolderPath(userId, license.getUid()) + AppConfig.configProperties.getProperty("json_items_filename"));
        if (objectsJson != null) {
            try {
                // an item without a page keeps the link page of the item before it
                int linkPage = 0;
                for (Iterator iterator = objectsJson.keys(); iterator.hasNext(); ) {
                    String pageNum = (String) iterator.next();
                    ArrayList<PageLink> pageItems = new ArrayList<PageLink>();
                    final JSONArray itemsJson = objectsJson.getJSONArray(pageNum);
                    for (int i = 0; i < itemsJson.length(); i++) {
                        String linkType = "";
                        final JSONObject oi = itemsJson.getJSONObject(i);
                        // Items with the repub icon are skipped unless showRepubOverlay is set;
                        // items with no icon keep an empty link type.
                        if (oi.has("icon")) {
                            if ((showRepubOverlay) || (!TextUtils.equals(oi.getString("icon"), "repub")))
                                linkType = oi.getString("icon");
                            else
                                continue;
                        }
                        String jsonType = oi.getString("type");

                        Rect rect;
                        int offsetX = oi.getInt("x");
                        int offsetY = oi.getInt("y");
                        if (jsonType.contains("Shape"))
                            rect = new Rect(offsetX, offsetY, offsetX + oi.getInt("w"), offsetY + oi.getInt("h"));
                        else
                            rect = new Rect(offsetX, offsetY, offsetX + 32, offsetY + 32);

                        if ((oi.has("page")) && (!oi.isNull("page"))) {
                            linkPage = oi.getInt("page");
                        }

                        int width = 0;
                        int height = 0;
                        if ((oi.has("width")) && (oi.has("height"))) {
                            width = oi.getInt("width");
                            height = oi.getInt("height");
                        }

                        String title = "";
                        if (oi.has("title"))
                            title = oi.getString("title");

                        String uuid = "";
                        if (oi.has("uuid"))
                            uuid = oi.getString("uuid");

                        int type = LinkTypeUtils.parseMediaKind(jsonType);
                        // The key is parsed for each item; a non-numeric key throws
                        // NumberFormatException, which the catch below handles.
                        pageItems.add(new PageLink(rect, width, height, uuid, Integer.valueOf(pageNum).intValue(), linkPage, type, LinkTypeUtils.parseLinkType(linkType, type), title));
                    }
                    document.overlayItems.put(Integer.valueOf(pageNum), pageItems);
                }
                return;
            } catch (Exception e) {
                new StringBuilder("Error reading overlay items from json, document ").append(document);
                Object[] objArr = new Object[1];
                objArr[0] = e;
                ACRA.getErrorReporter().handleSilentException(e);
                return;
            }
        }
    }

    @Override
    public final License getLicense() {
        return license;
    }

    /**
     * Listeners equal to one already registered are ignored.
     */
    @Override
    public final void addListener(PageListener listener) {
        if (listeners != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public final void removeListener(PageListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * busy is cleared before the callbacks run. Iterating a copy lets a listener add or remove
     * listeners inside onPageChanged.
     */
    public final void notifyListeners(int status, boolean resetUI) {
        busy = false;
        Iterator it = new ArrayList(listeners).iterator();
        while (it.hasNext()) {
            ((PageListener) it.next()).onPageChanged(status, resetUI);
        }
    }

    @Override
    public final boolean isOpen() {
        return busy;
    }

    /**
     * Filters a copy, so the stored list is not changed.
     */
    public final ArrayList<Note> getNotesOfType(YMPage page, int type) {
        ArrayList<Note> notes = new ArrayList<Note>(getNotesForPage(page));
        Iterator iterator = notes.iterator();
        while (iterator.hasNext()) {
            if (((Note) iterator.next()).getNoteType() != type) {
                iterator.remove();
            }
        }
        return notes;
    }

    /**
     * Looks up pageSequence directly as a notesByPage key. A missing page or an empty types array
     * gives an empty list.
     */
    public final ArrayList<Note> getNotesOfTypes(int pageSequence, Integer[] types) {
        ArrayList<Note> sourceNotes = this.notesByPage.get(pageSequence);
        ArrayList<Note> filtered = sourceNotes == null ? new ArrayList<Note>() : new ArrayList<Note>(sourceNotes);
        Iterator iterator = filtered.iterator();
        while (iterator.hasNext()) {
            int type = ((Note) iterator.next()).getNoteType();
            boolean remove = true;
            for (Integer allowed : types) {
                if (type == allowed) {
                    remove = false;
                }
            }
            if (remove) {
                iterator.remove();
            }
        }
        return filtered;
    }

    /**
     * Returns the stored list itself when present, so changes to it change notesByPage;
     * getNotesOfType copies it first.
     */
    private ArrayList<Note> getNotesForPage(YMPage page) {
        ArrayList<Note> result = this.notesByPage.get(page.pageNumber);
        return result == null ? new ArrayList<Note>() : result;
    }

    /**
     * On a miss, stores a new empty list, so even a lookup leaves an entry behind.
     */
    private ArrayList<Note> getOrCreateNotes(int pageNumber) {
        ArrayList<Note> existingNotes;
        if ((existingNotes = notesByPage.get(pageNumber)) == null) {
            existingNotes = new ArrayList<Note>();
            notesByPage.put(pageNumber, existingNotes);
        }
        return existingNotes;
    }

    /**
     * A note already present is one that equals an existing note on that page. A new note is
     * inserted and true is returned; an existing one is updated and false is returned. withDb
     * decides whether the note is committed to the database.
     */
    public final boolean saveNote(int pageNumber, Note newNote, boolean withDb) {
        boolean exists = false;
        for (Note showNote : getOrCreateNotes(pageNumber)) {
            if (newNote.equals(showNote)) {
                exists = true;
            }
        }
        if (!exists) {
            insertNote(pageNumber, newNote, withDb);
        } else {
            updateNote(pageNumber, newNote, withDb);
        }
        return !exists;
    }

    private void insertNote(int pageNumber, Note newNote, boolean withDb) {
        if (withDb) {
            newNote.commit(DatabaseManager.getHelper());
        }
        getOrCreateNotes(pageNumber).add(newNote);
        this.noteCount++;
        fireNoteAdded(pageNumber, newNote);
    }

    /**
     * Matches by getId rather than equals and moves the replacement to the end of the list. The
     * break is needed because the list is changed during the for-each loop. If no id matches, the
     * list is unchanged and false is returned, though a database commit may already have happened.
     */
    private boolean updateNote(int pageNumber, Note newNote, boolean withDb) {
        boolean done = false;
        if (withDb) {
            newNote.commit(DatabaseManager.getHelper());
        }
        ArrayList<Note> notes = getOrCreateNotes(pageNumber);
        for (Note existingNote : notes) {
            if (newNote.getId() == existingNote.getId()) {
                getOrCreateNotes(pageNumber).remove(existingNote);
                getOrCreateNotes(pageNumber).add(newNote);
                fireNoteUpdated(pageNumber, newNote);
                done = true;
                break;
            }
        }
        return done;
    }

    /**
     * The database delete runs whenever the page has a list, before and regardless of the
     * in-memory removal by equals. noteCount and the event change only when the note was really
     * removed.
     */
    public final boolean deleteNote(int pageNumber, Note o) {
        boolean removed = false;
        ArrayList<Note> notes = this.notesByPage.get(pageNumber);
        if (notes != null) {
            o.delete(DatabaseManager.getHelper());
            removed = notes.remove(o);
            if (notes.size() == 0) {
                this.notesByPage.remove(pageNumber);
            }
            if (removed) {
                this.noteCount--;
                fireNoteRemoved(pageNumber, o);
            }
        }
        return removed;
    }

    /**
     * Listeners equal to one already registered are ignored.
     */
    public final void addNoteListener(NoteEvents.NoteListener noteListener) {
        if (!noteListeners.contains(noteListener)) {
            noteListeners.add(noteListener);
        }
    }

    public final void removeNoteListener(NoteEvents.NoteListener noteListener) {
        noteListeners.remove(noteListener);
    }

    /**
     * Iterates the live list, unlike notifyListeners, so a callback must not register or
     * unregister note listeners.
     */
    private void fireNoteAdded(final int pageNum, final Note note) {
        for (final NoteEvents.NoteListener commentListener : noteListeners) {
            commentListener.onNoteAdded(pageNum, note);
        }
    }

    private void fireNoteUpdated(final int pageNum, final Note note) {
        for (final NoteEvents.NoteListener commentListener : noteListeners) {
            commentListener.onNoteChanged(pageNum, note);
        }
    }

    private void fireNoteRemoved(final int pageNum, final Note note) {
        for (final NoteEvents.NoteListener commentListener : noteListeners) {
            commentListener.onNoteDeleted(pageNum, note);
        }
    }

    /**
     * Maps the content page to its position and saves without writing to the database. A document
     * must be loaded and the page must exist.
     */
    public final void refreshNote(Note note) {
        saveNote(document.findPageByNumber(note.getContentPageNumber()).pageNumber, note, false);
    }

    /**
     * status 0 comes with a document; any other status leaves document null. -4 means a missing
     * file (set in buildFileName) and -11 an exception.
     */
    public final class LoadResult {
        public int status = 0;
        public DocumentPages document = null;
    }
}
