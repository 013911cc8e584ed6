/*
 * Named entry points for reading behaviours. Each one first clears earlier entries with its own
 * name from BehaviourTracker's recent list, so within the five-second window only the latest event
 * of each kind survives.
 */
package unnamed;

import com.prirelix.tablisto.classes.model.License;

public class ReadingTracker {
    public static String TAG = ReadingTracker.class.getSimpleName();

    public static void trackTwoPageZoomIn(License license, String userUid, int pageNr) {
        clearTwoPageZoomIn();
        BehaviourTracker.getInstance().trackEvent(license, "TRACKBEHAVIOUR_TWOPAGE_ZOOMIN", pageNr, userUid);
    }

    public static void clearTwoPageZoomIn() {
        BehaviourTracker.getInstance().removeBehaviours("TRACKBEHAVIOUR_TWOPAGE_ZOOMIN");
    }

    public static void trackOnePageZoomIn(License license, String userUid, int pageNr) {
        clearOnePageZoomIn();
        BehaviourTracker.getInstance().trackEvent(license, "TRACKBEHAVIOUR_ONEPAGE_ZOOMIN", pageNr, userUid);
    }

    public static void clearOnePageZoomIn() {
        BehaviourTracker.getInstance().removeBehaviours("TRACKBEHAVIOUR_ONEPAGE_ZOOMIN");
    }

    public static void trackTwoPageZoomedInGotoPage(License license, String userUid, int pageNr) {
        // Clears every recent behaviour, so zoom or timing events recorded just before the jump
        // never reach the pending list.
        clearAllBehaviours();
        BehaviourTracker.getInstance().trackEvent(license, "TRACKBEHAVIOUR_TWOPAGEZOOMEDIN_GOTO_PAGE", pageNr, userUid);
    }

    private static void clearAllBehaviours() {
        BehaviourTracker.getInstance().removeBehaviours("*");
    }

    public static void trackAudioPlayed(License license, String uid, int duration) {
        clearAudioPlayed();
        // Stored with page number 0, and with the caller's duration instead of the default of 5.
        BehaviourTracker.getInstance().trackEventWithDuration(license, "TRACKBEHAVIOUR_AUDIO_PLAYED", 0, uid, duration);
    }

    private static void clearAudioPlayed() {
        BehaviourTracker.getInstance().removeBehaviours("TRACKBEHAVIOUR_AUDIO_PLAYED");
    }

    public static void trackTimeRead(License license, String uid, int pageNr, int seconds) {
        clearTimeRead();
        BehaviourTracker.getInstance().trackEventWithDuration(license, "TRACKBEHAVIOUR_TIME_READ", pageNr, uid, seconds);
    }

    private static void clearTimeRead() {
        BehaviourTracker.getInstance().removeBehaviours("TRACKBEHAVIOUR_TIME_READ");
    }
}
