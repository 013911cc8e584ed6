/*
 * Abstract source of notes addressed by position. Subclasses supply a total count, a count per
 * page and a NoteRow, whose accessors expose one note's id, pin state, type, contents, image file
 * and model.
 */
package unnamed;

import com.prirelix.tablisto.classes.model.Note;

public abstract class NoteDataSource {
    public abstract void removeById(int position);

    public abstract int getCount();

    public abstract int getCountForPage(int position);

    public abstract NoteRow getRow(int position);


    public static abstract class NoteRow {
        public abstract long getId();

        public abstract boolean isPinned();

        public abstract int getNoteType();

        public abstract String getContents();

        public abstract String getImageFileName();

        public abstract Note getNote();
    }
}
