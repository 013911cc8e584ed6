package unnamed;

import com.prirelix.tablisto.classes.main.headerbanner.HeaderBanner;

import java.util.ArrayList;

/**
 * The interface for handling callbacks when loading the header banner collection has finished.
 */
public interface HeaderBannersListener {
    /**
     * The callback function.
     *
     * @param success   The status whether banners were loaded successfully.
     * @param banners The banner collection as an ArrayList.
     */
    void onHeaderBannersLoaded(boolean success, ArrayList<HeaderBanner> banners);
}
