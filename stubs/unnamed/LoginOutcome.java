// Stand-in for the Facebook SDK's LoginResult. Facebook is a sign-in service that can't be had here;
// this lets the app's code run (no login ever succeeds, so none is made).
package unnamed;

public final class LoginOutcome
{
}
