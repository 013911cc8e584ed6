// Stand-in for Google Play in-app billing's IabResult. The billing service is part of Google Play on
// the phone and can't be had here; this lets the app's code run.
package unnamed;

public final class BillingResult
{
    private final int response;

    public BillingResult(int response)
    {
        this.response = response;
    }

    public boolean isSuccess()
    {
        return response == 0;
    }

    public boolean isFailure()
    {
        return !isSuccess();
    }
}
