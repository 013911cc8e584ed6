/*
 * Callback interface that hands an OpenDocumentRef to the implementer through its single method.
 */
package unnamed;

import com.prirelix.tablisto.reader.document.OpenDocumentRef;

public interface DocumentOpenListener
{
	void onDocumentOpened(OpenDocumentRef openDocument);
}
