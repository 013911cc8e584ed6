package com.prirelix.tablisto.classes.model;

import com.j256.ormlite.field.DatabaseField;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One reading event (a page shown, a feature used) kept until it is uploaded to the behaviour
 * tracker.
 */
public class ReadingBehaviour {

    public static final String FIELD_USER_UID = "userUid";

    @DatabaseField(generatedId = true)
    private Integer id;

    @DatabaseField
    private String documentUID;

    @DatabaseField
    private double documentVersion;

    @DatabaseField(columnName = FIELD_USER_UID)
    private String userUid;

    @DatabaseField
    private String name;

    /**
     * Formatted as "yyyy-MM-dd HH:mm:ss".
     */
    @DatabaseField
    private String timeStamp;

    @DatabaseField
    private int contentPageNr;

    @DatabaseField
    private int durationSeconds;

    public void setDocumentUID(String documentUID) {
        this.documentUID = documentUID;
    }

    public void setDocumentVersion(double documentVersion) {
        this.documentVersion = documentVersion;
    }

    public void setUserUid(String userUid) {
        this.userUid = userUid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setContentPageNr(int contentPageNr) {
        this.contentPageNr = contentPageNr;
    }

    public void setDurationSeconds(int durationSeconds) {
        this.durationSeconds = durationSeconds;
    }

    /**
     * The row as sent to the server, keyed by field name. The generated id is not sent.
     */
    public JSONObject proxyForJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("documentUID", documentUID);
            json.put("documentVersion", documentVersion);
            json.put(FIELD_USER_UID, userUid);
            json.put("name", name);
            json.put("timeStamp", timeStamp);
            json.put("contentPageNr", contentPageNr);
            json.put("durationSeconds", durationSeconds);
        } catch (JSONException e) {
            // Only thrown for non-finite numbers, which a version read from the server is not.
        }
        return json;
    }
}
