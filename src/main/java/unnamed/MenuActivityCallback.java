package unnamed;

/**
 * Implemented by the main menu activity: opens a URL in the in-app browser.
 */
public interface MenuActivityCallback {

    void openWebView(String url);
}
