/*
 * Creates, upgrades and hands out access to the app's SQLite database through ORMLite. A fresh
 * install gets every table from the model classes in onCreate. An existing install at an older
 * version goes through onUpgrade, which first runs migrateSchema to add tables and columns and
 * then migrateData to rewrite rows, with each step gated on the old version number. The getters
 * build each DAO on first use and cache it in a field until close() clears them all. Upgrade
 * failures are reported silently to ACRA and then rethrown, so a broken migration stops the
 * database from opening.
 */
package com.prirelix.tablisto.classes.database;

import unnamed.DimensionUtils;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.prirelix.tablisto.classes.model.Document;
import com.prirelix.tablisto.classes.model.DocumentReadingState;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.model.LicenseContainer;
import com.prirelix.tablisto.classes.model.Note;
import com.prirelix.tablisto.classes.model.ReadingBehaviour;
import com.prirelix.tablisto.classes.model.Series;
import com.prirelix.tablisto.classes.model.SyncState;
import com.prirelix.tablisto.classes.model.collection.CollectionInfo;
import com.prirelix.tablisto.classes.model.collection.CollectionInfoCollectionInfo;
import com.prirelix.tablisto.classes.model.collection.CollectionInfoDocumentInfo;
import com.prirelix.tablisto.classes.model.collection.DocumentInfo;
import com.prirelix.tablisto.classes.model.collection.UserInfo;
import com.prirelix.tablisto.classes.model.collection.UserInfoDocumentInfo;
import com.prirelix.tablisto.classes.model.user.User;
import com.prirelix.tablisto.classes.model.user.UserContract;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import org.acra.ACRA;

import unnamed.ClassInstanceFactory;
import unnamed.CollectionInfoDao;
import unnamed.DocumentDao;
import unnamed.DocumentInfoDao;
import unnamed.DocumentReadingStateDao;
import unnamed.LicenseContainerDao;
import unnamed.LicenseDao;
import unnamed.NoteDao;
import unnamed.SyncStateDao;
import unnamed.UserDao;
import unnamed.UserInfoDao;
import unnamed.DateUtils2;

/**
 * Database helper class used to manage the creation and upgrading of your database.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    // the DAO object we use to access the ReadingBehaviour table
    private RuntimeExceptionDao<ReadingBehaviour, Integer> readingBehaviourDao = null;
    /**
     * DAOs cached by the lazy getters below. Each starts null and is built on the first getter
     * call. close() sets it back to null, so the next call after a close builds a fresh one on the
     * current connectionSource.
     */
    private UserDao userDao = null;
    private LicenseDao licenseDao = null;
    private DocumentDao documentDao = null;
    private CollectionInfoDao collectionInfoDao = null;
    private UserInfoDao userInfoDao = null;
    private Dao<CollectionInfoDocumentInfo, Integer> collectionInfoDocumentInfoDao = null;
    private Dao<CollectionInfoCollectionInfo, Integer> collectionInfoCollectionInfoDao = null;
    private Dao<UserInfoDocumentInfo, Integer> userInfoDocumentInfoDao = null;
    private DocumentInfoDao documentInfoDao = null;
    private Dao<UserContract, Integer> userContractDao = null;
    private SyncStateDao syncStateDao = null;
    private LicenseContainerDao licenseContainerDao = null;
    private RuntimeExceptionDao<Series, String> seriesDao = null;
    private DocumentReadingStateDao documentReadingStateDao = null;
    private NoteDao noteDao = null;

    public DatabaseHelper(Context context) {
        // 72 is the schema version, and Android calls onUpgrade when the stored version is lower.
        // The last block in migrateSchema tests oldVersion < 72, so raising this number needs a
        // matching new block there, and the new table or column must also exist in the model
        // classes that onCreate builds from.
        super(context, "tablisto.db", null, 72);
    }


    @Override
    public void onCreate(final SQLiteDatabase db, final ConnectionSource connectionSource) {
        // Builds every table straight from the current model classes, so a fresh database already
        // has all the columns that the ALTER statements in migrateSchema add to older ones.
        try {
            TableUtils.createTable(connectionSource, ReadingBehaviour.class);
            TableUtils.createTable(connectionSource, License.class);
            TableUtils.createTable(connectionSource, Document.class);
            TableUtils.createTable(connectionSource, Series.class);
            TableUtils.createTable(connectionSource, Note.class);
            TableUtils.createTable(connectionSource, SyncState.class);
            TableUtils.createTable(connectionSource, LicenseContainer.class);
            TableUtils.createTable(connectionSource, DocumentReadingState.class);
            TableUtils.createTable(connectionSource, CollectionInfo.class);
            TableUtils.createTable(connectionSource, DocumentInfo.class);
            TableUtils.createTable(connectionSource, CollectionInfoCollectionInfo.class);
            TableUtils.createTable(connectionSource, CollectionInfoDocumentInfo.class);
            TableUtils.createTable(connectionSource, UserInfoDocumentInfo.class);
            TableUtils.createTable(connectionSource, UserInfo.class);
            TableUtils.createTable(connectionSource, UserContract.class);
            TableUtils.createTable(connectionSource, ClassInstanceFactory.forClass(User.class));
        }
        catch (SQLException e) {
            // The overridden method can't throw SQLException, so the checked exception is wrapped.
            // It then propagates out of the call that opened the database.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final ConnectionSource connectionSource, final int oldVersion, final int newVersion) {
        try {
            // Schema must run before data because migrateData writes columns that migrateSchema
            // adds. For example, resetDrmConversion sets drmConversionDone, which only exists once
            // the oldVersion < 70 block has run.
            migrateSchema(db,connectionSource,oldVersion);
        }
        catch (SQLException e) {
            // The report sits in its own try so a failing reporter can't replace the original
            // SQLException, which is still rethrown to abort the upgrade.
            try {
                ACRA.getErrorReporter().handleSilentException(e);
            } catch (Exception reportError) {}
            throw new RuntimeException(e);
        }
        try {
            migrateData(connectionSource,oldVersion);
        }
        catch (SQLException e) {
            // Same handling as the schema step: report silently, then abort the upgrade with the
            // data error.
            try {
                ACRA.getErrorReporter().handleSilentException(e);
            } catch (Exception reportError) {}
            throw new RuntimeException(e);
        }
    }

    /**
     * Each block adds what one range of older versions lacks, and the blocks run top to bottom, so
     * an old database passes through every later block. For example, oldVersion 63 skips the first
     * six blocks and runs each block from < 64 through < 72.
     */
    private static void migrateSchema(final SQLiteDatabase db, final ConnectionSource connectionSource, final int oldVersion) throws SQLException {
        if (oldVersion < 10) {
            // Tables created here come from the current model classes, so they already hold
            // columns that later blocks add with ALTER. That is why some later ALTERs are guarded
            // with oldVersion >= 10 or >= 64.
            TableUtils.createTable(connectionSource, Note.class);
            db.execSQL("ALTER TABLE document ADD COLUMN EANExtra VARCHAR");
            // Series is dropped and recreated rather than altered, so its rows are lost for
            // databases below version 10.
            db.execSQL("DROP TABLE series");
            TableUtils.createTable(connectionSource, Series.class);
            TableUtils.createTable(connectionSource, LicenseContainer.class);
            db.execSQL("ALTER TABLE license ADD COLUMN licenseContainer_id INTEGER");
        }
        if (oldVersion < 21) {
            // Below 10, the note table was just created above from the current Note class, so this
            // column is only added to a note table that existed before.
            if (oldVersion >= 10) {
                db.execSQL("ALTER TABLE note ADD COLUMN studentgroup_classid VARCHAR");
            }
            db.execSQL("ALTER TABLE documentreadingstate ADD COLUMN orientation INTEGER DEFAULT 2");
        }
        if (oldVersion < 22) {
            db.execSQL("ALTER TABLE license ADD COLUMN visibleState INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE document ADD COLUMN localOnlyUrl VARCHAR");
        }
        // <= 50 covers the same versions as < 51.
        if (oldVersion <= 50) {
            db.execSQL("ALTER TABLE license ADD COLUMN update_notice VARCHAR");
        }
        if (oldVersion < 52) {
            db.execSQL("ALTER TABLE license ADD COLUMN sortOrderOnCoffeeTable INTEGER");
        }
        if (oldVersion < 63) {
            db.execSQL("ALTER TABLE DocumentReadingState ADD COLUMN slidersString VARCHAR");
            db.execSQL("ALTER TABLE DocumentReadingState ADD COLUMN EAN VARCHAR");
            db.execSQL("ALTER TABLE DocumentReadingState ADD COLUMN EANExtra VARCHAR");
            db.execSQL("ALTER TABLE DocumentReadingState ADD COLUMN userUID VARCHAR");
            db.execSQL("ALTER TABLE DocumentReadingState ADD COLUMN syncState_id VARCHAR");
            db.execSQL("ALTER TABLE DocumentReadingState ADD COLUMN docUid VARCHAR");
            TableUtils.createTable(connectionSource, SyncState.class);
        }
        if (oldVersion < 64) {
            TableUtils.createTable(connectionSource, CollectionInfo.class);
            TableUtils.createTable(connectionSource, DocumentInfo.class);
            TableUtils.createTable(connectionSource, CollectionInfoCollectionInfo.class);
            TableUtils.createTable(connectionSource, CollectionInfoDocumentInfo.class);
            TableUtils.createTable(connectionSource, UserInfoDocumentInfo.class);
            TableUtils.createTable(connectionSource, UserInfo.class);
            TableUtils.createTable(connectionSource, UserContract.class);
            db.execSQL("ALTER TABLE User ADD COLUMN userContract_id VARCHAR");
            db.execSQL("ALTER TABLE User ADD COLUMN lastSyncMs INTEGER");
            db.execSQL("ALTER TABLE User ADD COLUMN crcCheck VARCHAR");
            db.execSQL("ALTER TABLE Document ADD COLUMN nrOfPages INTEGER");
            db.execSQL("ALTER TABLE License ADD COLUMN contractType VARCHAR");
            // LicenseContainer was created from its current class in the oldVersion < 10 block, so
            // only a container table that existed before gets user_id added here.
            if (oldVersion >= 10) {
                db.execSQL("ALTER TABLE LicenseContainer ADD COLUMN user_id VARCHAR");
            }
        }
        if (oldVersion < 65) {
            // DocumentInfo is created in the < 64 block from its current class. Only a database
            // already at 64 has the older table that needs canAycr.
            if (oldVersion >= 64) {
                db.execSQL("ALTER TABLE DocumentInfo ADD COLUMN canAycr BOOLEAN");
            }
            db.execSQL("ALTER TABLE User ADD COLUMN aycrPrimary BOOLEAN");
            db.execSQL("ALTER TABLE User ADD COLUMN lastNotifiedExpiredContractEndDate VARCHAR");
            db.execSQL("ALTER TABLE ReadingBehaviour ADD COLUMN userUid VARCHAR");
        }
        if (oldVersion < 66) {
            // Same guard as above: below 64, DocumentInfo was just created with its current
            // columns.
            if (oldVersion >= 64) {
                db.execSQL("ALTER TABLE DocumentInfo ADD COLUMN price DOUBLE");
            }
        }
        if (oldVersion < 67) {
            db.execSQL("ALTER TABLE Document ADD COLUMN facebookShareUrl VARCHAR");
        }
        if (oldVersion < 68) {
            // UserInfo was also created in the < 64 block, so only a version-64 to 67 table needs
            // notify added.
            if (oldVersion >= 64) {
                db.execSQL("ALTER TABLE UserInfo ADD COLUMN notify BOOLEAN");
            }
        }
        if (oldVersion < 70) {
            db.execSQL("ALTER TABLE Series ADD COLUMN licenseDate VARCHAR");
            // DEFAULT TRUE fills the existing rows, but resetDrmConversion in migrateData then
            // sets every row to false for this same version range.
            db.execSQL("ALTER TABLE DocumentReadingState ADD COLUMN drmConversionDone BOOLEAN DEFAULT TRUE");
            db.execSQL("ALTER TABLE User ADD COLUMN familyAccountId VARCHAR");
            db.execSQL("ALTER TABLE User ADD COLUMN useFingerprint BOOLEAN DEFAULT FALSE");
            db.execSQL("ALTER TABLE User ADD COLUMN gender VARCHAR");
            db.execSQL("ALTER TABLE User ADD COLUMN birthday VARCHAR");
            db.execSQL("ALTER TABLE User ADD COLUMN interestCategories VARCHAR");
            db.execSQL("ALTER TABLE CollectionInfo ADD COLUMN extraParams VARCHAR");
        }
        if (oldVersion < 71) {
            db.execSQL("ALTER TABLE User ADD COLUMN notifyUnviewed INTEGER");
            db.execSQL("ALTER TABLE User ADD COLUMN notifyTotal INTEGER");
        }
        if (oldVersion < 72) {
            db.execSQL("ALTER TABLE User ADD COLUMN shouldRequestUserInfo BOOLEAN");
        }
    }

    private void migrateData(final ConnectionSource connectionSource, final int oldVersion) throws SQLException {
        // Appends ' +0100' to license dates with no '+' in them. For example, a value ending in
        // '00:00:00' becomes one ending in '00:00:00 +0100'. The NOT LIKE filter leaves dates that
        // already carry an offset alone, so the suffix is never appended twice.
        if (oldVersion <= 4) {
            /* Append a time zone to license dates stored without one */
            final LicenseDao dao = new LicenseDao(connectionSource);
            dao.executeRaw("UPDATE license SET startDate = startDate || ' +0100' WHERE startDate NOT LIKE '%+%'");
            dao.executeRaw("UPDATE license SET endDate = endDate || ' +0100' WHERE endDate NOT LIKE '%+%'");
        }
        if (oldVersion < 10) {
            // Gives each license without a container a new one. This runs before repairLicenses,
            // which then updates the same license rows again.
            assignDefaultContainers();
        }
        if (oldVersion <= 4) {
            // Runs after the time-zone suffix above, so the license dates it loads already carry
            // an offset.
            repairLicenses();
        }
        if (oldVersion >= 10 && oldVersion < 21) {
            // Below 10 the note table was just created empty, so only tables from versions 10 to
            // 20 hold notes with the old type numbers.
            try {
                migrateNoteTypes();
            }
            catch (SQLException e) {
            }
        }
        if (oldVersion < 21) {
            // Sets authorType 0 to 1 on all notes and writes each one back. The writes run inside
            // callBatchTasks so ORMLite can group them instead of committing each row on its own.
            final RuntimeExceptionDao<Note, Integer> noteDao = RuntimeExceptionDao.createDao(connectionSource, Note.class);
            final List<Note> notes = noteDao.queryForAll();
            noteDao.callBatchTasks(new Callable<Void>() {
                @Override
                @SuppressWarnings("synthetic-access")
                public Void call() throws Exception {
                    for (final Note note : notes) {
                        if (note.getAuthorType() == 0) {
                            note.setAuthorType(1);
                        }
                        noteDao.createOrUpdate(note);
                    }
                    return null;
                }
            });
        }
        if (oldVersion < 63) {
            // Reading states are rebuilt per document before containers are assigned. For versions
            // below 10, assignDefaultContainers then runs a second time. Because its list drops
            // licenses that already have a container, that pass only touches licenses still
            // without one.
            migrateReadingStates(connectionSource);
            assignDefaultContainers();
        }
        else if (oldVersion < 64) {
            // At exactly version 63, only this branch assigns containers.
            assignDefaultContainers();
        }
        if (oldVersion < 64) {
            // Needs the LicenseContainer.user_id column from the < 64 schema block and a container
            // on each license, which assignDefaultContainers has just ensured.
            linkContainerUsers();
        }
        if (oldVersion < 65) {
            // Clears the firstSync flag on users carried over from before version 65.
            resetFirstSync();
        }
        if (oldVersion < 70) {
            // Marks every reading state as needing DRM conversion again, overriding the DEFAULT
            // TRUE from the schema step.
            resetDrmConversion();
        }
    }

    /**
     * Reads all licenses twice. The first pass caps end dates. The second pass queries again and
     * recomputes crcCheck for every license from its stored values, including any end date the
     * first pass just changed.
     */
    private void repairLicenses() {
        try {
            final LicenseDao licenseDao = new LicenseDao(this.connectionSource);
            /* Cap end dates later than 2099-01-01 */
            final Date longExpiry = DateUtils2.parseDate("2099-01-01 00:00:00");
            for (final License license : licenseDao.queryForAll()) {
                // Only an end date later than the cap is replaced, and it is set to exactly the
                // cap. A null end date is left as it is.
                if (license.getEndDate() != null && license.getEndDate().after(longExpiry)) {
                    license.setEndDate(longExpiry);
                    licenseDao.update(license);
                }
            }
            /* Recompute the check value of every license */
            for (final License license : licenseDao.queryForAll()) {
                // The check value is the MD5 hex of getCrcKeyString, saved with an update on every
                // license whether or not it was capped.
                license.setCrcCheck(DimensionUtils.md5Hex(license.getCrcKeyString()));
                licenseDao.update(license);
            }
        }
        catch (Exception e) {
            try {
                ACRA.getErrorReporter().handleSilentException(e);
            } catch (Exception reportError) {}
            // Unlike the DAO getters, a failure here is reported and then rethrown unchecked,
            // which makes the upgrade fail.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the RuntimeExceptionDao (Database Access Object) version of a Dao
     * for our ReadingBehaviour class. It will create it or just give the
     * cached value.
     */
    public final RuntimeExceptionDao<ReadingBehaviour, Integer> getReadingBehaviourDao() {
        // Built once from this helper's connectionSource and cached until close(). The getters
        // below all follow this same pattern for their own DAO.
        if (this.readingBehaviourDao == null) {
            try {
                this.readingBehaviourDao = RuntimeExceptionDao.createDao(this.connectionSource, ReadingBehaviour.class);
            }
            catch (SQLException e) {
            }
        }
        return this.readingBehaviourDao;
    }

    /**
     * UserDao, LicenseDao and the other named DAO classes are built with new on the
     * connectionSource, not through DaoManager.
     */
    public final UserDao getUserDao() {
        if (this.userDao==null) {
            try {
                this.userDao = new UserDao(this.connectionSource);
            } catch (SQLException e) {
            }
        }
        return this.userDao;
    }

    public final LicenseDao getLicenseDao() {
        if (this.licenseDao==null) {
            try {
                this.licenseDao = new LicenseDao(this.connectionSource);
            } catch (SQLException e) {
            }
        }
        return this.licenseDao;
    }

    public final LicenseContainerDao getLicenseContainerDao() {
        if (this.licenseContainerDao==null) {
            try {
                this.licenseContainerDao = new LicenseContainerDao(this.connectionSource);
            } catch (SQLException e) {
            }
        }
        return this.licenseContainerDao;
    }

    public final UserInfoDao getUserInfoDao() {
        if (this.userInfoDao==null) {
            try {
                this.userInfoDao = new UserInfoDao(this.connectionSource);
            } catch (SQLException e) {
            }
        }
        return this.userInfoDao;
    }

    public final Dao<CollectionInfoDocumentInfo, Integer> getCollectionInfoDocumentInfoDao() {
        if (this.collectionInfoDocumentInfoDao==null) {
            try {
                // Link tables without their own DAO class go through DaoManager.createDao, which
                // returns a plain Dao whose methods throw SQLException to the caller.
                this.collectionInfoDocumentInfoDao = DaoManager.createDao(this.connectionSource, CollectionInfoDocumentInfo.class);
            } catch (SQLException e) {
            }
        }
        return this.collectionInfoDocumentInfoDao;
    }

    public final Dao<UserInfoDocumentInfo, Integer> getUserInfoDocumentInfoDao() {
        if (this.userInfoDocumentInfoDao==null) {
            try {
                this.userInfoDocumentInfoDao = DaoManager.createDao(this.connectionSource, UserInfoDocumentInfo.class);
            } catch (SQLException e) {
            }
        }
        return this.userInfoDocumentInfoDao;
    }

    public final DocumentInfoDao getDocumentInfoDao() {
        if (this.documentInfoDao ==null) {
            try {
                this.documentInfoDao = new DocumentInfoDao(this.connectionSource);
            } catch (SQLException e) {
            }
        }
        return this.documentInfoDao;
    }

    public final Dao<UserContract, Integer> getUserContractDao() {
        if (this.userContractDao==null) {
            try {
                // UserContract also uses a plain Dao with an Integer id, like the link tables.
                this.userContractDao = DaoManager.createDao(this.connectionSource, UserContract.class);
            } catch (SQLException e) {
            }
        }
        return this.userContractDao;
    }

    public final Dao<CollectionInfoCollectionInfo, Integer> getCollectionInfoCollectionInfoDao() {
        if (this.collectionInfoCollectionInfoDao==null) {
            try {
                this.collectionInfoCollectionInfoDao = DaoManager.createDao(this.connectionSource, CollectionInfoCollectionInfo.class);
            } catch (SQLException e) {
            }
        }
        return this.collectionInfoCollectionInfoDao;
    }

    public final CollectionInfoDao getCollectionInfoDao() {
        if (this.collectionInfoDao ==null) {
            try {
                this.collectionInfoDao = new CollectionInfoDao(this.connectionSource);
            } catch (SQLException e) {
            }
        }
        return this.collectionInfoDao;
    }

    public final DocumentDao getDocumentDao() {
        if (this.documentDao==null) {
            try {
                this.documentDao = new DocumentDao(this.connectionSource);
            } catch (SQLException e) {
            }
        }
        return this.documentDao;
    }

    public final DocumentReadingStateDao getDocumentReadingStateDao() {
        if (this.documentReadingStateDao==null) {
            try {
                this.documentReadingStateDao = new DocumentReadingStateDao(this.connectionSource);
            } catch (SQLException e) {
            }
        }
        return this.documentReadingStateDao;
    }

    public final NoteDao getNoteDao() {
        if (this.noteDao==null) {
            try {
                this.noteDao = new NoteDao(this.connectionSource);
            } catch (SQLException e) {
            }
        }
        return this.noteDao;
    }

    public final RuntimeExceptionDao<Series, String> getSeriesDao() {
        if (this.seriesDao==null) {
            try {
                // Series has a String id and is wrapped in RuntimeExceptionDao, so its methods
                // throw unchecked exceptions instead of SQLException.
                this.seriesDao = RuntimeExceptionDao.createDao(this.connectionSource, Series.class);
            } catch (SQLException e) {
            }
        }
        return this.seriesDao;
    }


    @Override
    public void close() {
        // Closes the helper first, then drops every cached DAO, since each was built on this
        // helper's connectionSource. The getters rebuild them on their next call.
        super.close();
        this.readingBehaviourDao = null;
        this.userDao = null;
        this.licenseDao = null;
        this.documentDao = null;
        this.collectionInfoDao = null;
        this.userInfoDao = null;
        this.collectionInfoDocumentInfoDao = null;
        this.collectionInfoCollectionInfoDao = null;
        this.userInfoDocumentInfoDao = null;
        this.documentInfoDao = null;
        this.userContractDao = null;
        this.syncStateDao = null;
        this.licenseContainerDao = null;
        this.seriesDao = null;
        this.documentReadingStateDao = null;
        this.noteDao = null;
    }

    /**
     * For each document, builds a DocumentReadingState from its EAN, EANExtra and user uid. It
     * copies font family and size from the reading state that the document's readingState_id
     * column points at, converts the lastPagesAccessed column into slidersString, and saves both.
     * Those two columns are read by name with raw SQL rather than through Document's getters.
     */
    private static void migrateReadingStates(final ConnectionSource connectionSource) throws SQLException {
        final DocumentDao documentDao = new DocumentDao(connectionSource);
        final DocumentReadingStateDao readingStateDao = new DocumentReadingStateDao(connectionSource);
        final List<Document> list = documentDao.queryForAll();
        DocumentReadingState readingState;
        Document document;
        for (final Iterator<Document> iterator = list.iterator(); iterator.hasNext();) {
            try {
                // A failure on one document is reported, and the loop goes on with the next, so
                // one bad row doesn't stop the migration of the others.
                document = iterator.next();
                readingState = new DocumentReadingState(document.getEAN(), document.getEANExtra(), document.getUser().getUid());
                readingState.setDocUid(document.getUid());
                GenericRawResults results = documentDao.queryRaw("SELECT readingState_id from Document WHERE uniqueIdentifier = ?", document.getUniqueIdentifier());
                if (results!=null) {
                    // getFirstResult gives the first row's columns as strings. Null, an empty
                    // array or a null cell means there is no old reading state to copy fonts from.
                    String[] values = (String[])results.getFirstResult();
                    if (values != null && values.length > 0 && values[0] != null) {
                        DocumentReadingState oldReadingState = readingStateDao.queryForId(values[0]);
                        if (oldReadingState!=null) {
                            readingState.setFontFamily(oldReadingState.getFontFamily());
                            readingState.setFontSize(oldReadingState.getFontSize());
                        }
                    }
                }
                GenericRawResults pagesResults = documentDao.queryRaw("SELECT lastPagesAccessed from Document WHERE uniqueIdentifier = ?", document.getUniqueIdentifier());
                if (pagesResults!=null) {
                    try {
                        String[] pagesValues = (String[]) pagesResults.getFirstResult();
                        if (pagesValues != null && pagesValues.length > 0 && pagesValues[0] != null) {
                            // Each page except the last gets ';;0;0.0;0.0,' after it. For example,
                            // '3,7,12' becomes '3;;0;0.0;0.0,7;;0;0.0;0.0,12'. An empty stored
                            // value splits into one empty element and gives an empty
                            // slidersString.
                            String[] pages = pagesValues[0].split(",");
                            String slidersString = "";
                            if (pages.length > 0) {
                                String pagesString = "";
                                for (int i=0; i<pages.length-1; i++)
                                    pagesString += pages[i] + ";;0;0.0;0.0,";
                                pagesString += pages[pages.length - 1];
                                slidersString = pagesString;
                            }
                            readingState.setSlidersString(slidersString);
                        }
                    } catch (Exception e) {
                        try {
                            ACRA.getErrorReporter().handleSilentException(e);
                        } catch (Exception reportError) {}
                        // A conversion error leaves slidersString null, but the reading state is
                        // still saved below.
                        readingState.setSlidersString(null);
                    }
                    // The new reading state is written before the document is saved again.
                    readingStateDao.createOrUpdate(readingState);
                    documentDao.createOrUpdate(document);
                }
            } catch (Exception e) {
                try {
                    ACRA.getErrorReporter().handleSilentException(e);
                } catch (Exception reportError) {}
            }
            documentDao.queryRaw("DELETE FROM DocumentReadingState WHERE EAN IS NULL");
        }
    }


    /**
     * Gives every license that has no container a new LicenseContainer titled "Nieuwe map". The
     * iterator removes licenses that already have one, so both batches below work only on licenses
     * that just got a new container. Containers are committed first so they exist in their table
     * before the license rows that refer to them are saved.
     */
    private void assignDefaultContainers() throws SQLException {
        final LicenseDao licenseDao = new LicenseDao(this.connectionSource);
        final LicenseContainerDao containerDao = new LicenseContainerDao(this.connectionSource);
        final List<License> licenses = licenseDao.queryForAll();
        for (final Iterator<License> iterator = licenses.iterator(); iterator.hasNext();) {
            final License license = iterator.next();
            if (license.getContainer()==null) {
                final LicenseContainer container = new LicenseContainer();
                container.setTitle("Nieuwe map");
                license.setContainer(container);
            }
            else {
                iterator.remove();
            }
        }
        containerDao.callBatchTasks(new Callable<Void>() {
            @Override
            @SuppressWarnings("synthetic-access")
            public Void call() throws Exception {
                for (final License license: licenses) {
                    // commit is called with containerDao to store each new container.
                    license.getContainer().commit(containerDao);
                }
                return null;
            }
        });
        licenseDao.callBatchTasks(new Callable<Void>() {
            @Override
            @SuppressWarnings("synthetic-access")
            public Void call() throws Exception {
                for (final License license: licenses) {
                    licenseDao.createOrUpdate(license);
                }
                return null;
            }
        });
    }

    /**
     * Copies each license's user onto its container. It calls getContainer() on every license, so
     * each one must have a container; migrateData calls it only after assignDefaultContainers.
     */
    private void linkContainerUsers() throws SQLException {
        final LicenseDao licenseDao = new LicenseDao(this.connectionSource);
        final LicenseContainerDao containerDao = new LicenseContainerDao(this.connectionSource);
        final List<License> licenses = licenseDao.queryForAll();
        containerDao.callBatchTasks(new Callable<Void>() {
            @Override
            @SuppressWarnings("synthetic-access")
            public Void call() throws Exception {
                for (final License license: licenses) {
                    // Loads the container's stored columns before the change, so createOrUpdate
                    // writes back the full row with the user set.
                    containerDao.refresh(license.getContainer());
                    license.getContainer().setUser(license.getUser());
                    containerDao.createOrUpdate(license.getContainer());
                }
                return null;
            }
        });
    }

    /**
     * A single UPDATE sets firstSync to false on every user where it is true; no User rows are
     * loaded into memory.
     */
    private void resetFirstSync() throws SQLException {
        final UserDao userDao = new UserDao(this.connectionSource);
        final UpdateBuilder<User, String> updateBuilder = userDao.updateBuilder();
        updateBuilder.updateColumnValue("firstSync", false);
        updateBuilder.where().eq("firstSync", true);
        updateBuilder.update();
    }

    /**
     * With no where clause, the UPDATE sets drmConversionDone to false on every reading state row.
     */
    private void resetDrmConversion() throws SQLException {
        final DocumentReadingStateDao readingStateDao = new DocumentReadingStateDao(this.connectionSource);
        final UpdateBuilder<DocumentReadingState, String> updateBuilder = readingStateDao.updateBuilder();
        updateBuilder.updateColumnValue("drmConversionDone", false);
        updateBuilder.update();
    }

    /**
     * Renumbers note types with one prepared UPDATE whose match value and new value are bound
     * SelectArgs. Between runs only the bound values change, and the statement is never rebuilt.
     */
    private void migrateNoteTypes() throws SQLException {
        final NoteDao noteDao = getNoteDao();
        final UpdateBuilder<Note, Integer> updateBuilder = noteDao.updateBuilder();
        final SelectArg noteTypeQuery = new SelectArg();
        updateBuilder.where().eq("noteType", noteTypeQuery);
        final SelectArg noteTypeUpdate = new SelectArg();
        updateBuilder.updateColumnValue("noteType", noteTypeUpdate);
        final PreparedUpdate<Note> prepared = updateBuilder.prepare();
        noteTypeQuery.setValue(8);
        noteTypeUpdate.setValue(5);
        noteDao.update(prepared);
        noteTypeQuery.setValue(7);
        noteTypeUpdate.setValue(1);
        noteDao.update(prepared);
        // Shifts types 6 down to 0 up by one, working from the top down, so a value just raised is
        // above every value still to be handled. For example, a type 3 note becomes 4 when i is 3,
        // and since i only falls it is never matched again.
        for (int i=6; i>=0; i--) {
            noteTypeQuery.setValue(i);
            noteTypeUpdate.setValue(i+1);
            noteDao.update(prepared);
        }
    }

    /**
     * Writes what the write-ahead log still holds into the database file.
     */
    public final void flush() {
        getWritableDatabase().rawQuery("PRAGMA wal_checkpoint", null).close();
    }

    public final SyncStateDao getSyncStateDao() {
        if (this.syncStateDao==null) {
            try {
                // Same lazy, cached pattern as the other getters, and also cleared by close().
                this.syncStateDao = new SyncStateDao(this.connectionSource);
            } catch (SQLException e) {
            }
        }
        return this.syncStateDao;
    }

}
