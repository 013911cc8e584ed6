/*
 * Builds and classifies the string keys that identify collection listings, parses collection JSON
 * into a CollectionInfo, and empties the collection tables. Search keys are "SEA_" followed by
 * colon-separated parameters, while every other kind of key is recognised only by its prefix.
 * extractSearchValue returns the text between the first and second underscore. The static
 * predicates return false for null, and isSearchKey accepts any of the known prefixes.
 * clearAllTables gets its DAOs from DatabaseManager and empties the document, collection, author
 * and link tables together in one transaction.
 */
package unnamed;

import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;
import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.model.collection.CollectionInfo;
import com.prirelix.tablisto.classes.model.collection.CollectionInfoCollectionInfo;
import com.prirelix.tablisto.classes.model.collection.CollectionInfoDocumentInfo;
import com.prirelix.tablisto.classes.model.collection.DocumentInfo;
import com.prirelix.tablisto.classes.model.collection.UserInfo;
import com.prirelix.tablisto.classes.model.collection.UserInfoDocumentInfo;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import com.j256.ormlite.misc.TransactionManager;

import org.json.JSONObject;

public class CollectionHelper {
	
	/**
	 * Set once by getInstance; every other member of the class is static, so the instance carries
	 * no state.
	 */
	private static CollectionHelper instance;
	
	/**
	 * CollectionHelper is a singleton
	 * @return instance of the class
	 */
	public static CollectionHelper getInstance() {
        // The unlocked check skips synchronisation once the instance exists; the second check
        // inside the lock stops two threads that both saw null from each creating one.
        if (instance == null) {
        	synchronized(CollectionHelper.class) {
	        	if (instance == null) {
	        		instance = new CollectionHelper();
	        	}
        	}
        }
        return instance;
	}
	
	
	public static String buildQuerySearchKey(String extraParams, String sortType) {
		// The returned instance is discarded; the call only makes sure the singleton exists.
		CollectionHelper.getInstance();
		// The query text is null here, and string concatenation writes it as "null"; e.g. ("x",
		// "date") gives "SEA_0:null:0:2:::0:x:date::2", which never equals the empty key because
		// its query and last field differ.
		return buildSearchKey(0, null, 0, 2, "", null, null, false, extraParams, sortType, 2);
	}
	
	public static String emptySearchKey() {
		// Gives "SEA_0::0:2:::0::::1"; isEmptySearchKey compares against this exact text, so
		// changing any argument here changes which stored keys count as empty.
		return buildSearchKey(0, "", 0, 2, "", "", "", false, "", "", 1);
	}
	
	public static String buildSearchKey(int doctype, String query, int hitOffset, int hitCount, String category,  
										String excludePublisher, String includePublisher, boolean includeVooks, String extraParams, String sortType,
										int searchPathRev) 
	{
		// Fields go in the order type, query, offset, count, excluded, included, vooks flag, extra
		// params, sort, category, path revision, so category sits near the end although it is the
		// fifth parameter. Null publisher, extra or sort values become empty text, but a null
		// query or category is written as "null".
		String key = "SEA_" + 
				     doctype + ":" + query + ":" + hitOffset + ":" + hitCount +
					 ":" + (excludePublisher == null ? "" : excludePublisher) + ":" + 
					 (includePublisher == null ? "" : includePublisher) + ":" + (includeVooks ? "1" : "0") + ":" +
					 (extraParams == null ? "" : extraParams) + ":" + (sortType == null ? "" : sortType)
					 + ":" + category + ":" + searchPathRev;
		return key;
	}
	
	/**
	 * Uids are joined with no separator, so ["a","bc"] and ["ab","c"] both give "CUSTOMDOCS_abc";
	 * an empty list gives just the prefix.
	 */
	public static String buildCustomDocsKey(List<String> uids) {
		StringBuilder builder = new StringBuilder();
		for (String uid : uids) {
			builder.append(uid);
		}
		return "CUSTOMDOCS_" + builder;
	}
		
	public static boolean isSearchKey(String key) {
		// "RELAOVERVIEW_" and "RELAOVERVIEWCOL_" keys do not start with "RELA_", so they are
		// listed separately and isRelaKey returns false for them.
		return key != null && (key.startsWith("AUT_") || key.startsWith("PUB_") ||  key.startsWith("SUB_") ||
		  key.startsWith("BUNDLE_") || key.startsWith("DOC_") || key.startsWith("SEA_") ||  key.startsWith("FRIENDS_") || 
				  key.startsWith("CUSTOMDOCS_") || key.startsWith("RELA_") || key.startsWith("RELAOVERVIEW_") || key.startsWith("RELAOVERVIEWCOL_") ||
				  key.startsWith("MYDOCS_"));
	}
	
	public static boolean isRelaKey(String key) {
		return key == null ? false : key.startsWith("RELA_");
	}
	
	public static boolean isRelaOverviewKey(String key) {
		return key == null ? false : key.startsWith("RELAOVERVIEW_");
	}
	
	public static boolean isRelaOverviewColKey(String key) {
		return key == null ? false : key.startsWith("RELAOVERVIEWCOL_");
	}
	
	public static boolean isSeaKey(String key) {
		return key == null ? false : key.startsWith("SEA_");
	}
	
	public static boolean isAutKey(String key) {
		return key == null ? false : key.startsWith("AUT_");
	}
	
	public static boolean isPubKey(String key) {
		return key == null ? false : key.startsWith("PUB_");
	}
	
	public static boolean isSubKey(String key) {
		return key == null ? false : key.startsWith("SUB_");
	}
	
	public static boolean isBundleKey(String key) {
		return key == null ? false : key.startsWith("BUNDLE_");
	}
	
	public static boolean isDocKey(String key) {
		return key == null ? false : key.startsWith("DOC_");
	}
	
	public static boolean isMyDocsKey(String key) {
		return key == null ? false : key.startsWith("MYDOCS_");
	}
	
	public static boolean isCustomDocsKey(String key) {
		return key == null ? false : key.startsWith("CUSTOMDOCS_");
	}
	
	public static boolean isFriendsKey(String key) {
		return key == null ? false : key.startsWith("FRIENDS_");
	}
	
	public static boolean isEmptySearchKey(String key) {
		// Uses exact text equality with emptySearchKey(), so a query key from buildQuerySearchKey
		// is not treated as empty.
		return key == null ? false : key.equals(emptySearchKey());
	}
	
	/**
	 * Extracts the actual search value from the stored search key
	 */
	public static String extractSearchValue(String key) {
		if (key != null) {
			// split drops trailing empty parts, so "AUT_" yields one part and the whole key comes
			// back; "AUT_12_3" yields "12", cutting the value at its next underscore.
			String[] parts = key.split("_");
			if (parts.length > 1) {
				return parts[1];
			}
		}
		// Null, or a key with no underscore, is returned unchanged.
		return key;
	}
	

	/**
	 * Parses the information for a collection object and fills the specified metadata object.
	 */
	public static void parseCollectionInfo(JSONObject jsonObject, CollectionInfo collectionInfo) {
		collectionInfo.setUid(DimensionUtils.getOptionalString(jsonObject, "uid"));
		collectionInfo.setTitle(DimensionUtils.getOptionalString(jsonObject, "title"));
		// "name" is only a fallback for when "title" is missing or empty.
		if (TextUtils.isEmpty(collectionInfo.getTitle())) {
			collectionInfo.setTitle(DimensionUtils.getOptionalString(jsonObject, "name"));
		}
		
		collectionInfo.setSubtitle(DimensionUtils.getOptionalString(jsonObject, "subtitle"));
		collectionInfo.setDescription(DimensionUtils.getOptionalString(jsonObject, "description"));
		collectionInfo.setImageUrl(DimensionUtils.getOptionalString(jsonObject, "image_url"));
		// Unlike the title, this fallback runs only for a null URL, not for an empty one.
		if (collectionInfo.getImageUrl() == null)
			collectionInfo.setImageUrl(DimensionUtils.getOptionalString(jsonObject, "picture"));
		collectionInfo.setExtraParams(DimensionUtils.getOptionalString(jsonObject, "extra_params"));
		
		// -1 marks "absent": when items_total is missing, or is itself -1, the "total" field is
		// used with a default of 0; e.g. {"total": 12} gives 12.
		collectionInfo.setItemsTotal(jsonObject.optInt("items_total", -1));
		if (collectionInfo.getItemsTotal() == -1) {
			collectionInfo.setItemsTotal(jsonObject.optInt("total", 0));
		}
	}
	
	
	/**
	 * Clears all collection tables if they contain documents
	 */
	public static void clearAllTables() {
		final DocumentInfoDao docInfoDao = DatabaseManager.getHelper().getDocumentInfoDao();
		
		try {
			// Nothing is cleared while the document table is empty, even if the other tables hold
			// rows. The clears run in one transaction, so an error midway rolls them all back; the
			// SQLException is ignored.
			if (!docInfoDao.hasNoDocuments()) {
				final CollectionInfoDao collectionDao = DatabaseManager.getHelper().getCollectionInfoDao();
				final Dao<CollectionInfoDocumentInfo, Integer> collectionDocumentDao = DatabaseManager.getHelper().getCollectionInfoDocumentInfoDao();
				final Dao<CollectionInfoCollectionInfo, Integer> collectionCollectionDao = DatabaseManager.getHelper().getCollectionInfoCollectionInfoDao();
				final Dao<UserInfo, String> authorsDao = DatabaseManager.getHelper().getUserInfoDao();
				final Dao<UserInfoDocumentInfo, Integer> authorDocumentDao = DatabaseManager.getHelper().getUserInfoDocumentInfoDao();
				
				// The Callable returns null only because its type is Void; an exception thrown
				// inside it ends the transaction.
				TransactionManager.callInTransaction(docInfoDao.getConnectionSource(), new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						// Rows are deleted but the tables stay, so later inserts need no schema
						// setup.
						TableUtils.clearTable(docInfoDao.getConnectionSource(), DocumentInfo.class);
						TableUtils.clearTable(collectionDao.getConnectionSource(), CollectionInfo.class);
						TableUtils.clearTable(collectionDocumentDao.getConnectionSource(), CollectionInfoDocumentInfo.class);
						TableUtils.clearTable(collectionCollectionDao.getConnectionSource(), CollectionInfoCollectionInfo.class);
						TableUtils.clearTable(authorDocumentDao.getConnectionSource(), UserInfoDocumentInfo.class);
						TableUtils.clearTable(authorsDao.getConnectionSource(), UserInfo.class);
						return null;
					}
				});
			}
		}
		catch (SQLException e) {
		}
	}

}
