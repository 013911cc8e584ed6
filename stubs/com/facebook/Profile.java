// Stand-in for the Facebook SDK's Profile. Facebook is a sign-in service that can't be had here;
// this lets the app's code run. No one is logged in, so there is no current profile.
package com.facebook;

public final class Profile
{
    /** the user id */
    public String a;

    /** The current profile: none. */
    public static Profile a()
    {
        return null;
    }
}
