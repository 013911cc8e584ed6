package unnamed;

/**
 * What the fragment holding a screen of pages is to the views of those pages. A YouTube page view
 * takes it as its listener; the page views reach it otherwise through PdfReaderCallback,
 * ToggleListener and PageNavigator.
 */
public interface ReaderCallback extends PageViewYouTubeListener {
}
