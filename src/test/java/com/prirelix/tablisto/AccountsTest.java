package com.prirelix.tablisto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;

import com.prirelix.tablisto.classes.dialogs.LoginDialogFragment;
import com.prirelix.tablisto.classes.main.TablistoMenuActivity;

import org.junit.Before;
import org.junit.Test;

import unnamed.AccountManager;
import unnamed.LicenseManager;
import unnamed.NavDrawerAdapter;
import unnamed.R;

/** Accounts: log in, log out, terms, fingerprint, register, reset password, personal details, contract notice. */
public class AccountsTest extends AppTest {

    /** A device has an ANDROID_ID (the guest's user name); Robolectric's settings have none. */
    @Before
    public void deviceId() {
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    @Test
    public void logInThroughTheMenu() {
        TablistoMenuActivity menu = startApp();
        Dialog dialog = logIn(menu, "reader@example.com", "secret");
        waitFor(() -> !dialog.isShowing());
        assertEquals("usr-1001", AccountManager.getUser(menu).getUid());
        assertEquals("", drawerTitle(menu, R.id.menu_login));
        assertFalse(drawerTitle(menu, R.id.menu_logout).isEmpty());
        waitFor(() -> !LicenseManager.getInstance().licenses.isEmpty());
    }

    @Test
    public void logOutBackToAGuest() {
        TablistoMenuActivity menu = startApp();
        Dialog dialog = logIn(menu, "reader@example.com", "secret");
        waitFor(() -> !dialog.isShowing());
        tapDrawer(menu, R.id.menu_logout);
        waitFor(() -> AccountManager.getUser(menu).isGuestUser() && AccountManager.getUser(menu).isAuthenticatedAtServer(AccountManager.getInstance(menu)));
        assertFalse(drawerTitle(menu, R.id.menu_login).isEmpty());
    }

    private static Dialog logIn(TablistoMenuActivity menu, String user, String password) {
        tapDrawer(menu, R.id.menu_login);
        DialogFragment login = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag(LoginDialogFragment.TAG);
        ((EditText) login.getDialog().findViewById(R.id.email)).setText(user);
        ((EditText) login.getDialog().findViewById(R.id.password)).setText(password);
        login.getDialog().findViewById(R.id.send_button).performClick();
        return login.getDialog();
    }

    private static NavDrawerAdapter<?> drawer(TablistoMenuActivity menu) {
        return (NavDrawerAdapter<?>) ((ListView) menu.findViewById(R.id.nav_drawer_left_listview)).getAdapter();
    }

    private static String drawerTitle(TablistoMenuActivity menu, int id) {
        return drawer(menu).getItem(drawer(menu).ids.indexOf(id));
    }

    /** Taps the drawer row of the menu item, as the user does; the row must be shown. */
    private static void tapDrawer(TablistoMenuActivity menu, int id) {
        assertFalse(drawerTitle(menu, id).isEmpty());
        ListView list = menu.findViewById(R.id.nav_drawer_left_listview);
        int position = drawer(menu).ids.indexOf(id);
        list.performItemClick(drawer(menu).getView(position, null, list), position, position);
        waitFor(() -> true);
    }
}
