package com.prirelix.tablisto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.prirelix.tablisto.classes.dialogs.LoginDialogFragment;
import com.prirelix.tablisto.classes.dialogs.SimpleChoiceDialogFragment;
import com.prirelix.tablisto.classes.dialogs.SimpleMessageDialogFragment;
import com.prirelix.tablisto.classes.help.intro.SubscribeIntroDialogFragment;
import com.prirelix.tablisto.classes.help.intro.SubscribeIntroPageFragment;
import com.prirelix.tablisto.classes.main.TablistoMenuActivity;
import com.prirelix.tablisto.classes.main.billing.TablistoBillingActivity;
import com.prirelix.tablisto.classes.main.collections.download.CollectionDownloadFragment;
import com.prirelix.tablisto.classes.main.tab.StoreWebview;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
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

/** Issue 19: buying through the billing stand-in (it ends unpaid), results billing leaves alone, the subscription intro. */
public class PurchaseTest extends AppTest {

    @Test
    public void storePurchaseEndsUnpaidWithoutLicence() {
        TablistoMenuActivity menu = startApp();
        List<Intent> outcomes = purchaseOutcomes(menu);
        tapStoreLink(menu, "tablisto://iapplay/doc-epub-002");
        waitFor(() -> !outcomes.isEmpty());
        assertFalse(outcomes.get(0).getBooleanExtra("paramSuccess", true));
        assertEquals("tablisto.doc.doc-epub-002", outcomes.get(0).getStringExtra("paramSku"));
        assertNull(menu.getSupportFragmentManager().findFragmentByTag(SimpleMessageDialogFragment.MESSAGE_DIALOG_TAG));
        assertEquals(0, LicenseManager.getInstance().licenses.size());
    }

    /** Only this test code sets the stand-in to paid; the server's check of receipt and signature refuses it. */
    @Test
    public void paidPurchaseIsRefusedByTheServerCheck() throws Exception {
        TablistoMenuActivity menu = startApp();
        Field helper = TablistoBillingActivity.class.getDeclaredField("billingHelper");
        helper.setAccessible(true);
        helper.set(menu, new PaidBilling(menu));
        List<Intent> outcomes = purchaseOutcomes(menu);
        tapStoreLink(menu, "tablisto://iapplay/doc-epub-002");
        waitFor(() -> !outcomes.isEmpty());
        assertFalse(outcomes.get(0).getBooleanExtra("paramSuccess", true));
        assertMessage(menu.getSupportFragmentManager(), R.string.iap_verification_failed_title);
        assertEquals(0, LicenseManager.getInstance().licenses.size());
    }

    @Test
    public void malformedBuyLinkShowsPaymentFailed() {
        TablistoMenuActivity menu = startApp();
        tapStoreLink(menu, "tablisto://iapplay");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(menu.getString(R.string.iap_payment_failed_message), shadowOf(dialog).getMessage().toString());
    }

    /** Owned purchases are re-checked at start (the stand-in holds none); a download that needs a payment ends unpaid. */
    @Test
    public void downloadWaitingForPaymentEndsUnpaid() {
        TablistoMenuActivity menu = startApp();
        find(menu.getWindow().getDecorView(), ViewPager.class).setCurrentItem(4, false);
        waitFor(() -> withText(menu.findViewById(R.id.pager), "Letters from the Lighthouse") != null);
        ((View) withText(menu.findViewById(R.id.pager), "Letters from the Lighthouse").getParent()).performClick();
        waitFor(() -> details(menu) != null && details(menu).findViewById(R.id.button_buy) != null);
        details(menu).findViewById(R.id.button_buy).performClick();
        PopupMenu buyOptions = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(buyOptions).getOnMenuItemClickListener().onMenuItemClick(buyOptions.getMenu().findItem(R.id.option_buy_ebook));
        waitFor(() -> true);
        DialogFragment guestBuy = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag(SimpleChoiceDialogFragment.CHOICE_DIALOG_TAG);
        withText(guestBuy.getDialog().getWindow().getDecorView(), menu.getString(R.string.continue_label)).performClick();
        TextView status = (TextView) details(menu).findViewById(R.id.download_status);
        waitFor(() -> menu.getString(R.string.license_download_req_iap_failed).contentEquals(status.getText()));
        assertEquals(0, LicenseManager.getInstance().licenses.size());
    }

    @Test
    public void resultsReachTheirHandlersWhenBillingIsNotSetUp() {
        AppConfig.initialize(context());
        String key = (String) AppConfig.configProperties.remove("iap_key");
        try {
            TablistoMenuActivity menu = startApp();
            assertNull(menu.getSupportFragmentManager().findFragmentByTag(LoginDialogFragment.TAG));
            menu.onActivityResult(9001, Activity.RESULT_OK, null);
            waitFor(() -> menu.getSupportFragmentManager().findFragmentByTag(LoginDialogFragment.TAG) != null);
        } finally {
            AppConfig.configProperties.setProperty("iap_key", key);
        }
    }

    @Test
    public void subscribeIntroRegistersAndLogsInTheNewAccount() {
        TablistoMenuActivity menu = startApp();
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
        assertEquals(3, page(intro, SubscribeWelcomeFragment.class).page.type);
    }

    @Test
    public void subscribeIntroLogsIn() {
        TablistoMenuActivity menu = startApp();
        SubscribeLoginFragment login = loginPage(intro(menu));
        type(login, R.id.email, "reader@example.com");
        type(login, R.id.password, "secret");
        ((CheckBox) login.rootView.findViewById(R.id.accept_terms)).setChecked(true);
        login.containerButton.performClick();
        waitFor(() -> "reader@example.com".equals(AccountManager.getUser(menu).getUserName())
                && AccountManager.getUser(menu).isAuthenticatedAtServer(AccountManager.getInstance(menu)));
        assertEquals(3, page(intro(menu), SubscribeWelcomeFragment.class).page.type);
    }

    @Test
    public void subscribeLoginRefusesEmptyFieldAndWrongPassword() {
        TablistoMenuActivity menu = startApp();
        SubscribeIntroDialogFragment intro = intro(menu);
        SubscribeLoginFragment login = loginPage(intro);
        type(login, R.id.email, "reader@example.com");
        ((CheckBox) login.rootView.findViewById(R.id.accept_terms)).setChecked(true);
        login.containerButton.performClick();
        waitFor(() -> true);
        assertMessage(intro.getChildFragmentManager(), R.string.msg_all_fields_required);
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

    /** The user opens the store tab and follows a link of the store page. */
    private static void tapStoreLink(TablistoMenuActivity menu, String url) {
        find(menu.getWindow().getDecorView(), ViewPager.class).setCurrentItem(3, false);
        waitFor(() -> find(menu.getWindow().getDecorView(), StoreWebview.class) != null);
        StoreWebview store = find(menu.getWindow().getDecorView(), StoreWebview.class);
        assertTrue(shadowOf(store).getWebViewClient().shouldOverrideUrlLoading(store, url));
        waitFor(() -> true);
    }

    private static View details(TablistoMenuActivity menu) {
        Fragment details = menu.getSupportFragmentManager().findFragmentByTag(CollectionDownloadFragment.TAG);
        return details == null ? null : details.getView();
    }

    private static SubscribeIntroDialogFragment intro(TablistoMenuActivity menu) {
        waitFor(() -> menu.getSupportFragmentManager().findFragmentByTag(SubscribeIntroDialogFragment.TAG) != null);
        return (SubscribeIntroDialogFragment) menu.getSupportFragmentManager().findFragmentByTag(SubscribeIntroDialogFragment.TAG);
    }

    /** Welcome, then register, then the register page's bottom button. */
    private static SubscribeLoginFragment loginPage(SubscribeIntroDialogFragment intro) {
        page(intro, SubscribeWelcomeFragment.class).containerButton.performClick();
        page(intro, SubscribeRegisterFragment.class).bottomButton.performClick();
        return page(intro, SubscribeLoginFragment.class);
    }

    /** The page the intro's pager shows, once it is of this class (the pages stand in type order). */
    private static <T extends SubscribeIntroPageFragment> T page(SubscribeIntroDialogFragment intro, Class<T> type) {
        ViewPager pager = find(intro.getView(), ViewPager.class);
        waitFor(() -> type.isInstance(current(intro, pager)));
        return type.cast(current(intro, pager));
    }

    private static Fragment current(SubscribeIntroDialogFragment intro, ViewPager pager) {
        for (Fragment f : intro.getChildFragmentManager().getFragments()) {
            if (f instanceof SubscribeIntroPageFragment && f.getView() != null
                    && ((SubscribeIntroPageFragment) f).page.type == pager.getCurrentItem()) {
                return f;
            }
        }
        return null;
    }

    private static void type(SubscribeIntroPageFragment page, int id, String text) {
        ((EditText) page.rootView.findViewById(id)).setText(text);
    }

    private static void assertMessage(FragmentManager fm, int title) {
        Fragment message = fm.findFragmentByTag(SimpleMessageDialogFragment.MESSAGE_DIALOG_TAG);
        assertTrue(message != null && message.isAdded());
        assertEquals(message.getString(title), message.getArguments().getString("title"));
    }

}
