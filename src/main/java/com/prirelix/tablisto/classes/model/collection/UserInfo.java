package com.prirelix.tablisto.classes.model.collection;

import com.j256.ormlite.field.DatabaseField;

/**
 * An author or publisher of a catalogue document, stored by ORMLite with its server id as primary
 * key. Documents point at it through documentinfo.publisher and the userinfodocumentinfo link rows.
 */
public class UserInfo {

	public static final String FIELD_ID = "id";
	public static final String FIELD_NAME = "name";
	public static final String FIELD_NOTIFY = "notify";

	@DatabaseField(id = true, columnName = FIELD_ID)
	private String id;
	@DatabaseField(columnName = FIELD_NAME)
	private String name;
	/**
	 * Whether the user subscribed to notifications about this author.
	 */
	@DatabaseField(columnName = FIELD_NOTIFY)
	private boolean notify;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean getHasNotificationSubscription() {
		return notify;
	}

	public void setHasNotificationSubscription(boolean notify) {
		this.notify = notify;
	}
}
