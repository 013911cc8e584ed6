/*
 * Keeps one process-wide in-memory cache of document collections keyed by collection uid, plus a
 * separate map of extended document details keyed by document uid. Collections are capped at ten.
 * putCollection records each uid in uidOrder from oldest to newest and evicts from the front, so
 * uidOrder and the collections map change together under the uidOrder lock. mergeCollection and
 * the document helpers reach into a cached collection's own synchronized documents list. The
 * notification updaters walk every cached document and flip subscription flags in place.
 */
package unnamed;

import android.text.TextUtils;

import com.prirelix.tablisto.classes.model.collection.BuyOptionSubscription;
import com.prirelix.tablisto.classes.model.collection.CollectionInfo;
import com.prirelix.tablisto.classes.model.collection.DocumentInfo;
import com.prirelix.tablisto.classes.model.collection.DocumentInfoExtended;
import com.prirelix.tablisto.classes.model.collection.UserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class CollectionCache {
    /**
     * Created lazily by getInstance with double-checked locking on the class; reset only empties
     * it, so it is not replaced once made.
     */
    private static CollectionCache instance;

    private final ConcurrentHashMap<String, DocumentCollection> collections = new ConcurrentHashMap<>();
    /**
     * Holds each cached uid once, oldest first; putCollection moves a replaced uid to the end.
     */
    private final List<String> uidOrder = Collections.synchronizedList(new ArrayList<String>()); // Needed to remove oldest from CollectionInfos, concurrent
    /**
     * Extended details live apart from collections, so evicting a collection leaves them in place.
     */
    private final ConcurrentHashMap<String, DocumentInfoExtended> extendedDocs = new ConcurrentHashMap<>();

    public static CollectionCache getInstance() {
        if (instance == null) {
            synchronized (CollectionCache.class) {
                if (instance == null) {
                    instance = new CollectionCache();
                }
            }
        }
        return instance;
    }

    /**
     * Clears the instance. It is kept, because screens hold it from their creation on.
     */
    public static void reset() {
        // With no instance yet there is nothing to clear, and no instance is created here.
        if (instance != null) {
            instance.clearAll();
        }
    }

    private CollectionCache() {
        // Prevent creating objects
    }

    public final void clearAll() {
        collections.clear();
        // Clearing under the uidOrder lock keeps a concurrent putCollection or prefix scan from
        // seeing a half-cleared order list.
        synchronized (instance.uidOrder) {
            instance.uidOrder.clear();
        }
        instance.extendedDocs.clear();
    }

    public final boolean hasCollection(String collectionUid) {
        return collections.containsKey(collectionUid);
    }

    /**
     * Add a collection to the cache. If there are more than ten, we remove an old one
     *
     * @param collectionUidToIgnore don't remove this collectionuid! Use Empty for none
     */
    public final void putCollection(DocumentCollection collectionToPut, String collectionUidToIgnore) {
        synchronized (uidOrder) {
            // A uid already cached is treated as a replacement: its old place in uidOrder is
            // dropped below, so the re-added uid counts as newest.
            if (collections.containsKey(collectionToPut.getUid())) {
                // For keys that CollectionHelper reports through isRelaOverviewColKey, any
                // non-empty title, subtitle or description on the cached copy wins over the
                // incoming one. These texts therefore survive a refresh that arrives without them.
                if (CollectionHelper.getInstance().isRelaOverviewColKey(collectionToPut.getUid())) {
                    CollectionInfo oldCol = collections.get(collectionToPut.getUid());
                    if (!TextUtils.isEmpty(oldCol.getTitle())) {
                        collectionToPut.setTitle(oldCol.getTitle());
                    }
                    if (!TextUtils.isEmpty(oldCol.getSubtitle())) {
                        collectionToPut.setSubtitle(oldCol.getSubtitle());
                    }
                    if (!TextUtils.isEmpty(oldCol.getDescription())) {
                        collectionToPut.setDescription(oldCol.getDescription());
                    }

                }

                uidOrder.remove(collectionToPut.getUid());
            }

            collections.put(collectionToPut.getUid(), collectionToPut);
            uidOrder.add(collectionToPut.getUid());

            // Eviction example: with A through J cached oldest first, putting K gives eleven
            // entries. With collectionUidToIgnore "A" the loop skips index 0 and B is removed;
            // otherwise A is. Each uid sits in uidOrder once, so at most one entry is skipped.
            if (collections.size() > 10) {
                int toRemove = 0;
                while (toRemove < uidOrder.size() && uidOrder.get(toRemove).equals(collectionUidToIgnore)) {
                    toRemove++;
                }
                collections.remove(uidOrder.remove(toRemove));
            }
        }
    }

    public final void mergeCollection(DocumentCollection collection, String collectionUidToIgnore) {
        // Merging keeps the cached object and its place in uidOrder; only a uid not cached yet
        // goes through putCollection and may trigger eviction.
        DocumentCollection mergedCollection = collections.get(collection.getUid());

        if (mergedCollection != null) {
            // The incoming list is locked while it is iterated, as a synchronized list requires;
            // addDocument on the target takes that list's own lock.
            synchronized (collection.documents) {
                for (DocumentInfo document : collection.documents) {
                    mergedCollection.addDocument(document);
                }
            }
            // Only the items total and sort order come from the incoming collection, so the cached
            // title and other fields stay.
            mergedCollection.copyFrom(collection);
        } else {
            putCollection(collection, collectionUidToIgnore);
        }
    }

    public final DocumentCollection getCollection(String collectionUid) {
        return collections.get(collectionUid);
    }

    public final List<CollectionInfo> getCollectionsStartingWith(String collectionUidPartial) {
        List<CollectionInfo> cols = new ArrayList<>();
        // Results follow uidOrder, oldest first, and are read under the same lock that
        // putCollection evicts under.
        synchronized (uidOrder) {
            for (String uid : uidOrder) {
                if (uid.startsWith(collectionUidPartial)) {
                    cols.add(collections.get(uid));
                }
            }
        }
        return cols;
    }

    public final List<DocumentInfo> getDocuments(String collectionUid) {
        DocumentCollection collection = collections.get(collectionUid);

        // Returns a copy taken under the list's lock, so callers can iterate it while others
        // change the collection. Null means the uid is not cached, unlike an empty list for a
        // cached collection with no documents.
        if (collection != null) {
            synchronized (collection.documents) {
                return new ArrayList<>(collection.documents);
            }
        }

        return null;
    }

    public final void removeCollectionsStartingWith(String collectionUidPartial) {
        synchronized (uidOrder) {
            // Removing through the iterator while holding the lock drops each prefix match from
            // both uidOrder and collections. For example, prefix "search" drops "search_a" but not
            // "browse_search".
            Iterator<String> it = uidOrder.iterator();
            while (it.hasNext()) {
                String otherUid = it.next();
                if (otherUid.startsWith(collectionUidPartial)) {
                    it.remove();
                    collections.remove(otherUid);
                }
            }
        }
    }

    public final void removeDocument(String collectionUid, String documentUid) {
        DocumentCollection collection = collections.get(collectionUid);
        if (collection != null) {
            collection.removeDocument(documentUid);
        }
    }

    public final void addDocument(String collectionUid, DocumentInfo document) {
        DocumentCollection collection = collections.get(collectionUid);
        if (collection != null) {
            collection.addDocument(document);
        }
    }

    public final DocumentInfo findDocument(String collectionUid, String documentUid) {
        DocumentCollection collection = collections.get(collectionUid);
        return collection != null ? collection.findDocument(documentUid) : null;
    }

    public final void putExtended(DocumentInfoExtended docInfoEx) {
        extendedDocs.put(docInfoEx.getUid(), docInfoEx);
    }

    public final void removeExtended(String docUid) {
        extendedDocs.remove(docUid);
    }

    public final DocumentInfoExtended getExtended(String docUid) {
        return extendedDocs.get(docUid);
    }

    public final DocumentInfoExtended findExtendedByEan(String ean, String n) {
        // Returns the first match in the map's iteration order, which ConcurrentHashMap does not
        // define, so with several matching documents the one returned can vary; null if none
        // match.
        for (DocumentInfoExtended doc : extendedDocs.values()) {
            if (doc.eanEquals(ean, n)) {
                return doc;
            }
        }
        return null;
    }

    public final void setSubscriptionNotification(String subscriptionId, boolean hasSub) {
        synchronized (extendedDocs) {
            for (DocumentInfoExtended doc : extendedDocs.values()) {
                // Only each document's first buy-option subscription is compared with
                // subscriptionId; any others on the same document are left as they are.
                BuyOptionSubscription sub = doc.getFirstBuyOptionsSubscription();
                if (sub != null && sub.getUid().equals(subscriptionId)) {
                    sub.setHasNotificationSubscription(hasSub);
                }
            }
        }
    }

    public final void updateNotificationForUser(String userId, boolean hasNotification) {
        // Updates author flags in place on both the cached collection documents and the extended
        // documents, so every cached copy of the author with userId carries the new state.
        synchronized (collections) {
            for (DocumentCollection collection : collections.values()) {
                synchronized (collection.documents) {
                    for (DocumentInfo document : collection.documents) {
                        setAuthorNotification(document, userId, hasNotification);
                    }
                }
            }
        }

        synchronized (extendedDocs) {
            for (DocumentInfoExtended document : extendedDocs.values()) {
                setAuthorNotification(document, userId, hasNotification);
            }
        }
    }

    private static void setAuthorNotification(DocumentInfo document, String userId, boolean hasNotification) {
        for (UserInfo author : document.getAuthors()) {
            // Null author entries are skipped; TextUtils.equals also matches when both ids are
            // null.
            if (author != null && TextUtils.equals(author.getId(), userId)) {
                author.setHasNotificationSubscription(hasNotification);
            }
        }
    }

}
