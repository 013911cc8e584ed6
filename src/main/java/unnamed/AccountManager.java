/*
 * Keeps the process-wide login state in one lazily created instance: the current user, a
 * login-in-progress flag, a duplicate-free tag list, and the authenticator and fingerprint helper
 * built at construction. Login, refresh and guest-account work go to the authenticator, and stored
 * users come from the database's user DAO. reloadUser reads the default stored user, and applyUser
 * installs it or a placeholder and may start a login or a guest account. The static accessors that
 * take a Context create the instance on first use; getUid and isGuestUser do not, and return null
 * or false until it exists.
 */
package unnamed;

import android.content.Context;

import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.model.user.User;

import java.util.ArrayList;

public class AccountManager {
    /**
     * volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile AccountManager instance;
    private final UserAuthenticator accountManager;

    /**
     * Static and shared across the process; setCurrentUser fills it from the user being replaced.
     */
    public static String previousUid = "";
    public boolean loggingIn = false;
    public User currentUser = new User(1);
    private final boolean guestAccountsSupported;
    private ArrayList<String> tags = new ArrayList<>();
    /**
     * Null when no fingerprint hardware was detected at construction, so getFingerprintHelper can
     * return null and callers must check.
     */
    private final FingerprintHelper fingerprintHelper;

    private AccountManager(Context context) {

        this.guestAccountsSupported = context.getResources().getBoolean(R.bool.option_guest_accounts_supported);

        this.accountManager = new UserAuthenticator(context, this);
        if (DimensionUtils.isFingerprintAvailable(context, false)) {
            this.fingerprintHelper = new FingerprintHelper(context);
        } else {
            this.fingerprintHelper = null;
        }
    }

    public static AccountManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AccountManager.class) {
                if (instance == null) {
                    // Passing the application context means the singleton holds no reference to
                    // the caller's activity.
                    AccountManager tmp = new AccountManager(context.getApplicationContext());
                    if (instance == null) {
                        instance = tmp;
                    }
                }
            }
        }
        return instance;
    }

    public static String getUid() {
        return instance != null && instance.currentUser != null ? instance.currentUser.getUid(): null;
    }

    public static boolean isGuestUser() {
        return instance != null && instance.currentUser != null && instance.currentUser.isGuestUser();
    }

    public static User getUser(Context context) {
        return getInstance(context).currentUser;
    }

    public final void setCurrentUser(User user) {

        // Worked cases: replacing a non-empty user records its UID, replacing null records a fixed
        // marker text, and replacing an empty user leaves previousUid unchanged.
        if (this.currentUser != null && !this.currentUser.isEmptyUser()) {
            previousUid = this.currentUser.getUid();
        } else {
            if (this.currentUser == null || !this.currentUser.isEmptyUser()) {
                previousUid = "active user was set to null";
            }
        }
        this.currentUser = user;
    }

    public static UserAuthenticator getAccountManager(Context context) {
        return getInstance(context).accountManager;
    }

    public static FingerprintHelper getFingerprintHelper(Context context) {
        return AccountManager.getInstance(context).fingerprintHelper;
    }

    public final boolean isTagged(String tag) {
        return this.tags.contains(tag);
    }

    /**
     * Adding only when absent keeps the list duplicate-free, so the single remove on untag clears
     * the tag completely.
     */
    public final void setTagged(String tag, boolean isTagged) {
        if (isTagged) {
            if (!this.tags.contains(tag)) {
                this.tags.add(tag);
            }
        } else {
            this.tags.remove(tag);
        }
    }

    public final boolean login(String accountId, String emailAddress, String password, boolean notifySuccess, boolean notifyError) {

        // Set before delegating; applyUser is where it is cleared again.
        this.loggingIn = true;
        return this.accountManager.login(accountId, emailAddress, password, notifySuccess, notifyError);
    }

    public final void refreshUser(boolean notifyLoginResult){
        this.accountManager.logout(this.currentUser, notifyLoginResult);
    }

    public final void reloadUser(boolean sendLoginRequest) {
        this.applyUser(DatabaseManager.getHelper().getUserDao().findDefaultUser(), sendLoginRequest);
    }

    /**
     * A found user becomes current and, when asked, its stored account type, name and password go
     * out in a new login request. With no default user a User(1) placeholder is installed, and a
     * guest account is created only if the database holds no users at all, guest accounts are
     * enabled and sendLoginRequest is true.
     */
    private void applyUser(User user, boolean sendLoginRequest) {
        this.loggingIn = false;
        if (user != null) {
            this.setCurrentUser(user);
            if (sendLoginRequest) {
                this.accountManager.sendLoginRequest(user.getAccountType(), user.getUserName(), user.getPassword(), true, null, false, false);
            }
        } else {
            this.setCurrentUser(new User(1));

            if (!DatabaseManager.getHelper().getUserDao().hasUsers()) {
                if (this.guestAccountsSupported) {
                    if (sendLoginRequest) {
                        this.accountManager.createGuestAccount(false);
                    }
                }
            }
        }

    }

    public final boolean isOfflineUser() {
        return this.currentUser.getType() == 2
                && this.currentUser.getStoreType() == 2;
    }

    public static User loadStoredUser() {
        return DatabaseManager.getHelper().getUserDao().findFingerprintUser();
    }

    public static void saveUser(User user) {
        DatabaseManager.getHelper().getUserDao().setFingerprintUser(user);
    }

    /**
     * Turns the flag off on the in-memory user and, through the DAO, on all stored users.
     */
    public final void clearFingerprint() {
        this.currentUser.setUseFingerprint(false);
        DatabaseManager.getHelper().getUserDao().disableFingerprintForAll();
    }
}
