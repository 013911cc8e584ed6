/*
 * Shows notifications in a RecyclerView, grouped under date headers. setNotifications rebuilds one
 * mixed list: an Integer string resource id marks a header and a NotificationMessage marks a row.
 * getItemViewType tells them apart, and the bind methods read the same list by position. Rows show
 * the title, the relative age and the read state, and load an image through the shared
 * ImageLoader. boundImageUrl on the holder records which URL finished loading, so rebinding the
 * same URL skips the reload.
 */
package unnamed;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prirelix.tablisto.classes.model.NotificationMessage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	/**
	 * Header rows use view type 1 and notification rows 0. Type 0 is also the default branch in
	 * onCreateViewHolder and onBindViewHolder.
	 */
	private final int TYPE_NOTIFICATION = 0;
	private final int TYPE_DATE_HEADER = 1;
	private List<Object> items = new ArrayList<Object>();
	NotificationClickListener listener;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	public interface NotificationClickListener
	{
		void onNotificationClick(NotificationMessage entry);
	}

	public NotificationAdapter(NotificationClickListener listener)
	{
		this.listener = listener;
	}

	@Override
	public final int getItemViewType(int position)
	{
		if (items.get(position) instanceof NotificationMessage)
		{
			return TYPE_NOTIFICATION;
		}
		else if (items.get(position) instanceof Integer)
		{
			return TYPE_DATE_HEADER;
		}
		// Any other item type returns -1, which falls to the notification branch when views are
		// created and bound.
		return -1;
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		RecyclerView.ViewHolder holder;
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());

		switch (viewType)
		{
		case TYPE_DATE_HEADER:
			View dateView = inflater.inflate(R.layout.notification_list_date_header, parent, false);
			holder = new DateHeaderViewHolder(dateView);
			break;
		default:
			View view = inflater.inflate(R.layout.notification_list_item, parent, false);
			holder = new NotificationViewHolder(view);
		}
		return holder;
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		switch (holder.getItemViewType())
		{
		case TYPE_DATE_HEADER:
			DateHeaderViewHolder headerViewHolder = (DateHeaderViewHolder) holder;
			bindDateHeader(headerViewHolder, position);
			break;
		default:
			NotificationViewHolder notificationViewHolder = (NotificationViewHolder) holder;
			bindNotification(notificationViewHolder, position);
			break;
		}
	}

	private void bindDateHeader(DateHeaderViewHolder holder, int position)
	{
		// A header item is a string resource id, so setText resolves it to the localized text.
		int textResId = (Integer) items.get(position);
		holder.headerText.setText(textResId);
	}

	private void bindNotification(final NotificationViewHolder holder, int position)
	{
		final NotificationMessage notification = (NotificationMessage) items.get(position);

		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public final void onClick(View view)
			{
				if (listener != null)
				{
					listener.onNotificationClick(notification);
				}
			}
		});

		// getSend() is treated as seconds since the epoch and converted to milliseconds: 1000
		// becomes 1,000,000.
		Date send_date = new Date(TimeUnit.SECONDS.toMillis(notification.getSend()));
		// The age is measured from the current time, and a minute is the smallest unit it reports.
		CharSequence age = DateUtils.getRelativeTimeSpanString(send_date.getTime(), new Date().getTime(), DateUtils.MINUTE_IN_MILLIS, 16384);

		holder.titleView.setText(notification.getTitle());
		holder.timeView.setText(age);

		if (!notification.isViewed())
		{
			holder.unreadView.setVisibility(View.VISIBLE);
			holder.container.setBackgroundResource(R.drawable.background_notification_new);
		}
		else
		{
			holder.unreadView.setVisibility(View.GONE);
			holder.container.setBackgroundResource(R.drawable.background_notification);
		}

		final String imageUrl = notification.getImageUrl();
		// A holder rebound to the URL that already finished loading only hides its spinner. Any
		// other case, including a null URL or a recycled holder with a different URL, starts a new
		// load.
		if (holder.boundImageUrl != null && holder.boundImageUrl.equals(imageUrl))
		{
			resetImage(holder, imageUrl);

		}
		else
		{
			loadImage(holder, imageUrl);
		}
	}

	private void loadImage(final NotificationViewHolder holder, final String imageUrl)
	{
		// The spinner is hidden at once when the memory cache already holds the URL.
		if (imageLoader.getMemoryCache().get(imageUrl) != null)
		{
			holder.progressBar.setVisibility(View.GONE);
		}
		else
		{
			holder.progressBar.setVisibility(View.VISIBLE);
		}
		// Clearing boundImageUrl while the load runs keeps a rebind during loading from being
		// treated as finished.
		holder.boundImageUrl = null;

		imageLoader.displayImage(imageUrl, holder.image, new SimpleImageLoadingListener()
		{
			@Override
			public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
			{
				// Only success records the URL as bound. Failure hides the spinner and leaves
				// boundImageUrl null, so the next bind tries again.
				resetImage(holder, imageUrl);
			}

			@Override
			public final void onLoadingFailed(String imageUri, View view, FailReason failReason)
			{
				holder.progressBar.setVisibility(View.GONE);
			}
		});
	}

	static void resetImage(NotificationViewHolder holder, final String imageUrl)
	{
		if (holder.progressBar != null)
		{
			holder.progressBar.setVisibility(View.GONE);
		}
		holder.boundImageUrl = imageUrl;
	}

	@Override
	public final int getItemCount()
	{
		return items.size();
	}

	public static final class NotificationViewHolder extends RecyclerView.ViewHolder
	{
		public View container;
		public ImageView image;
		public TextView titleView;
		public ProgressBar progressBar;
		public TextView unreadView;
		public TextView timeView;
		public String boundImageUrl;

		public NotificationViewHolder(View view)
		{
			super(view);
			container = view.findViewById(R.id.notification_list_item_container);
			image = (ImageView) view.findViewById(R.id.notification_item_image);
			progressBar = (ProgressBar) view.findViewById(R.id.notification_item_image_progress);
			titleView = (TextView) view.findViewById(R.id.notification_item_title);
			unreadView = (TextView) view.findViewById(R.id.notification_item_view);
			timeView = (TextView) view.findViewById(R.id.notification_item_time);
		}
	}

	public static final class DateHeaderViewHolder extends RecyclerView.ViewHolder
	{
		public TextView headerText;

		public DateHeaderViewHolder(View dateView)
		{
			super(dateView);
			headerText = (TextView) dateView.findViewById(R.id.notification_date_header);
		}
	}

	/**
	 * Each header is added at most once, just before the first notification of its group, in input
	 * order. Grouping therefore expects newest-first input: [today1, earlier1, today2] gives
	 * [Today, today1, Earlier, earlier1, today2].
	 */
	public final void setNotifications(List<NotificationMessage> notifications)
	{
		items.clear();
		boolean earlierMessagesAdded = false;
		boolean yesterdayMessagesAdded = false;
		boolean todayMessagesAdded = false;

		for (NotificationMessage n : notifications)
		{
			Date send_date = new Date(TimeUnit.SECONDS.toMillis(n.getSend()));
			if (DateUtils.isToday(send_date.getTime()))
			{
				if (!todayMessagesAdded)
				{
					items.add(R.string.today);
					todayMessagesAdded = true;
				}
			}
			else
			{
				if (isYesterday(send_date.getTime()))
				{
					if (!yesterdayMessagesAdded)
					{
						items.add(R.string.yesterday);
						yesterdayMessagesAdded = true;
					}
				}
				else
				{
					if (!earlierMessagesAdded)
					{
						items.add(R.string.earlier_messages);
						earlierMessagesAdded = true;
					}
				}
			}
			items.add(n);
		}

		// The whole list is rebuilt, so every view is refreshed.
		notifyDataSetChanged();
	}

	/**
	 * Compares the calendar day with the current date minus one day, in the default time zone.
	 */
	private static boolean isYesterday(long yesterday)
	{
		Calendar cal = Calendar.getInstance();
		Calendar yesterdayCal = Calendar.getInstance();
		yesterdayCal.setTimeInMillis(yesterday);
		// Calendar.add carries over month and year boundaries, so on the first of a month the last
		// day of the previous month counts as yesterday.
		cal.add(Calendar.DATE, -1);
		return (cal.get(Calendar.YEAR) == yesterdayCal.get(Calendar.YEAR) && cal.get(Calendar.MONTH) == yesterdayCal.get(Calendar.MONTH) && cal.get(Calendar.DAY_OF_MONTH) == yesterdayCal
				.get(Calendar.DAY_OF_MONTH));
	}
}
