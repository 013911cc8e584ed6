/*
 * Declares two callbacks, each receiving an OpenDocumentRef.
 */
package unnamed;

import com.prirelix.tablisto.reader.document.OpenDocumentRef;

public interface SearchAllPdfFragmentListener {
    void onDocumentOpened(OpenDocumentRef openDocumentRef);

    void onOpenDocument(OpenDocumentRef openDocumentRef);
}
