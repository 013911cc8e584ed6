/*
 * Lists the UserInfo rows linked to a given DocumentInfo through the UserInfoDocumentInfo link
 * table. The join query is built on the first call from DAOs obtained through DatabaseManager and
 * then cached. Each call binds the document's uid into the query's only argument and runs it under
 * the object's lock.
 */
package unnamed;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.model.collection.DocumentInfo;
import com.prirelix.tablisto.classes.model.collection.UserInfo;
import com.prirelix.tablisto.classes.model.collection.UserInfoDocumentInfo;

import java.sql.SQLException;
import java.util.List;

public final class UserInfoDao extends BaseDaoImpl<UserInfo, String> {

  /**
   * Built on first use and reused. Each call rebinds argument 0 and queries as one synchronized
   * step.
   */
  private PreparedQuery<UserInfo> byDocumentQuery = null;

  public UserInfoDao(final ConnectionSource connectionSource) throws SQLException {
    super(connectionSource, UserInfo.class);
  }

  public synchronized List<UserInfo> queryByDocument(final DocumentInfo documentInfo) throws SQLException {
    if (this.byDocumentQuery == null)
      this.byDocumentQuery = buildDocumentQuery();

    // documentInfo must not be null, and its uid fills argument 0, which is created in
    // buildDocumentQuery.
    this.byDocumentQuery.setArgumentHolderValue(0, documentInfo.getUid());
    return this.query(this.byDocumentQuery);
  }

  private static PreparedQuery<UserInfo> buildDocumentQuery() throws SQLException {
    final QueryBuilder<UserInfoDocumentInfo, Integer> userInfoDocumentInfoQueryBuilder
      = DatabaseManager.getHelper().getUserInfoDocumentInfoDao().queryBuilder();
    userInfoDocumentInfoQueryBuilder.selectColumns("userInfo_id");
    // The empty SelectArg is argument 0, rebound on each call so the prepared statement can be
    // reused.
    userInfoDocumentInfoQueryBuilder.where().eq("documentInfo_id", new SelectArg());

    // Because the method is static, the outer builder comes from the helper's UserInfoDao rather
    // than from this instance.
    final QueryBuilder<UserInfo, String> userInfoQueryBuilder = DatabaseManager.getHelper().getUserInfoDao().queryBuilder();
    // join keeps only UserInfo rows that a link row ties to the bound document uid.
    userInfoQueryBuilder.join(userInfoDocumentInfoQueryBuilder);

    return userInfoQueryBuilder.prepare();
  }
}
