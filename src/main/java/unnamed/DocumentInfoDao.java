/*
 * Loads the DocumentInfo rows linked to one collection by joining the link table on a matching
 * collectionInfo_id. It also checks whether the DocumentInfo table has any rows at all. The two
 * collection lookups share one prepared query that is built lazily. Each lookup rebinds that
 * query's single argument while holding the object's lock. The emptiness check caches its own
 * one-row query.
 */
package unnamed;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.model.collection.CollectionInfoDocumentInfo;
import com.prirelix.tablisto.classes.model.collection.DocumentInfo;

import java.sql.SQLException;
import java.util.List;

@SuppressWarnings("UnqualifiedMethodAccess")
public final class DocumentInfoDao extends BaseDaoImpl<DocumentInfo, String> {

  /**
   * Both queries are built on first use and then reused. Callers rebind argument 0 and run the
   * query as one synchronized step, so two threads never share the argument.
   */
  private PreparedQuery<DocumentInfo> byCollectionQuery = null;
  private PreparedQuery<DocumentInfo> anyDocumentQuery = null;

  public DocumentInfoDao(final ConnectionSource connectionSource) throws SQLException {
    super(connectionSource, DocumentInfo.class);
  }

  public synchronized List<DocumentInfo> queryByCollection(final String collectionInfoId) throws SQLException {
    if (this.byCollectionQuery == null)
      this.byCollectionQuery = this.buildCollectionQuery();

    this.byCollectionQuery.setArgumentHolderValue(0, collectionInfoId);
    return this.query(this.byCollectionQuery);
  }

  public synchronized DocumentInfo findFirstByCollection(final String collectionInfoId) throws SQLException {
    if (this.byCollectionQuery == null)
      this.byCollectionQuery = this.buildCollectionQuery();

    this.byCollectionQuery.setArgumentHolderValue(0, collectionInfoId);
    // queryForFirst gives null when no document is linked to the bound collection.
    return this.queryForFirst(this.byCollectionQuery);
  }

  private PreparedQuery<DocumentInfo> buildCollectionQuery() throws SQLException {
    final QueryBuilder<CollectionInfoDocumentInfo, Integer> collectionInfoDocumentInfoQueryBuilder
      = DatabaseManager.getHelper().getCollectionInfoDocumentInfoDao().queryBuilder();
    collectionInfoDocumentInfoQueryBuilder.selectColumns("documentInfo_id");
    // This empty SelectArg becomes argument 0, which both callers fill with the collection id
    // before each run.
    collectionInfoDocumentInfoQueryBuilder.where().eq("collectionInfo_id", new SelectArg());
    collectionInfoDocumentInfoQueryBuilder.orderBy("sortOrder", true);

    final QueryBuilder<DocumentInfo, String> documentInfoQueryBuilder = this.queryBuilder();
    // join keeps only DocumentInfo rows tied to a link row that passes the inner filter, so the
    // result depends on the argument bound last.
    documentInfoQueryBuilder.join(collectionInfoDocumentInfoQueryBuilder);

    // Preparing once lets the statement be reused across calls with only the argument changing.
    return documentInfoQueryBuilder.prepare();
  }

  public boolean hasNoDocuments() throws SQLException {
    if (this.anyDocumentQuery == null)
      this.anyDocumentQuery = this.queryBuilder().limit(1L).prepare();

    // limit(1) stops the query after one row, and a null first row means the table is empty.
    return this.queryForFirst(this.anyDocumentQuery) == null;
  }
}
