/*
 * Flattens notes grouped by page into one ordered row list for a sectioned list. The constructor
 * walks the SparseArray in its ascending key order. For each page it appends a header row and then
 * one row per note of that page, so a section is a header plus the note rows up to the next
 * header. Header rows carry the page number as id and type -1, and note rows carry the note id and
 * type 0 or 1. Every later query and edit works by scanning or indexing this one list.
 */
package unnamed;

import android.content.Context;
import android.util.SparseArray;

import com.prirelix.tablisto.classes.model.Note;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public final class NoteCollection extends NoteDataSource
{
    /**
     * Formats the latest change of a page's notes as day, short month name and year, in the
     * device's default locale.
     */
    private final SimpleDateFormat dateFormat;
    private final List<NoteEntry> entries;
    
    public NoteCollection(final Context context, final SparseArray<ArrayList<Note>> sparseArray) {
        super();
        this.dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        this.entries = new LinkedList<NoteEntry>();
        for (int i = 0; i < sparseArray.size(); ++i) {
            final int key = sparseArray.keyAt(i);
            final ArrayList<Note> list = sparseArray.valueAt(i);
            // The page key is widened to long because header ids share the id field with note ids.
            final long n = key;
            final String s = context.getString(R.string.page) + " " + key;
            final Date latestUpdate = NoteDates.getLatestUpdate(list);
            String string;
            // When the page has no dated change the subtitle is an empty string rather than null.
            if (latestUpdate != null) {
                string = context.getString(R.string.last_change) + ": " + this.dateFormat.format(latestUpdate);
            }
            else {
                string = "";
            }
            // Header row: id is the page, type -1 marks it as a header, contents holds the page
            // label and the image file name slot holds the last-change text; it has no note.
            this.entries.add(new NoteEntry(n, true, -1, s, string, (Note)null, 0));
            final Iterator<Note> iterator = list.iterator();
            while (iterator.hasNext()) {
                this.addNote(iterator.next());
            }
        }
    }
    
    @Override
    public final int getCount() {
        return this.entries.size();
    }
    
    // number of note rows below the header of the given page
    @Override
    public final int getCountForPage(int n) {
        // The header itself is counted once the section starts, hence the final minus one: for
        // rows [H5, N, N, H7, N] and page 5 the counter is 3 at H7, so 2 is returned. A page with
        // no header yields -1, and the last section is counted up to the end of the list.
        boolean inSection = false;
        int n2 = 0;
        for (final NoteEntry noteEntry : this.entries) {
            if (n == noteEntry.id && noteEntry.noteType == -1) {
                inSection = true;
            }
            else if (inSection && noteEntry.noteType == -1) {
                n = n2 - 1;
                return n;
            }
            int n3;
            if (inSection) {
                n3 = n2 + 1;
            }
            else {
                n3 = n2;
            }
            n2 = n3;
        }
        n = n2 - 1;
        return n;
    }
    
    @Override
    public final NoteEntry getRow(final int n) {
        if (n < 0 || n >= this.getCount()) {
            throw new IndexOutOfBoundsException("index = " + n);
        }
        // Indexing a LinkedList walks the list, so each lookup costs time linear in the position.
        return this.entries.get(n);
    }
    
    /**
     * Returns the 0-based index of a note among the notes below its header; n3 holds the value for
     * position n2, is reset to 0 after each header and grows by one after each note. For [H, N, N]
     * positions 1 and 2 give 0 and 1. A header that follows notes gets the count of those notes,
     * and a position past the end gives 0.
     */
    public final int getPositionInPage(final int n) {
        int n2 = 0;
        int n3 = 0;
        final Iterator<NoteEntry> iterator = this.entries.iterator();
        while (iterator.hasNext()) {
            if (n2 == n) {
                return n3;
            }
            int n4;
            if (iterator.next().noteType == -1) {
                n4 = 0;
            }
            else {
                n4 = n3 + 1;
            }
            ++n2;
            n3 = n4;
        }
        return 0;
    }
    
    /**
     * Returns the list position of the header for page n, or -1 if there is none; note rows with
     * the same id are skipped by the type check.
     */
    public final int findHeaderPosition(final int n) {
        int n2 = 0;
        final Iterator<NoteEntry> iterator = this.entries.iterator();
        while (iterator.hasNext()) {
            final NoteEntry noteEntry = iterator.next();
            if (noteEntry.id == n && noteEntry.noteType == -1) {
                return n2;
            }
            ++n2;
        }
        return -1;
    }
    
    /**
     * The row is removed before it is inserted, so n2 is its final position: moving 1 to 3 in [a,
     * b, c, d] gives [a, c, d, b].
     */
    public final void moveRow(final int n, final int n2) {
        if (n != n2) {
            this.entries.add(n2, this.entries.remove(n));
        }
    }
    
    /**
     * Note type 3 becomes row type 1 and any other type becomes row type 0; the adapter binds
     * these as an image row and a text row. Note rows get no contents or subtitle.
     */
    public final void addNote(final Note note) {
        this.entries.add(new NoteEntry(note.getId(), false, (note.getNoteType() == 3) ? 1 : 0, null, null, note, 131074));
    }
    
    @Override
    public final void removeById(final int n) {
        // Only the first note row with a matching id is removed (a header's id is its page). Breaking
        // right after the removal keeps the for-each iterator from touching the changed list.
        for (final NoteEntry noteEntry : this.entries) {
            if (noteEntry.id == n && !noteEntry.isHeader) {
                this.entries.remove(noteEntry);
                break;
            }
        }
    }
    
    /**
     * Returns the first row of either kind whose id matches, so a header whose page number equals
     * n is found just like a note with id n; null if nothing matches.
     */
    public final NoteRow findRowById(final int n) {
        for (final NoteEntry noteEntry : this.entries) {
            if (noteEntry.id == n) {
                return noteEntry;
            }
        }
        return null;
    }
    
    /**
     * Uses the same matching as findRowById, so a page header with id n also counts.
     */
    public final boolean hasRow(final int n) {
        return this.findRowById(n) != null;
    }
    
    /**
     * One row of the list, either a header or a note; all fields are fixed except the public note
     * reference.
     */
    public static final class NoteEntry extends NoteRow
    {
        /**
         * Page number for headers, note id for notes; compared against int arguments after
         * widening.
         */
        final long id;
        /**
         * -1 for headers, otherwise 0 or 1 as set by addNote; the adapter also uses it as the view
         * type.
         */
        final int noteType;
        private final boolean isHeader;
        private final String contents;
        private final String imageFileName;
        public Note note;
        private final int flags;
        
        NoteEntry(final long id, final boolean isHeader, final int noteType, final String contents, final String imageFileName, final Note note, final int flags) {
            this.id = id;
            this.isHeader = isHeader;
            this.noteType = noteType;
            this.contents = contents;
            this.imageFileName = imageFileName;
            this.note = note;
            this.flags = flags;
        }
        
        /**
         * Headers report themselves as pinned; the adapter relies on this for drag ranges and for
         * keeping header ids apart from note ids.
         */
        @Override
        public final boolean isPinned() {
            return this.isHeader;
        }
        
        @Override
        public final int getNoteType() {
            return this.noteType;
        }
        
        @Override
        public final long getId() {
            return this.id;
        }
        
        /**
         * Null for note rows, because only headers get contents.
         */
        @Override
        public final String toString() {
            return this.contents;
        }
        
        @Override
        public final String getContents() {
            return this.contents;
        }
        
        @Override
        public final String getImageFileName() {
            return this.imageFileName;
        }
        
        @Override
        public final Note getNote() {
            return this.note;
        }
    }
}
