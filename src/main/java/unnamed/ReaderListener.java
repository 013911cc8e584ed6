/*
 * Callbacks for a selected item, a changed item within a section, and query text.
 */
package unnamed;

public interface ReaderListener {
    public void onItemSelected(int mode, String tabId);

    public void onItemChanged(int sectionNumber, boolean add, int position);

    public void onQueryChanged(String newText);
}
