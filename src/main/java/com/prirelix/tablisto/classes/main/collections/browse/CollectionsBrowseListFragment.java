/*
 * Shows a browse panel with two single-choice lists: document types built from DocumentParser, and
 * categories supplied later by the host. The host activity must implement BrowseCallback. Clicking
 * a type highlights it and reports it with onItemSelected, while clicking a category reports it
 * with onItemChosen. selectDocType switches the visible list and starts a spinner that
 * setCategories or injectDependencies later hides. The visible list, highlighted type, categories
 * and panel weight are saved and restored across recreation.
 */
package com.prirelix.tablisto.classes.main.collections.browse;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prirelix.tablisto.classes.dialogs.YMDialogFragment;

import java.util.ArrayList;
import java.util.List;

import unnamed.R;
import unnamed.NavBrowseAdapter;
import unnamed.DocumentParser;

public class CollectionsBrowseListFragment extends YMDialogFragment implements AdapterView.OnItemClickListener {

    public static final String TAG = CollectionsBrowseListFragment.class.getSimpleName();

    /**
     * Keys for the saved instance state bundle; newInstance puts nothing under them.
     */
    private static final String ARG_VIEW_IN_MAINLAYOUT = "viewInMainLayout";
    private static final String ARG_DOCTYPE = "highlightedDocType";
    private static final String ARG_EXT = "highlightedDocTypeExtension";
    private static final String ARG_BT_CURRENTLY_SHOWN = "bundleDocTypesCurrentlyShown";
    private static final String ARG_CATEGORIES = "categories";

    private BrowseCallback callback;
    private DocumentParser dataProvider;

    private ViewGroup mainLayout;
    private NavBrowseAdapter categoriesAdapter;
    private NavBrowseAdapter docTypesAdapter;

    private ListView categoriesList;
    private ListView docTypesList;
    private Button backButton;
    private TextView rightTitle;
    private ProgressBar progressBar;
    private TextView noResultsMessage;

    private boolean rightNavigatorEnabled;
    private boolean rightNavigatorTitleEnabled;

    /**
     * -1 until a type is highlighted, either by a click, by selectDocType or by restored state.
     */
    private int highlightedDocType = -1;
    private String highlightedDocTypeExtension = null;

    /**
     * Matches the panel's layout weight: true means 25, false means 0; setNavigatorWeight keeps
     * the two in step.
     */
    private boolean viewInMainLayout = true;

    public interface BrowseCallback {

        void onCategoriesShown();

        void onItemSelected(NavBrowseItem selected);

        void onItemChosen(NavBrowseItem chosen);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(ARG_VIEW_IN_MAINLAYOUT, viewInMainLayout);
        outState.putInt(ARG_DOCTYPE, highlightedDocType);
        outState.putString(ARG_EXT, highlightedDocTypeExtension);
        // Records which list is on screen, so setupViews can bring the same one back.
        outState.putBoolean(ARG_BT_CURRENTLY_SHOWN, (docTypesList.getVisibility() == View.VISIBLE));
        if (categoriesAdapter != null) {
            List<NavBrowseItem> items = categoriesAdapter.getItems();
            outState.putParcelableArrayList(ARG_CATEGORIES, (ArrayList<NavBrowseItem>)items);
        }
        super.onSaveInstanceState(outState);
    }

    public CollectionsBrowseListFragment() {

    }

    public static CollectionsBrowseListFragment newInstance() {
        CollectionsBrowseListFragment fragment = new CollectionsBrowseListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rightNavigatorEnabled = getResources().getBoolean(R.bool.tab_browse_support_right_navigator);
        // Both flags come from the same resource, so the title updates exactly when the right
        // navigator is supported.
        rightNavigatorTitleEnabled = rightNavigatorEnabled;
        dataProvider = new DocumentParser();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement BrowseCallback fails here, before any callback can be
            // dispatched.
            callback = (BrowseCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement CallbackListener");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.collections_browse_list, container, false);
        mainLayout = (ViewGroup) root.findViewById(R.id.browse_list_main);

        progressBar = (ProgressBar) mainLayout.findViewById(R.id.progress_bar);
        noResultsMessage = (TextView) mainLayout.findViewById(R.id.no_results_found_msg);

        // The title and back button belong to the activity's layout, not this fragment's, so they
        // must exist when this view is built.
        rightTitle = (TextView) getActivity().findViewById(R.id.nav_drawer_right_title);
        backButton = (Button) getActivity().findViewById(R.id.nav_drawer_right_button_back);

        setupViews(savedInstanceState);

        // This runs after setupViews, so it overrides the back button visibility that
        // setCategoriesVisible set there.
        if (getResources().getBoolean(R.bool.tab_browse_support_right_navigator)) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCategories();
                }
            });
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.GONE);
        }

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // The weight is restored here rather than in onCreateView because setNavigatorWeight needs
        // getView(), which is only set once onCreateView returns. On a new instance the field is
        // true, so restoring true changes nothing.
        if (savedInstanceState != null) {
            setNavigatorWeight(savedInstanceState.getBoolean(ARG_VIEW_IN_MAINLAYOUT));
        }
    }

    private void setupViews(Bundle savedInstanceState) {

        // Doc types are set up first, so docTypesList exists when its visibility is read as the
        // fallback below.
        setupDocTypesList(mainLayout, savedInstanceState);
        setupCategoriesList(mainLayout, savedInstanceState);

        // A fresh start always shows the doc types list; a restore uses the saved flag, falling
        // back to the list's current visibility.
        boolean btCurrentlyShown = (savedInstanceState != null ? savedInstanceState.getBoolean(ARG_BT_CURRENTLY_SHOWN, (docTypesList.getVisibility() == View.VISIBLE)) : true);
        if (btCurrentlyShown) {
            setCategoriesVisible(false);
            setDocTypesVisible(true);
        } else {
            setCategoriesVisible(true);
            setDocTypesVisible(false);
        }
    }

    private void setupDocTypesList(View parent, Bundle savedInstanceState) {
        docTypesList = (ListView) parent.findViewById(R.id.browse_listview_doctypes);
        docTypesList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        docTypesAdapter = new NavBrowseAdapter(getActivity());
        docTypesList.setAdapter(docTypesAdapter);
        docTypesList.setOnItemClickListener(this);

        List<NavBrowseItem> docTypes = new ArrayList<NavBrowseItem>();

        List<Integer> types = dataProvider.getDocumentTypes(getActivity());
        List<String> extensions = dataProvider.getDocumentTypeExtensions(getActivity());

        // types and extensions are parallel lists read by the same index, so extensions needs at
        // least as many entries as types.
        for (int i = 0; i < types.size(); i++) {

            int type = types.get(i);
            String extension = extensions.get(i);

            NavBrowseItem item = new NavBrowseItem(0);
            item.setId(type);
            item.setLabel(extension);
            item.setValue(DocumentParser.getDocTypeLabel(getActivity(), type, extension, true));

            docTypes.add(item);
        }

        updateAdapter(docTypesAdapter, docTypes);

        // The highlight is restored only after the adapter is filled, so indexOfItem can find the
        // row.
        if (savedInstanceState != null) {
            int docType = savedInstanceState.getInt(ARG_DOCTYPE);
            String docTypeExt = savedInstanceState.getString(ARG_EXT);
            highlightDocType(docType, docTypeExt);
        }
    }

    private void setupCategoriesList(View parent, Bundle savedInstanceState) {
        categoriesList = (ListView) parent.findViewById(R.id.browse_listview_categories);
        categoriesList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        categoriesAdapter = new NavBrowseAdapter(getActivity());
        categoriesList.setAdapter(categoriesAdapter);
        categoriesList.setOnItemClickListener(this);

        if (savedInstanceState != null) {

            ArrayList<NavBrowseItem> retainedItems = savedInstanceState.getParcelableArrayList(ARG_CATEGORIES);

            categoriesAdapter.setItems(retainedItems);
            categoriesAdapter.notifyDataSetChanged();
        }
    }

    public void showCategories() {
        noResultsMessage.setVisibility(View.GONE);
        rightTitle.setText(R.string.categories);

        setDocTypesVisible(true);
        setCategoriesVisible(false);
        notifyCategoriesShown();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Any parent other than the categories list is treated as the doc types list.
        if (parent == categoriesList) {
            onCategoryClicked(position);
        } else {
            onDocTypeClicked(position);
        }
    }

    private void onDocTypeClicked(int position) {
        NavBrowseItem item = docTypesAdapter.getItemAt(position);
        highlightDocType(item.getId(), item.getLabel());
        dispatchItemSelected(item);
    }

    private void onCategoryClicked(int position) {
        NavBrowseItem item = categoriesAdapter.getItemAt(position);
        dispatchItemChosen(item);
    }

    private void dispatchItemSelected(NavBrowseItem item) {
        callback.onItemSelected(item);
    }

    private void dispatchItemChosen(NavBrowseItem item) {
        callback.onItemChosen(item);
    }

    private void notifyCategoriesShown() {
        callback.onCategoriesShown();
    }

    /**
     * The type and extension are stored even before the list exists, so later title and
     * all-category labels use them.
     */
    private void highlightDocType(int docType, String extension) {
        highlightedDocType = docType;
        highlightedDocTypeExtension = extension;
        if (docTypesList != null) {
            // Clearing both lists means highlighting a type also drops any checked category row.
            clearListChoices();
            int i = docTypesAdapter.indexOfItem(highlightedDocType, highlightedDocTypeExtension);
            // A negative index means no row matches, and then no row stays checked.
            if (i >= 0) {
                docTypesList.setItemChecked(i, true);
            }
        }
    }

    private void clearListChoices() {
        if (docTypesList != null)
            docTypesList.clearChoices();

        if (categoriesList != null)
            categoriesList.clearChoices();
    }

    /**
     * Only visibility changes here; the adapter contents stay as they are.
     */
    private void setDocTypesVisible(boolean visible) {
        docTypesList.setVisibility((visible ? View.VISIBLE : View.GONE));
    }

    /**
     * Showing categories also shows the back button and sets the title to the highlighted type's
     * label, when supported. Hiding them always hides the back button.
     */
    private void setCategoriesVisible(boolean visible) {
        if (visible) {
            if (rightNavigatorEnabled)
                backButton.setVisibility(View.VISIBLE);

            if (rightNavigatorTitleEnabled)
                rightTitle.setText(DocumentParser.getDocTypeLabel(getActivity(), highlightedDocType, highlightedDocTypeExtension, true));
        } else {
            backButton.setVisibility(View.GONE);
        }
        categoriesList.setVisibility((visible ? View.VISIBLE : View.GONE));
    }

    public void selectDocType(int type, String extension) {

        // Type 0 keeps the doc types list on screen. Any other type shows the categories list and
        // a spinner until categories arrive. For example, type 0 without right navigator support
        // shrinks the panel to weight 0.
        highlightDocType(type, extension);

        if (type == 0 && !getResources().getBoolean(R.bool.tab_browse_support_right_navigator)) {
            setNavigatorWeight(false);
        } else {
            setNavigatorWeight(true);
        }

        if (type == 0) {
            noResultsMessage.setVisibility(View.GONE);
            setDocTypesVisible(true);
            setCategoriesVisible(false);
            setProgressVisible(false);
        } else {
            setDocTypesVisible(false);
            setCategoriesVisible(true);
            setProgressVisible(true);
        }
    }

    private void setNavigatorWeight(boolean weight) {

        // Only a real change touches the layout. The fragment's parent must sit in a LinearLayout,
        // since its params are cast to LinearLayout.LayoutParams.
        if (viewInMainLayout != weight) {
            viewInMainLayout = weight;

            ViewGroup parent = (ViewGroup) getView().getParent();
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) parent.getLayoutParams();
            params.weight = (viewInMainLayout ? 25 : 0);
            parent.setLayoutParams(params);
        }
    }

    private void setProgressVisible(boolean visible) {
        progressBar.setVisibility((visible ? View.VISIBLE : View.GONE));
    }

    public void setCategories(List<NavBrowseItem> items) {

        // A null or empty list goes to the no-results path instead of building an all entry.
        if (items == null || items.size() == 0) {

            injectDependencies();

        } else {

            // The all entry is inserted into the caller's list, which must therefore be mutable.
            // For example, [A, B] becomes [All, A, B].
            addAllCategory(items);
            updateAdapter(categoriesAdapter, items);
        }

        if (categoriesList != null) {
            // Checking row 0 is posted so it runs after the list has taken the new adapter data.
            // With [All, A, B], the all entry ends up checked, while an empty adapter leaves
            // nothing checked.
            categoriesList.post(new Runnable() {
                @Override
                public void run() {
                    if (categoriesAdapter.getCount() > 0)
                        categoriesList.setItemChecked(0, true);
                }
            });
        }
    }

    /**
     * The all entry has id -1 and carries the highlighted extension as its label. Its text is the
     * R.string.alle string, a space, then the highlighted type's label.
     */
    private void addAllCategory(List<NavBrowseItem> items) {
        String title = getString(R.string.alle) + " " + DocumentParser.getDocTypeLabel(getActivity(), highlightedDocType, highlightedDocTypeExtension, true);

        NavBrowseItem allItem = new NavBrowseItem(1);
        allItem.setValue(title);
        allItem.setId(-1);
        allItem.setLabel(highlightedDocTypeExtension);

        items.add(0, allItem);
    }

    /**
     * Unlike injectDependencies, this leaves the list's visibility and the spinner as they are,
     * and hides the no-results message.
     */
    public void clearCategories() {
        categoriesAdapter.setItems(new ArrayList<NavBrowseItem>());
        categoriesAdapter.notifyDataSetChanged();
        noResultsMessage.setVisibility(View.GONE);
    }

    /**
     * Empties the categories list, hides it and shows the no results message.
     */
    public void injectDependencies() {
        List<NavBrowseItem> newItems = new ArrayList<NavBrowseItem>();
        categoriesAdapter.setItems(newItems);
        categoriesList.setVisibility(View.GONE);
        noResultsMessage.setVisibility(View.VISIBLE);
        // The spinner started by selectDocType is hidden, so the no-results message takes its
        // place.
        setProgressVisible(false);
    }

    /**
     * Both adapters share this path, so a successful load always hides the spinner and the
     * no-results message.
     */
    private void updateAdapter(NavBrowseAdapter adapter, List<NavBrowseItem> items) {
        noResultsMessage.setVisibility(View.GONE);
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
        setProgressVisible(false);
    }
}
