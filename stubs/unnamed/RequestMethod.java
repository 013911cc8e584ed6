// Stand-in for the Facebook SDK's HttpMethod. Facebook is a sign-in service that can't be had here;
// this lets the app's code run.
package unnamed;

public enum RequestMethod
{
    DELETE
}
