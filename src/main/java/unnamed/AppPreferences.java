/*
 * Wraps one SharedPreferences store with typed getters and setters for reader display options,
 * collection sync bookkeeping, one-time upgrade flags and per-user prompts. The class holds no
 * state beyond that store. Most writers change one key and call commit(), which writes
 * synchronously and ignores the returned boolean; the two user-info writers use apply() instead.
 * Font size, EPUB display mode and orientation lock are kept as strings and parsed to int on every
 * read. Reading the display mode also converts the older boolean night-mode key into the string
 * key.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public final class AppPreferences {

    /**
     * Exposed publicly; every method below reads and writes only this store.
     */
    public final SharedPreferences prefs;

    /**
     * Uses the default shared preferences file for the given context.
     */
    public AppPreferences(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Wraps whatever store the caller supplies instead of the default one.
     */
    public AppPreferences(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * Stored as a decimal string, e.g. 120 becomes "120", and read back through Integer.parseInt.
     */
    public final void setFontSize(int sizeInPercent) {
        prefs.edit().putString("pref_fontsize", String.valueOf(sizeInPercent)).commit();
    }

    public final int getFontSize(int defaultPercent) {
        // The default is turned into a string so both paths go through parseInt; a stored value
        // that is not an integer makes it throw NumberFormatException.
        return Integer.parseInt(prefs.getString("pref_fontsize", String
                .valueOf(defaultPercent)));
    }

    public final void setFontFamily(String family) {
        prefs.edit().putString("pref_fontfamily", family).commit();
    }

    public final String getFontFamily() {
        // Returns "DEFAULT" until a family has been saved.
        return prefs.getString("pref_fontfamily", "DEFAULT");
    }

    public final void clearLastCollectionSync() {
        prefs.edit().remove("LAST_COLLECTION_SYNC")
                .commit();
    }

    public final void setLastCollectionSync(String collectionId,
                                            long syncTime) {
        // Both parts share one key as "id:time", e.g. id "42" and time 1500 are stored as
        // "42:1500", and the two getters below split on the colon.
        prefs.edit()
                .putString("LAST_COLLECTION_SYNC",
                        collectionId + ":" + syncTime).commit();
    }

    public final String getLastCollectionSyncId() {
        String result = prefs.getString(
                "LAST_COLLECTION_SYNC", null);
        // Returns the text before the first colon, or null when nothing is stored.
        return result != null ? result.split(":")[0] : null;
    }

    public final long getLastCollectionSyncTime() {
        // Stays -1 when nothing is stored or the stored string has no part after a colon.
        long result = -1;
        String stringResult = prefs.getString(
                "LAST_COLLECTION_SYNC", null);
        if (stringResult != null) {
            String[] tmp = stringResult.split(":");
            // With "42:1500" the split gives two parts and this parses 1500.
            if (tmp.length > 1) result = Long.parseLong(tmp[1]);
        }
        return result;
    }

    /**
     * When the older boolean key pref_nightmode exists and the string key doesn't, true is copied
     * as "1" and false as "0", then the boolean key is removed. If both keys exist the string key
     * wins and the boolean key is left as it is. With neither key the result is 0.
     */
    public final int getEpubDisplayMode() {
        // check for legacy setting
        if (prefs.contains("pref_nightmode")) {
            // has legacy setting
            if (!prefs.contains("pref_epub_display_mode")) {
                // convert legacy setting
                if (prefs.getBoolean("pref_nightmode", false)) {
                    prefs.edit().putString(
                                    "pref_epub_display_mode",
                                    "1").commit();
                } else {
                    prefs.edit().putString(
                                    "pref_epub_display_mode",
                                    "0").commit();
                }
                // delete legacy setting
                prefs.edit().remove("pref_nightmode").commit();
            }
        }
        return Integer.parseInt(prefs
                .getString("pref_epub_display_mode", "0"));
    }

    public final void setIntroShownVersion(String currentVersion) {
        prefs.edit().putString("PREFS_INTRO_SHOWN_VERSION",
                currentVersion).commit();
    }

    public final boolean isIntroShownVersion(String currentVersion) {
        // The default "-1" makes this false until setIntroShownVersion has stored an equal string.
        return TextUtils.equals(prefs.getString(
                "PREFS_INTRO_SHOWN_VERSION", "-1"), currentVersion);
    }

    public final void setTouchHelpClickCount(int clickCount) {
        prefs.edit().putInt("setNumerOfTimesTouchHelpClicked", clickCount).commit();
    }

    public final int getTouchHelpClickCount() {
        return prefs.getInt("setNumerOfTimesTouchHelpClicked", 0);
    }

    public final void setImportLastDir(String dir) {
        prefs.edit().putString("PREFS_KEY_IMPORT_LAST_DIR", dir).commit();
    }

    public final String getImportLastDir() {
        return prefs.getString("PREFS_KEY_IMPORT_LAST_DIR", null);
    }

    public final void markEanExtrasUpgraded() {
        // One-time flag: false until marked, and no method here resets it.
        prefs.edit().putBoolean("PREFS_UPGRADE_EAN_EXTRAS", true).commit();
    }

    public final boolean isHighResImagesUpgradeDone() {
        return prefs.getBoolean("PREFS_UPGRADE_HIGH_RES_IMAGES_DONE", false);
    }

    public final void markHighResImagesUpgradeDone() {
        prefs.edit().putBoolean("PREFS_UPGRADE_HIGH_RES_IMAGES_DONE", true).commit();
    }

    public final boolean isEanExtrasUpgradeDone() {
        return prefs.getBoolean("PREFS_UPGRADE_EAN_EXTRAS", false);
    }

    public final void markMissingLicenseFoldersDeleted() {
        prefs.edit().putBoolean("PREFS_DELETE_MISSING_LICENSE_FOLDERS_DONE", true).commit();
    }

    public final boolean isMissingLicenseFoldersDeleted() {
        return prefs.getBoolean("PREFS_DELETE_MISSING_LICENSE_FOLDERS_DONE", false);
    }

    public final void disableReadingStateSync() {
        prefs.edit().putBoolean("pref_sync_reading_state", false).commit();
    }

    public final boolean isReadingStateSyncEnabled() {
        // Defaults to enabled; no method here sets it back to true after disableReadingStateSync.
        return prefs.getBoolean("pref_sync_reading_state", true);
    }

    public final boolean isNotificationsEnabled() {
        return prefs.getBoolean("pref_show_notifications", true);
    }

    public final void setReaderBackgroundResId(int resId) {
        prefs.edit().putInt("reader_background_res_id", resId).commit();
    }

    public final int getReaderBackgroundResId() {
        // Holds a raw drawable resource id, defaulting to R.drawable.background_reader.
        return prefs.getInt("reader_background_res_id", R.drawable.background_reader);
    }

    public final boolean isBrowseWithAudioKeys() {
        return prefs.getBoolean("pref_browse_with_audio_keys", false);
    }

    public final boolean isTapSupportEnabled() {
        return prefs.getBoolean("pref_support_tapping", true);
    }

    public final void setReadAloudAutoScroll(boolean autoScroll) {
        prefs.edit().putBoolean("epub_readaloud_autoscroll", autoScroll).commit();
    }

    public final boolean isReadAloudAutoScroll() {
        return prefs.getBoolean("epub_readaloud_autoscroll", true);
    }

    public final void setCollectionType(float collectionId, int typeId) {
        // The float is appended to the key, e.g. 5f gives "collectionType5.0", so
        // getCollectionType must get the same float value to find it and returns -1 otherwise.
        prefs.edit().putInt("collectionType" + collectionId, typeId).commit();
    }

    public final int getCollectionType(float collectionId) {
        return prefs.getInt("collectionType" + collectionId, -1);
    }

    public final boolean isOrientationLocked() {
        // Stored as a numeric string: "0" means unlocked and any other number counts as locked.
        return Integer.parseInt(prefs.getString("pref_reader_orientation_lock", "0")) != 0;
    }

    public final boolean isOrientationLockedPortrait() {
        // Only code 2 reports portrait; other nonzero codes are locked without being portrait.
        return Integer.parseInt(prefs.getString("pref_reader_orientation_lock", "0")) == 2;
    }

    public final boolean isVerticalScrollingEnabled() {
        return prefs.getBoolean("pref_epub_vertical_scrolling", true);
    }

    public final boolean isFingerprintAuthEnabled() {
        return prefs.getBoolean("pref_use_fingerprint_to_authenticate", true);
    }

    public final void disableFingerprintAuth() {
        prefs.edit().putBoolean("pref_use_fingerprint_to_authenticate", false).commit();
    }

    public final long getUserInfoRequestTime() {
        // -1 means no request time has been stored.
        return prefs.getLong("pref_request_user_info_at_datetime", -1L);
    }

    public final void setUserInfoRequestTime(long datetime) {
        // apply() queues the write asynchronously and reports no failure.
        prefs.edit().putLong("pref_request_user_info_at_datetime", datetime).apply();
    }

    public final boolean isUserInfoRequestDisabled(String uid) {
        // One flag per uid, e.g. uid "u1" uses the key "pref_request_user_info_disabled_u1".
        String key = "pref_request_user_info_disabled_" + uid;
        return prefs.getBoolean(key, false);
    }

    public final void disableUserInfoRequest(String uid) {
        String key = "pref_request_user_info_disabled_" + uid;
        prefs.edit().putBoolean(key, true).apply();
    }

}
