package com.prirelix.tablisto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebViewClient;
import com.prirelix.tablisto.classes.main.collections.friends.CollectionsFriendsFragment;
import com.prirelix.tablisto.classes.main.tab.LibraryFragment;
import com.prirelix.tablisto.classes.main.tab.StoreWebview;
import com.prirelix.tablisto.classes.web.BrowserActivity;
import java.util.ArrayList;
import java.util.List;
import backend.BackendServer;
import unnamed.AccountManager;
import unnamed.AppConfig;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prirelix.tablisto.classes.dialogs.image.ImageViewPagerDialogFragment;
import com.prirelix.tablisto.classes.main.TablistoMenuActivity;
import com.prirelix.tablisto.classes.main.collections.browse.CollectionsBrowseFragment;
import com.prirelix.tablisto.classes.main.collections.browse.CollectionsBrowseResultFragment;
import com.prirelix.tablisto.classes.main.collections.browse.NavBrowseItem;
import com.prirelix.tablisto.classes.main.collections.browse.SearchSettingsDialogFragment;
import com.prirelix.tablisto.classes.main.collections.download.CollectionDownloadFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.prirelix.tablisto.classes.main.collections.overview.CollectionsOverviewFragment;

import com.prirelix.tablisto.classes.main.collections.overview.RelatedCollectionsOverviewFragment;
import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import unnamed.R;

/** Store and collections: home, browse, search, details, related, friends, store tab, header banners. */
public class StoreTest extends AppTest {

    @Test
    public void homeShowsTheCollectionsWithTheirDocumentsAndCovers() {
        TablistoMenuActivity menu = startApp();
        assertEquals(4, find(menu.getWindow().getDecorView(), ViewPager.class).getCurrentItem());
        View home = fragment(menu.getSupportFragmentManager(), CollectionsOverviewFragment.class).getView();
        waitFor(() -> text(home).contains("FREE TO READ\nFree\nHarbour Monthly") && text(home).contains("FICTION")
                && text(home).contains("NEW THIS WEEK\nNight Train Stories") && coverShown(home));
    }

    @Test
    public void browseListsACategoryAndTheSearchSettingsSortIt() {
        TablistoMenuActivity menu = startApp();
        show(menu, 5);
        View browse = fragment(menu.getSupportFragmentManager(), CollectionsBrowseFragment.class).getView();
        shownWithText(menu.findViewById(R.id.group_bar_main), "Books").performClick();
        ListView categories = (ListView) menu.findViewById(R.id.browse_listview_categories);
        waitFor(() -> categories.getAdapter().getCount() > 0);
        // a guest's list starts with the titles of the subscription (CollectionsBrowseResultFragment)
        pick(categories, "Travel");
        waitFor(() -> text(browse).contains("Night Train Stories") && !text(browse).contains("Letters"));
        pick(categories, "Fiction");
        waitFor(() -> text(browse).contains("Letters from the Lighthouse\nNight Train Stories"));
        browse.findViewById(R.id.search_settings).performClick();
        waitFor(() -> fragment(menu.getSupportFragmentManager(), SearchSettingsDialogFragment.class) != null);
        View dialog = fragment(menu.getSupportFragmentManager(), SearchSettingsDialogFragment.class).getDialog().getWindow().getDecorView();
        shownWithText(dialog, menu.getString(unnamed.SettingsMapper.sortOrderResId("titlez"))).performClick();
        waitFor(() -> text(browse).contains("Night Train Stories\nLetters from the Lighthouse"));
    }

    /** The categories navigator is a drawer; its entry is tapped as the list reports a tap. */
    private static void pick(ListView list, String category) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (category.equals(((NavBrowseItem) list.getAdapter().getItem(i)).getValue())) {
                list.performItemClick(null, i, i);
            }
        }
    }

    @Test
    public void searchByKeywordListsTheMatchesOrShowsTheEmptyState() {
        TablistoMenuActivity menu = startApp();
        show(menu, 5);
        CollectionsBrowseResultFragment result = fragment(menu.getSupportFragmentManager(), CollectionsBrowseResultFragment.class);
        View view = result.getView();
        search(view, "lighthouse");
        waitFor(() -> text(view).contains("Letters from the Lighthouse") && !text(view).contains("Harbour"));
        search(view, "zeppelin");
        waitFor(() -> view.findViewById(R.id.no_results_found_container).isShown());
        assertTrue(text(view).contains("zeppelin"));
        // by author, a word of a title alone finds nothing; the guest's list has the subscription's titles only
        view.findViewById(R.id.search_settings).performClick();
        waitFor(() -> fragment(menu.getSupportFragmentManager(), SearchSettingsDialogFragment.class) != null);
        shownWithText(fragment(menu.getSupportFragmentManager(), SearchSettingsDialogFragment.class).getDialog().getWindow().getDecorView(), "Author").performClick();
        search(view, "lighthouse");
        waitFor(() -> text(view).contains("author containing \"lighthouse\""));
        search(view, "e");
        waitFor(() -> text(view).contains("Night Train Stories") && !text(view).contains("Pip"));
    }

    @Test
    public void detailsShowTheDocumentAndRememberIt() {
        TablistoMenuActivity menu = startAs("reader@example.com", "secret");
        View details = openDetails(menu);
        assertTrue(text(details).contains("Tom Verhoeven"));
        assertEquals(menu.getString(R.string.button_my_doc_remember).toUpperCase(), more(details).findItem(R.id.option_remember).getTitle().toString());
        more(details).performIdentifierAction(R.id.option_remember, 0);
        waitFor(() -> menu.getString(R.string.button_my_doc_forget).toUpperCase().equals(more(details(menu)).findItem(R.id.option_remember).getTitle().toString()));
        // notify me of the author's new titles: logged in again, the details show it as the server holds it
        more(details(menu)).performIdentifierAction(R.id.option_subscription_notification, 0);
        waitFor(() -> menu.getString(R.string.button_my_doc_desubscribe).equals(more(details(menu)).findItem(R.id.option_subscription_notification).getTitle().toString()));
        menu.handleMenuItem(R.id.menu_logout);
        AccountManager.getInstance(menu).login("tablisto", "reader@example.com", "secret", false, false);
        waitFor(() -> "usr-1001".equals(AccountManager.getUser(menu).getUid()) && AccountManager.getUser(menu).isAuthenticatedAtServer(AccountManager.getInstance(menu)));
        show(menu, 4);
        assertEquals(menu.getString(R.string.button_my_doc_desubscribe), more(openDetails(menu)).findItem(R.id.option_subscription_notification).getTitle().toString());
    }

    @Test
    public void aTappedPreviewOpensTheGalleryAtThatImage() {
        TablistoMenuActivity menu = startApp();
        RecyclerView previews = (RecyclerView) openDetails(menu).findViewById(R.id.doc_preview_images_listview);
        waitFor(() -> previews.getChildCount() == 2);
        previews.getChildAt(1).performClick();
        waitFor(() -> fragment(menu.getSupportFragmentManager(), ImageViewPagerDialogFragment.class) != null);
        ViewPager gallery = (ViewPager) fragment(menu.getSupportFragmentManager(), ImageViewPagerDialogFragment.class).getView().findViewById(R.id.pager);
        // the large cover comes first, then the previews: the second preview is the third image
        waitFor(() -> gallery.getCurrentItem() == 2);
        assertEquals(3, gallery.getAdapter().getCount());
        waitFor(() -> ((ImageView) gallery.getChildAt(gallery.getChildCount() - 1)).getDrawable() != null);
    }

    private static View openDetails(TablistoMenuActivity menu) {
        View home = fragment(menu.getSupportFragmentManager(), CollectionsOverviewFragment.class).getView();
        waitFor(() -> text(home).contains("Letters from the Lighthouse"));
        ((View) shownWithText(home, "Letters from the Lighthouse").getParent()).performClick();
        waitFor(() -> details(menu) != null && text(details(menu)).contains("A lighthouse keeper writes"));
        return details(menu);
    }

    @Test
    public void friendsTabShowsTheFacebookConnectStateWhenNoOneIsLoggedIn() {
        TablistoMenuActivity menu = startApp();
        show(menu, 6);
        View friends = fragment(menu.getSupportFragmentManager(), CollectionsFriendsFragment.class).getView();
        waitFor(() -> text(friends).contains(menu.getString(R.string.friends_facebook_connect_message, menu.getString(R.string.app_name))));
        assertTrue(text(friends).contains(menu.getString(R.string.friends_facebook_connect)));
        // an account that carries a Facebook token: the tab connects with it (and no friends of it use the app)
        AccountManager.getInstance(menu).login("tablisto", "friend@example.com", "secret2", false, false);
        waitFor(() -> AccountManager.getUser(menu).isAuthenticatedAtServer(AccountManager.getInstance(menu)));
        show(menu, 4); // the log-in leaves the guest's friends tab for home
        show(menu, 6);
        waitFor(() -> text(friends).contains(menu.getString(R.string.friends_none_found_message, menu.getString(R.string.app_name))));
    }

    @Test
    public void storeTabLoadsTheStoreAndHandlesTheAppCommands() {
        TablistoMenuActivity menu = startApp();
        show(menu, 3);
        StoreWebview store = (StoreWebview) menu.findViewById(R.id.StoreWebView);
        String uid = AccountManager.getUser(menu).getUid();
        waitFor(() -> loads(store).contains(("http://127.0.0.1:" + backend.port()) + "/kiosk/store.php?lan=en&appID=" + menu.getString(R.string.appID) + "&v=" + AppConfig.getVersionName() + "&u=" + uid));
        WebViewClient client = shadowOf(store).getWebViewClient();
        // synchronize: the store tells the app its purchases are in, the app broadcasts the sync end for the user
        List<Intent> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(menu).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("bcSyncFinished"));
        assertTrue(client.shouldOverrideUrlLoading(store, "tablisto://synchronize"));
        waitFor(() -> !broadcasts.isEmpty());
        assertEquals(uid, broadcasts.get(0).getStringExtra("syncUserId"));
        // checkDocumentExistence: the page is told the user doesn't hold the document
        assertTrue(client.shouldOverrideUrlLoading(store, "tablisto://checkDocumentExistence/doc-pdf-001"));
        assertEquals("javascript:orderDocument('doc-pdf-001', false);", shadowOf(store).getLastLoadedUrl());
        // external links open outside the app
        assertTrue(client.shouldOverrideUrlLoading(store, "extsafariS://example.com/offer"));
        assertEquals("https://example.com/offer", shadowOf(menu).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(store, "extsafari://example.com/Offer?Id=AbC"));
        assertEquals("http://example.com/Offer?Id=AbC", shadowOf(menu).getNextStartedActivity().getDataString());
        // the subscribe screen is for the web view activities; the store tab takes it and stays
        assertTrue(client.shouldOverrideUrlLoading(store, "tablisto://openBliyooSubscribeScreen"));
        assertFalse(client.shouldOverrideUrlLoading(store, "http://127.0.0.1:18080/kiosk/moreinfo.php?ean=9780000000028"));
        // authenticate: the store logs the user in with the account it names
        assertTrue(client.shouldOverrideUrlLoading(store, "tablisto://authenticate/reader@example.com/secret"));
        waitFor(() -> "usr-1001".equals(AccountManager.getUser(menu).getUid()));
    }

    @Test
    public void storeTabOfflineShowsTheNoInternetView() {
        TablistoMenuActivity menu = startApp();
        shadowOf((ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        show(menu, 3);
        waitFor(() -> menu.findViewById(R.id.StoreNoInternet).isShown());
        assertNull(shadowOf((StoreWebview) menu.findViewById(R.id.StoreWebView)).getLastLoadedUrl());
    }

    @Test
    public void libraryBannersOpenTheirLink() {
        TablistoMenuActivity menu = startApp();
        show(menu, 2);
        View library = fragment(menu.getSupportFragmentManager(), LibraryFragment.class).getView();
        waitFor(() -> text(library).contains("Welcome to Tablisto\nFree titles to start with\nOpen the store"));
        shownWithText(library, "Open the store").performClick();
        Intent browser = shadowOf(menu).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(("http://127.0.0.1:" + backend.port()) + "/kiosk/store.php", browser.getStringExtra("webview_uri"));
        backend.stop(); // the server out of reach: the user leaves the app and comes back to the app's own banner
        try {
            org.robolectric.android.controller.ActivityController<?> app = controller(menu);
            View[] tabs = {library, fragment(menu.getSupportFragmentManager(), CollectionsOverviewFragment.class).getView()};
            ImageLoader.getInstance().pause(); // a slow loader: both tabs with banners ask for the same image at once
            app.pause().stop().restart().resume();
            for (View tab : tabs) {
                waitFor(() -> shownWithText(tab, "Find your next book in the store") != null);
            }
            ImageLoader.getInstance().resume();
            for (View tab : tabs) {
                waitFor(() -> ((View) shownWithText(tab, "Find your next book in the store").getParent().getParent()).getAlpha() == 1);
            }
        } finally {
            ImageLoader.getInstance().resume();
            backend = BackendServer.start(18080);
        }
    }

    @Test
    public void relatedTabShowsCollectionsRelatedToADownloadedDocument() {
        TablistoMenuActivity menu = startAsReader();
        show(menu, 7);
        View related = fragment(menu.getSupportFragmentManager(), RelatedCollectionsOverviewFragment.class).getView();
        waitFor(() -> text(related).contains("Night Train Stories"));
    }

    // ---------------------------------------------------------------------------------------------

    private static void show(TablistoMenuActivity menu, int tab) {
        find(menu.getWindow().getDecorView(), ViewPager.class).setCurrentItem(tab, false);
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** The menu of the details' "More…" button. */
    private static Menu more(View details) {
        shownWithText(details, "MORE…").performClick();
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    private static View details(TablistoMenuActivity menu) {
        CollectionDownloadFragment f = fragment(menu.getSupportFragmentManager(), CollectionDownloadFragment.class);
        return f == null || f.getDialog() == null ? null : f.getDialog().getWindow().getDecorView();
    }

    private static void search(View result, String keyword) {
        TextView box = (TextView) result.findViewById(R.id.search_edittext);
        box.setText(keyword);
        box.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
    }

    private static <T extends Fragment> T fragment(FragmentManager manager, Class<T> type) {
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
            T child = f.isAdded() ? fragment(f.getChildFragmentManager(), type) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    private static boolean coverShown(View view) {
        if (view instanceof ImageView && view.getId() == R.id.item_cover && ((ImageView) view).getDrawable() != null) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (coverShown(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** The visible texts under the view, one a line. */
    private static String text(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    private static TextView shownWithText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = shownWithText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

}
