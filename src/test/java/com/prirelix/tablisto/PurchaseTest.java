package com.prirelix.tablisto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.prirelix.tablisto.classes.dialogs.LoginDialogFragment;
import com.prirelix.tablisto.classes.dialogs.SimpleMessageDialogFragment;
import com.prirelix.tablisto.classes.help.intro.SubscribeIntroDialogFragment;
import com.prirelix.tablisto.classes.help.intro.SubscribeIntroPageFragment;
import com.prirelix.tablisto.classes.main.TablistoMenuActivity;
import com.prirelix.tablisto.classes.main.billing.TablistoBillingActivity;
import com.prirelix.tablisto.classes.main.tab.StoreWebview;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import unnamed.AccountManager;
import unnamed.AppConfig;
import unnamed.BillingHelper;
import unnamed.BillingResult;
import unnamed.LicenseManager;
import unnamed.Purchase;
import unnamed.R;
import unnamed.SubscribeLoginFragment;
import unnamed.SubscribeRegisterFragment;
import unnamed.SubscribeWelcomeFragment;

/** Buying in the store through the billing stand-in, the results billing leaves alone, and the subscription intro. */
public class PurchaseTest extends AppTest {

    private TablistoMenuActivity menu;

    /** A test that logs in leaves through the app's log-out, so the next one starts as a guest again. */
    @After
    public void logOut() {
        if (menu != null && !AccountManager.getUser(menu).isGuestUser()) {
            menu.clearUserData();
            waitFor(() -> AccountManager.getUser(menu).isGuestUser());
        }
    }

    @Test
    public void storePurchaseEndsUnpaidWithoutLicence() {
        menu = startApp();
        List<Intent> outcomes = purchaseOutcomes(menu);
        tapIapLink(menu, "tablisto://iapplay/doc-epub-002");
        waitFor(() -> !outcomes.isEmpty());
        assertFalse(outcomes.get(0).getBooleanExtra("paramSuccess", true));
        assertEquals("tablisto.doc.doc-epub-002", outcomes.get(0).getStringExtra("paramSku"));
        assertNull(menu.getSupportFragmentManager().findFragmentByTag(SimpleMessageDialogFragment.MESSAGE_DIALOG_TAG));
        assertEquals(0, LicenseManager.getInstance().licenses.size());
    }

    /** Test code alone sets the stand-in to paid: the server still checks receipt and signature and refuses. */
    @Test
    public void paidPurchaseIsRefusedByTheServerCheck() throws Exception {
        menu = startApp();
        java.lang.reflect.Field helper = TablistoBillingActivity.class.getDeclaredField("billingHelper");
        helper.setAccessible(true);
        helper.set(menu, new PaidBilling(menu));
        List<Intent> outcomes = purchaseOutcomes(menu);
        tapIapLink(menu, "tablisto://iapplay/doc-epub-002");
        waitFor(() -> !outcomes.isEmpty());
        assertFalse(outcomes.get(0).getBooleanExtra("paramSuccess", true));
        assertMessage(menu.getSupportFragmentManager(), R.string.iap_verification_failed_title);
        assertEquals(0, LicenseManager.getInstance().licenses.size());
    }

    @Test
    public void malformedIapLinkShowsPaymentFailed() {
        menu = startApp();
        tapIapLink(menu, "tablisto://iapplay");
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(menu.getString(R.string.iap_payment_failed_message),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void resultsReachTheirHandlersWhenBillingIsNotSetUp() {
        AppConfig.initialize(context());
        String key = (String) AppConfig.configProperties.remove("iap_key");
        try {
            menu = startApp();
            menu.onActivityResult(9001, Activity.RESULT_OK, null);
            waitFor(() -> menu.getSupportFragmentManager().findFragmentByTag(LoginDialogFragment.TAG) != null);
        } finally {
            AppConfig.configProperties.setProperty("iap_key", key);
        }
    }

    @Test
    public void subscribeIntroRegistersAndLogsInTheNewAccount() {
        menu = startApp();
        SubscribeIntroDialogFragment intro = intro(menu);
        page(intro, SubscribeWelcomeFragment.class).containerButton.performClick();
        SubscribeRegisterFragment register = page(intro, SubscribeRegisterFragment.class);
        type(register, R.id.first_name, "Nora");
        type(register, R.id.last_name, "Visser");
        type(register, R.id.email, "nora@example.com");
        ((CheckBox) register.rootView.findViewById(R.id.accept_terms)).setChecked(true);
        register.containerButton.performClick();
        waitFor(() -> "nora@example.com".equals(AccountManager.getUser(menu).getUserName())
                && AccountManager.getUser(menu).isAuthenticatedAtServer(AccountManager.getInstance(menu)));
        assertThankYou(intro);
    }

    @Test
    public void subscribeIntroLogsIn() {
        menu = startApp();
        SubscribeIntroDialogFragment intro = intro(menu);
        page(intro, SubscribeWelcomeFragment.class).containerButton.performClick();
        page(intro, SubscribeRegisterFragment.class).bottomButton.performClick();
        SubscribeLoginFragment login = page(intro, SubscribeLoginFragment.class);
        type(login, R.id.email, "reader@example.com");
        type(login, R.id.password, "secret");
        ((CheckBox) login.rootView.findViewById(R.id.accept_terms)).setChecked(true);
        login.containerButton.performClick();
        waitFor(() -> "reader@example.com".equals(AccountManager.getUser(menu).getUserName())
                && AccountManager.getUser(menu).isAuthenticatedAtServer(AccountManager.getInstance(menu)));
        assertThankYou(intro);
    }

    @Test
    public void subscribeLoginRefusesEmptyFieldAndWrongPassword() {
        menu = startApp();
        SubscribeIntroDialogFragment intro = intro(menu);
        page(intro, SubscribeWelcomeFragment.class).containerButton.performClick();
        page(intro, SubscribeRegisterFragment.class).bottomButton.performClick();
        SubscribeLoginFragment login = page(intro, SubscribeLoginFragment.class);
        type(login, R.id.email, "reader@example.com");
        ((CheckBox) login.rootView.findViewById(R.id.accept_terms)).setChecked(true);
        login.containerButton.performClick();
        waitFor(() -> intro.getChildFragmentManager().findFragmentByTag(SimpleMessageDialogFragment.MESSAGE_DIALOG_TAG) != null);
        assertMessage(intro.getChildFragmentManager(), R.string.msg_all_fields_required);
        ((SimpleMessageDialogFragment) intro.getChildFragmentManager().findFragmentByTag(SimpleMessageDialogFragment.MESSAGE_DIALOG_TAG)).dismiss();
        type(login, R.id.password, "wrong");
        login.containerButton.performClick();
        waitFor(() -> menu.getSupportFragmentManager().findFragmentByTag(SimpleMessageDialogFragment.MESSAGE_DIALOG_TAG) != null);
        assertMessage(menu.getSupportFragmentManager(), R.string.sub_register_failed);
        assertTrue(AccountManager.getUser(menu).isGuestUser());
    }

    /** The billing stand-in set to paid, from the test alone. */
    static final class PaidBilling extends BillingHelper {
        PaidBilling(Context context) {
            super(context, "");
        }

        @Override
        public void launchPurchaseFlow(Activity activity, String sku, PurchaseListener listener, String payload) {
            Purchase purchase = new Purchase();
            purchase.sku = sku;
            purchase.payload = payload;
            purchase.receipt = "{\"productId\":\"" + sku + "\",\"developerPayload\":\"" + payload + "\"}";
            purchase.signature = "c2lnbmF0dXJl";
            listener.onIabPurchaseFinished(new BillingResult(0), purchase);
        }
    }

    private static List<Intent> purchaseOutcomes(Context context) {
        List<Intent> outcomes = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                outcomes.add(intent);
            }
        }, new IntentFilter("bcPurchaseFinished"));
        return outcomes;
    }

    /** The user opens the store tab and follows a buy link of the store page. */
    private static void tapIapLink(TablistoMenuActivity menu, String url) {
        find(menu.getWindow().getDecorView(), ViewPager.class).setCurrentItem(3, false);
        waitFor(() -> find(menu.getWindow().getDecorView(), StoreWebview.class) != null);
        StoreWebview store = find(menu.getWindow().getDecorView(), StoreWebview.class);
        assertTrue(shadowOf(store).getWebViewClient().shouldOverrideUrlLoading(store, url));
        waitFor(() -> true);
    }

    private static SubscribeIntroDialogFragment intro(TablistoMenuActivity menu) {
        waitFor(() -> menu.getSupportFragmentManager().findFragmentByTag(SubscribeIntroDialogFragment.TAG) != null);
        return (SubscribeIntroDialogFragment) menu.getSupportFragmentManager().findFragmentByTag(SubscribeIntroDialogFragment.TAG);
    }

    /** The page of this class once the intro's pager shows it. */
    private static <T extends SubscribeIntroPageFragment> T page(SubscribeIntroDialogFragment intro, Class<T> type) {
        ViewPager pager = find(intro.getView(), ViewPager.class);
        waitFor(() -> current(intro, pager) != null && type.isInstance(current(intro, pager)));
        return type.cast(current(intro, pager));
    }

    private static Fragment current(SubscribeIntroDialogFragment intro, ViewPager pager) {
        for (Fragment f : intro.getChildFragmentManager().getFragments()) {
            if (f instanceof SubscribeIntroPageFragment && f.getUserVisibleHint() && f.getView() != null
                    && ((SubscribeIntroPageFragment) f).page.type == pagerType(intro, pager)) {
                return f;
            }
        }
        return null;
    }

    private static int pagerType(SubscribeIntroDialogFragment intro, ViewPager pager) {
        return pager.getCurrentItem();
    }

    private static void assertThankYou(SubscribeIntroDialogFragment intro) {
        SubscribeWelcomeFragment thanks = page(intro, SubscribeWelcomeFragment.class);
        assertEquals(3, thanks.page.type);
    }

    private static void type(SubscribeIntroPageFragment page, int id, String text) {
        ((EditText) page.rootView.findViewById(id)).setText(text);
    }

    private static void assertMessage(FragmentManager fm, int title) {
        Fragment message = fm.findFragmentByTag(SimpleMessageDialogFragment.MESSAGE_DIALOG_TAG);
        assertTrue(message != null && message.isAdded());
        assertEquals(message.getString(title), message.getArguments().getString("title"));
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
