/*
 * Callback contract for a PDF reader host covering toolbar state, readiness, page selection,
 * visibility queries and hiding.
 */
package unnamed;

public interface PdfReaderCallback {
  
  public void setToolbarState(boolean state, boolean calledByTap);
  public void onReady();
  public void onPageSelected(PageLink pageLink);
  public boolean isShowing();
  public void onHide();
}
