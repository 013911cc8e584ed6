/*
 * Holds the callback interface that reports a note being added, deleted or changed, along with its
 * position.
 */
package unnamed;

import com.prirelix.tablisto.classes.model.Note;

public interface NoteEvents {
	
	public interface NoteListener {
		
		public void onNoteAdded(int position, Note note);
		public void onNoteDeleted(int position, Note note);
		public void onNoteChanged(int position, Note note);		
	}
}
