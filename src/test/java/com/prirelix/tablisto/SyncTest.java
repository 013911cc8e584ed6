package com.prirelix.tablisto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.Preference;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.dialogs.SimpleChoiceDialogFragment;
import com.prirelix.tablisto.classes.main.TablistoMenuActivity;
import com.prirelix.tablisto.classes.main.settings.DebugSettingsActivity;
import com.prirelix.tablisto.classes.main.settings.DebugSettingsFragment;
import com.prirelix.tablisto.classes.model.Document;
import com.prirelix.tablisto.classes.model.DocumentReadingState;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.model.ReadingBehaviour;
import com.prirelix.tablisto.classes.model.user.User;
import com.prirelix.tablisto.classes.syncable.SyncDataService;
import com.prirelix.tablisto.reader.app.ContentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Scanner;

import backend.BackendServer;
import unnamed.AccountManager;
import unnamed.BehaviourTracker;
import unnamed.LicenseManager;
import unnamed.R;
import unnamed.ReadingBehaviourUploader;
import unnamed.ReadingTracker;

/** Reading states travel between devices through the reading-state sync; reading behaviour goes up to the server. */
public class SyncTest extends AppTest {

    private static final String PDF = "9780000000011", EPUB = "9780000000028";

    @Test
    public void readingStatesTravelBetweenDevices() throws Exception {
        TablistoMenuActivity menu = startAsReader();
        waitFor(() -> SyncDataService.lastSyncDate != null);
        User user = AccountManager.getUser(menu);
        read(user, EPUB, 12);
        postFromOtherDevice(user, "other-1", 0, PDF, 3);
        startApp(); // the app opened again: it syncs after its licence sync
        waitFor(() -> serverState(user).contains("\\\"pa\\\":12") && page(PDF).contains("\"pa\":3"));
        tapPdf(menu, 1); // the reader opens at the other device's page
        ContentActivity reader = Robolectric.buildActivity(ContentActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        waitFor(() -> pager(reader) != null && pager(reader).getAdapter() != null && pager(reader).getCurrentItem() == 2);
    }

    @Test
    public void firstSyncOffersThePeriods() {
        TablistoMenuActivity menu = started();
        AccountManager.getInstance(menu).login("tablisto", "reader@example.com", "secret", false, false);
        for (String period : new String[]{"Everything", "The last 31 days", "The last year", "Later"}) {
            assertTrue(period, button(menu, period) != null);
        }
        button(menu, "Later").performClick(); // nothing from before now
        waitFor(() -> !AccountManager.getUser(menu).isFirstSync() && !menu.getSynchronizer().getCollectionService().isSyncing());
        assertTrue(LicenseManager.getInstance().licenses.isEmpty());
        AccountManager.getInstance(menu).login("tablisto", "friend@example.com", "secret2", false, false);
        button(menu, "The last 31 days").performClick();
        waitFor(() -> !AccountManager.getUser(menu).isFirstSync() && !LicenseManager.getInstance().licenses.isEmpty());
    }

    @Test
    public void debugSettingsRemoveAllStatesAndSyncThemBack() throws Exception {
        TablistoMenuActivity menu = started();
        User user = AccountManager.getUser(menu);
        read(user, PDF, 12);
        menu.handleMenuItem(R.id.menu_settings_debug);
        DebugSettingsActivity debug = Robolectric.buildActivity(DebugSettingsActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        click(debug, "debug_start_data_sync");
        waitFor(() -> serverState(user).contains("\\\"pa\\\":12"));
        click(debug, "debug_reading_state_removeall");
        waitFor(() -> page(PDF).isEmpty() && debug.isFinishing());
        menu.handleMenuItem(R.id.menu_settings_debug);
        click(Robolectric.buildActivity(DebugSettingsActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get(), "debug_start_data_sync");
        waitFor(() -> page(PDF).contains("\"pa\":12"));
    }

    @Test
    public void readingBehaviourIsUploadedAndCleared() {
        TablistoMenuActivity menu = started();
        track(AccountManager.getUser(menu));
        startApp();
        waitFor(() -> behaviours().isEmpty());
    }

    /**
     * Another device stores newer states of two documents. The one changed here as well is a conflict: this device's
     * state is kept, here and on the server. The one left alone here takes the other device's state.
     */
    @Test
    public void conflictKeepsThisDevicesState() throws Exception {
        TablistoMenuActivity menu = started();
        User user = AccountManager.getUser(menu);
        DocumentReadingState pdf = read(user, PDF, 12), epub = read(user, EPUB, 5);
        startApp();
        waitFor(() -> serverState(user).contains("\\\"pa\\\":12") && serverState(user).contains("\\\"pa\\\":5"));
        for (DocumentReadingState state : new DocumentReadingState[]{pdf, epub}) {
            DatabaseManager.getHelper().getSyncStateDao().refresh(state.getSyncState());
            postFromOtherDevice(user, state.getSyncState().getObjectUID(), state.getSyncState().getUpdatedLong(), state.getEAN(), 40);
        }
        pdf.setSlidersString("[{\"pa\":20,\"ac\":1}]");
        pdf.commit(DatabaseManager.getHelper());
        startApp();
        waitFor(() -> serverState(user).contains("\\\"pa\\\":20") && page(EPUB).contains("\"pa\":40"));
        assertTrue(page(PDF).contains("\"pa\":20"));
    }

    @Test
    public void failedUploadKeepsTheRows() throws Exception {
        TablistoMenuActivity menu = started();
        track(AccountManager.getUser(menu));
        backend.stop();
        try {
            new ReadingBehaviourUploader().uploadBehaviours(menu);
            long end = System.currentTimeMillis() + 2000;
            waitFor(() -> System.currentTimeMillis() > end);
            assertEquals(1, behaviours().size());
        } finally {
            backend = BackendServer.start(18080);
        }
    }

    /** The app started, its first licence sync and reading-state sync done. */
    private static TablistoMenuActivity started() {
        TablistoMenuActivity menu = startApp();
        waitFor(() -> SyncDataService.lastSyncDate != null);
        return menu;
    }

    /** A reader's reading state, as the reader saves it. */
    private static DocumentReadingState read(User user, String ean, int page) {
        DocumentReadingState state = new DocumentReadingState(ean, null, user.getUid());
        state.setSlidersString("[{\"pa\":" + page + ",\"ac\":1}]");
        state.commit(DatabaseManager.getHelper());
        return state;
    }

    /** Reading time on a page, as the reader tracks it; stored once it has stood for 5 seconds and the reader stops. */
    private static void track(User user) {
        License license = new License();
        license.setDocument(new Document("doc-pdf-001", PDF, user));
        ReadingTracker.trackTimeRead(license, user.getUid(), 3, 42);
        long end = System.currentTimeMillis() + 5500;
        waitFor(() -> System.currentTimeMillis() > end);
        BehaviourTracker.getInstance().flushPendingBehaviours();
        assertEquals(1, behaviours().size());
    }

    private static List<ReadingBehaviour> behaviours() {
        try {
            return DatabaseManager.getHelper().getReadingBehaviourDao().queryForAll();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String page(String ean) {
        try {
            List<DocumentReadingState> states = DatabaseManager.getHelper().getDocumentReadingStateDao().queryForEq(DocumentReadingState.FIELD_EAN, ean);
            return states.isEmpty() ? "" : states.get(0).getSlidersString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Button button(TablistoMenuActivity menu, String label) {
        waitFor(() -> menu.getSupportFragmentManager().findFragmentByTag(SimpleChoiceDialogFragment.CHOICE_DIALOG_TAG) != null);
        DialogFragment dialog = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag(SimpleChoiceDialogFragment.CHOICE_DIALOG_TAG);
        return find(dialog.getDialog().getWindow().getDecorView(), label);
    }

    private static Button find(View view, String label) {
        if (view instanceof Button && view.isShown() && label.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void click(DebugSettingsActivity debug, String key) {
        DebugSettingsFragment settings = (DebugSettingsFragment) debug.getFragmentManager().findFragmentByTag(DebugSettingsFragment.TAG);
        Preference preference = settings.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    /** What the server holds for the user, as another device fetches it. */
    private static String serverState(User user) {
        return post("fetch.php", "uid", user.getUid(), "lh", user.getLoginHash(), "duid", "other-device", "deleted", "0");
    }

    private static void postFromOtherDevice(User user, String uid, long basedOn, String ean, int page) throws Exception {
        String object = new org.json.JSONObject().put("syncObjectUID", uid).put("syncUserUID", user.getUid()).put("syncStatus", 2)
                .put("syncUpdatedTimestamp", basedOn).put("documentEAN", ean).put("documentEANExtra", "")
                .put("slidersString", "[{\"pa\":" + page + ",\"ac\":1}]").toString();
        assertTrue(post("update.php", "uid", user.getUid(), "lh", user.getLoginHash(), "duid", "other-device",
                "objects", "[" + object + "]").contains("\"status\":\"OK\",\"object\""));
    }

    private static String post(String op, String... params) {
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < params.length; i += 2) {
                body.append(i > 0 ? "&" : "").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/exchange/sync/DocumentReadingState/" + op).openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
                return in.useDelimiter("\\A").next();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
