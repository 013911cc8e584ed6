package com.prirelix.tablisto.classes.model.collection;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

/**
 * Join row linking a parent collection to a child collection.
 */
public class CollectionInfoCollectionInfo {

	public static final String FIELD_PARENT_COLLECTION_INFO_ID = "parentCollectionInfo_id";
	public static final String FIELD_CHILD_COLLECTION_INFO_ID = "childCollectionInfo_id";
	public static final String FIELD_CREATION_DATE = "creationDate";

	// The child comes first: CollectionInfoDao.findChildCollections joins on the first foreign field.
	@DatabaseField(foreign = true, columnName = FIELD_CHILD_COLLECTION_INFO_ID)
	CollectionInfo childCollectionInfo;

	@DatabaseField(foreign = true, columnName = FIELD_PARENT_COLLECTION_INFO_ID)
	CollectionInfo parentCollectionInfo;

	@DatabaseField(id = true, useGetSet = true)
	String id;
	@DatabaseField(columnName = FIELD_CREATION_DATE, dataType = DataType.DATE_LONG)
	Date creationDate;

	CollectionInfoCollectionInfo() {
		// for ormlite
	}

	public CollectionInfoCollectionInfo(CollectionInfo parent, CollectionInfo child) {
		parentCollectionInfo = parent;
		childCollectionInfo = child;
		// Stored as epoch milliseconds because of DataType.DATE_LONG.
		creationDate = new Date(System.currentTimeMillis());
	}

	/**
	 * ORMLite reads the id through this getter because of useGetSet, so it is derived from the two
	 * UIDs and not from the field. For example, parent "A" and child "B" give "A|B", one row per
	 * pair. Both collections must be set, or this throws NullPointerException.
	 */
	public String getId() {
		return parentCollectionInfo.getUid() + "|" + childCollectionInfo.getUid();
	}

	// Although it is unused, ormlite needs the setId Method in order to work with 'useGetSet = true'
	@SuppressWarnings("unused")
	public void setId(String id) {
		this.id = id;
	}

}
