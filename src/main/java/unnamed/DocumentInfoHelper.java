/*
 * Fills document model objects from server JSON, keeps each user's "my documents" list as a JSON
 * array in SharedPreferences, and updates notification flags on authors and subscriptions.
 * parseExtendedInfo first runs parseDocumentInfo for the shared fields and then adds buy options,
 * file sizes, rating, reading state, AYCR, content and bundle data, while parseAuthors turns the
 * "authors" array into UserInfo objects. The preferences entry for a user is keyed by
 * myDocumentsPrefKey. loadMyDocumentUids reads that entry, removeMyDocument rewrites it using
 * indexOfUid to find the document, and moveMyDocuments hands it to another user. Author
 * notification changes go to the database and to CollectionCache, while subscription notification
 * changes go to CollectionCache only.
 */
package unnamed;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.model.collection.AycrInfo;
import com.prirelix.tablisto.classes.model.collection.BundleInfo;
import com.prirelix.tablisto.classes.model.collection.BuyOptionCode;
import com.prirelix.tablisto.classes.model.collection.BuyOptionEbook;
import com.prirelix.tablisto.classes.model.collection.BuyOptionStore;
import com.prirelix.tablisto.classes.model.collection.BuyOptionSubscription;
import com.prirelix.tablisto.classes.model.collection.ContentInfo;
import com.prirelix.tablisto.classes.model.collection.DocumentInfo;
import com.prirelix.tablisto.classes.model.collection.DocumentInfoExtended;
import com.prirelix.tablisto.classes.model.collection.Rating;
import com.prirelix.tablisto.classes.model.collection.UserInfo;
import com.prirelix.tablisto.classes.model.user.User;

import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentInfoHelper {
	
	/**
	 * Set once by getInstance; all other members are static.
	 */
	private static DocumentInfoHelper instance;
	
	/**
	 * DocumentInfoHelper is a singleton
	 * @return instance of the class
	 */
	public static DocumentInfoHelper getInstance() {
		// The second null check under the class lock keeps two racing first callers from building
		// separate instances.
		if (instance == null) {
        	synchronized(DocumentInfoHelper.class) {
	        	if (instance == null) {
	        		instance = new DocumentInfoHelper();
	        	}
        	}
        }
        return instance;
	}
	
	/**
	 * Parses the extended document information
	 */
	public static DocumentInfoExtended parseExtendedInfo(DocumentInfoExtended documentInfo,
			JSONObject jsonObject) throws JSONException 
	{
		// The basic fields are filled first, so the extended object also carries uid, title, price
		// and the other shared values.
		parseDocumentInfo(documentInfo, jsonObject);
		documentInfo.setDescription(DimensionUtils.getOptionalString(jsonObject, "description"));
		
		JSONObject jsonBuyOptions= jsonObject.optJSONObject("buy_options");
		
		// Each buy option is optional: store and ebook are single objects, subscription is an
		// array added entry by entry, and code is kept only when its object has at least one key.
		if (jsonBuyOptions != null) {
			JSONObject jsonBuyOption= jsonBuyOptions.optJSONObject("store");
			if (jsonBuyOption != null) {
				BuyOptionStore buyOption = new BuyOptionStore();
				buyOption.fromJson(jsonBuyOption);
				documentInfo.setBuyOptionStore(buyOption);
			}
			jsonBuyOption= jsonBuyOptions.optJSONObject("ebook");
			if (jsonBuyOption != null) {
				BuyOptionEbook buyOption = new BuyOptionEbook();
				buyOption.fromJson(jsonBuyOption);
				documentInfo.setBuyOptionEbook(buyOption);
			}
			JSONArray jsonbuyOptionsArray = jsonBuyOptions.optJSONArray("subscription");
			if (jsonbuyOptionsArray != null && jsonbuyOptionsArray.length() > 0) {
				for (int i = 0; i < jsonbuyOptionsArray.length(); i++) {
					BuyOptionSubscription buyOption = new BuyOptionSubscription();
					// getJSONObject throws for an element that is not an object, and that
					// JSONException leaves this method with the document partly filled.
					buyOption.fromJson(jsonbuyOptionsArray.getJSONObject(i));
					documentInfo.addBuyOptionsSubscription(buyOption);
				}
			}
			jsonBuyOption= jsonBuyOptions.optJSONObject("code");
			if (jsonBuyOption != null && jsonBuyOption.length() > 0) {
				BuyOptionCode buyOption = new BuyOptionCode();
				buyOption.fromJson(jsonBuyOption);
				documentInfo.setBuyOptionCode(buyOption);
				
			}
		}
		
		JSONObject jsonFilesizes = jsonObject.optJSONObject("filesizes");
		if (jsonFilesizes != null)
		{
			// -1 stands for "missing", so a size is set only when present; an explicit -1 in the
			// JSON is skipped the same way and the previous value remains.
			long fileSize = jsonFilesizes.optLong("normal", -1);
			if (fileSize != -1)
				documentInfo.setFilesizeNormal(fileSize);
			
			fileSize = jsonFilesizes.optLong("preview", -1);
			if (fileSize != -1)
				documentInfo.setFilesizePreview(fileSize);
			
			fileSize = jsonFilesizes.optLong("repub", -1);
			if (fileSize != -1)
				documentInfo.setFilesizeRepub(fileSize);
		}
		
		
		// parse rating info
		JSONObject jsonRating = jsonObject.optJSONObject("rating");
		// A Rating is always created but is attached only when the JSON has a "rating" object;
		// otherwise the document's rating is left untouched.
		Rating rating = new Rating();
		if (jsonRating != null) {
			rating.fromJson(jsonRating);
			documentInfo.setRating(rating);
		}

        documentInfo.setCoverUrlLarge(DimensionUtils.getOptionalString(jsonObject, "cover_url_full"));
		documentInfo.setContainedInWishList(jsonObject.optBoolean("wishlist", false));
		documentInfo.setIsDoneReading(jsonObject.optBoolean("donereading", false));
		documentInfo.setFriendsReadThisCount(jsonObject.optInt("facebookFriends", 0));
		documentInfo.setFacebookShareUrl(DimensionUtils.getOptionalString(jsonObject, "facebookAppLink"));
		// -1 is the value when the server sends no user page count.
		documentInfo.setUserPageCount(jsonObject.optInt("user_page_count", -1));   
		
		// parse switches for commercial and preview file
		documentInfo.setHasPreview(jsonObject.optBoolean("sw_preview", false));
		documentInfo.setHasCommercialUrl(jsonObject.optBoolean("sw_commercial", false));
		
		// parse AYCR information
		JSONObject jsonAycrInfo = jsonObject.optJSONObject("aycr");
		if (jsonAycrInfo != null) {
			AycrInfo aycrInfo = new AycrInfo();
			aycrInfo.fromJson(jsonAycrInfo);
			documentInfo.setAycrInfo(aycrInfo);
		}
		
		// parse content info
		JSONArray jsonContentInfoArray = jsonObject.optJSONArray("content_info");
		if (jsonContentInfoArray != null )
		{
			for (int i = 0; i < jsonContentInfoArray.length(); i++) {
				ContentInfo contentInfo = new ContentInfo();
				// The cast assumes every element is an object; any other element ends in a
				// ClassCastException rather than a JSONException.
				contentInfo.fromJson((JSONObject)jsonContentInfoArray.get(i));
				documentInfo.addContentInfo(contentInfo);
			}
			
		}
	
		// parse bundle info
		JSONObject jsonBundleObj = jsonObject.optJSONObject("bundle");
		if (jsonBundleObj != null)
		{
			BundleInfo bundleInfo = new BundleInfo();
			bundleInfo.fromJson(jsonBundleObj);
			documentInfo.setBundleInfo(bundleInfo);
		}
		
		return documentInfo;
	}
	
	/**
	 * Reads only uid, title, cover and authors, which is enough to identify entries of the stored
	 * my-documents list; the passed object is filled and returned, so callers can reuse one
	 * instance in a loop.
	 */
	private static DocumentInfo parseBasicDocumentInfo(DocumentInfo doc, JSONObject jsonObject) {
		
		doc.setUid(DimensionUtils.getOptionalString(jsonObject, "uid"));
		doc.setTitle(DimensionUtils.getOptionalString(jsonObject, "title"));
		doc.setCoverUrl(DimensionUtils.getOptionalString(jsonObject, "cover_url"));
		
		// parse the authors
		doc.setAuthors(parseAuthors(jsonObject));
		
		
		return doc;
	}
	
	/**
	 * Parses the basic document information into the given object
	 */
	public static DocumentInfo parseDocumentInfo(DocumentInfo doc, JSONObject jsonObject) {
	
		doc.setUid(DimensionUtils.getOptionalString(jsonObject, "uid"));
		doc.setTitle(DimensionUtils.getOptionalString(jsonObject, "title"));
		// -1.0 is the price when the field is missing; sw_buy and sw_aycr default to false.
		doc.setPrice(jsonObject.optDouble("price", -1.0));
		doc.setPageCount(jsonObject.optInt("page_count", 0));
		doc.setDocumentType(jsonObject.optInt("document_type", 0));
		doc.setEan(DimensionUtils.getOptionalString(jsonObject, "ean"));
		doc.setEanExtra(DimensionUtils.getOptionalString(jsonObject, "ean_extra"));
		doc.setCanBuy(jsonObject.optBoolean("sw_buy"));
		doc.setCanAycr(jsonObject.optBoolean("sw_aycr"));
		doc.setLanguage(DimensionUtils.getOptionalString(jsonObject, "language"));
		doc.setFileType(DimensionUtils.getOptionalString(jsonObject, "file_type"));
		
		try
		{
			// The value is in seconds and may be fractional: 1500000000.5 becomes 1500000000500
			// milliseconds. A missing field gives 0, the Unix epoch, not null.
			double publishDate = jsonObject.optDouble("publish_date", 0);
			Date date = new Date((long)(publishDate*1000));
			doc.setPublishDate(date);
		}
		catch (Exception e) {
		}
		doc.setCoverUrl(DimensionUtils.getOptionalString(jsonObject, "cover_url"));
		
		return doc;
		
	}

	public static UserInfo parsePublisher(JSONObject jsonObject) {
		UserInfo publisher = null;
		JSONObject jsonPublisher;
		try {
			// getJSONObject throws when "publisher" is absent, and the catch turns that, or a
			// missing "name", into a null result; a null "id" also yields null.
			jsonPublisher = jsonObject.getJSONObject("publisher");
			if (jsonPublisher != null && !jsonPublisher.isNull("id")) {
				publisher = new UserInfo();
				publisher.setId(jsonPublisher.getString("id"));
				publisher.setName(jsonPublisher.getString("name"));
			}
		} catch (JSONException e) {
			publisher = null;
		}
		return publisher;
	}
	
	
	public static ArrayList<UserInfo> parseAuthors(JSONObject jsonObject) {
		JSONArray jsonAuthors;
		ArrayList<UserInfo> authors = new ArrayList<UserInfo>();
		
		try {
			
			// A missing array gives an empty list, but any JSONException while reading entries,
			// such as a non-object entry or a missing "name", makes the whole result null, so
			// callers must handle both.
			jsonAuthors = jsonObject.optJSONArray("authors");
			if (jsonAuthors != null) {
				JSONObject jsonAuthor;
				for (int i = 0; i < jsonAuthors.length(); i++)
				{
					jsonAuthor = jsonAuthors.getJSONObject(i);
					// Entries whose id is absent or JSON null are skipped silently.
					if (jsonAuthor != null && !jsonAuthor.isNull("id")) {
						UserInfo author = new UserInfo();
						author.setId(jsonAuthor.getString("id"));
						author.setName(jsonAuthor.getString("name"));
					
						// Any non-empty "notify" value marks the author as having a notification
						// subscription.
						author.setHasNotificationSubscription(!TextUtils.isEmpty(DimensionUtils.getOptionalString(jsonAuthor, "notify")));
					
						authors.add(author);
					}
				}
			}
		} catch (JSONException e) {
			authors = null;
		}
		return authors;
	}
	
	private static String myDocumentsPrefKey(String userUid) { 
		// e.g. uid "u1" gives "my_documents_u1"; moveMyDocuments relies on this to move a list
		// between users.
		return "my_documents_" + userUid;
	}
	
	public static List<String> loadMyDocumentUids(User user, SharedPreferences preferences) {
		List<String> uids = new ArrayList<String>();
		// One object is reused for every entry, since only its uid is read after each parse.
		DocumentInfo documentInfo = new DocumentInfo();
		
	
		try {
			String key = myDocumentsPrefKey(user.getUid());
				String jsonAsString = preferences.getString(key,null);
				// A missing or empty preference gives an empty list.
				if (!TextUtils.isEmpty(jsonAsString))
				{
					JSONArray jsonResultArray = new JSONArray(jsonAsString);

					for (int i=0; i<jsonResultArray.length(); i++) {
					
						JSONObject jsonObject = jsonResultArray.getJSONObject(i);
						documentInfo = parseBasicDocumentInfo(documentInfo, jsonObject);
						uids.add(documentInfo.getUid());
					}
				}
		}
		catch (JSONException e) {
			
			// Parse errors are reported silently, and the uids gathered before the failing entry
			// are still returned.
			ACRA.getErrorReporter().handleSilentException(e);
		}
		
		
		return uids;
	}
	
	
	public static boolean removeMyDocument(User user, SharedPreferences privatePrefs, String documentUid ) {
		// The result is false both after a removal and for an empty user; it is true when the uid
		// was not in the list or reading failed.
		boolean result = false;
		if (!user.isEmptyUser()) {
			String key;
			JSONArray jsonResultArray;
			try {
				key = myDocumentsPrefKey(user.getUid());
				String documentsJsonString = privatePrefs.getString(key, null);
				// With no stored list an empty array is used, and it is later written back as
				// "[]".
				if (documentsJsonString == null)
					jsonResultArray = new JSONArray();
				else
					jsonResultArray = new JSONArray(documentsJsonString);
							
				int index = indexOfUid(jsonResultArray, documentUid);
				if (index >= 0) {
					jsonResultArray = DimensionUtils.removeJsonItem(index, jsonResultArray);
				}
				else
					result = true;
			}
			catch (Exception e) {
				result = true;
				ACRA.getErrorReporter().handleSilentException(e);
				// Returns before the write, so a list that could not be read is left as it was.
				return result;
			}
			try {
				// write changes to disk also if the document is not in the list
				SharedPreferences.Editor editor = privatePrefs.edit();
				editor.putString(key, jsonResultArray.toString());
				// commit writes synchronously, so the updated list is on disk before the method
				// returns.
				editor.commit();
			}
			catch (Exception e) {
				ACRA.getErrorReporter().handleSilentException(e);
			}
		}
		
		
		return result;
	}
	
	public static void moveMyDocuments(SharedPreferences preferences, String srcUserId, String dstUserId)
	{
		String srcPrefsKey = myDocumentsPrefKey(srcUserId);
		String dstPrefsKey = myDocumentsPrefKey(dstUserId);
	
		String documentsJsonString = preferences.getString(srcPrefsKey, null);
		// Nothing happens when the source user has no list; otherwise the destination entry is
		// overwritten, not merged, and both edits go out in one commit.
		if (documentsJsonString != null) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(dstPrefsKey, documentsJsonString);
			editor.remove(srcPrefsKey);
			
			editor.commit();
		}
	}
	
	
	/**
	 * Returns the index of the first entry whose uid equals the given one, or -1; each entry is
	 * parsed into the same scratch object.
	 */
	private static int indexOfUid(JSONArray jsonArray, String uid) throws JSONException {
		DocumentInfo doc = new DocumentInfo();
		
		for (int i = 0; i < jsonArray.length(); i++) {
			 JSONObject jsonObject = jsonArray.getJSONObject(i);
			 doc =  parseBasicDocumentInfo(doc, jsonObject);
			 if (doc.getUid().equals(uid))
				 return i;
		}
		return -1;
	}
	
	/**
	 * Stops at the first author with a subscription; a document without authors gives false.
	 */
	public static boolean hasAnyAuthorSubscription(DocumentInfo doc) {
		boolean hasSubscription = false;
		for (UserInfo author : doc.getAuthors())
		{
			if (author.getHasNotificationSubscription())
			{
				hasSubscription = true;
				break;
			}
		}
		
		return hasSubscription;
	}
	
	
	public static boolean hasSubscriptionNotification(DocumentInfo doc) {
		if (doc instanceof DocumentInfoExtended)
		{
			DocumentInfoExtended docExt = (DocumentInfoExtended)doc;
			// Only the first subscription buy option is consulted; a document that is not
			// extended, or has no such options, gives false.
			if (docExt.getBuyOptionsSubscription() == null || docExt.getBuyOptionsSubscription().size() == 0) {
				return false;
			}
			BuyOptionSubscription buyOptionSubscription = docExt.getBuyOptionsSubscription().get(0);
			return buyOptionSubscription.getHasNotificationSubscription();
		}
		
		return false;
		
	}
	
	public static void setAuthorsNotification (DocumentInfo doc, boolean hasNotification)
	{
		for (UserInfo author : doc.getAuthors())
		{
			setUserNotification(author, hasNotification);
		}
	}
	
	private static void setUserNotification(UserInfo userInfo, boolean hasNotification)
	{
		// The flag is set on the object before the database update, so a failed update leaves
		// memory and database apart; the SQLException is dropped.
		try {
			userInfo.setHasNotificationSubscription(hasNotification);
			DatabaseManager.getHelper().getUserInfoDao().update(userInfo);
		} catch (SQLException e) {
		}
		// The cache is updated even when the database write failed.
		CollectionCache.getInstance().updateNotificationForUser(userInfo.getId(), hasNotification);
	}
	
	public static void setSubscriptionNotification(DocumentInfo doc, boolean hasNotification) 
	{
		if (doc instanceof DocumentInfoExtended)
		{
			DocumentInfoExtended docExt = (DocumentInfoExtended)doc;
			// Only the first subscription option is changed, and only in CollectionCache; nothing
			// is written to the database here.
			BuyOptionSubscription buyOptionSubscription = docExt.getFirstBuyOptionsSubscription();
			if (buyOptionSubscription != null)
			{
				CollectionCache cache = CollectionCache.getInstance();
				cache.setSubscriptionNotification(buyOptionSubscription.getUid(), hasNotification);
				
			}
		}
	}
	
	/**
	 * Replaces each document's authors with those linked in the database, one query per document.
	 * A null list does nothing, and on an SQLException the documents already processed keep their
	 * new authors.
	 */
	public static void loadAuthorsForDocuments(List<DocumentInfo> docs) throws SQLException
	{
		if (docs != null)
		{
			for (DocumentInfo doc : docs) {
				doc.setAuthors(DatabaseManager.getHelper().getUserInfoDao().queryByDocument(doc));
			}
		}
	}

		
	
}
