/*
 * Describes a jump target in a licensed document and carries it between Android components as a
 * Parcelable. A target holds an action id, a primary and an optional secondary license, and a page
 * given as a content number, a physical number or a display label, or else free extra data; -1 and
 * null mark the forms not in use. create builds one from link parts and finds licenses by EAN,
 * first in LicenseManager and then in the database. When the activity is a DocumentHolder, the
 * page getters fill in a missing page form through the reader's document.
 */
package com.prirelix.tablisto.reader.document;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.j256.ormlite.stmt.Where;
import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.model.Document;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.model.user.User;
import com.prirelix.tablisto.classes.search.SearchResult;

import java.sql.SQLException;
import java.util.ArrayList;

import unnamed.AccountManager;
import unnamed.BookReader;
import unnamed.DocumentDao;
import unnamed.FileUtils;
import unnamed.LicenseDao;
import unnamed.LicenseManager;
import unnamed.DocumentHolder;

public class OpenDocumentRef implements Parcelable {

    /**
     * number of book pages
     * with shift for +/- pages (cover...)
     * <br>
     * -1 = will be ignored
     */
    public int contentPageNumber = -1;

    /**
     * physical page number
     * <br>
     * -1 = will be ignored
     */
    private int realPageNumber = -1;

    /**
     * call id
     */
    public int actionId = 0;

    /**
     * enabled flag
     */
    public boolean enabled = true;

    /**
     * page number to display to user
     * <br>
     * null = will be ignored
     */
    private String displayPageNumber;

    /**
     * extra data (URL...)
     */
    public String extraData;

    /**
     * focus point parameters
     */
    private String focusPoint;

    /**
     * searchResult matches for current ymPage
     */
    public ArrayList<SearchResult> searchResults = new ArrayList<SearchResult>();

    /**
     * primary license
     */
    private String licenseUid;
    /**
     * license caches the object resolved from licenseUid; only the uid is parcelled, and
     * getLicense resolves it again through LicenseManager.
     */
    public License license;

    /**
     * secondary license
     */
    public License secondaryLicense;

    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing one side alone
     * shifts every later value. Empty strings that stand for null are turned back into null, and
     * license uids are resolved at read time, so a uid the manager does not know comes back as a
     * null license.
     */
    public OpenDocumentRef(Parcel in) {
        LicenseManager licenseManager = LicenseManager.getInstance();

        actionId = in.readInt();
        contentPageNumber = in.readInt();
        realPageNumber = in.readInt();
        displayPageNumber = in.readString();
        // writeToParcel never writes null here, so the empty string is the marker for no display
        // number.
        if (displayPageNumber.length() == 0) {
            displayPageNumber = null;
        }

        licenseUid = in.readString();
        license = "".equals(licenseUid) ? null : licenseManager.getLicense(licenseUid);

        String secondaryLicenseUid = in.readString();
        secondaryLicense = "".equals(secondaryLicenseUid) ? null : licenseManager.getLicense(secondaryLicenseUid);

        extraData = in.readString();

        focusPoint = in.readString();
        if ("".equals(focusPoint)) {
            focusPoint = null;
        }

        // Search results are appended to the list the field initializer created, using this
        // class's loader to unparcel them.
        in.readList(searchResults, getClass().getClassLoader());

        // Stored as one byte, 1 for true and 0 for false.
        enabled = in.readByte() == 1;
    }

    /**
     * The page fields stay at -1 and null, so the target is the document itself until a caller
     * sets a page.
     */
    public OpenDocumentRef(License reference, int actionId) {
        setLicense(reference);
        this.actionId = actionId;
    }

    /**
     * get reference's content ymPage number<br>
     * workaround:<br>
     * no license, just knowledge of reading activity
     */
    public final int getContentPageNumber(BookReader activity) {
        // A stored content number wins. Otherwise, only when the activity is a DocumentHolder, the
        // pageType of the page found by real number, then of the page found by label, is used. For
        // example, realPageNumber 12 with no page 12 and a null label gives -1.
        int pageNumber = -1;
        if (contentPageNumber != -1) {
            pageNumber = contentPageNumber;
        } else if (activity instanceof DocumentHolder) {
            DocumentHolder readerManager = (DocumentHolder) activity;

            YMPage page;
            // simple fallback
            if (realPageNumber != -1) {
                if ((page = readerManager.document.getPage(realPageNumber)) != null) {
                    return page.pageType;
                }
            }
            if (displayPageNumber != null && (page = readerManager.document.findPageByLabel(displayPageNumber)) != null) {
                pageNumber = page.pageType;
            }
        }
        return pageNumber;

    }

    /**
     * get reference's real ymPage number<br>
     * workaround:<br>
     * no license, just knowledge of reading activity
     */
    public final int getRealPageNumber(BookReader activity) {

        // Mirrors getContentPageNumber: a stored real number wins. Otherwise the content number is
        // looked up with findPageByNumber, then the display label, and the found page's pageNumber
        // is returned; the result is -1 when nothing matches or the activity is not a
        // DocumentHolder.
        int pageNumber = -1;

        if (realPageNumber != -1) {

            pageNumber = realPageNumber;

        } else if (activity instanceof DocumentHolder) {

            DocumentHolder readerManager = (DocumentHolder) activity;

            YMPage page;

            // simple fallback

            if (contentPageNumber != -1) {

                if ((page = readerManager.document.findPageByNumber(contentPageNumber)) != null) {
                    return page.pageNumber;
                }

            }

            if (displayPageNumber != null && (page = readerManager.document.findPageByLabel(displayPageNumber)) != null) {

                pageNumber = page.pageNumber;

            }

        }

        return pageNumber;

    }

    /**
     * A null license clears license but keeps the previous licenseUid, so getLicense can bring the
     * old license back while the manager still knows it.
     */
    public final void setLicense(License newLicense) {
        license = newLicense;
        if (license != null) {
            licenseUid = license.getUid();
        }
    }

    public static OpenDocumentRef create(String sourceType, String ean, String eanExtra, char idType, String destination, String focusParams) {
        License primaryLicense;
        License secondaryLicense;
        OpenDocumentRef ref;
        // Source type codes map to action ids: lb 0, ns 1, www 2, wb 3, db 4; an unknown or null
        // type also leaves 0.
        int action = 0;

        // determine type
        if ("lb".equals(sourceType)) {

            // action stays 0

        } else if ("ns".equals(sourceType)) {

            action = 1;

        } else if ("www".equals(sourceType)) {

            action = 2;

        } else if ("wb".equals(sourceType)) {

            action = 3;

        } else if ("db".equals(sourceType)) {

            action = 4;

        }

        // The account manager already exists here: the link receiver has asked it for the user.
        User user = AccountManager.getInstance(null).currentUser;
        // try to find primary and secondary licenses
        primaryLicense = findLicense(user, ean, eanExtra);
        // Without a primary license there is nothing to pair, so both licenses stay null.
        if (null == primaryLicense) {
            secondaryLicense = null;
        } else {
            // swap primary and secondary
            if (FileUtils.isWorkbookFile("." + primaryLicense.getDocument().getFileExtension())) {
                // When the EAN leads to a workbook file, the workbook moves to the secondary slot
                // and the primary becomes the license for its textbook EAN, looked up with no
                // extra part. A workbook without a textbook EAN leaves the primary null.
                secondaryLicense = primaryLicense;
                primaryLicense = primaryLicense.getDocument().getEanTextBook() == null ? null : findLicense(user, primaryLicense.getDocument().getEanTextBook(), null);
            } else {
                secondaryLicense = null;
            }
        }

        // create container for destination
        ref = new OpenDocumentRef(primaryLicense, action);
        ref.secondaryLicense = secondaryLicense;
        // focusParams is kept as given, null included. The idType branches below fill just one
        // destination field, and with 'c' or 'r' a non-numeric destination makes Integer.valueOf
        // throw NumberFormatException.
        ref.focusPoint = focusParams;

        // set destination
        if (idType == 'c') {
            // content ymPage number
            ref.contentPageNumber = Integer.valueOf(destination);
        } else if (idType == 'r') {
            // real ymPage number
            ref.realPageNumber = Integer.valueOf(destination);
        } else if (idType == 'd') {
            // display ymPage number
            ref.displayPageNumber = destination;
        } else {
            // extra data
            ref.extraData = destination;
        }

        return ref;

    }

    public final License getLicense() {

        // Each call fetches the license again by uid, so the cached object is replaced by the
        // manager's current instance; when the manager finds no match, the last cached value is
        // returned.
        if (!TextUtils.isEmpty(licenseUid)) {

            License lic = LicenseManager.getInstance().getLicense(licenseUid);
            if (lic != null) {
                setLicense(lic);
            }

        }

        return license;
    }

    private static License findLicense(User user, String ean, String eanExtra) {
        // The license manager is asked first, with -1 for its three numeric arguments; the
        // database is queried only when that finds nothing.
        License license = LicenseManager.getInstance().findLicenseByEan(ean, eanExtra, -1, -1, -1);

        if (license == null) {
            DocumentDao documentDao = DatabaseManager.getHelper().getDocumentDao();
            LicenseDao licenseDao = DatabaseManager.getHelper().getLicenseDao();
            // Matches the user's document by EAN; a null eanExtra must match a NULL EANExtra
            // column, not any value.
            final Where<Document, String> where = documentDao.queryBuilder().where();
            try {
                where.eq("user_id", user).and().eq("EAN", ean);
                if (eanExtra == null) {
                    where.and().isNull("EANExtra");
                } else {
                    where.and().eq("EANExtra", eanExtra);
                }
                final Document documentRef = where.queryForFirst();

                // The license row must belong to the same user and to the first matching document;
                // its document is then refreshed from the DAO so that the document's fields are
                // loaded.
                license = (License) licenseDao.queryBuilder().where().eq("user_id", user).and().eq("document_id", documentRef).queryForFirst();
                if (license != null) {
                    documentDao.refresh(license.getDocument());
                }
            } catch (final SQLException e) {
                // A database error is reported as no license instead of being thrown.
                license = null;
            }
        }

        return license;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {

        // The write order here is the read order of the Parcel constructor. Every nullable string
        // except extraData goes out as an empty string, which the reader maps back to null or to
        // no license.
        out.writeInt(actionId);
        out.writeInt(contentPageNumber);
        out.writeInt(realPageNumber);
        out.writeString(displayPageNumber == null ? "" : displayPageNumber);
        out.writeString(licenseUid == null ? "" : licenseUid);
        // Only the secondary license's uid is written; the receiving side looks the object up
        // again.
        out.writeString(secondaryLicense == null ? "" : secondaryLicense.getUid());
        out.writeString(extraData);
        out.writeString(focusPoint == null ? "" : focusPoint);
        out.writeList(searchResults);
        out.writeByte((byte) (enabled ? 1 : 0));
    }

    public static final Parcelable.Creator<OpenDocumentRef> CREATOR = new Parcelable.Creator<OpenDocumentRef>() {

        @Override
        public OpenDocumentRef createFromParcel(Parcel in) {
            return new OpenDocumentRef(in);
        }

        @Override
        public OpenDocumentRef[] newArray(int size) {
            return new OpenDocumentRef[size];
        }

    };

    @Override
    public String toString() {
        return "OpenDocumentReference [contentPageNumber=" + contentPageNumber + ", realPageNumber=" + realPageNumber + ", actionId=" + actionId + ", displayPageNumber=" + displayPageNumber
                + ", extraData=" + extraData + ", focusPoint=" + focusPoint + ", license=" + license + ", secondaryLicense=" + secondaryLicense + "]";
    }

}
