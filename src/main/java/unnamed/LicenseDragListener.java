/*
 * Callback that passes a dragged License and an int state to the implementer.
 */
package unnamed;

import com.prirelix.tablisto.classes.model.License;

public interface LicenseDragListener
{
	void onUpdateAdapterLicensesAfterDrag(final License license, final int state);
}
