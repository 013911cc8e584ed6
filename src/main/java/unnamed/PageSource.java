/*
 * Exposes a YMPage and an int page number through two getters.
 */
package unnamed;

import com.prirelix.tablisto.reader.document.YMPage;

public interface PageSource {
    public YMPage getPage();
    public int getPageNumber();
}
