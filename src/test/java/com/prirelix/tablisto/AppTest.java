package com.prirelix.tablisto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Scroller;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.dialogs.SimpleChoiceDialogFragment;
import com.prirelix.tablisto.classes.main.SplashActivity;
import com.prirelix.tablisto.classes.main.TablistoMenuActivity;
import com.prirelix.tablisto.classes.main.collections.license.BaseLicenseFragment;
import com.prirelix.tablisto.reader.app.ContentActivity;
import com.prirelix.tablisto.reader.pdf.ContentWrapperFragment;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import backend.BackendServer;
import unnamed.AccountManager;
import unnamed.DataManager;
import unnamed.LicenseManager;
import unnamed.R;
import unnamed.ReaderPagerAdapter;
import unnamed.MainTabPagerAdapter;
import unnamed.TaskManager;

/** Runs the app under Robolectric against the backend replacement on loopback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {AppTest.LoadLog.class, AppTest.FramedScroller.class})
public abstract class AppTest {

    /** Robolectric's web view keeps only the last URL loaded; this one also keeps each of them, in order. */
    @Implements(WebView.class)
    public static class LoadLog extends ShadowWebView {
        final List<String> loads = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url, Map<String, String> headers) {
            loads.add(url);
            super.loadUrl(url, headers);
        }
    }

    /** Every URL (a page's or a script call's) that the web view has loaded, in order. */
    protected static List<String> loads(WebView web) {
        return ((LoadLog) Shadow.extract(web)).loads;
    }

    /**
     * The EPUB reader's page turn posts itself again until its Scroller is done. On a device the clock runs on meanwhile;
     * Robolectric's stands still within one idle of the looper unless a frame is drawn, so a turn that moves nothing would
     * run for ever. A step of a Scroller that finds the clock where its last step left it waits a frame.
     */
    @Implements(Scroller.class)
    public static class FramedScroller {
        @RealObject
        private Scroller real;
        private long lastStep = -1;

        @Implementation
        protected boolean computeScrollOffset() {
            if (SystemClock.uptimeMillis() == lastStep) {
                SystemClock.sleep(16);
            }
            lastStep = SystemClock.uptimeMillis();
            return reflector(Steps.class, real).computeScrollOffset();
        }

        @ForType(Scroller.class)
        interface Steps {
            @Direct
            boolean computeScrollOffset();
        }
    }

    protected static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start(18080);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    private final List<Service> services = new ArrayList<>();

    /**
     * A fresh install on a new device: the app's singletons start empty, as in a new process, and the
     * host's part of bindService is done: each service of the manifest is created and hands out its own binder;
     * so is the host's part for its content providers (the EPUB resources provider).
     */
    @Before
    public void install() throws Exception {
        shadowOf(Looper.getMainLooper()).idle(); // what the last test's requests posted lands in its own app
        freshProcess();
        for (Class<?> type : new Class<?>[] {DatabaseManager.class, AccountManager.class, LicenseManager.class, DataManager.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            if (type == DatabaseManager.class && instance.get(null) != null) {
                OpenHelperManager.releaseHelper();
            }
            instance.set(null, null);
        }
        SimpleChoiceDialogFragment.lastActionType = -1;
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(System.nanoTime()));
        DatabaseManager.getInstance(context()); // as RootApplication.onCreate
        PackageInfo info = context().getPackageManager().getPackageInfo(context().getPackageName(), PackageManager.GET_SERVICES);
        for (ServiceInfo service : info.services) {
            Intent intent = new Intent().setClassName(context(), service.name);
            Service instance = Robolectric.buildService(Class.forName(service.name).asSubclass(Service.class), intent).create().get();
            services.add(instance);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    intent, new ComponentName(context(), service.name), instance.onBind(intent));
        }
        for (ProviderInfo p : context().getPackageManager().getPackageInfo(context().getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class), p.authority);
        }
    }

    /**
     * Robolectric keeps the app's static state (singletons holding the last test's context, database and user)
     * from test to test: it is emptied as in a new process, and the application created again.
     */
    private static void freshProcess() throws Exception {
        String[] singletons = {"unnamed.AccountManager", "com.prirelix.tablisto.classes.database.DatabaseManager",
                "unnamed.TaskManager", "unnamed.TaskExecutor", "unnamed.DataManager", "unnamed.LicenseManager", "unnamed.CollectionCache",
                "unnamed.CollectionHelper", "unnamed.DocumentInfoHelper", "unnamed.BehaviourTracker", "unnamed.SecretStrings",
                "unnamed.RightsChecker", "unnamed.BookManager", "unnamed.DocumentHolder", "unnamed.AudiobookManager", "unnamed.ThumbManager",
                "unnamed.ThumbExecutor", "unnamed.RenderTaskQueue", "unnamed.PageRenderer", "unnamed.TocTree", "unnamed.ReaderBackground",
                "com.prirelix.tablisto.reader.overlay.textselection.TextSelectionManager", "unnamed.LoginController", "unnamed.AppInjector",
                "unnamed.GcmHelper", "android.support.v4.content.LocalBroadcastManager", "unnamed.AppConfig",
                "com.prirelix.tablisto.classes.connect.ApiClientYmExchange", "com.prirelix.tablisto.classes.connect.ApiClientYmKiosk",
                "com.prirelix.tablisto.classes.syncable.SyncDataService", "com.facebook.AccessToken", "com.j256.ormlite.android.apptools.OpenHelperManager"};
        for (String name : singletons) {
            for (Field f : Class.forName(name).getDeclaredFields()) {
                // the singleton itself, and the settings, clients and helpers kept beside it (all unset in a new process)
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && (f.getType() == f.getDeclaringClass() || f.getType() == String.class
                        || f.getType() == java.util.Properties.class || f.getType() == android.graphics.Typeface.class
                        || f.getType() == java.util.Date.class || f.getName().matches("apiClient|helper"))
                        && !f.getName().equals("TAG")) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        ReflectionHelpers.setStaticField(AccountManager.class, "previousUid", "");
        for (String flag : new String[]{"com.prirelix.tablisto.classes.main.TablistoActivity#documentOpen", "com.prirelix.tablisto.classes.main.TablistoActivity#visible",
                "com.prirelix.tablisto.reader.app.ContentActivity#quickSwitchActive", "com.prirelix.tablisto.reader.app.ContentActivity#started2",
                "com.prirelix.tablisto.reader.app.ReaderFragment#documentOpened",
                "unnamed.EanExtrasUpdater#running", "com.prirelix.tablisto.classes.syncable.SyncDataService#syncCompleted"}) {
            ReflectionHelpers.setStaticField(Class.forName(flag.split("#")[0]), flag.split("#")[1], false);
        }
        ReflectionHelpers.setStaticField(Class.forName("com.prirelix.tablisto.classes.main.UserActivity"), "stateFlags", 0);
        ReflectionHelpers.setStaticField(Class.forName("com.prirelix.tablisto.reader.pdf.HorizontalScrollVC"), "viewMode", 0);
        ReflectionHelpers.setStaticField(Class.forName("com.prirelix.tablisto.reader.app.ReaderFragment"), "pageDisplayMode", -1);
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "instanceCount", 0);
        if (ImageLoader.getInstance().isInited()) { // set up again for this app, its caches in this test's folders
            ImageLoader.getInstance().destroy();
        }
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** The app's requests of a test end within it, so that none lands in the next test's app. */
    @After
    public void settle() throws Exception {
        List<ThreadPoolExecutor> pools = new ArrayList<>(Arrays.asList((ThreadPoolExecutor) TaskManager.getInstance().primaryExecutor,
                (ThreadPoolExecutor) TaskManager.getInstance().secondaryExecutor, (ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR));
        for (Service service : services) { // the sync services' own executors
            for (Field f : service.getClass().getDeclaredFields()) {
                f.setAccessible(true);
                Object executor = f.get(service);
                if (executor instanceof ThreadPoolExecutor) {
                    pools.add((ThreadPoolExecutor) executor);
                }
            }
        }
        for (int round = 0; round < 3; round++) {
            // Retrofit names a thread after its request while the request runs, "Retrofit-Idle" after
            waitFor(() -> pools.stream().allMatch(pool -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty())
                    && Thread.getAllStackTraces().keySet().stream().map(Thread::getName).noneMatch(n -> n.startsWith("Retrofit-") && !n.equals("Retrofit-Idle")));
        }
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The controller that Robolectric built the activity with, to move it through its lifecycle as the system does. */
    protected static ActivityController<?> controller(android.app.Activity activity) {
        return ReflectionHelpers.getField(shadowOf(activity), "controller");
    }

    /** Starts the app from its launcher intent, as the launcher does, and returns the main screen once a user is logged in. */
    protected static TablistoMenuActivity startApp() {
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(TablistoMenuActivity.class.getName(), next.getComponent().getClassName());
        TablistoMenuActivity menu = Robolectric.buildActivity(TablistoMenuActivity.class, next).setup().get();
        waitFor(() -> AccountManager.getUser(menu).isAuthenticatedAtServer(AccountManager.getInstance(menu)));
        return menu;
    }

    /** Lets the main looper and the app's background work run until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in through the app's login, takes everything at the first sync, and returns once the user's licences are in. */
    protected static TablistoMenuActivity startAs(String user, String password) {
        TablistoMenuActivity menu = startApp();
        waitFor(() -> !menu.getSynchronizer().getCollectionService().isSyncing());
        AccountManager.getInstance(menu).login("tablisto", user, password, false, false);
        waitFor(() -> root(menu, SimpleChoiceDialogFragment.CHOICE_DIALOG_TAG) != null || !LicenseManager.getInstance().licenses.isEmpty());
        if (root(menu, SimpleChoiceDialogFragment.CHOICE_DIALOG_TAG) != null) {
            click(root(menu, SimpleChoiceDialogFragment.CHOICE_DIALOG_TAG), menu.getString(R.string.button_first_sync_all_time));
        }
        waitFor(() -> !LicenseManager.getInstance().licenses.isEmpty());
        return menu;
    }

    /** As the reader, with the reader's PDF (lic-1001) downloaded by a tap on the inbox shelf. */
    protected static TablistoMenuActivity startAsReader() {
        TablistoMenuActivity menu = startAs("reader@example.com", "secret");
        waitFor(() -> LicenseManager.getInstance().getLicense("lic-1001") != null);
        tapPdf(menu, 0);
        waitFor(() -> LicenseManager.getInstance().getLicense("lic-1001").getState() == 40);
        return menu;
    }

    /** Taps the reader's PDF on a shelf: 0 the inbox (new licences), 1 the coffee table (opened ones), 2 the library. */
    protected static void tapPdf(TablistoMenuActivity menu, int tab) {
        ViewPager pager = (ViewPager) menu.findViewById(R.id.pager);
        pager.setCurrentItem(tab, false);
        waitFor(() -> true);
        BaseLicenseFragment shelf = (BaseLicenseFragment) ((MainTabPagerAdapter) pager.getAdapter()).getFragment(tab);
        IntSupplier position = () -> shelf.licenseAdapter.getPositionForUid("lic-1001") + (shelf.licenseAdapter.hasHeader() ? 1 : 0);
        waitFor(() -> shelf.licenseAdapter.getPositionForUid("lic-1001") >= 0);
        waitFor(() -> shelf.collectionView.findViewHolderForAdapterPosition(position.getAsInt()) != null);
        shelf.collectionView.findViewHolderForAdapterPosition(position.getAsInt()).itemView.performClick();
        waitFor(() -> true);
    }

    /** The PDF reader's page pager. */
    protected static ViewPager pager(ContentActivity reader) {
        return (ViewPager) reader.findViewById(R.id.PDFReaderViewPager);
    }

    /** The PDF reader's screen shown now. */
    protected static ContentWrapperFragment screen(ContentActivity reader) {
        ViewPager pager = pager(reader);
        return ((ReaderPagerAdapter) pager.getAdapter()).getCachedFragment(pager.getCurrentItem());
    }

    /** The window of the dialog shown under the tag, or null while none shows. */
    protected static View root(TablistoMenuActivity menu, String tag) {
        DialogFragment f = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null || f.getDialog() == null || !f.getDialog().isShowing() ? null : f.getDialog().getWindow().getDecorView();
    }

    protected static void click(View root, String text) {
        View v = withText(root, text);
        assertTrue("no view " + text, v != null && v.performClick());
        waitFor(() -> true);
    }

    protected static TextView withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
