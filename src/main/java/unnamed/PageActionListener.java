package unnamed;

/**
 * Lifecycle and refresh callbacks for a page, plus its display title.
 */
public interface PageActionListener {

    void onStart();

    void onStop();

    void onRefresh();

    String getTitle();

}
