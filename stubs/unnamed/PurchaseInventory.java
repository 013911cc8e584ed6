// Stand-in for Google Play in-app billing's Inventory. The billing service is part of Google Play on
// the phone and can't be had here; this lets the app's code run. It holds no purchase.
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class PurchaseInventory
{
    public List<Purchase> getPurchases()
    {
        return new ArrayList<Purchase>();
    }
}
