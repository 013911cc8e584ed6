/*
 * ORMLite DAO for CollectionInfo rows keyed by a string uid. It adds queries that use the
 * CollectionInfoCollectionInfo parent-child link table and the CollectionInfoDocumentInfo table as
 * subqueries or a join. The root and standalone searches build fresh subqueries on each call,
 * while the child lookup reuses one prepared statement guarded by the object's monitor. Link DAOs
 * are fetched through DatabaseManager's helper, so the helper must be available before any of
 * these queries runs.
 */
package unnamed;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.model.collection.CollectionInfo;
import com.prirelix.tablisto.classes.model.collection.CollectionInfoCollectionInfo;
import com.prirelix.tablisto.classes.model.collection.CollectionInfoDocumentInfo;

import java.sql.SQLException;
import java.util.List;

public final class CollectionInfoDao extends BaseDaoImpl<CollectionInfo, String> {

	/**
	 * Built on the first findChildCollections call and kept for the life of the DAO, with its
	 * single argument rewritten on each call.
	 */
	private PreparedQuery<CollectionInfo> cachedChildQuery = null;
	
	public CollectionInfoDao(final ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, CollectionInfo.class);
	}

	/**
	 * Returns collections whose uid never appears as a child in the link table, meaning those with
	 * no parent. With an empty link table, every collection is returned.
	 */
	public final List<CollectionInfo> findRootCollections() throws SQLException {
		final QueryBuilder<CollectionInfoCollectionInfo, Integer> childrenCollections = 
				DatabaseManager.getHelper().getCollectionInfoCollectionInfoDao().queryBuilder();
		childrenCollections.selectColumns("childCollectionInfo_id").distinct();
			
		QueryBuilder<CollectionInfo, String> queryBuilder = queryBuilder();
		Where<CollectionInfo, String> where = queryBuilder.where();
		where.notIn("uid", childrenCollections);
		return query(queryBuilder.prepare());
	}
	
	/**
	 * Keeps collections whose uid appears in none of the three subqueries: not a parent and not a
	 * child in the link table, and not linked to any document. A collection that only holds
	 * documents, or that has a parent, is therefore excluded.
	 */
	public final List<CollectionInfo> findLeafCollections() throws SQLException {
		final QueryBuilder<CollectionInfoCollectionInfo, Integer> parentCollections = 
				DatabaseManager.getHelper().getCollectionInfoCollectionInfoDao().queryBuilder();
		parentCollections.selectColumns("parentCollectionInfo_id").distinct();
		
		final QueryBuilder<CollectionInfoCollectionInfo, Integer> excludeCollections = 
				DatabaseManager.getHelper().getCollectionInfoCollectionInfoDao().queryBuilder();
		excludeCollections.selectColumns("childCollectionInfo_id").distinct();
		
		final QueryBuilder<CollectionInfoDocumentInfo, Integer> inDocumentInfoChildCollections = 
				DatabaseManager.getHelper().getCollectionInfoDocumentInfoDao().queryBuilder();
		inDocumentInfoChildCollections.selectColumns("collectionInfo_id").distinct();
			
		QueryBuilder<CollectionInfo, String> queryBuilder = queryBuilder();
		final Where<CollectionInfo, String> where = queryBuilder.where();
		where.notIn("uid", parentCollections).and()
			.notIn("uid", inDocumentInfoChildCollections).and()
			.notIn("uid", excludeCollections);
		return query(queryBuilder.prepare());
	}


	/**
	 * One prepared query is built lazily and reused. Each call overwrites its argument and queries
	 * as one synchronized step.
	 */
	public final synchronized List<CollectionInfo> findChildCollections(final String parentUid) throws SQLException {
		if (cachedChildQuery == null) {
			cachedChildQuery = buildChildQuery();
		}
		
		// Index 0 is the only SelectArg, the one compared with parentCollectionInfo_id.
		cachedChildQuery.setArgumentHolderValue(0, parentUid);
		
		List<CollectionInfo> results = query(cachedChildQuery);
		return results;
	}


	/**
	 * Joins CollectionInfo with the link rows whose parentCollectionInfo_id equals the placeholder
	 * and asks for ascending creationDate order. The SelectArg left empty here is filled before
	 * each query.
	 */
	private PreparedQuery<CollectionInfo> buildChildQuery() throws SQLException {
		QueryBuilder<CollectionInfoCollectionInfo, Integer> children = 
				DatabaseManager.getHelper().getCollectionInfoCollectionInfoDao().queryBuilder();
		
		children.selectColumns("childCollectionInfo_id");
		children.where().eq("parentCollectionInfo_id", 
		        new SelectArg());
		children.orderBy("creationDate", true);
		
		QueryBuilder<CollectionInfo, String> childcollections = queryBuilder();
		childcollections.join(children);

		PreparedQuery<CollectionInfo> cachedChildQueryTemp = childcollections.prepare();
		return cachedChildQueryTemp;
	}
}
