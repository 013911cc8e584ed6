// Stand-in for the Facebook SDK's AccessToken. Facebook is a sign-in service that can't be had here;
// this lets the app's code run. No one is logged in: there is no current token until the app sets
// one, and no token can be refreshed.
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken
{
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

    /** Sets the current access token (null clears it). */
    public static synchronized void a(AccessToken accessToken)
    {
        current = accessToken;
    }

    /** Refreshes the current token: without Facebook nothing is refreshed. */
    public static void b()
    {
    }

    /** Whether the token has expired. */
    public boolean c()
    {
        return expires != null && new Date().after(expires);
    }
}
