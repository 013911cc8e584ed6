/*
 * Join-table row that links one UserInfo to one DocumentInfo through two foreign columns, keyed by
 * a string that combines both ids.
 */
package com.prirelix.tablisto.classes.model.collection;

import com.j256.ormlite.field.DatabaseField;

public class UserInfoDocumentInfo {

    public final static String FIELD_USER_INFO_ID = "userInfo_id";
    public final static String FIELD_DOCUMENT_INFO_ID = "documentInfo_id";

    /**
     * With useGetSet, ORMLite reads the key through getId, so the stored key always comes from the
     * two links rather than from this field.
     */
    @DatabaseField(id = true, useGetSet = true)
    String id;

    @DatabaseField(columnName = FIELD_USER_INFO_ID, foreign = true)
    UserInfo userInfo;

    @DatabaseField(columnName = FIELD_DOCUMENT_INFO_ID, foreign = true)
    DocumentInfo documentInfo;

    @SuppressWarnings("unused")
    UserInfoDocumentInfo() {
    }

    public UserInfoDocumentInfo(UserInfo userInfo, DocumentInfo documentInfo) {
        this.userInfo = userInfo;
        this.documentInfo = documentInfo;
    }

    public String getId() {
        // Needs both links to be set. A user id of 7 and a document uid of abc give the key
        // "7|abc".
        return userInfo.getId() + "|" + documentInfo.getUid();
    }

    public void setId(String id) {
        this.id = id;
    }

}
