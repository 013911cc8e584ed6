/*
 * Launch screen that loads AppConfig and, 250 ms later, opens the menu activity and finishes
 * itself without a transition animation. A back press during that delay sets a flag, and the
 * delayed runnable then does nothing.
 */
package com.prirelix.tablisto.classes.main;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.AppConfig;
import unnamed.ClassInstanceFactory;

public class SplashActivity extends Activity {

    private final AtomicBoolean backPressed = new AtomicBoolean(false);
    private final AtomicBoolean navigationScheduled = new AtomicBoolean(false);

	@Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppConfig.initialize(this);

        scheduleNavigation();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        backPressed.set(true);
        super.onBackPressed();
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

    private void scheduleNavigation() {
        // compareAndSet lets at most one delayed navigation be posted per instance, even if this
        // method is called again.
        if(navigationScheduled.compareAndSet(false, true)) {
            // The Handler is created on the UI thread in onCreate, so the runnable runs on that
            // thread's looper.
            new Handler().postDelayed(new Runnable() {
                public final void run() {
                    if(!backPressed.get()) {
                        navigateToMenu();
                    }
                }
            }, 250L);
        }
    }

    public final void navigateToMenu() {
        startActivity(ClassInstanceFactory.createIntent(this, TablistoMenuActivity.class));
        // Zero animation resources suppress the transition between the splash and the menu.
        overridePendingTransition(0, 0);
        finish();
    }
}
