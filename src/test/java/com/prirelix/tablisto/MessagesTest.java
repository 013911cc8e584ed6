package com.prirelix.tablisto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.dialogs.AboutDialogFragment;
import com.prirelix.tablisto.classes.dialogs.ContactDialogFragment;
import com.prirelix.tablisto.classes.dialogs.LoginDialogFragment;
import com.prirelix.tablisto.classes.dialogs.NotificationMessageDetailDialogFragment;
import com.prirelix.tablisto.classes.dialogs.PieceOfPaperDialogFragment;
import com.prirelix.tablisto.classes.dialogs.RatingDialogFragment;
import com.prirelix.tablisto.classes.dialogs.ShareEmailSocialDialogFragment;
import com.prirelix.tablisto.classes.dialogs.SimpleChoiceDialogFragment;
import com.prirelix.tablisto.classes.dialogs.SimpleMessageDialogFragment;
import com.prirelix.tablisto.classes.main.TablistoMenuActivity;
import com.prirelix.tablisto.classes.main.collections.download.CollectionDownloadFragment;
import com.prirelix.tablisto.classes.main.gcm.GcmService;
import com.prirelix.tablisto.classes.main.intentreceivers.OpenKioskIntentReceiver;
import com.prirelix.tablisto.classes.main.intentreceivers.OpenReaderIntentReceiver;
import com.prirelix.tablisto.classes.model.user.User;
import com.prirelix.tablisto.classes.help.intro.HelpIntroDialogFragment;
import com.prirelix.tablisto.classes.main.settings.MainSettingsActivity;
import com.prirelix.tablisto.classes.notification.NotificationOverview;
import com.prirelix.tablisto.classes.web.BrowserActivity;
import com.prirelix.tablisto.classes.web.WebViewActivity;
import com.prirelix.tablisto.classes.widget.LastReadGridWidgetService;
import com.prirelix.tablisto.classes.widget.LastReadWidgetProvider;
import com.prirelix.tablisto.reader.app.ContentActivity;
import com.prirelix.tablisto.reader.document.OpenDocumentRef;


import android.widget.GridView;
import com.prirelix.tablisto.classes.main.collections.license.BaseLicenseFragment;
import com.prirelix.tablisto.reader.settings.SettingsActivity;
import org.robolectric.annotation.Config;
import unnamed.ReaderBackground;
import unnamed.MainTabPagerAdapter;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import unnamed.AccountManager;
import unnamed.LicenseManager;
import unnamed.R;

/** Issue 18: in-app messages, push, deep links, contact, about, rating and sharing, help, settings, widget. */
public class MessagesTest extends AppTest {

    @Test
    public void messagesPanelListsMessagesOpensThemAndMarksTheNewestViewed() {
        TablistoMenuActivity menu = login(startApp(), "reader@example.com", "secret");
        User user = AccountManager.getUser(menu);
        assertEquals(2, user.getNotifyUnviewed());
        menu.handleMenuItem(R.id.menu_notifications);
        NotificationOverview overview = (NotificationOverview) menu.findViewById(R.id.notifications_overview);
        waitFor(() -> find(overview, "Welcome to Tablisto") != null && find(overview, "New audiobook") != null);
        // the newest message is reported viewed after 3 s on screen, and the older ones with it; the badge follows
        waitFor(() -> server("/exchange/getmessages.php?lh=" + user.getLoginHash()).contains("\"unviewed\":0,"));
        assertEquals(0, AccountManager.getUser(menu).getNotifyUnviewed());

        row(find(overview, "Welcome to Tablisto")).performClick();
        Dialog detail = dialog(menu, NotificationMessageDetailDialogFragment.TAG);
        assertEquals("Your library is ready. Free titles are waiting in the store.",
                ((TextView) detail.findViewById(R.id.main_dialog_message)).getText().toString());
        detail.findViewById(R.id.main_dialog_simple_choice_cancel).performClick();

        row(find(overview, "New audiobook")).performClick();
        showsProduct(menu, "Night Train Stories");
    }

    @Test
    public void pushSyncsLicencesSilentlyOrShowsANotificationThatOpensTheProduct() {
        TablistoMenuActivity menu = startApp();
        User user = AccountManager.getUser(menu);
        // a code redeemed on the web: the push tells the device to fetch its licences
        assertEquals(0, DatabaseManager.getHelper().getLicenseDao().queryWithDocumentForUser(user.getUid()).size());
        server("/exchange/exchangecode.php?lh=" + user.getLoginHash() + "&code=GIFT-2024-READ");
        ServiceController<GcmService> sync = push(new Intent().putExtra("collapse_key", "SYNC_LICENSES"));
        waitFor(() -> shadowOf(sync.get()).isStoppedBySelf());
        // the code's two titles are on the device now
        assertEquals(2, DatabaseManager.getHelper().getLicenseDao().queryWithDocumentForUser(user.getUid()).size());

        ServiceController<GcmService> note = push(new Intent().putExtra("alert", "Night Train Stories is out").putExtra("ean", "9780000000042"));
        assertTrue(shadowOf(note.get()).isStoppedBySelf());
        NotificationManager manager = (NotificationManager) context().getSystemService(context().NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        Intent open = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        deliver(menu, open);
        showsProduct(menu, "Night Train Stories");
    }

    @Test
    public void kioskLinkOpensTheProductAndReaderLinkWithoutLicenceOpensNothing() {
        TablistoMenuActivity menu = startApp();
        openKioskLink(menu, "tablisto://ean/9780000000042");

        OpenReaderIntentReceiver reader = Robolectric.buildActivity(OpenReaderIntentReceiver.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("tablistoreader://pub/col/0/dunknown/3"))).setup().get();
        Intent next = shadowOf(reader).getNextStartedActivity();
        assertEquals(TablistoMenuActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(!next.hasExtra("extra_opendocref"));
        // a link too short to name a document opens nothing
        OpenReaderIntentReceiver shortLink = Robolectric.buildActivity(OpenReaderIntentReceiver.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("tablistoreader://pub/col/0"))).setup().get();
        assertTrue(shortLink.isFinishing() && shadowOf(shortLink).getNextStartedActivity() == null);
        // a referrer given as a bare package name has no scheme
        OpenKioskIntentReceiver kiosk = Robolectric.buildActivity(OpenKioskIntentReceiver.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("tablisto://ean/9780000000042"))
                        .putExtra(Intent.EXTRA_REFERRER_NAME, "com.example.app")).setup().get();
        assertTrue(kiosk.isFinishing() && shadowOf(kiosk).getNextStartedActivity() != null);
    }

    @Test
    public void contactFormIsSentWithAReceiptAndAnInvalidEmailIsRefused() {
        TablistoMenuActivity menu = startApp();
        menu.handleMenuItem(R.id.menu_contact_feedback);
        Dialog form = dialog(menu, ContactDialogFragment.TAG);
        ((EditText) form.findViewById(R.id.contact_input_name)).setText("not-an-address");
        ((EditText) form.findViewById(R.id.contact_input_message)).setText("The audiobook stops after chapter two.");
        form.findViewById(R.id.contact_send_button).performClick();
        assertEquals(menu.getString(R.string.message_invalid_email), toast());

        ((EditText) form.findViewById(R.id.contact_input_name)).setText("guest@example.com");
        form.findViewById(R.id.contact_send_button).performClick();
        Dialog receipt = dialog(menu, SimpleMessageDialogFragment.MESSAGE_DIALOG_TAG);
        assertNotNull(find(receipt.getWindow().getDecorView(), "Thank you, we will answer within two working days."));

        // the receipt comes while the app is in the background: it is a toast, and the form closes
        menu.handleMenuItem(R.id.menu_contact_feedback);
        Dialog again = dialog(menu, ContactDialogFragment.TAG);
        ((EditText) again.findViewById(R.id.contact_input_name)).setText("guest@example.com");
        ((EditText) again.findViewById(R.id.contact_input_message)).setText("A second question.");
        controller(menu).pause().stop();
        again.findViewById(R.id.contact_send_button).performClick();
        waitFor(() -> menu.getSupportFragmentManager().findFragmentByTag(ContactDialogFragment.TAG) == null);
        assertEquals("Thank you, we will answer within two working days.", toast());
    }

    @Test
    public void aboutShowsVersionAndAccountAndRateOpensTheStoreOrTheWeb() {
        TablistoMenuActivity menu = startApp();
        menu.handleMenuItem(R.id.menu_about);
        Dialog about = dialog(menu, AboutDialogFragment.TAG);
        String text = ((TextView) about.findViewById(R.id.main_about_dialog_text)).getText().toString();
        assertTrue(text, text.contains(menu.getString(R.string.account_guest)));
        assertTrue(text, text.contains(unnamed.AppConfig.getVersionName()));

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + menu.getPackageName()));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(menu.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        about.findViewById(R.id.main_about_dialog_rate_app).performClick();
        assertEquals(web.getData(), shadowOf(menu).getNextStartedActivity().getData());
    }

    @Test
    public void readerLinkOpensTheDocumentAtItsPage() {
        TablistoMenuActivity menu = readerWithLibrary();
        OpenReaderIntentReceiver link = Robolectric.buildActivity(OpenReaderIntentReceiver.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("tablistoreader://lb/9780000000011/0/r4/top"))).setup().get();
        deliver(menu, shadowOf(link).getNextStartedActivity());
        Intent open = started(menu, ContentActivity.class);
        OpenDocumentRef ref = open.getParcelableExtra("licenseUIDToOpenDocumentRef");
        assertEquals("lic-1001", ref.license.getUid());
        assertEquals(4, (int) ReflectionHelpers.getField(ref, "realPageNumber"));
        ContentActivity reader = Robolectric.buildActivity(ContentActivity.class, open).setup().get(); // the PDF's last page
        waitFor(() -> pager(reader) != null && pager(reader).getAdapter() != null && pager(reader).getCurrentItem() == 3);
    }

    @Test
    public void lastReadWidgetShowsTheRecentDocumentWithItsCoverAndOpensIt() {
        TablistoMenuActivity menu = readerWithLibrary();
        deliver(menu, shadowOf(Robolectric.buildActivity(OpenReaderIntentReceiver.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("tablistoreader://lb/9780000000011/0/r1/top"))).setup().get()).getNextStartedActivity());
        shadowOf(menu).receiveResult(started(menu, ContentActivity.class), android.app.Activity.RESULT_CANCELED, null);
        waitFor(() -> LicenseManager.getInstance().getLicense("lic-1001").getDocument().isCoverAvailable());

        // the launcher places the widget and fills its stack from the app's service
        int id = shadowOf(AppWidgetManager.getInstance(context())).createWidget(LastReadWidgetProvider.class, R.layout.widget_last_read);
        Intent adapter = new Intent(context(), LastReadGridWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        RemoteViewsService.RemoteViewsFactory stack = Robolectric.buildService(LastReadGridWidgetService.class, adapter).create().get().onGetViewFactory(adapter);
        stack.onCreate();
        stack.onDataSetChanged();
        assertEquals(1, stack.getCount());
        View item = stack.getViewAt(0).apply(context(), new FrameLayout(context()));
        assertEquals(View.VISIBLE, item.findViewById(R.id.item_cover).getVisibility());

        // a tap sends the provider's item template filled in with the item's licence
        context().sendBroadcast(new Intent(context(), LastReadWidgetProvider.class).setAction("com.prirelix.tablisto.classes.BROADCAST_WIDGET_ITEM_CLICKED")
                .putExtra("com.prirelix.tablisto.classes.LICENSE_UID", "lic-1001"));
        deliver(menu, started(menu, TablistoMenuActivity.class));
        OpenDocumentRef ref = started(menu, ContentActivity.class).getParcelableExtra("licenseUIDToOpenDocumentRef");
        assertEquals("lic-1001", ref.license.getUid());
    }

    @Test
    public void ratingADocumentFromItsDetailsIsStoredAtTheServer() {
        TablistoMenuActivity menu = login(startApp(), "reader@example.com", "secret");
        CollectionDownloadFragment details = openKioskLink(menu, "tablisto://ean/9780000000042");
        waitFor(() -> details.getView().findViewById(R.id.doc_rating).hasOnClickListeners());
        details.getView().findViewById(R.id.doc_rating).performClick();
        Dialog rating = dialog(menu, RatingDialogFragment.TAG);
        View stars = rating.findViewById(R.id.doc_rating);
        stars.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, stars.getWidth() * 0.7f, 5, 0));
        rating.findViewById(R.id.send_button).performClick();
        String lh = AccountManager.getUser(menu).getLoginHash();
        waitFor(() -> server("/kiosk/document.php?doc=doc-audio-004&lh=" + lh).contains("\"mine\":4"));
    }

    @Test
    public void shareAQuoteByMailWithTheServersTemplate() {
        TablistoMenuActivity menu = readerWithLibrary();
        deliver(menu, shadowOf(Robolectric.buildActivity(OpenReaderIntentReceiver.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("tablistoreader://lb/9780000000011/0/r1/top"))).setup().get()).getNextStartedActivity());
        ActivityController<ContentActivity> opened = Robolectric.buildActivity(ContentActivity.class, started(menu, ContentActivity.class)).setup();
        ContentActivity reader = opened.get();
        // as the text selection's share action does
        reader.shareDocument("The harbour lights came on one by one.", 3);
        Dialog share = dialog(reader, ShareEmailSocialDialogFragment.TAG);
        share.findViewById(R.id.main_dialog_share_email).performClick();
        Intent mail = started(reader, null);
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        Intent inner = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = String.valueOf(inner.getCharSequenceExtra(Intent.EXTRA_TEXT));
        assertTrue(text, text.contains("A passage from Harbour Monthly") && text.contains("The harbour lights came on one by one."));
        for (String quote : new String[] {"The harbour lights came on one by one.", ""}) { // with another app: the quote, or the book alone
            reader.shareDocument(quote, 3);
            dialog(reader, ShareEmailSocialDialogFragment.TAG).findViewById(R.id.main_dialog_share_social).performClick();
            String post = String.valueOf(((Intent) started(reader, null).getParcelableExtra(Intent.EXTRA_INTENT)).getCharSequenceExtra(Intent.EXTRA_TEXT));
            assertTrue(post, post.contains("Harbour Monthly") && post.contains(quote) && post.contains("/kiosk/moreinfo.php?ean=9780000000011"));
        }
        opened.pause().stop().destroy();
    }

    @Test
    public void guestWelcomeNoteLeadsToTheLogin() {
        TablistoMenuActivity menu = startApp();
        Dialog note = dialog(menu, PieceOfPaperDialogFragment.TAG);
        note.findViewById(R.id.pieceOfPaperTextContainerLogin).performClick();
        dialog(menu, LoginDialogFragment.TAG);
    }

    @Test
    public void helpOpensTheWebManualWhatsNewPrivacyAndTheTour() {
        TablistoMenuActivity menu = startApp();
        menu.handleMenuItem(R.id.menu_help);
        Intent manual = started(menu, BrowserActivity.class);
        assertTrue(manual.getStringExtra("webview_uri").startsWith("http://127.0.0.1:18080/pages/manual.html?lan=en&appID="));
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, manual).setup().get();
        waitFor(() -> loads(webView(browser.getWindow().getDecorView())).contains(manual.getStringExtra("webview_uri")));

        menu.handleMenuItem(R.id.menu_whats_new);
        assertTrue(started(menu, WebViewActivity.class).getStringExtra("url").startsWith("http://127.0.0.1:18080/api/whatsnew.php?lan=en&appID="));
        menu.handleMenuItem(R.id.menu_privacy);
        assertEquals("http://127.0.0.1:18080/pages/privacy_en.html", started(menu, BrowserActivity.class).getStringExtra("webview_uri"));

        menu.handleMenuItem(R.id.menu_about);
        dialog(menu, AboutDialogFragment.TAG).findViewById(R.id.main_about_dialog_help_intro_button).performClick();
        ViewPager tour = (ViewPager) dialog(menu, HelpIntroDialogFragment.simpleName).findViewById(R.id.pager);
        assertTrue(tour.getAdapter().getCount() > 1);
    }

    @Test
    public void settingsTurnStatusBarNotificationsOff() {
        TablistoMenuActivity menu = startApp();
        menu.handleMenuItem(R.id.menu_settings);
        MainSettingsActivity settings = Robolectric.buildActivity(MainSettingsActivity.class, started(menu, MainSettingsActivity.class)).setup().get();
        ListView list = settings.getListView();
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            position = list.getAdapter().getItem(i) instanceof Preference
                    && "pref_show_notifications".equals(((Preference) list.getAdapter().getItem(i)).getKey()) ? i : position;
        }
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        assertTrue(!((CheckBoxPreference) settings.findPreference("pref_show_notifications")).isChecked());

        push(new Intent().putExtra("alert", "Night Train Stories is out").putExtra("ean", "9780000000042"));
        assertEquals(0, shadowOf((NotificationManager) context().getSystemService(context().NOTIFICATION_SERVICE)).size());
    }

    @Test
    @Config(instrumentedPackages = "readersettings")
    public void readerSettingsChangeTheBackgroundOfTheOpenPdf() {
        TablistoMenuActivity menu = readerWithLibrary();
        ((ViewPager) menu.findViewById(R.id.pager)).setCurrentItem(0, false);
        BaseLicenseFragment inbox = (BaseLicenseFragment) ((MainTabPagerAdapter) ((ViewPager) menu.findViewById(R.id.pager)).getAdapter()).getFragment(0);
        waitFor(() -> inbox.collectionView.findViewHolderForAdapterPosition(inbox.licenseAdapter.getPositionForUid("lic-1001") + (inbox.licenseAdapter.hasHeader() ? 1 : 0)) != null);
        inbox.collectionView.findViewHolderForAdapterPosition(inbox.licenseAdapter.getPositionForUid("lic-1001") + (inbox.licenseAdapter.hasHeader() ? 1 : 0)).itemView.performClick();
        waitFor(() -> LicenseManager.getInstance().getLicense("lic-1001").getState() == 40);
        inbox.collectionView.findViewHolderForAdapterPosition(inbox.licenseAdapter.getPositionForUid("lic-1001") + (inbox.licenseAdapter.hasHeader() ? 1 : 0)).itemView.performClick();
        ContentActivity reader = Robolectric.buildActivity(ContentActivity.class, started(menu, ContentActivity.class)).setup().get();
        waitFor(() -> reader.findViewById(R.id.PagerWrapper) != null);
        shadowOf(reader).clickMenuItem(R.id.menu_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started(reader, SettingsActivity.class)).setup().get();
        GridView backgrounds = (GridView) settings.findViewById(R.id.backgroundGridview);
        backgrounds.performItemClick(backgrounds.getAdapter().getView(1, null, backgrounds), 1, 1);
        int chosen = ReaderBackground.getInstance().getColors(settings).get(1);
        assertEquals(chosen, shadowOf(reader.findViewById(R.id.PagerWrapper).getBackground()).getCreatedFromResId());
    }

    // ---------------------------------------------------------------------------------------------

    private static android.webkit.WebView webView(View view) {
        if (view instanceof android.webkit.WebView) {
            return (android.webkit.WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            android.webkit.WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static TablistoMenuActivity login(TablistoMenuActivity menu, String name, String password) {
        menu.handleMenuItem(R.id.menu_login);
        Dialog dialog = dialog(menu, LoginDialogFragment.TAG);
        ((EditText) dialog.findViewById(R.id.email)).setText(name);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        dialog.findViewById(R.id.send_button).performClick();
        waitFor(() -> AccountManager.getInstance(menu).isOfflineUser() && name.equals(AccountManager.getUser(menu).getUserName()));
        return menu;
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    /** The registered reader, logged in through the menu, who takes everything at the first sync. */
    private static TablistoMenuActivity readerWithLibrary() {
        TablistoMenuActivity menu = login(startApp(), "reader@example.com", "secret");
        find(dialog(menu, SimpleChoiceDialogFragment.CHOICE_DIALOG_TAG).getWindow().getDecorView(), menu.getString(R.string.button_first_sync_all_time)).performClick();
        waitFor(() -> LicenseManager.getInstance().getLicense("lic-1001") != null);
        return menu;
    }

    /** The next activity the screen started of that class. */
    private static Intent started(android.app.Activity from, Class<?> type) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i = shadowOf(from).getNextStartedActivity(); i != null && found[0] == null; i = shadowOf(from).getNextStartedActivity()) {
                found[0] = type == null || i.getComponent() != null && type.getName().equals(i.getComponent().getClassName()) ? i : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The host's part of a push: GCM delivers the broadcast, the receiver starts the service. */
    private static ServiceController<GcmService> push(Intent extras) {
        context().sendBroadcast(extras.setAction("com.google.android.c2dm.intent.RECEIVE").setPackage(context().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!GcmService.class.getName().equals(started.getComponent().getClassName()));
        ServiceController<GcmService> service = Robolectric.buildService(GcmService.class, started).create();
        service.startCommand(0, 1);
        return service;
    }

    /** Opens a store link as the browser does: the receiver forwards it to the running main screen. */
    private static CollectionDownloadFragment openKioskLink(TablistoMenuActivity menu, String link) {
        OpenKioskIntentReceiver kiosk = Robolectric.buildActivity(OpenKioskIntentReceiver.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        assertTrue(kiosk.isFinishing());
        deliver(menu, shadowOf(kiosk).getNextStartedActivity());
        return showsProduct(menu, "Night Train Stories");
    }

    /** The product sheet (collection details) shows the product of that title. */
    private static CollectionDownloadFragment showsProduct(TablistoMenuActivity menu, String title) {
        waitFor(() -> menu.getSupportFragmentManager().findFragmentByTag(CollectionDownloadFragment.TAG) != null
                && menu.getSupportFragmentManager().findFragmentByTag(CollectionDownloadFragment.TAG).getView() != null
                && find(menu.getSupportFragmentManager().findFragmentByTag(CollectionDownloadFragment.TAG).getView(), title) != null);
        return (CollectionDownloadFragment) menu.getSupportFragmentManager().findFragmentByTag(CollectionDownloadFragment.TAG);
    }

    /** The system's part: an intent for the running main screen arrives, through a parcel, as a new intent. */
    private static void deliver(TablistoMenuActivity menu, Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent arrived = Intent.CREATOR.createFromParcel(parcel);
        arrived.setExtrasClassLoader(menu.getClassLoader());
        parcel.recycle();
        ReflectionHelpers.callInstanceMethod(menu, "onNewIntent", ClassParameter.from(Intent.class, arrived));
    }

    private static Dialog dialog(android.support.v4.app.FragmentActivity menu, String tag) {
        waitFor(() -> menu.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) menu.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static String server(String path) {
        try (InputStream in = new URL("http://127.0.0.1:" + backend.port() + path).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The list row (a direct child of the RecyclerView) that holds the view. */
    private static View row(View view) {
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
