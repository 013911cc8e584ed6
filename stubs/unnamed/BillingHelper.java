// Stand-in for Google Play in-app billing (the IabHelper of the Play billing service). The billing
// service is part of Google Play on the phone and can't be had here; this lets the app's code run:
// setup succeeds, the inventory holds no purchase, and every purchase ends unpaid.
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class BillingHelper
{
    /** BILLING_RESPONSE_RESULT_OK */
    private static final int RESULT_OK = 0;
    /** BILLING_RESPONSE_RESULT_USER_CANCELED: the purchase flow closed without payment. */
    private static final int RESULT_USER_CANCELED = 1;

    public BillingHelper(Context context, String base64PublicKey)
    {
    }

    public void init()
    {
    }

    public void startSetup(SetupListener listener)
    {
        listener.onSetupFinished(new BillingResult(RESULT_OK));
    }

    public void queryInventoryAsync(InventoryListener listener)
    {
        listener.onQueryInventoryFinished(new BillingResult(RESULT_OK), new PurchaseInventory());
    }

    public void launchPurchaseFlow(Activity activity, String sku, PurchaseListener listener, String payload)
    {
        listener.onIabPurchaseFinished(new BillingResult(RESULT_USER_CANCELED), null);
    }

    /** No purchase flow is started here, so no activity result is billing's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        return false;
    }

    public void consumeAsync(Purchase purchase, ConsumeListener listener)
    {
    }

    public void dispose()
    {
    }

    public interface SetupListener
    {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener
    {
        void onQueryInventoryFinished(BillingResult result, PurchaseInventory inventory);
    }

    public interface PurchaseListener
    {
        void onIabPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface ConsumeListener
    {
    }
}
