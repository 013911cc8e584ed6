/*
 * Contract for a reader display with title, zoom and page setters, visibility toggles and state
 * queries.
 */
package unnamed;

public interface ReaderView {

    void setTitle(String title);

    void reset();

    void setZoom(float level);

    void setPage(int page);

    void show();

    void hide();

    public int getPageCount();

    public int getCurrentPage();

    public boolean isZoomed();

    public boolean isLoaded();
}
