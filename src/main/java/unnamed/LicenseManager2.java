/*
 * Turns server license JSON into License objects and manages license state around them. It
 * attaches or replaces containers, changes state while resetting saved reading values, and maps
 * download state codes to text. It also repairs states against files on the device, asks the
 * server to remove a slot and compares license lists by uid. Only parseLicense and removeSlot need
 * the shared instance from getInstance; the rest are static and work through DatabaseManager's
 * DAOs. verifyDownloadedFiles drives setLicenseState, which calls attachContainer, which calls
 * createContainer.
 */
package unnamed;

import android.support.v4.util.ArrayMap;
import android.content.Context;
import android.text.TextUtils;

import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.model.Document;
import com.prirelix.tablisto.classes.model.DocumentReadingState;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.model.LicenseContainer;
import com.prirelix.tablisto.classes.model.user.User;

import java.io.File;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.acra.ACRA;
import org.json.JSONObject;

public class LicenseManager2 {

    private static   LicenseManager2 instance;
    /**
     * Upper bound for license end dates, parsed once per instance. parseLicense clamps later end
     * dates to it.
     */
    private Date     defaultEndDate = null;

    public LicenseManager2() {
        defaultEndDate = createDefaultEndDate();
    }

    private static Date createDefaultEndDate() {
        // If parsing throws, the exception is dropped and null is returned.
        Date returnDate = null;
        try {
            returnDate = DateUtils2.parseDate("2099-01-01 00:00:00");
        }
        catch (Exception err) {
        }
        return returnDate;
    }

    public static LicenseManager2 getInstance() {
        // The instance is created lazily on first use. The second check inside the lock keeps two
        // threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (LicenseManager2.class) {
                if (instance == null) {
                    instance = new LicenseManager2();
                }
            }
        }
        return instance;
    }

    /**
     * Fills the given license, or a new one for user, from jsonLicense and returns it. It returns
     * null when the start or end date cannot be parsed or when any later step throws, and both
     * failures are reported silently through ACRA. When an existing license is passed, fields set
     * before a failure stay on it.
     */
    public final License parseLicense(JSONObject jsonLicense, License license, User user) {
        License returnLicense = null;
        Date startDate;
        Date endDate;
        Date creationDate;

        try {
            startDate = DateUtils2.parseJsonDate(jsonLicense, "licenseStart");
            endDate = DateUtils2.parseJsonDate(jsonLicense, "licenseEnd");
        }
        catch (Exception parseErr) {
            DimensionUtils.getOptionalString(jsonLicense, "IDkey");
            ACRA.getErrorReporter().handleSilentException(parseErr);
            return returnLicense;
        }
        // An end date after defaultEndDate is replaced by defaultEndDate, so no parsed license
        // ends later than that bound.
        if (endDate.after(defaultEndDate)) {
            endDate = defaultEndDate;
        }
        try {
            License lic;
            // A new license starts in state 10 with visible state 0 and takes its uid from IDkey.
            // An existing license keeps its own uid.
            if (license != null) {
                lic = license;
            }
            else {
                lic = new License();
                lic.setUser(user);
                lic.setUid(DimensionUtils.getOptionalString(jsonLicense, "IDkey"));
                lic.setStateOnObject(10);
                lic.setVisibleState(0);
            }
            // An empty or missing uid aborts the parse, so no License without a uid is returned.
            if (TextUtils.isEmpty(lic.getUid())) {
                throw new Exception("License uid is null after parsing the uid.");
            }
            lic.setDocument(new Document(jsonLicense.getString("Doc_IDkey"), lic.getUid(), user));
            // A missing or unparsable creationdatetime falls back to the current time for both
            // creation and last-update dates. It is reported without failing the parse.
            try {
                creationDate = DateUtils2.parseDate(jsonLicense.getString("creationdatetime"));
                lic.setCreationDate(creationDate);
                lic.setLastUpdateDate(creationDate);
            }
            catch (Exception e2) {
                lic.setCreationDate(new Date());
                lic.setLastUpdateDate(new Date());
                ACRA.getErrorReporter().handleSilentException(e2);
            }
            lic.setStartDate(startDate);
            lic.setLicenseTypeID(jsonLicense.getInt("licenseType"));
            lic.setContractType(DimensionUtils.getOptionalString(jsonLicense, "contractType"));
            lic.setShopID(jsonLicense.getInt("shopID"));
            lic.setDocumentVersion(jsonLicense.getDouble("doc_version"));
            lic.setUpdateNotice(DimensionUtils.getOptionalString(jsonLicense, "updateNotice"));
            lic.setEndDate(endDate);
            // The CRC is the MD5 hex of getCrcKeyString, computed only after the fields above are
            // set.
            lic.setCrcCheck(DimensionUtils.md5Hex(lic.getCrcKeyString()));
            lic.setReceivedDate(new Date());
            // forceUpdate 1 puts the license back into state 10 with visible state 0 and a fresh
            // last-update date.
            if (jsonLicense.getInt("forceUpdate") == 1) {
                lic.setStateOnObject(10);
                lic.setLastUpdateDate(new Date());
                if (lic.getVisibleState() != 0) {
                    lic.setVisibleState(0);
                }
            }
            // This is applied after forceUpdate, so the hidden flag wins: forceUpdate 1 with
            // hideFromCoffeeTable true ends with visible state 1.
            boolean hideFromCoffeeTable = jsonLicense.optBoolean("hideFromCoffeeTable", false);
            if (hideFromCoffeeTable) {
                lic.setVisibleState(1);
            }
            returnLicense = lic;
        }
        catch (Exception err) {
            DimensionUtils.getOptionalString(jsonLicense, "IDkey");
            ACRA.getErrorReporter().handleSilentException(err);
        }
        return returnLicense;
    }

    /**
     * Attaches a container to the license, or replaces the container of a license in state 500.
     */
    public static void attachContainer(License license, User user, String defaultContainerTitle, boolean updateSeriesTitle) {
        // There are three cases. A license with no container and a state below 500 gets a new
        // container. A license in state 500 has its container replaced. Otherwise nothing changes,
        // for example state 40 with a container already set.
        if ((license.getContainer() == null) && (license.getState() < 500)) {
            createContainer(license, user, defaultContainerTitle, updateSeriesTitle);
        }
        else if (license.getState() == 500) {
            LicenseContainer oldContainer = license.getContainer();
            // Delete the old container if this license is its only one
            if (oldContainer != null) {
                // The old container is deleted only when the query finds at most one license of
                // this user in it. A delete error is ignored, and the replacement still happens.
                List<License> licenses = DatabaseManager.getHelper().getLicenseDao().queryForUserContainer(user
                    .getUid(), oldContainer.getId());
                if (licenses.size() <= 1) {
                    try {
                        DatabaseManager.getHelper().getLicenseContainerDao().delete(oldContainer);
                    } catch (SQLException e) {

                    }
                }
            }

            // Create a new container with an empty title
            createContainer(license, user, "", false);

        }
    }

    /**
     * Creates a new container for the license
     * @param license
     * @param user the licence owner
     * @param defaultContainerTitle Name of the container when the document's series title is empty
     * @param updateSeriesTitle whether to use the container and title of the document's series
     */
    private static void createContainer(License license, User user, String defaultContainerTitle, boolean updateSeriesTitle) {
        Document doc = license.getDocument();
        // With no document, no series or updateSeriesTitle false, a plain container titled
        // defaultContainerTitle is created. Otherwise an existing container for the series is
        // reused. Failing that, a new container takes the series title, or defaultContainerTitle
        // when that title is null or empty.
        if (doc == null || doc.getSeries() == null || !updateSeriesTitle) {
            LicenseContainer newContainer = new LicenseContainer(user);
            newContainer.setTitle(defaultContainerTitle);
            license.setContainer(newContainer);
        } else {
            LicenseContainer seriesContainer = DatabaseManager.getHelper().getLicenseContainerDao()
                .findContainer(doc.getSeries().getUID(), user.getUid());
            if (seriesContainer != null) {
                license.setContainer(seriesContainer);
            } else {
                LicenseContainer newContainer = new LicenseContainer(license.getUser());
                String defTitle = doc.getSeries().getTitle();
                if (defTitle == null || defTitle.isEmpty()) {
                    defTitle = defaultContainerTitle;
                }
                newContainer.setTitle(defTitle);
                newContainer.setSeriesUID(doc.getSeries().getUID());
                license.setContainer(newContainer);
            }
        }
        // Every branch ends with the container committed, including a reused series container.
        license.getContainer().commit(DatabaseManager.getHelper().getLicenseContainerDao());
    }

    /**
     * Sets the state of the license, optionally attaching a container and committing it.
     */
    public static void setLicenseState(License license, int state, String licenseTitleName, boolean createContainer, boolean commit) {
        // The state is set before attachContainer runs, so the container logic sees the new state;
        // for example, setting 500 with createContainer true takes the replacement path.
        license.setStateOnObject(state);
        if (createContainer) {
            attachContainer(license, license.getUser(), licenseTitleName, true);
        }

        //delete all results etc.
        if (license.getDocument() != null && state >= 50) {
            // For states 50 and above with a document, the matching reading state is reset and
            // committed. A SQLException is ignored, and the state change continues.
            try {
                DocumentReadingState readingState = DatabaseManager.getHelper().getDocumentReadingStateDao()
                    .findReadingState(license.getDocument().getUid(), license.getDocument().getEAN(), license
                        .getDocument().getEANExtra(), license.getDocument().getUser().getUid());
                if (readingState != null) {
                    readingState.resetSavedValuesAndCommit(DatabaseManager.getHelper());
                }
            } catch (SQLException e) {

            }
        }

        //reset the visible state
        license.setVisibleState(0);

        // Without commit the license itself is not saved, so its new state and the visible state
        // reset to 0 stay on the object only.
        if (commit) {
            license.commit(DatabaseManager.getHelper().getLicenseDao());
        }
    }

    public static String getDownloadStatusText(int currentState, Context context) {
        String downloadStateText = "";
        // Maps download states 33, 30, 35 and 37 to their texts; any other state yields an empty
        // string.
        if (currentState == 33) {
            downloadStateText = context.getResources().getString(R.string.license_download_preparing);
        }
        else if (currentState == 30) {
            downloadStateText = context.getResources().getString(R.string.license_download_queued);
        }
        else if (currentState == 35) {
            downloadStateText = context.getResources().getString(R.string.license_download_started);
        }
        else if (currentState == 37) {
            downloadStateText = context.getResources().getString(R.string.license_download_extracting);
        }
        return downloadStateText;
    }

    /**
     * Checks the user's licenses returned for the states 25 and 45 against their document files
     * on the device and repairs their states.
     * @param user the User to check for documents
     */
    public static void verifyDownloadedFiles(User user) {

        LicenseManager mgr = LicenseManager.getInstance();
        // Works on the licenses LicenseManager returns for 25 and 45, skipping local-only
        // documents.
        List<License> downloadedLicenses = mgr.getLicenses(25, 45);
        for (License l : downloadedLicenses) {
            if (l.getDocument().isLocalOnlyDocument()) {
                // skip local-only documents
                continue;
            }
            String docFolderPath = AppConfig.getDocumentPath(user.getUid(),
                    l.getUid(), l.getDocument().getFileExtension());
            File docFolder = new File(docFolderPath);
            // A present document file moves any state other than 40 or 45 to 40.
            if (docFolder.exists()) {
                if (l.getState() != 40 && l.getState() != 45) {
                    getInstance();
                    setLicenseState(l, 40,
                            AppConfig.getDefaultFolderName(), true, true);
                }
            }
            else if (l.getState() != 40 && l.getState() != 45) {
                // A missing file with a state other than 40 or 45 becomes state 39, or is
                // committed unchanged when the license is in state 500. A license that is still
                // downloading is left alone.
                if (!l.isDownloading()) {
                    if (l.getState() != 500) {
                        getInstance();
                        setLicenseState(l, 39,
                                AppConfig.getDefaultFolderName(), true, true);
                    }
                    else {
                        l.commit(DatabaseManager.getHelper().getLicenseDao());
                    }
                }
            }
            else {
                // File is missing although the license is marked as downloaded
                new StringBuilder("REPAIRING license, setting it to archived, because file is not found. ")
                        .append(docFolder);
                // A missing file for a license in state 40 or 45 sets it to 50; for example, state
                // 40 with no file ends as 50.
                getInstance();
                setLicenseState(l, 50,
                        AppConfig.getDefaultFolderName(), true, true);
            }
        }
    }

    /**
     * Calls a server to remove the slot (license) for the given user + document
     */
    public final void removeSlot(Context context, User user, String docId, RemoveSlotCallback
            callback) {
        // Posts the common user parameters plus doc to url_api_exchange joined with
        // path_remove_slot.
        String url =
                (AppConfig.configProperties.getProperty("url_api_exchange") + AppConfig
                        .configProperties.getProperty("path_remove_slot"));
        ArrayMap<String, String> col = new ArrayMap<>();
        TaskManager.addCommonParams(context, col, user);
        col.put("doc", docId);
        ServerRequest serverRequest = new ServerRequest(col, url);
        TaskManager.getInstance().executeTask(new ApiRequestTask() {
            @Override
            protected final void onResult(ServerRequest request) {
                // A failed request and a cancelled one both reach onFailure. A null callback is
                // allowed and is simply not called.
                if (request.isSuccess()) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }
                else {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }

            @Override
            protected final void onRequestCancelled(ServerRequest request) {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        }, serverRequest);
    }

    /**
     * Compares two licenses list for equality. Returns true if they contain same licenses in the
     * same order.
     * @param oldLicences first list of licences
     * @param newLicences second list of licences
     */
    public static boolean sameLicenses(List<License> oldLicences, List<License> newLicences) {
        boolean sameLiceneces = false;
        // Two null lists count as equal, and one null list counts as different. Lists of unequal
        // size are different without their entries being compared.
        if (oldLicences == null && newLicences == null) {
            sameLiceneces = true;
        }
        else if (oldLicences != null && newLicences != null) {
            if (oldLicences.size() == newLicences.size()) {
                sameLiceneces = true;
                Iterator<License> itOld = oldLicences.iterator();
                Iterator<License> itNew = newLicences.iterator();

                // Compares uids pairwise in order and stops at the first mismatch, so [A, B]
                // against [B, A] gives false. TextUtils.equals counts two null uids as equal.
                while (itOld.hasNext() && sameLiceneces == true) {
                    if (!TextUtils.equals(itOld.next().getUid(), itNew.next().getUid())) {
                        sameLiceneces = false;
                    }
                }
            }
        }

        return sameLiceneces;
    }

    /**
     * A callback to be used for completion of removing slot
     */
    public interface RemoveSlotCallback {
        void onSuccess();
        void onFailure();
    }

}
