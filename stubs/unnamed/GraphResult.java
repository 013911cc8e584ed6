// Stand-in for the Facebook SDK's GraphResponse. Facebook is a sign-in service that can't be had
// here; this lets the app's code run. A response here carries no data: the request failed.
package unnamed;

public final class GraphResult
{
}
