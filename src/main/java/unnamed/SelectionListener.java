/*
 * Callback for maintaining a collection of string items: add, remove, replace, refresh or clear.
 */
package unnamed;

import java.util.ArrayList;

public interface SelectionListener
{
	public abstract void addItem(String item);
	public abstract void removeItem(String item);
	public abstract void removeItems(ArrayList<String> items);
	public abstract void setItems(ArrayList<String> items);
	public abstract void refreshItems();
	public abstract void clear();
}
