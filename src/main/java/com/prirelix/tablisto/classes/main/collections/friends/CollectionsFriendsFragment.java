/*
 * Shows the friends tab of the collections screen: friends' collections when a Facebook session
 * with friends permission exists, otherwise a message panel with a single button whose action
 * depends on the connection state. Lifecycle hooks, session callbacks (onLoading, onError,
 * onPermissionsDenied, onIdle), user updates and friends-collection updates all end in
 * resetFilter. resetFilter picks the panel from the friends manager's pending and connected flags,
 * the permission check, the adapter count and whether the user service is syncing. It also records
 * connectState, which the button handler later reads. The manager's listener is attached in
 * onResume and cleared in onPause, so session callbacks reach this fragment only while it is
 * resumed.
 */
package com.prirelix.tablisto.classes.main.collections.friends;

import unnamed.DimensionUtils;
import unnamed.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dd.CircularProgressButton;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.prirelix.tablisto.classes.dialogs.SimpleChoiceDialogFragment;
import com.prirelix.tablisto.classes.main.TablistoMenuActivity;
import com.prirelix.tablisto.classes.main.collections.CollectionsFragment;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.model.collection.CollectionInfo;
import com.prirelix.tablisto.classes.model.collection.DocumentInfo;
import com.prirelix.tablisto.classes.model.user.User;
import com.prirelix.tablisto.classes.model.user.UserContract;
import com.prirelix.tablisto.classes.sync.SyncActivity;
import com.prirelix.tablisto.classes.sync.SynchronizationService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.acra.ACRA;
import org.json.JSONObject;

import unnamed.R;
import unnamed.BehaviourTracker;
import unnamed.CollectionCache;
import unnamed.CollectionHelper;
import unnamed.CollectionSyncManager;
import unnamed.SecretStrings;
import unnamed.FacebookFriendsManager;
import unnamed.SynchronizationServiceManager;
import unnamed.ToolbarHost;

public class CollectionsFriendsFragment extends CollectionsFragment implements FacebookFriendsManager.FacebookSessionListener {

    /**
     * Values for connectState: NONE makes the button start a token sync, RECONNECT means a session
     * exists but without friends permission, and INVITE means the connected user has no friends to
     * show.
     */
    public static final int CONNECT_STATE_NONE = 0;
    public static final int CONNECT_STATE_RECONNECT = 1;
    public static final int CONNECT_STATE_INVITE = 2;
    private FacebookFriendsManager friendsManager;
    private ViewGroup friendsScrollView, swipeRefreshLayout;

    /**
     * Recomputed by resetFilter only while no connection is pending; during a pending connection
     * it keeps its previous value.
     */
    private int connectState = CONNECT_STATE_NONE;
    private TextView messageView;
    private CircularProgressButton connectButton;

    public static CollectionsFriendsFragment newInstance() {
        CollectionsFriendsFragment result = new CollectionsFriendsFragment();
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.loadMoreEnabled = false;
        // Created once per fragment instance; the null checks in onPause, onResume and onDestroy
        // cover calls made before this runs.
        this.friendsManager = new FacebookFriendsManager(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (friendsManager != null) {
            friendsManager.tokenTracker.b();
        }
        executor2.shutdown();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (friendsManager != null) {
            friendsManager.setListener(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (friendsManager != null) {
            // The listener is attached before the isAdded check, so session callbacks are received
            // even when the method returns early below.
            friendsManager.listener = this;

            if (!isAdded())
                return;

            // With a session already connected but the loading view still visible, onError is
            // reused to rerun refreshIfReady and resetFilter instead of starting another token
            // sync; otherwise a sync is requested with false, unlike the button path, which passes
            // true.
            if (friendsManager.connected && loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
                onError();
            } else {
                friendsManager.syncFriendsToken(false);
            }
        }
    }


    @Override
    public final void onTabShown() {
        super.onTabShown();

        BehaviourTracker.setCustomDimension(getActivity(), "Friends Reading View");

        updateBackButton();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected final boolean isCollectionShown(String collectionUid) {
        // Only collections whose uid is a friends key belong to this tab; onCollectionsUpdated
        // filters incoming updates with the same test.
        return CollectionHelper.isFriendsKey(collectionUid);
    }

    @Override
    protected final int getHeaderCount() {
        return 3;
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onStop() {
        super.onStop();
        // Detaches this fragment from the string and user listeners so a stopped fragment gets no
        // further callbacks from them.
        SecretStrings.getInstance().removeListener(this);
        ((SyncActivity) getActivity()).getSynchronizer().removeUserListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        // The friends layout is stored in rootView before the base onCreateView runs, and the
        // banner container inside the swipe layout is always hidden on this tab.
        rootView = (ViewGroup) inflater.inflate(R.layout.collections_friends, container, false);
        swipeRefreshLayout = (ViewGroup) rootView.findViewById(R.id.collection_swipe_refresh_layout);
        View bannerParent = swipeRefreshLayout.findViewById(R.id.header_banner_container);
        bannerParent.setVisibility(View.GONE);

        friendsScrollView = (ViewGroup) rootView.findViewById(R.id.collections_layout_friends_scrollview);
        messageView = (TextView) rootView.findViewById(R.id.collections_friends_message);
        connectButton = (CircularProgressButton) friendsScrollView.findViewById(R.id.collections_facebook_connect_button);

        // The button's action is not fixed here; collapseHeaderBanner chooses it at click time
        // from connectState as left by the last resetFilter.
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                collapseHeaderBanner();
            }
        });

        View result = super.onCreateView(inflater, container, savedInstanceState);

        // Runs after the base view is created so the adapters and view fields it reads already
        // exist.
        resetFilter();

        return result;

    }

    /**
     * Dispatches on connectState: INVITE opens the invite dialog, RECONNECT calls onInviteStarted,
     * and NONE requests a token sync with true; returns at once if the fragment has no activity.
     */
    public final void collapseHeaderBanner() {
        if (getActivity() == null)
            return;

        if (connectState == CONNECT_STATE_INVITE) {
            friendsManager.openInviteDialog();
        } else if (connectState == CONNECT_STATE_RECONNECT) {
            friendsManager.onInviteStarted();
        } else {
            friendsManager.syncFriendsToken(true);
        }

    }


    @Override
    public final void onPermissionsDenied() {
        updateBackButton();
    }

    /**
     * Decides between the message panel and the collection list. Example: connected, permission
     * granted, no adapters and the service idle gives INVITE with the "none found" text. The same
     * state with a null service leaves messageText null, so the list is shown with filter changes
     * blocked because the adapter count is zero.
     */
    private void resetFilter() {
        // An unregistered user on the current tab only triggers the activity's progress change
        // with 4.0f and leaves every view as it was.
        if (!AccountManager.getUser(getActivity()).isRegistedNormalUser() && isCurrentTab()) {
            ((TablistoMenuActivity) getActivity()).onProgressChanged(4.0f);
            return;
        }

        CollectionSyncManager friendsService = ((SyncActivity) getActivity()).getSynchronizer().getUserService();

        boolean isConnecting = friendsManager.pending;
        boolean connectionEstablished = friendsManager.connected;
        boolean permissionsEnabled = FacebookFriendsManager.hasFriendsPermission();
        boolean gotFriendsToShow = adapters.size() != 0;
        boolean syncingFriendsCollection = friendsService != null && friendsService.syncing.get();

        String messageText = null;
        int buttonTextRes = -1;

        // While a connection is pending, no message is chosen, so the list panel is shown with
        // filter changes blocked.
        if (!isConnecting) {
            connectState = CONNECT_STATE_NONE;
            if (!connectionEstablished) {
                messageText = getString(R.string.friends_facebook_connect_message, getString(R.string.app_name));
                buttonTextRes = R.string.friends_facebook_connect;
            } else if (!permissionsEnabled) {
                messageText = getString(R.string.friends_facebook_no_friends_access);
                buttonTextRes = R.string.friends_update_settings_title;
                connectState = CONNECT_STATE_RECONNECT;
            } else if (!gotFriendsToShow && !syncingFriendsCollection && friendsService != null) {
                messageText = getString(R.string.friends_none_found_message, getString(R.string.app_name));
                buttonTextRes = R.string.friends_invite;
                connectState = CONNECT_STATE_INVITE;
            }
        }

        // The button stays visible in both branches; only the visibility of the panel holding it
        // changes.
        connectButton.setVisibility(View.VISIBLE);
        boolean showInfoLayout = messageText != null;
        if (showInfoLayout) {
            connectButton.setText(buttonTextRes);
            messageView.setText(messageText);
            swipeRefreshLayout.setVisibility(View.GONE);
            friendsScrollView.setVisibility(View.VISIBLE);
        } else {
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            friendsScrollView.setVisibility(View.GONE);
            boolean blockFilterChange = isConnecting || syncingFriendsCollection || adapters.size() == 0;
            setupFilterGroups(blockFilterChange);
        }

        // Rebuilds the options menu so it matches the panel just chosen.
        getActivity().invalidateOptionsMenu();
    }


    @Override
    public void onAttachmentsMoved(int operationRequest, ArrayList<Parcelable> results, String tag, int resourceId) {
        // Dispatches on the resource id of the chosen button, the same ids that
        // showFacebookConnectionDialog gives its two buttons: disconnect logs out and then
        // refreshes the panels, while invite opens the invite dialog.
        if (resourceId == R.string.friends_facebook_disconnect) {
            friendsManager.logOut();
            resetFilter();

        } else if (resourceId == R.string.friends_invite) {
            friendsManager.openInviteDialog();
        }
    }

    public final void clearSearch() {
        // Drops every cached collection whose key starts with "FRIENDS_" before refreshing.
        CollectionCache.getInstance().removeCollectionsStartingWith("FRIENDS_");
        unregisterScrollListener();
        updateBackButton();
    }

    /**
     * The title is uppercased with German locale rules, whatever the device locale is.
     */
    @Override
    protected final void updateTitle() {
        ((ToolbarHost) getActivity()).setToolbarTitleText(getString(R.string.friends_screen_title).toUpperCase(Locale.GERMAN));
    }

    @Override
    protected final boolean isSyncEnabled() {
        return false;
    }

    @Override
    public final boolean hasDocumentTypeFilter() {
        return false;
    }

    @Override
    public final List<DocumentInfo> getDocuments(String collectionId) {
        return CollectionCache.getInstance().getDocuments(collectionId);
    }

    @Override
    public final void onUserUpdated(User user, boolean result) {
        super.onUserUpdated(user, result);
        // Reacts only to updates of the account manager's current user; updates for other users
        // leave the panels untouched.
        if (getActivity() != null && user.equals(AccountManager.getUser(getActivity()))) {
            resetFilter();
        }
    }

    @Override
    public final void onLicenseUpdated(License oldLicense, String oldGuid, boolean licenseUpgraded) {
    }


    @Override
    public final void onIdle() {
        // Session callbacks can arrive while the fragment is detached, and resetFilter needs an
        // attached activity for getString and getActivity.
        if (!isAdded())
            return;

        unregisterScrollListener();
        resetFilter();
    }

    @Override
    public final int getMaxFilterState() {
        return 50;
    }

    @Override
    public final int getDefaultFilterState() {
        return -1;
    }

    /**
     * For a non-empty user this runs refreshIfReady, then calls AccessToken.b when connected, or
     * starts a sync with false otherwise. resetFilter runs at the end in every case, so a
     * non-empty user gets it twice.
     */
    private void updateBackButton() {
        if (!isAdded())
            return;

        if (!AccountManager.getUser(getActivity()).isEmptyUser()) {
            refreshIfReady();

            if (friendsManager.connected) {
                AccessToken.b();
            } else if (getActivity() != null) {
                friendsManager.syncFriendsToken(false);
            }
        }

        resetFilter();
    }

    @Override
    public final void onLoading() {
        if (!isAdded())
            return;

        resetFilter();
    }

    @Override
    public final void onError() {
        if (!isAdded())
            return;

        refreshIfReady();
        resetFilter();
    }

    @Override
    public void onUserAuthenticationFailed(int status) {
        super.onUserAuthenticationFailed(status);
    }

    @Override
    public void onUserAuthenticationChanged(User user, boolean sameUser, int status, boolean logout, boolean updateBehaviourTracker, UserContract contract) {

        // Acts only for an unregistered user on logout; a logout with status 2 for a registered
        // user passes the outer test but changes nothing.
        if (logout && (!user.isRegistedNormalUser() || status == 2)) {

            if (!user.isRegistedNormalUser()) {
                ((TablistoMenuActivity) getActivity()).onProgressChanged(4.0f);
            }
        }
    }

    private void refreshIfReady() {
        // Both the activity and the view must exist, since resetFilter reads the activity and
        // updates views.
        if (getActivity() == null || getView() == null)
            return;

        // A server sync of friends starts only when friends permission is granted; resetFilter
        // runs either way.
        if (FacebookFriendsManager.hasFriendsPermission())
            syncFriendsWithServer();

        resetFilter();
    }

    private void syncFriendsWithServer() {
        // The user is read before binding, so the service callback syncs the user who was current
        // when the request was made.
        final User user = AccountManager.getUser(getActivity());
        ((SyncActivity) getActivity()).getSynchronizer().bindAndRun(getActivity(), new SynchronizationServiceManager.SynchronizationCallback() {
            @Override
            public void onService(SynchronizationService synchronizationService) {
                synchronizationService.getDataSyncer().syncFriends(user, true);
            }
        });
    }

    public final void showFacebookConnectionDialog() {
        // Returns silently when the token lookup yields null, so no dialog is shown.
        final AccessToken fbSession = AccessToken.a();
        if (fbSession == null)
            return;

        GraphRequest request = GraphRequest.a(fbSession, new GraphRequest.c() {
            @Override
            public void a(JSONObject user) {
                if (!isAdded())
                    return;
                if (user != null) {
                    ArrayList<SimpleChoiceDialogFragment.SCButton> items = new ArrayList<SimpleChoiceDialogFragment.SCButton>();
                    // Each button's index is the list size at insertion, giving 0 for invite and 1
                    // for disconnect.
                    items.add(new SimpleChoiceDialogFragment.SCButton(R.string.friends_invite, getString(R.string.friends_invite), items.size()));
                    items.add(new SimpleChoiceDialogFragment.SCButton(R.string.friends_facebook_disconnect, getString(R.string.friends_facebook_disconnect), items.size()));
                    SimpleChoiceDialogFragment.newWithButtons(8, getString(R.string.friends_facebook_connection), getString(R.string.friends_facebook_connected_as, DimensionUtils.getOptionalString(user, "name")), items, true).show(getFragmentManager(), SimpleChoiceDialogFragment.CHOICE_DIALOG_TAG);
                } else {
                    // A missing user object is reported to ACRA silently instead of showing the
                    // dialog.
                    ACRA.getErrorReporter().handleSilentException(new Exception("Error: cannot find connected facebook user while disconnect dialog is brought up"));
                }
            }
        });

        Bundle parameters = new Bundle();
        // The request asks only for the name field, the one value the callback reads.
        parameters.putString("fields", "name");
        request.d = parameters;
        GraphRequest.a(request);
    }

    @Override
    public final void onCollectionsUpdated(CollectionSyncManager.SyncRequest rq, boolean cleared, boolean loadMore, boolean scroll, boolean fromCache, boolean extraCalls, ArrayList<CollectionInfo> userCollections) {
        // Updates for non-friends collections are ignored entirely and trigger no panel refresh.
        if (CollectionHelper.isFriendsKey(rq.collectionUid)) {
            super.onCollectionsUpdated(rq, cleared, loadMore, scroll, fromCache, extraCalls, userCollections);
            resetFilter();
        }
    }

    @Override
    public final void isSearchEnabled() {
        //do nothing
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public final float getTabWeight() {
        return 6;
    }

}
