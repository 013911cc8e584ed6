/*
 * Callback reporting a new string value for a resource id.
 */
package unnamed;

public interface ValueListener {
	public abstract void onValueChanged(int resourceId, String value);
}
