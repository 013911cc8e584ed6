/*
 * Fetches one author's notes for a document, ordered by sortOrder and then by id. It returns an
 * empty list instead of throwing when the query fails.
 */
package unnamed;

import android.text.TextUtils;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.prirelix.tablisto.classes.model.Note;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public final class NoteDao extends BaseDaoImpl<Note, Integer> {
  public NoteDao(final ConnectionSource connectionSource) throws SQLException {
    super(connectionSource, Note.class);
  }

  public List<Note> findNotes(final String authorPK, final String documentEAN, final String documentEANPart2) {
    List<Note> notes;

    try {
      final QueryBuilder<Note, Integer> queryBuilder = this.queryBuilder();
      // id breaks ties between notes that share a sortOrder, so their order stays the same across
      // calls.
      queryBuilder.orderBy("sortOrder", true).orderBy("id", true);

      // All three conditions must hold. A null or empty documentEANPart2 matches rows where that
      // column is either null or "", so passing "" also finds notes stored with null.
      final Where<Note, Integer> where = queryBuilder.where();

      where.and(where.eq("documentEAN", documentEAN), where.eq("authorPK", authorPK),
          TextUtils.isEmpty(documentEANPart2) ? where.or(where.isNull("documentEANPart2"), where.eq("documentEANPart2", ""))
              : where.eq("documentEANPart2", documentEANPart2));

      notes = queryBuilder.query();
    } catch (final SQLException e) {
      // Callers always get a list, empty on failure.
      notes = new ArrayList<>();
    }

    return notes;
  }
}
