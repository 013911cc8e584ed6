package unnamed;

/**
 * Host of the go-to-page dialog; receives the entered page text unchanged.
 */
public interface GoToPageListener {

    void goToPage(String page);
}
