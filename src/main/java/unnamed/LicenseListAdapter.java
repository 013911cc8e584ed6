/*
 * List form of the license adapter: rows come from the list item layout, with no item spacing and
 * no reading progress, while header, footer, titles, subtitles and counts are passed through.
 * Covers are sized from the list item dimensions.
 */
package unnamed;

import com.nostra13.universalimageloader.core.assist.ImageSize;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirelix.tablisto.classes.main.collections.YMScrollRecyclerView;
import com.prirelix.tablisto.classes.main.tab.MultiChoiceModeHandler;

public final class LicenseListAdapter
        extends AbstractLicenseAdapter {

    public LicenseListAdapter(
            Context context,
            YMScrollRecyclerView recyclerView,
            final ItemClickListener itemClickListener,
            int archiveColor,
            final MultiChoiceModeHandler choiceModeHandler,
            boolean readOnly,
            boolean showCounts,
            boolean showTitle,
            boolean showSubTitle,
            View headerView,
            View footerView
    ){
        super(
                context,
                recyclerView,
                itemClickListener,
                0,
                archiveColor,
                choiceModeHandler,
                false,
                readOnly,
                showCounts,
                showTitle,
                showSubTitle,
                headerView,
                footerView);

        // Replaces the 10 x 10 default before any row is created, so every cover uses the list
        // item dimensions.
        this.coverSize =
                new ImageSize(
                        context.getResources().getDimensionPixelSize(R.dimen.list_license_item_width),
                        context.getResources().getDimensionPixelSize(R.dimen.list_license_item_height)
                );
    }

    @Override
    public final View createItemView(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.license_list_item, parent, false);
    }

    /**
     * Display cover image in a given viewholder
     */
    @Override
    protected final void showCover(LicenseViewHolder v, Bitmap b) {
        // Keeps whatever drawable the image loader set and only swaps the placeholder for the
        // cover; a transparent background replaces the shadow that was set before loading.
        if (v.placeholderText != null) {
            v.placeholderText.setVisibility(View.GONE);
        }
        if (v.coverImage != null) {
            v.coverImage.setVisibility(View.VISIBLE);
            v.coverImage.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        }
    }
}
