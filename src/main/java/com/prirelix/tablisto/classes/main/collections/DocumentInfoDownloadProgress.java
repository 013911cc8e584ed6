/*
 * Holds a document's download progress as three ints (state, max and progress) and lets it travel
 * through a Parcel. writeToParcel and the Parcel constructor must use the same order, max then
 * progress then state, or values come back swapped.
 */
package com.prirelix.tablisto.classes.main.collections;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Maps the download progress state of a {@link com.prirelix.tablisto.classes.model.collection.DocumentInfo}.
 */
public class DocumentInfoDownloadProgress implements Parcelable {

    public static final Creator<DocumentInfoDownloadProgress> CREATOR = new Creator<DocumentInfoDownloadProgress>() {

        private DocumentInfoDownloadProgress readFromParcel(Parcel p) {

            // Delegates to the Parcel constructor, which reads the fields in write order.
            return new DocumentInfoDownloadProgress(p);
        }

        @Override
        public DocumentInfoDownloadProgress createFromParcel(Parcel p) {
            return readFromParcel(p);
        }

        @Override
        public DocumentInfoDownloadProgress[] newArray(int size) {
            return new DocumentInfoDownloadProgress[size];
        }
    };
    /**
     * The download state.
     */
    public int state;
    /**
     * The maximum progress value.
     */
    public int max;
    /**
     * The current progress value.
     */
    public int progress;

    /**
     * All three fields start at 0.
     */
    public DocumentInfoDownloadProgress() {

        super();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        // The order here must match the reads in the Parcel constructor.
        p.writeInt(this.max);
        p.writeInt(this.progress);
        p.writeInt(this.state);
    }

    public DocumentInfoDownloadProgress(Parcel p) {
        // The reads mirror writeToParcel's order exactly.
        this.max = p.readInt();
        this.progress = p.readInt();
        this.state = p.readInt();
    }

    @Override
    public String toString() {

        return "DocumentInfoDownloadProgress{" +
                "state=" + state +
                ", max=" + max +
                ", progress=" + progress +
                '}';
    }
}
