/*
 * Callback reporting a changed set of parcelable attachment entries for a target id and column.
 */
package unnamed;

import android.os.Parcelable;

import java.util.ArrayList;

public interface AttachmentCallback 
{
	public abstract void onAttachmentsChanged(int targetId, ArrayList<Parcelable> attachmentResourceIds, 
			String columnName);
}
