package unnamed;

import com.prirelix.tablisto.classes.model.Note;

import java.util.ArrayList;
import java.util.Date;

public final class NoteDates {
    /**
     * Null update dates are skipped. Among non-null dates, a date replaces the current one only if
     * it comes after it, so the latest is returned. An empty list returns null.
     */
    public static Date getLatestUpdate(ArrayList<Note> notes) {
        Date latestDate = null;
        for (Note note : notes) {
            if (latestDate == null) {
                latestDate = note.getLastUpdate();
            }
            else {
                if (note.getLastUpdate() != null && latestDate
                    .before(note.getLastUpdate())) {
                    latestDate = note.getLastUpdate();
                }
            }
        }
        return latestDate;
    }
}
