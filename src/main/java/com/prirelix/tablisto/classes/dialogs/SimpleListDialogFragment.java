/*
 * Shows a single-choice list in a dialog, reports the tapped index with an extra string to a
 * ValueListener, then closes itself shortly after. The factory stores the title, items,
 * preselected index and extra in the arguments, and onCreateDialog builds the list from them.
 * onItemSelected notifies the listener and schedules the close. The listener is a public field
 * that the caller sets and that is cleared on dismiss, so it must be assigned again for each
 * showing.
 */
package com.prirelix.tablisto.classes.dialogs;

import unnamed.R;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import unnamed.ValueListener;

public class SimpleListDialogFragment extends YMDialogFragment {
    public static final String LIST_DIALOG_TAG = SimpleListDialogFragment.class.getSimpleName();

    /**
     * Assigned by the caller rather than in onAttach. When it is null, a tap is simply not
     * reported.
     */
    public ValueListener listener;
    private String extra;

    public SimpleListDialogFragment() {
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Nothing is shown if the manager already holds a fragment under the same tag, so repeated
        // calls do not stack lists.
        if (manager.findFragmentByTag(tag) == null) {
        super.show(manager, tag);
        }
    }


    /**
     * Pass AdapterView.INVALID_POSITION (-1) as selectedPosition to start with no checked row.
     */
    public static SimpleListDialogFragment createWithItems(String title, ArrayList<String> items,
                                                           int selectedPosition,
                                                           String extra) {
        SimpleListDialogFragment fragment = new SimpleListDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putStringArrayList("listItems", items);
        args.putInt("selectedPosition", selectedPosition);
        args.putString("extra", extra);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String title = getArguments().getString("title");
        ArrayList<String> listItems = getArguments().getStringArrayList("listItems");
        this.extra = getArguments().getString("extra");
        // The factory always stores this key, so the default applies only to arguments built some
        // other way.
        int selectedPosition = getArguments().getInt("selectedPosition", AdapterView.INVALID_POSITION);

        final Dialog dialog = new Dialog(getActivity(), R.style.Theme_Default_Dialog);
        //styling
        dialog.setContentView(R.layout.dialog_simple_list);
        dialog.setCancelable(true);

        //title
        TextView titleTxtvw = (TextView) dialog.findViewById(R.id.main_dialog_title);
        titleTxtvw.setText(title);

        //list
        final ListView listview = (ListView) dialog.findViewById(R.id.dialog_list_view);
        listview.setAdapter(new ArrayAdapter<String>(dialog.getContext(), android.R.layout.simple_list_item_single_choice, listItems));

            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    listview.setItemChecked(position, true);
                    onItemSelected(position);
                }
            });

        if (selectedPosition != AdapterView.INVALID_POSITION) {
            listview.setItemChecked(selectedPosition, true);
        }

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // After dismissal onItemSelected skips notification until the caller assigns a listener
        // again.
        listener = null;
    }

    /**
     * usedPos goes to the listener unchanged, so tapping the third row reports 2.
     */
    public final void onItemSelected(int usedPos) {

        if (listener != null) {
            listener.onValueChanged(usedPos, extra);
        }

        // The 250 ms delay leaves the new check mark visible. The Handler binds to the calling
        // thread's looper, which is the main thread when called from a click. By then the screen
        // may be in the background (state saved) or rotated away (fragment detached).
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    dismissAllowingStateLoss();
                }
            }
        }, 250);
    }
}
