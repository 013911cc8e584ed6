/*
 * Shows a full-screen loading dialog with a progress bar, an optional random quote, a themed
 * background and a running frame animation. Callers push progress through setProgressValue once
 * the dialog exists. onResume re-applies the low-profile system UI each time the fragment resumes.
 */
package com.prirelix.tablisto.classes.dialogs;

import unnamed.R;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Random;

import android.support.v4.content.ContextCompat;
import unnamed.ReaderBackground;
import unnamed.ViewAnimations;

public class SimpleProgressDialogFragment extends YMDialogFragment {
    public static final String PROGRESS_DIALOG_TAG = SimpleProgressDialogFragment.class.getSimpleName();
    /**
     * Used only to pick which quote to show.
     */
    final Random random = new Random();
    private ProgressBar progressBar;


    public SimpleProgressDialogFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    public static SimpleProgressDialogFragment newInstance() {
        SimpleProgressDialogFragment fragment = new SimpleProgressDialogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        activity.setProgressBarIndeterminateVisibility(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.ThemeProgressDialog);
        dialog.setContentView(R.layout.dialog_loading_epub);
        progressBar = (ProgressBar) dialog.findViewById(R.id.SimpelProgressBar);
        // The bar shows a 5 of 100 fill before any update arrives.
        progressBar.setProgress(5);
        progressBar.setMax(100);
        TextView textToEntertainUser = (TextView) dialog.findViewById(R.id.progress_bar_loading_text_to_entertain_user);
        if (getResources().getBoolean(R.bool.reader_show_quotes_on_epub_loading)) {
            String[] entForUser = getResources().getStringArray(R.array.loading_texts_to_entertain_user);
            // nextInt can be negative, so the remainder can be too, and abs turns it into a valid
            // index. For example, with 3 quotes and nextInt returning -7, -7 % 3 is -1 and the
            // index becomes 1.
            textToEntertainUser.setText(entForUser[Math.abs(random.nextInt() % entForUser.length)]);
        } else {
            textToEntertainUser.setVisibility(View.GONE);
        }

        ViewGroup parent = ((ViewGroup) dialog.findViewById(R.id.Wrapper));
        // The shared background image is used only when the resource flag allows it and the
        // display mode from settings is not 1; otherwise a plain color fills the wrapper. settings
        // must be available here, and the base onCreate, which runs before onCreateDialog,
        // performs the injection.
        if (getResources().getBoolean(R.bool.reader_support_background_image) && settings.getEpubDisplayMode() != 1) {
            ReaderBackground.getInstance().applyBackground(parent, getActivity());
        } else {
            parent.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.loading_epub_bg_color));
        }
        View animContainier = parent.findViewById(R.id.progress_animation);
        ViewAnimations.setFrameAnimationRunning(animContainier, true);

        return dialog;

    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        getResources().getBoolean(R.bool.reader_remove_status_bar);
        // Runs on every resume, so the low-profile UI returns after the activity comes back to the
        // foreground.
        ViewAnimations.setLowProfileUi(activity);
    }

    /**
     * Ignored until onCreateDialog has created the bar. Values are on the 0-100 scale set there.
     */
    public final void setProgressValue(int update) {
        if (progressBar != null) {
            progressBar.setProgress(update);
        }
    }
}
