// Stand-in for the Facebook SDK's ShareLinkContent. Facebook is a sign-in service that can't be had
// here; this lets the app's code run (the share dialog can't show it).
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent
{
    /** The builder. */
    public static final class a
    {
        /** the content url */
        public Uri a;
        /** the description */
        public String f;
        /** the title */
        public String g;

        public ShareLinkContent a()
        {
            return new ShareLinkContent();
        }
    }
}
