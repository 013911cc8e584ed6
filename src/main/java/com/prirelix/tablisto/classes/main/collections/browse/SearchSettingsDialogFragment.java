/*
 * Builds a dialog anchored to the top right with four radio groups (sort order, read status,
 * search scope and filter group) and reports each new selection to the host activity. newInstance
 * stores the starting values and the search term as arguments. onCreateDialog reads them back, or
 * after recreation the values saved by onSaveInstanceState, then creates the buttons and checks
 * the starting ones. Each group's listener collects the current choice of all four groups and
 * passes the full set to CallbackListener.onSearchSettingsChanged. Sort and scope buttons carry
 * their string id as the view tag, while read-status and filter buttons carry their number as the
 * view id.
 */
package com.prirelix.tablisto.classes.main.collections.browse;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.prirelix.tablisto.classes.dialogs.YMDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.R;
import unnamed.SettingsMapper;

public class SearchSettingsDialogFragment extends YMDialogFragment {

    /**
     * The first four keys are used both in the arguments and in the saved state; the search term
     * key is used only in the arguments.
     */
    private static final String PARAM_INITIAL_SORT_ID = "PARAM_INITIAL_SORT_ID";
    private static final String PARAM_INITIAL_READ_ID = "PARAM_INITIAL_READ_ID";
    private static final String PARAM_INITIAL_SCOPE_ID = "PARAM_INITIAL_SCOPE_ID";
    private static final String PARAM_INITIAL_FILTER_GROUP_ID = "PARAM_INITIAL_FILTER_GROUP_ID";
    private static final String PARAM_SEARCH_TERM = "PARAM_SEARCH_TERM";

    public static final String TAG = SearchSettingsDialogFragment.class.getSimpleName();

    /**
     * Sort ids in the order their buttons appear; each id is stored as its button's tag and sent
     * back unchanged as sortOrder, the empty-string entry included.
     */
    private static final List<String> SORT_IDS = Arrays.asList(
            "", "populair", "titlea", "titlez", "pricelow", "pricehigh"
    );
    
    /**
     * Scope ids, handled like SORT_IDS: they set the button order, are stored as tags and are
     * reported as searchScope.
     */
    private static final List<String> SCOPE_IDS = Arrays.asList(
            "title", "author", ""
    );

    /**
     * The four groups are set in onCreateDialog and read by every listener, so all of them must be
     * assigned before any add*Options call.
     */
    private RadioGroup sortOrderGroup;

    private RadioGroup readStatusGroup;

    private RadioGroup searchScopeGroup;

    private RadioGroup filterGroup;
    private View filterGroupLabel;

    /**
     * Host activity, set in onAttach; each selection change is reported here.
     */
    private CallbackListener callbackListener;

    public interface CallbackListener {
        /**
         * Receives the whole current selection, not just the group that changed; readStatusId and
         * filterGroupId are button ids, and sortOrder or searchScope is null when that group has
         * nothing checked.
         */
        void onSearchSettingsChanged(String sortOrder, int readStatusId, String searchScope, int filterGroupId);
    }

    @Override
    public void show(FragmentManager supportFragmentManager, String tag) {
        // Skips showing only when called with TAG while a fragment under TAG is already in the
        // manager, so repeated calls don't stack copies; any other tag, null included, shows the
        // dialog.
        if (tag == null
                || !tag.equals(TAG)
                || supportFragmentManager.findFragmentByTag(tag) == null) {
            super.show(supportFragmentManager, tag);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Turns a failed cast into an exception naming the interface the activity has to
        // implement.
        try {
            callbackListener = (CallbackListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement SearchSettingsDialogFragment.CallbackListener");
        }
    }

    /**
     * searchTerms only decides whether the message is shown and whether the sort buttons are
     * enabled; the other values pick the buttons checked at first.
     */
    public static SearchSettingsDialogFragment newInstance(String searchTerms, String sortOrder, int readStatusId, String searchScope, int filterGroupId) {
        SearchSettingsDialogFragment fragment = new SearchSettingsDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString(PARAM_SEARCH_TERM, searchTerms);
        arguments.putString(PARAM_INITIAL_SORT_ID, sortOrder);
        arguments.putInt(PARAM_INITIAL_READ_ID, readStatusId);
        arguments.putString(PARAM_INITIAL_SCOPE_ID, searchScope);
        arguments.putInt(PARAM_INITIAL_FILTER_GROUP_ID, filterGroupId);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The groups exist only after onCreateDialog has run, so without a dialog no selection is
        // written.
        if (getDialog() != null) {
            // Sort and scope are saved as tags, read status and filter as button ids, matching the
            // form in which onCreateDialog hands them to the add*Options methods.
            outState.putString(PARAM_INITIAL_SORT_ID, checkedTag(sortOrderGroup));
            outState.putInt(PARAM_INITIAL_READ_ID, readStatusGroup.getCheckedRadioButtonId());
            outState.putString(PARAM_INITIAL_SCOPE_ID, checkedTag(searchScopeGroup));
            outState.putInt(PARAM_INITIAL_FILTER_GROUP_ID, filterGroup.getCheckedRadioButtonId());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.Theme_Dialog_SlideIn_FromRight);

        // Copies the window's current attributes before changing gravity, so the theme's other
        // window settings stay in place.
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.copyFrom(dialog.getWindow().getAttributes());
        wmlp.gravity = Gravity.RIGHT | Gravity.TOP;
        dialog.getWindow().setAttributes(wmlp);

        // After recreation the saved selection takes precedence over the arguments.
        int readStatusId = savedInstanceState == null
                ? getArguments().getInt(PARAM_INITIAL_READ_ID)
                : savedInstanceState.getInt(PARAM_INITIAL_READ_ID);
        String scopeId = savedInstanceState == null
                ? getArguments().getString(PARAM_INITIAL_SCOPE_ID)
                : savedInstanceState.getString(PARAM_INITIAL_SCOPE_ID);
        String sortId = savedInstanceState == null
                ? getArguments().getString(PARAM_INITIAL_SORT_ID)
                : savedInstanceState.getString(PARAM_INITIAL_SORT_ID);
        int filterGroupId = savedInstanceState == null
                ? getArguments().getInt(PARAM_INITIAL_FILTER_GROUP_ID)
                : savedInstanceState.getInt(PARAM_INITIAL_FILTER_GROUP_ID);
        // The search term is not saved and always comes from the arguments.
        String searchQuery = getArguments().getString(PARAM_SEARCH_TERM);

        // The content view must be set before the findViewById calls below can find these views.
        dialog.setContentView(R.layout.dialog_search_settings);

        TextView searchInfo = (TextView) dialog.findViewById(R.id.search_settings_message);
        // The message is shown only when there is a search term.
        searchInfo.setVisibility(TextUtils.isEmpty(searchQuery) ? View.GONE : View.VISIBLE);

        sortOrderGroup = (RadioGroup) dialog.findViewById(R.id.search_settings_sort_order_radio_group);
        readStatusGroup = (RadioGroup) dialog.findViewById(R.id.search_settings_read_status_radio_group);
        searchScopeGroup = (RadioGroup) dialog.findViewById(R.id.search_settings_search_scope_radio_group);
        filterGroup = (RadioGroup) dialog.findViewById(R.id.search_settings_filter_group_radio_group);
        filterGroupLabel = dialog.findViewById(R.id.search_settings_filter_group_label);

        // Sort buttons are enabled only when the search term is empty; with a term they are shown
        // but disabled.
        addSortOptions(sortId, TextUtils.isEmpty(searchQuery));
        addReadStatusOptions(readStatusId);
        addScopeOptions(scopeId);
        addFilterGroupOptions(filterGroupId);

        return dialog;
    }

    /**
     * Adds one button per SORT_IDS entry and checks the one whose id equals initialId; a null or
     * unknown initialId leaves the group unchecked.
     */
    private void addSortOptions(String initialId, boolean enabled) {
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // getDialog() is still null while onCreateDialog builds the groups, so the initial
                // setChecked and check calls don't reach the callback; unchecking the previous
                // button also fires with isChecked false and is ignored, so one change gives one
                // callback.
                if (getDialog() != null & isChecked) {
                    String sortId = (String) buttonView.getTag();
                    // The other groups are read at click time so the callback carries the full
                    // current state.
                    String searchScopeId = checkedTag(searchScopeGroup);
                    callbackListener.onSearchSettingsChanged(sortId, readStatusGroup.getCheckedRadioButtonId(), searchScopeId, filterGroup.getCheckedRadioButtonId());
                }
            }
        };

        for (String sortId : SORT_IDS) {
            // Passing -1, which is View.NO_ID, leaves the id to RadioGroup, which assigns one when
            // the button is added; these buttons are therefore identified by their tags.
            RadioButton button = addRadioButton(sortOrderGroup, getString(SettingsMapper.sortOrderResId(sortId)), -1, sortId, onCheckedChangeListener);
            if (!enabled) {
                button.setEnabled(false);
            }

            if (initialId != null && sortId.equals(initialId)) {
                button.setChecked(true);
            }
        }
    }

    /**
     * Follows the same pattern as addSortOptions for the scope group, without disabling; the tag
     * of the newly checked button becomes searchScope.
     */
    private void addScopeOptions(String initialId) {
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (getDialog() != null & isChecked) {
                    String scopeId = (String) buttonView.getTag();
                    String sortId = checkedTag(sortOrderGroup);
                    callbackListener.onSearchSettingsChanged(sortId, readStatusGroup.getCheckedRadioButtonId(), scopeId, filterGroup.getCheckedRadioButtonId());
                }
            }
        };

        for (String scopeId : SCOPE_IDS) {
            RadioButton button = addRadioButton(searchScopeGroup, getString(SettingsMapper.searchScopeResId(scopeId)), -1, scopeId, onCheckedChangeListener);

            if (initialId != null && scopeId.equals(initialId)) {
                button.setChecked(true);
            }
        }
    }

    /**
     * Adds three buttons whose ids 0, 1 and 2 are the read-status values reported back, then
     * checks readStatusId; their tags are null.
     */
    private void addReadStatusOptions(int readStatusId) {
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (getDialog() != null & isChecked) {
                    String sortId = checkedTag(sortOrderGroup);
                    String searchScopeId = checkedTag(searchScopeGroup);
                    // The button's own id is the read-status value.
                    callbackListener.onSearchSettingsChanged(sortId, buttonView.getId(), searchScopeId, filterGroup.getCheckedRadioButtonId());
                }
            }
        };

        addRadioButton(readStatusGroup, getString(SettingsMapper.readingStateResId(0)), 0, null, onCheckedChangeListener);
        addRadioButton(readStatusGroup, getString(SettingsMapper.readingStateResId(1)), 1, null, onCheckedChangeListener);
        addRadioButton(readStatusGroup, getString(SettingsMapper.readingStateResId(2)), 2, null, onCheckedChangeListener);

        // check goes by id, so readStatusId must be 0, 1 or 2 for a button to end up checked.
        readStatusGroup.check(readStatusId);
    }

    /**
     * Creates one button per value in the filter group resource array, using the value as the
     * button id, checks filterGroupId, and hides the group and its label when the array is empty.
     */
    private void addFilterGroupOptions(int filterGroupId) {
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (getDialog() != null & isChecked) {
                    String sortId = checkedTag(sortOrderGroup);
                    String searchScopeId = checkedTag(searchScopeGroup);
                    callbackListener.onSearchSettingsChanged(sortId, readStatusGroup.getCheckedRadioButtonId(), searchScopeId, buttonView.getId());
                }
            }
        };

        int[] filterGroups = getResources().getIntArray(R.array.tab_browse_filter_groups);
        List<Integer> filterGroupIds = new ArrayList<>();

        // The loop variable shadows the field, hence this.filterGroup for the group.
        for (int filterGroup : filterGroups) {
            filterGroupIds.add(filterGroup);
            addRadioButton(this.filterGroup, getString(SettingsMapper.searchFilterGroupResId(filterGroup)), filterGroup, null, onCheckedChangeListener);
        }
        this.filterGroup.check(filterGroupId);

        // filterGroupIds serves only to count the buttons added; an empty resource array gives
        // size 0 and both views become GONE.
        if (filterGroupIds.size() <= 0) {
            this.filterGroup.setVisibility(View.GONE);
            filterGroupLabel.setVisibility(View.GONE);
        } else {
            this.filterGroup.setVisibility(View.VISIBLE);
            filterGroupLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The tag of the group's checked button, or null when none is checked.
     */
    private String checkedTag(RadioGroup group) {
        // Searches the dialog's views, so the dialog must exist; each caller checks getDialog()
        // first.
        RadioButton button = (RadioButton) getDialog().findViewById(group.getCheckedRadioButtonId());
        return button != null ? (String) button.getTag() : null;
    }

    /**
     * Appends at the end of the group, so buttons appear in the order they are added; the listener
     * is attached before any setChecked, so later checks reach it.
     */
    private RadioButton addRadioButton(RadioGroup group, String label, int id, String tag, CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        RadioButton button = new RadioButton(getContext());
        button.setText(label);
        button.setOnCheckedChangeListener(checkedChangeListener);
        button.setTag(tag);
        button.setId(id);
        group.addView(button, group.getChildCount());

        return button;
    }

}
