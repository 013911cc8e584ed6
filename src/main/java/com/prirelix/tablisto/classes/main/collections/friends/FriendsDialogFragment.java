/*
 * Shows a dialog listing the friends who read a given document in a horizontal list. newInstance
 * stores the document uid in the arguments, and onCreateDialog reads it back. onCreateDialog then
 * either restores the friends from saved state or fetches them through the exchange API client
 * using the user's login hash, the user uid and the document uid. A null result reveals a connect
 * button that notifies the host, broadcasts a dismiss request and closes the dialog. Touch
 * callbacks from the adapter put the touched friend's name in the title and restore the "who read"
 * text on release.
 */
package com.prirelix.tablisto.classes.main.collections.friends;

import android.support.v4.content.LocalBroadcastManager;
import unnamed.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.prirelix.tablisto.classes.connect.ApiClientYmExchange;
import com.prirelix.tablisto.classes.connect.response.YMResponseSocialFriends;
import com.prirelix.tablisto.classes.dialogs.YMDialogFragment;
import com.prirelix.tablisto.classes.main.collections.details.CollectionDetailsFragment;
import com.prirelix.tablisto.classes.model.collection.SocialFriend;
import com.prirelix.tablisto.classes.model.user.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import unnamed.R;
import unnamed.FriendsAdapter;
import unnamed.FriendsParser;

public class FriendsDialogFragment extends YMDialogFragment implements FriendsAdapter.FriendTouchListener {
    RecyclerView friendsList;
    ViewGroup friendsContainer;
    TextView titleView;
    View loadingView;
    Button facebookConnectButton;

    private FriendsAdapter friendsAdapter;
    private String docUid;

    String whoReadText;

    private CollectionDetailsFragment.CallbackListener callbackListener;

    private boolean started;

    long lastSelectionTime;
    int selectedPosition;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement CallbackListener; otherwise attaching fails with a
            // ClassCastException naming the activity.
            callbackListener = (CollectionDetailsFragment.CallbackListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement CallBackListener");
        }
    }

    public static FriendsDialogFragment newInstance(String docId) {
        FriendsDialogFragment friendsDialogFragment = new FriendsDialogFragment();
        Bundle args = new Bundle();
        args.putString("PARAM_DOC_UID", docId);
        friendsDialogFragment.setArguments(args);
        return friendsDialogFragment;
    }

    @Override
    public void onStart() {
        started = true;
        super.onStart();
    }

    @Override
    public void onStop() {
        started = false;
        super.onStop();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The document uid comes only from the arguments set by newInstance.
        docUid = getArguments().getString("PARAM_DOC_UID");
        whoReadText = getString(R.string.friends_who_read);

        Dialog dialog = new Dialog(getActivity(), R.style.Theme_Default_Dialog);
        dialog.setContentView(R.layout.dialog_friends);
        dialog.setCanceledOnTouchOutside(true);

        friendsContainer = (ViewGroup) dialog.findViewById(R.id.main);
        titleView = (TextView) friendsContainer.findViewById(R.id.dialog_title);
        friendsList = (RecyclerView) friendsContainer.findViewById(R.id.friends_list);
        loadingView = friendsContainer.findViewById(R.id.friends_loading);
        facebookConnectButton = (Button) friendsContainer.findViewById(R.id.facebook_connect_button);

        friendsAdapter = new FriendsAdapter(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        friendsList.setLayoutManager(layoutManager);
        friendsList.setAdapter(friendsAdapter);

        facebookConnectButton.setVisibility(View.GONE);

        // Friends are restored only when the key exists. onSaveInstanceState stores non-empty
        // lists only, so after recreation an empty earlier result leads to a fresh network load.
        if (savedInstanceState != null && savedInstanceState.containsKey("BUNDLE_FRIENDS")) {
            friendsAdapter.setFriends(savedInstanceState.<SocialFriend>getParcelableArrayList("BUNDLE_FRIENDS"));
        } else {
            loadFacebookFriends();
        }

        facebookConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View button) {
                onFacebookConnectClicked();
            }
        });


        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        ArrayList<SocialFriend> friends = friendsAdapter.getFriends();
        if (friends.size() > 0) {
            outState.putParcelableArrayList("BUNDLE_FRIENDS", friends);
        }
    }

    public final void setLoading(boolean loading) {
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    private void loadFacebookFriends() {
        setLoading(true);
        ApiClientYmExchange.ApiClientInterface exchangeClient = ApiClientYmExchange.getApiClient(getActivity());
        User user = AccountManager.getUser(getActivity());
        // Both callbacks hide the loading view; a failure leaves the list and the connect button
        // as they were.
        exchangeClient.getFacebookFriendsWithBook(user.getLoginHash(), user.getUid(), docUid, new Callback<YMResponseSocialFriends>() {
            @Override
            public final void success(YMResponseSocialFriends serverResponse, Response response) {
                setLoading(false);
                showFriends(serverResponse);
            }

            @Override
            public final void failure(RetrofitError exception) {
                setLoading(false);
            }
        });
    }

    public final void showFriends(YMResponseSocialFriends serverResponse) {
        // A null response returns with no view changes, and the loading view has already been
        // hidden by the callback.
        if (serverResponse == null || serverResponse.isErrorStatus()) {
            new StringBuilder("onGetFriendsSuccess error status: ").append(serverResponse);
        }
        if (serverResponse == null) {
            return;
        }

        try {
            // A null result is taken as no linked account: the connect button appears and the list
            // is emptied. Otherwise the result's string form is parsed as JSON into friends.
            if (serverResponse.getResult() == null) {
                facebookConnectButton.setVisibility(View.VISIBLE);
                friendsAdapter.setFriends(new ArrayList<SocialFriend>());
            } else {
                JSONObject response = new JSONObject(serverResponse.getResult().toString());
                List<SocialFriend> friends = FriendsParser.parseFriends(response);

                facebookConnectButton.setVisibility(View.GONE);
                friendsAdapter.setFriends(friends);
            }
        } catch (JSONException e) {
        }
    }

    public final void onFacebookConnectClicked() {
        callbackListener.onProgressChanged(6.0f);
        // The local broadcast asks other detail dialogs to close along with this one.
        Intent dismissIntent = new Intent("bcDismissDetailDialogs");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(dismissIntent);
        dismiss();
    }

    @Override
    public final void onTouchDown(final int position) {
        // Records the touch time and position for onTouchUp, and shows the touched friend's name
        // in the title.
        lastSelectionTime = System.currentTimeMillis();
        selectedPosition = position;
        SocialFriend selectedFriend = friendsAdapter.getFriend(position);
        titleView.setText(selectedFriend.getName());
    }

    @Override
    public final void onTouchUp(final int position) {
        // Keeps the name visible for at least 800 ms from touch down. Example: released after 300
        // ms, the title is restored 500 ms later, but only if no other friend was touched in the
        // meantime. Released after 1000 ms, it is restored at once.
        long elapsedTime = System.currentTimeMillis() - lastSelectionTime;
        final long delay = 800L;
        if (elapsedTime < delay) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (selectedPosition == position) {
                        titleView.setText(whoReadText);
                    }
                }
            }, delay - elapsedTime);
        } else {
            titleView.setText(whoReadText);
        }

    }
}
