/*
 * Shows SocialFriend avatars in a RecyclerView. Each row inflates friends_item, and binding loads
 * the friend's image URL through the shared ImageLoader instance. Touch down, up and cancel on an
 * avatar are reported by adapter position to the FriendTouchListener passed at construction.
 * setFriends replaces the whole list and redraws it.
 */
package unnamed;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import android.support.v4.content.ContextCompat;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.prirelix.tablisto.classes.model.collection.SocialFriend;

import java.util.ArrayList;
import java.util.List;

public final class FriendsAdapter extends RecyclerView.Adapter<FriendsAdapter.FriendViewHolder>
{
    /**
     * Backing list; getFriends returns this live list, so outside edits show only after a notify
     * call.
     */
    protected final ArrayList<SocialFriend> friends = new ArrayList<>();
    private final ImageLoader imageLoader = ImageLoader.getInstance();
    private final FriendTouchListener listener;

    public FriendsAdapter(final FriendTouchListener listener)
    {
        this.listener = listener;
    }

    @Override
    public final int getItemCount()
    {
        return this.friends.size();
    }

    public final ArrayList<SocialFriend> getFriends()
    {
        return friends;
    }

    @Override
    public final FriendViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
    {
        return createViewHolder(parent);
    }

    @Override
    public final void onBindViewHolder(final FriendViewHolder holder, final int position)
    {
        bindFriend(holder, position);
    }

    private FriendViewHolder createViewHolder(final ViewGroup parent)
    {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.friends_item, parent, false);
        return new FriendViewHolder(view, this.listener);
    }

    private void bindFriend(final FriendViewHolder holder, final int position)
    {
        loadImage(holder, this.friends.get(position).getImageUrl());
    }

    /**
     * displayImage sets the image itself. On completion, applyImage may replace it with a
     * ripple-wrapped copy. Started, failed and cancelled events are ignored.
     */
    private void loadImage(final FriendViewHolder holder, final String url)
    {
        this.imageLoader.displayImage(url, holder.imageView, new ImageLoadingListener() {
            @Override
            public final void onLoadingStarted(String imageUri, final View v) {
            }

            @Override
            public final void onLoadingFailed(final String connectUrl, View view, FailReason failReason) {
            }

            @Override
            public final void onLoadingCancelled(String imageUri, View view) {
            }

            @Override
            public final void onLoadingComplete(final String connectUrl, final View v, final Bitmap loadedImage) {
                applyImage(holder, loadedImage);
            }
        });
    }

    /**
     * Wraps the bitmap in a RippleDrawable tinted mainThemeColor1_alpha26 with no mask, so touches
     * give feedback over the avatar. Below API 21, or with a null view or bitmap, it does nothing
     * and leaves what displayImage set.
     */
    public static void applyImage(final FriendViewHolder holder, final Bitmap loadedImage)
    {
        if(holder.imageView != null && loadedImage != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            final ColorStateList csl = ColorStateList.valueOf(ContextCompat.getColor(holder.imageView.getContext(), R.color.mainThemeColor1_alpha26));
            final RippleDrawable rd = new RippleDrawable(csl, new BitmapDrawable(holder.imageView.getResources(), loadedImage), null);
            holder.imageView.setImageDrawable(rd);
        }
    }

    public final SocialFriend getFriend(final int position)
    {
        return this.friends.get(position);
    }

    /**
     * Clears before adding, so no entries from the old list remain. Passing the list returned by
     * getFriends would clear the source too and leave the adapter empty.
     */
    public final void setFriends(final List<SocialFriend> newFriends)
    {
        this.friends.clear();
        this.friends.addAll(newFriends);
        notifyDataSetChanged();
    }

    public interface FriendTouchListener
    {
        void onTouchDown(final int position);
        void onTouchUp(final int position);
    }

    /**
     * Registers itself as both the click and the touch listener of the image.
     */
    public static final class FriendViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnTouchListener
    {
        final ImageView imageView;
        final FriendTouchListener touchListener;

        public FriendViewHolder(final View view, final FriendTouchListener touchListener)
        {
            super(view);
            this.imageView = (ImageView)view.findViewById(R.id.item_image);
            this.imageView.setOnClickListener(this);
            this.imageView.setOnTouchListener(this);
            this.touchListener = touchListener;
        }

        @Override
        public final void onClick(final View v)
        {
        }

        /**
         * ACTION_CANCEL is treated like ACTION_UP, so a gesture taken over by scrolling still gets
         * onTouchUp. getAdapterPosition can be RecyclerView.NO_POSITION during layout changes and
         * is passed on as is. Returning false leaves the event unconsumed, so click handling still
         * runs.
         */
        @Override
        public final boolean onTouch(View v, MotionEvent evt)
        {
            switch(evt.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    this.touchListener.onTouchDown(getAdapterPosition());
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    this.touchListener.onTouchUp(getAdapterPosition());
                    break;
            }
            return false;
        }
    }
}
