// Stand-in for the Facebook SDK's AppInviteContent. Facebook is a sign-in service that can't be had
// here; this lets the app's code run (the invite dialog can't show it).
package com.facebook.share.model;

public final class AppInviteContent
{
    public static final class Builder
    {
        /** the app link url */
        public String a;

        public AppInviteContent a()
        {
            return new AppInviteContent();
        }
    }
}
