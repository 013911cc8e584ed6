package unnamed;

/**
 * Listener a YouTube page view is given: the fragment that holds the page. The YouTube page view
 * reports nothing to it.
 */
public interface PageViewYouTubeListener {
}
