/*
 * Links one CollectionInfo to one DocumentInfo as an ORMLite join row with a sort position. The
 * row id is derived rather than stored: getId joins the collection uid, "|" and the document uid,
 * e.g. "C1|D9", and the two foreign columns are also declared a unique combination.
 */
package com.prirelix.tablisto.classes.model.collection;

import com.j256.ormlite.field.DatabaseField;

public class CollectionInfoDocumentInfo {

	public static final String FIELD_COLLECTION_INFO_ID = "collectionInfo_id";
	public static final String FIELD_DOCUMENT_INFO_ID = "documentInfo_id";
	public static final String FIELD_SORT_ORDER = "sortOrder";

	@DatabaseField(foreign=true, columnName = FIELD_COLLECTION_INFO_ID, uniqueCombo=true)
	CollectionInfo collectionInfo;
	@DatabaseField(foreign=true, columnName = FIELD_DOCUMENT_INFO_ID, uniqueCombo=true)
	DocumentInfo documentInfo;
	/**
	 * useGetSet makes ORMLite read the id through getId, so both foreign objects must be set first
	 * or getId throws NullPointerException.
	 */
	@DatabaseField(useGetSet=true, id=true)
	String id;

	@DatabaseField(columnName=FIELD_SORT_ORDER)
	int sortOrder;

	CollectionInfoDocumentInfo() {
		// for ormlite
	}

	public CollectionInfoDocumentInfo(CollectionInfo collection,
			DocumentInfo document, int sort) {
		collectionInfo = collection;
		documentInfo = document;
		sortOrder = sort;
		
	}
	
	public String getId() {
		return collectionInfo.getUid() + "|" + documentInfo.getUid();
	}
	
	// Although it is unused, ormlite needs the setId Method in order to work with 'useGetSet = true'
	@SuppressWarnings("unused")
	public void setId(String id) {
		// The stored value is never read back, because getId always rebuilds the id from the two
		// uids.
		this.id = id;
	}
	
}
