/*
 * Shows a list of ContentInfo images in a RecyclerView, one ImageView per row, and reports row
 * clicks to a ContentClickListener. setContents copies the given list and refreshes every row.
 * onBindViewHolder tags the ImageView with its ContentInfo, clears the image and asks the shared
 * ImageLoader for the bitmap. The completion callback sets the bitmap only while the tag still
 * holds that same object, because a recycled holder may have been rebound in the meantime. Item
 * ids are plain positions.
 */
package unnamed;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.prirelix.tablisto.classes.model.collection.ContentInfo;

import java.util.ArrayList;
import java.util.List;

public final class ContentAdapter extends RecyclerView.Adapter {
    public interface ContentClickListener {
        void onContentClick(int position);
    }

    /**
     * Handed to every holder at creation; may be null, in which case clicks are ignored.
     */
    private final ContentClickListener listener;
    protected final List<ContentInfo> contents = new ArrayList<ContentInfo>();
    private final ImageLoader imageLoader;

    public ContentAdapter(ContentClickListener contentClickListener) {
        this.listener = contentClickListener;
        this.imageLoader = ImageLoader.getInstance();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored because every row uses the same layout.
        return createViewHolder(parent);
    }

    @Override
    public final int getItemCount() {
        return contents.size();
    }

    @Override
    public final long getItemId(int position) {
        // The id is the position itself, so ids shift whenever setContents changes the list.
        return position;
    }

    private ContentViewHolder createViewHolder(ViewGroup parent) {
        View contentView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.content_item, parent, false);
        return new ContentViewHolder(contentView, listener);
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder itemViewHolder, final int position) {
        final ContentInfo contentInfo = contents.get(position);
        final ContentViewHolder viewHolder = (ContentViewHolder) itemViewHolder;
        // The image is cleared at bind. Only a completed load for the item still bound sets it.
        viewHolder.imageView.setTag(contentInfo);
        viewHolder.imageView.setImageDrawable(null);
        // loadImage with null options uses the loader's default options and binds to no view, so
        // this listener is the only thing that puts the bitmap on screen. Failure and cancellation
        // leave the image empty.
        imageLoader.loadImage(contentInfo.getImageUrl(), (DisplayImageOptions) null, new ImageLoadingListener() {
            @Override
            public final void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public final void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Identity check against the object tagged at bind: if the holder now shows a
                // different ContentInfo, even one equal by value, the bitmap is dropped.
                if (viewHolder.imageView.getTag() != contentInfo) {
                    return;
                }
                // On API 21 and later the bitmap goes into a ripple tinted with the theme colour;
                // older versions get the plain bitmap.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    RippleDrawable drawable = new RippleDrawable(ColorStateList.valueOf(
                            ContextCompat.getColor(viewHolder.imageView.getContext(), R.color.mainThemeColor1_alpha26)),
                            new BitmapDrawable(viewHolder.imageView.getResources(), loadedImage), null);
                    viewHolder.imageView.setImageDrawable(drawable);
                } else {
                    viewHolder.imageView.setImageBitmap(loadedImage);
                }
            }

            @Override
            public final void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }

    public final void setContents(List<ContentInfo> contentItems) {
        // Copies the elements instead of keeping the caller's list, then rebinds every row.
        contents.clear();
        contents.addAll(contentItems);
        notifyDataSetChanged();
    }

    /**
     * Keeps only the image view and the click listener; the bound item lives in the image view's
     * tag.
     */
    public final static class ContentViewHolder extends RecyclerView.ViewHolder {
        public final ContentClickListener listener;
        public final ImageView imageView;

        public ContentViewHolder(View itemView, ContentClickListener listener) {
            super(itemView);
            this.listener = listener;
            imageView = (ImageView) itemView.findViewById(R.id.image);

            // Attached once per holder. The index passed is whatever getLayoutPosition() returns at click time,
            // not the position captured at bind.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ContentViewHolder.this.listener != null) {
                        ContentViewHolder.this.listener.onContentClick(ContentViewHolder.this.getLayoutPosition());
                    }
                }
            });
        }
    }
}
