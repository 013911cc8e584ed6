/*
 * Builds the overview tab by stacking license sections above the base collections list, then
 * filling that list with every collection stored in the local database. onCreateView adds one
 * child LicenseCollectionFragment per title in parallel resource arrays, each with its own from/to
 * state range, before the base view is created. onStart calls refreshView, which resets the filter
 * groups and loads collections on executor2 through an AsyncTask. onDestroy shuts that executor
 * down. The fling handlers use getCurrentSectionIndex to snap the scroll position to section tops.
 * When authentication changes and sync is allowed, onLoading asks every attached section to
 * reload.
 */
package com.prirelix.tablisto.classes.main.collections.overview;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.prirelix.tablisto.classes.main.collections.CollectionsFragment;
import com.prirelix.tablisto.classes.main.collections.license.LicenseCollectionFragment;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.model.collection.CollectionInfo;
import com.prirelix.tablisto.classes.model.collection.DocumentInfo;
import com.prirelix.tablisto.classes.model.user.User;
import com.prirelix.tablisto.classes.model.user.UserContract;

import java.sql.SQLException;
import java.util.List;

import unnamed.R;
import unnamed.BehaviourTracker;
import unnamed.CollectionHelper;
import unnamed.DimensionUtils;
import unnamed.SecretStrings;
import unnamed.ViewAnimations;

public class CollectionsOverviewFragment extends CollectionsFragment
{
	private ViewGroup licensesContainer;
   
	public static CollectionsOverviewFragment newInstance()
	{
		return new CollectionsOverviewFragment();
	}
	
   public final int getDefaultFilterState()
   {
   	return -1;
   }
   
   public final int getMaxFilterState()
   {
   	return 50;
   } 
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Resources res = getResources();
		
		// Whether header banners appear is decided by a resource flag, so it can differ per
		// configuration.
		this.headerBannersEnabled = res.getBoolean(R.bool.collection_overview_support_header_banner);
		this.refreshAllowed = CollectionsOverviewFragment.REFRESH_ALLOWED;
	}
	
	public void onDestroy()
	{
		super.onDestroy();
	   // Once executor2 is shut down, onPermissionsDenied checks isShutdown and skips submitting
	   // its load task.
	   executor2.shutdown();
	}

	protected final int getHeaderCount() 
	{
		return CollectionsOverviewFragment.HEADER_COUNT;
	}

	public void onStart() 
	{
		super.onStart();
		
		// Runs on every start, so filter groups are reset and collections are loaded again each
		// time the fragment becomes visible.
		refreshView();
		
		isSearchEnabled();
		
		// Registered here and removed in onStop, so the registrations stay balanced across
		// start/stop cycles.
		SecretStrings.getInstance().addListener(this);
	}
	
	public void onStop() 
	{
		super.onStop();
		
		SecretStrings.getInstance().removeListener(this);
	}
	
	protected final boolean isSyncEnabled()
   {
   	return CollectionsOverviewFragment.SYNC_ENABLED;
   }
	
	public void onPause()
	{
		super.onPause();
	}
	
	public void onResume()
	{
		super.onResume();
	}
	
	public final void onTabShown()
	{
		super.onTabShown();
		
		BehaviourTracker.setCustomDimension(getActivity(), "Start View");
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.setHasOptionsMenu(true);
		
		this.rootView = (ViewGroup)inflater.inflate(R.layout.collections_overview, container, false);
		
		this.licensesContainer = (ViewGroup)this.rootView.findViewById(R.id.collections_licenses);
		
		List<Integer> titles = DimensionUtils.getResourceIds(this.rootView.getContext(), R.array.overviewLicenseCollectionsTitles);
		String[] fromStates = getResources().getStringArray(R.array.overviewLicenseCollectionsLicenseStateFrom);
		String[] toStates = getResources().getStringArray(R.array.overviewLicenseCollectionsLicenseStateTo);
		List<Integer> emptyMessages = DimensionUtils.getResourceIds(this.rootView.getContext(), R.array.overviewLicenseCollectionsEmptyMessages);
		
		// The four arrays are read by the same index i, so emptyMessages, fromStates and toStates
		// each need at least as many entries as titles. The state strings must parse as integers,
		// or Integer.valueOf throws NumberFormatException.
		int i = 0;
		for (int title : titles)
		{
			// The last flag is true only for the final title.
			addLicenseSection(i, getString(title), getString(emptyMessages.get(i)), Integer.valueOf(fromStates[i]), Integer.valueOf(toStates[i]), i == titles.size() - 1);
			
			i++;
		}
		
		View baseView = super.onCreateView(inflater, container, savedInstanceState);
		
		// The refresh layout may be absent, so it is enabled only when the base view created one.
		if (this.refreshLayout != null)
			this.refreshLayout.setEnabled(this.refreshAllowed);
		
		return baseView;
	}
	
	private void addLicenseSection(int index, String headerTitle, String emptyMessage, int fromState, int toState, boolean last)
	{
		// The tag is both the fragment tag and, through hashCode, the container's view id.
		// onLoading recomputes it from the same index to find the fragment again.
		String tag = LicenseCollectionFragment.isStateInRange(index);
		
		ViewGroup licenseContainer = new FrameLayout(getActivity());
		licenseContainer.setId(tag.hashCode());
		this.licensesContainer.addView(licenseContainer, index, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		LicenseCollectionFragment fragment = LicenseCollectionFragment.newInstance(fromState, toState, headerTitle, emptyMessage, last);
		
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(licenseContainer.getId(), fragment, tag);
		// Allowing state loss lets the commit run even after state was saved, without throwing.
		// The section may then be missing after a restore.
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Returns null when the query throws SQLException, because the exception is swallowed, so
	 * callers must handle null.
	 */
	public final List<DocumentInfo> getDocuments(String collectionUid)
	{
		List<DocumentInfo> result = null;
		
		try 
		{
			result = this.documentDao.queryByCollection(collectionUid);
		}
		catch (SQLException e) { }
		
		return result;
	}
	
	/**
	 * Snaps forward. Above the sections it goes to the top of the licenses; inside them it goes to
	 * the first collection (the child at HEADER_COUNT); on collection n it goes to the child at n
	 * + HEADER_COUNT + 1, the next collection. If that child does not exist, nothing scrolls.
	 */
	public final void onFlingDown()
	{
		if (this.scrollContainer != null && this.scrollContainer.getChildCount() > 0)
		{
			int contentHeight = this.scrollContainer.getChildAt(0).getHeight();
			int section = getCurrentSectionIndex();
			int target;
			
			if (section == -1)
			{
				target = ViewAnimations.getTopRelativeTo(this.licensesContainer, this.scrollContainer);
			}
			else if (section == -2)
			{
				// first collection after the header views
				View child = this.collectionsLayout.getChildAt(HEADER_COUNT);
				if (child == null)
					return;
				
				target = ViewAnimations.getTopRelativeTo(child, this.scrollContainer);
			}
			else
			{
				View child = this.collectionsLayout.getChildAt(section + HEADER_COUNT + 1);
				if (child == null)
					return;
				
				target = ViewAnimations.getTopRelativeTo(child, this.scrollContainer);
			}
			
			// Clamps so the view never scrolls past the end. For example, content 2000 and
			// container 800 give maxScroll 1200, so a target of 1500 scrolls to 1200.
			int maxScroll = contentHeight - this.scrollContainer.getHeight();
			this.scrollContainer.scrollTo(this.scrollContainer.getScrollX(), target > maxScroll ? maxScroll : target);
		}
		else
			super.onFlingDown();
	}
	
	/**
	 * Snaps back. Because target starts at 0, positions above or inside the license sections
	 * scroll to the very top. Collection 0 goes to the top of the licenses, and collection n goes
	 * to the child at n + HEADER_COUNT - 1, the previous collection.
	 */
	public final void onFlingUp()
	{
		int target = 0;
		
		if (this.scrollContainer != null && this.scrollContainer.getChildCount() > 0)
		{
			int contentHeight = this.scrollContainer.getChildAt(0).getHeight();
			int section = getCurrentSectionIndex();
			
			if (section != -1 && section != -2)
			{
				if (section == 0)
				{
					target = ViewAnimations.getTopRelativeTo(this.licensesContainer, this.scrollContainer);
				}
				else
				{
					View child = this.collectionsLayout.getChildAt(section + HEADER_COUNT - 1);
					if (child == null)
						return;
					
					target = ViewAnimations.getTopRelativeTo(child, this.scrollContainer);
				}
			}
			
			int maxScroll = contentHeight - this.scrollContainer.getHeight();
			this.scrollContainer.scrollTo(this.scrollContainer.getScrollX(), target > maxScroll ? maxScroll : target);
		}
		else
			super.onFlingUp();
	}
	
	/**
	 * Returns -1 above the license sections, -2 inside them, otherwise the index of the visible collection.
	 */
	private int getCurrentSectionIndex()
	{
		int scrollY = this.scrollContainer.getScrollY();
		int licensesTop = ViewAnimations.getTopRelativeTo(this.licensesContainer, this.scrollContainer);
		
		if (scrollY < licensesTop)
			return -1;
		
		if (scrollY < licensesTop + this.licensesContainer.getHeight())
			return -2;
		
		// Skips the HEADER_COUNT leading children, which are not collections. Child i maps to
		// collection i - HEADER_COUNT; for example, child 5 is collection 2.
		for (int i = HEADER_COUNT; i < this.collectionsLayout.getChildCount(); i++)
		{
			View child = this.collectionsLayout.getChildAt(i);
			int childTop = ViewAnimations.getTopRelativeTo(child, this.scrollContainer);
			
			if (scrollY >= childTop && scrollY < child.getHeight() + childTop)
				return i - HEADER_COUNT;
		}
		
		// Also reached when scrollY lies past every collection, so callers see the same -1 as for
		// positions above the license sections.
		return -1;
	}
	
	protected final boolean isCollectionShown(String collectionUid)
	{
		// Hides collections whose uid is a search key.
		return CollectionHelper.isSearchKey(collectionUid) == false;
	}

	public final boolean hasDocumentTypeFilter()
	{
		return CollectionsOverviewFragment.DOCUMENT_TYPE_FILTER;
	} 
	
	public final float getTabWeight()
	{
		return 4.0f;
	}
	
	public final int getSortMode()
   {
		return CollectionsOverviewFragment.SORT_MODE;
   }
	
	private void onPermissionsDenied()
	{
		// Loads every stored collection on executor2 and adds each one back on the UI thread,
		// without animation.
		AsyncTask<Void, Void, List<CollectionInfo>> task = new AsyncTask<Void, Void, List<CollectionInfo>>()
		{
			@Override
			protected final List<CollectionInfo> doInBackground(Void... params)
			{
				return loadCollections();
			}

			@Override
			protected final void onPostExecute(List<CollectionInfo> collectionInfos)
			{
				applyCollections(collectionInfos);
			}
			
			private List<CollectionInfo> loadCollections()
			{
				List<CollectionInfo> result = null;
				
				try 
				{
					// A SQLException leaves the result null, and applyCollections then adds
					// nothing.
					result = CollectionsOverviewFragment.this.collectionDao.queryForAll();
				}
				catch (SQLException e) { }
				
				return result;
			}
			
			private void applyCollections(List<CollectionInfo> cached)
			{
				// The fragment may be detached by the time the load finishes, so results are
				// applied only while it is added.
				if (isAdded())
				{
					if (cached != null)
					{
						for (CollectionInfo info : cached)
							addCollection(info, false);
					}
				}
			}
		};

		if (executor2.isShutdown() == false)
			task.executeOnExecutor(executor2);
	}
	
	public final void onItemClick(View view, int position)
	{
		super.onItemClick(view, position);
	}
	
	public final void onLicenseUpdated(License license, String collectionUid, boolean isShownInGrid)
	{
	}
	
	@Override
	public void onUserAuthenticationChanged(User previousUser, boolean hasGrantedPermissions, int status, boolean canSync, boolean fresh, UserContract contract)
	{
		super.onUserAuthenticationChanged(previousUser, hasGrantedPermissions, status, canSync, fresh, contract);
		// Only reacts when syncing is possible. Status 2 resets the scroll listener and filter
		// groups, and status 2 or a previously empty user makes every license section reload.
		// previousUser is dereferenced, so it must not be null here.
		if (canSync)
		{
			if (status == 2)
			{
				unregisterScrollListener();
				setupFilterGroups(false);
			}
			
			if (previousUser.isEmptyUser() || status == 2)
				onLoading();
		}
	}

	@Override
	public void onUserAuthenticationFailed(int status)
	{
		super.onUserAuthenticationFailed(status);
	}
	
	@Override
	public void onUserAuthenticationHTTPRequestError(int request, String errorCode, String msg, boolean logout)
	{
		super.onUserAuthenticationHTTPRequestError(request, errorCode, msg, logout);
	}
	
	private void refreshView()
	{
		// Order matters: the scroll listener is removed and the filter groups are rebuilt without
		// animation before the collections are loaded asynchronously.
		unregisterScrollListener();
		setupFilterGroups(false);
		
		onPermissionsDenied();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
	
	private void onLoading()
	{
		FragmentManager manager = getFragmentManager();
		// Iterates over the sections actually added to the container and rebuilds each tag from
		// its index, just as addLicenseSection did. Sections whose fragment is not found yet are
		// skipped.
		for (int i = 0; i < this.licensesContainer.getChildCount(); i++)
		{
			String tag = LicenseCollectionFragment.isStateInRange(i);
			Fragment frag = manager.findFragmentByTag(tag);
			
			if (frag != null)
				((LicenseCollectionFragment)frag).isSearchEnabled();
		}
	}
   
   /***** STATIC PROPERTIES ****/
   private final static int HEADER_COUNT = 3;
   /**
    * Flags read by onCreate, isSyncEnabled, hasDocumentTypeFilter and getSortMode. HEADER_COUNT is
    * the number of leading non-collection children in collectionsLayout, used in all section index
    * maths.
    */
   private final static boolean REFRESH_ALLOWED = true;
   private final static boolean DOCUMENT_TYPE_FILTER = false;
   private final static int SORT_MODE = 2;
   private final static boolean SYNC_ENABLED = true;
	
}
