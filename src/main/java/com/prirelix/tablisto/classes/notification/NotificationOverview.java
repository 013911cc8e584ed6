/*
 * Custom vertical layout showing a notification list with a progress bar and an empty-message
 * text, and swapping their visibility as loading starts, ends or yields nothing. Back presses and
 * row clicks from the NotificationAdapter go to one optional NotificationOverviewListener; with
 * none set they are dropped.
 */
package com.prirelix.tablisto.classes.notification;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prirelix.tablisto.classes.model.NotificationMessage;

import java.util.List;

import unnamed.R;
import unnamed.NotificationAdapter;

public class NotificationOverview extends LinearLayout implements
        NotificationAdapter.NotificationClickListener{

    public interface NotificationOverviewListener {
        public void onBack();
        public void onNotificationClick(NotificationMessage notificationMessage);
    }

    private NotificationAdapter adapter;
    private ProgressBar progressBar;
    private TextView emptyMessageView;
    private RecyclerView recyclerView;
    private NotificationOverviewListener listener;

    public NotificationOverview(Context context) {
        super(context);
        initViews();
    }

    public NotificationOverview(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public NotificationOverview(Context context, AttributeSet attrs,
                                int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * All three constructors share this. Inflating with this as root attaches the layout's
     * children to this view, and every later method relies on the fields found here.
     */
    private void initViews() {
        View view = inflate(getContext(), R.layout.notification_overview, this);

        Button backButton = (Button) view.findViewById(R.id.notifications_overview_button_back);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBack();
                }
            }
        });

        progressBar = (ProgressBar) view.findViewById(R.id.notifications_progress_bar);
        emptyMessageView = (TextView) view.findViewById(R.id.notifications_no_results_message);
        recyclerView =  (RecyclerView) view.findViewById(R.id.notifications_rcv);
        adapter = new NotificationAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    public void setNotificationOverviewListener(NotificationOverviewListener listener) {
        this.listener = listener;
    }

    /**
     * While loading, rows already present stay visible under the progress bar, and the list is
     * hidden only when the adapter holds no items; when loading ends the list is shown again.
     * Either way the empty message is hidden, so callers must call setMessages or showEmptyMessage
     * afterwards to bring it back.
     */
    public final void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? VISIBLE : GONE);
        emptyMessageView.setVisibility(GONE);
        if (!loading) {
            recyclerView.setVisibility(VISIBLE);
        } else if (adapter.getItemCount() == 0) {
            recyclerView.setVisibility(GONE);
        }
    }

    @Override
    public final void onNotificationClick(NotificationMessage notificationMessage) {
        if (listener != null) {
            listener.onNotificationClick(notificationMessage);
        }
    }


    /**
     * The list is shown first, then hidden again by showEmptyMessage when the list is null or
     * empty, so in that case the empty text ends up alone.
     */
    public void setMessages(List<NotificationMessage> notifications) {
        recyclerView.setVisibility(View.VISIBLE);
        adapter.setNotifications(notifications);
        if (notifications == null || notifications.isEmpty()) {
            showEmptyMessage(R.string.notifications_empty);
        }
    }

    /**
     * Hides the list even if it has rows; setMessages or setLoading(false) shows it again.
     */
    public final void showEmptyMessage(int resId) {
        recyclerView.setVisibility(View.GONE);
        emptyMessageView.setText(resId);
        emptyMessageView.setVisibility(View.VISIBLE);
    }
}
