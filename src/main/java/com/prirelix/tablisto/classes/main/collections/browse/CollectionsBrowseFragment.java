/*
 * Runs the browse tab: a row of document-type buttons in the activity toolbar, a list fragment of
 * categories and a result fragment. Picking a type, from the toolbar or from the list, goes
 * through browseCategory. It stores the type, resets the results and marks the type in the list.
 * For any type other than 0 it also fetches that type's categories from the server and hands them
 * to the list. A boolean resource places the list fragment either in the activity's fragment
 * manager (drawer mode) or in this fragment's child manager, and both creating and finding it must
 * check the same flag. The selected type id and a first-focus flag survive recreation.
 */
package com.prirelix.tablisto.classes.main.collections.browse;

import android.support.v4.content.ContextCompat;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prirelix.tablisto.classes.connect.ApiClientYmKiosk;
import com.prirelix.tablisto.classes.connect.response.YMResponseGetCategories;
import com.prirelix.tablisto.classes.main.TablistoActivity;
import com.prirelix.tablisto.classes.main.tab.BaseFragment;
import com.prirelix.tablisto.classes.model.user.User;
import com.prirelix.tablisto.classes.model.user.UserContract;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import unnamed.AccountManager;
import unnamed.R;
import unnamed.BehaviourTracker;
import unnamed.DimensionUtils;
import unnamed.DocumentParser;
import unnamed.ToolbarHost;

public class CollectionsBrowseFragment extends BaseFragment implements View.OnClickListener, CollectionsBrowseListFragment.BrowseCallback {
	
	/**
	 * Type 0 is the starting selection, and browseCategory never loads categories for type 0.
	 */
	private int selectedDocumentTypeId = 0;
	private String selectedDocumentTypeName = null;
	private ViewGroup browseMain;
	
	private DocumentParser documentTypes;
	
	/**
	 * Stays false until refreshData's posted runnable has run. Until then refreshData selects type
	 * 0 instead of only restoring the bar selection and title.
	 */
	private boolean receivedFocusAtLeastOnce;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the id is saved, not the type name, so after recreation selectedDocumentTypeName
        // starts as null.
        outState.putInt("selectedDocumentTypeId", selectedDocumentTypeId);
        outState.putBoolean("receivedFocusAtLeastOnce", receivedFocusAtLeastOnce);
    }

    public static CollectionsBrowseFragment newInstance() {
		CollectionsBrowseFragment fragment = new CollectionsBrowseFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null) {
            selectedDocumentTypeId = savedInstanceState.getInt("selectedDocumentTypeId");
            receivedFocusAtLeastOnce = savedInstanceState.getBoolean("receivedFocusAtLeastOnce");
        }
		documentTypes = new DocumentParser();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		
		View layout = inflater.inflate(R.layout.collections_browse, container, false);
		
		browseMain = (ViewGroup) layout.findViewById(R.id.browse_main);

		// In drawer mode the inline list container is hidden, because the list fragment goes into
		// the activity's drawer container instead.
		if(getResources().getBoolean(R.bool.tab_browse_support_right_navigator)) {
			View navigatorContainer = browseMain.findViewById(R.id.collections_browse_list_container);
			navigatorContainer.setVisibility(View.GONE);
		}
		// Fragments are created only on first creation; after recreation the fragment managers
		// restore them under the same tags.
		if(savedInstanceState == null) {
			ViewGroup categoriesContainer = (ViewGroup) layout.findViewById(R.id.collections_browse_result_container);
			if(categoriesContainer != null) {
				CollectionsBrowseResultFragment frag = CollectionsBrowseResultFragment.newInstance();
				FragmentTransaction fragT = getChildFragmentManager().beginTransaction();
				fragT.replace(categoriesContainer.getId(), frag, CollectionsBrowseResultFragment.TAG);
				fragT.commit();
			}
			FragmentTransaction fragTrans;
			int targetId;
			// This choice must match getListFragment, which picks its manager by the same resource
			// flag.
			if(getResources().getBoolean(R.bool.tab_browse_support_right_navigator)) {
				targetId = R.id.collections_browse_list_container_in_nav_drawer;
				fragTrans = getActivity().getSupportFragmentManager().beginTransaction();
			}
			else {
				targetId = R.id.collections_browse_list_container;
				fragTrans = getChildFragmentManager().beginTransaction();
			}
			fragTrans.add(targetId, CollectionsBrowseListFragment.newInstance(), CollectionsBrowseListFragment.TAG);
			fragTrans.commit();
		}
		else {
			refreshWhenActive(browseMain);
		}
		return layout;
	}
	
	/**
	 * The result fragment's category title wins. Otherwise the label of the selected type is used,
	 * and the toolbar keeps its title if neither is available.
	 */
	private void updateTitle() {
		String title = getResultFragment().categoryTitle;
		if(title == null && selectedDocumentTypeId >= 0)
			title = DocumentParser.getDocTypeLabel(getActivity(), selectedDocumentTypeId, selectedDocumentTypeName, true);
		if(title != null)
			((ToolbarHost)getActivity()).setToolbarTitleText(title);
	}

	@Override
	public final void onTabShown() {
		super.onTabShown();
		BehaviourTracker.setCustomDimension(getActivity(), "Browse View");
	}
	
	@Override
	public final void refreshData() {
		setupToolbar();
		// On the first refresh, type 0 is selected. The drawer-mode toolbar refresh and the flag
		// update are posted to browseMain, so they run after the current pass on the main thread.
		if(!receivedFocusAtLeastOnce && browseMain != null) {
			browseCategory(0, null);
			
			browseMain.post(new Runnable() { public void run() {
				if(getResources().getBoolean(R.bool.tab_browse_support_right_navigator)) {
					ToolbarHost toolbarHost = ((ToolbarHost) getActivity());
					toolbarHost.refreshToolbar();
				}
				receivedFocusAtLeastOnce = true;
			}
			});
		}
		else {
			updateGroupBarSelection();
			updateTitle();
		}
	}

	@Override
	public void onUserAuthenticationChanged(User user, boolean wasUserChanged,
			int user_id_before, boolean userSyncServiceActive, boolean userIsFirstUserForInstallation,
			UserContract userContractOfCurrentUser) {
		// Only an active sync service triggers a refresh; the other arguments are not used.
		if(userSyncServiceActive)
			refreshAfterLogin();
	}

	@Override
	public final void onSearchSettingsChanged(String queryString, int searchMode,
			String orderBy, int orderDirection) {
		CollectionsBrowseResultFragment resultFragment = getResultFragment();
		if(resultFragment != null)
			resultFragment.onSearchSettingsChanged(queryString, searchMode, orderBy, orderDirection);
	}

	private void refreshAfterLogin() {
		// The toolbar is rebuilt only when the selected tab's weight is 5, the value getTabWeight
		// returns for this fragment.
		float res = ((TablistoActivity)getActivity()).getSelectedTabWeight();
		if(res == 5)
			setupToolbar();
		updateGroupBarSelection();
		// After login, filters and search text are cleared and the browse returns to type 0.
		getResultFragment().resetFilters();
		getResultFragment().clearSearchText();
		browseCategory(0, null);
	}

	@Override
	public final float getTabWeight() {
		return 5;
	}

	@Override
	public void onUserAuthenticationFailed(int statusCode) {}

	@Override
	public void onUserAuthenticationHTTPRequestError(int errorCode,
			String errorMsg, String errorTitle, boolean isLoginAttempt) {}
	
	private void setupToolbar() {
		((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.actionbar_bg_plain));
		LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
		// Converts a 5 dp bottom margin for the group bar to pixels.
		params.bottomMargin = (int) DimensionUtils.dpToPixels(getActivity(), 5);
		Toolbar actionBarContainer = ((ToolbarHost)getActivity()).getToolbar();
		// set sub title bar for doc types
		if(getResources().getBoolean(R.bool.tab_browse_show_doc_types_on_main_toolbar)) {
			// The bar is added to the toolbar only once; later calls find it by id and just
			// repopulate it.
			if(actionBarContainer.findViewById(R.id.group_bar_main) == null) {
				View secondActionbar = li.inflate(R.layout.group_bar_table, null);
				actionBarContainer.addView(secondActionbar, params);
			}
			populateGroupBar(actionBarContainer);
		}
	}
	
	private void populateGroupBar(Toolbar actionBarContainer) {
		LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		ViewGroup secondActionbar = (ViewGroup) actionBarContainer.findViewById(R.id.group_bar_main);
		// The bar is emptied first, so repeated calls do not add duplicate buttons.
		secondActionbar.removeAllViews();
		
		List<Integer> docTypes = documentTypes.getDocumentTypes(getActivity());
		List<String> docTypeExts = documentTypes.getDocumentTypeExtensions(getActivity());
		
		// The two lists are read in parallel, so index i gives a type id and its extension. Each
		// button's tag holds i, which onClick and updateGroupBarSelection use to look up the same
		// pair again.
		for(int i = 0; i < docTypes.size(); i++) {
			int dt = docTypes.get(i);
			String dte = docTypeExts.get(i);
			TextView t = ((TextView) li.inflate(R.layout.group_bar_table_item, browseMain, false));
			t.setTag(i);
			t.setText(DocumentParser.getDocTypeLabel(getActivity(), dt, dte, true));

			// The first button gets the left-end background and the last the right-end one; a lone
			// button gets only the left one.
			if(i == 0)
				t.setBackgroundResource(R.drawable.btn_actionbar_bg_left);
			else if(i == docTypes.size() - 1)
				t.setBackgroundResource(R.drawable.btn_actionbar_bg_right);
			
			t.setOnClickListener(this);
			
			secondActionbar.addView(t);
		}
		secondActionbar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		List<Integer> docTypes = documentTypes.getDocumentTypes(getActivity());
		List<String> docTypeExts = documentTypes.getDocumentTypeExtensions(getActivity());
		// The tag is the index set in populateGroupBar; the lists are read again here, so they
		// must come back in the same order.
		int i = (int) ((Integer)v.getTag());
		
		browseCategory(docTypes.get(i), docTypeExts.get(i));
	}
	
	private void browseCategory(int docTypeId, String docTypeExt) {
		
		applyDocumentType(docTypeId, docTypeExt);
		
		CollectionsBrowseResultFragment resultFragment = getResultFragment();
		CollectionsBrowseListFragment listFragment = getListFragment();

		resetResultView();
		listFragment.selectDocType(docTypeId, docTypeExt);
		// Type 0 shows the results full screen, except in drawer mode; any other type shares the
		// screen with the list.
		if(docTypeId == 0 && !getResources().getBoolean(R.bool.tab_browse_support_right_navigator))
			resultFragment.setFullScreen(true);
		else
			resultFragment.setFullScreen(false);
		
		// No categories are requested for type 0.
		if(docTypeId != 0)
			loadCategories(docTypeId, docTypeExt);
		
		updateGroupBarSelection();		
	}
	
	private void applyDocumentType(int docTypeId, String docTypeExt) {
		CollectionsBrowseResultFragment resultFragment = getResultFragment();
		selectedDocumentTypeId = docTypeId;
		selectedDocumentTypeName = docTypeExt;
		// store label of document type
		String titleDocType = DocumentParser.getDocTypeLabel(getActivity(), selectedDocumentTypeId, selectedDocumentTypeName, true);
		resultFragment.setDocumentType(docTypeId, docTypeExt);
		resultFragment.documentTypeTitle = titleDocType;
		updateTitle();
	}
	
	private void updateGroupBarSelection() {
		ViewGroup actionBarContainer = ((ToolbarHost)getActivity()).getToolbar();
		ViewGroup secondActionbar = (ViewGroup) actionBarContainer.findViewById(R.id.group_bar_main);
		if(secondActionbar != null) {
			List<Integer> docTypes = documentTypes.getDocumentTypes(getActivity());
			List<String> docTypeExts = documentTypes.getDocumentTypeExtensions(getActivity());
			for(int i = 0; i < secondActionbar.getChildCount(); i++) {
				TextView v = (TextView) secondActionbar.getChildAt(i);

				int t = (int) ((Integer)v.getTag());
				
				int dt = docTypes.get(t);
				String dte = docTypeExts.get(t);

				// Extensions match when they are equal or both empty or null, so a selection of
				// (3, null) matches a button of (3, "").
				boolean typeSelected = TextUtils.equals(selectedDocumentTypeName, dte) || (TextUtils.isEmpty(dte) && TextUtils.isEmpty(selectedDocumentTypeName));

				if(dt == selectedDocumentTypeId && typeSelected) {
					v.setSelected(true);
					v.setTextColor(ContextCompat.getColor(getContext(),android.R.color.white));
				}
				else {
					v.setSelected(false);
					v.setTextColor(ContextCompat.getColor(getContext(),R.color.mainThemeColor1));
				}
			}
		}
	}

	private CollectionsBrowseListFragment getListFragment() {
		CollectionsBrowseListFragment listFragment;

		FragmentManager fragMan;
		if(getResources().getBoolean(R.bool.tab_browse_support_right_navigator))
			fragMan = getActivity().getSupportFragmentManager();
		else
			fragMan = getChildFragmentManager();

		// Returns null when the chosen manager holds no fragment under this tag.
		listFragment = (CollectionsBrowseListFragment) fragMan.findFragmentByTag(CollectionsBrowseListFragment.TAG);

		return listFragment;
	}
	private CollectionsBrowseResultFragment getResultFragment() {
		return (CollectionsBrowseResultFragment) getChildFragmentManager().findFragmentByTag(CollectionsBrowseResultFragment.TAG);
	}

	@Override
	public final void injectDependencies() {
		CollectionsBrowseResultFragment resultFragment = getResultFragment();
		if(resultFragment != null)
			resultFragment.injectDependencies();
	}

	@Override
	public final void onItemChosen(NavBrowseItem item) {
		// A chosen item sets the category on the results and puts the item's value in the toolbar
		// title. onItemSelected instead browses the item's id as a document type.
		getResultFragment().setCategory(item.getId(), item.getValue());
		((ToolbarHost)getActivity()).setToolbarTitleText(item.getValue());
		((ToolbarHost)getActivity()).closeDrawer(5);
	}

	@Override
	public final void onItemSelected(NavBrowseItem item) {
		// The item's id is used as the document type and its label as the extension.
		browseCategory(item.getId(), item.getLabel());
		if(item.getId() == 0)
			((ToolbarHost)getActivity()).closeDrawer(5);
	}
	
	@Override
	public final void onTabReset() {
		CollectionsBrowseResultFragment resultFragment = getResultFragment();
		if(resultFragment != null)
			resultFragment.scrollToTop();
	}

	@Override
	public final void scrollUp() {
		CollectionsBrowseResultFragment resultFragment = getResultFragment();
		if(resultFragment != null)
			resultFragment.scrollUp();
	}

	@Override
	public final void onCategoriesShown() {
		// Reapplies the stored type, so the result fragment and the title pick it up again once
		// categories are shown.
		applyDocumentType(selectedDocumentTypeId, selectedDocumentTypeName);
	}

	private void resetResultView() {
		// Returns early once the fragment is no longer added, which can happen when a server reply
		// arrives after it has left.
		if (!isAdded())
			return;
		CollectionsBrowseResultFragment resultFragment = getResultFragment();
		if(resultFragment != null)
			resultFragment.resetState(true, true);
	}
	
	private void loadCategories(int docTypeId, String docTypeExt) {
		
		CollectionsBrowseListFragment listFragment = getListFragment();
		// The old categories are cleared before the request, so the list stays empty while
		// loading.
		listFragment.clearCategories();
		
		User user = AccountManager.getUser(getActivity());
		
		// The request is asynchronous, so both callbacks may run after the fragment is gone.
		ApiClientYmKiosk.getApiClient(getContext()).getCategories(docTypeId, docTypeExt, user.getLoginHash(), user.getUid(), new Callback<YMResponseGetCategories>() {
			@Override
			public void success(YMResponseGetCategories categories, Response response) {
				// A reply with a failed status is handled the same way as a network failure.
				if (!categories.isSuccessStatus()) {
					if (isAdded())
						showLoadFailure();
				}
				else {
					if (isAdded())
						showCategories(categories.getNavBrowseItems());
				}
			}
			@Override
			public void failure(RetrofitError error) {
				// showLoadFailure does its own isAdded check, so none is needed here.
				showLoadFailure();
			}
		});
	}
	
	private void showLoadFailure() {
		if (!isAdded())
			return;
		// On failure the results are reset and the list fragment's dependencies are injected
		// again.
		resetResultView();
		CollectionsBrowseListFragment listFragment = getListFragment();
		if(listFragment != null)
			listFragment.injectDependencies();
	}
	
	private void showCategories(List<NavBrowseItem> categories) {
		if (!isAdded())
			return;
		CollectionsBrowseListFragment listFragment = getListFragment();
		if(listFragment != null)
			listFragment.setCategories(categories);
	}
}
