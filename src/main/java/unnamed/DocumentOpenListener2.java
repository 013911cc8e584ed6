package unnamed;

import com.prirelix.tablisto.reader.document.OpenDocumentRef;

public interface DocumentOpenListener2 {
    void onDocumentOpened(OpenDocumentRef openDocumentRef);

    void onOpenDocument(OpenDocumentRef openDocumentRef);
}
