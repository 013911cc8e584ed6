/*
 * Runs the contextual action bar for selecting licenses in a fragment's recycler view.
 * startMultiChoiceMode starts an ActionMode with this handler as its callback, and
 * onCreateActionMode sets the adapter's multiChoice flag. Checked items go into the adapter's
 * checkedItems and update the subtitle, and onPrepareActionMode shows or hides menu items by
 * selection count, resource flags and fragment type. Menu actions hand the checked items to the
 * owning fragment and finish the mode, except select and deselect all. onDestroyActionMode clears
 * the selection and refreshes, and the adapter is always read fresh from the recycler view.
 */
package com.prirelix.tablisto.classes.main.tab;

import unnamed.R;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.prirelix.tablisto.classes.main.collections.ProgressableRecyclerView;
import com.prirelix.tablisto.classes.main.collections.license.BaseLicenseFragment;
import com.prirelix.tablisto.classes.main.collections.license.LicenseCollectionFragment;
import com.prirelix.tablisto.classes.main.collections.overview.CollectionsOverviewFragment;
import com.prirelix.tablisto.classes.model.License;

import java.util.List;

import unnamed.AbstractLicenseAdapter;
import android.support.v7.view.ActionMode;
import unnamed.LicenseDragListener;

/**
 * This class handles the multi choice mode.
 *
 */
public class MultiChoiceModeHandler implements LicenseDragListener, ActionMode.Callback {
	
	private boolean enableDragging = false;

	private final ProgressableRecyclerView collectionView;
	private final BaseLicenseFragment baseFragment;
	/**
	 * Set when an item is checked during the mode. closeIfNothingClicked reads it 150 ms later.
	 */
	private boolean clickedAnItemOnCurrentGesture = false;

	/**
	 * Non-null only between onCreateActionMode and onDestroyActionMode, and several methods do
	 * nothing while it is null.
	 */
	private ActionMode actionMode;
	/**
	 * Passed on to showArchiveDialog for both delete and archive.
	 */
	private boolean handleWholeContainers = false;

	public MultiChoiceModeHandler(BaseLicenseFragment baseFragment, ProgressableRecyclerView collectionView, boolean enableDragging, boolean handleWholeContainers) {
		this.collectionView = collectionView;
		this.baseFragment = baseFragment;

		this.enableDragging = enableDragging;
		this.handleWholeContainers = handleWholeContainers;
	}
	
	public void onItemCheckedStateChanged(View view, int position,
			boolean checked) {
		
		// Check events that arrive before the mode starts, or when there is no adapter, are
		// ignored.
		if (actionMode != null && getAdapter() != null) {
			
			view.setActivated(checked);
			getAdapter().setItemChecked(position, checked);
			
			// update subtitle
			setClickedCurrently(true);
			updateSubTitle();
			actionMode.invalidate();
		}
	}

	public void updateSubTitle() {
		if (actionMode != null) {
			String subTitle;
			// Example: 0 checked shows the none string, 1 shows the single string, and 3 shows "3
			// " followed by the multiple string.
			int itemCount = getAdapter() == null ? 0 : getAdapter().checkedItems.size();
			if (itemCount == 0) {
				subTitle = collectionView.getResources().getString(R.string.license_select_context_none);
			} else if (itemCount == 1) {
				subTitle = collectionView.getResources().getString(R.string.license_select_context_single);
			} else {
				subTitle = itemCount + " " + collectionView.getResources().getString(R.string.license_select_context_multiple);
			}
			actionMode.setSubtitle(subTitle);
		}
	}
	
	public boolean isActionModeActive() {
		// Requires an adapter to be attached. Reads the flag that onCreateActionMode sets and
		// onDestroyActionMode clears.
		return getAdapter().multiChoice;
	}
	
	private AbstractLicenseAdapter getAdapter() {
		// The recycler view's adapter must be an AbstractLicenseAdapter, while a null adapter
		// passes through as null.
		return (AbstractLicenseAdapter) collectionView.getAdapter();
	}

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean retVal = true;
        // Moving out of a container saves the checked items against the fragment's full item list,
        // then fades out and reloads before finishing.
        if (item.getItemId() == R.id.menu_context_move_from_container_to_library) {
            List<License> licenses = baseFragment.licenseAdapter.getItems();
            baseFragment.saveCheckedLicenses(licenses,  getAdapter().checkedItems);
            baseFragment.fadeOutAndReload();

            mode.finish();
        } else if (item.getItemId() == R.id.menu_context_delete) {
            // Delete passes 1 and archive passes 0 as the second argument to showArchiveDialog.
            baseFragment.showArchiveDialog(getAdapter().checkedItems, 1, handleWholeContainers, null);

            mode.finish();
        } else if (item.getItemId() == R.id.menu_context_archive) {
            baseFragment.showArchiveDialog(getAdapter().checkedItems, 0, handleWholeContainers, null);

            mode.finish();
        } else if (item.getItemId() == R.id.menu_context_move_from_coffee_to_library) {
            baseFragment.moveSelectedToLibrary(getAdapter().checkedItems);

            mode.finish();
        } else if (
                item.getItemId() == R.id.menu_context_select_all
                        || item.getItemId() == R.id.menu_context_deselect_all
                ) {
            boolean selectAll = false;
            if (item.getItemId() == R.id.menu_context_select_all) {
                selectAll = true;
            }

            // Select and deselect all keep the mode open. Every position is set, then the adapter
            // redraws and the subtitle and menu refresh.
            for (int i = 0; i < getAdapter().getItems().size(); i++) {
                getAdapter().setItemChecked(i, selectAll);
            }
            getAdapter().notifyDataSetChanged();
            updateSubTitle();
            if (actionMode != null) {
                actionMode.invalidate();
            }
        } else {
            retVal = false;
        }
        return retVal;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        actionMode = mode;

       mode.getMenuInflater().inflate(R.menu.main_context, menu);
        mode.setTitle(collectionView.getResources().getString(R.string.license_select_context_title));

        MenuItem menuItem = menu.findItem(R.id.menu_context_move_from_container_to_library);
        // The move-out-of-container item is shown only when filterContainerId is 0 or above.
        if (baseFragment.filterContainerId >= 0) {
            menuItem.setEnabled(true);
            menuItem.setVisible(true);
        } else {
            menuItem.setEnabled(false);
            menuItem.setVisible(false);
        }

        // isActionModeActive and startMultiChoiceMode both read this flag.
        getAdapter().multiChoice = true;

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // The fragment refresh runs first, then multiChoice is switched off and checkedItems is
        // emptied.
        baseFragment.onRefresh2();

        getAdapter().multiChoice = false;

        getAdapter().checkedItems.clear();
        updateSubTitle();

        getAdapter().notifyDataSetChanged();

        // Cleared last so that updateSubTitle above still reaches the ending mode.
        actionMode = null;
    }
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

        // hide archive button if coffee table archive button is not show
        MenuItem itemMoveArchive = menu.findItem(R.id.menu_context_archive);
        // Archive is hidden when the weight is 1.0 and the coffee archive flag is off, or whenever
        // the general archive flag is off. Example: LibraryFragment has weight 2.0, so only the
        // general flag matters there.
        if ((baseFragment.getTabWeight() == 1.0f
                && !baseFragment.getResources().getBoolean(R.bool.tab_coffee_archive_enabled))
                || !baseFragment.getResources().getBoolean(R.bool.tab_general_archive_button_enabled)) {
            itemMoveArchive.setVisible(false);
        } else {
            itemMoveArchive.setVisible(true);
        }

        MenuItem itemMoveCoffeeToLibrary = menu.findItem(R.id.menu_context_move_from_coffee_to_library);
        // Move-to-library needs a selection, the resource flag, and one of the three listed
        // fragment types.
        if (getAdapter().checkedItems.size() > 0
                && collectionView.getResources().getBoolean(R.bool.tab_coffee_move_to_library_supported)
                && (baseFragment instanceof CoffeeTableFragment || baseFragment instanceof CollectionsOverviewFragment || baseFragment instanceof LicenseCollectionFragment)) {

            itemMoveCoffeeToLibrary.setEnabled(true);
            itemMoveCoffeeToLibrary.setVisible(true);
        } else {
            itemMoveCoffeeToLibrary.setEnabled(false);
            itemMoveCoffeeToLibrary.setVisible(false);
        }


        MenuItem itemDelete = menu.findItem(R.id.menu_context_delete);
        // Delete is enabled with a selection when coffee delete is allowed, or when the fragment
        // is neither a coffee table nor a collections overview. When disabled it stays visible
        // only in the library, dimmed to alpha 130. mutate keeps the alpha change off drawables
        // shared with other views.
        if (getAdapter().checkedItems.size() > 0
                && (collectionView.getResources().getBoolean(R.bool.tab_coffee_delete_enabled) || !(baseFragment instanceof CoffeeTableFragment) && !(baseFragment instanceof CollectionsOverviewFragment))
                ) {
            itemDelete.setEnabled(true);
            itemDelete.setVisible(true);
            if (itemDelete.getIcon() != null) {
                itemDelete.getIcon().mutate().setAlpha(255);
            }
        } else {
            itemDelete.setEnabled(false);

            if (baseFragment instanceof LibraryFragment) {
                itemDelete.setVisible(true);
            } else {
                itemDelete.setVisible(false);
            }

            if (itemDelete.getIcon() != null) {
                itemDelete.getIcon().mutate().setAlpha(130);
            }
        }

        MenuItem itemSelectAll = menu.findItem(R.id.menu_context_select_all);
        MenuItem itemDeselectAll = menu.findItem(R.id.menu_context_deselect_all);
        // Select all and deselect all exist only in the library.
        if (baseFragment instanceof LibraryFragment) {

            itemSelectAll.setEnabled(true);
            itemSelectAll.setVisible(true);
            itemDeselectAll.setEnabled(true);
            itemDeselectAll.setVisible(true);
        } else {
            itemSelectAll.setEnabled(false);
            itemSelectAll.setVisible(false);
            itemDeselectAll.setEnabled(false);
            itemDeselectAll.setVisible(false);
        }

        return false;
    }

    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }
    @Override
    public void onUpdateAdapterLicensesAfterDrag(License license, int position) {
        // finish the action mode once items have been dragged
        if (baseFragment.getView() != null && baseFragment.isAdded()) {
            // Posting defers finishing until the current drag handling returns. It is skipped when
            // the fragment has no view or is detached.
            baseFragment.getView().post(new Runnable() {
                @Override
                public void run() {
                    finishActionMode();
                }
            });
        }
    }

    public void onAddLicenseToContainer(String licenseUid, String dragSource){}

	public boolean isClickedCurrently() {
		return clickedAnItemOnCurrentGesture;
	}

	public void setClickedCurrently(boolean clickedCurrently) {
		this.clickedAnItemOnCurrentGesture = clickedCurrently;
	}

	public void closeIfNothingClicked() {
        // new Handler binds to the calling thread's Looper, so callers need a Looper thread. After
        // 150 ms the mode ends unless an item was checked in the meantime.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            if (!isClickedCurrently()) {
                finishActionMode();
            }
            }
        }, 150);
	}

	public boolean startMultiChoiceMode() {
		// Starts only when the fragment reports a document-type filter and multiChoice is off, and
		// the method returns false either way.
		if (baseFragment.hasDocumentTypeFilter() && !getAdapter().multiChoice) {
			// Start the CAB using the ActionMode.Callback defined above
			((AppCompatActivity)baseFragment.getActivity()).startSupportActionMode(this);
		}
		return false;
	}
}
