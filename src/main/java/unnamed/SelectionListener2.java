package unnamed;

/**
 * Receives per-ISBN selection toggles and the cancellation of the selection.
 */
public interface SelectionListener2 {
    void onItemToggled(String isbn, boolean selected);

    void onCancelled();
}
