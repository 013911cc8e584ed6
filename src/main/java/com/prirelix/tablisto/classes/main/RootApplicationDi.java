/*
 * Application base class that builds the injection component in onCreate with a PreferencesModule
 * bound to this application; component stays null until then.
 */
package com.prirelix.tablisto.classes.main;

import android.app.Application;

import unnamed.InjectionComponent;
import unnamed.Injector;
import android.support.annotation.Keep;
import unnamed.PreferencesModule;

@Keep
public class RootApplicationDi extends Application{

    public Injector component;

    @Override
    public void onCreate() {
        super.onCreate();
        initComponent();
    }

    private void initComponent(){
        InjectionComponent.Builder builder = InjectionComponent.builder();
        builder.module = new PreferencesModule(this);
        component = builder.build();
    }
}
