package com.prirelix.tablisto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.preference.Preference;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.prirelix.tablisto.classes.dialogs.LoginDialogFragment;
import com.prirelix.tablisto.classes.dialogs.PersonalDetailsDialogFragment;
import com.prirelix.tablisto.classes.dialogs.RequestPersonalDetailsDialogFragment;
import com.prirelix.tablisto.classes.dialogs.SimpleChoiceDialogFragment;
import com.prirelix.tablisto.classes.dialogs.SimpleMessageDialogFragment;
import com.prirelix.tablisto.classes.help.intro.SubscribeIntroDialogFragment;
import com.prirelix.tablisto.classes.main.ResetAccountPasswordActivity;
import com.prirelix.tablisto.classes.main.TablistoMenuActivity;
import com.prirelix.tablisto.classes.main.settings.MainSettingsActivity;
import com.prirelix.tablisto.classes.model.user.User;
import com.prirelix.tablisto.classes.web.BrowserActivity;
import com.prirelix.tablisto.classes.web.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import backend.BackendServer;
import unnamed.AccountManager;
import unnamed.AppPreferences;
import unnamed.LicenseManager;
import unnamed.NavDrawerAdapter;
import unnamed.R;
import unnamed.SubscribeLoginFragment;
import unnamed.SubscribeRegisterFragment;
import unnamed.SubscribeWelcomeFragment;

/**
 * Accounts: log in, log out, terms, fingerprint, register, reset password, personal details, contract
 * notice. Each test runs on a fresh device: the app keeps its account in singletons, so each gets a
 * sandbox of its own (a distinct instrumentation config).
 */
public class AccountsTest extends AppTest {

    /** Each test starts with the backend as seeded: the terms and passwords its accounts hold. */
    @Before
    public void freshBackend() {
        backend.stop();
        backend = BackendServer.start(18080);
    }

    @Test
    public void logInThroughTheMenu() {
        TablistoMenuActivity menu = startApp();
        Dialog dialog = logIn(menu, "reader@example.com", "secret");
        waitFor(() -> !dialog.isShowing());
        assertEquals("usr-1001", AccountManager.getUser(menu).getUid());
        assertEquals("", drawerTitle(menu, R.id.menu_login));
        assertFalse(drawerTitle(menu, R.id.menu_logout).isEmpty());
        waitFor(() -> menu.getSupportFragmentManager().findFragmentByTag(SimpleChoiceDialogFragment.CHOICE_DIALOG_TAG) != null);
        click(((DialogFragment) menu.getSupportFragmentManager().findFragmentByTag(SimpleChoiceDialogFragment.CHOICE_DIALOG_TAG)).getDialog(),
                menu.getString(R.string.button_first_sync_all_time));
        waitFor(() -> !LicenseManager.getInstance().licenses.isEmpty());
    }

    @Test
    public void logOutAndSwitchFamilyAccount() {
        TablistoMenuActivity menu = startApp();
        Dialog dialog = logIn(menu, "parent@example.com", "secret3");
        waitFor(() -> !dialog.isShowing());
        tapDrawer(menu, R.id.menu_switch_account);
        Dialog switcher = loginDialog(menu).getDialog();
        Spinner members = switcher.findViewById(R.id.login_family_members);
        assertEquals("kid@example.com", members.getItemAtPosition(0));
        ((EditText) switcher.findViewById(R.id.password)).setText("secret3");
        switcher.findViewById(R.id.send_button).performClick();
        waitFor(() -> "usr-1004".equals(AccountManager.getUser(menu).getUid()) && !switcher.isShowing());
        tapDrawer(menu, R.id.menu_logout);
        waitFor(() -> !drawerTitle(menu, R.id.menu_login).isEmpty());
        assertFalse(AccountManager.getUser(menu).isRegistedNormalUser());
    }

    @Test
    public void acceptTheTermsWhenAsked() {
        TablistoMenuActivity menu = startApp();
        Dialog dialog = logIn(menu, "new@example.com", "secret4");
        waitFor(() -> choice(menu) != null);
        click(choice(menu).getDialog(), menu.getString(R.string.login_terms_not_accepted_button_view));
        Intent browser = shadowOf(menu).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        waitFor(() -> choice(menu) != null);
        click(choice(menu).getDialog(), menu.getString(R.string.login_terms_not_accepted_button_accept));
        waitFor(() -> !dialog.isShowing());
        assertEquals("usr-1006", AccountManager.getUser(menu).getUid());
        assertTrue(AccountManager.getUser(menu).isAuthenticatedAtServer(AccountManager.getInstance(menu)));
    }

    @Test
    public void fingerprintLogInOfferedAndTurnedOffInSettings() {
        FingerprintManager fingerprints = context().getSystemService(FingerprintManager.class);
        ShadowFingerprintManager shadow = Shadow.extract(fingerprints);
        shadow.setIsHardwareDetected(true);
        shadow.setDefaultFingerprints(1);
        TablistoMenuActivity menu = startApp();
        Dialog dialog = logIn(menu, "reader@example.com", "secret");
        waitFor(() -> !dialog.isShowing());
        waitFor(() -> choice(menu) != null && has(choice(menu).getDialog().getWindow().getDecorView(),
                menu.getString(R.string.dialog_ask_use_fingerprint_to_authenticate_title)));
        click(choice(menu).getDialog(), menu.getString(R.string.yes));
        assertEquals("reader@example.com", AccountManager.loadStoredUser().getUserName());

        tapDrawer(menu, R.id.menu_settings);
        MainSettingsActivity settings = Robolectric.buildActivity(MainSettingsActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        Preference reset = settings.findPreference(menu.getString(R.string.pref_key_reset_fingerprint_user));
        assertTrue(reset.getSummary().toString().contains("reader@example.com"));
        reset.getOnPreferenceClickListener().onPreferenceClick(reset);
        assertNull(AccountManager.loadStoredUser());
        assertFalse(reset.isEnabled());
    }

    @Test
    public void registerByWebFormOrBySubscribing() throws Exception {
        TablistoMenuActivity menu = startApp();
        tapDrawer(menu, R.id.menu_register);
        Intent form = shadowOf(menu).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), form.getComponent().getClassName());
        assertTrue(form.getStringExtra("url").contains("/api/registerform.php"));

        introPage(menu, SubscribeWelcomeFragment.class).findViewById(R.id.container_button).performClick();
        View page = introPage(menu, SubscribeRegisterFragment.class);
        ((EditText) page.findViewById(R.id.first_name)).setText("Nina");
        ((EditText) page.findViewById(R.id.last_name)).setText("Nieuw");
        ((EditText) page.findViewById(R.id.email)).setText("nina@example.com");
        ((CheckBox) page.findViewById(R.id.accept_terms)).setChecked(true);
        page.findViewById(R.id.container_button).performClick();
        waitFor(() -> "nina@example.com".equals(AccountManager.getUser(menu).getUserName())
                && AccountManager.getUser(menu).isAuthenticatedAtServer(AccountManager.getInstance(menu)));
        assertTrue(AccountManager.getUser(menu).isRegistedNormalUser());

        // the web form: its post makes the account, and the page's link has the app log in with it
        WebView web = Robolectric.buildActivity(WebViewActivity.class, form).setup().get().findViewById(R.id.WebView);
        HttpURLConnection post = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write("fname=Olav&lname=Oud&email=olav%40example.com&privacy=1".getBytes(StandardCharsets.UTF_8));
        String link = new Scanner(post.getInputStream(), "UTF-8").useDelimiter("\\A").next().replaceAll("(?s).*href=\"(tablisto:[^\"]+)\".*", "$1");
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        waitFor(() -> "olav@example.com".equals(AccountManager.getUser(menu).getUserName())
                && AccountManager.getUser(menu).isAuthenticatedAtServer(AccountManager.getInstance(menu)));
    }

    @Test
    public void subscribeIntroLogInPage() {
        TablistoMenuActivity menu = startApp();
        introPage(menu, SubscribeWelcomeFragment.class).findViewById(R.id.container_button).performClick();
        introPage(menu, SubscribeRegisterFragment.class).findViewById(R.id.bottom_button).performClick();
        View page = introPage(menu, SubscribeLoginFragment.class);
        TextView lost = page.findViewById(R.id.bottom_button); // says what it opens: the lost-password page
        assertEquals(menu.getString(R.string.label_lost_password), lost.getText().toString());
        lost.performClick();
        assertTrue(shadowOf(menu).getNextStartedActivity().getStringExtra("webview_uri").endsWith("/pages/lostpassword.html"));
        ((EditText) page.findViewById(R.id.email)).setText("friend@example.com");
        ((EditText) page.findViewById(R.id.password)).setText("secret2");
        ((CheckBox) page.findViewById(R.id.accept_terms)).setChecked(true);
        page.findViewById(R.id.container_button).performClick();
        waitFor(() -> "usr-1002".equals(AccountManager.getUser(menu).getUid())
                && AccountManager.getUser(menu).isAuthenticatedAtServer(AccountManager.getInstance(menu)));
        assertTrue(AccountManager.getUser(menu).hasAYCRContract());
    }

    @Test
    public void resetThePasswordOfAMigratedAccount() throws Exception {
        TablistoMenuActivity menu = startApp();
        Dialog dialog = logIn(menu, "parent@example.com", "secret3");
        waitFor(() -> !dialog.isShowing());
        tapDrawer(menu, R.id.menu_switch_account);
        Dialog switcher = loginDialog(menu).getDialog();
        ((Spinner) switcher.findViewById(R.id.login_family_members)).setSelection(1);
        ((EditText) switcher.findViewById(R.id.password)).setText("secret3");
        switcher.findViewById(R.id.send_button).performClick();
        waitFor(() -> shadowOf(menu).peekNextStartedActivityForResult() != null);
        assertTrue(AccountManager.getUser(menu).hasBrunaConnection());
        Intent reset = shadowOf(menu).getNextStartedActivityForResult().intent;
        ResetAccountPasswordActivity screen = Robolectric.buildActivity(ResetAccountPasswordActivity.class, reset).setup().get();

        // both fields must match and the terms box be ticked
        ((EditText) screen.findViewById(R.id.reset_account_password_field_1)).setText("newpass");
        ((EditText) screen.findViewById(R.id.reset_account_password_field_2)).setText("newpas");
        ((CheckBox) screen.findViewById(R.id.reset_account_password_checkbox_terms)).setChecked(true);
        screen.findViewById(R.id.reset_account_password_submit_button).performClick();
        assertTrue(has(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                menu.getString(R.string.confirm_and_password_field_do_not_match_error)));
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) screen.findViewById(R.id.reset_account_password_field_2)).setText("newpass");
        screen.findViewById(R.id.reset_account_password_submit_button).performClick();
        waitFor(() -> has(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                menu.getString(R.string.reset_account_password_has_been_set)));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        shadowOf(menu).receiveResult(reset, Activity.RESULT_OK, null);
        waitFor(() -> loginDialog(menu) != null);

        // a screen cancelled before the answer comes shows nothing
        ResetAccountPasswordActivity cancelled = Robolectric.buildActivity(ResetAccountPasswordActivity.class, reset).setup().get();
        ((EditText) cancelled.findViewById(R.id.reset_account_password_field_1)).setText("other");
        ((EditText) cancelled.findViewById(R.id.reset_account_password_field_2)).setText("other");
        ((CheckBox) cancelled.findViewById(R.id.reset_account_password_checkbox_terms)).setChecked(true);
        Dialog last = ShadowDialog.getLatestDialog();
        cancelled.findViewById(R.id.reset_account_password_submit_button).performClick();
        cancelled.findViewById(R.id.reset_account_password_cancel_button).performClick();
        settle(); // the request answered
        assertTrue(cancelled.isFinishing() && ShadowDialog.getLatestDialog() == last);
    }

    @Test
    public void personalDetailsAskedAWeekAfterLogIn() {
        TablistoMenuActivity menu = startApp();
        Dialog dialog = logIn(menu, "kid@example.com", "secret3");
        waitFor(() -> !dialog.isShowing());
        AppPreferences prefs = new AppPreferences(menu);
        assertTrue(prefs.getUserInfoRequestTime() > System.currentTimeMillis());
        prefs.setUserInfoRequestTime(System.currentTimeMillis() - 1); // a week later
        TablistoMenuActivity again = startApp(); // the app started again
        waitFor(() -> message(again) instanceof RequestPersonalDetailsDialogFragment);
        message(again).getDialog().findViewById(R.id.dialog_request_personal_details_okay_button).performClick();
        waitFor(() -> again.getSupportFragmentManager().findFragmentByTag(PersonalDetailsDialogFragment.TAG) != null);
        Dialog details = ((DialogFragment) again.getSupportFragmentManager().findFragmentByTag(PersonalDetailsDialogFragment.TAG)).getDialog();
        details.findViewById(R.id.dialog_personal_details_gender_female).performClick();
        details.findViewById(R.id.dialog_personal_details_button_next).performClick();
        waitFor(() -> details.findViewById(R.id.dialog_personal_categories_listview) != null
                && ((ListView) details.findViewById(R.id.dialog_personal_categories_listview)).getCount() > 0);
        ListView categories = details.findViewById(R.id.dialog_personal_categories_listview);
        categories.performItemClick(categories.getAdapter().getView(1, null, categories), 1, 1);
        details.findViewById(R.id.dialog_personal_categories_button_next).performClick();
        waitFor(() -> !details.isShowing());
        assertEquals("12", AccountManager.getUser(again).getInterestCategories());
        assertEquals(User.GENDER_FEMALE, AccountManager.getUser(again).getGender());
    }

    @Test
    public void contractExpiredNoticeAfterLogIn() {
        TablistoMenuActivity menu = startApp();
        logIn(menu, "expired@example.com", "secret5");
        waitFor(() -> message(menu) != null
                && menu.getString(R.string.msg_contract_expired_title).equals(message(menu).getArguments().getString("title")));
        assertTrue(has(message(menu).getDialog().getWindow().getDecorView(), menu.getString(R.string.msg_contract_expired)));
        assertNotNull(AccountManager.getUser(menu).getLastNotifiedExpiredContractEndDate());
    }

    // ----- rules the jobs rest on

    @Test
    public void wrongPasswordShowsTheServersMessageAndEmptyFieldIsRefused() {
        TablistoMenuActivity menu = startApp();
        Dialog dialog = logIn(menu, "reader@example.com", "");
        waitFor(() -> message(menu) != null);
        assertEquals(menu.getString(R.string.msg_all_fields_required), message(menu).getArguments().getString("title"));
        assertTrue(AccountManager.getUser(menu).isGuestUser());
        message(menu).dismiss();

        ((EditText) dialog.findViewById(R.id.password)).setText("wrong");
        dialog.findViewById(R.id.send_button).performClick();
        waitFor(() -> menu.getSupportFragmentManager().findFragmentByTag(SimpleMessageDialogFragment.HTTP_ERROR_TAG) != null);
        String shown = menu.getSupportFragmentManager().findFragmentByTag(SimpleMessageDialogFragment.HTTP_ERROR_TAG).getArguments().getString("message");
        assertTrue(shown, shown.endsWith(": Bad password"));
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.password).isEnabled());
        assertTrue(AccountManager.getUser(menu).isGuestUser());
    }

    @Test
    public void declinedTermsLogOut() {
        TablistoMenuActivity menu = startApp();
        logIn(menu, "new@example.com", "secret4");
        waitFor(() -> choice(menu) != null);
        click(choice(menu).getDialog(), menu.getString(R.string.login_terms_not_accepted_button_decline));
        waitFor(() -> !drawerTitle(menu, R.id.menu_login).isEmpty());
        assertFalse(AccountManager.getUser(menu).isRegistedNormalUser());
    }

    // ----- helpers

    private static Dialog logIn(TablistoMenuActivity menu, String user, String password) {
        tapDrawer(menu, R.id.menu_login);
        Dialog dialog = loginDialog(menu).getDialog();
        ((EditText) dialog.findViewById(R.id.email)).setText(user);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        dialog.findViewById(R.id.send_button).performClick();
        return dialog;
    }

    /** The page of the subscribe intro that the app shows at the start of a new install. */
    private static View introPage(TablistoMenuActivity menu, Class<? extends Fragment> type) {
        SubscribeIntroDialogFragment intro = (SubscribeIntroDialogFragment) menu.getSupportFragmentManager()
                .findFragmentByTag(SubscribeIntroDialogFragment.TAG);
        waitFor(() -> true);
        for (Fragment f : intro.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError(type.getName());
    }

    private static DialogFragment loginDialog(TablistoMenuActivity menu) {
        return (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag(LoginDialogFragment.TAG);
    }

    private static DialogFragment choice(TablistoMenuActivity menu) {
        return (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag(SimpleChoiceDialogFragment.CHOICE_EOD_TAG);
    }

    private static DialogFragment message(TablistoMenuActivity menu) {
        return (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag(SimpleMessageDialogFragment.MESSAGE_DIALOG_TAG);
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

    private static boolean has(View view, String text) {
        return find(view, text) != null;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the shown button with that text in the dialog. */
    private static void click(Dialog dialog, String text) {
        View button = find(dialog.getWindow().getDecorView(), text);
        assertNotNull(text, button);
        button.performClick();
        waitFor(() -> true);
    }
}
