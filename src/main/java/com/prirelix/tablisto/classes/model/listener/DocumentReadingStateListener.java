package com.prirelix.tablisto.classes.model.listener;

/**
 * Notify listeners when the state of some document has changed
 */
public interface DocumentReadingStateListener {
	/**
	 * Called after a document's reading state was changed outside the listener.
	 */
	public void onDocumentReadingStateChangedExternally();
}
