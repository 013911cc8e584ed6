package com.prirelix.tablisto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.main.TablistoMenuActivity;
import com.prirelix.tablisto.classes.model.DocumentReadingState;
import com.prirelix.tablisto.classes.model.user.User;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import unnamed.AccountManager;
import unnamed.R;

/** Reading states saved on one device reach another through the reading-state sync. */
public class SyncTest extends AppTest {

    @Test
    public void readingStateReachesAnotherDevice() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        TablistoMenuActivity menu = startApp();
        User user = AccountManager.getUser(menu);
        DocumentReadingState state = new DocumentReadingState("9780000000011", null, user.getUid());
        state.setSlidersString("[{\"pa\":12,\"ac\":1}]");
        state.commit(DatabaseManager.getHelper());
        menu.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        try { waitFor(() -> fetch(user).contains("\\\"pa\\\":12")); } finally {
            System.out.println("DBG fetch " + fetch(user));
            System.out.println("DBG completed " + com.prirelix.tablisto.classes.syncable.SyncDataService.syncCompleted + " " + com.prirelix.tablisto.classes.syncable.SyncDataService.lastSyncDate + " " + com.prirelix.tablisto.classes.syncable.SyncDataService.currentSyncUserId);
            System.out.println("DBG states " + DatabaseManager.getHelper().getSyncStateDao().queryForAll());
            unnamed.AppPreferences p = new unnamed.AppPreferences(menu);
            System.out.println("DBG prefs " + p.isReadingStateSyncEnabled() + " " + p.isEanExtrasUpgradeDone());
        }
    }

    private static String fetch(User user) {
        return post("/exchange/sync/DocumentReadingState/fetch.php", "uid", user.getUid(), "u", user.getUid(),
                "lh", user.getLoginHash(), "duid", "other-device", "deleted", "0");
    }

    private static String post(String path, String... params) {
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < params.length; i += 2) {
                body.append(i > 0 ? "&" : "").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080" + path).openConnection();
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
