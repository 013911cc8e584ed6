/*
 * Gives callers access to a host's toolbar, title text and drawer.
 */
package unnamed;

import android.support.v7.widget.Toolbar;

public interface ToolbarHost {
    Toolbar getToolbar();

    void closeDrawer(int gravity);
    void setToolbarTitleText(String title);

    void refreshToolbar();
}
