/*
 * Receives a row's progress-view state, progress, maximum and status reason.
 */
package unnamed;

public interface ProgressListener {
    void setProgressOnItem(int pos, int state, int progress, int max, String reason);
}
