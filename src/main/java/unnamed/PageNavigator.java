/*
 * Contract for moving between pages, showing a YMPage, opening URLs, going back and refreshing.
 */
package unnamed;

import com.prirelix.tablisto.reader.document.YMPage;

public interface PageNavigator {
    public void goToPage(int pageNumber);

    public void showPage(YMPage page);

    public void openUrl(String url);

    public void goBack();

    public void refresh();
}
