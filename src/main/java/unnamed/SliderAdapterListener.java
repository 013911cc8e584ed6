/*
 * Contract for a navigation slider adapter. It toggles swipe and loading state, binds a License
 * into an item view, reports the item count and takes a SliderSelectionListener.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.reader.navigationslider.NavigationSliderContainerVC;

public interface SliderAdapterListener {
  void setSwipeEnabled(boolean enabled);
  void setLoading(boolean loading);
  void bindItemView(Context context, View view, License license, NavigationSliderContainerVC mNavigationSliderContainerVC);
  int getCount();
  void setCallback(SliderSelectionListener callback);
}
