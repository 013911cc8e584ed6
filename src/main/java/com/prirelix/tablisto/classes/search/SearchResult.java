package com.prirelix.tablisto.classes.search;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import unnamed.HighlightInfo;

public class SearchResult implements Parcelable, HighlightInfo {
    /**
     * Search query.
     */
    public String query;

    /**
     * Found text.
     */
    public String text;

    /**
     * Content page number.
     */
    public int contentPageNumber;

    /**
     * Page label.
     */
    public String displayPageNumber;

    /**
     * License UID.
     */
    public String licenseUid;

    /**
     * Display label.
     */
    public String label;

    /**
     * Internal id.
     */
    private int id = -1;

    /**
     * List of rects of search results
     */
    private ArrayList<Rect> rects = new ArrayList<Rect>();

    /**
     * Constructor to initialize object completely.
     *
     * @param input Parcel with values.
     */
    public SearchResult(final Parcel input) {
        // The fields are read in the same order writeToParcel writes them, so changing either
        // method means changing both.
        query = input.readString();
        text = input.readString();
        contentPageNumber = input.readInt();
        displayPageNumber = input.readString();
        licenseUid = input.readString();
        label = input.readString();
        // The rects list is rebuilt from the parcelled array. The id is not parcelled, so a
        // restored result keeps -1.
        final Parcelable[] array = input.readParcelableArray(Rect.class.getClassLoader());
        rects = new ArrayList<Rect>();
        for (final Parcelable p : array)
            rects.add((Rect) p);
    }

    /**
     * Default constructor.
     */
    public SearchResult() {
    }

    /**
     * Gets the id.
     *
     * @return the id
     */
    @Override
    public int getId() {
        // This is -1 unless something else sets id. A result rebuilt from a Parcel is always -1.
        return id;
    }

    /**
     * Gets the page the result is located at.
     *
     * @return The content page number.
     */
    @Override
    public int getContentPageNumber() {
        return contentPageNumber;
    }

    /**
     * Gets rects to highlight.
     *
     * @return The list of rects.
     */
    @Override
    public ArrayList<Rect> getRects() {
        // This returns the live list, not a copy, so changes made by callers change this result's
        // highlights.
        return rects;
    }

    /**
     * Adds rect to highlight.
     *
     * @param rect Rect to add.
     */
    public final void addRect(final Rect rect) {
        rects.add(rect);
    }

    /**
     * Gets the highlight style.
     *
     * @return Always 99.
     */
    @Override
    public int getStyle() {
        return 99;
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(query);
        dest.writeString(text);
        dest.writeInt(contentPageNumber);
        dest.writeString(displayPageNumber);
        dest.writeString(licenseUid);
        dest.writeString(label);
        // The flags are passed on to each Rect. An empty list writes an empty array, which reads
        // back as no rects.
        dest.writeParcelableArray(rects.toArray(new Rect[rects.size()]), Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
    }

    /**
     * Creator of {@link SearchResult} instances from {@link Parcel}s.
     */
    public static final Parcelable.Creator<SearchResult>
            CREATOR = new Parcelable.Creator<SearchResult>() {
        private SearchResult fromParcel(final Parcel input) {
            return new SearchResult(input);
        }

        @Override
        public SearchResult createFromParcel(final Parcel source) {
            return fromParcel(source);
        }

        @Override
        public SearchResult[] newArray(final int size) {
            return new SearchResult[size];
        }
    };

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // text, licenseUid and label are left out of this string.
        return "SearchResult [id=" + id + ", query=" + query + ", contentPageNumber="
                + contentPageNumber + ", displayPageNumber=" + displayPageNumber + ", rects=" + rects
                + "]";
    }
}
