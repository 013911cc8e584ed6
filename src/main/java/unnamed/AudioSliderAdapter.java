/*
 * Gives the navigation slider its item count, which is the number of sections in the audiobook
 * held by the AudiobookManager singleton.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.reader.navigationslider.NavigationSliderContainerVC;

public final class AudioSliderAdapter implements SliderAdapterListener
{

    private final AudiobookManager manager;

    public AudioSliderAdapter()
    {
        manager = AudiobookManager.getInstance();
    }

    @Override
    public final int getCount()
    {
        // The manager must have opened a book first; until then audiobook is null and this throws
        // NullPointerException.
        return manager.audiobook.sections.size();
    }

    @Override
    public final void bindItemView(final Context context, final View itemView, final License license, final NavigationSliderContainerVC host)
    {
    }

    @Override
    public final void setCallback(final SliderSelectionListener callback)
    {
    }

    @Override
    public final void setSwipeEnabled(final boolean enabled)
    {
    }

    @Override
    public final void setLoading(final boolean loading)
    {
    }
}
