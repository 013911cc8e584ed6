/*
 * A user account that ORMLite maps to the "user" table, keyed by UID, and that Android can pass
 * between components as a Parcelable. Every column marked @DatabaseField is stored, and the
 * UserContract rows that point back to the user load with it. storeType decides whether commit and
 * updateIdByAccountTypeAndUserName reach the DAO or do nothing. The password is held only as
 * AesCipher output and is decrypted on each read. lastSyncMs is paired with an md5 check value,
 * and the Parcel constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.prirelix.tablisto.classes.model.user;

import unnamed.DimensionUtils;
import unnamed.AccountManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.prirelix.tablisto.classes.database.DatabaseManager;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.acra.ACRA;

import unnamed.AesCipher;

@DatabaseTable(tableName = "user")
public class User implements Parcelable {

    /**
     * Key names for JSON payloads. Some share the same text, such as "id" for JSON_ID and
     * JSON_FAMILY_ACCOUNT_ID, and "u" for JSON_USERNAME and JSON_FAMILY_ACCOUNT_USERNAME.
     */
    public static final String JSON_ID = "id";
    public static final String JSON_USERNAME = "u";
    public static final String JSON_AGREEMENT = "agreement";
    public static final String JSON_GENDER = "gender";
    public static final String JSON_BIRTHDAY = "birthday";
    public static final String BIRTHDAY_FORMAT = "yyyy-MM-dd";
    public static final String JSON_CONTRACT = "con";
    public static final String JSON_FAMILY_ACCOUNT = "familyaccount";
    public static final String JSON_INTEREST_CATEGORIES = "interestCategories";
    public static final String JSON_FAMILY_ACCOUNT_ID = "id";
    public static final String JSON_FAMILY_ACCOUNT_USERNAME = "u";
    public static final String JSON_FAMILY_ACCOUNT_TYPE = "rt";
    public static final String JSON_FAMILY_ACCOUNT_MEMBERS = "members";
    public static final String JSON_AYCR_PRIMARY = "aycrPrimary";
    public static final String JSON_NOTIFY_UNVIEWED = "notifyUnviewed";
    public static final String JSON_NOTIFY_TOTAL = "notifyTotal";

    public static final String FIELD_UID = "UID";

    public static final String JSON_LOGIN_HASH = "lh";
    public static final String JSON_IS_YM_USER = "sw_ym";
    public static final String JSON_REQUEST_USER_INFO = "sw_userinfo";


    /** See {@link #storeType} */
    public static final int STORE_TYPE_IN_MEMORY = 1;
    /**
     * With STORE_TYPE_PERSISTENT, commit and updateIdByAccountTypeAndUserName use the user DAO.
     * With STORE_TYPE_IN_MEMORY, both do nothing and isEmptyUser returns true.
     */
    public static final int STORE_TYPE_PERSISTENT = 2;


    /**
     * Rebuilds a User through the private Parcel constructor, which mirrors writeToParcel field by
     * field.
     */
    public static final Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /** Column names */
	public static final String FIELD_USER_NAME = "userName";
    public static final String FIELD_FIRST_SYNC = "firstSync";
    public static final String FIELD_CRC_CHECK = "crcCheck";
    public static final String FIELD_LAST_SYNC_MS = "lastSyncMs";
    public static final String FIELD_ACCOUNT_TYPE = "accountType";
    public static final String FIELD_GENDER = "gender";
    public static final String FIELD_BIRTHDAY = "birthday";
    public static final String FIELD_INTEREST_CATEGORIES = "interestCategories";
    public static final String FIELD_FAMILY_ACCOUNT_ID = "familyAccountId";
    public static final String FIELD_USE_FINGERPRINT = "useFingerprint";
    public static final String FIELD_AYCR_PRIMARY = "aycrPrimary";
    public static final String FIELD_LAST_NOTIFIED_EXPIRED_CONTRACT_END_DATE = "lastNotifiedExpiredContractEndDate";
    public static final String FIELD_NOTIFY_UNVIEWED = "notifyUnviewed";
    public static final String FIELD_NOTIFY_TOTAL = "notifyTotal";


    /**
     * Values of the type column, tested by isGuestUser and isRegistedNormalUser.
     */
    public static final int TYPE_GUEST = 1;
    public static final int TYPE_NORMAL = 2;

    public static final String GENDER_MALE = "m";
    public static final String GENDER_FEMALE = "v";

	/**
	 * Primary key. equals, hashCode and the server authentication tag all key on it, so changing
	 * it breaks the link to an existing tag or row.
	 */
	@DatabaseField(columnName = FIELD_UID, id = true)
	private String UID;

	@DatabaseField
	private String userName;

	/**
	 * Holds the AesCipher ciphertext, never the plain text, so read and write it only through
	 * getPassword and setPassword.
	 */
	@DatabaseField(dataType = DataType.BYTE_ARRAY)
	private byte[] password;

	@DatabaseField
	private int type;

	@DatabaseField
	private String readerFontNamePreference;

	@DatabaseField
	private int readerFontSizePreference;

	@DatabaseField
	private int readerNightmodePreference;

	@DatabaseField
	private int messagingTypePreferenceHTTP;

	@DatabaseField
	private String role;

    @DatabaseField
    private String readerBackgroundPreference;

    @DatabaseField
    private boolean isDefaultUser;

    /**
     * Eager, so the contracts load with the user. The field is final, and every constructor shown
     * sets it to a list, so it is never null here.
     */
    @ForeignCollectionField(eager = true)
    private final Collection<UserContract> userContracts;

    /**
     * A newly created user starts with firstSync true until something clears it.
     */
    @DatabaseField(columnName = FIELD_FIRST_SYNC)
    private boolean firstSync = true;

    @DatabaseField(columnName = FIELD_LAST_SYNC_MS)
    private long lastSyncMs;

    @DatabaseField(columnName = FIELD_AYCR_PRIMARY)
    private boolean aycrPrimary;

    /**
     * Stored as text in this pattern, so the column keeps no part of the time below one second.
     */
    @DatabaseField(columnName = FIELD_LAST_NOTIFIED_EXPIRED_CONTRACT_END_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss Z")
    private Date lastNotifiedExpiredContractEndDate;

    @DatabaseField
    private String loginHash;

    /**
     * md5 hex of "YM" followed by lastSyncMs. setLastSyncMs writes both together and checkCrc
     * compares them.
     */
    @DatabaseField(columnName = FIELD_CRC_CHECK)
    private String crcCheck;

    /**
     * Starts as ACCOUNT_TYPE_TABLISTO unless a setter, the database or a parcel supplies another
     * value.
     */
    @DatabaseField
    private String accountType = ACCOUNT_TYPE_TABLISTO;

    private boolean isPrirelixUser;

    private boolean hasBrunaConnection;

    /** Set to Persistent by default */
    private int storeType = STORE_TYPE_PERSISTENT;

    /** null if there is no family account */
    @DatabaseField(columnName = FIELD_FAMILY_ACCOUNT_ID)
    private String familyAccountId;

    @DatabaseField
    private boolean useFingerprint;

    @DatabaseField
    private String gender;

    @DatabaseField(columnName = FIELD_BIRTHDAY, dataType = DataType.DATE_STRING, format = BIRTHDAY_FORMAT)
    private Date birthday;

    @DatabaseField(columnName = FIELD_INTEREST_CATEGORIES)
    private String interestCategories;

    /**
     * Not a column. It is kept only in memory and in the parcel, and defaults to full brightness,
     * 1.0.
     */
    private float readerBrightnessSetting = 1.0f;

    private boolean termsAccepted;

    @DatabaseField
    private boolean shouldRequestUserInfo;

    @DatabaseField(columnName = FIELD_NOTIFY_UNVIEWED)
    private int notifyUnviewed;

    @DatabaseField(columnName = FIELD_NOTIFY_TOTAL)
    private int notifyTotal;


    /**
     * The no-arg constructor that ORMLite uses. It leaves storeType at STORE_TYPE_PERSISTENT.
     */
    public User() {
        userContracts = new ArrayList<>();
    }

    /**
     * Pass STORE_TYPE_IN_MEMORY to get a user whose commit never touches the database.
     */
    public User(int storeType) {
        this.storeType = storeType;
        userContracts = new ArrayList<>();
    }

    /**
     * Reads in the same order writeToParcel writes. A byte other than 0 means true, and a long of
     * -1 means a null date.
     */
    private User(Parcel in) {
        userContracts = new ArrayList<>();
        in.readList((List) userContracts, UserContract.class.getClassLoader());
        UID = in.readString();
        userName = in.readString();
        password = in.createByteArray();
        type = in.readInt();
        readerFontNamePreference = in.readString();
        readerFontSizePreference = in.readInt();
        readerNightmodePreference = in.readInt();
        messagingTypePreferenceHTTP = in.readInt();
        role = in.readString();
        firstSync = in.readByte() != 0;
        readerBackgroundPreference = in.readString();
        isDefaultUser = in.readByte() != 0;
        loginHash = in.readString();
        lastSyncMs = in.readLong();
        crcCheck = in.readString();
        accountType = in.readString();
        isPrirelixUser = in.readByte() != 0;
        storeType = in.readInt();
        readerBrightnessSetting = in.readFloat();
        long dateValue = in.readLong();
        lastNotifiedExpiredContractEndDate = dateValue == -1 ? null : new Date(dateValue);
        familyAccountId = in.readString();
        useFingerprint = in.readByte() != 0;
        gender = in.readString();
        dateValue = in.readLong();
        birthday = dateValue != -1 ? new Date(dateValue) : null;
        interestCategories = in.readString();
        shouldRequestUserInfo = in.readByte() != 0;
        notifyUnviewed = in.readInt();
        notifyTotal = in.readInt();
    }

    /**
     * Will not commit the user when it was loaded in-memory.
     *
     * @return the status, or null when the user is not persistent
     * @throws SQLException
     */
    public Dao.CreateOrUpdateStatus commit() throws SQLException {
        // createOrUpdate inserts or updates by UID. An in-memory user returns null without calling
        // the DAO, so callers must handle a null status.
        return getStoreType() == STORE_TYPE_PERSISTENT ?
                (DatabaseManager.getHelper().getUserDao().createOrUpdate(this)) : null;
    }

    /**
     * Gives the stored user with the given account type and user name this user's ID.
     * @param accountType
     * @param userName
     */
    public void updateIdByAccountTypeAndUserName(String accountType, String userName) throws SQLException {

        // Looks up the stored row by account type and user name, then gives that row this object's
        // UID. The lookup result is passed to updateId as is.
        if (getStoreType() == STORE_TYPE_PERSISTENT) {
            final User existingUser = DatabaseManager.getHelper().getUserDao().findByAccount(accountType, userName);
            DatabaseManager.getHelper().getUserDao().updateId(existingUser, UID);
        }
    }

    public boolean isGuestUser() {
        return type == TYPE_GUEST;
    }

    /**
     * Any contract counts, whether it is active or not. The null check never fails for a User
     * built by these constructors.
     */
    public boolean hasAYCRContract() {
        return userContracts != null && userContracts.size() > 0;
    }

    /**
     * Both conditions must hold, so a normal user kept only in memory returns false.
     */
    public boolean isRegistedNormalUser() {
        return type == TYPE_NORMAL && storeType == STORE_TYPE_PERSISTENT;
    }

    public String getUid() {
        return UID;
    }

    public void setUid(String UID) {
        this.UID = UID;
    }

    public void addUserContract(UserContract userContract) {
        userContracts.add(userContract);
    }

    public void removeUserContract(UserContract userContract) {
        userContracts.remove(userContract);
    }

    public Collection<UserContract> getUserContracts() {
        return userContracts;
    }

    public UserContract getUserContractForType(String contractType) {

        // A null type returns null without searching.
        if (contractType != null) {

            // Returns the first contract in collection order whose type matches. Later duplicates
            // of the same type are never returned.
            for (UserContract contract : userContracts) {
                if (contract.getType().equals(contractType)) {
                    return contract;
                }
            }
        }

        return null;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {

        String result = "";

        try {
            // Null or empty ciphertext gives "" without calling AesCipher. If decryption throws,
            // the error goes to ACRA without crashing and the method also returns "".
            result = (password != null && password.length > 0) ? AesCipher.decrypt(password) : "";
        } catch (Exception e) {
            ACRA.getErrorReporter().handleSilentException(e);
        }

        return result;
    }

    public void setPassword(String password) {

        try {
            // If encryption throws, the error is reported to ACRA and the previous ciphertext
            // stays in place.
            this.password = AesCipher.encrypt(password);
        } catch (Exception e) {
            ACRA.getErrorReporter().handleSilentException(e);
        }

    }


    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public boolean isTeacher() {
        // Roles are compared as the codes ROLE_TEACHER "2" and ROLE_STUDENT "1". A null role is
        // neither teacher nor student.
        return role != null && role.equals(ROLE_TEACHER);
    }

    public boolean isStudent() {
        return role != null && role.equals(ROLE_STUDENT);
    }

    public boolean isDefaultUser() {
        return isDefaultUser;
    }

    public void setDefaultUser(boolean isDefaultUser) {
        this.isDefaultUser = isDefaultUser;
    }

    public String getFamilyAccountId() {
        return familyAccountId;
    }

    public void setFamilyAccountId(String familyAccountId) {
        this.familyAccountId = familyAccountId;
    }

    /**
     * Only null means there is no family account, so an empty string still counts as one.
     */
    public boolean hasFamilyAccount() {
        return familyAccountId != null;
    }

    public boolean useFingerprint() {
        return useFingerprint;
    }

    public void setUseFingerprint(boolean useFingerprint) {
        this.useFingerprint = useFingerprint;
    }

    /** See {@link #storeType} */
    public int getStoreType() {
        return storeType;
    }

    /** See {@link #storeType} */
    public void setStoreType(int storeType) {
        this.storeType = storeType;
    }

    /**
     * Whether this user is kept in memory only.
     *
     * @return true if {@link User#storeType} is {@link #STORE_TYPE_IN_MEMORY}
     */
    public boolean isEmptyUser() {
        // True exactly when storeType is STORE_TYPE_IN_MEMORY, the same test that makes commit
        // skip the database.
        return storeType == STORE_TYPE_IN_MEMORY;
    }

    /**
     * Tags whether this user is authenticated at the server.
     *
     * @param userSession store holding the tags per user ID
     */
    public void setIsAuthenticatedAtServer(final AccountManager userSession, final boolean tagIt) {
        // The tag lives in userSession under UID, not in this object, so it survives neither a
        // change of UID nor a parcel copy.
        userSession.setTagged(UID, tagIt);
    }

    /**
     * Whether this user is tagged as authenticated at the server.
     *
     * @param userSession store holding the tags per user ID
     */
    public boolean isAuthenticatedAtServer(final AccountManager userSession) {
        return userSession.isTagged(UID);
    }

    @Override
    public boolean equals(Object o) {

        if (!(o instanceof User)) {
            return false;
        }

        // Two users whose UIDs are both null count as equal. hashCode returns 0 for them, which
        // keeps the two methods consistent.
        if (UID == null && ((User) o).getUid() == null) {
            return true;
        }

        return o != null && UID != null && ((User) o).getUid() != null &&
                UID.equals(((User) o).getUid());
    }

    @Override
    public int hashCode() {
        // Depends only on UID, matching equals.
        return UID == null ? 0 : UID.hashCode();
    }

    public boolean isFirstSync() {
        return firstSync;
    }

    public void setFirstSync(boolean firstSync) {
        this.firstSync = firstSync;
    }

    public String getLoginHash() {
        return loginHash;
    }

    public void setLoginHash(String loginHash) {
        this.loginHash = loginHash;
    }

    public String getAccountType() {
        // Concatenation always returns a String. A null field comes back as the text "null".
        return accountType + "";
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getFirstName() {
        return userName;
    }

    public long getLastSyncMs() {
        return lastSyncMs;
    }

    public boolean checkCrc() {

        // An empty or null check value fails at once. This happens for a user whose lastSyncMs was
        // never set through setLastSyncMs.
        if (TextUtils.isEmpty(crcCheck)) {
            return false;
        }

        // For example, lastSyncMs 1500 passes only if crcCheck equals md5Hex("YM1500"). Changing
        // the stored lastSyncMs column alone makes this return false.
        return DimensionUtils.md5Hex("YM" + lastSyncMs).equals(crcCheck);
    }

    public void setLastSyncMs(long lastSync) {
        // The check value is computed before the field is assigned, both from the same argument,
        // so checkCrc holds right after this call.
        this.crcCheck = DimensionUtils.md5Hex("YM" + lastSync);
        this.lastSyncMs = lastSync;
    }

    public boolean isPrirelixUser() {
        return isPrirelixUser;
    }

    public void setIsPrirelixUser(boolean isPrirelixUser) {
        this.isPrirelixUser = isPrirelixUser;
    }

    public boolean hasBrunaConnection() {
        return hasBrunaConnection;
    }

    public void setHasBrunaConnection(boolean hasStudentConnection) {
        this.hasBrunaConnection = hasStudentConnection;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean getAycrPrimary() {
        return aycrPrimary;
    }

    public void setAycrPrimary(boolean aycrPrimary) {
        this.aycrPrimary = aycrPrimary;
    }

    public Date getLastNotifiedExpiredContractEndDate() {
        return lastNotifiedExpiredContractEndDate;
    }

    public void setLastNotifiedExpiredContractEndDate(Date lastNotifiedExpiredContractEndDate) {
        this.lastNotifiedExpiredContractEndDate = lastNotifiedExpiredContractEndDate;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public Date getBirthday() {
        return birthday;
    }

    public String getBirthday(String format) {
        // Builds a new SimpleDateFormat on each call in the default locale. For example,
        // "yyyy-MM-dd" gives text like "2001-02-03". A null birthday returns null.
        return birthday != null ? new SimpleDateFormat(format).format(birthday) : null;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public String getInterestCategories() {
        return interestCategories;
    }

    public void setInterestCategories(String interestCategories) {
        this.interestCategories = interestCategories;
    }

    public static final String ACCOUNT_TYPE_CONSUMENTENBOND = "consumentenbond";
    public static final String ACCOUNT_TYPE_TABLISTO= "tablisto";
    public static final String ROLE_STUDENT         = "1";
    public static final String ROLE_TEACHER         = "2";

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes a fresh ArrayList copy of the contracts, which the Parcel constructor reads back
        // with readList. Any field added here must be read at the same position there.
        out.writeList(new ArrayList<>(userContracts));
        out.writeString(UID);
        out.writeString(userName);
        out.writeByteArray(password);
        out.writeInt(type);
        out.writeString(readerFontNamePreference);
        out.writeInt(readerFontSizePreference);
        out.writeInt(readerNightmodePreference);
        out.writeInt(messagingTypePreferenceHTTP);
        out.writeString(role);
        out.writeByte((byte) (firstSync ? 1 : 0));
        out.writeString(readerBackgroundPreference);
        out.writeByte((byte) (isDefaultUser ? 1 : 0));
        out.writeString(loginHash);
        out.writeLong(lastSyncMs);
        out.writeString(crcCheck);
        out.writeString(accountType);
        out.writeByte((byte) (isPrirelixUser ? 1 : 0));
        out.writeInt(storeType);
        out.writeFloat(readerBrightnessSetting);
        // A null date is written as -1 so the reader can restore null.
        out.writeLong(lastNotifiedExpiredContractEndDate == null ? - 1 :
                lastNotifiedExpiredContractEndDate.getTime());
        out.writeString(familyAccountId);
        out.writeByte((byte) (useFingerprint ? 1 : 0));
        out.writeString(gender);
        out.writeLong(birthday != null ? birthday.getTime() : -1);
        out.writeString(interestCategories);
        out.writeByte((byte) (shouldRequestUserInfo ? 1 : 0));
        out.writeInt(notifyUnviewed);
        out.writeInt(notifyTotal);
    }

    @Override
    public String toString() {
        // Leaves out password, loginHash and crcCheck.
        return "User{" +
                "UID='" + UID + '\'' +
                ", userName='" + userName + '\'' +
                ", type=" + type +
                ", role='" + role + '\'' +
                ", firstSync=" + firstSync +
                ", readerBackgroundPreference='" + readerBackgroundPreference + '\'' +
                ", isDefaultUser=" + isDefaultUser +
                ", lastSyncMs=" + lastSyncMs +
                ", aycrPrimary=" + aycrPrimary +
                ", lastNotifiedExpiredContractEndDate=" + lastNotifiedExpiredContractEndDate +
                ", storeType=" + storeType +
                ", hasBrunaConnection=" + hasBrunaConnection +
                ", accountType='" + accountType + '\'' +
                ", termsAccepted='" + termsAccepted + '\'' +
                ", familyAccountId='" + familyAccountId + '\'' +
                ", useFingerprint='" + useFingerprint + '\'' +
                ", gender='" + gender + '\'' +
                ", birthday='" + birthday + '\'' +
                ", interestCategories='" + interestCategories + '\'' +
                ", shouldRequestUserInfo='" + shouldRequestUserInfo + '\'' +
                ", notifyUnviewed='" + notifyUnviewed + '\'' +
                ", notifyTotal='" + notifyTotal + '\'' +
                '}';
    }

    public boolean getTermsAccepted() {
        return termsAccepted;
    }

    public void setTermsAccepted(boolean termsAccepted) {
        this.termsAccepted = termsAccepted;
    }

    public boolean shouldRequestUserInfo() {
        return shouldRequestUserInfo;
    }

    public void setShouldRequestUserInfo(boolean shouldRequestUserInfo) {
        this.shouldRequestUserInfo = shouldRequestUserInfo;
    }

    public int getNotifyUnviewed() {
        return notifyUnviewed;
    }

    public void setNotifyUnviewed(int notifyUnviewed) {
        this.notifyUnviewed = notifyUnviewed;
    }

    public int getNotifyTotal() {
        return notifyTotal;
    }

    public void setNotifyTotal(int notifyTotal) {
        this.notifyTotal = notifyTotal;
    }
}
