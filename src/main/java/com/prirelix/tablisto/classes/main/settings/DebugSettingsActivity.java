/*
 * Hosts DebugSettingsFragment and receives the sync conflict callbacks for it. The fragment sits
 * in a FrameLayout built in code rather than inflated. A SyncConflictController is created in
 * onCreate. Its receiver is registered in onStart and unregistered in onStop, and the sync service
 * is unbound in onDestroy. onUserConflict queues a sync for the user without a conflict dialog.
 * The success and failure callbacks pass resolution codes 1 and 2 to the controller.
 */
package com.prirelix.tablisto.classes.main.settings;

import unnamed.R;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import com.prirelix.tablisto.classes.model.user.User;

import java.util.HashMap;

import unnamed.ConflictResolverListener;
import unnamed.SyncConflictController;

public class DebugSettingsActivity extends AppCompatActivity implements ConflictResolverListener
{
    private SyncConflictController conflictController;
    
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        final FrameLayout fragmentContainer = new FrameLayout(this);
        // The container needs this id because the fragment transaction below adds the fragment by
        // view id.
        fragmentContainer.setId(R.id.settings_wrapper);
        
        this.setContentView(fragmentContainer);
        
        final FragmentManager fragmentManager = this.getFragmentManager();
        // The fragment is added only on a fresh start. On recreation the FragmentManager restores
        // the existing fragment, and adding another would stack a second copy under the same tag.
        if (savedInstanceState == null)
        {
            final FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.settings_wrapper, new DebugSettingsFragment(), DebugSettingsFragment.TAG);
            ft.commit();
        }
        
        // Created after the fragment is set up. Every lifecycle and listener method below
        // null-checks it before use.
        this.conflictController = new SyncConflictController(this);
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        
        if (this.conflictController != null)
        {
            this.conflictController.registerReceiver();
        }
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
        if (this.conflictController != null)
        {
            this.conflictController.unbindSyncService();
        }
    }
    
    /**
     * Informs the controller to unregister the listeners.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        
        // clean up
        if (this.conflictController != null)
        {
            this.conflictController.unregisterReceiver();
        }
    }
    
    /**
     * Results from the controller are ignored on this screen.
     */
    @Override
    public void onResultsReceived(HashMap<String, Class<?>> results)
    {
    
    }
    
    /**
     * The fragment's sync preference calls this from a worker thread, so the queue call also runs
     * off the UI thread.
     */
    @Override
    public final void onUserConflict(final User user, final String deviceId, final String deviceName)
    {
        if (this.conflictController != null)
        {
            this.conflictController.queueUserSync(user, deviceId, deviceName, false /*showConflictDialog*/);
        }
    }
    
    @Override
    public final void onSyncSuccess()
    {
        if (this.conflictController != null)
        {
            this.conflictController.setResolution(1);
        }
    }
    
    @Override
    public final void onSyncFailure()
    {
        if (this.conflictController != null)
        {
            this.conflictController.setResolution(2);
        }
    }
}
