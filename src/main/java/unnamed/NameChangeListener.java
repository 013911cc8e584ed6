/*
 * Reports that the name stored for a uid changed to a new value.
 */
package unnamed;

public interface NameChangeListener {
	public void onNameChanged(String uidOfChangedName, String newName);
}
