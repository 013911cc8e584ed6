/*
 * Holds one license row persisted through ORMLite, linking a user, a document and a license
 * container, and tracks that license's download lifecycle as an ordered integer state. Callers
 * fill the fields through setters and persist them with commit, which upserts the row by its UID.
 * State queries such as isAvailable, isDownloading and isNewAndUndownloaded compare the state
 * against numeric ranges, so the ordering of the state constants matters. isExpired combines the
 * validity window with an MD5 check over getCrcKeyString, so any field feeding that string must
 * match what produced the stored crcCheck.
 */
package com.prirelix.tablisto.classes.model;

import unnamed.DimensionUtils;
import android.text.TextUtils;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.prirelix.tablisto.classes.model.user.User;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.sql.SQLException;
import java.util.Date;

import org.acra.ACRA;

import unnamed.DateUtils2;
import unnamed.LicenseDao;
import unnamed.TypeIconProvider;

public class License implements TypeIconProvider {
    /**
     * Retained only in source and declaring no values, so it marks int parameters for readers
     * without restricting what callers pass.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface State {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface VisibleState {
    }

    public static final String JSON_SHOP_ID = "shopID";

    /**
     * Values that contractType may hold. Any non-empty string makes hasAYCRContract true.
     */
    public static final String CONTRACT_TYPE_BOOKS = "books";
    public static final String CONTRACT_TYPE_MAGAZINES = "magazines";
    public static final String CONTRACT_TYPE_BOOKS_AND_MAGAZINES = "books+magazines";

    public static final String UPDATE_LICENSE_TABLE_LIBRARY = "library";
    public static final String UPDATE_LICENSE_TABLE_READING = "reading";
    public static final String UPDATE_LICENSE_TABLE_REMOVE = "remove";

    /**
     * Keys for reading license data from JSON. They are kept apart from the FIELD_ column names,
     * which differ even where they describe the same data.
     */
    public static final String JSON_UID = "IDkey";
    public static final String JSON_UPDATE_NOTICE = "updateNotice";
    public static final String JSON_DOC_VERSION = "doc_version";
    public static final String JSON_CONTRACT_TYPE = "contractType";
    public static final String JSON_LICENSE_TYPE = "licenseType";
    public static final String JSON_LICENSE_START = "licenseStart";
    public static final String JSON_LICENSE_END = "licenseEnd";
    public static final String JSON_LICENSE_FORCE_UPDATE = "forceUpdate";
    public static final String JSON_CREATION_DATE = "creationdatetime";
    public static final String JSON_HIDE_FROM_COFFEE_TABLE = "hideFromCoffeeTable";

    /**
     * Database column names used in the DatabaseField annotations below; queries built against
     * these strings must match them exactly.
     */
    public static final String FIELD_UID = "UID";
    public static final String FIELD_SHOP_ID = "shopID";
    public static final String FIELD_END_DATE = "endDate";
    public static final String FIELD_START_DATE = "startDate";
    public static final String FIELD_CREATION_DATE = "creationDate";
    public static final String FIELD_LAST_UPDATE_DATE = "lastUpdateDate";
    public static final String FIELD_LICENSE_TYPE_ID = "licenseTypeID";
    public static final String FIELD_CRC_CHECK = "crcCheck";
    public static final String FIELD_DOCUMENT_VERSION = "documentVersion";
    public static final String FIELD_CONTAINED_IN_MY_DESKTOP = "containtedInMyDesktop";
    public static final String FIELD_USER = "user_id";
    public static final String FIELD_DOCUMENT = "document_id";
    public static final String FIELD_CONTAINER = "licenseContainer_id";
    public static final String FIELD_VISIBLE_STATE = "visibleState";
    public static final String FIELD_UPDATE_NOTICE = "update_notice";
    public static final String FIELD_CONTRACT_TYPE = "contractType";
    public static final String FIELD_SORT_ORDER_ON_COFFEE_TABLE = "sortOrderOnCoffeeTable";

    public static final String FIELD_RECEIVED_DATE = "receivedDate";
    public static final String FIELD_STATE = "state";
    public static final String FIELD_DOWNLOAD_DATE = "downloadDate";


    /**
     * The numeric order is a contract. isDownloading and isNewAndUndownloaded test ranges, so a
     * new state must be numbered inside the range it belongs to.
     */
    public static final int STATE_UNKNOWN = 0;
    public static final int STATE_NOT_DOWNLOADED = 10;
    public static final int STATE_NOT_DOWNLOADED_BUT_SEEN_BY_USER = 20;
    public static final int STATE_SELECTED_FOR_DOWNLOAD = 25;
    public static final int STATE_DOWNLOAD_QUEUED = 30;
    public static final int STATE_DOWNLOAD_REQUESTED = 33;
    public static final int STATE_DOWNLOAD_STARTED = 35;
    public static final int STATE_DOWNLOAD_EXTRACTING = 37;
    public static final int STATE_DOWNLOAD_FAILED = 39;
    public static final int STATE_AVAILABLE = 40;
    public static final int STATE_AVAILABLE_AND_READ_ONCE = 45;
    public static final int STATE_ARCHIVED = 50;
    public static final int STATE_DELETED = 500;

    //VISIBLE STATE
    public static final int VISIBLE_STATE_DEFAULT = 0;
    public static final int VISIBLE_STATE_LIBRARY_ONLY = 1;
    /**
     * Primary key of the row, so createOrUpdate in commit decides between insert and update by
     * this value.
     */
    @DatabaseField(columnName = FIELD_UID, id = true)
    private String UID;
    @DatabaseField(columnName = FIELD_SHOP_ID)
    private int shopID;
    /**
     * Stored as text with a time zone in the pattern, unlike creationDate and the other dates,
     * which use ORMLite's default date type.
     */
    @DatabaseField(columnName = FIELD_END_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss Z")
    private Date endDate;
    @DatabaseField(columnName = FIELD_START_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss Z")
    private Date startDate;
    @DatabaseField(columnName = FIELD_CREATION_DATE)
    private Date creationDate;
    @DatabaseField(columnName = FIELD_LAST_UPDATE_DATE)
    private Date lastUpdateDate;
    @DatabaseField(columnName = FIELD_LICENSE_TYPE_ID)
    private int licenseTypeID;
    /**
     * Expected MD5 hex of getCrcKeyString. isExpired treats a null or mismatching value as
     * expired.
     */
    @DatabaseField(columnName = FIELD_CRC_CHECK)
    private String crcCheck;
    @DatabaseField(columnName = FIELD_DOCUMENT_VERSION)
    private double documentVersion;
    @DatabaseField(columnName = FIELD_CONTAINED_IN_MY_DESKTOP)
    private boolean containtedInMyDesktop;
    @DatabaseField(columnName = FIELD_VISIBLE_STATE)
    private int visibleState;
    @DatabaseField(columnName = FIELD_UPDATE_NOTICE)
    private String updateNotice;
    @DatabaseField(columnName = FIELD_CONTRACT_TYPE)
    private String contractType;
    @DatabaseField(columnName = FIELD_SORT_ORDER_ON_COFFEE_TABLE)
    private int sortOrderOnCoffeeTable;
    @DatabaseField(columnName = FIELD_RECEIVED_DATE)
    private Date receivedDate;
    /**
     * Defaults to STATE_UNKNOWN, so a freshly built license reports isNewAndUndownloaded as true.
     */
    @DatabaseField(columnName = FIELD_STATE)
    private int state = STATE_UNKNOWN;
    @DatabaseField(columnName = FIELD_DOWNLOAD_DATE)
    private Date downloadDate;
    /**
     * Foreign fields store only the related row's id column. Without a refresh, ORMLite fills only
     * that id on the loaded object.
     */
    @DatabaseField(columnName = FIELD_USER, foreign = true)
    private User user;
    @DatabaseField(columnName = FIELD_DOCUMENT, foreign = true)
    private Document document;
    @DatabaseField(columnName = FIELD_CONTAINER, foreign = true)
    private LicenseContainer licenseContainer;

    /**
     * Has no DatabaseField annotation, so it lives only in memory and is lost when the license is
     * reloaded from the database.
     */
    private String activeExerciseLicenseUID;

    public License() {
    }

    public String getUid() {
        return UID;
    }

    /**
     * Writes this object through the given DAO. The DAO is passed in by the caller, not held by
     * the license.
     */
    public void commit(LicenseDao dao) {

        try {
            dao.createOrUpdate(this);
        } catch (SQLException e) {
            // The SQLException is reported silently and swallowed, so a caller cannot tell whether
            // the write succeeded.
            ACRA.getErrorReporter().handleSilentException(e);
        }

    }

    public void setUid(String uid) {
        this.UID = uid;
    }

    public int getShopID() {
        return shopID;
    }

    public void setShopID(int shopID) {
        this.shopID = shopID;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(Date lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    public int getLicenseTypeID() {
        return licenseTypeID;
    }

    public void setLicenseTypeID(int licenseTypeID) {
        this.licenseTypeID = licenseTypeID;
    }

    public String getCrcCheck() {
        return crcCheck;
    }

    public void setCrcCheck(String crcCheck) {
        this.crcCheck = crcCheck;
    }

    public double getDocumentVersion() {
        return documentVersion;
    }

    /**
     * True only for a non-null, non-empty contractType. isExpired instead compares contractType
     * with null, so an empty string is treated differently there.
     */
    public boolean hasAYCRContract() {
        return !TextUtils.isEmpty(contractType);
    }

    public void setDocumentVersion(double documentVersion) {
        this.documentVersion = documentVersion;
    }

    public boolean isContaintedInMyDesktop() {
        return containtedInMyDesktop;
    }

    public void setContaintedInMyDesktop(boolean containtedInMyDesktop) {
        this.containtedInMyDesktop = containtedInMyDesktop;
    }

    public boolean isAvailable() {
        // Counts both first availability and the read-once state as available; archived (50) and
        // deleted (500) are excluded.
        return state == STATE_AVAILABLE || state == STATE_AVAILABLE_AND_READ_ONCE;
    }

    public boolean isDownloading() {
        // Covers states 25 up to but not including 39: selected, queued, requested, started and
        // extracting. A failed download (39) is not counted as downloading.
        return state < STATE_DOWNLOAD_FAILED && state >= STATE_SELECTED_FOR_DOWNLOAD;
    }

    public boolean isNewAndUndownloaded() {
        // Matches unknown (0), not downloaded (10) and seen but not downloaded (20).
        return state <= STATE_NOT_DOWNLOADED_BUT_SEEN_BY_USER;
    }

    public Date getReceivedDate() {
        return receivedDate;
    }

    public void setReceivedDate(Date receivedDate) {
        this.receivedDate = receivedDate;
    }

    public int getState() {
        return state;
    }

    /**
     * Does nothing; use {@link #setStateOnObject(int)} instead.
     */
    @Deprecated
    public void setState(@State int state) {
    }

    /**
     * Only changes the in-memory field. commit must be called for the change to reach the
     * database.
     */
    public void setStateOnObject(@State int state)
    {
        this.state = state;
    }

    public Date getDownloadDate() {
        return downloadDate;
    }

    public void setDownloadDate(Date downloadDate) {
        this.downloadDate = downloadDate;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public String toString() {
        String documentUniqueIdentifier = "";
        // A license without a document prints an empty identifier instead of failing.
        if (document != null) {

            documentUniqueIdentifier = document.getUniqueIdentifier();
        }
        return "License [UID=" + UID + ", shopID=" + shopID + ", endDate=" + endDate + ", startDate=" + startDate
                + ", creationDate=" + creationDate + ", lastUpdateDate=" + lastUpdateDate + ", licenseTypeID="
                + licenseTypeID + ", crcCheck=" + crcCheck + ", documentVersion=" + documentVersion
                + ", containtedInMyDesktop=" + containtedInMyDesktop + ", receivedDate=" + receivedDate + ", state="
                + state + ", downloadDate=" + downloadDate + ", attached Document: " + documentUniqueIdentifier + "]";
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document inDocument) {
        document = inDocument;
    }

    /**
     * Checks whether the license lies outside its validity period or fails its crc check.
     * An error while computing the crc is reported and the license counts as not expired.
     */
    public boolean isExpired() {


        // Dereferences document without a null check, so a document must be attached before
        // calling. Local-only documents never expire.
        if (document.isLocalOnlyDocument()) {
            return false;
        }

        Date currentDate = new Date();
        // Starts as expired. Only a matching crc clears it, or the exception path below.
        boolean isExpired = true;

        // The date window is checked only when contractType is null. A license with a contract
        // type, even an empty one, goes straight to the crc check regardless of its dates.
        if (currentDate.before(startDate) && getContractType() == null) {

            Object[] log_args = {UID,
                    currentDate.toString(),
                    startDate.toString()};
        } else if (currentDate.after(endDate) && getContractType() == null) {
            Object[] log_args = {UID,
                    currentDate.toString(),
                    endDate.toString()};
        } else {
            try {
                String crcKeyString = getCrcKeyString();
                // A null crcCheck fails this test and leaves the license expired. The comparison
                // is case-sensitive, so the stored value must use the same hex case that md5Hex
                // returns.
                if (crcCheck != null && DimensionUtils.md5Hex(crcKeyString).equals(crcCheck)) {
                    isExpired = false;
                }
                else
                {
                    StringBuilder formatStringCRC = new StringBuilder().append("CRCcheck error for license! ").append(DimensionUtils.md5Hex(crcKeyString)).append(" License will be set to expire. (").append(crcKeyString).append(") License ").append(this);

                }
            } catch (Exception e) {
                ACRA.getErrorReporter().handleSilentException(e);
                isExpired = false;
            }
        }
        return isExpired;
    }

    public String getCrcKeyString() throws Exception {
        // The concatenation order and the date formatting both feed the hash. Changing either
        // makes every stored crcCheck mismatch, so every license would then report as expired.
        String crcKeyString = "test";

        // With a null contractType, the key is the prefix followed by the formatted start date,
        // the formatted end date and the UID, with no contract text in between.
        crcKeyString = crcKeyString + (contractType == null ? "" : contractType) + DateUtils2.formatDate(startDate)
                + DateUtils2.formatDate(endDate) + UID;
        return crcKeyString;
    }

    public boolean hasUpdateAvailable() {
        // Compares this license's version with the attached document's version; an equal or lower
        // version, or no document, means no update.
        return document != null && getDocumentVersion() > document.getVersion();
    }

    public LicenseContainer getContainer() {
        return licenseContainer;
    }

    public void setContainer(LicenseContainer inContainer) {
        licenseContainer = inContainer;
    }

    public String getActiveExerciseLicenseUID() {
        return activeExerciseLicenseUID;
    }

    public void setActiveExerciseLicenseUID(String activeExerciseLicenseUID) {
        this.activeExerciseLicenseUID = activeExerciseLicenseUID;
    }

    public int getVisibleState() {
        return visibleState;
    }

    /**
     * The value is expected to be VISIBLE_STATE_DEFAULT or VISIBLE_STATE_LIBRARY_ONLY, but the
     * annotation does not enforce this.
     */
    public void setVisibleState(@VisibleState int visibleState) {
        this.visibleState = visibleState;
    }

    public String getUpdateNotice() {
        return updateNotice;
    }

    public void setUpdateNotice(String updateNotice) {
        this.updateNotice = updateNotice;
    }

    public int getSortOrderOnCoffeeTable() {
        return sortOrderOnCoffeeTable;
    }

    public void setSortOrderOnCoffeeTable(int sortOrderOnCoffeeTable) {
        this.sortOrderOnCoffeeTable = sortOrderOnCoffeeTable;
    }

    @Override
    public int getTypeIcol() {
        return 2;
    }

    public String getContractType() {
        return contractType;
    }

    /**
     * Changing this after crcCheck was set alters getCrcKeyString. It also changes whether
     * isExpired checks dates, so the stored crc no longer matches.
     */
    public void setContractType(String contractType) {
        this.contractType = contractType;
    }
}
