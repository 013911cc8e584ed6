package unnamed;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.prirelix.tablisto.classes.model.Document;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * DAO for Document rows keyed by a String id. Several overrides rethrow SQLException as an
 * unchecked RuntimeException with the original as cause.
 */
@SuppressWarnings("UnqualifiedMethodAccess")
public final class DocumentDao extends BaseDaoImpl<Document, String> {
  public DocumentDao(final ConnectionSource connectionSource) throws SQLException {
    super(connectionSource, Document.class);
  }

  /**
   * Unchecked wrapper, so callers need no checked handling. The same pattern is used by the other
   * overrides below.
   */
  @Override
  public List<Document> queryForAll() {
    try {
      return super.queryForAll();
    } catch (final SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Retrieves all documents of the given user, sorted in ascending order by the given column.
   *
   * @param userUid         The identifier of the user for whom to retrieve the documents. May be {@code null}.
   * @param orderColumnName The column name determining the attribute the documents in the returned list should be ordered by.
   *
   * @return Returns the user's documents sorted in the requested order. If {@code userUid} is {@code null} an empty list will be returned.
   *
   * @throws SQLException If the query fails.
   */
  @SuppressWarnings("SameParameterValue")
  public List<Document> queryForUser(final String userUid, final String orderColumnName) throws SQLException {
    // A null user never reaches the database. A new mutable empty list is returned.
    if (userUid == null)
      return new ArrayList<>();

    final QueryBuilder<Document, String> queryBuilder = this.queryBuilder();
    // Rows are sorted ascending on the caller's column and filtered on the user_id column.
    queryBuilder.orderBy(orderColumnName, true).where().eq("user_id", userUid);
    return queryBuilder.query();
  }

  @Override
  public Document queryForId(final String uid) {
    try {
      return super.queryForId(uid);
    } catch (final SQLException e) {
      throw new RuntimeException(e);
    }
  }

  @SuppressWarnings("rawtypes")
  @Override
  public List queryForFieldValues(final Map fieldValues) {
    try {
      return super.queryForFieldValues(fieldValues);
    } catch (final SQLException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public Document queryForSameId(final Document document) {
    try {
      return super.queryForSameId(document);
    } catch (final SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * No ORDER BY is applied, so results need not follow the order of values.
   */
  public List<Document> findByUniqueIdentifiers(final List<String> values) throws SQLException {
    final QueryBuilder<Document, String> queryBuilder = this.queryBuilder();
    final Where<Document, String> where = queryBuilder.where();

    where.in("uniqueIdentifier", values);

    return queryBuilder.query();
  }

  @Override
  public int refresh(final Document document) {
    try {
      return super.refresh(document);
    } catch (final SQLException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public int delete(final Collection<Document> datas) {
    try {
      return super.delete(datas);
    } catch (final SQLException e) {
      throw new RuntimeException(e);
    }
  }
}
