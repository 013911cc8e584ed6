/*
 * Queues and runs paged server requests that fetch collections, documents, search results and
 * related listings, then parses each JSON response on a background executor and either writes it
 * through the ORM DAOs or puts it in the in-memory CollectionCache. Only one request runs at a
 * time: startOrQueueRequest claims the syncing flag, executeRequest builds parameters and URL,
 * onSyncResponse hands the JSON to parseCollectionsAsync, and onSyncSuccess or onSyncFailure
 * release the flag, notify listeners and start the next queued request. The prefix of a request's
 * collection uid chooses its endpoint, its parameters and its parser. When autoFetchAll is set and
 * the server reports more items than are loaded, the same request is requeued with seq raised by
 * one to fetch the next page. Most steps recheck that the request's user is still the signed-in
 * account and fail the request when it is not.
 */
package unnamed;

import android.support.v4.util.ArrayMap;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.model.collection.CollectionInfo;
import com.prirelix.tablisto.classes.model.collection.CollectionInfoCollectionInfo;
import com.prirelix.tablisto.classes.model.collection.CollectionInfoDocumentInfo;
import com.prirelix.tablisto.classes.model.collection.DocumentInfo;
import com.prirelix.tablisto.classes.model.collection.DocumentInfoExtended;
import com.prirelix.tablisto.classes.model.collection.UserInfo;
import com.prirelix.tablisto.classes.model.collection.UserInfoDocumentInfo;
import com.prirelix.tablisto.classes.model.user.User;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 Handles syncing collections from the server.
 */
public final class CollectionSyncManager
{
    /**
     * Request now in flight. It is set when the syncing flag is claimed and set back to null when
     * the request finishes or fails. New requests that match it are dropped as duplicates.
     */
    private SyncRequest currentRequest;

    /**
     Null safe string comparator.
     */
    protected final Comparator<String> nullSafeComparator = new Comparator<String>()
    {
        @Override
        public int compare(String o1, String o2)
        {
            return compareNullable(o1, o2);
        }

        // A null first argument returns -1 before the second is examined, so it sorts ahead of any
        // string. Otherwise a null second argument returns 1, and two strings use natural String
        // order, e.g. "a10" sorts before "a9". mergeDocuments uses this order so the response uids
        // line up with the database rows it reads.
        private int compareNullable(String one, String two)
        {
            if (one == null)
            {
                return -1;
            }
            if (two == null)
            {
                return 1;
            }
            return one.compareTo(two);
        }
    };

    /**
     * Claimed with getAndSet in startOrQueueRequest, so a second request can only be queued while
     * one runs. It is reset in handleSyncSuccess and onSyncFailure. syncNextCollection and
     * syncNextRelatedOverview refuse to start anything while it is set.
     */
    public final AtomicBoolean syncing = new AtomicBoolean(false);
    /**
     * Callbacks told when a request starts and when it succeeds or fails. addListener keeps each
     * callback at most once.
     */
    private final List<CollectionCallback> listeners = new ArrayList<CollectionCallback>();
    /**
     * Queue of requests waiting behind the current one. Index 0 is taken next, which is why
     * prioritized requests are inserted there. Collections.synchronizedList makes single add,
     * remove and clear calls atomic.
     */
    private final List<SyncRequest> pendingRequests = Collections.synchronizedList(new ArrayList<SyncRequest>());
    /**
     * Collection uids already started by syncNextCollection or syncNextRelatedOverview, so each
     * child is requested once. The list is cleared whenever a request with an empty collection uid
     * starts, which is a full sync.
     */
    private final List<String> requestedUids = new ArrayList<String>();
    /**
     * DAOs fetched once in the constructor. Requests with saveResultsInDb set write through them.
     * syncNextCollection and handleSyncSuccess also read collections through collectionInfoDao.
     */
    final Dao<UserInfoDocumentInfo, Integer> userDocumentDao;
    final Dao<CollectionInfoDocumentInfo, Integer> collectionDocumentDao;
    final Dao<UserInfo, String> userInfoDao;
    final DocumentInfoDao documentInfoDao;
    private final Dao<CollectionInfoCollectionInfo, Integer> collectionCollectionDao;
    private final CollectionInfoDao collectionInfoDao;
    private final Context context;
    private final ExecutorService executor;
    private final CollectionHelper collectionHelper;
    /**
     * Collection uid of the most recently started request. It is set when a request starts and is
     * left as it is when the request ends.
     */
    public String currentCollectionUid = null;

    /**
     * Keeps the application context rather than the one passed in, and fetches every DAO up front,
     * so DatabaseManager's helper must be ready before construction. The executor is the one the
     * parsing AsyncTasks run on.
     */
    public CollectionSyncManager(Context context, ExecutorService executor)
    {
        this.executor = executor;
        this.context = context.getApplicationContext();
        this.collectionHelper = CollectionHelper.getInstance();
        this.collectionInfoDao = DatabaseManager.getHelper().getCollectionInfoDao();
        this.documentInfoDao = DatabaseManager.getHelper().getDocumentInfoDao();
        this.collectionCollectionDao = DatabaseManager.getHelper().getCollectionInfoCollectionInfoDao();
        this.collectionDocumentDao = DatabaseManager.getHelper().getCollectionInfoDocumentInfoDao();
        this.userInfoDao = DatabaseManager.getHelper().getUserInfoDao();
        this.userDocumentDao = DatabaseManager.getHelper().getUserInfoDocumentInfoDao();
    }

    /**
     * Both uids are turned into text by concatenation, so they compare by their string form
     * whatever their type. A null uid becomes the text "null".
     */
    private boolean isCurrentUser(User user)
    {
        return (user.getUid() + "").equals(AccountManager.getUser(context).getUid() + "");
    }

    public final void clearListeners()
    {
        listeners.clear();
    }


    /**
     * Drops only the queued requests. A request that is already running still completes and
     * notifies listeners.
     */
    public final void clearPendingRequests()
    {
        pendingRequests.clear();
    }

    /**
     * Matches the argument against each queued request's sync user uid, not its collection uid, so
     * it removes every queued request for that user.
     */
    public final void removePendingRequests(String colUid)
    {
        Iterator<SyncRequest> iterator = pendingRequests.iterator();
        while (iterator.hasNext())
        {
            SyncRequest request = iterator.next();

            if ((request.syncUser.getUid() + "").equals(colUid))
            {
                iterator.remove();
            }
        }
    }

    /**
     Synchronize all available Collections from the server.
     @param autoFetchAll whether further pages are requested until all items are loaded
     */
    public final void syncAllCollections(User syncUser, boolean autoFetchAll)
    {
        // A null collection uid selects the collection-list endpoint and clears requestedUids on
        // start. Because buildCollections wipes all tables on its first page, this restarts a full
        // sync stored in the database.
        requestSync(null, true, syncUser, autoFetchAll, 0, false, null, null, null, null, false);
    }

    /**
     * Takes the head of the queue and sends it back through startOrQueueRequest. If another
     * request has claimed the flag in the meantime, the taken request is queued again: at the
     * front if prioritized, otherwise at the tail.
     */
    private void startNextPendingRequest()
    {
        // start next pending request
        SyncRequest pendingRequest = null;
        if (pendingRequests.size() > 0)
        {
            pendingRequest = pendingRequests.remove(0);
        }

        if (pendingRequest != null)
        {
            startOrQueueRequest(pendingRequest);
        }
    }

    /**
     Synchronize one Collection, along with all the items inside, from the server.
     <p/>
     If one or more of the items are Collections, they are parsed recursively.
     @param collectionUid    the uid of the Collection to download.
     @param saveResultsInDb  whether the items are saved to the database (true) or kept in memory (false)
     @param autoFetchAll     whether further pages are requested until all items are loaded
     @param isPreviewRequest whether it is a sample request (true) or not
     */
    public final void requestSync(String collectionUid, boolean saveResultsInDb, User syncUser,
                                  boolean autoFetchAll, int seq, boolean isPreviewRequest, String ean, String eanExtra, String cacheKey, String extraParams, boolean prioritized)
    {
        // Search-only fields get neutral values. docTypeId and categoryId of -1 keep typeId and
        // categoryId out of the parameters, and notifylist 2 is the value addSearchParams leaves
        // out.
        buildAndStartRequest(collectionUid, saveResultsInDb, syncUser, autoFetchAll, seq, null, null, -1, null, -1, 0, null, isPreviewRequest, false, ean, eanExtra, cacheKey, 2, extraParams, prioritized);
    }

    /**
     * Copies every argument onto a fresh SyncRequest and hands it to startOrQueueRequest.
     * isSameRequest ignores searchString, ean, eanExtra, cacheKey and prioritized, so two calls
     * that differ only in those count as the same request.
     */
    private void buildAndStartRequest(String collectionUid, boolean saveResultsInDb, User syncUser, boolean autoFetchAll, int seq, String sortOrder, String searchString, int docTypeId, String extension, int categoryId,
                                      int owned, String searchScope, boolean isPreviewRequest, boolean aycrOnly, String ean, String eanExtra, String cacheKey, int notifylist, String extraParams, boolean prioritized)
    {
        SyncRequest request = new SyncRequest();
        request.collectionUid = collectionUid;
        request.saveResultsInDb = saveResultsInDb;
        request.cacheKey = cacheKey;
        request.syncUser = syncUser;
        request.autoFetchAll = autoFetchAll;
        request.seq = seq;
        request.sortOrder = sortOrder;
        request.searchString = searchString;
        request.docTypeId = docTypeId;
        request.extension = extension;
        request.categoryId = categoryId;
        request.owned = owned;
        request.searchScope = searchScope;
        request.isPreview = isPreviewRequest;
        request.aycrOnly = aycrOnly;
        request.ean = ean;
        request.eanExtra = eanExtra;
        request.prioritized = prioritized;
        request.extraParams = extraParams;
        request.notifylist = notifylist;

        startOrQueueRequest(request);
    }

    private void startOrQueueRequest(SyncRequest request)
    {
        // getAndSet claims the flag atomically. A previous value of false means nothing was
        // running, so this request starts at once.
        if (!syncing.getAndSet(true))
        {
            // start request
            currentRequest = request;

            currentCollectionUid = request.collectionUid;
            // start or continue request
            if (TextUtils.isEmpty(request.collectionUid))
            {
                // A request with no collection uid is a full sync, so the once-only list used by
                // the syncNext methods starts over.
                requestedUids.clear();
            }
            executeRequest(request);
        }
        else
        {
            // queue request, unless it is a duplicate
            if (!currentRequest.isSameRequest(request))
            {
                // A duplicate of the running request or of any queued one is dropped. Otherwise a
                // prioritized request goes to the head so it runs next, and any other goes to the
                // tail.
                boolean addToQue = true;
                for (SyncRequest pendingSync : pendingRequests)
                {
                    if (pendingSync.isSameRequest(request))
                    {
                        //already in que
                        addToQue = false;
                        break;
                    }
                }

                if (addToQue)
                {
                    if (request.prioritized)
                    {
                        pendingRequests.add(0, request);
                    }
                    else
                    {
                        pendingRequests.add(request);
                    }
                }
            }
        }
    }

    /**
     * Looks only at the queue, not at the request running now. A null uid matches queued requests
     * whose uid is also null, that is, full syncs.
     */
    public final boolean hasPendingRequest(String collectionUid)
    {

        for (SyncRequest pendingSync : pendingRequests)
        {
            if ((collectionUid != null && collectionUid.equals(pendingSync.collectionUid)) || ((collectionUid == null) && pendingSync.collectionUid == null))
            {
                //already in que
                return true;
            }
        }
        return false;
    }

    /**
     Requests a single document from the server.
     */
    public final void syncDocument(String uid, User syncUser, boolean isPreview, boolean prioritized)
    {
        // Each kind of request gets its own prefixed collection uid, and buildRequestUrl and
        // buildCollections choose the endpoint and the parser from that prefix. Results are kept
        // in memory, not in the database.
        requestSync("DOC_" + uid, false, syncUser, false, 0, isPreview, null, null, null, null, prioritized);
    }

    public final void syncAuthor(String uid, User syncUser, int seq, boolean prioritized)
    {
        // seq selects the page. autoFetchAll is false, so no further pages follow on their own.
        requestSync("AUT_" + uid, false, syncUser, false, seq, false, null, null, null, null, prioritized);
    }

    public final void syncFriends(User syncUser, boolean prioritized)
    {
        // Uses a fixed collection uid, so repeated calls for the same user are recognised as
        // duplicates while one is running or queued.
        requestSync("FRIENDS_dummy", false, syncUser, false, 0, false, null, null, null, null, prioritized);
    }

    public final void syncPublisher(String uid, User syncUser, int seq, boolean prioritized)
    {
        requestSync("PUB_" + uid, false, syncUser, false, seq, false, null, null, null, null, prioritized);
    }

    public final void syncRelated(String uid, User syncUser, int seq, String cacheKey, boolean prioritized)
    {
        // cacheKey is passed on to CollectionCache when the parsed collection is stored in memory.
        requestSync("RELA_" + uid, false, syncUser, false, seq, false, null, null, cacheKey, null, prioritized);
    }

    public final void syncRelatedOverview(String uid, String ean, String eanExtra, User syncUser)
    {
        // Always prioritized, so it goes to the head of the queue. ean and eanExtra become request
        // parameters in executeRequest.
        requestSync("RELAOVERVIEW_" + uid, false, syncUser, false, 0, false, ean, eanExtra, null, null, true);
    }

    public final void syncSubscription(String uid, User syncUser, int seq, boolean prioritized)
    {
        requestSync("SUB_" + uid, false, syncUser, false, seq, false, null, null, null, null, prioritized);
    }

    public final void syncBundle(String uid, User syncUser, int seq, boolean prioritized)
    {
        requestSync("BUNDLE_" + uid, false, syncUser, false, seq, false, null, null, null, null, prioritized);
    }


    public final void syncSearch(int docTypeId, String extension, int categoryId, int owned, final String searchScope, final User syncUser, int seq, String sortOrder, String searchString, boolean aycrOnly, String ean, String eanExtra, int notifylist,
                                 boolean prioritized)
    {
        // The search key built from the filter values becomes the collection uid. buildRequestUrl
        // and the cache tell this search apart by that uid.
        String colUid = CollectionHelper.buildSearchKey(docTypeId, extension , categoryId, owned, searchScope, sortOrder, searchString, aycrOnly, ean, eanExtra, notifylist);
        buildAndStartRequest(colUid, false, syncUser, false, seq, sortOrder, searchString, docTypeId, extension, categoryId, owned, searchScope, false, aycrOnly, ean, eanExtra, null, notifylist, null, prioritized);
    }

    public final void syncMyDocuments(User syncUser)
    {
        // Built directly rather than through buildAndStartRequest, so the fields keep their
        // defaults. docTypeId and categoryId stay 0 and are sent, since both pass the >= 0 checks.
        // owned stays 2 and is left out. notifylist stays 0 and is sent.
        SyncRequest request = new SyncRequest();
        request.collectionUid = "MYDOCS_1";
        request.saveResultsInDb = false;
        request.seq = 0;
        request.syncUser = syncUser;

        startOrQueueRequest(request);
    }

    public final void syncCustomDocuments(List<String> customDocumentUids, User syncUser, boolean isPreview, boolean prioritized)
    {
        SyncRequest request = new SyncRequest();
        // The key is derived from the uid list. isSameRequest also compares the lists item by
        // item, in order. With exactly one uid, buildRequestUrl calls the single-document
        // endpoint.
        request.collectionUid = CollectionHelper.buildCustomDocsKey(customDocumentUids);
        request.saveResultsInDb = false;
        request.seq = 0;
        request.prioritized = prioritized;
        request.customDocumentUids = customDocumentUids;
        request.syncUser = syncUser;
        request.isPreview = isPreview;

        startOrQueueRequest(request);
    }

    /**
     * Starts at most one child sync per call: the first leaf collection not yet requested, saved
     * to the database and continued over all its pages. Returns false when the user changed, a
     * request is running, every leaf was already requested, or the query fails.
     */
    public final boolean syncNextCollection(User syncUser)
    {
        if (!isCurrentUser(syncUser))
        {
            return false;
        }

        if (syncing.get())
        {
            return false;
        }

        try
        {
            List<CollectionInfo> childCollections = collectionInfoDao.findLeafCollections();

            for (CollectionInfo childCollection : childCollections)
            {
                if (!requestedUids.contains(childCollection.getUid()))
                {
                    // The uid is marked before the request runs, so a child that fails is not
                    // tried again until a full sync clears the list.
                    requestedUids.add(childCollection.getUid());

                    requestSync(childCollection.getUid(), true, syncUser, true, 0, false, null, null, null, childCollection.getExtraParams(), false);

                    return true;
                }
            }
        }
        catch (SQLException sqle)
        {
        }

        return false;
    }

    /**
     * Same pattern as syncNextCollection, but walks related-overview collections held in the
     * in-memory cache, and their results stay in memory.
     */
    public final boolean syncNextRelatedOverview(User syncUser)
    {
        if (!isCurrentUser(syncUser))
        {
            return false;
        }
        if (syncing.get())
        {
            return false;
        }

        List<CollectionInfo> childCollections = CollectionCache.getInstance().getCollectionsStartingWith("RELAOVERVIEWCOL_");

        for (CollectionInfo collection : childCollections)
        {
            String colUid = collection.getUid();
            if (!requestedUids.contains(colUid))
            {
                requestedUids.add(colUid);

                requestSync(colUid, false, syncUser, true, 0, false, null, null, null, collection.getExtraParams(), false);

                return true;
            }
        }

        return false;
    }

    private void executeRequest(final SyncRequest request)
    {
        // A request for a user who is no longer signed in fails with wrongUser set. That path also
        // frees the flag and moves on to the next queued request.
        if (!isCurrentUser(request.syncUser))
        {
            onSyncFailure(request, true);
        }
        else
        {

            // Listeners hear about the request before any network call is made.
            for (CollectionCallback c : listeners)
            {
                c.onCollectionSelected(request.syncUser.getUid(), request.collectionUid, request.seq, request.saveResultsInDb);
            }

            ArrayMap<String, String> params = new ArrayMap<String, String>();
            TaskManager.addCommonParams(context, params, request.syncUser);
            // p is seq + 1, so seq 0 is sent as p=1 and seq 2 as p=3.
            params.put("sz", AppConfig.getColumnCount(context) + "");
            params.put("p", (request.seq + 1) + "");

            if (request.sortOrder != null)
            {
                params.put("sort", request.sortOrder);
            }
            if (request.searchString != null)
            {
                params.put("keyword", request.searchString);
            }
            if (!TextUtils.isEmpty(request.searchScope))
            {
                params.put("scope", request.searchScope);
            }
            if (request.ean != null)
            {
                params.put("ean", request.ean);
            }
            if (request.eanExtra != null)
            {
                params.put("eanExtra", request.eanExtra);
            }
            // A docTypeId of -1 from requestSync keeps typeId out. Any value of 0 or more is sent.
            if (request.docTypeId >= 0)
            {
                params.put("typeId", request.docTypeId + "");
            }
            if (!TextUtils.isEmpty(request.extension))
            {
                params.put("extension", request.extension);
            }
            if (request.aycrOnly)
            {
                params.put("aycr", "1");
            }

            // buildRequestUrl adds parameters to params as well as choosing the URL, so it must
            // run before the ServerRequest is built from them.
            String requestUrl = buildRequestUrl(params, request);

            ServerRequest serverRequest = new ServerRequest(params, requestUrl);

            // Both outcomes end in onSyncResponse or onSyncFailure, and that path is what
            // eventually releases the syncing flag.
            ApiRequestTask apiRequestTask = new ApiRequestTask()
            {
                @Override
                protected void onResult(ServerRequest result)
                {
                    onSyncResponse(request, result);
                }

                @Override
                protected void onRequestCancelled(ServerRequest serverRequest)
                {
                    onSyncFailure(request, false);
                }
            };
            TaskManager.getInstance().executeTask(apiRequestTask, serverRequest);
        }
    }

    /**
     * Chooses the endpoint and extra parameters from the collection uid. Keys that
     * CollectionHelper.isSearchKey accepts start from the search endpoint with section detail, and
     * their branch may switch the endpoint or the mode. Any other non-null uid selects one
     * collection, and null selects the collection list. lite=1 is added in every case.
     */
    private static String buildRequestUrl(ArrayMap<String, String> params, SyncRequest request)
    {
        String requestUrl;
        if (CollectionHelper.isSearchKey(request.collectionUid))
        {

            requestUrl = AppConfig.configProperties.getProperty("url_kiosk_base") + AppConfig.configProperties.getProperty("path_get_collection_search");

            // Default section. Only the search, my-docs and multi-uid custom-document branches
            // replace it.
            String mode = "detail";
            // The tests run in this order and the first match wins, so a key that fits more than
            // one test takes the earlier branch.
            if (CollectionHelper.isFriendsKey(request.collectionUid))
            {
                requestUrl = AppConfig.configProperties.getProperty("url_api_exchange") + AppConfig.configProperties.getProperty("path_facebook_get_friends");
            }
            else if (CollectionHelper.isRelaOverviewKey(request.collectionUid))
            {
                requestUrl = AppConfig.configProperties.getProperty("url_kiosk_base") + AppConfig.configProperties.getProperty("path_get_related_docs_overview");
                addRelatedOverviewParam(params, request);
            }
            else if (CollectionHelper.isRelaOverviewColKey(request.collectionUid))
            {
                requestUrl = AppConfig.configProperties.getProperty("url_kiosk_base") + AppConfig.configProperties.getProperty("path_get_collection");
                addCollectionParams(params, request);
            }
            else if (CollectionHelper.isAutKey(request.collectionUid))
            {
                // Author, publisher, subscription and bundle keys keep the search endpoint and
                // only add their id.
                addAuthorParam(params, request);
            }
            else if (CollectionHelper.isPubKey(request.collectionUid))
            {
                addPublisherParam(params, request);
            }
            else if (CollectionHelper.isSubKey(request.collectionUid))
            {
                addSubscriptionParam(params, request);
            }
            else if (CollectionHelper.isBundleKey(request.collectionUid))
            {
                addBundleParam(params, request);
            }
            else if (CollectionHelper.isRelaKey(request.collectionUid))
            {
                requestUrl = AppConfig.configProperties.getProperty("url_kiosk_base") + AppConfig.configProperties.getProperty("path_get_related_docs");
                addRelatedDocParam(params, request);
            }
            else if (CollectionHelper.isDocKey(request.collectionUid))
            {
                requestUrl = AppConfig.configProperties.getProperty("url_kiosk_base") + AppConfig.configProperties.getProperty("path_get_document");
                addDocParam(params, request);
            }
            else if (CollectionHelper.isSeaKey(request.collectionUid))
            {
                mode = addSearchParams(params, request);
            }
            else if (CollectionHelper.isMyDocsKey(request.collectionUid))
            {
                mode = addSearchParams(params, request);
            }
            else if (CollectionHelper.isCustomDocsKey(request.collectionUid))
            {
                // A single uid uses the document endpoint with doc. Several uids stay on the
                // search endpoint with section favorites.
                if (request.customDocumentUids.size() == 1)
                {
                    requestUrl = AppConfig.configProperties.getProperty("url_kiosk_base") + AppConfig.configProperties.getProperty("path_get_document");
                    params.put("doc", request.customDocumentUids.get(0));
                }
                else
                {
                    mode = addDocumentUidsParam(params, request);
                }
            }

            // Any search-style key can be a preview, which adds input=sample.
            if (request.isPreview)
            {
                params.put("input", "sample");
            }

            params.put("section", mode);
        }
        else
        {
            // A plain collection uid also gets its extraParams expanded by addCollectionParams.
            if (request.collectionUid != null)
            {
                requestUrl = AppConfig.configProperties.getProperty("url_kiosk_base") + AppConfig.configProperties.getProperty("path_get_collection");
                addCollectionParams(params, request);
            }
            else
            {
                requestUrl = AppConfig.configProperties.getProperty("url_kiosk_base") + AppConfig.configProperties.getProperty("path_get_collections");
            }
        }

        params.put("lite", "1");
        return requestUrl;
    }

    private static void addAuthorParam(ArrayMap<String, String> params, SyncRequest request)
    {
        // replaceFirst treats the prefix as a regular expression. These prefixes hold only letters
        // and underscores, so it strips the first literal occurrence, e.g. AUT_42 gives 42.
        params.put("authorId", request.collectionUid.replaceFirst("AUT_", ""));
    }

    private static void addPublisherParam(ArrayMap<String, String> params, SyncRequest request)
    {
        params.put("publisherId", request.collectionUid.replaceFirst("PUB_", ""));
    }

    private static void addSubscriptionParam(ArrayMap<String, String> params, SyncRequest request)
    {
        params.put("subscriptionUid", request.collectionUid.replaceFirst("SUB_", ""));
    }

    private static void addRelatedDocParam(ArrayMap<String, String> params, SyncRequest request)
    {
        params.put("doc", request.collectionUid.replaceFirst("RELA_", ""));
    }

    /**
     * Adds doc only when a uid is present.
     */
    private static void addRelatedOverviewParam(ArrayMap<String, String> params, SyncRequest request)
    {
        if (request.collectionUid != null)
        {
            params.put("doc", request.collectionUid.replaceFirst("RELAOVERVIEW_", ""));
        }
    }

    private static String addBundleParam(ArrayMap<String, String> params, SyncRequest request)
    {
        String mode;
        mode = "search";
        params.put("bundleUid", request.collectionUid.replaceFirst("BUNDLE_", ""));
        return mode;
    }

    private static void addDocParam(ArrayMap<String, String> params, SyncRequest request)
    {
        params.put("doc", request.collectionUid.replaceFirst("DOC_", ""));
    }

    private static String addDocumentUidsParam(ArrayMap<String, String> params, SyncRequest request)
    {
        String mode = "favorites";
        for (String uid : request.customDocumentUids)
        {
            params.put("documentUid[]", uid);
        }
        return mode;
    }

    /**
     * owned and notifylist of 2, a negative categoryId and an empty scope each mean the filter is
     * left out. Any other value is sent as text.
     */
    private static String addSearchParams(ArrayMap<String, String> params, SyncRequest request)
    {
        String mode;
        if (request.categoryId >= 0)
        {
            params.put("categoryId", request.categoryId + "");
        }
        if (request.owned != 2)
        {
            params.put("owned", request.owned + "");
        }
        if (!TextUtils.isEmpty(request.searchScope))
        {
            params.put("scope", request.searchScope);
        }
        if (CollectionHelper.isMyDocsKey(request.collectionUid))
        {
            params.put("wishlist", "1");
        }

        if (request.notifylist != 2)
        {
            params.put("notifylist", "" + request.notifylist);
        }

        mode = "search";
        return mode;
    }

    /**
     * Sends the uid as col, with any RELAOVERVIEWCOL_ prefix removed, then expands extraParams, a
     * JSON object, into parameters. Each value is read as a string and tried as a JSON array. For
     * example, {"tag":["a","b"]} gives tag[0]=a and tag[1]=b, while {"lang":"en"} fails the array
     * parse and stays lang=en. If extraParams itself does not parse, nothing is added beyond col.
     */
    private static void addCollectionParams(ArrayMap<String, String> params, SyncRequest request)
    {
        params.put("col", request.collectionUid.replaceFirst("RELAOVERVIEWCOL_", ""));
        if (!TextUtils.isEmpty(request.extraParams))
        {
            try
            {
                JSONObject jsonParams = new JSONObject(request.extraParams);
                Iterator<String> it = jsonParams.keys();
                while (it.hasNext())
                {
                    String key = it.next();
                    Object value = jsonParams.getString(key);
                    try
                    {
                        // array values are sent as indexed parameters
                        JSONArray jsonArray = new JSONArray(value.toString());
                        for (int a = 0; a < jsonArray.length(); a++)
                        {
                            params.put(key + "[" + a + "]", jsonArray.getString(a));
                        }
                    }
                    catch (JSONException je)
                    {
                        params.put(key, value.toString());
                    }
                }
            }
            catch (JSONException e)
            {

            }
        }
    }

    /**
     * A null result or a changed user fails with wrongUser true. An unsuccessful status, or a
     * response with no total, fails with wrongUser false. total is read here and compared later
     * with the loaded items to decide whether another page is needed.
     */
    final void onSyncResponse(final SyncRequest request, final ServerRequest result)
    {
        if (!isCurrentUser(request.syncUser) || result == null)
        {
            onSyncFailure(request, true);
        }
        else
        {
            try
            {
                if (!result.isSuccess())
                {
                    new StringBuilder("Error status on downloadCollections response. ").append(request.collectionUid);
                    onSyncFailure(request, false);
                    return;
                }

                final int totalItems = result.jsonResponse.getInt("total");
                parseCollectionsAsync(request, totalItems, result.jsonResponse);
            }
            catch (Exception ex)
            {
                onSyncFailure(request, false);
            }
        }
    }

    /**
     * Parsing and database writes happen in doInBackground on the manager's executor.
     * onPostExecute turns a null list into a failure and anything else into onSyncSuccess. If the
     * executor is already shut down, the request fails at once so the flag is still released.
     */
    private void parseCollectionsAsync(final SyncRequest request, final int totalItems, final JSONObject result)
    {
        if (!isCurrentUser(request.syncUser))
        {
            onSyncFailure(request, true);
        }
        else
        {
            AsyncTask<Void, Void, ArrayList<CollectionInfo>> task = new AsyncTask<Void, Void, ArrayList<CollectionInfo>>()
            {
                @Override
                protected ArrayList<CollectionInfo> doInBackground(Void[] params)
                {
                    return buildCollections();
                }

                @Override
                protected void onCancelled()
                {
                    onSyncFailure(request, false);
                }

                @Override
                protected void onPostExecute(final ArrayList<CollectionInfo> collections)
                {
                    handleResult(collections);
                }

                private ArrayList<CollectionInfo> buildCollections()
                {
                    // The first page of a full sync wipes all stored tables before the new list is
                    // saved, so its later pages add onto a fresh set.
                    if (request.collectionUid == null && request.seq == 0)
                    {
                        CollectionHelper.clearAllTables();
                    }

                    final ArrayList<CollectionInfo> rootCollections = new ArrayList<CollectionInfo>();

                    try
                    {
                        // Friends and related-overview keys are tested before the general search
                        // test, so they get their own parsers. Anything that is not search-style
                        // goes to the collection-list parser.
                        if (CollectionHelper.isFriendsKey(request.collectionUid))
                        {
                            parseFriendsCollections(result, request, rootCollections);
                        }
                        else if (CollectionHelper.isRelaOverviewKey(request.collectionUid) || CollectionHelper.isRelaOverviewColKey(request.collectionUid))
                        {
                            parseRelatedOverviewCollections(result, request, rootCollections);
                        }
                        else if (CollectionHelper.isSearchKey(request.collectionUid))
                        {
                            parseSingleCollection(result, request, rootCollections);
                        }
                        else
                        {
                            parseCollectionList(result, request, rootCollections);
                        }
                    }
                    catch (JSONException | SQLException je)
                    {
                        // Any JSON or database error discards the parsed list and returns null,
                        // which handleResult reports as a failure.
                        rootCollections.clear();
                        return null;
                    }

                    return rootCollections;
                }

                private void handleResult(ArrayList<CollectionInfo> collections)
                {
                    if (collections == null)
                    {
                        onSyncFailure(request, false);
                        return;
                    }
                    // update listeners + start new request if necessary
                    onSyncSuccess(request, totalItems, collections);
                }
            };
            if (!executor.isShutdown())
            {
                task.executeOnExecutor(executor);
            }
            else
            {
                onSyncFailure(request, false);
            }
        }

    }

    /**
     * Wraps the whole result array in one in-memory collection named by the request's uid, with
     * its total taken from the response.
     */
    private void parseSingleCollection(JSONObject result, SyncRequest request, ArrayList<CollectionInfo> rootCollections) throws JSONException, SQLException
    {
        JSONArray itemsJson = result.getJSONArray("result");
        DocumentCollection collection = new DocumentCollection();
        collection.setUid(request.collectionUid);
        collection.setItemsTotal(result.getInt("total"));

        rootCollections.add(collection);
        saveCollectionItems(request, null, collection, itemsJson);
    }

    /**
     * Each entry of result is a collection with its own items array. The loop stops early if the
     * user changes, keeping what it has parsed so far.
     */
    private void parseCollectionList(JSONObject result, SyncRequest request, ArrayList<CollectionInfo> rootCollections)
            throws JSONException, SQLException
    {
        JSONArray colsJson = result.getJSONArray("result");
        for (int a = 0; (a < colsJson.length() && isCurrentUser(request.syncUser)); a++)
        {

            JSONObject colJson = (JSONObject) colsJson.get(a);
            CollectionInfo rootCollection = new CollectionInfo();

            CollectionHelper.parseCollectionInfo(colJson, rootCollection);

            JSONArray itemsJson = colJson.getJSONArray("items");

            saveCollectionItems(request, null, rootCollection, itemsJson);

            rootCollections.add(rootCollection);
        }
    }


    /**
     * Like parseCollectionList, but builds in-memory DocumentCollections. Each uid gets the
     * RELAOVERVIEWCOL_ prefix before its items are attached and cached, so the cached entries
     * match the prefix syncNextRelatedOverview looks for.
     */
    private void parseRelatedOverviewCollections(JSONObject result, SyncRequest request, ArrayList<CollectionInfo> rootCollections) throws JSONException, SQLException
    {
        JSONArray colsJson = result.getJSONArray("result");
        for (int a = 0; (a < colsJson.length() && isCurrentUser(request.syncUser)); a++)
        {

            JSONObject colJson = (JSONObject) colsJson.get(a);

            DocumentCollection rootCollection = new DocumentCollection();

            CollectionHelper.parseCollectionInfo(colJson, rootCollection);
            // prefix the uid with the related-overview collection key
            rootCollection.setUid("RELAOVERVIEWCOL_" + rootCollection.getUid());

            JSONArray itemsJson = colJson.getJSONArray("items");

            saveCollectionItems(request, null, rootCollection, itemsJson);

            rootCollections.add(rootCollection);
        }
    }

    /**
     * result is an object keyed by user uid. Each user's entry becomes a collection named FRIENDS_
     * plus that uid, holding the user's items. The loop stops as soon as the request's user is no
     * longer signed in.
     */
    private void parseFriendsCollections(JSONObject result, SyncRequest request, ArrayList<CollectionInfo> rootCollections) throws JSONException, SQLException
    {
        JSONObject friendsJson = result.getJSONObject("result");
        Iterator<String> friendIdIT = friendsJson.keys();
        while (friendIdIT.hasNext())
        {
            // access user
            String userUid = friendIdIT.next();
            if (!isCurrentUser(request.syncUser))
            {
                break;
            }
            // user property
            JSONObject userJson = (JSONObject) friendsJson.get(userUid);
            JSONArray itemsJson = userJson.getJSONArray("result");
            // create main collection
            DocumentCollection mainCollection = new DocumentCollection();
            CollectionHelper.parseCollectionInfo(userJson, mainCollection);
            // prefix the uid with the friends key
            mainCollection.setUid("FRIENDS_" + userUid);
            rootCollections.add(mainCollection);
            // create and add sub collection
            CollectionInfo subCollection = saveCollectionItems(request, null, mainCollection, itemsJson);
            if (subCollection != mainCollection)
            {
                rootCollections.add(subCollection);
            }
        }
    }


    /**
     @param parentCollection nullable
     */
    private CollectionInfo saveCollectionItems(SyncRequest request, CollectionInfo parentCollection, CollectionInfo collection, JSONArray itemsJson)
            throws JSONException, SQLException
    {
        // The collection row, and its link to the parent, are written before any items, so nested
        // collections written by the recursion below find their parent already stored.
        if (request.saveResultsInDb)
        {
            collectionInfoDao.createOrUpdate(collection);

            if (parentCollection != null)
            {
                // link collections
                CollectionInfoCollectionInfo collectionCollectionLink = new CollectionInfoCollectionInfo(parentCollection, collection);
                collectionCollectionDao.createOrUpdate(collectionCollectionLink);
            }
        }

        // Documents are gathered twice: in a map by uid for merging, and in a list that keeps
        // response order, which sets their sort positions. A uid seen twice keeps its last JSON in
        // the map but appears twice in the list.
        ArrayMap<String, JSONObject> docsMap = new ArrayMap<>();
        List<String> docUids = new ArrayList<>();

        // check if contains doc or collection, recurse result
        for (int b = 0; b < itemsJson.length(); b++)
        {
            JSONObject itemJson = (JSONObject) itemsJson.get(b);
            String objectType = itemJson.getString("item_type");
            // A nested collection recurses with this collection as parent. In-memory search
            // results use DocumentCollection so documents can be attached to it.
            if (objectType.equals("col"))
            {
                CollectionInfo subCollection;

                if (request.saveResultsInDb || !CollectionHelper.isSearchKey(request.collectionUid))
                {
                    subCollection = new CollectionInfo();
                }
                else
                {
                    subCollection = new DocumentCollection();
                }
                CollectionHelper.parseCollectionInfo(itemJson, subCollection);
                JSONArray subItemsJson = itemJson.getJSONArray("items");

                saveCollectionItems(request, collection, subCollection, subItemsJson);
            }
            else
            {
                String docUid = itemJson.getString("uid");
                docsMap.put(docUid, itemJson);
                docUids.add(docUid);
            }
        }

        // The database path merges the documents with stored rows. The memory path builds objects
        // from JSON only and puts them in CollectionCache.
        if (request.saveResultsInDb)
        {
            mergeDocuments(request.seq, collection, docsMap, docUids);
        }
        else
        {
            DocumentCollection dc = (DocumentCollection) collection;
            attachDocumentsToCollection(request, request.seq, dc, docsMap, docUids);
        }

        return collection;
    }

    /**
     * Merges the page's documents with stored rows in one pass over two lists sorted by uid. A uid
     * on both sides updates the stored row, a uid only in the response creates a row, and stored
     * rows with no response entry are stepped over untouched. Everything collected here is written
     * by saveInBatch at the end.
     */
    private List<DocumentInfo> mergeDocuments(int seq, CollectionInfo collection, ArrayMap<String, JSONObject> docsMap, List<String> docUids)
            throws SQLException, JSONException
    {
        DocumentInfoHelper.getInstance();

        List<DocumentInfo> result = new ArrayList<>();

        // get all json docInfo's sorted by uid
        List<JSONObject> sortedJsonDocs = new ArrayList<>();
        // The database query also orders by uid. The merge depends on both lists using the same
        // order.
        List<String> sortedKeys = new ArrayList<>(docsMap.keySet());
        Collections.sort(sortedKeys, nullSafeComparator);
        for (String key : sortedKeys)
        {
            JSONObject jsonDoc = docsMap.get(key);
            sortedJsonDocs.add(jsonDoc);
        }

        // get all db docInfo's sorted by uid
        List<DocumentInfo> sortedDbDocs = documentInfoDao.queryBuilder().orderBy("uid", true).where().in("uid", sortedKeys).query();

        // merge per uid
        // start iteration over asc sorted values
        Iterator<JSONObject> jsonDocsIT = sortedJsonDocs.iterator();
        Iterator<DocumentInfo> dbDocsIT = sortedDbDocs.iterator();

        JSONObject currentJsonDoc = jsonDocsIT.hasNext()
                                    ? jsonDocsIT.next()
                                    : null;
        DocumentInfo currentDbDoc = dbDocsIT.hasNext()
                                    ? dbDocsIT.next()
                                    : null;

        List<DocumentInfo> updatedDocInfos = new ArrayList<>();
        List<DocumentInfo> newDocInfos = new ArrayList<>();

        List<CollectionInfoDocumentInfo> resultDocuments = new ArrayList<>();
        List<UserInfo> users = new ArrayList<>();
        List<UserInfoDocumentInfo> userDocuments = new ArrayList<>();

        // Runs until both sides are used up. An exhausted side is treated as the larger one, so
        // the remaining side drains.
        while (currentJsonDoc != null || currentDbDoc != null)
        {
            // Example: response uids a and c, stored rows a and b. a equals a, so that row is
            // updated and both sides advance. c is after b, so b is skipped. Once the stored side
            // runs out, c is created as new.
            int compareValue;
            if (currentJsonDoc == null)
            {
                compareValue = Integer.MAX_VALUE;
            }
            else if (currentDbDoc == null)
            {
                compareValue = Integer.MIN_VALUE;
            }
            else
            {
                compareValue = currentJsonDoc.getString("uid").compareTo(currentDbDoc.getUid());
            }

            // currentJsonItem <= currentDbItem
            if (compareValue <= 0)
            {

                DocumentInfo docInfo;
                boolean isNew;
                if (compareValue == 0)
                {
                    isNew = false;
                    docInfo = currentDbDoc;
                }
                else
                {
                    // doc did not exist yet
                    isNew = true;
                    docInfo = new DocumentInfo();
                }

                DocumentInfoHelper.parseDocumentInfo(docInfo, currentJsonDoc);

                if (compareValue < 0)
                {
                    // include new items into result
                    result.add(docInfo);
                }

                // collect for insert or update
                if (isNew)
                {
                    newDocInfos.add(docInfo);
                }
                else
                {
                    updatedDocInfos.add(docInfo);
                }

                // parse and merge users
                UserInfo publisher = DocumentInfoHelper.parsePublisher(currentJsonDoc);

                // Users may appear again across documents. createOrUpdate in saveInBatch writes a
                // repeated user over the earlier row instead of adding another.
                if (publisher != null)
                {
                    docInfo.setPublisher(publisher);
                    users.add(publisher);
                }

                List<UserInfo> authors = DocumentInfoHelper.parseAuthors(currentJsonDoc);

                if (authors != null)
                {
                    // collect all relations to save them in one go
                    for (UserInfo author : authors)
                    {
                        users.add(author);
                        userDocuments.add(new UserInfoDocumentInfo(author, docInfo));
                    }
                }

                // sortOrder is seq * 100 plus the document's position in the response, e.g. the
                // fourth document on page seq 2 gets 203. Pages stay in order as long as each
                // holds fewer than 100 documents.
                int sortOrder = (seq * 100) + docUids.indexOf(docInfo.getUid());
                resultDocuments.add(new CollectionInfoDocumentInfo(collection, docInfo, sortOrder));

                if (compareValue == 0)
                {
                    // next db item
                    currentDbDoc = dbDocsIT.hasNext()
                                   ? dbDocsIT.next()
                                   : null;
                }

                // next json item
                currentJsonDoc = jsonDocsIT.hasNext()
                                 ? jsonDocsIT.next()
                                 : null;
            }
            // currentJsonItem > currentDbItem
            else
            {
                // next (possibly matching) db item, json item stays the same
                currentDbDoc = dbDocsIT.hasNext()
                               ? dbDocsIT.next()
                               : null;
            }
        }

        // save all the prepared entities
        try
        {
            saveInBatch(updatedDocInfos, newDocInfos, resultDocuments, users, userDocuments);
        }
        catch (Exception e)
        {
            // Any batch failure is rethrown as an SQLException, so buildCollections' catch turns
            // it into a failed request.
            throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
        }

        return result;
    }

    /**
     * Builds DocumentInfoExtended objects purely from JSON, in response order, and adds them to
     * the in-memory collection. A DOC_ key caches only its first document and records that
     * document's uid on the request, which listeners receive. Any other key stores the collection
     * under cacheKey: page 0 replaces the cached entry and later pages merge into it.
     */
    private static List<DocumentInfo> attachDocumentsToCollection(SyncRequest request, int seq, DocumentCollection collection, ArrayMap<String, JSONObject> docsMap, List<String> docUids) throws JSONException
    {
        DocumentInfoHelper.getInstance();

        List<DocumentInfo> result = new ArrayList<>();

        // get all json docInfo's in the order of the response
        List<JSONObject> sortedJsonDocs = new ArrayList<>();
        for (String docUid : docUids)
        {
            JSONObject jsonDoc = docsMap.get(docUid);
            sortedJsonDocs.add(jsonDoc);
        }

        for (JSONObject currentJsonDoc : sortedJsonDocs)
        {
            // only create from json
            DocumentInfoExtended docInfo = new DocumentInfoExtended();
            DocumentInfoHelper.parseExtendedInfo(docInfo, currentJsonDoc);

            UserInfo publisher = DocumentInfoHelper.parsePublisher(currentJsonDoc);
            docInfo.setPublisher(publisher);

            // parse and merge users
            List<UserInfo> authors = DocumentInfoHelper.parseAuthors(currentJsonDoc);
            if (authors != null)
            {
                for (UserInfo author : authors)
                {
                    docInfo.addAuthor(author);
                }
            }

            collection.addDocument(docInfo);

            result.add(docInfo);
        }
        // Here sortOrder is the page number itself, not seq * 100 as on the database path.
        collection.sortOrder = seq;

        // A document request with an empty response caches nothing, and responseDocumentInfoUid
        // stays unset.
        if (CollectionHelper.isDocKey(collection.getUid()))
        {
            // cache doc for details view
            boolean cacheDoc = false;
            synchronized (collection.documents)
            {
                if (collection.documents.size() > 0)
                {
                    cacheDoc = true;
                }
            }

            if (cacheDoc)
            {
                DocumentInfoExtended doc = (DocumentInfoExtended) collection.documents.get(0);
                CollectionCache.getInstance().putExtended(doc);
                request.responseDocumentInfoUid = doc.getUid();
            }
        }
        else
        {
            if (seq == 0)
            {
                CollectionCache.getInstance().putCollection(collection, request.cacheKey);
            }
            else
            {
                CollectionCache.getInstance().mergeCollection(collection, request.cacheKey);
            }
        }

        return result;
    }

    /**
     * Writes in four batch tasks, one per DAO, run one after another: documents first (new ones
     * created, existing ones updated), then collection links, then users, then author links. Each
     * callBatchTasks call runs its own loop as one batch.
     */
    private void saveInBatch(final List<DocumentInfo> updatedDocInfos, final List<DocumentInfo> newDocInfos, final List<CollectionInfoDocumentInfo> resultDocuments, final List<UserInfo> users, final List<UserInfoDocumentInfo> userDocuments) throws Exception
    {
        // save the docs in batches

        System.currentTimeMillis();

        // new docinfo's
        Callable<Void> callableTask = new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                for (DocumentInfo docItem : newDocInfos)
                {
                    documentInfoDao.create(docItem);
                }

                for (DocumentInfo docItem : updatedDocInfos)
                {
                    documentInfoDao.update(docItem);
                }

                return null;
            }
        };
        documentInfoDao.callBatchTasks(callableTask);

        // collectionDocument
        Callable<Void> callableTask1 = new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                for (CollectionInfoDocumentInfo resultDocItem : resultDocuments)
                {
                    collectionDocumentDao.createOrUpdate(resultDocItem);
                }

                return null;
            }
        };
        collectionDocumentDao.callBatchTasks(callableTask1);

        // save users
        Callable<Void> callableTask2 = new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                for (UserInfo userItem : users)
                {
                    userInfoDao.createOrUpdate(userItem);
                }

                return null;
            }
        };
        userInfoDao.callBatchTasks(callableTask2);

        // save all user documents
        Callable<Void> callableTask3 = new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                for (UserInfoDocumentInfo current : userDocuments)
                {
                    userDocumentDao.createOrUpdate(current);
                }

                return null;
            }
        };
        userDocumentDao.callBatchTasks(callableTask3);
    }

    /**
     * Rechecks the user, because the parse ran in the background and the account may have changed
     * since. Otherwise it hands off to handleSyncSuccess.
     */
    final void onSyncSuccess(final SyncRequest request, final int totalItemsAtServer, final ArrayList<CollectionInfo> collections)
    {
        if (!isCurrentUser(request.syncUser))
        {
            onSyncFailure(request, true);
        }
        else
        {
            handleSyncSuccess(request, totalItemsAtServer, collections);
        }
    }

    /**
     * Adding the same callback twice has no effect.
     */
    public final void addListener(CollectionCallback callback)
    {
        if (!listeners.contains(callback))
        {
            listeners.add(callback);
        }
    }

    public final void removeListener(CollectionCallback callback)
    {
        listeners.remove(callback);
    }

    /**
     * Decides whether more pages are needed by comparing the server total with what is loaded. A
     * saved sync counts root collections in the database, and an in-memory one counts documents in
     * the cached collection. Only full syncs and search-style keys other than DOC_ are counted;
     * any other request finishes after one page.
     */
    private void handleSyncSuccess(SyncRequest request, int totalItemsAtServer, ArrayList<CollectionInfo> collections)
    {
        new StringBuilder("syncCollectionsSuccess syncAll (partly or completely), totalItemsAtServer ").append(totalItemsAtServer).append(", seq ").append(request.seq).append(", collectionUid ").append(request.collectionUid).append(", saveResultsInDb ").append(request.saveResultsInDb);

        boolean hasCompletelyUnhandledItems = false;
        try
        {

            int totalItemCount = 0;
            // Example: a DOC_ key fails the test, so the count stays 0, nothing counts as
            // unhandled, and the request finishes after its single page.
            if (request.collectionUid == null || (CollectionHelper.isSearchKey(request.collectionUid) && !CollectionHelper.isDocKey(request.collectionUid)))
            {
                if (request.saveResultsInDb)
                {
                    totalItemCount = collectionInfoDao.findRootCollections().size();
                }
                else
                {
                    DocumentCollection memoryCol = CollectionCache.getInstance().getCollection(request.collectionUid);
                    if (memoryCol != null)
                    {
                        int loadedItemsTotal = 0;
                        synchronized (memoryCol.documents)
                        {
                            loadedItemsTotal = memoryCol.documents.size();

                            if (loadedItemsTotal == 0)
                            {
                                // An empty related-overview collection takes the server total as
                                // its loaded count, so it is treated as fully loaded.
                                if (CollectionHelper.isRelaOverviewColKey(request.collectionUid) && CollectionHelper.isRelaOverviewColKey(memoryCol.getUid()))
                                {
                                    loadedItemsTotal = totalItemsAtServer;
                                }
                            }
                        }
                        totalItemCount = loadedItemsTotal;
                    }
                    else
                    {
                        if (!CollectionHelper.isFriendsKey(request.collectionUid) && !CollectionHelper.isRelaOverviewKey(request.collectionUid) && !CollectionHelper.isRelaOverviewColKey(request.collectionUid))
                        {
                            new StringBuilder("Nothing found in memory for synced item ").append(request.collectionUid);
                        }

                        // With no cached collection, the loaded count is set to the server total,
                        // so no further page is requested.
                        totalItemCount = totalItemsAtServer;
                    }
                }

                // Example: a server total of 45 with 20 documents loaded gives true. With
                // autoFetchAll set, the request is then queued again for seq + 1.
                hasCompletelyUnhandledItems = totalItemsAtServer > totalItemCount;
            }
        }
        catch (SQLException sqle)
        {
            // A failed count query ends the request rather than fetching more pages.
            hasCompletelyUnhandledItems = false;
        }

        // finishedRequest is false only when items remain and autoFetchAll is set.
        boolean finishedRequest = !(hasCompletelyUnhandledItems && request.autoFetchAll);

        // When finished, the flag is released before listeners run, so a listener can start a new
        // request at once. While more pages remain, the flag is still held during the callbacks,
        // so requests started there are queued.
        if (finishedRequest)
        {
            syncing.set(false);
            currentRequest = null;
        }

        // update listeners
        for (CollectionCallback c : listeners)
        {
            // The sixth argument, seq > 0, tells listeners this page follows earlier ones.
            c.onCollectionsUpdated(request, true, false, finishedRequest, hasCompletelyUnhandledItems, request.seq > 0, collections);
        }

        // The same SyncRequest object is reused, with seq raised, and added at the tail of the
        // queue. Requests queued earlier therefore run before the next page. The flag is released
        // here so startNextPendingRequest can start the head of the queue.
        if (!finishedRequest)
        {
            // continue if not finished
            request.seq++;
            pendingRequests.add(request);
            syncing.set(false);
            currentRequest = null;
        }

        startNextPendingRequest();
    }


    /**
     * Mutable bundle of everything one server request needs. seq is raised in place when a further
     * page is fetched, and responseDocumentInfoUid is filled in after a DOC_ response.
     */
    public final class SyncRequest
    {
        public boolean autoFetchAll = false;
        public String collectionUid;
        public String cacheKey;
        public boolean saveResultsInDb;
        public int seq;
        public List<String> customDocumentUids;

        public String sortOrder;
        public String searchString;
        /**
         * An empty searchScope is left out of the parameters.
         */
        public String searchScope = "";

        public int docTypeId;
        public String extension;
        public int categoryId;
        /**
         * An owned value of 2 is the one addSearchParams leaves out.
         */
        public int owned = 2;

        public boolean isPreview;
        public boolean prioritized;

        public boolean aycrOnly;
        public String ean;
        public String eanExtra;

        public String responseDocumentInfoUid;
        public User syncUser;
        public String extraParams;
        public int notifylist;

        /**
         * Used to drop duplicates while queuing. customDocumentUids must both be null, or hold
         * equal items in the same order, e.g. [a,b] and [b,a] differ. searchString, ean, eanExtra,
         * cacheKey and prioritized are not compared. syncUser must be non-null because equals is
         * called on it.
         */
        public boolean isSameRequest(SyncRequest request)
        {
            boolean isSameCustomDocUids = true;
            if (customDocumentUids != null && request.customDocumentUids != null)
            {
                isSameCustomDocUids = customDocumentUids.size() == request.customDocumentUids.size();
                if (isSameCustomDocUids)
                {
                    int idx = 0;
                    for (String uid : customDocumentUids)
                    {
                        if (!TextUtils.equals(uid, request.customDocumentUids.get(idx)))
                        {
                            isSameCustomDocUids = false;
                        }
                        idx++;
                    }
                }
            }
            else if (customDocumentUids == null && request.customDocumentUids == null)
            {
            }
            else
            {
                isSameCustomDocUids = false;
            }

            return TextUtils.equals(collectionUid, request.collectionUid)
                    && seq == request.seq
                    && saveResultsInDb == request.saveResultsInDb
                    && autoFetchAll == request.autoFetchAll
                    && TextUtils.equals(sortOrder, request.sortOrder)
                    && docTypeId == request.docTypeId
                    && TextUtils.equals(extension, request.extension)
                    && categoryId == request.categoryId
                    && owned == request.owned
                    && TextUtils.equals(searchScope, request.searchScope)
                    && TextUtils.equals(responseDocumentInfoUid, request.responseDocumentInfoUid)
                    && isSameCustomDocUids
                    && syncUser.equals(request.syncUser)
                    && isPreview == request.isPreview
                    && aycrOnly == request.aycrOnly
                    && notifylist == request.notifylist

                    && TextUtils.equals(collectionUid, request.collectionUid)
                    && TextUtils.equals(extraParams, request.extraParams);
        }

        /**
         * Text listing most fields. ean, eanExtra, cacheKey, owned and prioritized are not
         * included.
         */
        @Override
        public String toString()
        {
            final StringBuilder sb = new StringBuilder("");
            sb.append("SyncRequestDetails{");
            sb.append("collectionUid='").append(collectionUid).append('\'');
            sb.append(", saveResultsInDb=").append(saveResultsInDb);
            sb.append(", seq=").append(seq);
            sb.append(", customDocumentUids=").append(customDocumentUids);
            sb.append(", autoFetchAll=").append(autoFetchAll);
            sb.append(", sortOrder='").append(sortOrder).append('\'');
            sb.append(", searchString='").append(searchString).append('\'');
            sb.append(", searchScope='").append(searchScope).append('\'');
            sb.append(", docTypeId=").append(docTypeId);
            sb.append(", extension=").append(extension);
            sb.append(", categoryId=").append(categoryId);
            sb.append(", isPreview=").append(isPreview);
            sb.append(", aycrOnly=").append(aycrOnly);
            sb.append(", responseDocumentInfoUid='").append(responseDocumentInfoUid).append('\'');
            sb.append(", notifylist='").append(notifylist).append('\'');
            sb.append(", syncUser=").append(syncUser);
            sb.append(", extraParams=").append(extraParams);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Frees the flag, clears the current request, and reports a finished failure to every
     * listener, with wrongUser passed through and no collections. It then starts the next queued
     * request. The failed request itself is not queued again.
     */
    final void onSyncFailure(final SyncRequest request, boolean wrongUser)
    {
        syncing.set(false);
        currentRequest = null;
        for (CollectionCallback c : listeners)
        {
            c.onCollectionsUpdated(request, false, wrongUser, true, false, request.seq > 0, null);
        }

        startNextPendingRequest();
    }
}
