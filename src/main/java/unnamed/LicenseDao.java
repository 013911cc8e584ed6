package unnamed;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.model.user.User;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.acra.ACRA;

@SuppressWarnings("UnqualifiedMethodAccess")
public final class LicenseDao extends BaseDaoImpl<License, String> {

  public LicenseDao(final ConnectionSource connectionSource) throws SQLException {
    super(connectionSource, License.class);
  }

  @Override
  public List<License> queryForAll() {
    try {
      return super.queryForAll();
    } catch (final SQLException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public int delete(final Collection<License> datas) {
    try {
      return super.delete(datas);
    } catch (final SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * No ORDER BY is applied, so results need not follow the order of values.
   */
  public List<License> findByUids(final List<String> values) throws SQLException {
    final QueryBuilder<License, String> queryBuilder = this.queryBuilder();
    final Where<License, String> where = queryBuilder.where();

    where.in("UID", values);

    return queryBuilder.query();
  }

  /**
   * Matches on the UID column instead of the id field. Returns the first match or null.
   */
  @Override
  public License queryForId(final String uid) throws SQLException {
    final QueryBuilder<License, String> query = this.queryBuilder();
    final Where<License, String> where = query.where();

    where.eq("UID", uid);

    return query.queryForFirst();
  }

  public int deleteByUids(final List<String> values) throws SQLException {
    final DeleteBuilder<License, String> deleteBuilder = this.deleteBuilder();
    final Where<License, String> where = deleteBuilder.where();

    where.in("UID", values);

    // Returns the number of rows deleted.
    return deleteBuilder.delete();
  }

  /**
   * Returns null if the query fails. user must be non-null because getUid() is called on it.
   */
  public List<License> queryActiveForUser(final User user, final boolean filterUnknownDocs) {
    final QueryBuilder<License, String> queryBuilder = this.queryBuilder();
    final Where<License, String> where;
    List<License> licenses = null;

    try {
      where = queryBuilder.where().eq("user_id", user.getUid()).and().le("state", 49);

      if (filterUnknownDocs)
        where.or().isNotNull("contractType");

      licenses = queryBuilder.query();
    } catch (final SQLException ignored) {
    }

    return licenses;
  }

  /**
   * @return Returns a list of the user's {@link License} objects that reference a document and have a state between 0 and 500, newest update
   * first. If {@code userUid} is {@code null} an empty list is returned; if the database query fails this method returns {@code null}.
   */
  public List<License> queryWithDocumentForUser(final String userUid) {
    List<License> licenses = null;

    // A null user yields an empty list. A failed query yields null, so callers must handle both.
    if (userUid == null) {
      licenses = new ArrayList<>();
    } else {
      final QueryBuilder<License, String> licenseQueryBuilder = this.queryBuilder();

      try {
        // BETWEEN is inclusive, so states 0 and 500 both match. Newest lastUpdateDate comes first.
        licenses = this.query(licenseQueryBuilder.orderBy("lastUpdateDate", false).where()
            .isNotNull("document_id").and().between("state", 0, 500).and().eq("user_id", userUid)
            .prepare());
      } catch (final SQLException e) {
        ACRA.getErrorReporter().handleSilentException(e);
      }
    }

    return licenses;
  }

  /**
   * Returns at most limit licenses with a document, state 40 to 49 inclusive and visibleState
   * other than 1, newest first. Returns null if the query fails.
   */
  public List<License> queryRecentForUser(final String userUid, final long limit) {
    List<License> licenses = null;
    final QueryBuilder<License, String> licenseQueryBuilder = this.queryBuilder();

    try {
      licenses = this.query(licenseQueryBuilder.limit(limit).orderBy("lastUpdateDate", false).where().isNotNull("document_id").and()
          .between("state", 40, 49).and().not().eq("visibleState", 1).and()
          .eq("user_id", userUid).prepare());

    } catch (final SQLException e) {
      ACRA.getErrorReporter().handleSilentException(e);
    }

    return licenses;
  }

  /**
   * Retrieves all licenses for the given user identifier, sorted in ascending order by the given column.
   *
   * @param userUid         The identifier of the user for whom to retrieve the licenses. May be {@code null}.
   * @param orderColumnName The column name determining the attribute the licenses in the returned list should be ordered by.
   *
   * @return Returns the user's licenses sorted in the requested order. If {@code userUid} is {@code null} an empty list will be returned.
   *
   * @throws SQLException If the query fails.
   */
  public List<License> queryForUserOrdered(final String userUid, final String orderColumnName) throws SQLException {
    if (userUid == null)
      return new ArrayList<>();

    final QueryBuilder<License, String> queryBuilder = this.queryBuilder();
    // Rows are sorted ascending on the caller's column and filtered on the user_id column.
    queryBuilder.orderBy(orderColumnName, true).where().eq("user_id", userUid);
    return queryBuilder.query();
  }

  /**
   * Never returns null. A null user or a failed query gives an empty list.
   */
  public List<License> queryForUserContainer(final String userUid, final int containerId) {
    List<License> licences;

    if (userUid == null) {
      licences = new ArrayList<>();
    } else {
      final QueryBuilder<License, String> queryBuilder = this.queryBuilder();

      try {
        queryBuilder.where().eq("user_id", userUid).and().eq("licenseContainer_id", containerId);
        licences = queryBuilder.query();
      } catch (final SQLException ignored) {
        licences = new ArrayList<>();
      }
    }

    return licences;
  }
}
