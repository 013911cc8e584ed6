/*
 * Persists one document of a user through ORMLite, with foreign links to User, Series and License.
 * The primary key, uniqueIdentifier, is built in the three-argument constructor from UID and EAN.
 * equals and hashCode instead compare UID, EAN, EANExtra and version. Helper checks derive facts
 * from stored values: the file extension against DocumentParser's type sets, the preview code
 * against the PREVIEW_ constants and the license state against a range.
 */
package com.prirelix.tablisto.classes.model;

import unnamed.DimensionUtils;
import android.support.annotation.IntDef;

import com.j256.ormlite.field.DatabaseField;
import com.prirelix.tablisto.classes.model.user.User;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

import unnamed.DocumentParser;

public class Document {

    public static final int TYPE_BOOK = 1;
    public static final int TYPE_MAGAZINE = 2;
    public static final int TYPE_TRADE_PAPER = 3;
    public static final int TYPE_NEWS_PAPER = 4;
    public static final int TYPE_SUBSCRIPTION = 5;
    public static final int TYPE_SYLLABUS = 6;
    public static final int TYPE_BUNDLE = 7;

    /**
     * Codes for preview, each tested by one of isPreview, isFreeCopy and isDraft. 0, the value of
     * a new object, matches none of them.
     */
    public static final int PREVIEW_SAMPLE = 1;
    public static final int PREVIEW_FREE_COPY = 2;
    public static final int PREVIEW_DRAFTED_CONTENT = 3;

    @IntDef({TYPE_BOOK, TYPE_MAGAZINE, TYPE_TRADE_PAPER, TYPE_NEWS_PAPER, TYPE_SUBSCRIPTION, TYPE_SYLLABUS, TYPE_BUNDLE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }


    /**
     * Each FIELD_ value is the column ORMLite uses for a field below. That is either the explicit
     * columnName or, as for FIELD_ID and FIELD_EXTENSION, the field name itself, so renaming a
     * column means changing the matching constant.
     */
    public static final String FIELD_FACEBOOK_SHARE_URL = "facebookShareUrl";
    public static final String FIELD_EAN = "EAN";
    public static final String FIELD_LICENSE = "license_id";
    public static final String FIELD_ID = "uniqueIdentifier";
    public static final String FIELD_UID = "UID";
    public static final String FIELD_EAN_TEXTBOOK = "eanTextBook";
    public static final String FIELD_EXTENSION = "fileExtension";
    public static final String FIELD_USER = "user_id";
    public static final String FIELD_EAN_EXTRA = "EANExtra";
    public static final String FIELD_NUMBER_OF_PAGES = "nrOfPages";


    /**
     * Public as well as reachable through setPreview, and holds one of the PREVIEW_ codes.
     */
    @DatabaseField
    public int preview;

    @DatabaseField
    private boolean localOnlySW = false;
    @DatabaseField
    private String localOnlyUrl;
    @DatabaseField
    private boolean hasUpdate = false;
    @DatabaseField
    private boolean coverDownloadedSW = false;
    /**
     * Part of equals and hashCode and compared with ==, so versions 1.0 and 1.1 make two otherwise
     * identical documents unequal.
     */
    @DatabaseField
    private double version;
    @DatabaseField
    private Date creationDate;
    @DatabaseField
    private Date lastUpdateDate;
    @DatabaseField
    private boolean isCommercial;
    @DatabaseField
    private boolean isVisibleItem;
    @DatabaseField
    private Date publicationStart;
    /**
     * An int, so sizes up to Integer.MAX_VALUE bytes, about 2 GiB, fit.
     */
    @DatabaseField
    private int byteSizeOnDisk;


    // document uid
    @DatabaseField(columnName = "UID")
    private String UID;

    // internal id derived from UID and EAN
    @DatabaseField(id = true)
    private String uniqueIdentifier;

    // ean number
    @DatabaseField(columnName = "EAN")
    private String EAN;

    // extra ean
    @DatabaseField(columnName = "EANExtra")
    private String EANExtra;
    // author
    @DatabaseField
    private String author;

    // document title
    @DatabaseField
    private String title;

    @DatabaseField
    private String password;

    // related ean of textbook
    @DatabaseField
    private String eanTextBook;

    @DatabaseField
    private String categories;

    @DatabaseField(columnName = "nrOfPages")
    private int numberOfPages;

    // document type, see Type
    @DatabaseField
    private int documentType;

    @DatabaseField
    private String fileExtension;
    @DatabaseField
    private int numberOfItemsInSeries;

    // reference to the user
    @DatabaseField(foreign = true, columnName = "user_id")
    private User user;

    // reference to the series
    @DatabaseField(foreign = true)
    private Series series;

    @DatabaseField(columnName = "facebookShareUrl")
    private String facebookShareUrl;


    /**
     * Stored as the license row's id, like user and series. isAvailable reads its state, and
     * toString prints only its UID, or an empty string when it is null.
     */
    @DatabaseField(columnName = "license_id", foreign = true)
    private License license;


    /**
     * The three extension checks are independent lookups in DocumentParser's sets. An extension in
     * none of them makes all three false.
     */
    public boolean isPdfDocument() {
        return DocumentParser.pdfTypes.contains(getFileExtension());
    }

    public boolean isAudioBookDocument() {
        return DocumentParser.audioTypes.contains(getFileExtension());
    }

    public boolean isEpubDocument() {
        return DocumentParser.epubTypes.contains(getFileExtension());
    }


    /**
     * Delegates entirely to DocumentParser.hasRepubFile with the given license and URL and reads
     * none of this document's fields.
     */
    public boolean hasRepub(License license, String downloadUrl) {
        return DocumentParser.hasRepubFile(license, downloadUrl);
    }

    /**
     * True only for a linked license whose state is from 40 up to but not including 50. States 40
     * and 49 qualify, 50 does not, and a null license gives false.
     */
    public boolean isAvailable() {
        return (this.license != null)
                && this.license.getState() >= 40
                && this.license.getState() < 50;
    }

    /**
     * Joins UID and EAN with '|' before hashing, which keeps ('ab','c') and ('a','bc') apart as
     * 'ab|c' and 'a|bc'. A null argument is concatenated as the text null.
     */
    public static String genereateUniqueIdentifier(String documentUID, String documentEan) {
        return DimensionUtils.md5Hex(documentUID + "|" + documentEan);
    }


    private void setUniqueIdentifier(String uniqueId) {
        this.uniqueIdentifier = uniqueId;
    }

    /**
     * EAN feeds only the key here. The EAN field itself is assigned separately through setEAN, and
     * equals and eanEquals read that field.
     */
    public Document(String UID, String EAN, User user) {
        this.UID = UID;
        this.user = user;
        this.setUniqueIdentifier(genereateUniqueIdentifier(UID, EAN));
    }

    /**
     * ORMLite builds rows through this no-argument constructor and fills the annotated fields
     * afterwards, so uniqueIdentifier then comes from the database.
     */
    public Document() {
    }

    public int getNumberOfItemsInSeries() {
        return this.numberOfItemsInSeries;
    }

    public void setNumberOfItemsInSeries(int numberOfItemsInSeries) {
        this.numberOfItemsInSeries = numberOfItemsInSeries;
    }

    public String getUid() {
        return this.UID;
    }


    public String getAuthor() {
        return this.author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getEAN() {
        return this.EAN;
    }

    public void setEAN(String ean) {
        this.EAN = ean;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public double getVersion() {
        return this.version;
    }

    public void setVersion(double version) {
        this.version = version;
    }

    public Date getCreationDate() {
        return this.creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getLastUpdateDate() {
        return this.lastUpdateDate;
    }

    public void setLastUpdateDate(Date lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    public int getDocumentType() {
        return documentType;
    }

    public void setDocumentType(@Type int documentType) {
        this.documentType = documentType;
    }

    /**
     * At most one of isPreview, isFreeCopy and isDraft is true for any preview code.
     */
    public boolean isPreview() {
        return this.preview == PREVIEW_SAMPLE;
    }

    public boolean isDraft() {
        return this.preview == PREVIEW_DRAFTED_CONTENT;
    }

    public boolean isFreeCopy() {
        return this.preview == PREVIEW_FREE_COPY;
    }

    public void setPreview(int preview) {
        this.preview = preview;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public boolean isCoverAvailable() {
        return this.coverDownloadedSW;
    }

    public void setCoverAvailable(boolean coverAvailable) {
        this.coverDownloadedSW = coverAvailable;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public boolean isLocalOnlyDocument() {
        return localOnlySW;
    }

    public void setLocalOnlyDocument(boolean localOnlyDocument) {
        this.localOnlySW = localOnlyDocument;
    }

    public Series getSeries() {
        return series;
    }

    public void setSeries(Series series) {
        this.series = series;
    }

    public boolean isVisibleItem() {
        return isVisibleItem;
    }

    public void setVisibleItem(boolean isVisibleItem) {
        this.isVisibleItem = isVisibleItem;
    }

    public Date getPublicationStart() {
        return publicationStart;
    }

    public void setPublicationStart(Date publicationStart) {
        this.publicationStart = publicationStart;
    }

    public int getByteSizeOnDisk() {
        return byteSizeOnDisk;
    }

    public void setByteSizeOnDisk(int byteSizeOnDisk) {
        this.byteSizeOnDisk = byteSizeOnDisk;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEanTextBook() {
        return eanTextBook;
    }

    public void setEanTextBook(String eanTextBook) {
        this.eanTextBook = eanTextBook;
    }

    public String getCategories() {
        return categories;
    }

    public void setCategories(String categories) {
        this.categories = categories;
    }

    public String getUniqueIdentifier() {
        return this.uniqueIdentifier;
    }

    public boolean isCommercial() {
        return isCommercial;
    }

    public void setCommercial(boolean commercial) {
        this.isCommercial = commercial;
    }

    public License getLicense() {
        return license;
    }

    public void setLicense(License license) {
        this.license = license;
    }

    /**
     * Identity here is content, not the key. UID, EAN, EANExtra and version must match, with
     * EANExtra counted equal when both are null, and uniqueIdentifier, title and the rest are
     * ignored. UID and EAN are dereferenced, so they must be set on this document.
     */
    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if (this == other) {            //for the 100% same document
            result = true;
        } else if (other != null && other instanceof Document) {
            Document otherDocument = (Document) other;
            result = this.UID.equals(otherDocument.UID)
                    && this.EAN.equals(otherDocument.EAN)
                    && ((this.EANExtra == null) == (otherDocument.EANExtra == null))
                    && ((this.EANExtra == null) || this.EANExtra.equals(otherDocument.EANExtra))
                    && this.version == otherDocument.version;
        }
        return result;
    }

    /**
     * Hashes exactly the fields equals compares, treating null as 0, so equal documents hash
     * alike. The test version == 0.0 is also true for -0.0, which is mapped to 0.0 because ==
     * treats the two as equal while their raw bits differ. The 64-bit pattern is then folded to an
     * int by XORing its halves.
     */
    @Override
    public int hashCode() {
        int result = (UID == null) ? 0 : UID.hashCode();
        result = 31 * result + ((EAN == null) ? 0 : EAN.hashCode());
        result = 31 * result + ((EANExtra == null) ? 0 : EANExtra.hashCode());
        long bits = Double.doubleToLongBits(version == 0.0 ? 0.0 : version);
        result = 31 * result + (int) (bits ^ (bits >>> 32));
        return result;
    }

    /**
     * user and license print only their UID, or nothing when null. EANExtra, series, localOnlyUrl,
     * numberOfPages, readingState and the share URL are not printed, so documents differing only
     * in those print alike.
     */
    @Override
    public String toString() {
        return "Document [uniqueIdentifier=" + uniqueIdentifier + ", UID=" + UID + ", author=" + author + ", EAN="
                + EAN + ", title=" + title + ", version=" + version + ", creationDate=" + creationDate
                + ", lastUpdateDate=" + lastUpdateDate + ", documentType=" + documentType
                + ", preview=" + preview + ", isCommercial=" + isCommercial + ", fileExtension=" + fileExtension
                + ", hasUpdate=" + hasUpdate
                + ", coverDownloadedSW=" + coverDownloadedSW + ", localOnlySW=" + localOnlySW + ", isVisibleItem="
                + isVisibleItem
                + ", numberOfItemsInSeries=" + numberOfItemsInSeries + ", publicationStart=" + publicationStart
                + ", byteSizeOnDisk=" + byteSizeOnDisk + ", password=" + password +
                ", eanTextBook=" + eanTextBook + ", categories=" + categories + ", user="
                + ((user == null) ? "" : user.getUid()) + ", license=" + ((license == null) ? "" : license.getUid()) + "]";
    }

    public String getEANExtra() {
        return EANExtra;
    }

    public void setEANextra(String eaNextra) {
        this.EANExtra = eaNextra;
    }

    public String getLocalOnlyUrl() {
        return localOnlyUrl;
    }

    public void setLocalOnlyUrl(String localOnlyUrl) {
        this.localOnlyUrl = localOnlyUrl;
    }

    private DocumentReadingState readingState;

    public DocumentReadingState getReadingState() {
        return readingState;
    }

    public void setReadingState(DocumentReadingState readingState) {
        this.readingState = readingState;
    }

    public int getNumberOfPages() {
        return numberOfPages;
    }

    public void setNumberOfPages(int numberOfPages) {
        this.numberOfPages = numberOfPages;
    }

    /**
     * other must be non-null, and its EAN pair is passed to the two-argument form.
     */
    public boolean eanEquals(Document other) {
        return eanEquals(other.getEAN(), other.getEANExtra());
    }

    public String getFacebookShareUrl() {
        return facebookShareUrl;
    }

    public void setFacebookShareUrl(String facebookShareUrl) {
        this.facebookShareUrl = facebookShareUrl;
    }

    /**
     * Compares only EAN and EANExtra, ignoring UID and version. EAN must match first. Then two
     * null extras match, one null extra does not, and two non-null extras must be equal, so
     * ('1','x') matches ('1','x') but not ('1',null). This document's EAN must be non-null.
     */
    public boolean eanEquals(String ean, String eanExtra) {

        boolean eanEqual = EAN.equals(ean);
        if (eanEqual) {

            if (EANExtra == null && eanExtra == null) {
                return true;
            }
            if (EANExtra == null) {
                return false;
            }
            if (eanExtra == null) {
                return false;
            }
            eanEqual = EANExtra.equals(eanExtra);
        }



        return eanEqual;
    }

    /**
     * Key names in the JSON form, several of which differ from the column names. For example, the
     * UID is under Doc_IDkey and the page count under pages rather than nrOfPages.
     */
    public static final String JSON_UID = "Doc_IDkey";
    public static final String JSON_EAN = "EAN";
    public static final String JSON_EXTENSION = "extension";
    public static final String JSON_AUTHOR = "author";
    public static final String JSON_TITLE = "title";
    public static final String JSON_VERSION = "version";
    public static final String JSON_COMMERCIAL = "commercial";
    public static final String JSON_CREATIONDATETIME = "creationdatetime";
    public static final String JSON_DOCUMENT_TYPE = "documentType";
    public static final String JSON_EAN_EXTRA = "EANExtra";
    public static final String JSON_FACEBOOK_SHARE_URL = "facebookAppLink";
    public static final String JSON_PREVIEW = "preview";
    public static final String JSON_DOCUMENT_CATEGORIES = "documentCategories";
    public static final String JSON_NUMBER_OF_PAGES = "pages";
    public static final String JSON_LICENSE_ID = "licenseID";
    public static final String JSON_LICENSE_DATE = "licenseDate";
    public static final String JSON_PUBLICATION_START = "publicationStart";
    public static final String JSON_KOPPEL = "documentKoppel";
    public static final String JSON_SUBSCRIPTION = "subscription";

}
