package unnamed;

/**
 * Registered with the inbox tab by the tab pager adapter that created it.
 */
public interface TabFragmentCallback {
}
