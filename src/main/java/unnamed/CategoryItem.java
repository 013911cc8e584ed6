package unnamed;

/**
 * One interest category in the personal details list; checked is toggled by a row click.
 */
public final class CategoryItem {

    public final int id;
    public final String label;
    public boolean checked;

    public CategoryItem(int id, String label, boolean checked) {
        this.id = id;
        this.label = label;
        this.checked = checked;
    }
}
