package com.prirelix.tablisto.classes.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prirelix.tablisto.classes.personal.PersonalCategoriesFragment;
import com.prirelix.tablisto.classes.personal.PersonalDetailsFragment;
import com.prirelix.tablisto.classes.personal.PersonalPageFragment;

import unnamed.PageActionListener;
import unnamed.R;

/**
 * Hosts the personal pages: gender and birthday first, then the interest categories. It is shown
 * under TAG, which the pages find again through getTitle after a re-creation. Saving the
 * categories closes it.
 */
public class PersonalDetailsDialogFragment extends YMDialogFragment implements PageActionListener {

    public static final String TAG = PersonalDetailsDialogFragment.class.getSimpleName();

    private TextView titleView;

    public static PersonalDetailsDialogFragment newInstance() {
        return new PersonalDetailsDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.Theme_Default_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_personal_details_host, container, false);
        titleView = (TextView) view.findViewById(R.id.dialog_title);
        if (savedInstanceState == null) {
            showPage(PersonalDetailsFragment.newInstance(), PersonalDetailsFragment.TAG);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        onRefreshTitle();
    }

    private void showPage(PersonalPageFragment page, String tag) {
        page.setListener(this);
        getChildFragmentManager().beginTransaction().replace(R.id.dialog_personal_container, page, tag).commit();
        titleView.setText(page.getTitleRes());
    }

    private void onRefreshTitle() {
        PersonalPageFragment page = (PersonalPageFragment) getChildFragmentManager().findFragmentById(R.id.dialog_personal_container);
        if (page != null && titleView != null) {
            titleView.setText(page.getTitleRes());
        }
    }

    @Override
    public final String getTitle() {
        return getTag();
    }

    @Override
    public final void onNextPage() {
        showPage(PersonalCategoriesFragment.newInstance(), PersonalCategoriesFragment.TAG);
    }

    @Override
    public final void onPreviousPage() {
        showPage(PersonalDetailsFragment.newInstance(), PersonalDetailsFragment.TAG);
    }

    /**
     * Called once the categories are saved: the details are complete and the dialog closes.
     */
    @Override
    public final void onRefresh() {
        dismissAllowingStateLoss();
    }
}
