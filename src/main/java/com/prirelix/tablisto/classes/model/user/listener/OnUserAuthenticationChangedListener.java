/*
 * Callbacks for authentication outcomes: a changed result with the user, terms approval, state
 * flags and contract, a failure with its state, or an HTTP error with code, URL and message.
 */
package com.prirelix.tablisto.classes.model.user.listener;

import com.prirelix.tablisto.classes.model.user.User;
import com.prirelix.tablisto.classes.model.user.UserContract;

public interface OnUserAuthenticationChangedListener {
    public void onUserAuthenticationChanged(User user, boolean tOSApproved, int state, boolean emailUnregisteredAuthorizationCode, boolean offlineAuthentication, UserContract contract);
    public void onUserAuthenticationFailed(int state);
    public void onUserAuthenticationHTTPRequestError(int code, String url, String message, boolean revalidationAllowed);
}
