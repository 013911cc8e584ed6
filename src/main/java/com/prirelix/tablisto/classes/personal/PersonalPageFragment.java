/*
 * Base for profile pages: holds the PageActionListener, forwards next and back requests to it when
 * one is set, and requires a title resource.
 */
package com.prirelix.tablisto.classes.personal;

import android.support.v4.app.Fragment;

import unnamed.PageActionListener;

public abstract class PersonalPageFragment extends Fragment {

    protected PageActionListener listener;

    @Override
    public void onDestroy() {
        // Cleared on destroy so a finished page stops notifying its listener.
        listener = null;
        super.onDestroy();
    }

    public final void setListener(PageActionListener listener) {
        this.listener = listener;
    }

    public final void notifyNext(){
        if(listener != null){
            listener.onNextPage();
        }
    }

    public final void notifyBack(){
        if(listener != null){
            listener.onPreviousPage();
        }
    }

    public abstract int getTitleRes();
}
