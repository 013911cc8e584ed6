package com.prirelix.tablisto.classes.main.tab;

import unnamed.R;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;

import com.prirelix.tablisto.classes.main.collections.license.BaseLicenseFragment;
import com.prirelix.tablisto.classes.model.License;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.AppConfig;
import unnamed.DimensionUtils;
import android.support.v4.content.ContextCompat;
import unnamed.SecretStrings;
import unnamed.LicenseGridAdapter;
import unnamed.LicenseListAdapter;
import unnamed.LicenseManager;
import unnamed.ManualLauncher;
import android.support.v4.util.ArrayMap;
import unnamed.AccountManager;

/**
 * Coffee-table tab. It shows licenses within a state range as a grid (gridMode 0) or as a list,
 * and supports reordering by drag.
 */
public class CoffeeTableFragment extends BaseLicenseFragment
        implements
        OnTouchListener {

    String title = null;

    private final PointF touchStartPoint = new PointF();

    public static CoffeeTableFragment newInstance() {
        return new CoffeeTableFragment();
    }

    /**
     * Called to do initial creation of a fragment.  This is called after
     * {@link #onAttach(android.app.Activity)} and before
     * {@link #onCreateView(LayoutInflater, ViewGroup, android.os.Bundle)}.
     * <p/>
     * Note that this can be called while the fragment's activity is still in the
     * process of being created.  As such, you can not rely on things like the
     * activity's content view hierarchy being initialized at this point.  If
     * you want to do work once the activity itself is created, see
     * {@link #onActivityCreated(android.os.Bundle)}.
     * <p/>
     * <p>Any restored child fragments will be created before the base
     * <code>Fragment.onCreate</code> method returns.</p>
     *
     * @param savedInstanceState If the fragment is being re-created from
     *                           a previous saved state, this is the state.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Added here and removed in onDestroy, so the listener never outlives the fragment.
        SecretStrings.getInstance().addListener(this);

        this.postItThreshold = this.getResources().getInteger(R.integer
                .tab_coffee_show_post_it_till_nr_of_items);

        this.maxDate = 50L;

        // display containers?
        this.containerMode = this.getResources().getBoolean(R.bool.tab_coffee_table_show_containers);
    }

    @Override
    public final int getDefaultFilterState() {
        return this.getResources().getInteger(R.integer.tab_coffee_table_show_license_state_from);
    }
    @Override
    public final int getMaxFilterState() {
        return this.getResources().getInteger(R.integer.tab_coffee_table_show_license_state_to);
    }

    @Override
    public final float getTabWeight() {
        return 1.0f;
    }

    @Override
    public final int getSortMode() {
        return this.getActivity().getResources().getInteger(R.integer.tab_coffee_sorting_type);
    }

    @Override
    public final int getDefaultGroupSelection() {
        return R.integer.tab_coffee_default_collection_view_type;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (SecretStrings.getInstance() != null) SecretStrings.getInstance().removeListener(this);

        AccountManager.getAccountManager(getActivity()).removeListener(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.main_coffee_table, container, false);

        this.setupView(savedInstanceState, v);

        // define whether to support ordering of licenses
        if ((this.gridMode == 0)
                && this.getResources().getBoolean(R.bool.tab_support_ordering_coffee_table)) {
            this.getResources().getBoolean(R.bool.tab_support_ordering_of_licenses);
        }

        final int bgColor;
        if (this.gridMode == 0) {
            // Grid mode draws a drawable background and list mode a solid color. The color is
            // passed to the adapter in both cases.
            bgColor = ContextCompat.getColor(this.getContext(), R.color.BackgroundBaseLibrary);
            this.loadDrawableInto(v, R.drawable.background_coffeetable);
        } else {
            bgColor = ContextCompat.getColor(this.getContext(), R.color.LicenseListBackgroundColor);
            v.setBackgroundColor(bgColor);
        }

        // set Adapter
        AccountManager.getUser(this.getActivity()).getUid();

        if (this.gridMode == 0) {
            this.licenseAdapter = new LicenseGridAdapter(container.getContext(),
                    this.collectionView, this,
                    0, bgColor, this.multiChoiceHandler, false, false, false);
        } else {
            this.licenseAdapter = new LicenseListAdapter(container.getContext(),
                    this.collectionView, this,
                    bgColor, this.multiChoiceHandler, false, false, false,
                    false, null, null);
        }

        this.setLicenseAdapter(this.licenseAdapter);

        // restore the saved state
        if (savedInstanceState != null) {
            this.restoreState(savedInstanceState);
        }

        // position the post-it
        ManualLauncher.positionPostIt(this.getActivity(),
                v, R.string.post_it_coffee_table, 20.0f,
                100.0f / this.getResources().getInteger(R.integer.coffee_table_post_it_position_percent_vertical));

        this.collectionView.setOnTouchListener(this);

        return v;
    }

    /**
     * Called when a touch event is dispatched to a view. This allows listeners to
     * get a chance to respond before the target view.
     *
     * @param view  The view the touch event has been dispatched to.
     * @param event The MotionEvent object containing full information about
     *              the event.
     * @return True if the listener has consumed the event, false otherwise.
     */
    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Raw screen coordinates are used so the up position is compared in the same space
            // even if the view scrolled.
            this.touchStartPoint.set(event.getRawX(), event.getRawY());

            if (this.gridMode == 0) {
                this.multiChoiceHandler.setClickedCurrently(false);
            }
        }

        if (event.getAction() == MotionEvent.ACTION_UP
                && Math.abs(this.touchStartPoint.x - event.getRawX()) < DimensionUtils.dpToPx(this.getActivity(), 10)) {
            Math.abs(this.touchStartPoint.y - event.getRawY());
            DimensionUtils.dpToPx(this.getActivity(), 10);
        }

        // do not consume
        return false;
    }

    /**
     * Method that contains the actual update process after a license has been dragged.
     */
    @Override
    public void onUpdateAdapterLicensesAfterDrag(final License license, final int oldPos) {
        // first, load all fine-sorted licenses...
        final List<License> licenses = LicenseManager
                .getInstance().getLicenses(this.getResources()
                        .getInteger(R.integer.tab_coffee_table_show_license_state_from),
                        this.getResources()
                                .getInteger(R.integer.tab_coffee_table_show_license_state_to));

        Collections.sort(licenses, this.sortComparator);
        // Renumbers 1..n so that gaps or duplicates in the stored orders do not shift the
        // computation below.
        int sortOrder = 1;
        for (final License l : licenses) {
            l.setSortOrderOnCoffeeTable(sortOrder);
            ++sortOrder;
        }

        // get sort order of the license at the given position...
        int newPos = this.licenseAdapter.getItems().get(oldPos).getSortOrderOnCoffeeTable();

        // Moving down lands after the target. A(1) dropped on C(3) gives newPos 4, D moves to 5,
        // and renumbering yields B1 C2 A3 D4.
        if (newPos > license.getSortOrderOnCoffeeTable()) {
            ++newPos;
        }

        // Moving up lands before the target. D(4) dropped on B(2) shifts B, C and D up, D takes 2,
        // and renumbering yields A1 D2 B3 C4.
        for (final License l : licenses) {
            if (l.getSortOrderOnCoffeeTable() >= newPos) {
                l.setSortOrderOnCoffeeTable(l.getSortOrderOnCoffeeTable() + 1);
            }
        }

        // ...set this sorting order to current license
        license.setSortOrderOnCoffeeTable(newPos);

        Collections.sort(licenses, this.sortComparator);
        // Renumbering after the sort closes the gap left at the license's old order.
        int i = 1;
        for (final License l : licenses) {
            l.setSortOrderOnCoffeeTable(i);
            ++i;
        }

        this.reloadLicenses();
    }

    @Override
    protected final boolean isSyncEnabled() {
        return true;
    }

    @Override
    public final void onFileResult(final int posInAdapter, final File result) {
    }

    @Override
    public final void loadLicenses(final List<License> licenses,
                                   final ArrayMap<Integer, Integer> containerCount,
                                   final SparseIntArray tagWithCount) {
        new AsyncTask<Void, Void, ArrayList<License>>() {
            @Override
            protected final ArrayList<License> doInBackground(final Void... params) {
                return this.sortLicenses();
            }

            @Override
            protected final void onPostExecute(final ArrayList<License> result) {
                this.showLicenses(result);
            }

            private ArrayList<License> sortLicenses() {
                LicenseManager.getInstance();
                // The cast requires removeHidden to return an ArrayList. Any other List type
                // throws in the background thread.
                final ArrayList<License> list = (ArrayList<License>) LicenseManager.removeHidden(licenses);
                Collections.sort(list, CoffeeTableFragment.this.sortComparator);
                return list;
            }

            private void showLicenses(final ArrayList<License> list) {
                // The result is dropped when no adapter exists yet.
                if (CoffeeTableFragment.this.licenseAdapter != null) {
                    CoffeeTableFragment.this.licenseAdapter.setLicenses(list);
                    CoffeeTableFragment.this.updatePostItVisibility();
                }
            }
        }.execute();
    }

    @Override
    public final void fadeIn() {
        final Animation anim = AnimationUtils
                .loadAnimation(this.getActivity(), R.anim.fade_in_fast);
        anim.setStartOffset(0);
        // hardware layer for performance
        if (AppConfig.supportsJellyBean()) {
            this.collectionView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        anim.setAnimationListener(new AnimationListener() {
            @Override
            public final void onAnimationStart(final Animation animation/*unused*/) {
                // unused
            }

            @Override
            public final void onAnimationRepeat(final Animation animation/*unused*/) {
                // unused
            }
            @Override
            public final void onAnimationEnd(final Animation animation/*unused*/) {
                // restore
                CoffeeTableFragment.this.collectionView.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        });
        this.collectionView.startAnimation(anim);
    }

    @Override
    public final void onLicenseUpdated(final License license, final String description, final boolean isEdit) {
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
