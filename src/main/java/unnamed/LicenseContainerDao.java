/*
 * Manages LicenseContainer rows. A static sweep deletes containers that no License refers to, and
 * a lookup finds a user's container for a series. Both obtain their DAOs through the shared
 * DatabaseManager helper. Query errors are reported silently through ACRA in the sweep, and the
 * lookup swallows them and returns null.
 */
package unnamed;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.model.LicenseContainer;

import java.sql.SQLException;
import java.util.List;

import org.acra.ACRA;

public final class LicenseContainerDao extends BaseDaoImpl<LicenseContainer, String> {
  public LicenseContainerDao(final ConnectionSource connectionSource) throws SQLException {
    super(connectionSource, LicenseContainer.class);
  }

  public static void deleteOrphanedContainers() {
    final QueryBuilder<LicenseContainer, String> licenseContainerQueryBuilder = DatabaseManager.getHelper().getLicenseContainerDao().queryBuilder();
    final QueryBuilder<License, String> licenseQueryBuilder = DatabaseManager.getHelper().getLicenseDao().queryBuilder();

    try {
      // Null container ids are kept out of the subquery, because in SQL a NOT IN over a list
      // holding NULL matches no rows.
      licenseQueryBuilder.selectColumns("licenseContainer_id").where().isNotNull("licenseContainer_id");

      // The subquery yields every container id that some License still references, so the rows
      // left here are the orphans.
      licenseContainerQueryBuilder.where().not().in("id", licenseQueryBuilder);

      final List<LicenseContainer> orphans = licenseContainerQueryBuilder.query();

      if (orphans.size() > 0)
        DatabaseManager.getHelper().getLicenseContainerDao().delete(orphans);
    } catch (final SQLException e) {
      ACRA.getErrorReporter().handleSilentException(e);
    }
  }

  public LicenseContainer findContainer(final String seriesUID, final String userUid) {
    if (userUid == null)
      return null;

    final QueryBuilder<LicenseContainer, String> queryBuilder = this.queryBuilder();

    LicenseContainer container = null;

    try {
      queryBuilder.where().eq("user_id", userUid).and().eq("seriesUID", seriesUID);
      // Null here means no container exists for that user and series, or the query failed.
      container = queryBuilder.queryForFirst();
    } catch (final SQLException ignored) {
    }

    return container;
  }
}
