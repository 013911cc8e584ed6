/*
 * Full-screen dialog that lists the table of contents from the shared TocTree singleton through a
 * TocAdapter. The host activity must implement Listener. Tapping a node sends it the node's
 * resource id, start and href, then closes the dialog. newInstance passes arguments that
 * onCreateDialog reads before onCreateView builds the list. The search field filters the adapter
 * and shows a clear icon while it holds text. The open-all and close-all actions clear that
 * filter, change the shared tree, and reload the adapter.
 */
package com.prirelix.tablisto.reader.toc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.prirelix.tablisto.classes.dialogs.YMDialogFragment;

import unnamed.R;
import android.support.v4.content.ContextCompat;
import unnamed.Listener;
import unnamed.TocAdapter;
import unnamed.TocNode;
import unnamed.TocTree;
import unnamed.ViewAnimations;

public class TocFragment extends YMDialogFragment implements OnItemClickListener {
    public final static String TAG = TocFragment.class.getSimpleName();

    /*
     * MEMBERS
     */
    private ListView listView;

    private Drawable clearIcon;
    private EditText searchEdit;

    /**
     * Passed to the adapter, which receives it as the item to highlight.
     */
    private String highlightItem;
    private TocAdapter adapter;
    /**
     * When true, every node starts expanded even if the resource default says otherwise.
     */
    private boolean openAllAtStart;

    /*
     * INTERFACES
     */

    private Listener listener;

    /**
     * The argument keys must match the ones read in onCreateDialog, including the spelling
     * "itemStringToHighligh".
     */
    public static TocFragment newInstance(boolean openAllAtStart, String item) {
        Bundle arguments = new Bundle();
        arguments.putBoolean("openAllAtStart", openAllAtStart);
        arguments.putString("itemStringToHighligh", item);
        TocFragment fragment = new TocFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /*
     * FRAGMENT LIFECYCLE METHODS
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener makes onItemClick skip the callback once the activity has gone.
        this.listener = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement Listener fails right away, with a message naming the
            // activity.
            this.listener = (Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement TocListener");
        }
    }

    /*
     * DIALOG FRAGMENT OVERRIDE METHODS
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Activity activity = getActivity();
        final boolean suppressForTablet = getResources().getBoolean(R.bool.reader_remove_status_bar);
        ViewAnimations.setLowProfileUi(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments are read here, so the fields are set before onCreateView passes them to the
        // adapter.
        openAllAtStart = getArguments().getBoolean("openAllAtStart");
        highlightItem = getArguments().getString("itemStringToHighligh");
        // These flags go on the host activity's window, not on the dialog's.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        int themeId = R.style.Theme_Dialog_Fullsreen_SlideIn_FromRight;
        final Dialog dialog = new Dialog(getActivity(), themeId);
        // Cancelable on touch outside
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // With ADJUST_PAN the keyboard pans the window instead of resizing the list layout.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        final View rootView = inflater.inflate(R.layout.reader_toc_main, container);

        // add listener to outer view to dismiss the fragment
        final ViewGroup mainView = (ViewGroup) rootView.findViewById(R.id.TocMainLayout);
        // A tap on the outer area dismisses the dialog. The inner layout below absorbs its own
        // taps, so only taps outside the content close it.
        mainView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mainView.requestFocus();

        final View innerView = rootView.findViewById(R.id.TocInnerLayout);
        innerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // consumes clicks so they do not reach the outer view
            }
        });

        final TocTree toc = TocTree.getInstance();

        // In the collapsed case every node is hidden first, and only then is the root expanded.
        // The list therefore starts from whatever expandRoot makes visible.
        if (getResources().getBoolean(R.bool.reader_toc_open_nodes_by_default) || openAllAtStart)
            toc.expandAll();
        else {
            toc.setAllVisible(false);
            toc.expandRoot();
        }
        // The adapter gets the items visible at this moment. Later changes to the tree reach it
        // only through reload.
        adapter = new TocAdapter(getActivity(), toc.getVisibleItems(), highlightItem);

        this.listView = (ListView) rootView.findViewById(R.id.TocListView);
        this.listView.setAdapter(adapter);
        this.listView.setTextFilterEnabled(true);
        this.listView.setOnItemClickListener(this);

        this.setupButtons(rootView);

        this.searchEdit = (EditText) rootView.findViewById(R.id.toc_text_search);
        this.searchEdit.setText("");
        this.searchEdit.addTextChangedListener(new SearchTextWatcher());
        Context context = rootView.getContext();
        this.clearIcon = ContextCompat.getDrawable(context, R.drawable.button_edittext_clear);
        this.clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());

        this.searchEdit.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // Index 2 is the right-hand compound drawable, which is present only while the
                // field holds text.
                if (searchEdit.getCompoundDrawables()[2] != null) {
                    if (e.getAction() == MotionEvent.ACTION_UP) {
                        // Counts as a tap on the clear icon when the lift point lies within the
                        // icon's width from the right padding. Example: width 400, right padding
                        // 10 and icon 40 mean any x above 350.
                        if (e.getX() > searchEdit.getWidth() - searchEdit.getPaddingRight() - clearIcon.getIntrinsicWidth()) {
                            // openAllItems clears the text and filter and expands the whole tree
                            // before the icon is removed.
                            openAllItems();
                            searchEdit.setCompoundDrawables(null, null, null, null);
                        }
                    }
                }
                // Returning false lets the EditText still handle the touch as usual.
                return false;
            }
        });
        return rootView;
    }


    /*
     * INTERFACES
     */

    final class SearchTextWatcher implements TextWatcher {
        private SearchTextWatcher() {
        }

        @Override
        public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            // Reads the field's current text instead of the argument s.
            boolean empty = (searchEdit.getText().toString().equals(""));
            searchEdit.setCompoundDrawables(null, null, (empty) ? null : clearIcon, null);
        }

        @Override
        public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        @Override
        public final void afterTextChanged(final Editable e) {
            if (adapter != null) {

                // A null searchText counts as empty. After clearFilter sets it to null and then
                // calls setText(""), old and new are both "" and no filtering runs.
                String previousText = (adapter.searchText == null) ? "" : adapter.searchText;
                String currentText = (e.toString() == null) ? "" : e.toString();
                if (!previousText.equals(currentText)) {
                    // Stores the text before filtering, so the adapter already holds the new
                    // search text when the filter runs.
                    adapter.searchText = e.toString();
                    adapter.getFilter().filter(e);
                }
            }
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Looks up the item through the list view, so the position refers to the list as currently
        // filtered.
        TocNode node = (TocNode) listView.getItemAtPosition(position);
        if (listener != null && node != null)
            listener.onEvent(node.resourceId, (int) node.start, node.href);
        // Closes the dialog on every tap, even when no listener or node is present.
        dismiss();
    }

    private void setupButtons(View view) {

        final ImageButton openAllButton = (ImageButton) view.findViewById(R.id.icon_open_all_items);
        // The open-all and close-all buttons are hidden unless the tree has three levels.
        if (!TocTree.getInstance().hasThreeLevels()) {
            openAllButton.setVisibility(View.GONE);
        } else {
            openAllButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    openAllItems();
                }
            });
        }

        final ImageButton closeAllButton = (ImageButton) view.findViewById(R.id.icon_close_all_items);
        if (!TocTree.getInstance().hasThreeLevels()) {
            closeAllButton.setVisibility(View.GONE);
        } else {
            closeAllButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    closeAllItems();
                }
            });
        }

        final Button cancelButton = (Button) view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }


    private void clearFilter() {
        if (adapter != null) {
            // Nulled before the text is reset, so the watcher sees no change and skips the filter.
            adapter.searchText = null;
        }
        searchEdit.setText("");
    }

    public final void openAllItems() {
        final TocTree tree = TocTree.getInstance();
        // Clears the search first, so the reloaded adapter shows the expanded tree without a
        // filter.
        this.clearFilter();
        tree.expandAll();
        if (adapter != null)
            adapter.reload();

    }

    public final void closeAllItems() {
        final TocTree tree = TocTree.getInstance();
        // Clears the filter, collapses through the shared tree, and then reloads so the list
        // matches the tree.
        this.clearFilter();
        tree.expandRoot();
        tree.setAllVisible(false);
        if (adapter != null)
            adapter.reload();
    }
}
