package unnamed;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.prirelix.tablisto.classes.database.DatabaseHelper;
import com.prirelix.tablisto.classes.model.ISyncable;
import com.prirelix.tablisto.classes.model.SyncState;

import java.sql.SQLException;

public final class SyncStateDao extends BaseDaoImpl<SyncState, String> {
  public SyncStateDao(final ConnectionSource connectionSource) throws SQLException {
    super(connectionSource, SyncState.class);
  }

  /**
   * Retrieves the {@link ISyncable} entity of the given class whose sync state matches the given unique identifier, and refreshes its sync state.
   *
   * @param syncObjectUid The unique identifier of the entity object to retrieve.
   * @param entityClass   The class denoting the expected entity to retrieve.
   * @param dbContext     The {@link DatabaseHelper} used to obtain the DAO of the entity class.
   *
   * @return If the entity matching the given unique identifier exists, the entity will be retrieved and returned. If no such entity exists,
   * {@code null} will be returned.
   *
   * @throws SQLException If the query fails.
   */
  public ISyncable findSyncable(final String syncObjectUid, final Class<?> entityClass, final DatabaseHelper dbContext) throws SQLException {
    // Filters SyncState on syncObjectUID. The entity query then joins it, so entityClass must have
    // a foreign relation to SyncState.
    final QueryBuilder<SyncState, String> syncStateQueryBuilder = this.queryBuilder();
    syncStateQueryBuilder.where().eq("syncObjectUID", syncObjectUid);

    // The cast fails with ClassCastException if entityClass does not implement ISyncable.
    final ISyncable entityInstance = (ISyncable)dbContext.getDao(entityClass).queryBuilder().join(syncStateQueryBuilder).queryForFirst();

    // Reloads the SyncState from its row, so callers see its stored fields rather than only what
    // the join loaded.
    if (entityInstance != null)
      this.refresh(entityInstance.getSyncState());

    return entityInstance;
  }
}
