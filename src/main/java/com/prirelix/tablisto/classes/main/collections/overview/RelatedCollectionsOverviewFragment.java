/*
 * Shows the related-content tab, limited to collections whose uid matches a related-overview key.
 * Its data comes from the synchronization service and an in-memory cache rather than the license
 * database. Each time the tab is shown, cached related collections are dropped. For a non-empty
 * user, onIdle then calls onError, which asks the service for a related overview seeded from the
 * user's first license document. isSearchEnabled requests the next page, and refreshView re-adds
 * cached collections on executor2 when the view is recreated from saved state.
 * collapseHeaderBanner rebuilds the filter groups, animating while a sync runs, and refreshes the
 * options menu.
 */
package com.prirelix.tablisto.classes.main.collections.overview;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prirelix.tablisto.classes.main.collections.CollectionsFragment;
import com.prirelix.tablisto.classes.model.Document;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.model.collection.CollectionInfo;
import com.prirelix.tablisto.classes.model.collection.DocumentInfo;
import com.prirelix.tablisto.classes.model.user.User;
import com.prirelix.tablisto.classes.sync.SyncActivity;
import com.prirelix.tablisto.classes.sync.SynchronizationService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.AccountManager;
import unnamed.R;
import unnamed.BehaviourTracker;
import unnamed.CollectionCache;
import unnamed.CollectionHelper;
import unnamed.CollectionSyncManager;
import unnamed.LicenseManager;
import unnamed.SecretStrings;
import unnamed.SynchronizationServiceManager;
import unnamed.ToolbarHost;

public class RelatedCollectionsOverviewFragment extends CollectionsFragment
{	
	public static RelatedCollectionsOverviewFragment newInstance()
	{
		return new RelatedCollectionsOverviewFragment();
	}
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.loadMoreEnabled = RelatedCollectionsOverviewFragment.LOAD_MORE_ENABLED;
	}

	/**
	 * Returns the document of the user's first license, or null when there are no licenses or the
	 * first one has no document.
	 */
	private static Document onLoading()
	{
		Document result = null;
		
		List<License> licenses = LicenseManager.getInstance().getUserLicenses(1, 40, 50, AccountManager.getUid());
		if (licenses != null && licenses.isEmpty() == false && licenses.get(0).getDocument() != null)
			result = licenses.get(0).getDocument();
		
		return result; 
	}
	
	public void onDestroy()
	{
		super.onDestroy();
	   // After shutdown, refreshView checks isShutdown and stops submitting its cache load.
	   executor2.shutdown();
	}
	
	public void onStart()
	{
		super.onStart();
		
		SecretStrings.getInstance().addListener(this);
	}
	
	public void onStop()
	{
		super.onStop();
		
		// Matches the addListener call in onStart.
		SecretStrings.getInstance().removeListener(this);
		
		((SyncActivity)getActivity()).getSynchronizer().removeUserListener(this);
	}
	
	public final float getTabWeight()
	{
		return 7.0f;
	}
	
	protected final int getHeaderCount()
	{
		return RelatedCollectionsOverviewFragment.HEADER_COUNT;
	}
	
	public final int getDefaultFilterState()
   {
   	return -1;
   }
   
   public final int getMaxFilterState()
   {
   	return 50;
   }

	public final boolean hasDocumentTypeFilter()
	{
		return RelatedCollectionsOverviewFragment.DOCUMENT_TYPE_FILTER;
	}
	
	protected final boolean isSyncEnabled()
   {
   	return RelatedCollectionsOverviewFragment.SYNC_ENABLED;
   }
	
	protected final boolean isCollectionShown(String collectionUid)
	{
		return CollectionHelper.isRelaOverviewColKey(collectionUid) || CollectionHelper.isRelaOverviewKey(collectionUid);
	}
	
	public final void onCollectionsUpdated(CollectionSyncManager.SyncRequest request, boolean canLoadMore, boolean clearCache, boolean openIfSingle, boolean scrollToFirstCollection, boolean scrollToFirstContent, ArrayList<CollectionInfo> collections)
	{
		// Updates for collections this tab does not show are ignored entirely, including the
		// banner collapse.
		if (isCollectionShown(request.collectionUid))
		{
			super.onCollectionsUpdated(request, canLoadMore, clearCache, openIfSingle, scrollToFirstCollection, scrollToFirstContent, collections);
			
			collapseHeaderBanner();
		}
	}
	
	@Override
	public final void onTabShown()
	{
		super.onTabShown();
		
		BehaviourTracker.setCustomDimension(getActivity(), "Related Content View");
		
		// Runs on every tab show, so cached related collections are cleared and a fresh sync is
		// requested each time.
		onPermissionsDenied();
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.setHasOptionsMenu(true);

		this.rootView = (ViewGroup)inflater.inflate(R.layout.collections_overview, container, false);
		
		// The header banner is hidden before the base view is built from rootView.
		this.rootView.findViewById(R.id.header_banner_container).setVisibility(View.GONE);
		
		View baseView = super.onCreateView(inflater, container, savedInstanceState);
		
      // The host activity must implement ToolbarHost, or this cast throws ClassCastException.
      this.backButton = (TextView)((ToolbarHost)getActivity()).getToolbar().findViewById(R.id.button_back);
      collapseHeaderBanner();
      
      // On recreation, collections are restored from the cache without requesting a new sync.
      if (savedInstanceState != null)
         refreshView();
		
		return baseView;
	}
	
	@Override
	protected final void isSearchEnabled()
	{
		// The user is read on the UI thread before binding, so the callback syncs for that user
		// even if the account changes meanwhile.
		final User user = AccountManager.getUser(getActivity());
		
		((SyncActivity)getActivity()).getSynchronizer().bindAndRun(getActivity(), new SynchronizationServiceManager.SynchronizationCallback()
		{
			@Override
			public void onService(SynchronizationService service)
			{
				service.getDataSyncer().syncNextRelatedOverview(user);
			}
		});
	}
	
	private void onError()
	{
   	final User user = AccountManager.getUser(getActivity());
   	
		Document doc = onLoading();
		
		// Without a seed document, empty strings are sent and the sync is still requested.
		final String documentUid = doc != null ? doc.getUid() : "";
		final String documentEAN = doc != null ? doc.getEAN() : "";
		final String documentEANExtra = doc != null ? doc.getEANExtra() : "";
		
		((SyncActivity)getActivity()).getSynchronizer().bindAndRun(getActivity(), new SynchronizationServiceManager.SynchronizationCallback()
		{
			@Override
			public void onService(SynchronizationService service)
			{
				service.getDataSyncer().syncRelatedOverview(documentUid, documentEAN, documentEANExtra, user);
			}
		});
	}
	
	/****** COLLECTION CALLBACKS ****/
	@Override
	public final void reloadLicenses()
	{
		//do not load any licenses
	}
	
	public final List<DocumentInfo> getDocuments(String collectionUid)
	{
		// Served from the in-memory cache filled by sync, not from the database.
		return CollectionCache.getInstance().getDocuments(collectionUid);
	} 
	
	@Override
	public final void onUserUpdated(User user, boolean inBackground)
	{
		super.onUserUpdated(user, inBackground);
		
		// getActivity is checked first because the update can arrive after the fragment is
		// detached. Only updates for the current user trigger the refresh.
		if (getActivity() != null && user.equals(AccountManager.getUser(getActivity())))
		{
  			collapseHeaderBanner();
		}
	}

	@Override
	protected final void updateTitle()
	{
		((ToolbarHost)getActivity()).setToolbarTitleText(getString(R.string.reading_tips).toUpperCase(Locale.GERMAN));
		
		if (this.backButton != null)
			this.backButton.setVisibility(View.GONE);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
	
	/***** AUXILIARY METHODS ****/
	public final void collapseHeaderBanner()
	{
		CollectionSyncManager manager = ((SyncActivity)getActivity()).getSynchronizer().getUserService();
		
		// With no user service, nothing animates. Otherwise it animates only while the atomic
		// syncing flag is set.
		boolean animate = manager != null ? manager.syncing.get() : false;
		setupFilterGroups(animate);
		
		// getActivity() is dereferenced without a check, so this requires an attached activity.
		getActivity().invalidateOptionsMenu();
	}
	
	public final void onPermissionsDenied()
	{
		// This prefix must match the one refreshView reads from the cache, or stale entries
		// survive.
		CollectionCache.getInstance().removeCollectionsStartingWith("RELAOVERVIEWCOL_");
		
		unregisterScrollListener();
		
		clearSearch();
	}
	
	private void clearSearch()
	{
		if (isAdded())
   	{
   		// An empty user only gets the banner collapse and no sync request.
   		if (AccountManager.getUser(getActivity()).isEmptyUser() == false)
   		{
   			onIdle();
   		}
   		
   		collapseHeaderBanner();
   	}
	}
	
	private void onIdle()
	{
		// Needs both an activity and a view, since onError binds through the activity and the list
		// lives in the view.
		if (getActivity() != null && getView() != null)
		{
			onError();
			
      	collapseHeaderBanner();
		}
	}
	
	private void refreshView()
	{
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
				// May return null, in which case applyCollections adds nothing.
				List<CollectionInfo> result = CollectionCache.getInstance().getCollectionsStartingWith("RELAOVERVIEWCOL_");
				
				return result;
			}
		
			private void applyCollections(List<CollectionInfo> cached)
			{
				if (isAdded())
				{
					if (cached != null)
					{
						// The scroll listener is removed before collections are added, then the
						// filter groups are rebuilt afterwards.
						unregisterScrollListener();
						
						for (CollectionInfo info : cached)
							addCollection(info, false);
						
						collapseHeaderBanner();
					}
				}
			}
		};

		if (executor2.isShutdown() == false)
			task.executeOnExecutor(executor2);
	}
	
	/***** STATIC PROPERTIES ****/
	private final static int HEADER_COUNT = 3;
	private final static boolean DOCUMENT_TYPE_FILTER = false;
	/**
	 * LOAD_MORE_ENABLED is copied into loadMoreEnabled in onCreate, and SYNC_ENABLED is returned
	 * by isSyncEnabled.
	 */
	private final static boolean LOAD_MORE_ENABLED = false;
	private final static boolean SYNC_ENABLED = false;
	
}
