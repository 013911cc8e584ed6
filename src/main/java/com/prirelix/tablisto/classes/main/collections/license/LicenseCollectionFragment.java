/*
 * A fragment showing one horizontal strip of the current user's licenses whose state lies between
 * two bounds given at creation, with a title, an optional bottom divider and a message shown when
 * nothing matches. onCreate copies the arguments into fields, and onCreateView builds the list,
 * its adapter and, when smooth scrolling is off, edge scroll buttons before a first load. Each
 * load, through setupFilterGroups, queries licenses on the calling thread and then filters,
 * enriches and sorts them in an AsyncTask on the inherited executor. onPostExecute hands the
 * result to setLicenses, which switches between list and message. onStart and onStop register and
 * remove a SecretStrings listener and a local broadcast receiver; broadcasts, onUpdate,
 * reloadLicenses and onFileResult all trigger a reload.
 */
package com.prirelix.tablisto.classes.main.collections.license;

import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import unnamed.AppConfig;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.main.TablistoActivity;
import com.prirelix.tablisto.classes.main.collections.ProgressableRecyclerView;
import com.prirelix.tablisto.classes.main.tab.MultiChoiceModeHandler;
import com.prirelix.tablisto.classes.model.Document;
import com.prirelix.tablisto.classes.model.License;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import unnamed.AccountManager;
import unnamed.R;
import unnamed.DimensionUtils;
import unnamed.LicenseGridAdapter;
import unnamed.LicenseManager;
import unnamed.LicenseManager2;
import unnamed.SecretStrings;

public class LicenseCollectionFragment
        extends BaseLicenseFragment {
    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_LIC_STATE_FROM = "ARG_LIC_STATE_FROM";
    private static final String ARG_LIC_STATE_TO = "ARG_LIC_STATE_TO";
    private static final String ARG_EMPTY_MESSAGE = "ARG_EMPTY_MESSAGE";
    private static final String ARG_SHOW_DIVIDER_AT_BOTTOM = "ARG_SHOW_DIVIDER_AT_BOTTOM";

    private final ActionReceiver actionReceiver = new ActionReceiver();

    private ViewGroup container;

    /**
     * These defaults apply only when the fragment has no arguments. The two values are the lower
     * and upper license-state bounds passed to getUserLicenses and reported by
     * getDefaultFilterState and getMaxFilterState.
     */
    private int stateFrom=-1;
    private int stateTo=Integer.MAX_VALUE;
    private String emptyMessage;
    private TextView messageView;
    private LicenseManager2 licenseHelper2 = new LicenseManager2();
    private String title;
    private View dividerView;
    private boolean showDividerAtBottom;

    private ImageButton scrollLeftButton;
    private ImageButton scrollRightButton;

    /**
     * Creates a new instance of this fragment for the given license state range.
     *
     * @return A new instance of fragment LicenseCollectionFragment.
     */
    public static LicenseCollectionFragment newInstance(int stateFrom, int stateTo, String title, String emptyMessage, boolean showDividerAtBottom) {
        LicenseCollectionFragment fragment = new LicenseCollectionFragment();
        // Values go into the arguments bundle rather than fields so the framework can restore them
        // when it recreates the fragment.
        Bundle args = new Bundle();
        args.putInt(ARG_LIC_STATE_FROM, stateFrom);
        args.putInt(ARG_LIC_STATE_TO, stateTo);
        args.putBoolean(ARG_SHOW_DIVIDER_AT_BOTTOM, showDividerAtBottom);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_EMPTY_MESSAGE, emptyMessage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null when the fragment was built with the plain constructor; the field
        // defaults then stay in effect.
        if (getArguments() != null) {
            stateFrom = getArguments().getInt(ARG_LIC_STATE_FROM);
            stateTo = getArguments().getInt(ARG_LIC_STATE_TO);
            showDividerAtBottom=getArguments().getBoolean(ARG_SHOW_DIVIDER_AT_BOTTOM);
            title=getArguments().getString(ARG_TITLE);
            emptyMessage=getArguments().getString(ARG_EMPTY_MESSAGE);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup collectionContainer, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        container =(ViewGroup) inflater.inflate(R.layout.collection_layout, collectionContainer, false);
        container.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.licenseCollectionsBackground));
        collectionView = (ProgressableRecyclerView) container.findViewById(R.id.main_collection_list);
        dividerView=container.findViewById(R.id.main_collection_divider);
        dividerView.setVisibility(showDividerAtBottom?View.VISIBLE:View.GONE);
        collectionView.setPadding(container.getResources().getDimensionPixelOffset(R.dimen.collection_overview_padding_left),0,0,0);

        if (!getResources().getBoolean(R.bool.option_smooth_scroll_enabled)) {
            ViewStub leftStub=(ViewStub) container.findViewById(R.id.scroll_left_stub);
            // The edge buttons exist only if the layout contains the stubs. They stay hidden until
            // setLicenses calls updateEdgeButtons for a non-empty list.
            if (leftStub !=null){
                //scroll buttons
                scrollLeftButton= (ImageButton) leftStub.inflate();
                // Assumes the right stub exists whenever the left one does; otherwise the cast
                // result is null and inflate throws.
                scrollRightButton= (ImageButton) ((ViewStub) container.findViewById(R.id.scroll_right_stub)).inflate();
                setupEdgeButtons(collectionView,scrollLeftButton,scrollRightButton);
                scrollLeftButton.setVisibility(View.GONE);
                scrollRightButton.setVisibility(View.GONE);
            }
        }

        collectionView.setHasFixedSize(true);
        FragmentActivity activity=getActivity();
        LinearLayoutManager layoutManager=new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        collectionView.setLayoutManager(layoutManager);

        RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams) collectionView.getLayoutParams();
        // The strip height is one item height plus the bottom padding, for example 120 + 16 = 136
        // px; the bottom margin is cleared so nothing is added below it.
        params.height=getResources().getDimensionPixelOffset(R.dimen.collection_list_license_item_height) + getResources().getDimensionPixelOffset (R.dimen.collection_last_read_padding_bottom);
        params.bottomMargin=0;
        collectionView.setLayoutParams(params);

        collectionView.setTag("MY_CLICK_TAG");

        addLibraryButton(container.getContext());

        // Must run before the adapter is built, because the adapter receives multiChoiceHandler
        // and would otherwise get null.
        setupMultiChoice();

        // The user's uid is looked up but not used here.
        AccountManager.getUser(getActivity()).getUid();
        licenseAdapter =  new LicenseGridAdapter(getActivity(),collectionView,this,
                getResources().getDimensionPixelSize(R.dimen.collection_list_doc_hor_divider),
                ContextCompat.getColor(getContext(), R.color.licenseCollectionsBackground),
                multiChoiceHandler
                ,true,false,false);
        setLicenseAdapter(licenseAdapter);

        // Puts back adapter state saved before the fragment was recreated, for example after a
        // rotation.
        if (savedInstanceState!=null){
            licenseAdapter.restoreState(savedInstanceState);
        }

        TextView titleView=(TextView) container.findViewById(R.id.main_collection_title);
        titleView.setText(title);

        messageView=(TextView) container.findViewById(R.id.message);
        messageView.setText(emptyMessage);

        // The first load passes false, so download states are not synced here; onStart, which
        // follows, loads again with true.
        setupFilterGroups(false);

        if (!getResources().getBoolean(R.bool.option_smooth_scroll_enabled)) {
            // Paired with the edge buttons created above under the same option.
            collectionView.lockTouchInterception();
        }

        return container;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The user is looked up but not used here.
        AccountManager.getUser(getActivity());
        // Registered here and removed in onStop, so the listener is active only while the fragment
        // is started.
        SecretStrings.getInstance().addListener(this);
        // true makes onPostExecute call syncDownloadStates after the list is set.
        setupFilterGroups(true);

        LocalBroadcastManager.getInstance(getActivity())
        .registerReceiver(actionReceiver, new IntentFilter("com.prirelix.tablisto.intent.action.ACTION_RESP_SYNC_DATA_SERVICE"));
    }


    @Override
    public void onStop() {
        super.onStop();

        SecretStrings.getInstance().removeListener(this);
        if (actionReceiver != null){
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(actionReceiver);
        }
    }

    @Override
    protected final void setupMultiChoice() {
        multiChoiceHandler = new MultiChoiceModeHandler(this, collectionView,false,false);
    }

    @Override
    public final int getDefaultGroupSelection() {
        return -1;
    }

    @Override
    public final int getSortMode() {
        return 2;
    }

    /**
     * These two expose the state range from the arguments to the inherited filtering code.
     */
    @Override
    public final int getDefaultFilterState() {
        return stateFrom;
    }

    @Override
    public final int getMaxFilterState() {
        return stateTo;
    }

    @Override
    public final boolean hasDocumentTypeFilter() {
        return true;
    }

    @SuppressLint("NewApi")
    private void addLibraryButton(final Context context) {
        FrameLayout button=new FrameLayout(context);
        Button btn=new Button(context);
        DimensionUtils.setBackgroundCompat(btn, ContextCompat.getDrawable(context, R.drawable.button_subtile_white));
        btn.setText("> "+context.getString(R.string.element_library));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TablistoActivity mainActivity=(TablistoActivity) context;
                mainActivity.onProgressChanged(2.0F);
            }
        });
        FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity=Gravity.CENTER;
        button.addView(btn, params);
    }

    /**
     * Returns without work when the fragment is not attached or has no adapter. An empty user
     * clears and hides the strip; otherwise a fresh list is queried and processed in the
     * background.
     */
    public final void setupFilterGroups(final boolean handleCountStates){
        if (!isAdded()){
            return;
        }

        // With an empty user no query runs; isSearchEnabled empties the adapter and hides the
        // whole container.
        if (AccountManager.getUser(getActivity()).isEmptyUser()){
            //Logout
            isSearchEnabled();
        }
        else {
            if (licenseAdapter == null){
                return;
            }

            if (!isAdded()){
                return;
            }

            // The integer resource caps how many licenses the query returns.
            int maxItems=getResources().getInteger(R.integer.tab_collection_last_read_max_items);
            // The query runs on the calling thread; only the filtering and sorting run in the
            // background. The returned list must be mutable, because the iterator below removes
            // from it.
            final List<License> licenses = LicenseManager.getInstance().getUserLicenses(maxItems,stateFrom, stateTo, AccountManager.getUser(getActivity()).getUid());
            AsyncTask<Void,Void,List<License>> task=new AsyncTask<Void,Void,List<License>>(){
                @Override
                protected List<License> doInBackground(Void... params) {
                    // The early returns hand back the unfiltered list; onPostExecute still checks
                    // isAdded before using it.
                    if (licenseAdapter == null){
                        return licenses;
                    }

                    if (!isAdded()){
                        return licenses;
                    }

                    Iterator<License> itLic=licenses.iterator();
                    while (itLic.hasNext()){
                        License lic=itLic.next();
                        // Keeps a license only if its state is below 50 and its visible state is
                        // not 1. For example, state 49 with visible state 0 is kept, state 50 is
                        // removed, and state 10 with visible state 1 is removed.
                        if (lic.getState()<50 && lic.getVisibleState() != 1) {
                            //If not expired -> load the reading state
                            Document document=lic.getDocument();

                            try {
                                // The reading state is looked up by document uid, EAN, EAN extra
                                // and the document user's uid; if the lookup throws SQLException,
                                // the document keeps its previous reading state.
                                document.setReadingState(DatabaseManager.getHelper().getDocumentReadingStateDao().findReadingState(document.getUid(), document.getEAN(), document.getEANExtra(), document.getUser().getUid()));
                            } catch (SQLException e) {
                            }
                            if (lic.getContainer()==null){
                                // The message is built but not logged.
                                new StringBuilder("Found a license without a container: ERROR (should be impossible). Lic ")
                                        .append(lic);
                                // A license without a container is given one in the default folder
                                // before it is shown.
                                licenseHelper2.attachContainer(lic, lic.getUser(), AppConfig.getDefaultFolderName(), true);
                            }
                        }
                        else {
                            //If license expired remove it from list.
                            itLic.remove();
                        }
                    }

                    // Sorting happens after filtering, so removed licenses are never compared.
                    Collections.sort(licenses,sortComparator);
                    return licenses;
                }
                @Override
                protected void onPostExecute(final List<License> licenses) {
                    // The fragment may be detached by the time the task finishes; touching
                    // resources or views then would fail.
                    if (!isAdded()){
                        return;
                    }
                    setLicenses(licenses);
                    if (handleCountStates){
                        syncDownloadStates();
                    }
                }
            };
            // On a shut-down executor the task is never started and the shown list stays as it
            // was.
            if (!executor.isShutdown()) {
                task.executeOnExecutor(executor);
            }
        }
    }

    @Override
    protected final boolean isSyncEnabled() {
        return true;
    }

    /**
     * setLicenses(null) first empties the adapter and makes the container visible; hiding the
     * container must come after it or it would be shown again.
     */
    public final void isSearchEnabled() {
        setLicenses(null);
        if (container !=null){
            container.setVisibility(View.GONE);
        }
    }

    @Override
    public final void loadLicenses(List<License> licenses, ArrayMap<Integer, Integer> tagCounts,
                                      SparseIntArray filterGroupCounts) {

    }

    /**
     * A non-empty list shows the list and anchors the divider below it. A null or empty list
     * installs an empty adapter list, shows the message and anchors the divider below the message.
     * For an empty non-null list both blocks run, and the second overrides the first.
     */
    private void setLicenses(List<License> licenses) {
        if (container !=null){
            container.setVisibility(View.VISIBLE);
        }
        if (licenses!=null){
            licenseAdapter.setLicenses(licenses);
            licenseAdapter.notifyDataSetChanged();
            container.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.GONE);
            collectionView.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams paramsCollection=(RelativeLayout.LayoutParams) dividerView.getLayoutParams();
            // addRule changes the existing params in place, so it takes effect at the next layout
            // pass.
            paramsCollection.addRule(RelativeLayout.BELOW,R.id.main_collection_list);
        }


        if (licenses == null || licenses.isEmpty()){
            List emptyList=new ArrayList<License>();
            licenseAdapter.setLicenses(emptyList);

            container.setVisibility(View.VISIBLE);
            if (messageView!=null) {
                messageView.setVisibility(View.VISIBLE);
            }
            collectionView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams paramsCollection=(RelativeLayout.LayoutParams) dividerView.getLayoutParams();
            paramsCollection.addRule(RelativeLayout.BELOW,R.id.message);

            // With no items the edge buttons are hidden; with items, updateEdgeButtons recomputes
            // them from the list's scroll position.
            if (!getResources().getBoolean(R.bool.option_smooth_scroll_enabled)) {
                if (scrollLeftButton!=null){
                    scrollLeftButton.setVisibility(View.GONE);
                    scrollRightButton.setVisibility(View.GONE);
                }
            }
        }
        else {
            if (!getResources().getBoolean(R.bool.option_smooth_scroll_enabled)) {
                if (scrollLeftButton!=null){
                    updateEdgeButtons(collectionView,scrollLeftButton,scrollRightButton);
                }
            }
        }
    }

    @Override
    public final float getTabWeight() {
        return -1;
    }

    @Override
    public final void onLicenseUpdated(License license, String oldUid, boolean cancel) {

    }
    @Override
    public final void reloadLicenses() {
        // reloadLicenses, onUpdate and onFileResult all reload without syncing download states.
        setupFilterGroups(false);
    }

    @Override
    public final void onUpdate() {
        setupFilterGroups(false);
    }


    @Override
    public final void onFileResult(int requestCode, File file) {
        setupFilterGroups(false);
    }

    public static String isStateInRange(int state) {
        // Returns the prefix followed by the state, for example 3 gives "LicenseCollectionFrag_3".
        return "LicenseCollectionFrag_" +state;
    }

    final class ActionReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // A missing extra reads as -1 and, like every value other than 2, is ignored.
            int action=intent.getIntExtra("actionType",-1);

            if (action == 2){
                setupFilterGroups(false);
            }
        }
    }
}
