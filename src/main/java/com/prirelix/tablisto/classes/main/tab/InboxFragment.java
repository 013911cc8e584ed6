/*
 * Shows the inbox tab as a grid or a list of licenses, chosen by gridMode when the view is
 * created. Loaded licenses are sorted with sortComparator before they reach the adapter. When the
 * tab is shown, when the fade-in ends, and when the current user finishes a sync,
 * unregisterScrollListener sets licenses below state 20 to state 20, but only while no sync is
 * running. A reload follows when a license moves from state 20 or lower to state 50 or 500.
 */
package com.prirelix.tablisto.classes.main.tab;

import unnamed.R;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.prirelix.tablisto.classes.main.collections.license.BaseLicenseFragment;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.model.user.User;
import com.prirelix.tablisto.classes.sync.SyncActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.AccountManager;
import unnamed.AppConfig;
import android.support.v4.content.ContextCompat;
import unnamed.LicenseGridAdapter;
import unnamed.LicenseListAdapter;
import unnamed.LicenseManager;
import unnamed.LicenseManager2;
import android.support.v4.util.ArrayMap;
import unnamed.SyncManager;
import unnamed.TabFragmentCallback;
import unnamed.ManualLauncher;

/**
 * Fragment for the inbox tab
 * 
 */
public class InboxFragment extends BaseLicenseFragment {

	private final List<TabFragmentCallback> pendingItems = new ArrayList<TabFragmentCallback>();
	
	public static InboxFragment newInstance() {
		return new InboxFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Sets the inherited postItThreshold from an integer resource before any view is created.
		postItThreshold = getResources().getInteger(R.integer.tab_inbox_post_it_till_nr_of_items);
	}
	
	@Override
	public final int getMaxFilterState() {
		// The inbox filters up to state 20, the same state that unregisterScrollListener raises
		// lower states to.
		return 20;
	}

	@Override
	public final int getDefaultFilterState() {
		return 0;
	}
	
	@Override
	public final float getTabWeight() {
		return 0;
	}
	
	@Override
	public final int getDefaultGroupSelection() {
		// Returns the resource id itself, not the integer value stored in that resource.
		return R.integer.tab_inbox_default_collection_view_type;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.main_inbox, container, false);
		
		// setup views
		setupView(savedInstanceState, view);
		
		// make the recyclerview listen to long taps
		multiChoiceHandler = new MultiChoiceModeHandler(this, collectionView, false, false);
		
		int backgroundColor;
		// In gridMode 0 the view gets the inbox drawable, and a color is still resolved for the
		// adapter. Any other mode paints the list color straight onto the view.
		if (gridMode == 0) {
			backgroundColor = ContextCompat.getColor(super.getContext(), R.color.BackgroundBaseLibrary);
			loadDrawableInto(view, R.drawable.background_inbox);
		} else {
			backgroundColor = ContextCompat.getColor(super.getContext(), R.color.LicenseListBackgroundColor);
			view.setBackgroundColor(backgroundColor);
		}

		// setup adapter
		if (gridMode == 0) {
			AccountManager.getUser(getActivity()).getUid();
			// Both adapters take the color chosen above and the handler built before them, so
			// multiChoiceHandler has to exist at this point.
			licenseAdapter = new LicenseGridAdapter(container.getContext(), collectionView, this, 0, backgroundColor, multiChoiceHandler, false, false, false);
		} else {			
			AccountManager.getUser(getActivity()).getUid();
			licenseAdapter = new LicenseListAdapter(container.getContext(), collectionView, this, backgroundColor, multiChoiceHandler, false, false, false, false, null, null);
		}
		
		setLicenseAdapter(licenseAdapter);
		
		// draw post it
		ManualLauncher.positionPostIt(getActivity(), view, R.string.post_it_inbox, 2.4f, 1.6f);
		
		return view;
	}

	@Override
	public final void onUserUpdated(User user, boolean synced) {
		super.onUserUpdated(user, synced);
		
		// Updates can arrive after the fragment is detached, and then the AccountManager lookup
		// below has no activity to use.
		if (getActivity() == null) return;
		
		// Only a completed sync of the signed-in user reloads and promotes licenses. Updates for
		// other users, or unsynced updates, are ignored.
		if (user.equals( AccountManager.getUser(getActivity()) ) && synced) {
			reloadLicenses();
			unregisterScrollListener();
			
			getView().invalidate();
		}
	}

	/**
	 * A callback equal to one already held is not added a second time.
	 */
	public final void addItem(TabFragmentCallback fragment) {
		if (!pendingItems.contains(fragment)) {
			pendingItems.add(fragment);
		}
	}
	
	@Override
	public final void onTabShown() {
		super.onTabShown();
		// Showing the tab promotes the listed licenses to state 20, subject to the sync check in
		// unregisterScrollListener.
		unregisterScrollListener();
	}
	
	@Override
	public final void fadeIn() {
		Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_fast);
		fadeInAnimation.setStartOffset(0);
		fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            	// animating stays true from the start of the fade to its end.
            	animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            	animating = false;
            	// Licenses are promoted only after the fade has finished.
            	unregisterScrollListener();
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {}
            
        });
		
		collectionView.startAnimation(fadeInAnimation);
		
	}
	
	public final void unregisterScrollListener() {
		
		// Casts the host activity to SyncActivity, so hosting this fragment in any other activity
		// throws ClassCastException here.
		SyncManager syncManager = ((SyncActivity)getActivity()).getSynchronizer().getCollectionService();
		
		// Runs in grid mode when there is no sync manager, or in any mode when a sync manager
		// exists and is idle. In list mode with no sync manager, nothing happens.
		if ((gridMode == 0 && syncManager == null) 
				|| (syncManager != null && !syncManager.isSyncing())) {
			
			List<License> licenses = getInboxLicenses();
			// Uses the same comparator as loadLicenses, so states are updated in display
			// order.
			Collections.sort(licenses, sortComparator);
			
			for (License license : licenses) {
				// Item views are looked up by the license uid used as their tag. A license with no
				// view on screen skips the visibility step but is still promoted.
				LicenseItemView licenseItemView = (LicenseItemView)this.collectionView.findViewWithTag(license.getUid());
				if (licenseItemView != null) {
					licenseItemView.setVisibility(View.VISIBLE);
				}
				
				// Example: a license in state 10 is set to 20 in the default folder, while one
				// already at 20 or above is left as it is.
				if (license.getState() < 20) {
					LicenseManager2.getInstance().setLicenseState(license, 20, AppConfig.getDefaultFolderName(), true, true);	
				}
			}
		}
	}
			
	private List<License> getInboxLicenses() {
		// With no account manager or no user, an empty list comes back, so the caller's loop does
		// nothing.
		if (AccountManager.getInstance(getActivity()) != null
				&& AccountManager.getUser(getActivity()) != null) {
			
			return LicenseManager.getInstance().getLicenses(0, 10);
		} else { 
			return new ArrayList<License>();
		}
	}
	
	@Override
	public final void onItemRemoved(String licenseUid, int oldState, int newState) {
		// Example: 20 to 50 or 10 to 500 triggers a reload, but 20 to 30 or 60 to 50 does not.
		if (oldState <= 20 && (newState == 50
				|| newState == 500)) {
			reloadLicenses();
		}
	}

	@Override
	public final void onItemChanged(String licenseUid, int oldState, int newState) {}

	@Override
	public final void loadLicenses(List<License> licenses, ArrayMap<Integer, Integer> containerLicenseCounts, SparseIntArray labelCounts) {
		// The container and label counts are ignored here. The inbox adapter receives only the
		// sorted list, and post-it visibility is updated after it.
		Collections.sort(licenses, sortComparator);
		licenseAdapter.setLicenses(licenses);
		
		updatePostItVisibility();
	}

	@Override
	public final void onLicenseUpdated(License license, String folderName, boolean updateUi) {
	}

	@Override
	public final int getSortMode() {
		return 3;
	}

	@Override
	protected final boolean isSyncEnabled() {
		return true;
	}
}
