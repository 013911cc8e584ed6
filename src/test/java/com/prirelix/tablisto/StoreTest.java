package com.prirelix.tablisto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prirelix.tablisto.classes.main.TablistoMenuActivity;
import com.prirelix.tablisto.classes.main.collections.browse.CollectionsBrowseFragment;
import com.prirelix.tablisto.classes.main.collections.browse.CollectionsBrowseResultFragment;
import com.prirelix.tablisto.classes.main.collections.browse.SearchSettingsDialogFragment;
import com.prirelix.tablisto.classes.main.collections.download.CollectionDownloadFragment;
import com.prirelix.tablisto.classes.main.collections.overview.CollectionsOverviewFragment;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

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
        withText(menu.findViewById(R.id.group_bar_main), "Books").performClick();
        menu.onOptionsItemSelected(new RoboMenuItem(R.id.menu_open_right_navigator));
        ListView categories = (ListView) menu.findViewById(R.id.browse_listview_categories);
        long e = System.currentTimeMillis() + 3000; waitFor(() -> System.currentTimeMillis() > e); dbg(categories); dbg(menu.findViewById(R.id.nav_drawer_right)); dbg(browse);
        for (com.prirelix.tablisto.classes.model.collection.CollectionInfo c : unnamed.CollectionCache.getInstance().getCollectionsStartingWith("SEA_")) System.err.println("DBGCACHE " + c.getUid() + " total=" + c.getItemsTotal() + " docs=" + unnamed.CollectionCache.getInstance().getDocuments(c.getUid()).size() + " page=" + unnamed.CollectionCache.getInstance().getCollection(c.getUid()).sortOrder);
        waitFor(() -> text(categories).contains("Children"));
        shadowOf(categories).clickFirstItemContainingText("Children");
        waitFor(() -> text(browse).contains("Pip the Little Boat") && !text(browse).contains("Letters"));
        shadowOf(categories).clickFirstItemContainingText("Fiction");
        waitFor(() -> text(browse).contains("Letters from the Lighthouse\nPip the Little Boat\nNight Train Stories"));
        browse.findViewById(R.id.search_settings).performClick();
        waitFor(() -> fragment(menu.getSupportFragmentManager(), SearchSettingsDialogFragment.class) != null);
        View dialog = fragment(menu.getSupportFragmentManager(), SearchSettingsDialogFragment.class).getDialog().getWindow().getDecorView();
        withText(dialog, menu.getString(unnamed.SettingsMapper.sortOrderResId("titlez"))).performClick();
        waitFor(() -> text(browse).contains("Pip the Little Boat\nNight Train Stories\nLetters from the Lighthouse"));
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
    }

    @Test
    public void detailsShowTheDocumentAndRememberIt() {
        TablistoMenuActivity menu = startApp();
        View home = fragment(menu.getSupportFragmentManager(), CollectionsOverviewFragment.class).getView();
        waitFor(() -> text(home).contains("Letters from the Lighthouse"));
        ((View) withText(home, "Letters from the Lighthouse").getParent()).performClick();
        waitFor(() -> details(menu) != null && text(details(menu)).contains("A lighthouse keeper writes"));
        View details = details(menu);
        assertTrue(text(details).contains("Tom Verhoeven"));
        TextView remember = (TextView) details.findViewById(R.id.button_remember);
        assertEquals(menu.getString(R.string.button_my_doc_remember), remember.getText().toString());
        remember.performClick();
        waitFor(() -> text(details(menu)).contains(menu.getString(R.string.button_my_doc_forget)));
    }

    // ---------------------------------------------------------------------------------------------

    static void dbg(View v) { System.err.println("DBGTEXT " + text(v).replace("\n", " | ") + " cover=" + coverShown(v)); }

    private static void show(TablistoMenuActivity menu, int tab) {
        find(menu.getWindow().getDecorView(), ViewPager.class).setCurrentItem(tab, false);
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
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

    private static TextView withText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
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

    private static <T extends View> T find(View view, Class<T> type) {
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
