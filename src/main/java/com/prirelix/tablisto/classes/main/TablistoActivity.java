package com.prirelix.tablisto.classes.main;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.radaee.pdf.Global;
import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.dialogs.ExchangeCodeDialogFragment;
import com.prirelix.tablisto.classes.dialogs.LoginDialogFragment;
import com.prirelix.tablisto.classes.dialogs.PieceOfPaperDialogFragment;
import com.prirelix.tablisto.classes.dialogs.SimpleChoiceDialogFragment;
import com.prirelix.tablisto.classes.dialogs.SimpleChoiceDialogFragment.SCButton;
import com.prirelix.tablisto.classes.dialogs.SimpleMessageDialogFragment;
import com.prirelix.tablisto.classes.dialogs.UnArchiveLicenseDialogFragment;
import com.prirelix.tablisto.classes.help.intro.HelpIntroDialogFragment;
import com.prirelix.tablisto.classes.help.intro.SubscribeIntroDialogFragment;
import com.prirelix.tablisto.classes.main.billing.TablistoBillingActivity;
import com.prirelix.tablisto.classes.main.collections.browse.SearchSettingsDialogFragment;
import com.prirelix.tablisto.classes.main.collections.details.CollectionDetailsFragment;
import com.prirelix.tablisto.classes.main.collections.details.CollectionDetailsInMemoryFragment;
import com.prirelix.tablisto.classes.main.collections.download.CollectionDownloadFragment;
import com.prirelix.tablisto.classes.main.collections.license.BaseLicenseFragment;
import com.prirelix.tablisto.classes.main.collections.select.DocumentInfoSelectDialogFragment;
import com.prirelix.tablisto.classes.main.gcm.GcmService;
import com.prirelix.tablisto.classes.main.tab.BaseFragment;
import com.prirelix.tablisto.classes.model.Document;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.model.collection.CollectionInfo;
import com.prirelix.tablisto.classes.model.collection.DocumentInfo;
import com.prirelix.tablisto.classes.model.user.User;
import com.prirelix.tablisto.classes.model.user.UserContract;
import com.prirelix.tablisto.classes.search.fragment.SearchAllPdfFragment;
import com.prirelix.tablisto.reader.app.ContentActivity;
import com.prirelix.tablisto.reader.document.OpenDocumentRef;

import java.io.File;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.acra.ACRA;

import unnamed.ImportTask;
import unnamed.AccountManager;
import unnamed.AppConfig;
import unnamed.R;
import unnamed.FileUtils;
import unnamed.AttachmentCallback;
import unnamed.BehaviourTracker;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.ClassInstanceFactory;
import unnamed.CollectionHelper;
import unnamed.CollectionSyncManager;
import unnamed.ConflictResolverListener;
import android.support.v4.content.ContextCompat;
import unnamed.DataManager;
import unnamed.DefaultResultHandler;
import unnamed.DimensionUtils;
import unnamed.DocumentOpenListener;
import unnamed.SearchAllPdfFragmentListener;
import unnamed.EanExtrasUpdater;
import unnamed.EanUriHelper;
import unnamed.EpubImportTask;
import unnamed.FileResultListener;
import unnamed.LicenseListener;
import unnamed.LicenseManager;
import unnamed.PdfImportTask;
import unnamed.ReadingBehaviourUploader;
import unnamed.ResultHandler;
import unnamed.SecretStrings;
import unnamed.SelectionListener;
import unnamed.SyncConflictController;
import unnamed.SyncManager;
import unnamed.MainTabPagerAdapter;
import unnamed.TabScrollListener;
import unnamed.TaskManager;
import unnamed.TextActionListener;
import unnamed.ManualLauncher;
import unnamed.SyncObserver;
import unnamed.UserSyncListener;
import unnamed.ViewAnimations;

/**
 * The base Tablisto activity, shared by all implementations.
 * Includes import functionality, method handlers, tab handling and so on.
 */
public abstract class TablistoActivity extends TablistoBillingActivity
        implements EanExtrasUpdater.UpdateFinishedListener, AttachmentCallback, SelectionListener,
        TextActionListener, LicenseListener, ConflictResolverListener, FileResultListener,
        DocumentOpenListener, UserSyncListener, ViewPager.OnPageChangeListener, SyncObserver, SearchAllPdfFragmentListener,
        ExchangeCodeDialogFragment.ExchangeCodeCallbackListener, SearchSettingsDialogFragment.CallbackListener,
        CollectionDetailsFragment.CallbackListener {

    /**
     * The ViewPager for swiping between tabs
     */
    protected YMMainViewPager viewPager;
    /**
     * Adapter for the ViewPager
     */
    protected MainTabPagerAdapter pagerAdapter;
    /**
     * Hook for switching tabs by code
     */
    protected TabScrollListener tabNavigator;
    /**
     * Stores visibility state for this class
     */
    public static boolean visible = false;
    /**
     * View for animating while initializing the screen
     */
    private View progressWheelView;
    /**
     * Handles activity results that are delegated to it
     */
    private ResultHandler resultHandler;
    /**
     * Uri of the document that is pending to be handled once the user has permissions for it.
     */
    Uri pendingUri;
    /**
     * Document that is waiting to be opened once its download is finished
     */
    private OpenDocumentRef pendingDocumentRef;
    /**
     * Whether a document is being opened in the reader
     */
    private static boolean documentOpen = false;
    /**
     * Set when the login dialog has to be shown once the activity is resumed
     */
    private boolean showLoginOnResume = false;
    /**
     * Helper for showing a dialog to the user
     */
    protected ProgressDialog progressDialog;

    /**
     * Bound background service
     */
    private SingletonService singletonService;
    /**
     * Receives the SingletonService binder after bindSingletonService; serviceBound2 follows
     * whether singletonService is set, and stopBackgroundWork and onDestroy check that flag before
     * touching or unbinding the service.
     */
    private final ServiceConnection serviceConnection2 = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cast requires the service's binder to be a SingletonService.LocalBinder; any
            // other binder type would throw ClassCastException here.
            SingletonService.LocalBinder binder = (SingletonService.LocalBinder) service;
            singletonService = binder.getService();
            serviceBound2 = true;
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // On an unexpected disconnect the last known instance is asked to stop itself before
            // the reference and the bound flag are cleared.
            singletonService.stopSelf();
            singletonService = null;
            serviceBound2 = false;
        }
    };
    private boolean serviceBound2 = false;
    /**
     * Created on the main thread, so every Runnable posted here runs on the UI thread; onCreate
     * creates it again before any use.
     */
    private Handler uiHandler = new Handler();
    /**
     * Page position selected before the current one; onPageSelected reads it to hide the keyboard
     * for the previous tab and then overwrites it.
     */
    private int currentTabIndex;
    /**
     * Together with syncProgressActive this decides the window progress bar: it is hidden only
     * when both flags are false.
     */
    private boolean importProgressActive = false;
    private boolean syncProgressActive = false;
    /**
     * Set when the reader returns to onActivityResult, so the next onStart skips trackAppOpened
     * once and then clears the flag.
     */
    private boolean skipStartAction = false;
    /**
     * Set by launchReader, so the onStop caused by starting the reader skips trackAppClosed once
     * and then clears the flag.
     */
    private boolean openingReader = false;
    /**
     * The options menu, if set
     */
    protected Menu optionsMenu;

    /**
     * Registered through LocalBroadcastManager in onStart and unregistered in onStop, so these two
     * in-app broadcasts are handled only while the activity is started.
     */
    private final BroadcastReceiver selectionReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // The two checks are independent; the intent filter admits only these two actions, so
            // getAction() is not null here.
            if (intent.getAction().equals("bcSelectDocInfo")) {
                // Each element of the "docInfos" array must be a DocumentInfo, because
                // showDocumentInfoSelector casts every entry.
                showDocumentInfoSelector(
                        intent.getParcelableArrayExtra("docInfos"),
                        intent.getParcelableExtra("optionalRequestParcelable"));
            }
            if (intent.getAction().equals("bcOpenLoginDialog")) {
                // When isResumable() returns false, showing the dialog is deferred: the flag is
                // read and cleared in onPostResume, which shows it then.
                if (isResumable()) {
                    LoginDialogFragment.newInstance(0).show(getSupportFragmentManager(), LoginDialogFragment.TAG);
                } else {
                    // Queue it for resuming
                    showLoginOnResume = true;
                }
            }
        }
    };

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        // Window setup, account setup and listener registration come before super.onCreate and
        // setContentView; the window feature in particular must be requested before any content is
        // set.
        uiHandler = new Handler();

        AppConfig.initialize(this);
        AccountManager.getInstance(this);
        // These registrations stay for the lifetime of the activity; onDestroy removes the
        // document listener.
        getSynchronizer().addDocumentListener(this);
        getSynchronizer().addCollectionListener(this);

        // FEATURE_PROGRESS backs the window progress bar that setProgressBarVisible toggles
        // through setProgressBarIndeterminate and setProgressBarVisibility.
        requestWindowFeature(Window.FEATURE_PROGRESS);

        super.onCreate(savedInstanceState);
        // Used only for request code 64206 in onActivityResult.
        resultHandler = new DefaultResultHandler();

        setTransparentBackground();
        // Applies fullscreen flags to the window before the layout is inflated.
        onDismiss();

        // With readAgain false, defaults from reader_preferences are written only if defaults have
        // not been set before, so values the user changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.reader_preferences, false);

        // Binds SingletonService and registers this activity as a SecretStrings listener; see
        // initServices.
        initServices();

        // On recreation the tab id saved by onSaveInstanceState under "selectedTabId" is restored,
        // with -1 when the key is missing; a fresh start uses tab id 4.0.
        final float baseTabId;
        if (savedInstanceState != null) {
            baseTabId = savedInstanceState.getFloat("selectedTabId", -1f);
        } else {
            baseTabId = 4.0F;
        }

        // Setting the main layout
        setContentView(R.layout.main);
        progressWheelView = findViewById(R.id.main_container_progress_wheel);

        viewPager = (YMMainViewPager) findViewById(R.id.pager);

        // Called for its effect on the action bar; the returned ActionBar is not used here.
        getActionBarForTab(baseTabId);

        // Must assign tabNavigator, which is used just below to select the first tab.
        setupTabNavigator();

        // Clearing both progress flags hides the window progress bar at startup.
        setImportProgressVisible(false);
        setSyncProgressVisible(false);

        pagerAdapter = new MainTabPagerAdapter(this, getSupportFragmentManager());

        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        // Keeping as many offscreen pages as there are tabs means no tab fragment is destroyed
        // when the user swipes away from it.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());

        // The dialog is skipped whenever stateFlags has the orientation bit set; onDestroy stores
        // getChangingConfigurations() there and onPause stores -1, which has every bit set, so
        // after a pause the check is always false.
        if (((stateFlags & ActivityInfo.CONFIG_ORIENTATION) != ActivityInfo.CONFIG_ORIENTATION)
                && !AccountManager.getInstance(this).isOfflineUser()
                && getResources().getBoolean(R.bool.option_piece_of_paper_supported)) {
            // The argument is the page index of tab id 3.0 in the adapter.
            PieceOfPaperDialogFragment.newInstance(pagerAdapter.indexOfTab(Float.valueOf(3.0F))).show(getSupportFragmentManager(), PieceOfPaperDialogFragment.TAG);
        }

        // Accept data (EAN codes, url's)
        Intent intent2 = getIntent();

        // A launch from recents or a recreation only restores the tab; any other launch also
        // processes the intent's payload.
        if ((intent2.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY
                || savedInstanceState != null) {
            // Intent is from history, just select the correct tab as normal
            if ((baseTabId != -1)) {
                tabNavigator.onScroll(baseTabId);
            }
        } else {
            // Launches carrying extra_clickforfree never show the help intro.
            if (!getIntent().getBooleanExtra("extra_clickforfree", false)) {
                showHelpIntroIfNeeded();
            }

            // Intent is not from history; accept any data sent to our app, or select a tab on request
            handleIntent(intent2);
            // This branch is reached only with savedInstanceState null, so baseTabId is 4.0 here
            // and selectInitialTab scrolls straight to that tab.
            selectInitialTab(intent2, baseTabId);
        }

        // Created last; onStart, onStop, onDestroy and the sync callbacks all null-check it before
        // use.
        listener = new SyncConflictController(this);
    }

    /**
     * Removes the background of the main window.
     */
    private void setTransparentBackground() {
        // Clearing the decor view background leaves the window without a drawable; onPageSelected
        // repeats this each time a page is selected.
        getWindow().getDecorView().setBackgroundResource(0);
    }

    /**
     * Shows at most one intro dialog; nothing is shown when the feature is off or the current
     * version code is already recorded as having shown the intro.
     */
    private void showHelpIntroIfNeeded() {
        // Show the help intro once per app version
        if (!getResources().getBoolean(R.bool.option_help_intro_supported)) {
            return;
        }

        if (syncStatus.isIntroShownVersion(AppConfig.getVersionCode())) {
            return;
        }

        boolean hasSync = !AccountManager.getInstance(this).isOfflineUser();
        // A user with licenses gets the plain help intro; a user without licenses gets either the
        // subscription intro or the help intro in its no-license form.
        boolean hasNoLicenses = LicenseManager.getInstance().licenses.size() == 0;

        if (!hasNoLicenses) {
            HelpIntroDialogFragment.newInstance(hasSync, false).show(getSupportFragmentManager(), HelpIntroDialogFragment.simpleName);
        } else {
            if (getResources().getBoolean(R.bool.option_subscription_intro_supported)) {
                notifyLoginDialog();
            } else {
                HelpIntroDialogFragment.newInstance(hasSync, true).show(getSupportFragmentManager(), HelpIntroDialogFragment.simpleName);
            }

            // The version code is recorded only in the no-license branch.
            syncStatus.setIntroShownVersion(AppConfig.getVersionCode());
        }
    }

    /**
     * Also called from onActivityResult when request code 7 returns result 199.
     */
    public final void notifyLoginDialog() {
        SubscribeIntroDialogFragment.newInstance().show(getSupportFragmentManager(), SubscribeIntroDialogFragment.TAG);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The selected tab sees every key event first; its return value is ignored, and normal
        // dispatch always continues.
        BaseFragment fragment = onRefreshed();
        if (fragment != null) {
            fragment.handleKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Hides the status bar.
     */
    @SuppressLint("InlinedApi")
    private void onDismiss() {
        // FLAG_FULLSCREEN applies on every version; from API 16 the decor view also gets
        // SYSTEM_UI_FLAG_FULLSCREEN.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= 16) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is not called, so getIntent() keeps returning the launch intent, and only
        // handleIntent sees the new one.
        handleIntent(intent);
    }

    /**
     * Handles a new <code>Intent</code> which was given to this app; Tries to extract data from
     * it and use that to drive the app.
     */
    private void handleIntent(Intent intent2) {
        // A missing source string becomes empty so the equals check below cannot throw.
        if (intent2.hasExtra("extra_intent_source")) {
            String source = intent2.getStringExtra("extra_intent_source");
            if (source == null) {
                source = "";
            }

            // Only launches whose source matches GcmService.TAG are tracked as opened from a push
            // message.
            if (source.equals(GcmService.TAG)) {
                BehaviourTracker.trackAppOpenedFromPush(this);
            }
        }

        // Document passed in the intent
        OpenDocumentRef uidFromNotification = intent2.getParcelableExtra("extra_opendocref");
        // Only the first present payload is handled, in this order: document reference, kiosk URI,
        // EAN code, tab id, then the intent's data URI as a file to import.
        if (uidFromNotification != null) {
            final OpenDocumentRef docRef = uidFromNotification;
            // Kept so that onItemRemoved can open the document once a needed download finishes;
            // onOpenDocument clears it.
            pendingDocumentRef = uidFromNotification;

            // The document is opened 500 ms later through a Handler on the calling thread's
            // looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public final void run() {
                    onDocumentOpened(docRef);
                }
            }, 500);
        } else {
            // The extra key is matched exactly as written; a URI found under it opens the
            // collection in preview mode.
            Uri openKioskUri = (Uri) intent2.getParcelableExtra("extra_openkiosnavigateToTabkuri");
            if (openKioskUri != null) {
                openCollectionFromUri(openKioskUri);
            } else {

                // EAN code selected or shared, now try to open the corresponding product
                if (intent2.getStringExtra("EXTRA_OPEN_KIOSK_EAN") != null) {
                    // EAN extras open the collection with isPreview false, while URIs go through
                    // openCollectionFromUri with true.
                    openCollectionFromIds(
                            intent2.getStringExtra("EXTRA_OPEN_KIOSK_EAN"),
                            intent2.getStringExtra("EXTRA_OPEN_KIOSK_EAN_EXTRA"),
                            false);
                } else {
                    // Select the appropriate tab
                    if (intent2.getIntExtra("extra_opentab_id", -1) >= 0) {
                        // The int extra becomes a float tab id, e.g. 2 selects tab id 2.0; the
                        // check above guarantees it is not negative.
                        float firstTabId = intent2.getIntExtra("extra_opentab_id", -1);
                        firstTabId = (firstTabId == -1 ? 4.0F : firstTabId);
                        onProgressChanged(firstTabId);
                    } else {
                        // The data URI is treated as a file to import only when no other payload
                        // was present.
                        Uri data = intent2.getData();

                        if (data != null) {
                            startImport(data);
                        }
                    }
                }
            }
        }
    }

    private void openCollectionFromUri(Uri openKioskUri) {
        // parseEanUri splits the URI into the EAN and its extra, which then go through the same
        // path as EAN extras.
        EanUriHelper.EanCombi eanCombi = EanUriHelper.parseEanUri(openKioskUri);
        openCollectionFromIds(eanCombi.ean, eanCombi.eanExtra, true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Marks the activity as visible while it is started.
        visible = true;

        // These listener registrations are removed again in onStop.
        getSynchronizer().addUserListener(this);
        getSynchronizer().addCollectionListener(this);

        // skipStartAction is consumed once, so returning from the reader is not tracked as a fresh
        // app open.
        if (!skipStartAction) {
            BehaviourTracker.trackAppOpened(this);
        } else {
            skipStartAction = false;
        }

        if (listener != null) {
            listener.registerReceiver();
        }

        // Registering the selection receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("bcSelectDocInfo");
        intentFilter.addAction("bcOpenLoginDialog");

        // Registration here pairs with the unregisterReceiver call in onStop.
        LocalBroadcastManager.getInstance(this).registerReceiver(selectionReceiver, intentFilter);

        User user = AccountManager.getUser(this);

        // A guest user when guest accounts are not supported triggers onContractUpdated for that
        // user's uid.
        if (user.isEmptyUser() && !getResources().getBoolean(R.bool.option_guest_accounts_supported)) {
            onContractUpdated(false, user.getUid());
        }

        // Licenses are reloaded for the current user only when none are loaded.
        if (LicenseManager.getInstance().licenses.size() == 0) {
            LicenseManager.getInstance().reload(user);
        }

        try {
            // Any stored user contract triggers onContractUpdated; an SQLException while counting
            // is ignored so onStart can complete.
            if (DatabaseManager.getHelper().getUserContractDao().countOf() > 0L) {
                onContractUpdated(false, user.getUid());
            }
        } catch (SQLException e) {
            // ignore
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        visible = true;
        // Removes the listeners added in onStart.
        getSynchronizer().removeUserListener(this);
        getSynchronizer().removeCollectionListener(this);

        // openingReader is consumed once, so the stop caused by launching the reader is not
        // tracked as closing the app.
        if (!openingReader) {
            BehaviourTracker.trackAppClosed(this);
        } else {
            openingReader = false;
        }

        if (listener != null) {
            listener.unregisterReceiver();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(selectionReceiver);
    }

    /**
     * Start the import task to import the file given in the Uri. The user is
     * asked to permission for external storage if needed
     */
    private void startImport(Uri uri) {
        // Guest users cannot import; the error dialog appears only when isResumable() is true,
        // otherwise the request is dropped silently.
        if (AccountManager.getUser(this).isEmptyUser()) {
            if (isResumable()) {
                // Guest users may not import documents
                String title = getString(R.string.import_error_login_title);
                String body = getString(R.string.import_error_login);
                SimpleMessageDialogFragment.createErrorMessage(title, body).show(getSupportFragmentManager(), SimpleMessageDialogFragment.MESSAGE_DIALOG_TAG);
            }

            return;
        }

        // Check permission for external storage if needed
        int externalStorage = ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE");
        // onPermissionGranted reads pendingUri, so it is set before either branch, whether
        // permission is already held or must be requested with request code 2.
        pendingUri = uri;

        if (externalStorage == PackageManager.PERMISSION_GRANTED) {
            onPermissionGranted();
        } else {
            ActivityCompat
                    .requestPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE"},
                            2);
        }
    }

    @Override
    protected final void onPermissionDenied() {
        // Permission denied
        if (isResumable()) {
            // When the activity can show a dialog the denial is explained there; otherwise a toast
            // carries the same message.
            String title = getString(R.string.import_error_login_title_permission);
            String body = getString(R.string.import_error_login_permission);
            SimpleMessageDialogFragment.createErrorMessage(title, body)
                    .show(getSupportFragmentManager(), SimpleMessageDialogFragment.MESSAGE_DIALOG_TAG);
        } else {
            ManualLauncher.showToastText(this, getString(R.string.import_error_login_permission));
        }
    }

    @Override
    protected final void onPermissionGranted() {
        // Precondition: startImport has set pendingUri, since uri.toString() below would throw on
        // null.
        final Uri uri = pendingUri;

        // Licenses whose local-only URL equals the URI's string form mark a file that was imported
        // before; none means a fresh import.
        ArrayList<License> licenses = LicenseManager.getInstance().getLicensesByLocalOnlyUrl(uri.toString());

        if (licenses.size() == 0) {
            // Start the import
            importUri(uri);
        } else {
            // Ask whether to open the already imported document or to import it again
            final OpenDocumentRef docRef = new OpenDocumentRef(licenses.get(0), 0);
            // Posting delays the dialog to a later main-loop pass, and it is shown only if
            // isResumable() is true when the Runnable runs.
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Order matters: onAttachmentsChanged with type 1 reads the reference at index
                    // 0 to open it, and onAttachmentsRemoved with type 1 reads the URI at index 1
                    // to import again.
                    ArrayList<Parcelable> params = new ArrayList<>();
                    params.add(docRef);
                    params.add(uri);

                    if (isResumable()) {
                        // Dialog type 1 offers "open" and "import"; its answer comes back through
                        // onAttachmentsChanged or onAttachmentsRemoved with type 1.
                        SimpleChoiceDialogFragment.newWithParcelables(1,
                                params,
                                null,
                                getResources().getString(
                                        R.string.import_already_imported_title),
                                getResources()
                                        .getString(
                                                R.string.import_already_imported_message),
                                getString(R.string.open),
                                getString(R.string.import_do))
                                .show(getSupportFragmentManager(),
                                        SimpleChoiceDialogFragment.CHOICE_DIALOG_TAG);
                    }
                }
            });
        }
    }

    @Override
    public final void onAttachmentsChanged(int type, ArrayList<Parcelable> params, String tag) {
        // The superclass handles the call first; type 1 opens the already imported document, type
        // 2 goes to the selected tab, and other types reach only the superclass.
        super.onAttachmentsChanged(type, params, tag);
        if (type == 1) {
            // Opens the reference at index 0 of the parameters built by onPermissionGranted, if it
            // is there.
            if (params != null && params.size() > 0 && params.get(0) instanceof OpenDocumentRef) {
                onDocumentOpened((OpenDocumentRef) params.get(0));
            }
        } else if (type == 2) {
            if (viewPager != null && pagerAdapter != null) {
                BaseFragment fragment = onRefreshed();
                if (fragment != null) {
                    fragment.onAttachmentsChanged(type, params, tag);
                }
            }
        }
    }

    @Override
    public final void onSearchSettingsChanged(String tag, int timeId, String typeId, int orderId) {
        // Listener for search dialog in the collection browser
        if (viewPager != null && pagerAdapter != null) {
            // Forwards the collection browser's search settings to the selected tab, if it exists.
            BaseFragment fragment = onRefreshed();
            if (fragment != null) {
                fragment.onSearchSettingsChanged(tag, timeId, typeId, orderId);
            }
        }
    }

    /**
     * Fetch the fragment that is currently being selected.
     */
    private BaseFragment onRefreshed() {
        // Returns null before the adapter is set; otherwise casts the adapter's fragment at the
        // current page, which may be null, to BaseFragment.
        return pagerAdapter == null ? null : (BaseFragment) pagerAdapter.getFragment(viewPager.getCurrentItem());
    }

    /**
     * Shows a dialog for choosing one of the given document infos.
     */
    public final void showDocumentInfoSelector(Parcelable[] docInfoArray, Parcelable optionalRequestParcelable) {
        // Each element is cast to DocumentInfo, so any other Parcelable throws ClassCastException,
        // and a null array throws NullPointerException in the loop.
        ArrayList<DocumentInfo> docInfos = new ArrayList<>();

        for (Parcelable p : docInfoArray) {
            docInfos.add((DocumentInfo) p);
        }

        // The optional parcelable is passed through unchanged to the selection dialog.
        DocumentInfoSelectDialogFragment.newInstance(getString(R.string.select_document_info_title),
                getString(R.string.back_button),
                getString(R.string.select_document_info_message), docInfos,
                optionalRequestParcelable).show(getSupportFragmentManager(), DocumentInfoSelectDialogFragment.TAG);
    }

    @Override
    public final void onAttachmentsMoved(int type, ArrayList<Parcelable> params, String tag, int which) {
        // Type 4 is the first-sync dialog built in onClear, and the pressed button's string
        // resource id picks the sync period, e.g. button_first_sync_last_x_days passes 0 and
        // button_first_sync_all_time passes -1.
        super.onAttachmentsMoved(type, params, tag, which);
        if (type == 4) {
            SyncManager callback = getSynchronizer().getCollectionService();
            // Without a collection service the choice is dropped.
            if (callback != null) {
                if (which == R.string.button_first_sync_self) {
                    callback.setSyncPeriodAndStart(2);
                    // Besides starting the sync, this choice opens the account screen.
                    ManualLauncher.openMyAccount(this, false);
                } else if (which == R.string.button_first_sync_all_time) {
                    callback.setSyncPeriodAndStart(-1);
                } else if (which == R.string.button_first_sync_last_x_days_second) {
                    callback.setSyncPeriodAndStart(4);
                } else if (which == R.string.button_first_sync_last_x_days) {
                    callback.setSyncPeriodAndStart(0);
                } else if (which == R.string.button_first_sync_later) {
                    callback.setSyncPeriodAndStart(3);
                }
            }
        } else if (type == 8) {
            // Type 8 is forwarded unchanged to the selected tab.
            if (viewPager != null && pagerAdapter != null) {
                BaseFragment fragment = onRefreshed();
                if (fragment != null) {
                    fragment.onAttachmentsMoved(type, params, tag, which);
                }
            }
        }

    }

    @Override
    public final void onAttachmentsRemoved(int type, ArrayList<Parcelable> params, String tag) {
        // Type 1 is the "import" answer from onPermissionGranted's dialog and re-imports the URI
        // at index 1 without another duplicate check; type 2 goes to the selected tab.
        super.onAttachmentsRemoved(type, params, tag);
        if (type == 1) {
            if (params != null && params.size() > 1 && params.get(1) instanceof Uri) {
                importUri((Uri) params.get(1));
            }
        } else if (type == 2) {
            if (viewPager != null && pagerAdapter != null) {
                BaseFragment fragment = (BaseFragment) pagerAdapter.getFragment(viewPager.getCurrentItem());
                if (fragment != null) {
                    fragment.onAttachmentsRemoved(type, params, tag);
                }
            }
        }
    }

    private void importUri(Uri uri) {
        // File type is decided first from the URI text, then for content URIs from the resolver's
        // MIME type; e.g. a content URI typed application/octet-stream is imported as EPUB, and an
        // unrecognized URI does nothing, with no progress or message.
        boolean isPdfFile = false;
        boolean isEpubFile = false;
        ImportTask importTask = null;

        if (FileUtils.isPdfFile(uri.toString())) {
            isPdfFile = true;
        } else if (FileUtils.isEpubFile(uri.toString())) {
            isEpubFile = true;
        } else if ("content".equals(uri.getScheme())) {
            String mimeTypeName = getContentResolver().getType(uri);

            if (mimeTypeName != null) {
                if ("application/pdf".equals(mimeTypeName)) {
                    isPdfFile = true;
                } else if ("application/epub+zip".equals(mimeTypeName) ||
                        "application/octet-stream".equals(mimeTypeName)) {
                    isEpubFile = true;
                }
            }
        }

        if (isPdfFile) {
            // Global.a(this) is called only on the PDF path, before the task is created.
            Global.a(this);
            importTask = new PdfImportTask();
        } else if (isEpubFile) {
            importTask = new EpubImportTask();
        }

        if (importTask != null) {
            View progressBarLayout;

            // The first import inflates the stub, which removes it from the hierarchy; later
            // imports find it null and look up the inflated layout by its own id.
            ViewStub viewStub = (ViewStub) findViewById(R.id.stub_progress_bar_import_layout);
            if (viewStub != null) {
                progressBarLayout = viewStub.inflate();
            } else {
                progressBarLayout = findViewById(R.id.progress_bar_import_layout);
            }

            final ProgressBar progressBar = (ProgressBar) progressBarLayout.findViewById(R.id.progress_bar);
            TextView progressBarLabel = (TextView) progressBarLayout.findViewById(R.id.progress_bar_label);

            // Set for initial display
            progressBar.setMax(5);
            // Starts at 1 of 5 so the bar shows some progress at once.
            progressBar.setProgress(1);
            progressBarLabel.setText(getResources().getString(R.string.progress_bar_label_import));

            // Shows the import layout, which exists by now because the stub was inflated above.
            showProgressLayout(R.id.progress_bar_import_layout);
            // This activity is passed as the listener, and it implements onFileResult, where the
            // import is finished.
            SecretStrings.getInstance().startDownload(importTask, getResources().getDisplayMetrics(),
                    AccountManager.getUser(this), uri, AppConfig.getDefaultFolderName(), this);

            // Set for a later display
            uiHandler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    // Advances to 2 only if the bar is still at 1 after 1000 ms; e.g. when
                    // finishImport has already set it to its max of 5, it is left there.
                    if (!isFinishing()) {
                        if (progressBar != null && progressBar.getProgress() == 1) {
                            progressBar.setProgress(2);
                        }
                    }
                }
            }, 1000);
        }
    }

    private void showProgressWheelTemporarily() {
        // Shows the wheel and starts its frame animation; the Runnable below stops and hides it
        // after 3000 ms whatever happens.
        progressWheelView.setVisibility(View.VISIBLE);
        // A View's findViewById also matches the view itself, so this returns progressWheelView,
        // which carries this id.
        View progressWheel = progressWheelView.findViewById(R.id.main_container_progress_wheel);
        ViewAnimations.setFrameAnimationRunning(progressWheel, true);

        // To prevent eternal spinning
        uiHandler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                if (progressWheelView != null) {
                    View progressWheel = progressWheelView.findViewById(R.id.main_container_progress_wheel);
                    ViewAnimations.setFrameAnimationRunning(progressWheel, false);
                    progressWheelView.setVisibility(View.GONE);
                }
            }
        }, 3000);
    }

    /**
     * @param id The particular progress bar to show
     */
    private void showProgressLayout(int id) {
        // No null check, so the layout must exist; both callers inflate its stub before calling.
        YMProgressBarFrameLayout progressBarLayout = (YMProgressBarFrameLayout) findViewById(id);

        if (progressBarLayout.getVisibility() == View.GONE) {
            progressBarLayout.setVisibility(View.VISIBLE);
        }
    }

    public final void hideProgressLayout(int id) {
        YMProgressBarFrameLayout progressBarLayout = (YMProgressBarFrameLayout) findViewById(id);

        // Tolerates a layout that was never inflated, since hiding runs from several callbacks
        // that may arrive before any import or sync.
        if (progressBarLayout != null) {
            if (progressBarLayout.getVisibility() == View.VISIBLE) {
                progressBarLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void onFileResult(int resultMessageId, File importFile) {
        // Called as the FileResultListener when an import task ends.
        finishImport(resultMessageId, importFile);
    }

    private void finishImport(int resultMessageId, File importFile) {
        // Fills the bar, then hides the layout 350 ms later so the full bar is briefly visible.
        View progressBarLayout = findViewById(R.id.progress_bar_import_layout);

        // The layout is missing only when no import inflated it, in which case there is no bar to
        // fill.
        if (progressBarLayout != null) {
            ProgressBar progressBar = (ProgressBar) progressBarLayout.findViewById(R.id.progress_bar);
            progressBar.setProgress(progressBar.getMax());
        }

        uiHandler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                hideProgressLayout(R.id.progress_bar_import_layout);
            }
        }, 350);

        // A message id of 0 means success and shows nothing; any other id is shown as an error
        // dialog when isResumable() is true.
        if (resultMessageId != 0) {
            Object[] errorData = {getString(resultMessageId), importFile};

            if (isResumable()) {
                String title = getString(R.string.import_error_title);
                String body = getString(resultMessageId);
                SimpleMessageDialogFragment.createErrorMessage(title, body).show(getSupportFragmentManager(), SimpleMessageDialogFragment.MESSAGE_DIALOG_TAG);
            }
        }

    }

    private void bindSingletonService() {
        // Starting the service before binding keeps it running after the activity unbinds, until
        // it stops itself or is stopped.
        startService(new Intent(this, SingletonService.class));
        bindService(new Intent(this, SingletonService.class), serviceConnection2, Context.BIND_AUTO_CREATE);
    }

    private void unbindSingletonService() {
        unbindService(serviceConnection2);
    }

    private void initServices() {
        // DataManager is obtained with the application context, and this activity is registered as
        // a SecretStrings listener; onDestroy calls SecretStrings.shutdown.
        DataManager.getInstance(getApplicationContext());
        bindSingletonService();
        LicenseManager.getInstance();
        SecretStrings.getInstance().addListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current tab id, or -1 before the pager is ready, which onCreate then skips.
        outState.putFloat("selectedTabId", getSelectedTabWeight());
    }

    /**
     * Selects the tab requested by the intent, or the first tab if none was given.
     */
    private void selectInitialTab(Intent intent, float tabId) {
        // The negated comparison also catches NaN; a negative id falls back to the intent's tab
        // extra, or else to the id of the first page.
        if (!(tabId >= 0.0F)) {
            if (getIntent().hasExtra("extra_opentab_id")) {
                tabId = intent.getFloatExtra("extra_opentab_id", 4.0F);
            } else {
                tabId = pagerAdapter.getTabId(0);
            }
        }
        // An unknown tab id is reported to ACRA without crashing, so startup continues on whatever
        // page the pager shows.
        try {
            tabNavigator.onScroll(tabId);
        } catch (Exception e) {
            Object[] errorData = {tabId, e};
            ACRA.getErrorReporter()
                    .handleSilentException(new Exception("Custom exception @ initTabSelected: Tab not found (anymore) for item " + tabId + ", "
                            + e));
        }
    }

    @Override
    public final void onProgressChanged(float tabId) {
        // Selects the tab with this id; handleIntent uses it for tab ids passed in an intent.
        tabNavigator.onScroll(tabId);
    }

    private void stopBackgroundWork() {
        // The service is shut down only while bound, since singletonService is null otherwise.
        if (serviceBound2) {
            singletonService.shutdown();
        }
    }

    @Override
    public void onDestroy() {
        // Removes the document listener added in onCreate, shuts down DataManager and unbinds the
        // service before super.onDestroy.
        getSynchronizer().removeDocumentListener(this);
        DataManager.getInstance(getApplicationContext()).shutdown();

        if (serviceBound2) {
            unbindSingletonService();
        }

        super.onDestroy();

        // Dismissing a still-showing progress dialog avoids leaving its window attached to a
        // destroyed activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        SecretStrings.shutdown();

        // Worked case: a rotation yields getChangingConfigurations() with CONFIG_ORIENTATION set,
        // so tasks survive; a normal finish yields 0, so all tasks are cancelled and the queue
        // cleared.
        if (((stateFlags = getChangingConfigurations()) & ActivityInfo.CONFIG_ORIENTATION) != ActivityInfo.CONFIG_ORIENTATION) {
            TaskManager.cancelAllTasks();
            TaskManager.clearTaskQueue();
        }

        if (listener != null) {
            listener.unbindSyncService();
        }
    }

    /**
     * Notifies the Android backup service that data has changed
     */
    private void notifyBackupDataChanged() {
        BackupManager backupManager = new BackupManager(this);
        // Asks the Android backup service to schedule a backup; onPause calls this on every pause.
        backupManager.dataChanged();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The cast selects the LicenseListener overload; onPause removes the listener again.
        DataManager.getInstance(getApplicationContext()).addListener((LicenseListener) this);
        // Every resume clears the document-open flag, including the return from the reader.
        documentOpen = false;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Show the login dialog that was queued while the activity was not resumed
        if (showLoginOnResume) {
            // The login dialog deferred by selectionReceiver is shown here, once the activity has
            // fully resumed.
            showLoginOnResume = false;
            LoginDialogFragment.newInstance(0).show(getSupportFragmentManager(), LoginDialogFragment.TAG);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // onPause also removes the DataManager listener and sets stateFlags to -1, which
        // onCreate's orientation check reads.
        notifyBackupDataChanged();

        DataManager.getInstance(getApplicationContext()).removeListener(this);

        stateFlags = -1;
    }

    /**
     * Shows the dialog for searching in all PDFs
     */
    public final void showSearchAllPdf(String keyword) {
        FragmentManager fm = getSupportFragmentManager();
        // An existing dialog is reused as is, so a new keyword is ignored when one is already
        // attached; a visible dialog is not shown twice.
        SearchAllPdfFragment dialog = (SearchAllPdfFragment) fm.findFragmentByTag("SearchAllPdfFragment");

        if (dialog == null) {
            dialog = SearchAllPdfFragment.newInstance(keyword);
        }

        if (!dialog.isVisible()) {
            dialog.show(fm, "SearchAllPdfFragment");
        }
    }

    /**
     * Returns the floating-point tab id that is currently being used
     */
    public final float getSelectedTabWeight() {
        // Returns -1 when the pager or adapter is missing; otherwise the id of the current page's
        // tab.
        return viewPager != null && pagerAdapter != null ? pagerAdapter.getTabId(viewPager.getCurrentItem()).floatValue() : -1f;
    }

    public final void setImportProgressVisible(boolean isVisible) {
        // Worked case: with import and sync both active, ending the import leaves the bar visible
        // because sync is still active; only when both flags are false is it hidden.
        importProgressActive = isVisible;

        if (importProgressActive) {
            setProgressBarVisible(true);
        } else {
            if (!importProgressActive && !syncProgressActive) {
                setProgressBarVisible(false);
            }
        }
    }

    public final void setSyncProgressVisible(boolean isVisible) {
        // Same rule as setImportProgressVisible, seen from the sync side.
        syncProgressActive = isVisible;

        if (syncProgressActive) {
            setProgressBarVisible(true);
        } else {
            if (!importProgressActive && !syncProgressActive) {
                setProgressBarVisible(false);
            }
        }
    }

    private void setProgressBarVisible(boolean isVisible) {
        // Toggles the window progress bar requested with FEATURE_PROGRESS in onCreate, always as
        // an indeterminate bar.
        if (isVisible) {
            setProgressBarIndeterminate(true);
            setProgressBarVisibility(true);
        } else {
            setProgressBarIndeterminate(false);
            setProgressBarVisibility(false);
        }
    }

    /**
     * Asks the user to accept the terms
     */
    @Override
    protected final void onAuthenticationRetry() {
        // Builds decline, view and accept buttons for choice dialog type 11; the dialog is built
        // every time but shown only when isResumable() is true.
        ArrayList<SCButton> scButtons = new ArrayList<>();
        String cancel = getString(R.string.login_terms_not_accepted_button_decline);
        scButtons.add(new SCButton(R.string.login_terms_not_accepted_button_decline, cancel, 0));
        String view = getString(R.string.login_terms_not_accepted_button_view);
        scButtons.add(new SCButton(R.string.login_terms_not_accepted_button_view, view, 0, (byte) 0));
        String accept = getString(R.string.login_terms_not_accepted_button_accept);
        scButtons.add(new SCButton(R.string.login_terms_not_accepted_button_accept, accept, 0));

        SimpleChoiceDialogFragment sodf = SimpleChoiceDialogFragment.newWithButtons(
                11,
                getString(R.string.login_terms_not_accepted_title, getString(R.string.app_name)),
                getString(R.string.login_terms_not_accepted_msg, getString(R.string.app_name), getString(R.string.company_name)),
                scButtons,
                false);

        if (isResumable()) {
            sodf.show(getSupportFragmentManager(), SimpleChoiceDialogFragment.CHOICE_EOD_TAG);
        }
    }

    @Override
    public void onUserAuthenticationChanged(User user, boolean success, int parameters, boolean immediateMessage, boolean notifyUI, UserContract userContract) {
        // After the superclass handles the change, a parameters value of 2 hides the sync progress
        // layout unless the activity is finishing.
        super.onUserAuthenticationChanged(user, success, parameters, immediateMessage, notifyUI, userContract);

        // Hide progress indicator
        if (!isFinishing() && parameters == 2) {
            hideProgressLayout(R.id.progress_bar_sync_layout);
        }
    }

    @Override
    public final void onSyncSuccess() {
        if (listener != null) {
            // Passes resolution 1 on success and 2 on failure to the sync conflict controller.
            listener.setResolution(1);
        }
    }

    @Override
    public final void onSyncFailure() {
        if (listener != null) {
            listener.setResolution(2);
        }
    }

    @Override
    public final void onResultsReceived(HashMap<String, Class<?>> results) {
    }

    @Override
    public final void onUserUpdated(User user, boolean updateResult) {
        // The menu is always refreshed; the rest runs only when the update is for the current
        // user.
        invalidateOptionsMenu();

        if (user.equals(AccountManager.getUser(this))) {
            // Reloads data for the user and uploads stored reading behaviours.
            DataManager.getInstance(getApplicationContext()).reload(user);

            ReadingBehaviourUploader readingBehaviourUploader = new ReadingBehaviourUploader();
            readingBehaviourUploader.uploadBehaviours(this);

            // A user sync is queued only while ContentActivity.started2 is false.
            if (!ContentActivity.started2) {
                onUserConflict(AccountManager.getUser(this), AppConfig.getAndroidId(), AppConfig.getDeviceDescription());
            }

            // Update EANs, if not done yet
            EanExtrasUpdater eanExtrasUpdater = new EanExtrasUpdater(syncStatus);
            // The EAN extras upgrade runs only until syncStatus records it as done; its end
            // arrives in onFinished.
            if (!syncStatus.isEanExtrasUpgradeDone()) {
                eanExtrasUpdater.addListener(this);
                eanExtrasUpdater.startEanUpdate();
            }
        }
    }

    @Override
    public final void onFinished(boolean fullUpdate) {
        // Only a full EAN update queues another user sync.
        if (fullUpdate) {
            onUserConflict(AccountManager.getUser(this), AppConfig.getAndroidId(), AppConfig.getDeviceDescription());
        }
    }

    @Override
    public final void onUserConflict(User user, String androidId, String deviceDescription) {
        if (listener != null) {
            // Queues a user sync for this device's id and description, with false as the last
            // argument.
            listener.queueUserSync(user, androidId, deviceDescription, false);
        }
    }

    @Override
    public final void onUserSelected(User user) {
        // Hides the sync progress and refreshes the menu for any selected user.
        hideProgressLayout(R.id.progress_bar_sync_layout);

        invalidateOptionsMenu();

        if (!user.equals(AccountManager.getUser(this))) {

        }
    }

    private void showSyncProgress(int current, int max) {
        View progressBarLayout;

        // The sync layout is inflated from its stub on first use, as in importUri.
        ViewStub viewStub = (ViewStub) findViewById(R.id.stub_progress_bar_sync_layout);
        if (viewStub != null) {
            progressBarLayout = viewStub.inflate();
        } else {
            progressBarLayout = findViewById(R.id.progress_bar_sync_layout);
        }

        ProgressBar syncProgressBar = (ProgressBar) progressBarLayout.findViewById(R.id.progress_bar);
        TextView progressBarLabel = (TextView) progressBarLayout.findViewById(R.id.progress_bar_label);

        // The bar is shown only for more than 3 steps; e.g. current 2 and max 10 shows a bar at 2
        // of 10 labelled with the syncing text and "2/10", while max 3 leaves it untouched.
        if (max > 3) {
            showProgressLayout(R.id.progress_bar_sync_layout);
            syncProgressBar.setMax(max);
            syncProgressBar.setProgress(current);
            progressBarLabel.setText(getString(R.string.progress_bar_label_syncing) + " " + current + "/" + max);
        }
    }

    @Override
    public final void onRefresh() {
        invalidateOptionsMenu();
    }

    @Override
    public final void onPageSelected(int position) {
        // Clears the window background again on every page change.
        setTransparentBackground();

        // Nothing but the position update at the end happens when the page's fragment does not
        // exist yet.
        Fragment focussed = pagerAdapter.getFragment(position);

        if (focussed != null) {
            // Hides the keyboard through the previous tab's fragment before switching.
            Fragment currentFocussed = pagerAdapter.getFragment(currentTabIndex);
            if (currentFocussed != null) {
                DimensionUtils.hideKeyboard(((BaseFragment) currentFocussed).getActivity());
            }

            // Updates the action bar for the newly selected tab's id.
            getActionBarForTab(pagerAdapter.getTabId(position).floatValue());

            // Refresh the fragment, so UI changes get immediately applied
            BaseFragment baseFragment = (BaseFragment) focussed;
            // onTabShown lets the tab refresh its UI as soon as it becomes visible.
            baseFragment.onTabShown();

            // Guest users landing on tab 1.0 get the dialog that points to the page of tab 3.0,
            // provided the feature is on and the activity can show dialogs.
            if (pagerAdapter.indexOfTab(Float.valueOf(1.0F)) == position
                    && AccountManager.getUser(this) != null
                    && AccountManager.getUser(this).isEmptyUser()
                    && getResources().getBoolean(R.bool.option_piece_of_paper_supported)
                    && isResumable()) {
                PieceOfPaperDialogFragment.newInstance(pagerAdapter.indexOfTab(Float.valueOf(3.0F))).show(getSupportFragmentManager(), PieceOfPaperDialogFragment.TAG);
            }

            // Only tab navigation mode keeps the action bar's selection and its tab spinner in
            // step with the pager.
            if (getSupportActionBar().getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
                // Simply switch to the tab
                getSupportActionBar().setSelectedNavigationItem(position);

                // Also update the tab spinner of the action bar, if there is one
                Spinner spinner = findActionBarSpinner();
                // The spinner may be absent, in which case only the navigation item is updated.
                if (spinner != null) {
                    spinner.setSelection(position);
                }
            }
        }

        // Keep track of the current position
        currentTabIndex = position;
    }

    /**
     * Looks up the tab spinner of the platform action bar by reflection.
     */
    private Spinner findActionBarSpinner() {
        // Reads private fields of the platform action bar view by reflection; any failure, such as
        // a missing view or field, returns null instead of throwing.
        Spinner result = null;

        try {
            // Looks up the platform's own "action_bar" view id at run time.
            int uid = getResources().getIdentifier("action_bar", "id", "android");

            View viewActionBar = findViewById(uid);
            Field actionBarField = viewActionBar.getClass().getDeclaredField("mTabScrollView");

            actionBarField.setAccessible(true);

            Object actionBar = actionBarField.get(viewActionBar);
            if (actionBar == null) {
                result = null;
            } else {
                Field spinnerField = actionBar.getClass().getDeclaredField("mTabSpinner");

                spinnerField.setAccessible(true);
                Object spinner = spinnerField.get(actionBar);
                result = spinner != null ? (Spinner) spinner : null;
            }
        } catch (Exception ignored) {
        }

        return result;
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onBackPressed() {
        // Runs the full back handling for a real key press.
        handleBackPress(true);
    }

    /**
     * Whether another tab than the default tab is selected
     */
    public final boolean showLoginDialog() {
        // Returns true when the current tab is not tab 4.0 and there is more than one page; -1
        // from getSelectedTabWeight also counts as not 4.0.
        float from = getSelectedTabWeight();
        return !(from == 4.0F) && pagerAdapter.getCount() > 1;
    }

    /**
     * Handle the back button when it is pressed, causing the tabs to rotate and go back to the first one.
     */
    public boolean handleBackPress(boolean userPressed) {

        // Order: a sortable tab consumes the press; a call with userPressed false stops there with
        // false; otherwise, with no back stack, the user is sent to tab 4.0 first, and only on
        // that tab does the default back handling run.
        if (viewPager != null && pagerAdapter != null) {


            BaseFragment currentFragment=onRefreshed();
            // A sortable current tab swallows the press entirely, even when userPressed is false.
            if(currentFragment!=null&&(currentFragment).isSortable())
            return true;

            if (!userPressed) {
                return false;
            }

            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                // Worked case: on tab 2.0 with an empty back stack, back scrolls to tab 4.0 and
                // returns true, so the activity stays open.
                if (showLoginDialog()&&tabNavigator != null) {
                    tabNavigator.onScroll(4.0F);
                    return true;
                }
            }
        }


        // The default handling may finish the activity, and background work is stopped only then.
        super.onBackPressed();

        if(isFinishing()){
            // Cancel all threads
            stopBackgroundWork();
        }

        return false;
    }

    public final boolean isTabSelected(float tabId) {
        // Compares page indexes, so the tab id must exist in the adapter.
        return viewPager.getCurrentItem() == pagerAdapter.indexOfTab(Float.valueOf(tabId));
    }

    @Override
    public final void onItemChanged(String itemId, int oldState, int newState) {
    }

    /**
     * Called when the license was either failed or succeeded; show any messages
     * here
     */
    @Override
    public final void onLicenseUpdated(License license, String errorMessage, boolean toast) {
        // Only non-toast results show a dialog, when isResumable() is true; a given error message
        // replaces the default text, and a missing title becomes empty.
        if(isResumable()){
            if (!toast) {
                String docName = license.getDocument().getTitle();
                if (docName == null) {
                    docName = "";
                }

                String title = getString(R.string.message_download_failed_title);
                String body;
                if (errorMessage == null) {
                    body = getString(R.string.message_download_failed, docName);
                } else {
                    body = errorMessage;
                }

                SimpleMessageDialogFragment.createErrorMessage(title, body)
                        .show(getSupportFragmentManager(), SimpleMessageDialogFragment.MESSAGE_DIALOG_TAG);
            }
        }
    }

    @Override
    public final void onItemRemoved(String uidRemoved, int oldState, int newState) {
        // Handles a license state change; a rise to state 40 is tracked as a download.
        License license = LicenseManager.getInstance().getLicense(uidRemoved);
        if (license != null) {
            if (newState == 40 && oldState < newState) {
                BehaviourTracker.trackDocumentDownloaded(this, license);
            }

            // Open the pending document once it is downloaded
            final OpenDocumentRef docRef = pendingDocumentRef;

            // A pending document is reopened only when the changed license reaches state 40 and
            // its uid matches the pending reference's primary or secondary license.
            if (docRef != null) {
                if (newState == 40) {
                    License primary = docRef.license;
                    License secondary = docRef.secondaryLicense;

                    // The pending reference must have a primary license, since its uid is read
                    // without a null check.
                    boolean matchesPrimary = license.getUid().equals(primary.getUid());
                    boolean matchesSecondary = false;

                    if (secondary != null) {
                        if (license.getUid().equals(secondary.getUid())) {
                            matchesSecondary = true;
                        }
                    }

                    // The reference gets the fresh license object before onDocumentOpened
                    // evaluates it again; e.g. once secondary license B reaches 40, it no longer
                    // blocks, and the primary license's state decides what happens.
                    if (matchesPrimary || matchesSecondary) {
                        if (matchesPrimary) {
                            docRef.setLicense(license);
                        } else {
                            if (matchesSecondary) {
                                docRef.secondaryLicense = license;
                            }
                        }

                        onDocumentOpened(docRef);
                    }
                }
            }
        }
    }

    @Override
    public final void setUserActive(User user, boolean true2) {
        // Only the current user's active flag hides the sync progress.
        User user2 = AccountManager.getUser(this);
        if (user.equals(user2)) {
            if (true2) {
                hideProgressLayout(R.id.progress_bar_sync_layout);
            }
        }
    }

    @Override
    public final void onUserAdded(int current, int absoluteMax, User user) {
        // Progress for other users is ignored.
        User user2 = AccountManager.getUser(this);
        if (user.equals(user2)) {
            showSyncProgress(current, absoluteMax);
        }
    }

    @Override
    public final void onCollectionsUpdated(CollectionSyncManager.SyncRequest req, boolean immediateMessage,
                                           boolean isEmptyUser, boolean response, boolean secondResponse, boolean immediate,
                                           ArrayList<CollectionInfo> collections) {
        // After the superclass handles the update, the current user's sync status is reset unless
        // immediateMessage is set.
        super.onCollectionsUpdated(req, immediateMessage, isEmptyUser, response, secondResponse,
                immediate, collections);

        if (!immediateMessage) {
            resetSyncStatus(AccountManager.getUser(this).getUid());
        }
    }

    @Override
    public final void onTextCopied(String uid) {
        // An unknown uid is ignored; otherwise the tab with id 2.0 handles the request when it is
        // a BaseLicenseFragment, else the document is downloaded through DataManager.
        LicenseManager mgr = LicenseManager.getInstance();
        License licenseToOpen = mgr.getLicense(uid);

        if (licenseToOpen != null) {

            // Prefer a BaseLicenseFragment on the library tab
            int indexOfShelf = pagerAdapter.indexOfTab(Float.valueOf(2.0F));
            BaseFragment fragment = (BaseFragment) pagerAdapter.getFragment(indexOfShelf);

            if (fragment != null && fragment instanceof BaseLicenseFragment) {
                ((BaseLicenseFragment) fragment).onTextCopied(uid);
            } else if (DataManager.getInstance(this) != null) {
                DataManager.getInstance(this).downloadDocument(this, AccountManager.getUser(this),
                        licenseToOpen.getDocument());
            }
        }
    }

    @Override
    public final void onTextShared(String uid) {
        LicenseManager mgr = LicenseManager.getInstance();
        License licenseToOpen = mgr.getLicense(uid);

        if (licenseToOpen != null) {
            // Builds a reference with 1 as its second argument, no secondary license and
            // contentPageNumber -1, and goes straight to onOpenDocument, bypassing the state
            // checks in onDocumentOpened.
            OpenDocumentRef docRef = new OpenDocumentRef(licenseToOpen, 1);
            docRef.secondaryLicense = null;
            docRef.contentPageNumber = -1;
            onOpenDocument(docRef);
        }
    }

    @Override
    public final void onDocumentOpened(OpenDocumentRef docRef) {
        // Decision by state: a secondary license below 40 or at 50 blocks opening; otherwise a
        // primary at 25 or above and not 39 is unarchived at 50, warned about if expired, opened
        // at 40 or above except 500; a primary below 25 or at 39 is downloaded.
        License licenseToOpen = docRef.license;

        if (licenseToOpen != null) {
            // First download the secondary license if needed
            boolean downloadRequested = false;

            License cl = docRef.secondaryLicense;
            // Worked case: a secondary license at 30 blocks opening but requests no new download,
            // since 30 is not below 25, not 39 and not 50.
            if (cl != null && (cl.getState() < 40 || cl.getState() == 50)) {
                if (cl.getState() < 25 || cl.getState() == 39 || cl.getState() == 50) {
                    DataManager.getInstance(this).downloadDocument(this,
                            AccountManager.getUser(this), cl.getDocument());
                }

                downloadRequested = true;
            }

            if (!downloadRequested) {
                // Worked case: a primary at 10 is downloaded, at 45 it opens, and at 30 when not
                // expired nothing happens in this call.
                if (licenseToOpen.getState() >= 25 && licenseToOpen.getState() != 39) {
                    if (licenseToOpen.getState() == 50) {
                        // Unarchive!
                        if (isResumable()) {
                            String tag = UnArchiveLicenseDialogFragment.UNARCHIVE_DIALOG_TAG;
                            // The second argument is true only for PDF documents when
                            // reader_notebook_supported is on.
                            UnArchiveLicenseDialogFragment dialog = UnArchiveLicenseDialogFragment.createWithLicense(licenseToOpen.getUid(), licenseToOpen.getDocument().isPdfDocument() && ((getResources().getBoolean(R.bool.reader_notebook_supported))));
                            dialog.show(getSupportFragmentManager(), tag);
                        }
                    } else if (licenseToOpen.isExpired()) {
                        if (isResumable()) {
                            String tag = SimpleChoiceDialogFragment.CHOICE_DIALOG_TAG;
                            String title = getString(R.string.license_expire_title);
                            String body = getString(R.string.license_expire_message) + "\n\n" + getString(R.string.license_expire_confirm);
                            SimpleChoiceDialogFragment dialog =
                                    SimpleChoiceDialogFragment.newWithExtraString(licenseToOpen.getUid(), title, body, false);
                            dialog.show(getSupportFragmentManager(), tag);
                        }
                    } else if (licenseToOpen.getState() >= 40 && licenseToOpen.getState() != 500) {
                        // Book is available, open it!
                        onOpenDocument(docRef);
                    }
                } else {
                    // States below 25 and state 39 lead to a download of the primary document.
                    Document docToOpen = licenseToOpen.getDocument();
                    DataManager.getInstance(this).downloadDocument(this, AccountManager.getUser(this), docToOpen);
                }
            }
        }
    }

    @Override
    public final void onOpenDocument(OpenDocumentRef docRef) {
        int requestCode = 1;
        License licenseToOpen = docRef.license;
        // Clearing the pending reference stops onItemRemoved from opening this document again
        // after a later download.
        pendingDocumentRef = null;

        // Only available PDF licenses are marked as opened for the current user.
        if (docRef.license.getDocument().isPdfDocument() && docRef.license.isAvailable() && DataManager.getInstance((Context) this) != null) {
            DataManager.getInstance((Context) this).markLicenseOpened(licenseToOpen, AccountManager.getUser(this).getUid());
        }

        // Types other than PDF, EPUB and audiobook get a toast naming the file extension and leave
        // documentOpen false.
        if (!(docRef.license.getDocument().isPdfDocument() || docRef.license.getDocument().isEpubDocument()
                || docRef.license.getDocument().isAudioBookDocument())) {
            documentOpen = false;
            String extension = licenseToOpen.getDocument().getFileExtension();
            String message = getString(R.string.document_error_unsupported, extension);
            ManualLauncher.showToastText(getApplicationContext(), message);
        } else {
            documentOpen = true;

            // The state is set to 45 before launching unless it is 50.
            if (licenseToOpen.getState() != 50) {
                DataManager.getInstance((Context) this).setLicenseState(licenseToOpen, 45);
            }

            // Request code 2 for PDF, 4 for audiobooks and 1 otherwise; onActivityResult treats
            // these three codes as reader results.
            if (docRef.license.getDocument().isPdfDocument()) {
                requestCode = 2;
            } else if (docRef.license.getDocument().isAudioBookDocument()) {
                requestCode = 4;
            }

            launchReader(requestCode, docRef);
        }
    }

    private void launchReader(int requestCode, final OpenDocumentRef docRef) {
        // The last-opened date is written on a later pass of the main loop, after the reader has
        // been started.
        new Handler().post(new Runnable() {

            @Override
            public final void run() {
                DataManager.getInstance(getApplicationContext()).setLastOpened(docRef.license.getUid(), new Date());
            }
        });

        Intent i = ClassInstanceFactory.createIntent(this, ContentActivity.class);
        i.putExtra("licenseUIDToOpenDocumentRef", docRef);
        // Makes the next onStop skip close tracking, then shows the progress wheel for up to 3
        // seconds while the reader starts.
        openingReader = true;

        showProgressWheelTemporarily();

        startActivityForResult(i, requestCode);
    }


    private void openCollectionFragment(String result, String windowTitle, String documentTitle, boolean isPreview) {
        int tabIndex = -1;
        int datasourceType = 0;

        // The data source key is built from a one-element list holding the document uid.
        String datasourceId = CollectionHelper.getInstance().buildCustomDocsKey(Collections.singletonList(result));
        CollectionDetailsInMemoryFragment fragment = CollectionDetailsInMemoryFragment
                .newInstance(tabIndex, datasourceId, datasourceType, result,
                        windowTitle, documentTitle, null, isPreview, false);
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        // The fragment is added without a container view, under CollectionDownloadFragment.TAG.
        trans.add(fragment, CollectionDownloadFragment.TAG);
        trans.commit();
    }

    private void openCollectionFromIds(String ean, String eanExtra, boolean isPreview) {
        Object[] eanCombi = {ean, eanExtra};

        // The search key is built from the EAN and its extra; the fragment is added the same way
        // as in openCollectionFragment.
        String datasourceId = CollectionHelper.getInstance().buildSearchKey(0, null,
                0, 0, null, null,
                null, false, ean, eanExtra, 2);
        CollectionDetailsInMemoryFragment fragment = CollectionDetailsInMemoryFragment
                .newInstance(-1, datasourceId, 0, null, null, null,
                        null, false, isPreview);
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.add(fragment, CollectionDownloadFragment.TAG);
        trans.commit();
    }

    /**
     * Handles the results of the reader, the file chooser, the barcode scanner and the login flow.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Branches: 64206 goes to resultHandler, 7 with result 199 shows the subscribe intro, 5
        // calls onAuthenticated, 3 is the file chooser, 8 the barcode scanner; reader codes 1, 2
        // and 4 handle results 99, 100 and the rest.
        boolean cancelBackgroundAction = true;

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 64206) {
            resultHandler.handleResult(requestCode, resultCode, data);
        } else if (requestCode == 7) {
            if (resultCode == 199) {
                notifyLoginDialog();
            }
        } else if (requestCode == 5) {
            onAuthenticated();

        } else if (requestCode != 2 && requestCode != 1 && requestCode != 4) {
            // Start extract task on return of intent
            if (requestCode == 3) {
                if (resultCode == RESULT_OK) {
                    // Worked case: "/sdcard/Books/a.pdf" has last segment "a.pdf" of length 5, so
                    // "/sdcard/Books/" is stored as the next start folder before the import
                    // begins.
                    String chosenFilePath = data.getStringExtra("paramChosenFile");
                    Uri chosenUri = Uri.parse(chosenFilePath);

                    // Store new path in preferences for next time use
                    String lastSegment = chosenUri.getLastPathSegment();
                    int segmentLength = lastSegment.length();

                    String newSelectedPath = chosenFilePath.substring(0, chosenFilePath.length() - segmentLength);
                    syncStatus.setImportLastDir(newSelectedPath);

                    startImport(chosenUri);
                }
            } // Barcode scanning support
            else if (requestCode == 8 || resultCode == 8) {
                // A scanned code fills the exchange code dialog only when that dialog is attached
                // and data came back; a result code of 8 matches for any non-reader request code
                // too.
                Fragment fooFragment = getSupportFragmentManager().findFragmentByTag(ExchangeCodeDialogFragment.TAG);
                if (fooFragment != null && data != null) {
                    ExchangeCodeDialogFragment f = (ExchangeCodeDialogFragment) fooFragment;
                    String barCode = data.getStringExtra("YM_EXTRA_BAR_CODE");
                    f.setCodeText(barCode);
                }
            }
        } else if (resultCode == 99) {
            // The window title also serves as the document title, and opening the collection waits
            // for a later main-loop pass.
            final String windowTitle = data.hasExtra("extra_open_doc_window_title") ? data.getStringExtra("extra_open_doc_window_title") : null;
            final boolean isPreview = data.getBooleanExtra("extra_open_doc_is_preview", false);
            final String documentTitle = windowTitle;

            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    openCollectionFragment(data
                            .getStringExtra("extra_open_doc_uid"), windowTitle,
                            documentTitle, isPreview);
                }
            });
        } else if (resultCode == 100) {
            // The uid read here is not used.
            data.getStringExtra("extra_open_doc_uid");

            // Remove any license from the library
            String removeUid = data.getStringExtra("extra_remove_license_uid");
            // A removal uid that matches a loaded license removes that one license for the current
            // user.
            if (removeUid != null) {
                License l = LicenseManager.getInstance().getLicense(removeUid);

                if (l != null) {

                    ArrayList<License> licenses = new ArrayList<License>(Collections.singletonList(l));
                    DataManager.getInstance((Context) this).removeLicenses(this, AccountManager.getUser(this), licenses, true);
                }
            }

            // After the removal request the pager moves to tab 7.0 on a later main-loop pass.
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    tabNavigator.onScroll(7.0F);
                }
            });
        } else {
            // Skip the usual method tracking done for opening sequences
            skipStartAction = true;

            // Successfully launched intent
            if (resultCode == RESULT_OK) {
                // An OK result from the reader shows the progress wheel and dims the pager to 0.4
                // alpha for 3000 ms; any other result clears documentOpen.
                cancelBackgroundAction = false;

                showProgressWheelTemporarily();

                // Dim the shelf while the reader opens
                findViewById(R.id.pager).setAlpha(0.4f);

                // Full opacity is restored only if the views still exist when the timer fires.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        if (progressWheelView != null) {
                            View pager = findViewById(R.id.pager);

                            if (pager != null) {
                                pager.setAlpha(1f);
                            }
                        }
                    }
                }, 3000);

            } else {
                cancelBackgroundAction = true;
            }

            if (cancelBackgroundAction) {
                documentOpen = false;
            }
        }
    }

    /**
     * Whether a document is being opened in the reader
     */
    public static boolean isDocumentOpen() {
        // True from a supported onOpenDocument until the next onResume, or until the reader
        // returns a result other than OK.
        return documentOpen;
    }

    @Override
    public final void onRefresh2() {
        // Show message that this book has been archived
        if (isResumable()) {
            String title = getString(R.string.notice);
            String body = getString(R.string.license_aycr_archive_msg);
            SimpleMessageDialogFragment.createErrorMessage(title, body)
                    .show(getSupportFragmentManager(), SimpleMessageDialogFragment.MESSAGE_DIALOG_TAG);
        }
    }

    @Override
    public final void removeItem(String itemId) {
        // Item changes go only to a current tab that is a BaseLicenseFragment; instanceof is false
        // for a null fragment.
        if (viewPager != null && pagerAdapter != null) {
            BaseFragment fragment = onRefreshed();
            if (fragment instanceof BaseLicenseFragment) {
                ((BaseLicenseFragment) fragment).removeItem(itemId);
            }
        }
    }

    @Override
    public final void addItem(String itemId) {
        // Same forwarding rule as removeItem.
        if (viewPager != null && pagerAdapter != null) {
            BaseFragment fragment = onRefreshed();
            if (fragment instanceof BaseLicenseFragment) {
                ((BaseLicenseFragment) fragment).addItem(itemId);
            }
        }
    }

    @Override
    public final void setItems(ArrayList<String> uids) {
        // Same forwarding rule as removeItem.
        if (viewPager != null && pagerAdapter != null) {
            BaseFragment fragment = onRefreshed();
            if (fragment instanceof BaseLicenseFragment) {
                ((BaseLicenseFragment) fragment).setItems(uids);
            }
        }
    }

    @Override
    public final void clear() {
        // Same forwarding rule as removeItem.
        if (viewPager != null && pagerAdapter != null) {
            BaseFragment fragment = onRefreshed();
            if (fragment instanceof BaseLicenseFragment) {
                ((BaseLicenseFragment) fragment).clear();
            }
        }
    }

    @Override
    public final void removeItems(ArrayList<String> itemIds) {
        // Same forwarding rule as removeItem.
        if (viewPager != null && pagerAdapter != null) {
            BaseFragment fragment = onRefreshed();
            if (fragment instanceof BaseLicenseFragment) {
                ((BaseLicenseFragment) fragment).removeItems(itemIds);
            }
        }
    }

    @Override
    public final void refreshItems() {
        // Same forwarding rule as removeItem.
        if (viewPager != null && pagerAdapter != null) {
            BaseFragment fragment = onRefreshed();
            if (fragment instanceof BaseLicenseFragment) {
                ((BaseLicenseFragment) fragment).refreshItems();
            }
        }
    }

    @Override
    public final void onClear() {
        FragmentManager manager = getSupportFragmentManager();
        // Any choice dialog already attached under CHOICE_DIALOG_TAG stops the first-sync dialog
        // from being shown.
        SimpleChoiceDialogFragment tempFragment = (SimpleChoiceDialogFragment) manager.findFragmentByTag(SimpleChoiceDialogFragment.CHOICE_DIALOG_TAG);

        try {
            if (!isFinishing()) {
                ArrayList<SCButton> scButtons = new ArrayList<>();

                // Buttons get indexes in order: with all-time enabled they are 0 to 4, otherwise
                // last x days becomes 0 and later becomes 3.
                int c = 0;

                // Simple dialog for performing initial sync
                boolean showFirstSyncAllTime = getResources().getBoolean(R.bool.option_show_first_sync_options_all_time);

                if (showFirstSyncAllTime) {
                    String firstSyncAllTime = showFirstSyncAllTime ? getString(R.string.button_first_sync_all_time) : "DEBUG: all time";
                    scButtons.add(new SCButton(R.string.button_first_sync_all_time, firstSyncAllTime, c++));
                }

                String firstSync1 = getString(R.string.button_first_sync_last_x_days);
                String firstSync2 = getString(R.string.button_first_sync_last_x_days_second);
                String firstSync3 = getString(R.string.button_first_sync_self);
                String firstSync4 = getString(R.string.button_first_sync_later);
                scButtons.add(new SCButton(R.string.button_first_sync_last_x_days, firstSync1, c++));
                scButtons.add(new SCButton(R.string.button_first_sync_last_x_days_second, firstSync2, c++));
                scButtons.add(new SCButton(R.string.button_first_sync_self, firstSync3, c++));
                scButtons.add(new SCButton(R.string.button_first_sync_later, firstSync4, c++));

                // Skipped when the last choice dialog action was type 4; the answer arrives in
                // onAttachmentsMoved with type 4.
                if (SimpleChoiceDialogFragment.lastActionType != 4) {
                    if (tempFragment == null) {
                        SimpleChoiceDialogFragment dialog = SimpleChoiceDialogFragment.newWithButtons(
                                4,
                                getResources().getString(R.string.message_first_sync_title),
                                getResources().getString(R.string.message_first_sync_message),
                                scButtons, false);

                        if (isResumable()) {
                            // An IllegalStateException from the fragment manager is swallowed, so
                            // the dialog is simply not shown.
                            dialog.show(getSupportFragmentManager(), SimpleChoiceDialogFragment.CHOICE_DIALOG_TAG);
                        }
                    }
                }
            }
        } catch (IllegalStateException ex) {
            // ignore
        }
    }

    @Override
    public final void onLicensesChanged(List<License> licenses) {
    }

    @Override
    public final void onGroupSelected(String groupUid) {
    }

    @Override
    public final void onUpdate() {
    }

    @Override
    public final void onExchangeCompleted(boolean success, String message) {
        // A successful exchange reloads the user; a failure calls onAuthenticated and starts a
        // sync.
        if (success) {
            AccountManager.getInstance(this).reloadUser(true);
        } else {
            onAuthenticated();

            // Start sync (again)
            startSync();
        }
    }

    @Override
    public final void onCollectionSelected(String key, String name, int type, boolean showInSeparateWindow) {
        // Passes the selection on to the superclass unchanged.
        super.onCollectionSelected(key, name, type, showInSeparateWindow);
    }

    /**
     * Returns the TabActionBar to be used for this Activity; used when a tab is
     * selected
     */
    protected abstract ActionBar getActionBarForTab(float tabId);

    /**
     * Implementations must assign tabNavigator, which onCreate uses right after this call and
     * every tab change goes through.
     */
    protected abstract void setupTabNavigator();
}
