package com.prirelix.tablisto.classes.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import unnamed.ManualLauncher;
import unnamed.R;

/**
 * Shows one in-app message with its image; the link button opens the message's link in the
 * in-app browser.
 */
public class NotificationMessageDetailDialogFragment extends YMDialogFragment {

    public static final String TAG = NotificationMessageDetailDialogFragment.class.getSimpleName();

    public static NotificationMessageDetailDialogFragment newInstance(String title, String message, String imageUrl, String link) {
        final NotificationMessageDetailDialogFragment inst = new NotificationMessageDetailDialogFragment();
        final Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("imageUrl", imageUrl);
        args.putString("link", link);
        inst.setArguments(args);
        return inst;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String imageUrl = getArguments().getString("imageUrl");
        final String link = getArguments().getString("link");

        final Dialog dialog = new Dialog(getActivity(), R.style.Theme_Default_Dialog);
        dialog.setContentView(R.layout.dialog_notification_message_detail);
        dialog.setCanceledOnTouchOutside(true);

        ((TextView) dialog.findViewById(R.id.main_dialog_title)).setText(getArguments().getString("title"));
        ((TextView) dialog.findViewById(R.id.main_dialog_message)).setText(getArguments().getString("message"));

        ImageView imageView = (ImageView) dialog.findViewById(R.id.notification_item_image);
        if (TextUtils.isEmpty(imageUrl)) {
            imageView.setVisibility(View.GONE);
        } else {
            ImageLoader.getInstance().displayImage(imageUrl, imageView);
        }

        View linkButton = dialog.findViewById(R.id.main_dialog_simple_choice_go);
        if (TextUtils.isEmpty(link)) {
            linkButton.setVisibility(View.GONE);
        } else {
            linkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    ManualLauncher.openOverviewBrowser(getActivity(), link);
                    dismiss();
                }
            });
        }
        dialog.findViewById(R.id.main_dialog_simple_choice_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                dismiss();
            }
        });
        return dialog;
    }
}
