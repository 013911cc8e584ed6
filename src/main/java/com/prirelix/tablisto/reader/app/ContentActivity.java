/*
 * Runs the reader screen for one licensed document, from opening through navigation to teardown.
 * onCreate reads an OpenDocumentRef from the launching intent, picks a renderer singleton by
 * document type, starts and binds a service, registers a local broadcast receiver and asks the
 * renderer to open the file. The renderer reports back through onPageChanged, which builds the tab
 * pager, asks for a password or finishes on error. Back presses, hardware keys, a three-finger
 * gesture and dialog results then route into the tab navigation and its reader fragments.
 * onDestroy closes the renderer session that matches loadDocumentId and releases caches, listeners
 * and the service binding.
 */
package com.prirelix.tablisto.reader.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import com.radaee.pdf.Global;
import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.dialogs.RatingDialogFragment;
import com.prirelix.tablisto.classes.dialogs.ShareEmailSocialDialogFragment;
import com.prirelix.tablisto.classes.dialogs.SimpleChoiceDialogFragment;
import com.prirelix.tablisto.classes.dialogs.SimpleMessageDialogFragment;
import com.prirelix.tablisto.classes.dialogs.SimpleProgressDialogFragment;
import com.prirelix.tablisto.classes.main.SingletonService;
import com.prirelix.tablisto.classes.main.collections.download.CollectionDownloadFragment;
import com.prirelix.tablisto.classes.main.collections.select.DocumentInfoSelectDialogFragment;
import com.prirelix.tablisto.classes.model.Document;
import com.prirelix.tablisto.classes.model.DocumentReadingState;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.model.collection.DocumentInfo;
import com.prirelix.tablisto.classes.model.listener.DocumentReadingStateListener;
import com.prirelix.tablisto.classes.model.user.User;
import com.prirelix.tablisto.classes.model.user.UserContract;
import com.prirelix.tablisto.classes.model.user.listener.OnUserAuthenticationChangedListener;
import com.prirelix.tablisto.classes.search.SearchResult;
import com.prirelix.tablisto.classes.sync.SyncActivity;
import com.prirelix.tablisto.classes.web.BrowserFragment;
import com.prirelix.tablisto.reader.document.OpenDocumentRef;
import com.prirelix.tablisto.reader.epub.fixed.ReaderEpubFixedFragment;
import com.prirelix.tablisto.reader.navigationslider.NavigationSliderContainerVC;
import com.prirelix.tablisto.reader.navigationslider.NavigationSliderVC;
import com.prirelix.tablisto.reader.notebook.NotebookFragment;
import com.prirelix.tablisto.reader.overlay.textselection.TextSelectionManager;
import com.prirelix.tablisto.reader.pdf.PdfPasswordDialogFragment;
import com.prirelix.tablisto.reader.quickswitch.QuickSwitchActivity;
import com.prirelix.tablisto.reader.tab.TabPagerAdapter;
import com.prirelix.tablisto.reader.tab.TabbedNavigationViewController;
import com.prirelix.tablisto.reader.tab.interfaces.TabFragment;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.acra.ACRA;

import unnamed.R;
import unnamed.BehaviourTracker;
import unnamed.ReadingTracker;
import unnamed.ManualLauncher;
import unnamed.NavigationListener;
import unnamed.AttachmentListener;
import unnamed.AttachmentCallback;
import unnamed.AppConfig;
import unnamed.ToolbarHost;
import unnamed.LicenseManager;
import unnamed.DocumentParser;
import unnamed.DataManager;
import unnamed.LicenseListener;
import unnamed.PdfPasswordDialogFragmentListener;
import unnamed.ConflictResolverListener;
import unnamed.SyncConflictController;
import unnamed.AccountManager;
import unnamed.DimensionUtils;
import unnamed.ViewAnimations;
import unnamed.AudiobookManager;
import unnamed.BookReader;
import unnamed.TocTree;
import unnamed.PageListener;
import unnamed.BookManager;
import unnamed.ReadingPositionListener;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.DocumentHolder;
import unnamed.ThreeFingerSwipeDetector;
import unnamed.RenderTaskQueue;
import unnamed.ReaderBackground;
import unnamed.ReaderListener;
import unnamed.ThumbManager;
import unnamed.Listener;
import unnamed.GoToPageListener;

public class ContentActivity extends SyncActivity implements NavigationListener, AttachmentListener, AttachmentCallback, ToolbarHost, LicenseListener, PdfPasswordDialogFragmentListener,
        SharedPreferences.OnSharedPreferenceChangeListener, ConflictResolverListener, PageListener, ReadingPositionListener, ReaderListener, Listener,
        DocumentReadingStateListener, OnUserAuthenticationChangedListener, GoToPageListener {
    /**
     * True between onStart and onStop of an instance. It is public and static, so other code can
     * read it without a reference to the activity.
     */
    public static boolean started2 = false;
    private static final int INTENT_REQUEST_QUICK_SWITCH = 1;
    /**
     * Set by openDocument: "Local user document" for local-only documents, the document uid
     * otherwise, and "empty (error)" when the license has no document.
     */
    public static String documentLabel = "";
    public static String licenseUid = "";
    /**
     * Set to true when the three-finger gesture opens the quick switch screen. It is cleared in
     * onCreate and in onActivityResult. While it is true, dispatchTouchEvent consumes every touch
     * without passing it on.
     */
    private static boolean quickSwitchActive = false;
    /**
     * Rebuilt by updateDisplaySize in onCreate and again after the tab adapter is installed. It is
     * null until the first onCreate of any instance.
     */
    private static Point screenSize;
    /**
     * Created as the last step of onCreate, so the lifecycle methods and sync callbacks all
     * null-check it. onStart registers its receiver and onStop unregisters it.
     */
    private SyncConflictController authHelper;
    /**
     * Compared with a ref's secondary license in onOpenDocumentRequest, and its uid is passed to
     * the tab adapter as the further license.
     */
    private License selectedLicense;
    private NavigationSliderContainerVC sliderContainer;
    private ViewGroup rootView;
    /**
     * Taken from the intent's OpenDocumentRef. If it is null, openDocument fills it from
     * ref.getLicense() after reloading the licenses.
     */
    public License documentLicense;
    /**
     * One of three singletons: DocumentHolder, BookManager or AudiobookManager. This activity adds
     * itself as their listener and removes itself in onDestroy, where the field is set to null.
     */
    public BookReader pageRenderer;
    /**
     * Public flag that reopenFirstPage resets to false.
     */
    public boolean needsReload;
    /**
     * Copied from the ref's enabled flag. navigateBack uses it to decide whether a preview or free
     * copy gets the end-of-preview dialog or the rating dialog.
     */
    private boolean fromLibrary;
    /**
     * onResume sets it to false when a registered user is present but the renderer is not open
     * yet, and queues a user sync on the spot. It sets it to true otherwise. onPageChanged queues
     * another sync only while it is true.
     */
    private boolean syncEnabled;
    /**
     * Session key returned by the renderer's buildFileName. It is saved in the instance state and
     * handed back on recreation. onDestroy compares it with the renderer title and uses it to
     * close the matching session.
     */
    private String loadDocumentId;
    private Toolbar toolbar;
    /**
     * Full toolbar height, used as the target height when the toolbar is shown or animated open.
     */
    private int actionBarHeight;
    /**
     * Set when the end-of-preview dialog appears at the last page. navigateBack then finishes
     * directly instead of showing the preview dialog a second time. The flag survives recreation.
     */
    private boolean previewMessageShown;
    /**
     * Looked up lazily by getTabNavigation.
     */
    private TabbedNavigationViewController tabNavigationView;
    /**
     * Throttles onPageBoundary: after a toast or dialog, further boundary hits are ignored for 2
     * seconds.
     */
    private boolean lastPageToastShown = false;
    private boolean serviceBound = false;
    /**
     * serviceBound is true once the bind call succeeds and stays true until onDestroy. onDestroy
     * unbinds only while it is true.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The binding stays registered until it is released in onDestroy.
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // bindService has already set the flag from its return value. The connection callback
            // sets it again once the service is reached.
            serviceBound = true;
        }
    };
    /**
     * -1 means no tab has been chosen yet. In that case onPageChanged derives the tab from the
     * ref's actionId; otherwise the saved pager position is reused.
     */
    private int initialTabPosition = -1;
    /**
     * A password typed in the dialog. It takes priority over the one stored on the document when
     * the file is opened, and it is kept across recreation.
     */
    private String lastEnteredPassword = null;
    /**
     * Receives every touch from dispatchTouchEvent and returns true when the quick switch gesture
     * is recognized.
     */
    private final ThreeFingerSwipeDetector gestureDetector = new ThreeFingerSwipeDetector();
    /**
     * Stops trackAppOpened from firing on the first onStart. It is cleared on a recreated instance
     * and after the first onStart.
     */
    boolean firstStart = true;
    /**
     * Set when another license must be opened. onDestroy starts it only after super.onDestroy,
     * once this instance has closed its renderer session.
     */
    private Intent pendingIntent = null;
    /**
     * Appended to by addSearchResults and stored in the instance state under
     * BUNDLE_SEARCH_RESULTS.
     */
    public ArrayList<SearchResult> searchResults = new ArrayList<SearchResult>();
    /**
     * Registered with LocalBroadcastManager in onCreate and unregistered in onDestroy.
     * "bcLoadOtherDocument" carries an OpenDocumentRef for onOpenDocumentRequest, and
     * "bcSelectDocInfo" carries DocumentInfo parcelables for the selection dialog.
     */
    private final BroadcastReceiver documentReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("bcLoadOtherDocument")) {
                OpenDocumentRef ref = intent.getParcelableExtra("licenseUIDToOpenDocumentRef");
                onOpenDocumentRequest(ref);
            } else if (intent.getAction().equals("bcSelectDocInfo")) {
                showDocumentInfoSelect(intent.getParcelableArrayExtra("docInfos"), intent.getParcelableExtra("optionalRequestParcelable"));
            }
        }
    };

    /**
     * A null uid is replaced by "empty (error)", so the static field never holds null after this
     * call.
     */
    private static void setLicenseUid(String uid) {
        if (uid != null) {
            licenseUid = uid;
        } else {
            licenseUid = "empty (error)";
        }
    }

    public static boolean isQuickSwitchActive() {
        return quickSwitchActive;
    }

    public static void setQuickSwitchActive(boolean quickSwitchActive) {
        ContentActivity.quickSwitchActive = quickSwitchActive;
    }

    public static Point getScreenSize() {
        return screenSize;
    }

    /**
     * The service is both started and bound, so it keeps running after the binding is released.
     * The bind result is stored so that onDestroy unbinds only a binding that was actually made.
     */
    private void startSingletonService() {
        startService(new Intent(this, SingletonService.class));
        serviceBound = bindService(new Intent(this, SingletonService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppConfig.initialize(this);
        if (savedInstanceState != null) {
            // Restored before openDocument runs, so the renderer receives the previous session key
            // and can match it.
            loadDocumentId = savedInstanceState.getString("myLoadDocumentId");
        }
        AccountManager.getInstance(this);
        // getOpenDocumentRef returns null when the intent lacks the extra. The next line
        // dereferences the ref, so launching this activity requires that extra.
        OpenDocumentRef openDocumentRef = getOpenDocumentRef();
        documentLicense = openDocumentRef.license;
        fromLibrary = openDocumentRef.enabled;
        // Window features must be requested before the content view is set, which is why these
        // calls precede super.onCreate and setContentView.
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setProgressBarIndeterminateVisibility(true);
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reader_main);
        rootView = (ViewGroup) findViewById(R.id.reader_root);
        final ContentActivity self = this;
        // Makes the decor background transparent 100 ms after creation, once the first layout has
        // been posted.
        rootView.postDelayed(new Runnable() {

            @Override
            public void run() {
                self.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
            }
        }, 100);
        // Uses the toolbar's layout height. When that is 0, the theme's actionBarSize attribute is
        // read instead, and the TypedArray is recycled afterwards.
        actionBarHeight = getToolbar().getLayoutParams().height;
        if (actionBarHeight == 0) {
            TypedArray styledAttributes = getTheme().obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
            actionBarHeight = styledAttributes.getDimensionPixelOffset(0, 0);
            styledAttributes.recycle();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("bcLoadOtherDocument");
        filter.addAction("bcSelectDocInfo");
        LocalBroadcastManager.getInstance(this).registerReceiver(documentReceiver, filter);
        ViewAnimations.setLowProfileUi(this);
        // Any change to the system UI visibility reapplies the low-profile mode, so the bars dim
        // again after the system shows them.
        getToolbar().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                ViewAnimations.setLowProfileUi(self);
            }
        });
        updateDisplaySize();
        ContentActivity.setQuickSwitchActive(false);
        setupActionBar();
        if (savedInstanceState != null) {
            firstStart = false;
            lastEnteredPassword = savedInstanceState.getString("lastEnteredPassword");
        } else {
            // The static ReaderFragment.documentOpened flag is reset only on a fresh start, not
            // when the activity is recreated.
            ReaderFragment.documentOpened = false;
        }
        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 when the key is missing, so a restored instance starts at
            // position 0 rather than -1 and skips the actionId lookup.
            initialTabPosition = savedInstanceState.getInt("bundle_tabnavigation_position");
            previewMessageShown = savedInstanceState.getBoolean("previewMessageAlreadyShown");
            // The list may be absent from the bundle; an empty list keeps later addAll and save
            // calls working.
            searchResults = savedInstanceState.getParcelableArrayList("BUNDLE_SEARCH_RESULTS");
            if (searchResults == null) {
                searchResults = new ArrayList<SearchResult>();
            }
        }
        ContentActivity.setQuickSwitchActive(false);
        startSingletonService();
        // openDocument returns false only for an empty user, which finishes the activity without a
        // toast. A thrown exception is reported silently, a toast is shown, and the activity also
        // finishes.
        try {
            if (!openDocument(openDocumentRef)) {
                handleOpenError(null, "Opening document failed, probably because of killed UserManager");
            }
        } catch (Exception ex) {
            handleOpenError(ex, "");
        }
        // Until this line runs, onUserConflict does nothing because of its null check.
        authHelper = new SyncConflictController(this);
    }

    /**
     * The toast and the silent report happen only when an exception is given. Every call finishes
     * the activity.
     */
    private void handleOpenError(Exception exception, String logErrMsg) {
        if (exception != null) {
            ACRA.getErrorReporter().handleSilentException(exception);
            ManualLauncher.showToast(getApplicationContext(), R.string.document_error_opening_short);
        }
        finish();
    }

    private void setupActionBar() {
        setSupportActionBar(getToolbar());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Passes through the overridden setTitle, which posts the update to the toolbar.
        setTitle((CharSequence) null);
    }

    @Override
    public final Toolbar getToolbar() {
        if (this.toolbar == null) {
            this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        }
        return this.toolbar;
    }

    /**
     * Returns false for an empty user without touching the renderer. Otherwise it reloads licenses
     * if needed, fixes the license, chooses the renderer and password, and registers this activity
     * as listener. It then calls buildFileName, whose result becomes the new loadDocumentId, and
     * returns true.
     */
    private boolean openDocument(OpenDocumentRef openDocumentRef) {
        final User currentUser = AccountManager.getUser(this);
        if (currentUser.isEmptyUser()) {
            return false;
        } else {
            LicenseManager instance = LicenseManager.getInstance();
            // The license list is reloaded for the current user when it is empty or the intent had
            // no license. The ref's own getLicense is consulted only afterwards.
            if (instance.licenses.size() == 0 || documentLicense == null) {
                instance.reload(AccountManager.getUser(this));
                if (documentLicense == null) {
                    documentLicense = openDocumentRef.getLicense();
                }
            }

            ContentActivity.setLicenseUid(documentLicense.getUid());
            // The renderer is picked by document type. PDF uses DocumentHolder and EPUB uses
            // BookManager. Everything else is treated as an audiobook.
            if (documentLicense.getDocument().isPdfDocument()) {
                pageRenderer = DocumentHolder.getInstance();
                Global.a(this);
            } else if (documentLicense.getDocument().isEpubDocument()) {
                pageRenderer = BookManager.getInstance();
            } else {
                pageRenderer = AudiobookManager.getInstance();
            }
            // Priority: the password typed in this session, then the password stored on the
            // document.
            String optionalPassword = lastEnteredPassword;
            if (optionalPassword == null) {
                optionalPassword = documentLicense.getDocument().getPassword();
            }
            if (documentLicense.getDocument() != null) {
                if (documentLicense.getDocument().isLocalOnlyDocument()) {
                    documentLabel = "Local user document";
                } else {
                    documentLabel = documentLicense.getDocument().getUid();
                }
            } else {
                documentLabel = "empty (error)";
            }
            // The listener is added before buildFileName, so callbacks from the open that is about
            // to start reach this activity.
            pageRenderer.addListener(this);
            // EPUB opens pass a null password, and the progress dialog is shown while BookManager
            // reports open. Every other renderer gets the chosen password, and the dialog depends
            // on DocumentHolder's busy flag.
            if (documentLicense.getDocument().isEpubDocument()) {
                loadDocumentId = BookManager.getInstance().buildFileName(this, documentLicense, null, loadDocumentId);
                if (BookManager.getInstance().open) {
                    showProgressDialog();
                }
            } else {
                loadDocumentId = pageRenderer.buildFileName(this, documentLicense, optionalPassword, loadDocumentId);
                if (DocumentHolder.getInstance().busy) {
                    showProgressDialog();
                }
            }
            return true;
        }
    }

    /**
     * The pages argument is either a page count or a negative status. -3, -2 and -10 pick the
     * damaged, encrypted and access-denied messages, show them with the code appended (for example
     * the encrypted text followed by " -2") and finish. 0 and -4 build the tabs, and -1 asks for a
     * password. Every non-error value ends the progress dialog and refreshes the menu.
     */
    @Override
    public final void onPageChanged(int pages, boolean hasError) {
        if (documentLicense != null) {
            BehaviourTracker.trackDocumentOpened(this, documentLicense);

            if (pages == -3 || pages == -2 || pages == -10) {
                int toatsMsgRessId = R.string.document_pdf_error_access_denied;
                if (pages == -3) {
                    toatsMsgRessId = R.string.document_pdf_error_damaged;
                } else if (pages == -2) {
                    toatsMsgRessId = R.string.document_pdf_error_encrypted;
                }
                ManualLauncher.makeSnackbar(rootView, getString(toatsMsgRessId) + " " + pages, 0, 0);

                this.finish();
            } else {
                if (pages == 0 || pages == -4) {
                    String selectedFurtherLicenseUid = selectedLicense == null ? null : selectedLicense.getUid();
                    TabPagerAdapter adapter = createTabAdapter(documentLicense.getUid(), selectedFurtherLicenseUid);

                    // Only when no position was saved: the ref's actionId names the tab, with 4
                    // mapped to 3. For example, actionId 4 looks up tab 3; if the adapter lacks
                    // that tab, indexOfTab gives a negative value and position 0 is used.
                    if (initialTabPosition == -1) {
                        OpenDocumentRef ref = getOpenDocumentRef();
                        int tabIndex = ref == null ? (-1) : ref.actionId;
                        if (tabIndex == 4)
                            tabIndex = 3;
                        initialTabPosition = adapter.indexOfTab(tabIndex);
                        if (initialTabPosition < 0) {
                            initialTabPosition = 0;
                        }
                    }
                    // The position is set before the adapter, so the pager starts on that tab
                    // instead of jumping there afterwards.
                    getTabNavigation().setPositionForInitialization(initialTabPosition);
                    getTabNavigation().setAdapter(adapter);
                    updateDisplaySize();

                    // -1 means the current tab. The fragment's stored isActive decides whether the
                    // toolbar is shown, with animation.
                    TabFragment fragmentOfPosition = (TabFragment) getTabNavigation().getFragment(initialTabPosition);
                    if (fragmentOfPosition != null)
                        setTabToolbarVisible(-1, fragmentOfPosition.isActive, true);
                } else if (pages == -1) {
                    showPasswordDialog(hasError);
                }

                finishProgressDialog();

                invalidateOptionsMenu();
                // A user sync is queued only when onResume left syncEnabled true, that is, when
                // the renderer was already open at resume time.
                if (AccountManager.getUser(this) != null && AccountManager.getUser(this).isRegistedNormalUser() && syncEnabled) {
                    onUserConflict(AccountManager.getUser(this), AppConfig.getAndroidId(), AppConfig.getDeviceDescription());
                }
            }
        }
    }

    /**
     * Returns null when the intent has no "licenseUIDToOpenDocumentRef" extra.
     */
    private OpenDocumentRef getOpenDocumentRef() {
        OpenDocumentRef bundledDocumentRef = getIntent().hasExtra("licenseUIDToOpenDocumentRef") ? ((OpenDocumentRef) getIntent().getParcelableExtra(
                "licenseUIDToOpenDocumentRef")) : null;
        return bundledDocumentRef;
    }

    @Override
    public void onStart() {
        // The DataManager listener is added before super.onStart and removed in onStop, so
        // onItemRemoved and onUpdate arrive only while the activity is started.
        DataManager.getInstance(this).addListener(this);
        super.onStart();
        started2 = true;
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        if (authHelper != null) {
            authHelper.registerReceiver();
        }
        // App-opened tracking fires only from the second onStart onward, or on the first start of
        // a recreated instance.
        if (!firstStart) {
            BehaviourTracker.trackAppOpened(this);
        }
        firstStart = false;
        // May finish the activity right away when the license is gone or has moved.
        checkDocumentMoved();
    }

    @Override
    public void onStop() {
        super.onStop();
        started2 = false;
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        if (BehaviourTracker.getInstance() != null) {
            BehaviourTracker.getInstance().flushPendingBehaviours();
        }
        if (authHelper != null) {
            authHelper.unregisterReceiver();
        }
        // App-closed tracking is skipped when the activity is finishing rather than just going to
        // the background.
        if (!isFinishing()) {
            BehaviourTracker.trackAppClosed(this);
        }
        DataManager.getInstance(this).removeListener(this);
    }

    @Override
    public void onResume() {
        AccountManager.getInstance(this);
        super.onResume();
        View loadingWheel = findViewById(R.id.main_loading_wheel);
        if (loadingWheel != null) {
            loadingWheel.setVisibility(View.GONE);
        }
        // pageRenderer must be set by now; a registered user with a renderer that is not open yet
        // gets an immediate sync, and syncEnabled is cleared so onPageChanged does not queue a
        // second one.
        if (AccountManager.getUser(this) != null && AccountManager.getUser(this).isRegistedNormalUser() && !pageRenderer.isOpen()) {
            syncEnabled = false;
            onUserConflict(AccountManager.getUser(this), AppConfig.getAndroidId(), AppConfig.getDeviceDescription());
        } else {
            syncEnabled = true;
        }
        ViewAnimations.setLowProfileUi(this);
    }

    /**
     * populateTabs must run before the adapter is handed to the tab navigation, which looks tabs
     * up by id through it.
     */
    private TabPagerAdapter createTabAdapter(String lincenseUid, String furtherLicenseUid) {
        FragmentManager fm = getSupportFragmentManager();
        TabPagerAdapter adapter = new TabPagerAdapter(fm, this, lincenseUid, furtherLicenseUid);
        adapter.populateTabs();
        return adapter;
    }

    /**
     * The password is kept for recreation in every case. With alsoSave it is also written to the
     * document row through createOrUpdate; an SQLException is only reported, and the reopen with
     * the new password still happens through buildFileName.
     */
    @Override
    public final void onPasswordEntered(String password, boolean alsoSave) {
        lastEnteredPassword = password;
        if (alsoSave) {
            documentLicense.getDocument().setPassword(password);
            try {
                DatabaseManager.getHelper().getDocumentDao().createOrUpdate(documentLicense.getDocument());
            } catch (SQLException ex) {
                ACRA.getErrorReporter().handleSilentException(ex);
            }
        }
        loadDocumentId = pageRenderer.buildFileName(this, documentLicense, password, loadDocumentId);
    }

    /**
     * Ignored while finishing or when no progress dialog with the shared tag is showing.
     */
    @Override
    public final void onProgressChanged(int progress) {
        if (!isFinishing()) {
            Fragment dialog = getSupportFragmentManager().findFragmentByTag(SimpleProgressDialogFragment.PROGRESS_DIALOG_TAG);
            if (dialog != null) {
                ((SimpleProgressDialogFragment) dialog).setProgressValue(progress);
            }
        }
    }

    /**
     * The tag check prevents a second dialog, for example when a restored fragment manager already
     * holds one.
     */
    private void showProgressDialog() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment dialog = fm.findFragmentByTag(SimpleProgressDialogFragment.PROGRESS_DIALOG_TAG);
        if (dialog == null) {
            SimpleProgressDialogFragment dialogFragment = SimpleProgressDialogFragment.newInstance();
            dialogFragment.show(fm, SimpleProgressDialogFragment.PROGRESS_DIALOG_TAG);
        }
    }

    /**
     * With a dialog showing, it steps the bar to 90 after 700 ms and to 100 after 1400 ms, then
     * dismisses it and calls unbindSingletonService after 2100 ms. dismissAllowingStateLoss avoids
     * an exception if the state has been saved by then. Without a dialog, unbindSingletonService
     * runs immediately.
     */
    private void finishProgressDialog() {
        setProgressBarIndeterminateVisibility(false);
        final Fragment dialog = getSupportFragmentManager().findFragmentByTag(SimpleProgressDialogFragment.PROGRESS_DIALOG_TAG);
        if (dialog != null) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                public void run() {
                    onProgressChanged(90);
                }
            }, 700);
            handler.postDelayed(new Runnable() {

                public void run() {
                    onProgressChanged(100);
                }
            }, 1400);
            handler.postDelayed(new Runnable() {

                public void run() {
                    if (dialog != null && dialog.isAdded())
                        ((DialogFragment) (dialog)).dismissAllowingStateLoss();
                    unbindSingletonService();
                }
            }, 2100);
        } else {
            unbindSingletonService();
        }
    }

    /**
     * Posts the "bcOpenDocumentFinished" broadcast 1 second later. If DocumentParser reports a
     * repub file for this license and user, it also shows the articles toast after 1 second.
     */
    public final void unbindSingletonService() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            public void run() {
                if (documentLicense != null) {
                    sendOpenDocumentBroadcast(documentLicense.getUid());
                }
            }
        }, 1000);
        if (DocumentParser.hasRepubFile(documentLicense, AccountManager.getUid())) {
            handler.postDelayed(new Runnable() {

                public void run() {
                    ManualLauncher.showToastById(ContentActivity.this, R.string.toast_pdf_has_articles);
                }
            }, 1000);
        }
    }

    /**
     * Local broadcast whose "licenseUidOpened" extra holds the license uid.
     */
    public final void sendOpenDocumentBroadcast(String uid) {
        Intent brdcst1 = new Intent("bcOpenDocumentFinished");
        brdcst1.putExtra("licenseUidOpened", uid);
        LocalBroadcastManager.getInstance(this).sendBroadcast(brdcst1);
    }

    /**
     * Cached after the first lookup; null if the layout has no such view.
     */
    public final TabbedNavigationViewController getTabNavigation() {
        if (tabNavigationView == null)
            tabNavigationView = (TabbedNavigationViewController) findViewById(R.id.tabnavigation_wrapper);

        return tabNavigationView;
    }

    /**
     * Cancelling here finishes the reader, since the document cannot be shown.
     */
    @Override
    public final void onCancelled() {
        finish();
    }

    /**
     * With forceError, only an "incorrect password" message is shown. Otherwise a password dialog
     * opens, unless one with its tag is already present.
     */
    private void showPasswordDialog(boolean forceError) {
        // show password dialog
        if (forceError) {
            SimpleMessageDialogFragment dialog = SimpleMessageDialogFragment.createWithTitle(
                    getString(R.string.message_pdf_password_title),
                    getString(R.string.message_pdf_password_incorrect));
            dialog.show(getSupportFragmentManager(), SimpleMessageDialogFragment.MESSAGE_DIALOG_TAG);
        } else {
            FragmentManager fm = getSupportFragmentManager();
            if (fm.findFragmentByTag(PdfPasswordDialogFragment.TAG) == null) {
                PdfPasswordDialogFragment fragment = PdfPasswordDialogFragment.newInstance();
                fragment.show(fm, PdfPasswordDialogFragment.TAG);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each pause of a registered user queues a user sync.
        if (AccountManager.getUser(this) != null && AccountManager.getUser(this).isRegistedNormalUser()) {
            onUserConflict(AccountManager.getUser(this), AppConfig.getAndroidId(), AppConfig.getDeviceDescription());
        }
    }

    private void unbindSingletonServiceConnection() {
        unbindService(serviceConnection);
    }

    @Override
    public void onBackPressed() {
        // navigateBack runs only when the browser tab did not consume the press.
        if (!handleBrowserBack())
            navigateBack();
    }

    /**
     * False when the navigation or its adapter is missing. Otherwise the current pager position is
     * compared with the adapter index of the given tab id.
     */
    public final boolean isTabSelected(int tabid) {
        return (getTabNavigation() != null && getTabNavigation().getAdapter() != null && getTabNavigation().getCurrentPosition() == getTabNavigation().getAdapter().indexOfTab(
                tabid));
    }

    /**
     * Returns true only when the browser tab (id 2) is current, sits at an index above 0, and its
     * fragment's injectDependencies returns true. On any other tab, the reader fragment (id 0)
     * refreshes its content, and false lets navigateBack continue.
     */
    private boolean handleBrowserBack() {
        TabbedNavigationViewController tabNav = getTabNavigation();
        if (tabNav != null && tabNav.getAdapter() != null) {
            int currentPosition = tabNav.getCurrentPosition();
            int browserPosition = tabNav.getAdapter().indexOfTab(2);
            if (browserPosition > 0 && currentPosition == browserPosition) {
                BrowserFragment fragment = (BrowserFragment) tabNav.getFragment(2);
                if (fragment != null && fragment.injectDependencies()) {
                    return true;
                }
            } else {
                ReaderFragment readerFragment = (ReaderFragment) tabNav.getFragment(0);
                if (readerFragment != null) {
                    readerFragment.refreshContent();
                }
            }
        }
        return false;
    }

    /**
     * A new Point is created on each call, so callers of getScreenSize receive the size as of the
     * latest update.
     */
    private void updateDisplaySize() {
        Display display = getWindowManager().getDefaultDisplay();
        screenSize = new Point();
        display.getSize(screenSize);
    }

    /**
     * The keys written here must match the ones onCreate reads; the password is written only when
     * one was entered.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (lastEnteredPassword != null) {
            outState.putString("lastEnteredPassword", lastEnteredPassword);
        }
        outState.putBoolean("previewMessageAlreadyShown", previewMessageShown);
        if (getTabNavigation() != null) {
            outState.putInt("bundle_tabnavigation_position", getTabNavigation().getCurrentPosition());
        }
        outState.putParcelableArrayList("BUNDLE_SEARCH_RESULTS", searchResults);
        outState.putString("myLoadDocumentId", loadDocumentId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // "" + title turns the title into a string before comparing it with the session key. When
        // any part is null, the shared render caches are left alone.
        boolean documentStillLoaded = (loadDocumentId != null) && (pageRenderer != null) && (pageRenderer.getTitle() != null)
                                    && loadDocumentId.equals("" + pageRenderer.getTitle());

        // clear render cache
        if (documentStillLoaded) {
            RenderTaskQueue.reset();
            ThumbManager.release();
            TextSelectionManager.release();
        }

        // Only EPUB documents are checked: their WebView is destroyed if it is still in the
        // layout.
        if (documentLicense != null && documentLicense.getDocument() != null && "epub".equals(documentLicense.getDocument().getFileExtension())) {
            WebView webview = (WebView) findViewById(R.id.EpubWebView);
            if (webview != null) {
                webview.destroy();
            }
        }

        // Orientation changes keep the shared reader settings. TocTree is reset only when the
        // activity is really going away and one of the three renderers still has this activity's
        // document open.
        final int configChanges = getChangingConfigurations();
        final boolean orientationChanging = ((configChanges & ActivityInfo.CONFIG_ORIENTATION) == ActivityInfo.CONFIG_ORIENTATION);

        if (orientationChanging == false) {
            // Because of short-circuit evaluation, BookManager and AudiobookManager are not asked
            // once an earlier manager reports that it closed the session for this key.
            if (DocumentHolder.closeSession(loadDocumentId) || BookManager.closeBook(loadDocumentId) || AudiobookManager.resetIfSessionMatches(loadDocumentId)) {
                TocTree.reset();
            }
        }

        // The listener is removed so the singleton renderer no longer calls back into this
        // destroyed activity.
        if (pageRenderer != null) {
            pageRenderer.removeListener(this);
            pageRenderer = null;
        }

        if (serviceBound) {
            unbindSingletonServiceConnection();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(documentReceiver);

        if (authHelper != null) {
            authHelper.unbindSyncService();
        }

        // The replacement reader for a different license is started only after this activity's
        // teardown.
        super.onDestroy();

        if (pendingIntent != null) {
            startActivity(pendingIntent);
        }
    }

    /**
     * While finishing, no key is dispatched and false is returned. Page up and page down move the
     * current tab backward or forward, and the smooth-scroll resource decides the scrolling style.
     * Volume keys do the same only when browsing with audio keys is enabled.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        boolean isFinishing = isFinishing();

        if (isFinishing == false) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_PAGE_UP:
                        TabFragment fragment = getCurrentTabFragment();
                        if (fragment != null) {
                            fragment.setVisibleTab(getResources().getBoolean(R.bool.option_smooth_scroll_enabled));
                        }
                        break;
                    case KeyEvent.KEYCODE_PAGE_DOWN:
                        TabFragment selectedFragment = getCurrentTabFragment();
                        if (selectedFragment != null) {
                            selectedFragment.setSelectedTab(getResources().getBoolean(R.bool.option_smooth_scroll_enabled));

                        }
                        break;
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        if (syncStatus.isBrowseWithAudioKeys()) {
                            TabFragment tabFragment = getCurrentTabFragment();
                            if (tabFragment != null) {
                                tabFragment.setSelectedTab(getResources().getBoolean(R.bool.option_smooth_scroll_enabled));
                            }
                            // Returning before super.dispatchKeyEvent consumes the volume press,
                            // so neither the volume change nor onKeyDown sees it.
                            return true;
                        }
                        break;
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        if (syncStatus.isBrowseWithAudioKeys()) {
                            TabFragment tabFragment = getCurrentTabFragment();
                            if (tabFragment != null) {
                                tabFragment.setVisibleTab(getResources().getBoolean(R.bool.option_smooth_scroll_enabled));
                            }
                            return true;
                        }
                        break;
                    default:
                    break;
                }
            }
            // Page keys and volume keys not consumed above are still passed to normal dispatch.
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    /**
     * tabKeyAt turns the current pager position into a tab id, and getFragment looks the fragment
     * up by that id. The result is null when navigation or its adapter is missing.
     */
    private TabFragment getCurrentTabFragment() {
        TabbedNavigationViewController tabNavigation = getTabNavigation();
        TabFragment tabFragment = null;
        if (tabNavigation != null && tabNavigation.getAdapter() != null) {
            tabFragment = (TabFragment) tabNavigation.getFragment((int) getTabNavigation().getAdapter().tabKeyAt(getTabNavigation().getCurrentPosition()));
        }
        return tabFragment;
    }

    /**
     * Only the first boundary hit within 2 seconds reacts. The first page shows a toast. The last
     * page of a preview, when the resource allows it, opens a choice dialog with code 5 and marks
     * previewMessageShown; any other last page shows a toast.
     */
    public final void onPageBoundary(boolean first) {
        if (this.lastPageToastShown == false) {
            lastPageToastShown = true;
            if (first) {
                ManualLauncher.showToast(getApplicationContext(), R.string.toast_first_page);
            } else { // last page
                if ((documentLicense.getDocument().isPreview() == true)
                        && (getResources().getBoolean(R.bool.reader_support_preview_end_of_document_message) == true)) {
                    previewMessageShown = true;

                    SimpleChoiceDialogFragment dialog = SimpleChoiceDialogFragment.newWithParcelables(5,
                            null, null, getString(R.string.document_open_preview_message_end_of_doc_title),
                            getResources().getString(R.string.document_open_preview_message_end_of_doc),
                            getResources().getString(R.string.yes), getResources().getString(R.string.no));
                    dialog.show(getSupportFragmentManager(), SimpleChoiceDialogFragment.CHOICE_EOD_TAG);
                } else {
                    ManualLauncher.showToastById(getApplicationContext(), R.string.toast_last_page);
                }
            }
            new Handler().postDelayed(new Runnable() {

                public void run() {
                    lastPageToastShown = false;
                }
            }, 2000);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        long selectedId = item.getItemId();
        // Only the home button is handled; the method returns false for every item, including
        // home.
        if (selectedId == android.R.id.home) {
            navigateBack();
        }
        return false;
    }

    /**
     * Opens only when the preview end-of-document resource is true. The message is the commercial
     * one for commercial documents, and audiobooks get their own title. The "openedFromBackButton"
     * id tells onAttachmentsChanged and onAttachmentsRemoved that the dialog came from the back
     * path.
     */
    private void showPreviewEndDialog() {

        if (getResources().getBoolean(R.bool.reader_support_preview_end_of_document_message) == true) {
            String title = this.getString(R.string.preview_long);
            String message = getString((documentLicense.getDocument().isCommercial()) ? R.string.document_open_commercial_message
                    : R.string.document_open_preview_message);
            if (documentLicense.getDocument().isAudioBookDocument() == true) {
                title = this.getString(R.string.preview_long_audio);
            }
            SimpleChoiceDialogFragment dialog = SimpleChoiceDialogFragment.newWithParcelables(5, null,
                    "openedFromBackButton", title, message, getResources().getString(R.string.yes),
                    getResources().getString(R.string.no));
            dialog.show(getSupportFragmentManager(), SimpleChoiceDialogFragment.CHOICE_EXIT_TAG);
        }
    }

    /**
     * Uses request code 10 with no title by default. For a license with an AYCR contract it uses
     * code 9 and a title built from the document type label.
     */
    private void showRatingDialog() {
        if (getResources().getBoolean(R.bool.reader_support_rating_full_document) == true) {
            int requestCode = 10;
            String docTypeString = DocumentParser.getDocTypeLabel(this, documentLicense.getDocument().getDocumentType(), documentLicense.getDocument().getFileExtension(), false);

            String title = null;
            if (documentLicense.hasAYCRContract() == true) {
                title = getString(R.string.reader_dialog_show_related_title, docTypeString);
                requestCode = 9;
            }
            String text = getString(R.string.reader_dialog_show_related_msg, docTypeString);
            RatingDialogFragment dialog = RatingDialogFragment.newInstance(requestCode, documentLicense.getDocument().getEAN(), documentLicense.getDocument().getEANExtra(),
                    0, title, text);
            dialog.show(getSupportFragmentManager(), SimpleChoiceDialogFragment.CHOICE_EXIT_TAG);
        }
    }

    /**
     * Off the reader tab, it returns to the reader (tab 0) when that tab exists. On the reader tab
     * or without one, it finishes when offline. Online, it picks between the rating dialog, the
     * preview dialog and finishing.
     */
    private void navigateBack() {
        if (getTabNavigation() != null && getTabNavigation().getAdapter() != null) {
            int currentPosition = getTabNavigation().getCurrentPosition();
            int currentid = (int) getTabNavigation().getAdapter().tabKeyAt(currentPosition);
            if (currentid != 0 && getTabNavigation().getAdapter().indexOfTab(0) >= 0) {
                if (currentid == 2) {
                    BrowserFragment frag = (BrowserFragment) getTabNavigation().getFragment(currentid);
                    // unsetIndex names the tab to go back to. Values -1, 0 and 2 fall back to the
                    // first reader page; any other tab reopens at the last accessed page, or at
                    // the first page when that page is -1.
                    int tabToOpenOnBackPresses = frag.unsetIndex;
                    if (tabToOpenOnBackPresses != -1 && tabToOpenOnBackPresses != 0 && tabToOpenOnBackPresses != 2) {
                        int page = getTabNavigation().getLastAccessedRealPageNumber();
                        if (page != -1) {
                            getTabNavigation().onItemChanged(tabToOpenOnBackPresses, true, page);
                        } else {
                            goToFirstPage();
                        }
                    } else {
                        goToFirstPage();
                    }
                } else {
                    goToFirstPage();
                }
            } else if (!DimensionUtils.isNetworkConnected(this)) {
                finish();
            } else {
                Document doc = documentLicense.getDocument();
                // The rating dialog needs a non-preview document of type 1 or 2 that passes the
                // free-copy and contract checks, an active slider and the resource flag, and
                // reading progress of at least 97 percent. For example, 193 of 200 gives
                // ceil(96.5) = 97, which qualifies, while 192 of 200 gives 96, which does not.
                if ((!doc.isPreview()) && ((doc.getDocumentType() == 1) || (doc.getDocumentType() == 2))
                        && (!fromLibrary || !doc.isFreeCopy() || !doc.isCommercial())
                        && (documentLicense.hasAYCRContract() == true || doc.isFreeCopy() == false)
                        && getActiveNavigationSlider() != null
                        && (int) Math.ceil(100.0 * getActiveNavigationSlider().getProgress() / getActiveNavigationSlider().getMax()) >= 97
                        && getResources().getBoolean(R.bool.reader_support_dialog_related_msg) == true) {
                    showRatingDialog();
                } else if (currentPosition == 0) {
                    if ((fromLibrary == true && doc.isPreview()) || (doc.isFreeCopy() && doc.isCommercial())) {
                        if (!this.previewMessageShown) {
                            showPreviewEndDialog();
                        } else {
                            this.finish();
                        }
                    } else {
                        finish();
                    }
                }
            }
        } else {
            finish();
        }
    }

    /**
     * Switches to the reader tab without allowing a same-tab navigation, at page 0.
     */
    private void goToFirstPage() {
        getTabNavigation().onItemChanged(0, false, 0);
    }

    @Override
    public final void onItemChanged(int tabId, boolean allowNavigationToSameTab, int pageNumber) {
        getTabNavigation().onItemChanged(tabId, allowNavigationToSameTab, pageNumber);
    }

    @Override
    public final void onQueryChanged(String query) {
        getTabNavigation().onQueryChanged(query);
    }

    @Override
    public final void onItemSelected(int groupId, String optionalGroupName) {
        getTabNavigation().onItemSelected(groupId, optionalGroupName);
    }

    /**
     * The same license with a matching secondary license navigates inside this reader. A different
     * license schedules a new reader through pendingIntent and finishes. The same license with a
     * different secondary license does nothing: for example, a ref with a secondary license while
     * selectedLicense is null sets sameDocument to false, and sameLicense is true.
     */
    public final void onOpenDocumentRequest(OpenDocumentRef ref) {
        boolean sameLicense = documentLicense.getUid().equals(ref.license.getUid());
        boolean sameDocument = !(ref.secondaryLicense != null && selectedLicense == null);

        if (sameDocument && selectedLicense != null && ref.secondaryLicense != null) {
            sameDocument = selectedLicense.equals(ref.secondaryLicense);
        }
        if (sameLicense && sameDocument) {
            onItemChanged(ref.actionId, true, ref.getContentPageNumber(pageRenderer));
            // For the tab with id 2, the ref's extraData is passed on as the query.
            if (ref.actionId == 2 && ref.extraData != null) {
                onQueryChanged(ref.extraData);
            }
        } else if (!sameLicense) {
            // restart document
            pendingIntent = new Intent(this, ContentActivity.class);
            pendingIntent.putExtra("licenseUIDToOpenDocumentRef", ref);
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * Every parcelable is cast to DocumentInfo, so any other type throws ClassCastException. A
     * showing CollectionDownloadFragment is removed in the same transaction, and the back-stack
     * entry lets back dismiss the dialog.
     */
    public final void showDocumentInfoSelect(Parcelable[] parcelables, Parcelable optionalReqeustParcel) {
        ArrayList<DocumentInfo> documentInfos = new ArrayList<DocumentInfo>();
        for (Parcelable parcelable : parcelables) {
            documentInfos.add((DocumentInfo) parcelable);
        }
        Context context = this;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag(CollectionDownloadFragment.TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        DocumentInfoSelectDialogFragment dialog = DocumentInfoSelectDialogFragment.newInstance(context.getString(R.string.select_document_info_title),
                context.getString(R.string.back_button), context.getString(R.string.select_document_info_message), documentInfos, optionalReqeustParcel);
        dialog.show(ft, DocumentInfoSelectDialogFragment.TAG);
    }

    /**
     * Returns null without tab navigation. Otherwise the navigation view is drawn at its current
     * width and height into an ARGB_8888 bitmap; createBitmap throws if either size is 0.
     */
    private Bitmap captureTabBitmap() {
        Bitmap bitmap = null;
        if (getTabNavigation() != null) {
            Point screenSize = new Point();
            getWindowManager().getDefaultDisplay().getSize(screenSize);

            bitmap = Bitmap.createBitmap(getTabNavigation().getWidth(), getTabNavigation().getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            getTabNavigation().draw(canvas);
        }
        return bitmap;
    }

    /**
     * A recognized gesture opens the quick switch screen and consumes the event. While the switch
     * is active, every touch is consumed. Otherwise, ACTION_DOWN reapplies the low-profile mode
     * before normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handle = false;
        boolean quickSwitch = gestureDetector.onTouchEvent(ev);
        if (quickSwitch == true) {
            ContentActivity.setQuickSwitchActive(true);
            openQuickSwitch();
            handle = true;
        } else if (ContentActivity.isQuickSwitchActive() == false) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                ViewAnimations.setLowProfileUi(this);
            }
            handle = super.dispatchTouchEvent(ev);
        } else {
            handle = true;
        }
        return handle;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus == true) {
            ViewAnimations.setLowProfileUi(this);
        }
    }

    /**
     * The snapshot is stored through a static setter before the activity starts, so
     * QuickSwitchActivity can read it for its transition.
     */
    private void openQuickSwitch() {
        QuickSwitchActivity.setTransitionBitmap(captureTabBitmap());
        Intent intent = new Intent(this, QuickSwitchActivity.class);
        startActivityForResult(intent, INTENT_REQUEST_QUICK_SWITCH);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared for any result, so touches resume even when the switch was cancelled.
        ContentActivity.setQuickSwitchActive(false);
        // Only a non-empty "LicenseUID" from the quick switch request opens a document, starting
        // at action 0 of that license.
        if (requestCode == INTENT_REQUEST_QUICK_SWITCH && data != null && data.getStringExtra("LicenseUID") != null && !data.getStringExtra("LicenseUID").isEmpty()) {
            String licenseUid = (String) data.getStringExtra("LicenseUID");
            License license = LicenseManager.getInstance().getLicense(licenseUid);
            onOpenDocumentRequest(new OpenDocumentRef(license, 0));
        }
    }

    public final void shareDocument(String emailFlavor, int requestCode) {
        ShareEmailSocialDialogFragment shareDialogFragment = ShareEmailSocialDialogFragment.newInstance(this.documentLicense.getUid(), emailFlavor, requestCode);
        shareDialogFragment.show(getSupportFragmentManager(), ShareEmailSocialDialogFragment.TAG);
    }

    /**
     * Works only on the tab with id 0 or 4; on other tabs it returns false. It inverts the current
     * toolbar visibility with animation.
     */
    public final boolean toggleToolbar() {
        int requestTabId = -1;
        if (isTabSelected(0)) {
            requestTabId = 0;
        } else if (isTabSelected(4)) {
            requestTabId = 4;
        }
        if (requestTabId != -1) {
            boolean show = !isToolbarVisible();
            return setTabToolbarVisible(requestTabId, show, true);
        }
        return false;
    }

    private boolean isToolbarVisible() {
        // A toolbar collapsed to height 0 by the hide animation stays VISIBLE but counts as hidden
        // here.
        return getToolbar().getHeight() > 0 && getToolbar().getVisibility() == View.VISIBLE;
    }

    @Override
    public final void onReadingPositionChanged(int count, double progress, String readingPositionName) {
        // The count is used as the page index, and that page's pageType is sent as the publication
        // id; nothing happens without a page source.
        if (pageRenderer.getPageSource() != null) {
            License license = pageRenderer.getLicense();
            int publicationId = pageRenderer.getPageSource().getPage(count).pageType;
            ReadingTracker.trackTwoPageZoomIn(license, AccountManager.getUser(this).getUid(), publicationId);
        }
    }

    /**
     * The container is cached after it is found. Returns null when the current layout has none.
     */
    public final NavigationSliderVC getActiveNavigationSlider() {
        if (sliderContainer == null) {
            sliderContainer = (NavigationSliderContainerVC) findViewById(R.id.NavigationSliderViewController);
            if (sliderContainer == null)
                return null;
        }
        return sliderContainer.getActiveSlider();
    }

    @Override
    public void setTitle(final CharSequence title) {
        // The update is posted to the toolbar so it runs after the toolbar is attached;
        // setupActionBar relies on this during onCreate.
        getToolbar().post(new Runnable() {
            @Override
            public void run() {
                setToolbarTitle(title);
            }
        });
    }

    /**
     * When the title resource is false, any title is replaced by null, so the toolbar never shows
     * text.
     */
    public final void setToolbarTitle(CharSequence title) {
        if (getResources().getBoolean(R.bool.reader_action_bar_title_supported)) {
            getToolbar().setTitle(title);
        } else {
            getToolbar().setTitle(null);
        }
    }

    /**
     * Records the visibility on the tab's fragment even when that tab is not current, but moves
     * the toolbar and slider only for the current tab. A fragment whose consumesBack is true is
     * always shown. Returns true only when showing a toolbar that was hidden; for example, on the
     * current reader tab with a collapsed toolbar and v true, it animates from 0 to
     * actionBarHeight and returns true.
     */
    public final boolean setTabToolbarVisible(int tabId, boolean v, boolean animate) {
        boolean change = false;
        if (getTabNavigation() != null && getTabNavigation().getAdapter() != null) {
            if (tabId == -1) {
                tabId = (int) getTabNavigation().getAdapter().tabKeyAt(getTabNavigation().getCurrentPosition());
            }
            TabFragment fragment = (TabFragment) getTabNavigation().getFragment(tabId);
            if (fragment != null) {
                v = (fragment.consumesBack() || v);

                fragment.isActive = v;
                if (fragment.getView() != null && getTabNavigation().getAdapter().indexOfTab(tabId) == getTabNavigation().getCurrentPosition()) {
                    NavigationSliderContainerVC sliderView = (NavigationSliderContainerVC) fragment.getView().findViewById(
                            R.id.NavigationSliderViewController);
                    change = (v && !isToolbarVisible());
                    if (v) {
                        // show
                        if (animate) {
                            if (!isToolbarVisible()) {
                                animateViewHeight(getToolbar(), 0, actionBarHeight);
                            }
                            if (sliderView != null && sliderView.getVisibility() != View.VISIBLE) {
                                sliderView.setVisibility(View.VISIBLE, true);
                            }
                        } else {
                            getToolbar().clearAnimation();
                            getToolbar().setVisibility(View.VISIBLE);
                            setViewHeight(getToolbar(), actionBarHeight);
                            if (sliderView != null) {
                                sliderView.setVisibility(View.VISIBLE, false);
                            }
                        }
                    } else {
                        // hide
                        if (animate) {
                            if (isToolbarVisible()) {
                                animateViewHeight(getToolbar(), actionBarHeight, 0);
                            }
                            if (sliderView != null && sliderView.getVisibility() != View.GONE) {
                                sliderView.setVisibility(View.GONE, true);
                            }
                        } else {
                            getToolbar().clearAnimation();
                            getToolbar().setVisibility(View.GONE);
                            if (sliderView != null) {
                                sliderView.setVisibility(View.GONE, false);
                            }
                        }
                    }
                }
            }
        }
        return change;
    }

    /**
     * Writing layout params back with setLayoutParams makes the new height trigger a relayout.
     */
    private static void setViewHeight(View button, int value) {
        ViewGroup.LayoutParams lp = button.getLayoutParams();
        lp.height = value;
        button.setLayoutParams(lp);
    }

    /**
     * The view is made visible first so that growth from 0 can be seen. Each frame writes the
     * animated height into the layout params for 100 ms. After a collapse the view stays VISIBLE
     * at height 0.
     */
    private void animateViewHeight(final View button, int from, int to) {
        button.clearAnimation();
        button.setVisibility(View.VISIBLE);
        ValueAnimator anim = ValueAnimator.ofInt(from, to);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = button.getLayoutParams();
                layoutParams.height = val;
                button.setLayoutParams(layoutParams);
            }
        });
        anim.setDuration(100);
        anim.start();
    }

    /**
     * Forwards the text to the reader tab (id 0) to be played as audio; nothing happens while that
     * fragment is absent.
     */
    public final void setReaderText(String content) {
        ReaderFragment reader = (ReaderFragment) getTabNavigation().getFragment(0);
        if (reader != null) {
            reader.playAudio(content);
        }
    }

    /**
     * Asks the reader tab to play read-aloud for the given EPUB fragment name.
     */
    public final void setReaderHighlight(String epubFragmentName) {
        ReaderFragment reader = (ReaderFragment) getTabNavigation().getFragment(0);
        if (reader != null) {
            reader.playReadAloud(epubFragmentName);
        }
    }

    /**
     * Opens settings only when the reader tab is a fixed-layout EPUB fragment.
     */
    public final void refreshEpubLayout() {
        ReaderFragment reader = (ReaderFragment) getTabNavigation().getFragment(0);
        if (reader != null && reader instanceof ReaderEpubFixedFragment) {
            ((ReaderEpubFixedFragment) reader).openSettings();
        }
    }

    /**
     * The go-to-page dialog's entry goes to the reader tab, which looks the label up.
     */
    @Override
    public final void goToPage(String page) {
        ReaderFragment reader = (ReaderFragment) getTabNavigation().getFragment(0);
        if (reader != null) {
            reader.goToPageByLabel(page);
        }
    }

    @Override
    public final void onEvent(String name, int type, String message) {
        // Events go to the tab with id 4 when it is current, and to the reader tab otherwise; both
        // are cast to ReaderFragment.
        int tab = isTabSelected(4) ? 4 : 0;
        ReaderFragment reader = (ReaderFragment) getTabNavigation().getFragment(tab);
        if (reader != null) {
            reader.handleNavigation(name, type, message);
        }
    }

    /**
     * Mode 1 opens a password dialog without checking its tag. Mode 5 returns result 99 with the
     * document uid and preview flag, and a "continue reading" title unless the dialog came from
     * the back button. Mode 2 reloads the sliders. Modes 9 and 10 return result 100, and mode 9
     * also names the license to remove.
     */
    @Override
    public final void onAttachmentsChanged(int mode, ArrayList<Parcelable> attachments, String dialogTag) {
        super.onAttachmentsChanged(mode, attachments, dialogTag);
        if (mode == 1) {
            FragmentManager fm = getSupportFragmentManager();
            PdfPasswordDialogFragment fragment = PdfPasswordDialogFragment.newInstance();
            fragment.show(fm, PdfPasswordDialogFragment.TAG);
        } else if (mode == 5) {
            Intent intent = new Intent();
            intent.putExtra("extra_open_doc_uid", documentLicense.getDocument().getUid());
            intent.putExtra("extra_open_doc_is_preview", documentLicense.getDocument().isPreview());
            intent.putExtra("extra_open_doc_window_title", "openedFromBackButton".equals(dialogTag) ? null : getString(R.string.continue_reading));
            setResult(99, intent);
            finish();
        } else if (mode == 2) {
            reloadReaderSliders();
        } else if (mode == 9 || mode == 10) {
            Intent intent = new Intent();
            intent.putExtra("extra_open_doc_uid", documentLicense.getDocument().getUid());
            if (mode == 9) {
                intent.putExtra("extra_remove_license_uid", documentLicense.getUid());
            }
            setResult(100, intent);
            finish();
        }
    }

    /**
     * Replaces the sliders with the ones stored in the reading state for this document and user.
     * The second count check runs even when the lookup throws, so the container ends with at least
     * one slider.
     */
    private void reloadReaderSliders() {
        if (getTabNavigation() != null) {
            ReaderFragment reader = (ReaderFragment) getTabNavigation().getFragment(0);
            if (reader != null) {
                if (sliderContainer == null) {
                    sliderContainer = (NavigationSliderContainerVC) findViewById(R.id.NavigationSliderViewController);
                }
                if (sliderContainer == null) {
                    // A missing container is reported silently and the sliders are left untouched.
                    ACRA.getErrorReporter().handleSilentException(new Exception("sliderNavigationContainerVC is null"));
                } else {
                    // readd from database
                    sliderContainer.removeAllSliders();
                    try {
                        Document document = documentLicense.getDocument();
                        DocumentReadingState readingState = DatabaseManager.getHelper().getDocumentReadingStateDao()
                                .findReadingState(document.getUid(), document.getEAN(), document.getEANExtra(), document.getUser().getUid());
                        reader.restoreSliders(readingState);
                        if (sliderContainer.getNumberOfSliders() == 0) {
                            sliderContainer.insertSlider(true);
                        }
                    } catch (Exception e) {
                        ACRA.getErrorReporter().handleSilentException(e);
                    }
                    if (sliderContainer.getNumberOfSliders() == 0) {
                        sliderContainer.insertSlider(true);
                    }
                }
            }
        }
    }

    /**
     * Mode 5 finishes only for the dialog opened from the back button. Modes 9 and 10 always
     * finish. Mode 2 asks whether to keep reading-state sync with a code 3 dialog. Mode 3 turns
     * that sync off and shows a message that cannot be cancelled.
     */
    @Override
    public final void onAttachmentsRemoved(int mode, ArrayList<Parcelable> parcels, String id) {
        super.onAttachmentsRemoved(mode, parcels, id);
        if (mode == 5) {
            if ("openedFromBackButton".equals(id)) {
                finish();
            }
        } else if (mode == 9 || mode == 10) {
            finish();
        } else if (mode == 2) {
            SimpleChoiceDialogFragment dialog = SimpleChoiceDialogFragment.newWithParcelables(3, null,
                    null, getString(R.string.message_reading_state_sync_change_title), getString(R.string.message_reading_state_sync_change_save_setting),
                    getString(R.string.message_reading_state_sync_change_save_setting_sync), getString(R.string.message_reading_state_sync_change_save_setting_no_sync));
            dialog.show(getSupportFragmentManager(), SimpleMessageDialogFragment.MESSAGE_DIALOG_TAG);
        } else if (mode == 3) {
            syncStatus.disableReadingStateSync();
            SimpleMessageDialogFragment dialog = SimpleMessageDialogFragment.createNonCancelable(getString(R.string.message_reading_state_sync_change_title),
                    getString(R.string.message_reading_state_sync_change_settings));
            dialog.show(getSupportFragmentManager(), SimpleMessageDialogFragment.MESSAGE_DIALOG_TAG);
        }
    }

    @Override
    public final void onAttachmentsMoved(int mode, ArrayList<Parcelable> attachments, String id, int newPosition) {
        super.onAttachmentsMoved(mode, attachments, id, newPosition);
    }

    /**
     * Hides the reader tab's toolbar at once, without animation.
     */
    public final void reopenFirstPage() {
        this.needsReload = false;
        setTabToolbarVisible(0, false, false);
    }

    /**
     * The new page name goes only to the reader tab, and only when it exists.
     */
    public final void onPageUpdated(String page) {
        if (getTabNavigation() != null) {
            Fragment reader = getTabNavigation().getFragment(0);
            if (reader != null) {
                ((ReaderFragment) reader).onNameChanged(page);
            }
        }
    }

    @Override
    public final void onSyncSuccess() {
        // Resolution 1 on success and 2 on failure are handed to the conflict controller.
        if (authHelper != null) {
            authHelper.setResolution(1);
        }
    }

    @Override
    public final void onSyncFailure() {
        if (authHelper != null) {
            authHelper.setResolution(2);
        }
    }

    /**
     * Acts only on a non-empty map. A reading state without a sync state is committed first so it
     * gets one. Each key mapped to DocumentReadingState whose uid equals that sync object uid
     * opens a choice dialog with code 2. Any exception is wrapped and reported silently.
     */
    @Override
    public final void onResultsReceived(HashMap<String, Class<?>> objectTypes) {
        if (documentLicense != null && objectTypes != null) {
            try {
                if (objectTypes.size() > 0) {
                    Document document = documentLicense.getDocument();
                    DocumentReadingState readingState = DatabaseManager.getHelper().getDocumentReadingStateDao()
                            .findReadingState(document.getUid(), document.getEAN(), document.getEANExtra(), document.getUser().getUid());
                    if (readingState != null) {
                        if (readingState.getSyncState() == null) {
                            readingState.commit(DatabaseManager.getHelper());
                        }
                        for (String key : objectTypes.keySet()) {
                            if (objectTypes.get(key) == DocumentReadingState.class) {
                                if (readingState.getSyncState() != null && readingState.getSyncState().getObjectUID() != null
                                        && readingState.getSyncState().getObjectUID().equals(key)) {
                                    // The dialog is shown only while the activity can show it.
                                    if (isResumable() == true) {
                                        SimpleChoiceDialogFragment dialog = SimpleChoiceDialogFragment.newWithParcelables(2,
                                                null, null, getString(R.string.message_reading_state_sync_change_title),
                                                getString(R.string.message_reading_state_sync_change), getString(R.string.message_reading_state_sync_change_ok),
                                                getString(R.string.message_reading_state_sync_change_cancel));
                                        dialog.show(getSupportFragmentManager(), SimpleMessageDialogFragment.MESSAGE_DIALOG_TAG);
                                    }
                                }
                            }
                        }

                    }
                }
            } catch (Exception e) {
                ACRA.getErrorReporter().handleSilentException(new Exception(e));
            }
        }
    }

    @Override
    public final void onUserConflict(User user, String token, String message) {
        // Queues a sync for the user with the device id and description the callers pass; nothing
        // happens before authHelper exists.
        if (authHelper != null) {
            authHelper.queueUserSync(user, token, message, false);
        }
    }

    @Override
    public void onUserAuthenticationChanged(User changedUser, boolean isUpdate, int operation, boolean requiresSync, boolean isRefresh, UserContract contract) {
        super.onUserAuthenticationChanged(changedUser, isUpdate, operation, requiresSync, isRefresh, contract);
        // An authentication change that needs a sync closes the reader.
        if (requiresSync) {
            finish();
        }
    }

    @Override
    public void onUserAuthenticationHTTPRequestError(int httpStatusCode, String errorMessage, String errorInfo, boolean isNetworkError) {
        super.onUserAuthenticationHTTPRequestError(httpStatusCode, errorMessage, errorInfo, isNetworkError);
    }

    @Override
    public void onUserAuthenticationFailed(int causeId) {
        super.onUserAuthenticationFailed(causeId);
    }

    /**
     * Finishes with a toast when the license is missing from LicenseManager or its state is 50 or
     * higher; for example, state 49 keeps the reader open and 50 closes it. Nothing happens when
     * the activity is already finishing.
     */
    private void checkDocumentMoved() {
        License license = LicenseManager.getInstance().getLicense(documentLicense.getUid());
        if (license == null || license.getState() >= 50) {
            if (!isFinishing()) {
                ManualLauncher.showToastById(getApplicationContext(), R.string.message_document_reading_moved);
                finish();
            }
        }
    }

    /**
     * Any removal in the data set rechecks whether this document is still readable here.
     */
    @Override
    public final void onItemRemoved(String itemUid, int index, int count) {
        checkDocumentMoved();
    }

    @Override
    public final void onUpdate() {
        checkDocumentMoved();
    }

    /**
     * The listener methods below have empty bodies, so those callbacks change nothing in this
     * activity.
     */
    @Override
    public final void onGroupSelected(String s) { }

    @Override
    public final void onItemChanged(String itemUid, int index, int count) { }

    @Override
    public final void onLicenseUpdated(License license, String itemUid, boolean a) { }

    @Override
    public final void onLicensesChanged(List<License> list) { }

    @Override
    public final void setToolbarTitleText(String s) { }

    @Override
    public final void closeDrawer(int id) { }

    @Override
    public final void refreshToolbar() { }

    @Override
    public final void onRefresh2() { }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefences, String key) {
        // Only the orientation lock preference is acted on; a null key is ignored.
        if (key != null && key.equals("pref_reader_orientation_lock")) {
            ReaderBackground.applyOrientationLock(this);
        }
    }

    /**
     * Appends every list in index order without removing duplicates; an empty SparseArray adds
     * nothing.
     */
    public final void addSearchResults(SparseArray<ArrayList<SearchResult>> results) {
        for (int i = 0, m = results.size(); i < m; ++i) {
            searchResults.addAll(results.valueAt(i));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Request code 3 reports the storage permission to the notebook tab (id 1). An empty
            // result array counts as denied.
            case 3:
                NotebookFragment notebookFragment = (NotebookFragment) getTabNavigation().getFragment(1);
                if (notebookFragment != null) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        notebookFragment.onStoragePermissionGranted();
                    } else {
                        notebookFragment.onStoragePermissionDenied();
                    }
                }
                break;
            default:
            break;
        }
    }

    @Override
    public void onDocumentReadingStateChangedExternally() {
        // A reading state changed outside this screen rebuilds the sliders from the database.
        reloadReaderSliders();
    }

    /**
     * Runs only for keys that dispatchKeyEvent passed on. On the reader tab, a volume key sets
     * fullscreen: true for volume up, false for volume down. The result of super.onKeyDown is
     * returned unchanged.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = super.onKeyDown(keyCode, event);
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                && getTabNavigation() != null && getTabNavigation().getAdapter() != null) {
            int currentPosition = getTabNavigation().getCurrentPosition();
            int currentId = (int) getTabNavigation().getAdapter().tabKeyAt(currentPosition);
            if (currentId == 0) {
                ReaderFragment reader = (ReaderFragment) getTabNavigation().getFragment(0);
                if (reader != null) {
                    reader.onFullscreenChanged(keyCode == KeyEvent.KEYCODE_VOLUME_UP);
                }
            }
        }
        return result;
    }
}
