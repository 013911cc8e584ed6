/*
 * Grid form of the license adapter: rows come from the grid item layout, titles and subtitles are
 * off, and there is no header or footer. Covers are sized from the collection cover dimensions,
 * and a loaded cover gets a ripple overlay on API 21 and newer.
 */
package unnamed;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import android.support.v4.content.ContextCompat;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirelix.tablisto.classes.main.collections.YMScrollRecyclerView;
import com.prirelix.tablisto.classes.main.tab.MultiChoiceModeHandler;

public final class LicenseGridAdapter
        extends AbstractLicenseAdapter {

    public LicenseGridAdapter(
            Context context,
            YMScrollRecyclerView recyclerView,
            final ItemClickListener itemClickListener,
            int itemSpacing,
            int archiveColor,
            final MultiChoiceModeHandler choiceModeHandler,
            boolean showReadingProgress,
            boolean readOnly,
            boolean showCounts
    ){
        super(
                context,
                recyclerView,
                itemClickListener,
                itemSpacing,
                archiveColor,
                choiceModeHandler,
                showReadingProgress,
                readOnly,
                showCounts,
                false,
                false,
                null,
                null);

        // Set after super so that createItemHolder sizes covers with these dimensions instead of
        // the 10 x 10 default.
        this.coverSize =
                new ImageSize(
                        context.getResources().getDimensionPixelSize(R.dimen.collection_list_license_item_cover_width),
                        context.getResources().getDimensionPixelSize(R.dimen.collection_list_license_item_cover_height)
                );
    }

    @Override
    public final View createItemView(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.license_grid_item, parent, false);
    }

    /**
     * Display cover image in a given viewholder
     */
    @Override
    protected final void showCover(LicenseViewHolder v, Bitmap b) {
        // With a bitmap on API 21 or newer, the cover becomes a ripple that has the bitmap as
        // content and the translucent theme color as ripple color. A null bitmap, as passed when
        // the same cover is already shown, and older API levels keep the current drawable and only
        // restore visibility and the shadow background. Then the placeholder text is hidden.
        if (v.coverImage != null) {
            //only use animation and colored Image on api 21 +
            if (Build.VERSION.SDK_INT >= 21 && b != null) {
                RippleDrawable foregroundDrawable =
                        new RippleDrawable(
                                ColorStateList.valueOf(
                                        ContextCompat.getColor(v.coverImage.getContext(), R.color.mainThemeColor1_alpha26)
                                )
                                ,
                                new BitmapDrawable(v.coverImage.getResources(), b)
                                ,
                                null
                        );
                v.coverImage.setImageDrawable(foregroundDrawable);
            }

            v.coverImage.setVisibility(View.VISIBLE);
            v.coverImage.setBackgroundResource(R.drawable.background_shadow);
        }

        if (v.placeholderText != null) {
            v.placeholderText.setVisibility(View.GONE);
        }
    }
}
