package com.prirelix.tablisto.classes.main.tab;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents the download state of a remote license file.
 */
public class DownloadStateParcelable implements Parcelable
{
    // attributes of this class
    private int progress;
    private int max;
    private String licenseId;

    /**
     * Create the Parceable from the given Parcel.
     * @param in the parcel
     */
    private DownloadStateParcelable(final Parcel in)
    {
        // Read order must match writeToParcel: progress, max, licenseId.
        this.progress = in.readInt();
        this.max = in.readInt();
        // licenseId may be null, since Parcel strings round-trip null.
        this.licenseId = in.readString();
    }

    @Override
    public int describeContents()
    {
        // not needed here...
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags)
    {
        // mind the order of attributes!
        out.writeInt(this.progress);
        out.writeInt(this.max);
        // The order must match the Parcel constructor. A mismatch misreads every field after it.
        out.writeString(this.licenseId);
    }

    /**
     * Creates instances of this class from a Parcel.
     */
    public static final Parcelable.Creator<DownloadStateParcelable> CREATOR = new Parcelable.Creator<DownloadStateParcelable>() {

        // Android looks up this public static CREATOR field to rebuild instances from a Parcel.
        public DownloadStateParcelable createFromParcel(final Parcel in)
        {
            return new DownloadStateParcelable(in);
        }

        public DownloadStateParcelable[] newArray(final int size)
        {
            return new DownloadStateParcelable[size];
        }
    };

    // Empty constructor
    public DownloadStateParcelable() {}
    
    /**
     * Returns a human-readable description of the object.
     *
     * @return a printable representation of this object.
     */
    @Override
    public String toString()
    {
        return "DownloadStateParcelable [progress=" + this.progress + ", max=" + this.max + ", licenseId="
                + this.licenseId + "]";
    }

}
