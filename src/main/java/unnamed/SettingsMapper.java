/*
 * Maps sort, search-scope, reading-state and filter-group setting values to string resource ids,
 * with a fallback label in each method for unknown values.
 */
package unnamed;

/**
 * This class exists to map a few internal settings constants to string resource ids.
 */
public final class SettingsMapper {

    public static int sortOrderResId(String sortBy) {
        // Any other value maps to publication date; a null string throws NullPointerException from
        // the switch.
        switch (sortBy) {
            case "populair":
                return R.string.sort_popular;
            case "titlea":
                return R.string.sort_title_ascending;
            case "titlez":
                return R.string.sort_title_descending;
            case "pricelow":
                return R.string.sort_price_ascending;
            case "pricehigh":
                return R.string.sort_price_descending;
            default:
                return R.string.sort_publication_date;
        }
    }

    public static int searchScopeResId(String searchScope) {
        switch (searchScope) {
            case "title":
                return R.string.setting_search_scope_title;
            case "author":
                return R.string.setting_search_scope_author;
            // The empty scope shares the fallback with unknown values.
            case "":
            default:
                return R.string.setting_search_scope_all;
        }
    }

    public static int searchScopeKeywordResId(String searchScope) {
        switch (searchScope) {
            // Only the empty scope differs from searchScopeResId and gets its keyword label; for
            // example, "title" still yields the title scope label.
            case "":
                return R.string.setting_search_scope_keyword;

            default:
                return searchScopeResId(searchScope);

        }
    }

    public static int readingStateResId(int readingState) {
        switch (readingState) {
            case 0:
                return R.string.setting_reading_state_unread;
            case 1:
                return R.string.setting_reading_state_read;
            case 2:
            // 2 and any other value map to the all label.
            default:
                return R.string.setting_reading_state_all;
        }
    }

    public static int searchFilterGroupResId(int filterGroup) {
        switch (filterGroup) {
            // Only group 3 has its own label.
            case 3:
                return R.string.search_settings_filter_group_subscription;
            default:
                return R.string.search_settings_filter_group_everything;
        }
    }
}
