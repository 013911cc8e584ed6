/*
 * Shows the in-app store as a web page in a StoreWebview and reloads it when a document type is
 * picked in the options-menu spinner. onCreateView inflates the layout and restores the WebView
 * from saved state. onCreateOptionsMenu and onPrepareOptionsMenu wire up the spinner. A selection
 * then flows through onItemSelected into isStateInRange, which checks connectivity, builds the URL
 * with buildStoreUrl and loads it with showStoreUrl. A global layout listener, added in
 * onActivityCreated and removed in onDestroyView, keeps the content below an overlaid action bar.
 */
package com.prirelix.tablisto.classes.main.tab;

import unnamed.R;
import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.prirelix.tablisto.classes.main.collections.license.BaseLicenseFragment;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.model.user.User;

import java.util.List;
import java.util.Locale;

import unnamed.AppConfig;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import unnamed.AccountManager;

public class StoreFragment extends BaseLicenseFragment {

    public StoreFragment() {
    }

    private StoreWebview webView;
    private static int instanceCounter = 0;

    public static StoreFragment newInstance() {



        return (new StoreFragment());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The order matters. The layout listener is removed while the view still exists. The root's
     * children are then detached so the WebView leaves the hierarchy. Only after that is it
     * destroyed and nulled, so a later onSaveInstanceState skips it.
     */
    @Override
    public void onDestroyView() {
        removeLayoutListener(this.getView(), this.globalLayoutListener);
        if (this.getView() != null) {
            ((ViewGroup) this.getView()).removeAllViews();
        }
        if (this.webView != null) {
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroyView();

    }

    /**
     * removeGlobalOnLayoutListener became removeOnGlobalLayoutListener in API 16. The runtime
     * version check picks the one the device has, which is why the NewApi lint warning is
     * suppressed.
     */
    @SuppressLint("NewApi")
    private static void removeLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (Build.VERSION.SDK_INT < 16) {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }


    /**
     * Runs on every layout pass. When the window uses an overlaid action bar, it sets the top
     * margin of store_layout_main to the bar's height, so a 56 px bar moves a 0 margin to 56. The
     * inequality check matters because setLayoutParams requests another layout, which fires this
     * listener again.
     */
    final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public final void onGlobalLayout() {


            if (getActivity().getWindow().hasFeature(Window.FEATURE_ACTION_BAR_OVERLAY)) {
                int actionBarHeight = ((AppCompatActivity)getActivity()).getSupportActionBar().getHeight();
                FrameLayout mainLayout = (FrameLayout)getView().findViewById(R.id.store_layout_main);
                ViewGroup.LayoutParams layoutParams = mainLayout.getLayoutParams();
                if (((FrameLayout.LayoutParams)layoutParams).topMargin != actionBarHeight) {
                    ((FrameLayout.LayoutParams)layoutParams).topMargin = actionBarHeight;
                    mainLayout.setLayoutParams(layoutParams);
                }
            }
        }
    };


    /**
     * The filter, group and sort hooks return -1, and sync is off. loadLicenses and the item
     * callbacks have empty bodies, so any license data passed in is ignored.
     */
    @Override
    public final int getDefaultFilterState() {
        return -1;
    }

    @Override
    public final int getMaxFilterState() {
        return -1;
    }

    @Override
    public final float getTabWeight() {
        return 3f;
    }

    @Override
    protected final boolean isSyncEnabled() {
        return false;
    }

    @Override
    public final int getDefaultGroupSelection() {
        return -1;
    }

    @Override
    public final int getSortMode() {
        return -1;
    }

    @Override
    public final void onItemChanged(String tabID, int position, int total_count) {
    }

    @Override
    public final void onItemRemoved(String tabID, int position, int total_count) {
    }

    @Override
    public final void loadLicenses(List<License> listFilteredLicenses, ArrayMap<Integer, Integer> counts,
                                   SparseIntArray activeLicensesByDocType) {

    }

    @Override
    public final void onLicenseUpdated(final License license, final String tabID, boolean newFilterState) {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment

        this.setHasOptionsMenu(true);

        View v = inflater.inflate(R.layout.main_store, container, false);

        v.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));

        this.webView = (StoreWebview) v.findViewById(R.id.StoreWebView);

        // A non-empty bundle carries the WebView's saveState output from onSaveInstanceState, so
        // the page history is restored. restoredFromState tells onPrepareOptionsMenu to keep the
        // spinner restore from reaching onItemSelected.
        if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
            this.restoredFromState = true;
            webView.restoreState(savedInstanceState);
        }

        this.setupSpinnerAdapter();


        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        this.setupDocTypeSpinner(menu);
    }

    /**
     * After a restore, the selection listener is cleared before restoreDocTypeSpinner sets the
     * spinner, so that change cannot trigger a fresh load over the restored page. The listener is
     * re-attached in a Runnable posted to this thread's queue, so it is set only after the current
     * menu preparation finishes.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (this.docTypeSpinner != null) {
            if (this.restoredFromState) {
                this.docTypeSpinner.setOnItemSelectedListener(null);
            }
            this.restoreDocTypeSpinner();
            new Handler().post(new Runnable() {
                @Override
                public final void run() {
                    docTypeSpinner.setOnItemSelectedListener(StoreFragment.this);
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // add resize layout listener
        this.getView().getViewTreeObserver().addOnGlobalLayoutListener(this.globalLayoutListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.setUserVisibleHint(true);
        if (this.webView != null) {
            this.webView.saveState(outState);
        }
    }

    /**
     * value is the numeric document type from onItemSelected, and any non-null active NetworkInfo
     * counts as online. When offline, the no-internet view replaces the WebView and a pending
     * search suffix is dropped. When online, nothing loads unless the stored user has a UID. In
     * that case history is cleared so the back key cannot step into pages of an earlier selection,
     * and a pending suffix selects the search template, is appended once and is then cleared.
     */
    private void isStateInRange(int value) {

        // check if we have a connection
        boolean connected = false;

        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {                   // connected to the internet
            connected = true;
        }
        if (!connected) {
            this.getView().findViewById(R.id.StoreNoInternet).setVisibility(View.VISIBLE);
            this.webView.setVisibility(View.INVISIBLE);
            this.pendingUrlSuffix = null;
        }
        else {


            User user = AccountManager.getUser(getActivity());
            if (user.getUid() != null) {

                this.webView.clearHistory();

                boolean isSearch = pendingUrlSuffix != null;

                String storeUrl = this.buildStoreUrl(isSearch, value);

                if (isSearch) {
                    storeUrl += this.pendingUrlSuffix;
                    this.pendingUrlSuffix = null;
                }


                this.showStoreUrl(this.getView(), storeUrl);
            }
        }
    }


    private String pendingUrlSuffix = null;
    private boolean restoredFromState = false;

    private void showStoreUrl(View mainLayout, final String storeUrl) {

        mainLayout.findViewById(R.id.StoreNoInternet).setVisibility(View.GONE);
        this.webView.setVisibility(View.VISIBLE);
        this.webView.loadUrl(storeUrl);
    }

    /**
     * Starts from the url_store or url_store_search property and fills in the [lan], [appID],
     * [appVersion] and [UID] placeholders. A positive typeId is appended as a query parameter, so
     * the template must already contain a query. For example, 3 adds &typeId=3, while 0 or a
     * negative value adds nothing. For a search, the caller appends the suffix after this.
     */
    private String buildStoreUrl(boolean isSearch, int typeId) {

        String versionName = AppConfig.getVersionName();
        String storeUrl;
        if (isSearch) {
            storeUrl = AppConfig.configProperties.getProperty("url_store_search");
        }
        else {
            storeUrl = AppConfig.configProperties.getProperty("url_store");
        }

        storeUrl = storeUrl.replace("[lan]", Locale.getDefault().getLanguage())
                .replace("[appID]", this.getActivity().getString(R.string.appID))
                .replace("[appVersion]", versionName);

        User user = AccountManager.getUser(this.getActivity());
        storeUrl = storeUrl.replace("[UID]", user.getUid());
        if ( typeId > 0)
            storeUrl += "&typeId=" + typeId;

        return storeUrl;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        super.onItemSelected(parent, view, position, id);
        // position indexes the document_type_list_types string array, whose entries must parse as
        // integers. Position 2 reads the third entry, and a non-numeric entry throws
        // NumberFormatException.
        int value = Integer.valueOf(this.getResources().getStringArray(R.array.document_type_list_types)[position]);
        this.isStateInRange(value);
    }

}
