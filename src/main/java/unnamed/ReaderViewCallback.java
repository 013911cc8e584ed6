package unnamed;

/**
 * Callback class to be notified about user actions while using
 * the pdf reader
 *
 */
public interface ReaderViewCallback {
  void onPrevious();
  void onNext();
  void setPageNumber(int pageIndex);
  void showTitle(String title);

  /**
   * called when the pdf reader is either show or hidden
   *
   * @param toolbarVisible
   * @param calledByTap true if the visibilty was changed by a tap on the scroll view
   */
  void setControlsVisible(boolean toolbarVisible, boolean calledByTap);
  void onRefresh();
  void showPage(PageLink pageLink);
}
