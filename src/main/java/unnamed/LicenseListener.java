/*
 * Callback interface for license updates and list changes. The item callbacks carry a label, a
 * position and the total count.
 */
package unnamed;

import com.prirelix.tablisto.classes.model.License;

import java.util.List;

public interface LicenseListener
{
	void onLicenseUpdated(License oldLicense, String newLicense_uid, boolean start_to_read);
	void onLicensesChanged(List<License> chosenLicenses);
	void onItemChanged(String itemLabel, int pos, int totalCount);
	void onItemRemoved(String itemLabel, int pos, int totalCount);
	void onGroupSelected(String selectedGroupLabel);
	void onUpdate();
	void onRefresh2();
}
