/*
 * Drives a notification overview view and reports user actions to an optional listener. show()
 * makes the view visible and fetches messages with the current user's login hash. A successful
 * response updates the user's cached total and unviewed counts, fills the view with the parsed
 * list, and, unless the load was silent, schedules the newest unviewed message to be marked viewed
 * three seconds later. Marking viewed clears the cached unviewed count, tells the server, and
 * calls onRefreshed on success. hide() cancels any pending mark. Clicks go to onEanSelected when a
 * message has an ean, otherwise to onLinkSelected.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.prirelix.tablisto.classes.connect.ApiClientYmExchange;
import com.prirelix.tablisto.classes.connect.response.NotificationMessageInfo;
import com.prirelix.tablisto.classes.connect.response.YMResponseGetMessages;
import com.prirelix.tablisto.classes.model.NotificationMessage;
import com.prirelix.tablisto.classes.model.user.User;
import com.prirelix.tablisto.classes.notification.NotificationOverview;

import java.sql.SQLException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public final class NotificationController implements
        NotificationOverview.NotificationOverviewListener {

    private Context context;
    /**
     * The constructor registers this controller on the view, so onBack and onNotificationClick
     * arrive here.
     */
    NotificationOverview overview;
    /**
     * May stay null; every call on it is null-checked.
     */
    public NotificationActionListener listener;

    /**
     * Hold at most one pending mark-viewed task; scheduleMarkViewed cancels the previous one
     * first.
     */
    private Timer timer;
    private TimerTask viewedTimerTask;

    public NotificationController(Context context, NotificationOverview overview) {
        this.context = context;
        this.overview = overview;
        this.overview.setNotificationOverviewListener(this);
    }

    public final void show() {
        overview.setVisibility(View.VISIBLE);
        // Always loads non-silently, so showing the panel can schedule the newest unviewed message
        // to be marked viewed.
        loadMessages(false);
    }

    public final void hide() {
        // Cancelling first keeps a pending mark-viewed from firing after the panel is hidden.
        cancelTimer();
        overview.setVisibility(View.GONE);
    }

    @Override
    public final void onBack() {
        if (listener != null) listener.onDismiss();
    }

    @Override
    public final void onNotificationClick(NotificationMessage message) {
        // A null or empty ean sends the message's title, text, image URL and link to
        // onLinkSelected instead.
        if (!TextUtils.isEmpty(message.getEan())) {
            if (listener != null) listener.onEanSelected(message.getEan(), message.getEanExtra());
        } else {
            if (listener != null)
                listener.onLinkSelected(message.getTitle(), message.getMessage(),
                        message.getImageUrl(), message.getLink());
        }
    }

    private void scheduleMarkViewed(final String messageId) {
        cancelTimer();
        // A fresh Timer each time, because a cancelled Timer cannot schedule again.
        timer = new Timer();
        viewedTimerTask = new TimerTask() {
            @Override
            public void run() {
                markViewed(messageId);
            }
        };
        // Runs once after 3000 ms on the Timer's own thread, so markViewed executes off the UI
        // thread.
        timer.schedule(viewedTimerTask, 3000L);
    }

    /**
     * The local unviewed count is set to zero and committed before the request, so it stays zero
     * even when the server call fails; a failed call is ignored and only success reaches
     * onRefreshed.
     */
    final void markViewed(String messageId) {
        User user = AccountManager.getUser(context);
        user.setNotifyUnviewed(0);
        try {
            user.commit();
        } catch (SQLException e) {
            e.printStackTrace();
        } // update user cache

        ApiClientYmExchange.getApiClient(context).viewedMessages(user.getLoginHash(),
                messageId, new Callback() {
                    @Override
                    public final void success(Object t, Response response) {
                        onViewed();
                    }

                    @Override
                    public final void failure(RetrofitError error) {
                        // ignore failure
                    }

                    private void onViewed() {
                        if (listener != null) {
                            listener.onRefreshed();
                        }
                    }
                });
    }

    private void cancelTimer() {
        if (viewedTimerTask != null) {
            viewedTimerTask.cancel();
            viewedTimerTask = null;
        }
        if (timer != null) {
            // cancel() drops any scheduled task and stops the timer thread; the field keeps the
            // dead Timer until the next schedule replaces it.
            timer.cancel();
            timer.purge();
        }
    }

    public final void loadMessages(final boolean silent) {
        // Both callbacks switch loading off again before showing a list or an error text.
        overview.setLoading(true);

        User user = AccountManager.getUser(context);
        ApiClientYmExchange.getApiClient(this.context).getMessages(user
                .getLoginHash(), new Callback() {
            @Override
            public final void success(Object t, Response response) {
                handleMessages((YMResponseGetMessages) t);
            }

            @Override
            public final void failure(RetrofitError error) {
                overview.setLoading(false);
                overview.showEmptyMessage(R.string.notifications_error);
            }

            private void handleMessages(YMResponseGetMessages result) {
                overview.setLoading(false);
                showMessages(result, silent);
            }
        });
    }

    /**
     * A null response, an error status, a null message block or a JSONException all show the empty
     * text; otherwise the user's cached counts are updated before the list is shown.
     */
    final void showMessages(YMResponseGetMessages result, boolean silent) {
        if (result == null || result.isErrorStatus()) {
            new StringBuilder("onGetFriendsSuccess error status: ").append(result);
            overview.showEmptyMessage(R.string.notifications_empty);
        } else {
            try {
                if (result.getMessage() == null) {
                    overview.showEmptyMessage(R.string.notifications_empty);
                } else {
                    NotificationMessageInfo messages = result.getMessage();
                    User user = AccountManager.getUser(context);
                    if (user != null) { // update user cache
                        user.setNotifyTotal(messages.getTotal());
                        user.setNotifyUnviewed(messages.getUnviewed());
                        try {
                            user.commit();
                        } catch (SQLException ignored) {
                        }
                    }

                    // The items are turned into text with toString and parsed again as a
                    // JSONArray.
                    JSONArray items = new JSONArray(messages.getItems()
                            .toString());
                    List<NotificationMessage> l = NotificationMessageParser
                            .parseMessages(items);
                    overview.setMessages(l);

                    // The parser sorts newest first, so index 0 is the latest message; it is
                    // scheduled only for non-silent loads and only when it is not yet viewed.
                    if (!silent && l.size() > 0
                            && !l.get(0).isViewed()) {
                        scheduleMarkViewed(l.get(0).getId());
                    }
                    // Called after each successful display, silent or not.
                    if (listener != null) listener.onRefreshed();
                }
            } catch (JSONException e) {
                overview.showEmptyMessage(R.string.notifications_empty);
            }
        }
    }

    public final boolean isVisible() {
        return overview.getVisibility() == View.VISIBLE;
    }

    public interface NotificationActionListener {
        void onDismiss();

        void onRefreshed();

        void onEanSelected(String ean, String eanExtra);

        void onLinkSelected(String title, String message, String imageUrl, String link);
    }

}
