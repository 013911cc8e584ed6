package unnamed;

import com.prirelix.tablisto.reader.pdf.PageScrollView;

/**
 * Single-method callback that is handed a PageScrollView.
 */
public interface PageScrollListener {
  
  public void onScrollViewReady(PageScrollView scrollView);
}
