/*
 * A page, driven by a PageActionListener, that lets the signed-in user tick interest categories.
 * On creation it fetches the category list from the kiosk API, marks those whose ids appear in the
 * user's comma-separated interest string, and shows them as checkbox rows. Tapping next rebuilds
 * that string from the checked rows, commits it to the local user record and sends it with gender
 * and birthday to the exchange API. Success asks the listener to refresh and failure shows an
 * error dialog, while back only notifies the listener.
 */
package com.prirelix.tablisto.classes.personal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prirelix.tablisto.classes.connect.ApiClientYmExchange;
import com.prirelix.tablisto.classes.connect.ApiClientYmKiosk;
import com.prirelix.tablisto.classes.connect.response.YMResponse;
import com.prirelix.tablisto.classes.connect.response.YMResponseGetCategories;
import com.prirelix.tablisto.classes.dialogs.SimpleMessageDialogFragment;
import com.prirelix.tablisto.classes.main.collections.browse.NavBrowseItem;
import com.prirelix.tablisto.classes.model.user.User;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import unnamed.R;
import unnamed.CategoryItem;
import unnamed.PageActionListener;
import unnamed.AccountManager;

public class PersonalCategoriesFragment extends PersonalPageFragment implements View.OnClickListener {

    public static final String TAG = PersonalCategoriesFragment.class.getCanonicalName();

    private Button nextButton;
    private Button backButton;
    private ListView listView;
    private ProgressBar progressBar;
    /**
     * Created only once categories arrive; until then the list has no adapter, so its empty view
     * shows and buildInterestCategories sees no rows.
     */
    private ArrayAdapter<CategoryItem> categoriesAdapter;

    public static PersonalCategoriesFragment newInstance() {
        PersonalCategoriesFragment myFragment = new PersonalCategoriesFragment();
        return myFragment;
    }

    @Override
    public final int getTitleRes() {
        return R.string.dialog_personal_categories_title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_personal_categories, container, false);
        nextButton = (Button) view.findViewById(R.id.dialog_personal_categories_button_next);
        backButton = (Button) view.findViewById(R.id.dialog_personal_categories_button_back);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        TextView empty = (TextView) view.findViewById(R.id.dialog_personal_categories_no_results);
        listView = (ListView) view.findViewById(R.id.dialog_personal_categories_listview);
        // The empty view appears whenever the list has no adapter or an empty one, which covers
        // both the time before loading and a load that returns nothing.
        listView.setEmptyView(empty);
        loadCategories();
        nextButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        // The listener is not kept across recreation. It is looked up again by the tag saved in
        // onSaveInstanceState, so the listener fragment must be registered under a tag equal to
        // its getTitle() value.
        if (savedInstanceState != null) {
            String listenerTag = savedInstanceState.getString("BUNDLE_LISTENER_TAG", null);
            if ((listenerTag != null) && (getActivity() != null)) {
                Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(listenerTag);
                if ((fragment != null) && (fragment instanceof PageActionListener)) {
                    setListener((PageActionListener) fragment);
                }
            }
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the listener's title as the tag that onCreateView uses to find it again; with no
        // listener a null is stored and no lookup happens.
        String listenerTag = listener == null ? null : listener.getTitle();
        outState.putString("BUNDLE_LISTENER_TAG", listenerTag);
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onClick(View v) {
        // Next does not advance the page directly; the outcome of saveCategories decides whether
        // the listener is asked to refresh.
        int id = v.getId();
        if(id == backButton.getId()) {
            notifyBack();
        } else if(id == nextButton.getId()) {
            saveCategories();
        }
    }

    private void loadCategories() {
        // Every response path hides the progress bar again: showCategories on success,
        // hideProgress on an unsuccessful status or a transport failure.
        progressBar.setVisibility(View.VISIBLE);
        User user  = AccountManager.getUser(getActivity());
        String loginHash = user.getLoginHash();
        String id = user.getUid();
        // The callback may run after the fragment is detached, so each branch checks isAdded
        // before touching views or the context.
        ApiClientYmKiosk.getApiClient(getContext()).getCategories(90, null, loginHash, id, new Callback<YMResponseGetCategories>() {
            @Override
            public void success(YMResponseGetCategories ymResponse, Response response) {
                handleCategories(ymResponse);
            }

            private void handleCategories(YMResponseGetCategories response) {
                if (!response.isSuccessStatus()) {
                    if (isAdded()) {
                        hideProgress();
                    }
                } else {
                    if (isAdded()) {
                        List<NavBrowseItem> categories = response.getNavBrowseItems();
                        showCategories(categories);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                hideProgress();
            }
        });
    }

    private void hideProgress() {
        if (isAdded()) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void showCategories(List<NavBrowseItem> categories) {
        if (isAdded()) {
            progressBar.setVisibility(View.GONE);
            String interestCategories = AccountManager.getUser(getContext()).getInterestCategories();
            ArrayList<Integer> selectedCategories = new ArrayList<>();
            if (!TextUtils.isEmpty(interestCategories)) {
                // Interest ids are stored as a comma-separated string, e.g. "3,17" yields [3, 17];
                // a token that is not a plain integer, such as one with a space, makes
                // Integer.valueOf throw NumberFormatException.
                String[] interests = interestCategories.split(",");
                for (String interestId : interests) {
                    selectedCategories.add(Integer.valueOf(interestId));
                }
            }
            ArrayList<CategoryItem> items = new ArrayList<>();
            for (NavBrowseItem category : categories) {
                // A category starts checked when its id is in the stored list; with the example
                // above, ids 3 and 17 start ticked and all others unticked.
                boolean isChecked = selectedCategories.contains(category.getId());
                CategoryItem item = new CategoryItem(category.getId(), category.getValue(), isChecked);
                items.add(item);
            }
            categoriesAdapter = new CategoryAdapter(getContext(), R.layout.row_item_checkbox, items);
            listView.setAdapter(categoriesAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The row's CategoryItem is the source of truth: the tap flips its flag,
                    // mirrors it into the list's checked state and redraws so getView repaints the
                    // checkbox.
                    CategoryItem item = (CategoryItem) parent.getItemAtPosition(position);
                    item.checked = !item.checked;
                    listView.setItemChecked(position, item.checked);
                    categoriesAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void saveCategories() {
        User user = AccountManager.getUser(getContext());
        String loginHash = user.getLoginHash();
        String id = user.getUid();
        String gender = user.getGender();

        // update categories of user and persist in db
        String categories = buildInterestCategories();
        // The local record is updated and committed before the server call, so the new interests
        // stay stored on the device whatever the server answers.
        user.setInterestCategories(categories);
        try {
            user.commit();
        } catch (SQLException e) {
        }
        // save categories on server
        ApiClientYmExchange.getApiClient(getContext()).updateUserDetails(loginHash, id, gender, user.getBirthday("yyyy-MM-dd"), user.getInterestCategories(), new Callback<YMResponse>() {
            @Override
            public void success(YMResponse ymResponse, Response response) {
                handleSaveResponse(ymResponse);
            }

            public void failure(RetrofitError error) {
                onSaveFailed();
            }

            // A reply with a non-success status is handled like a transport failure.
            private void handleSaveResponse(YMResponse response) {
                if (response.isSuccessStatus()) {
                    onSaveSucceeded();

                } else {
                    onSaveFailed();
                }
            }
        });
    }

    /**
     * Walks every row the list reports and joins the ids of checked items with commas, e.g.
     * checked ids 3 and 17 give "3,17"; with no rows or none checked the result is an empty
     * string.
     */
    private String buildInterestCategories() {
        List<Integer> selectedCategories = new ArrayList<>();
        for (int i = 0; i < listView.getCount(); i++) {
            CategoryItem item = (CategoryItem) listView.getItemAtPosition(i);
            if (item.checked) {
                selectedCategories.add(item.id);
            }
        }
        return TextUtils.join(",", selectedCategories);
    }

    public final void onSaveSucceeded() {
        if (listener != null) {
            listener.onRefresh();
        }
    }

    public final void onSaveFailed() {
        // getString and getFragmentManager need an attached fragment, so a failure that arrives
        // after detaching is dropped.
        if (!isAdded()) {
            return;
        }
        SimpleMessageDialogFragment dialog = SimpleMessageDialogFragment.createErrorMessage(
                getString(R.string.dialog_profile_data_failed_saving_title),
                getString(R.string.dialog_profile_data_failed_saving_message)
        );
        dialog.show(getFragmentManager(), SimpleMessageDialogFragment.MESSAGE_DIALOG_TAG);
    }

    final class CategoryAdapter extends ArrayAdapter<CategoryItem> {

        /**
         * Holds the same CategoryItem objects as the list given to the superclass, so a toggle
         * made through getItemAtPosition is seen here when getView reads by position.
         */
        private ArrayList<CategoryItem> items;

        final class ViewHolder {
            CheckBox checkBox;
        }

        public CategoryAdapter(Context context, int textViewResourceId, ArrayList<CategoryItem> list) {
            super(context, textViewResourceId, list);
            items = new ArrayList<>();
            items.addAll(list);
        }

        @SuppressLint("InflateParams")
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a new row is inflated and its checkbox cached in a ViewHolder
            // only when no view is offered for reuse.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.row_item_checkbox, null);

                holder = new ViewHolder();
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.row_item_checkbox);
                // The checkbox takes no clicks or focus, so a tap reaches the list's item click
                // listener, which performs the toggle.
                holder.checkBox.setClickable(false);
                holder.checkBox.setFocusable(false);
                holder.checkBox.setFocusableInTouchMode(false);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            CategoryItem categoryItem = items.get(position);
            holder.checkBox.setText(categoryItem.label);
            holder.checkBox.setChecked(categoryItem.checked);
            holder.checkBox.setTag(categoryItem);

            return convertView;
        }
    }
}
