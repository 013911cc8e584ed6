/*
 * Keeps recent reading behaviours in memory and sends categorised analytics events. A tracked
 * behaviour first goes into readingBehaviours, and a timer moves it to pendingBehaviours five
 * seconds later. If a newer event with the same name, or a page jump, removes it first, it is
 * dropped instead. flushPendingBehaviours writes the pending ones to the database in one batch.
 * The static methods form a separate path: they label each event by user type and send it only
 * when the app state check returns 0.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.main.RootApplication;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.model.ReadingBehaviour;
import com.prirelix.tablisto.classes.model.user.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import org.acra.ACRA;

public class BehaviourTracker {
    private static BehaviourTracker instance;
    /**
     * Behaviours tracked within the last five seconds, which a newer event with the same name can
     * still replace.
     */
    final ArrayList<ReadingBehaviour> readingBehaviours = new ArrayList<>();
    /**
     * Behaviours that outlived their window and are waiting for flushPendingBehaviours.
     */
    final ArrayList<ReadingBehaviour> pendingBehaviours = new ArrayList<>();
    /**
     * Locale.US keeps the timestamp digits and separators the same whatever the device locale is.
     */
    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private BehaviourTracker() {
    }

    public static BehaviourTracker getInstance() {
        if (instance == null) {
            synchronized (BehaviourTracker.class) {
                if (instance == null) {
                    instance = new BehaviourTracker();
                }
            }
        }

        return instance;
    }

    public final void trackEvent(License license, String name, int contentPageNr, String userUid) {
        // The default duration of 5 seconds is the same as the timer window used below.
        this.trackEventWithDuration(license, name, contentPageNr, userUid, 5);
    }

    public final void trackEventWithDuration(License license, final String name, int contentPageNr, String userUid, int durationSeconds) {
        // Nothing is recorded when behaviour logging is off or the document exists only locally.
        if (AppConfig.BehaviourLogConfig.logUserBehaviour && !license.getDocument().isLocalOnlyDocument()) {
            // A page jump while zoomed in on two pages clears every recent behaviour, not only
            // those with its own name, so none of them reaches the pending list.
            if ("TRACKBEHAVIOUR_TWOPAGEZOOMEDIN_GOTO_PAGE".equals(name)) {
                this.readingBehaviours.clear();
            } else {
                this.removeBehaviours(name);
            }

            final ReadingBehaviour behaviour = new ReadingBehaviour();
            if (license != null) {
                behaviour.setDocumentUID(license.getDocument().getUid());
                behaviour.setDocumentVersion(license.getDocumentVersion());
            }

            // A null or empty user UID is stored as "0".
            behaviour.setUserUid(TextUtils.isEmpty(userUid) ? "0" : userUid);
            behaviour.setName(name);
            behaviour.setTimeStamp(this.dateFormat.format(new Date()));
            behaviour.setContentPageNr(contentPageNr);
            behaviour.setDurationSeconds(durationSeconds);
            this.readingBehaviours.add(behaviour);
            // A behaviour that is still present after five seconds is queued for saving
            (new Timer()).schedule(new TimerTask() {
                @Override
                public final void run() {
                    // Runs on the Timer's own background thread, not on the thread that tracked
                    // the event.
                    BehaviourTracker.this.moveToPending(behaviour);
                }
            }, 5000L);
        }
    }

    public final void flushPendingBehaviours() {
        if (DatabaseManager.getHelper() != null) {
            // The pending list is copied and cleared before the batch starts, so behaviours moved
            // to pending during the write wait for the next flush. While no database helper
            // exists, nothing happens and the pending entries stay queued.
            final ArrayList pendingCopy = new ArrayList(this.pendingBehaviours);
            this.pendingBehaviours.clear();
            DatabaseManager.getHelper().getReadingBehaviourDao().callBatchTasks(new Callable() {
                @Override
                public final Object call() throws Exception {
                    return this.saveBehaviours();
                }

                private Void saveBehaviours() throws Exception {
                    for (ReadingBehaviour behaviour : (ArrayList<ReadingBehaviour>) pendingCopy) {
                        DatabaseManager.getHelper().getReadingBehaviourDao().create(behaviour);
                    }

                    return null;
                }
            });
        }

    }

    /**
     * The name "*" removes every entry. Any other name removes only the entries whose name equals
     * it, and a null name also matches null entries. Example: with entries A, B, A and the name
     * "A", only B remains.
     */
    public final void removeBehaviours(String name) {
        Iterator iterator = this.readingBehaviours.iterator();

        while (iterator.hasNext()) {
            ReadingBehaviour behaviour = (ReadingBehaviour) iterator.next();
            String behaviourName = behaviour == null ? null : behaviour.getName();
            if (TextUtils.equals(name, "*") || TextUtils.equals(name, behaviourName)) {
                iterator.remove();
            }
        }

    }

    /**
     * Acts only if the behaviour is still in the recent list. If a newer event with the same name
     * or a "*" clear removed it, the timer does nothing and the behaviour is never saved.
     */
    private void moveToPending(ReadingBehaviour behaviour) {
        if (this.readingBehaviours.contains(behaviour)) {
            this.pendingBehaviours.add(behaviour);
            this.readingBehaviours.remove(behaviour);
        }

    }

    public static void trackDocumentOpened(Context context, License license) {
        sendEvent("Document Opened", userTypeLabel(AccountManager.getUser(context)), license.getDocument().getTitle(), context);
    }

    public static void trackDocumentDownloaded(Context context, License license) {
        sendEvent("Document Downloaded", userTypeLabel(AccountManager.getUser(context)), license.getDocument().getTitle(), context);
    }

    public static void setAnalyticsUser(Context context, User user) {
        // An empty UID is sent to the tracker as null.
        String uid = TextUtils.isEmpty(user.getUid()) ? null : user.getUid();
        ((RootApplication) context.getApplicationContext()).getAnalyticsTracker().set("&uid", uid);
    }

    /**
     * Events go out only when AppStateChecker.getState returns 0. Any exception on the way,
     * including one from the tracker, is reported silently to ACRA rather than thrown.
     */
    private static void sendEvent(String eventCategory, String action, String label, Context context) {
        try {
            if (AppStateChecker.getState(context.getApplicationContext()) == 0) {
                AnalyticsTracker analyticsTracker = ((RootApplication) context.getApplicationContext()).getAnalyticsTracker();
                analyticsTracker.send((new AnalyticsEvent.EventBuilder()).category(eventCategory).action(action).label(label).build());
            }
        } catch (Exception e) {
            ACRA.getErrorReporter().handleSilentException(e);
        }

    }

    public static void trackAppOpened(Context context) {
        // For the app lifecycle events, the action is the user-type label and the label is the
        // user's UID.
        sendEvent("App Opened", userTypeLabel(AccountManager.getUser(context)), AccountManager.getUser(context).getUid(), context);
    }

    public static void trackAppClosed(Context context) {
        sendEvent("App Closed", userTypeLabel(AccountManager.getUser(context)), AccountManager.getUser(context).getUid(), context);
    }

    public static void trackAppOpenedFromPush(Context context) {
        sendEvent("App Opened from Push Message", userTypeLabel(AccountManager.getUser(context)), AccountManager.getUser(context).getUid(), context);
    }

    public static void trackAppOpenedFromGoogleWebSearch(Context context) {
        sendEvent("App Opened from Google Web Search", userTypeLabel(AccountManager.getUser(context)), AccountManager.getUser(context).getUid(), context);
    }

    public static void trackAppOpenedFromWidget(Context context) {
        sendEvent("App Opened from Widget", userTypeLabel(AccountManager.getUser(context)), AccountManager.getUser(context).getUid(), context);
    }

    public static void trackAppOpenedFromGoogleApp(Context context) {
        sendEvent("App Opened from Google App", userTypeLabel(AccountManager.getUser(context)), AccountManager.getUser(context).getUid(), context);
    }

    private static String userTypeLabel(User user) {
        // Unregistered users get "guest". Registered users get one of two member labels, depending
        // on their account type string.
        return !user.isRegistedNormalUser() ? "guest" : (user.getAccountType().equals("consumentenbond") ? "cb member" : "not a member");
    }

    public static void trackIapPayment(Context context) {
        sendEvent("IAP Payment", userTypeLabel(AccountManager.getUser(context)), AccountManager.getUser(context).getUid(), context);
    }

    public static void setCustomDimension(Context context, String value) {
        try {
            if (AppStateChecker.getState(context.getApplicationContext()) == 0) {
                AnalyticsTracker analyticsTracker = ((RootApplication) context.getApplicationContext()).getAnalyticsTracker();
                // The value is set on the tracker, and then a view hit with no other fields is
                // sent so the value is reported.
                analyticsTracker.set("&cd", value);
                analyticsTracker.send((new AnalyticsEvent.ViewBuilder()).build());
            }
        } catch (Exception e) {
            ACRA.getErrorReporter().handleSilentException(e);
        }

    }
}
