package com.prirelix.tablisto.classes.model;

import com.j256.ormlite.field.DatabaseField;
import com.prirelix.tablisto.classes.model.user.User;

import java.sql.SQLException;

import org.acra.ACRA;

import unnamed.LicenseContainerDao;

/**
 * A folder of licenses on the user's shelves, for example the licenses of one series. Licenses
 * point at it through license.licenseContainer_id.
 */
public class LicenseContainer {

    public static final String FIELD_ID = "id";
    public static final String FIELD_SERIES_UID = "seriesUID";
    public static final String FIELD_USER = "user_id";

    @DatabaseField(generatedId = true, columnName = FIELD_ID)
    private int id;

    @DatabaseField
    private String title;

    @DatabaseField
    private int sortOrder;

    @DatabaseField(columnName = FIELD_SERIES_UID)
    private String seriesUID;

    @DatabaseField(columnName = FIELD_USER, foreign = true)
    private User user;

    public LicenseContainer() {
    }

    public LicenseContainer(User user) {
        this.user = user;
    }

    /**
     * Stays 0 until ORMLite inserts the row and assigns the generated id.
     */
    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setSeriesUID(String seriesUID) {
        this.seriesUID = seriesUID;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void commit(LicenseContainerDao dao) {
        try {
            dao.createOrUpdate(this);
        } catch (SQLException e) {
            ACRA.getErrorReporter().handleSilentException(e);
        }
    }
}
