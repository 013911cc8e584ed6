package unnamed;

/**
 *
 * Item that can report its type icon.
 */

public interface TypeIconProvider {

    /**
     * Implemented by what an adapter returns from getTypeIcon(position).
     */
    int getTypeIcol();

}
