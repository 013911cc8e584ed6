/*
 * Base for these dialogs. On creation it turns on the host activity's indeterminate progress
 * indicator and has the application's component inject this fragment; subclasses read settings
 * after that point.
 */
package com.prirelix.tablisto.classes.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.prirelix.tablisto.classes.main.RootApplicationDi;

import unnamed.AppPreferences;

public class YMDialogFragment extends DialogFragment {
    public AppPreferences settings;

    public YMDialogFragment(){}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        activity.setProgressBarIndeterminateVisibility(true);
        injectDependencies();
    }

    private void injectDependencies(){
        // Throws a ClassCastException unless the application object is a RootApplicationDi.
        Context target = getContext().getApplicationContext();
        ((RootApplicationDi)target).component.inject(this);
    }




}
