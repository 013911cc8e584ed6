/*
 * Base class for tab fragments. onCreate fills the preferences field from the application's
 * injection component. Subclasses must handle tab selection and visibility, and may override the
 * show, hide, refresh and back hooks, which do nothing by default.
 */
package com.prirelix.tablisto.reader.tab.interfaces;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.prirelix.tablisto.classes.main.RootApplicationDi;

import unnamed.AppPreferences;

public abstract class TabFragment extends Fragment{

    public boolean isActive = false;

    public AppPreferences presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        injectDependencies();
    }


    /**
     * Needs an attached activity whose application is a RootApplicationDi, or the cast fails.
     */
    private void injectDependencies() {
        ((RootApplicationDi) getActivity().getApplication()).component.inject(this);
    }

    public abstract void setSelectedTab(boolean selected);

    public abstract void setVisibleTab(boolean visible);

    public void onShow() {
    }

    public void onHide() {
    }

    public void onRefresh(){

    }

    /**
     * Returning false leaves the back press unhandled by this tab.
     */
    public boolean consumesBack() {
        return false;
    }

}
