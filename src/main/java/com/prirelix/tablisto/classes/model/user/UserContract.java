/*
 * One contract of a user, stored by ORMLite as a row with a generated id and a foreign key to its
 * User, and also passed around as a Parcelable. fromJson fills it from a server payload through
 * setters that report whether the value actually changed, so a caller can tell whether the stored
 * row needs an update. Dates are stored as text and use -1 in the parcel to stand for null.
 */
package com.prirelix.tablisto.classes.model.user;

import unnamed.DimensionUtils;
import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

import org.acra.ACRA;
import org.json.JSONObject;

import unnamed.DateUtils2;

public class UserContract implements Parcelable {

	public static final String JSON_ACTIVE      = "active";
    public static final String JSON_START_DATE  = "start_date";
	public static final String JSON_END_DATE    = "end_date";
    public static final String JSON_CONTRACT_TYPE = "type";

    public static final String FIELD_START_DATE = "startDate";
    public static final String FIELD_END_DATE = "endDate";
    public static final String FIELD_CONTRACT_TYPE = "type";
    public static final String FIELD_ACTIVE = "active";

    public static final Creator<UserContract> CREATOR = new Parcelable.Creator<UserContract>() {
        @Override
        public UserContract createFromParcel(Parcel in) {
            return new UserContract(in);
        }

        @Override
        public UserContract[] newArray(int size) {
            return new UserContract[size];
        }
    };

    /**
     * Generated by the database on insert. It stays 0 on a contract that has not been stored and
     * is copied through the parcel.
     */
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Stored as the foreign key column that User's eager foreign collection follows back to the
     * owning user.
     */
    @DatabaseField(foreign = true)
    private User user;

    @DatabaseField(columnName = FIELD_ACTIVE)
    private boolean active;

    /**
     * Stored as text in this pattern, so parts of a second are not kept in the column.
     */
    @DatabaseField(columnName = FIELD_START_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss Z")
    private Date startDate;

    @DatabaseField(columnName = FIELD_END_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss Z")
    private Date endDate;

    @DatabaseField(columnName = FIELD_CONTRACT_TYPE)
    private String type;

    /**
     * ORMLite needs this no-arg constructor to build rows.
     */
    public UserContract() {
        //ormlite core requires a no-arg constructor
    }

    public UserContract(User user) {
        this.setUser(user);
    }

	/**
	 * Returns true if at least one setter reported a change, and false if the payload matched the
	 * current values.
	 */
	public boolean fromJson(JSONObject jsonObject) {
        boolean result = false;

        // A missing "active" key reads as false.
        final boolean active = jsonObject.optBoolean(JSON_ACTIVE, false);

        if (setActive(active)) {
            result = true;
        }

        final String contractType = DimensionUtils.getOptionalString(jsonObject, JSON_CONTRACT_TYPE);

        if (setType(contractType)) {
            result = true;
        }

        try {

            final double endDateTS = jsonObject.optDouble(JSON_END_DATE, -1);
            // The payload gives seconds, possibly with a fraction. For example, 1700000000.5
            // becomes 1700000000500 ms.
            final long endDateMs = (long) (endDateTS * 1000);

            // NOTE: optDouble returns -1.00 when JSON_END_DATE is not set...
            if (endDateMs < 0) {

                // Hardcoded far-future endDate, for usage when no
                // date is present in the payload
                final Date farFuture = DateUtils2.parseDate("2099-01-01 00:00:00");
                // Any negative result, including the -1 default that gives -1000 ms, is replaced
                // by the parsed far-future date.
                if (setEndDate(farFuture)) {
                    result = true;
                }

            } else {

                if (setEndDate(new Date(endDateMs))) {
                    result = true;
                }
            }

            // A missing start_date defaults to 0 and so becomes the epoch, Date(0).
            if (setStartDate(new Date((long) (jsonObject.optDouble(JSON_START_DATE, 0) * 1000))))  {
                result = true;
            }

        } catch (Exception e) {
            // Changes already made before the exception stay in place, and result still reflects
            // them.
            ACRA.getErrorReporter().handleSilentException(e);
        }

        return result;
	}


    public boolean isActive() {
        return active;
    }

    public boolean setActive(boolean active) {

        // Each setter returns false when the value is unchanged and true when it assigns a new
        // one.
        if (this.active == active) {
            return false;
        }

        this.active = active;
        return true;
    }


    public Date getStartDate() {
        return startDate;
    }

    public boolean setStartDate(Date startDate) {

        // A null current value always counts as a change, even when the new value is also null.
        if (this.startDate != null && this.startDate.equals(startDate)) {
            return false;
        }

        this.startDate = startDate;
        return true;
    }

    public Date getEndDate() {
        return endDate;
    }

    public boolean setEndDate(Date endDate) {

        if (this.endDate != null && this.endDate.equals(endDate)) {
            return false;
        }

        this.endDate = endDate;
        return true;
    }

    public String getType() {
        return type;
    }

    public boolean setType(String type) {

        if (this.type != null && this.type.equals(type)) {
            return false;
        }

        this.type = type;
        return true;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public boolean equalsCustom(UserContract comparer) {
        // Compares type, active, start date and end date only. id and user are ignored, so a
        // stored row and a newly parsed contract can match.
        return comparer != null && comparer.getType().equals(type) &&
                active == comparer.isActive() &&
                startDate.equals(comparer.getStartDate()) && endDate.equals(comparer.getEndDate());
    }

    // PARCELABLE

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The order must match the Parcel constructor. user is not written, so a contract rebuilt
        // from a parcel has a null user.
        dest.writeInt(id);
        dest.writeByte((byte) (active ? 1 : 0));
        dest.writeLong(startDate != null ? startDate.getTime() : -1);
        dest.writeLong(endDate != null ? endDate.getTime() : -1);
        dest.writeString(type);
    }

    private UserContract(Parcel in) {

        id = in.readInt();
        active = in.readByte() != 0;
        long date = in.readLong();
        startDate = date == -1 ? null : new Date(date);
        date = in.readLong();
        // A long of -1 means the end date was null when written.
        endDate = date !=- 1 ? new Date(date) : null;
        type = in.readString();
    }

    @Override
    public String toString() {
        return "UserContract{" +
                "id=" + id +
                ", active=" + active +
                ", startDate=" + startDate +
                ", endDate=" + endDate +
                ", type='" + type + '\'' +
                ", user=" + user +
                '}';
    }
}
