// Stand-in for the Facebook SDK's AccessToken. Facebook is a sign-in service that can't be had here;
// this lets the app's code run. No one is logged in: there is no current token until the app sets
// one, and a refresh can't reach Facebook, so it gives back the token as set. As in the SDK, a
// change of the current token and a refreshed token are sent to the token trackers
// (TokenChangeTracker) on the local broadcasts.
package com.facebook;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import unnamed.FacebookInitializer;

public final class AccessToken implements Serializable
{
    public static final String CHANGED = "com.facebook.sdk.ACTION_CURRENT_ACCESS_TOKEN_CHANGED";

    private static AccessToken current;

    private final Date expires;
    /** granted permissions */
    public final Set<String> b;
    /** declined permissions */
    public final Set<String> c;
    /** the token */
    public final String d;

    public AccessToken(String accessToken, String applicationId, String userId, Collection<String> permissions,
            Collection<String> declinedPermissions, Object accessTokenSource, Date expirationTime, Date lastRefreshTime)
    {
        this.expires = expirationTime;
        this.b = Collections.unmodifiableSet(permissions != null ? new HashSet<String>(permissions) : new HashSet<String>());
        this.c = Collections.unmodifiableSet(declinedPermissions != null ? new HashSet<String>(declinedPermissions) : new HashSet<String>());
        this.d = accessToken;
    }

    /** The current access token, or null. */
    public static synchronized AccessToken a()
    {
        return current;
    }

    /** Sets the current access token (null clears it); a change is reported to the trackers. */
    public static synchronized void a(AccessToken accessToken)
    {
        if (accessToken != current)
        {
            report(current, accessToken);
        }
        current = accessToken;
    }

    /** Refreshes the current token: Facebook can't be asked, so the token comes back as the app set it, reported as the SDK reports a refreshed one. */
    public static synchronized void b()
    {
        if (current != null)
        {
            report(current, current);
        }
    }

    private static void report(AccessToken old, AccessToken now)
    {
        LocalBroadcastManager.getInstance(FacebookInitializer.context).sendBroadcast(new Intent(CHANGED).putExtra("old", old).putExtra("new", now));
    }

    /** Whether the token has expired. */
    public boolean c()
    {
        return expires != null && new Date().after(expires);
    }
}
