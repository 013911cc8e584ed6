// Stand-in for Google Play in-app billing's Purchase. The billing service is part of Google Play on
// the phone and can't be had here; this lets the app's code run (the stand-in billing makes none).
package unnamed;

public final class Purchase
{
    /** the purchase data as JSON */
    public String receipt;
    public String signature;
    public String sku;
    /** the developer payload */
    public String payload;
}
