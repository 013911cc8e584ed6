/*
 * Base class for tab fragments. A tab is identified by its getTabWeight value, which is compared
 * for exact equality with the activity's selected tab weight. Lifecycle callbacks maintain a
 * started flag and a state-saved flag, so canUpdateUi reports whether the UI may be changed. The
 * attachment listener methods are no-ops that subclasses may override.
 */
package com.prirelix.tablisto.classes.main.tab;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import com.prirelix.tablisto.classes.dialogs.ScrollControllingDialogFragment;
import com.prirelix.tablisto.classes.main.TablistoActivity;
import com.prirelix.tablisto.classes.main.TablistoMenuActivity;
import com.prirelix.tablisto.classes.model.user.listener.OnUserAuthenticationChangedListener;

import java.util.ArrayList;

import unnamed.AttachmentListener;

@SuppressLint("NewApi")
public abstract class BaseFragment extends ScrollControllingDialogFragment implements AttachmentListener, OnUserAuthenticationChangedListener {
    /**
     * True from onStart until onStop.
     */
    public boolean started;
    /**
     * Set in onSaveInstanceState and cleared again in onStart and onResume. Fragment transactions
     * committed while it is set throw IllegalStateException.
     */
    private boolean stateSaved;

    public abstract float getTabWeight();

    public boolean isSortable() {
        return false;
    }

    /**
     * Refreshes the view after a restore and sets up scrolling when a container is given.
     */
    public final void setupView(final Bundle savedInstanceState, final View v,
                                final ViewGroup container) {
        // A refresh is scheduled only when the fragment is being restored from saved state.
        if (savedInstanceState != null) {
            this.refreshWhenActive(v);
        }

        if (container != null) {
            this.setupScrolling(v, container);
        }
    }

    @Override
    public void onAttachmentsChanged(int taskId, ArrayList<Parcelable> uris, String sourceUid) {
    }

    @Override
    public void onAttachmentsRemoved(int taskId, ArrayList<Parcelable> uris, String sourceUid) {
    }

    @Override
    public void onAttachmentsMoved(int taskId, ArrayList<Parcelable> uris, String sourceUid, int newIndex) {
    }

    /**
     * Refreshes the data once the view is laid out, if this fragment is the selected tab.
     */
    public final void refreshWhenActive(final View container) {
        // post defers the check until the view's queue runs on the UI thread, after the current
        // layout pass.
        container.post(new Runnable() {
            @Override
            public final void run() {
                // isAdded is tested first, so getActivity is not cast while the fragment is
                // detached. Weights are compared as exact floats, for example 1.0f against 1.0f.
                if (BaseFragment.this.isAdded()
                        && (((TablistoActivity) BaseFragment.this.getActivity())
                        .getSelectedTabWeight() == BaseFragment.this.getTabWeight())) {
                    BaseFragment.this.refreshData();
                }
            }
        });
    }

    public final boolean isCurrentTab() {
        return this.isAdded() && (((TablistoMenuActivity) this.getActivity()).getSelectedTabWeight()
                == this.getTabWeight());
    }

    public abstract void refreshData();

    /**
     * By default a shown tab reloads its data. Subclasses can override this.
     */
    public void onTabShown() {
        this.refreshData();
    }

    public void onTabReset() {
    }

    @Override
    public void onResume() {
        this.stateSaved = false;
        super.onResume();
    }

    @Override
    public void onStart() {
        this.stateSaved = false;
        this.started = true;
        super.onStart();
    }

    @Override
    public void onStop() {
        this.started = false;
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        this.stateSaved = true;
        super.onSaveInstanceState(outState);
    }

    public final boolean canUpdateUi() {
        // For example, after onSaveInstanceState but before onStop, started is true and stateSaved
        // is true, so this returns false.
        return this.started && !this.stateSaved && this.isAdded();
    }
}
