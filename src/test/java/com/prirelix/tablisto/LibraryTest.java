package com.prirelix.tablisto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prirelix.tablisto.classes.dialogs.SimpleChoiceDialogFragment;
import com.prirelix.tablisto.classes.main.TablistoMenuActivity;

import android.support.v4.view.ViewPager;

import com.prirelix.tablisto.classes.main.collections.license.BaseLicenseFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import unnamed.AccountManager;
import unnamed.LicenseManager;
import unnamed.R;
import unnamed.TabPagerAdapter2;

/** Issue 12: licence sync, downloads, shelves, exchange codes, import and search over the library. */
public class LibraryTest extends AppTest {

    /** A device has an ANDROID_ID (the guest's user name); Robolectric's settings have none. */
    @Before
    public void deviceId() {
        ShadowLog.stream = System.out;
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    /** Logs in as the registered reader through the app's own login, as LoginDialogFragment does, and takes everything at the first sync. */
    private static TablistoMenuActivity startAsReader() {
        TablistoMenuActivity menu = startApp();
        AccountManager.getInstance(menu).login("tablisto", "reader@example.com", "secret", false, false);
        waitFor(() -> dialog(menu, SimpleChoiceDialogFragment.CHOICE_DIALOG_TAG) != null);
        click(dialog(menu, SimpleChoiceDialogFragment.CHOICE_DIALOG_TAG), menu.getString(R.string.button_first_sync_all_time));
        return menu;
    }

    private static View dialog(TablistoMenuActivity menu, String tag) {
        DialogFragment f = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null || f.getDialog() == null || !f.getDialog().isShowing() ? null : f.getDialog().getWindow().getDecorView();
    }

    private static void click(View root, String text) {
        View v = withText(root, text);
        assertTrue("no view " + text, v != null && v.performClick());
        waitFor(() -> true);
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Shows the tab at the position, as a swipe does, and returns its fragment. */
    private static BaseLicenseFragment shelf(TablistoMenuActivity menu, int position) {
        ViewPager pager = (ViewPager) menu.findViewById(R.id.pager);
        pager.setCurrentItem(position, false);
        waitFor(() -> true);
        return (BaseLicenseFragment) ((TabPagerAdapter2) pager.getAdapter()).getFragment(position);
    }

    @Test
    public void licencesSyncAfterLoginAndFillTheShelves() {
        TablistoMenuActivity menu = startAsReader();
        waitFor(() -> LicenseManager.getInstance().getLicense("lic-1001") != null);
        try { waitFor(() -> LicenseManager.getInstance().getLicense("lic-1001").getDocument().isCoverAvailable()); } catch (AssertionError e) {
            String p = unnamed.AppConfig.getCoverPath(AccountManager.getUid(), "lic-1001");
            System.out.println("DBG cover " + p + " " + new java.io.File(p).isFile() + " loading=" + menu.getSynchronizer().getCollectionService().isSyncing()
              + " doc=" + LicenseManager.getInstance().getLicense("lic-1001").getDocument());
            throw e;
        }
        BaseLicenseFragment inbox = shelf(menu, 0);
        waitFor(() -> inbox.licenseAdapter.getItems().size() == 1);
        assertEquals("lic-1001", inbox.licenseAdapter.getItems().get(0).getUid());
        assertEquals(20, LicenseManager.getInstance().getLicense("lic-1001").getState());
    }
}
