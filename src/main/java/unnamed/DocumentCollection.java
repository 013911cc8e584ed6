/*
 * Extends CollectionInfo with a thread-safe list of the collection's documents and a sort order.
 * Lookups and edits lock the list while iterating, as a synchronized list requires, and
 * CollectionCache locks the same list when it copies or walks it.
 */
package unnamed;

import com.prirelix.tablisto.classes.model.collection.CollectionInfo;
import com.prirelix.tablisto.classes.model.collection.DocumentInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class DocumentCollection extends CollectionInfo {
    public final List<DocumentInfo> documents = Collections.synchronizedList(new ArrayList<DocumentInfo>());
    public int sortOrder;

    public final DocumentInfo findDocument(String documentUid) {
        synchronized (documents) {
            Iterator<DocumentInfo> it = documents.iterator();
            while (it.hasNext()) {
                DocumentInfo document = it.next();
                // A linear scan returns the first document whose uid matches, or null after the
                // loop.
                if (document.getUid().equals(documentUid)) {
                    return document;
                }
            }
        }
        return null;
    }

    public final void removeDocument(String documentUid) {
        synchronized (documents) {
            Iterator<DocumentInfo> it = documents.iterator();
            while (it.hasNext()) {
                DocumentInfo document = it.next();
                if (document.getUid().equals(documentUid)) {
                    it.remove();
                    // Only the first document with the uid is removed.
                    break;
                }
            }
        }
    }

    public final void addDocument(DocumentInfo toAdd) {
        synchronized (documents) {
            // An equal document, by DocumentInfo.equals, is taken out and the new one appended, so
            // re-adding moves it to the end and keeps a single copy.
            int i = documents.indexOf(toAdd);
            if (i >= 0) {
                documents.remove(i);
            }
            documents.add(toAdd);
        }
    }

    public final void copyFrom(DocumentCollection otherCollection) {
        // Only the items total and sort order are copied; documents and other info stay as they
        // were.
        setItemsTotal(otherCollection.getItemsTotal());
        sortOrder = otherCollection.sortOrder;
    }

}
