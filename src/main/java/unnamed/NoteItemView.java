/*
 * Contract for a view bound to a single Note that also takes a page height and a layout request.
 */
package unnamed;

import com.prirelix.tablisto.classes.model.Note;

public interface NoteItemView {

    public abstract Note getNote();

    public abstract void setNote(Note aNote);

    public abstract boolean accepts(Note aNote);

    public abstract void setPageHeight(int pageHeight);

    public abstract void requestLayout();
}
