/*
 * Finds the first reading state for a user that matches either by EAN or by document uid. The EAN
 * match needs the right EANExtra (or a null one) and no stored docUid.
 */
package unnamed;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.prirelix.tablisto.classes.model.DocumentReadingState;

import java.sql.SQLException;

public final class DocumentReadingStateDao extends BaseDaoImpl<DocumentReadingState, String> {
  public DocumentReadingStateDao(final ConnectionSource connectionSource) throws SQLException {
    super(connectionSource, DocumentReadingState.class);
  }

  public DocumentReadingState findReadingState(final String docUid, final String ean, final String eanExtra, final String userUid) throws SQLException {
    final QueryBuilder<DocumentReadingState, String> queryBuilder = this.queryBuilder();
    // Clauses chain left to right, so the closing userUID test applies to both the EAN match and
    // the docUid match.
    final Where<DocumentReadingState, String> where = queryBuilder.where().eq("EAN", ean);

    where.and().isNull("docUid");

    if (eanExtra == null) {
      where.and().isNull("EANExtra");
    } else {
      where.and().eq("EANExtra", eanExtra);
    }

    // Without a docUid, only the EAN branch can match a row.
    if (docUid != null)
      where.or().eq("docUid", docUid);

    where.and().eq("userUID", userUid);

    return queryBuilder.queryForFirst();
  }
}
