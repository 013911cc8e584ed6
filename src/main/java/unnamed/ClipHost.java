/*
 * Contract for a host that supplies a container view and a view to clip.
 */
package unnamed;

import android.view.View;

public interface ClipHost {

    public void removeView(View view);

    public void setOnTouchListener(View.OnTouchListener l);

    public View getContainerView();

    public View getViewToClip();
}
