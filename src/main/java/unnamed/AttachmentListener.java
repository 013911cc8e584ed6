/*
 * Listener for attachment changes on a target element: entries moved to another element, removed,
 * or changed, each call carrying the affected parcelable entries and a column name.
 */
package unnamed;

import android.os.Parcelable;

import java.util.ArrayList;

public interface AttachmentListener 
{
	public abstract void onAttachmentsMoved(int targetElementId, ArrayList<Parcelable> attachmentResourceIds, String columnName, int newTargetElementId);
	public abstract void onAttachmentsRemoved(int targetElementId, ArrayList<Parcelable> attachmentResourceIds, String columnName);
	public abstract void onAttachmentsChanged(int targetElementId, ArrayList<Parcelable> attachmentResourceIds, String columnName);
}
