package com.prirelix.tablisto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.dialogs.AboutDialogFragment;
import com.prirelix.tablisto.classes.dialogs.ContactDialogFragment;
import com.prirelix.tablisto.classes.dialogs.LoginDialogFragment;
import com.prirelix.tablisto.classes.dialogs.NotificationMessageDetailDialogFragment;
import com.prirelix.tablisto.classes.dialogs.SimpleMessageDialogFragment;
import com.prirelix.tablisto.classes.main.TablistoMenuActivity;
import com.prirelix.tablisto.classes.main.collections.download.CollectionDownloadFragment;
import com.prirelix.tablisto.classes.main.gcm.GcmService;
import com.prirelix.tablisto.classes.main.intentreceivers.OpenKioskIntentReceiver;
import com.prirelix.tablisto.classes.main.intentreceivers.OpenReaderIntentReceiver;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.model.user.User;
import com.prirelix.tablisto.classes.notification.NotificationOverview;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import unnamed.AccountManager;
import unnamed.R;

/** Issue 18: in-app messages, push, deep links, contact, about, rating and sharing, help, settings, widget. */
public class MessagesTest extends AppTest {

    /** A device has an ANDROID_ID (the guest's user name); Robolectric's settings have none. */
    @Before
    public void deviceId() {
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    @Test
    public void messagesPanelListsMessagesOpensThemAndMarksTheNewestViewed() {
        TablistoMenuActivity menu = login(startApp(), "reader@example.com", "secret");
        User user = AccountManager.getUser(menu);
        assertEquals(2, user.getNotifyUnviewed());
        menu.handleMenuItem(R.id.menu_notifications);
        NotificationOverview overview = (NotificationOverview) menu.findViewById(R.id.notifications_overview);
        long t = System.currentTimeMillis() + 5000;
        waitFor(() -> System.currentTimeMillis() > t);
        RecyclerView rv = (RecyclerView) overview.findViewById(R.id.notifications_rcv);
        System.err.println("DBG2 vis=" + overview.getVisibility() + " shown=" + overview.isShown() + " w=" + overview.getWidth() + " rv=" + rv.getAdapter().getItemCount() + " kids=" + rv.getChildCount() + " rvw=" + rv.getWidth() + "x" + rv.getHeight() + " empty=" + ((TextView) overview.findViewById(R.id.notifications_no_results_message)).getText());
        waitFor(() -> find(overview, "Welcome to Tablisto") != null && find(overview, "New audiobook") != null);
        // the newest message is reported viewed after 3 s on screen; the badge follows
        waitFor(() -> AccountManager.getUser(menu).getNotifyUnviewed() == 0);
        assertEquals("1", server("/exchange/getmessages.php?lh=" + user.getLoginHash()).replaceAll(".*\"unviewed\":(\\d+).*", "$1"));

        row(find(overview, "Welcome to Tablisto")).performClick();
        Dialog detail = dialog(menu, NotificationMessageDetailDialogFragment.TAG);
        assertEquals("Your library is ready. Free titles are waiting in the store.",
                ((TextView) detail.findViewById(R.id.main_dialog_message)).getText().toString());
        detail.findViewById(R.id.main_dialog_simple_choice_cancel).performClick();

        row(find(overview, "New audiobook")).performClick();
        waitFor(() -> menu.getSupportFragmentManager().findFragmentByTag(CollectionDownloadFragment.TAG) != null);
    }

    @Test
    public void pushSyncsLicencesSilentlyOrShowsANotificationThatOpensTheProduct() {
        TablistoMenuActivity menu = startApp();
        User user = AccountManager.getUser(menu);
        // a code redeemed on the web: the push tells the device to fetch its licences
        server("/exchange/exchangecode.php?lh=" + user.getLoginHash() + "&code=GIFT-2024-READ");
        ServiceController<GcmService> sync = push(new Intent().putExtra("collapse_key", "SYNC_LICENSES"));
        waitFor(() -> shadowOf(sync.get()).isStoppedBySelf());
        boolean found = false;
        for (License l : DatabaseManager.getHelper().getLicenseDao().queryWithDocumentForUser(user.getUid())) {
            found |= "doc-epub-002".equals(l.getDocument().getUid());
        }
        assertTrue(found);

        ServiceController<GcmService> note = push(new Intent().putExtra("alert", "Night Train Stories is out").putExtra("ean", "9780000000042"));
        assertTrue(shadowOf(note.get()).isStoppedBySelf());
        NotificationManager manager = (NotificationManager) context().getSystemService(context().NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        Intent open = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        deliver(menu, open);
        waitFor(() -> menu.getSupportFragmentManager().findFragmentByTag(CollectionDownloadFragment.TAG) != null);
    }

    @Test
    public void kioskLinkOpensTheProductAndReaderLinkWithoutLicenceOpensNothing() {
        TablistoMenuActivity menu = startApp();
        OpenKioskIntentReceiver kiosk = Robolectric.buildActivity(OpenKioskIntentReceiver.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("tablisto://ean/9780000000042"))).setup().get();
        assertTrue(kiosk.isFinishing());
        deliver(menu, shadowOf(kiosk).getNextStartedActivity());
        waitFor(() -> menu.getSupportFragmentManager().findFragmentByTag(CollectionDownloadFragment.TAG) != null);

        OpenReaderIntentReceiver reader = Robolectric.buildActivity(OpenReaderIntentReceiver.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("tablistoreader://pub/col/0/dunknown/3"))).setup().get();
        Intent next = shadowOf(reader).getNextStartedActivity();
        assertEquals(TablistoMenuActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(!next.hasExtra("extra_opendocref"));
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

    // ---------------------------------------------------------------------------------------------

    private static TablistoMenuActivity login(TablistoMenuActivity menu, String name, String password) {
        menu.handleMenuItem(R.id.menu_login);
        System.err.println("DBG resumable=" + menu.isResumable() + " empty=" + AccountManager.getUser(menu).isEmptyUser() + " type=" + AccountManager.getUser(menu).getType() + " frags=" + menu.getSupportFragmentManager().getFragments());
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

    /** The host's part of a push: GCM delivers the broadcast, the receiver starts the service. */
    private static ServiceController<GcmService> push(Intent extras) {
        context().sendBroadcast(extras.setAction("com.google.android.c2dm.intent.RECEIVE").setPackage(context().getPackageName()));
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!GcmService.class.getName().equals(started.getComponent().getClassName()));
        ServiceController<GcmService> service = Robolectric.buildService(GcmService.class, started).create();
        service.startCommand(0, 1);
        return service;
    }

    /** The system's part: an intent for the running main screen arrives as a new intent. */
    private static void deliver(TablistoMenuActivity menu, Intent intent) {
        ReflectionHelpers.callInstanceMethod(menu, "onNewIntent", ClassParameter.from(Intent.class, intent));
    }

    private static Dialog dialog(TablistoMenuActivity menu, String tag) {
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
