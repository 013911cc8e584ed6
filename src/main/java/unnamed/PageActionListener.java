package unnamed;

/**
 * Lifecycle, refresh and paging callbacks for a page host, plus its display title.
 */
public interface PageActionListener {

    void onStart();

    void onStop();

    void onRefresh();

    String getTitle();

    void onNextPage();

    void onPreviousPage();

}
