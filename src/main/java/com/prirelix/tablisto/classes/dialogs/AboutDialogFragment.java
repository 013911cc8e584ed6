/*
 * Shows an about dialog whose HTML body comes from a string resource with placeholders for
 * account, version, build id, build date and year, and whose buttons lead to the disclaimer, the
 * store listing, the intro tour, the manual, the what's-new page and the privacy page. onAttach
 * first requires the host activity to implement AttachmentCallback. onCreateDialog then builds the
 * view, fills the text through buildAboutText and registers this fragment as the click listener.
 * onClick dispatches on the id of the clicked view, so one listener serves every button.
 */
package com.prirelix.tablisto.classes.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.prirelix.tablisto.classes.help.intro.HelpIntroDialogFragment;
import com.prirelix.tablisto.classes.model.user.User;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import unnamed.R;
import unnamed.AppConfig;
import unnamed.DimensionUtils;
import unnamed.AttachmentCallback;
import android.support.v4.content.ContextCompat;
import unnamed.ManualLauncher;
import unnamed.AccountManager;

public class AboutDialogFragment extends YMDialogFragment implements View.OnClickListener {
    public static final String TAG = AboutDialogFragment.class.getSimpleName();

    @SuppressWarnings("UnusedDeclaration")
    public AboutDialogFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host is only type-checked here and no reference to it is kept, so a host of the
        // wrong type fails when the fragment attaches rather than on a later click.
        if (!(activity instanceof AttachmentCallback)) {
            throw new ClassCastException(activity.toString() + " must implement SimpleMessageDialogFragmentListener");
        }
    }

    public static AboutDialogFragment newInstance() {
        // An empty bundle is still set, so getArguments returns a bundle rather than null for code
        // that expects one.
        AboutDialogFragment frag = new AboutDialogFragment();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is built directly from the layout and closes when the user taps outside it.
        Dialog dialog = new Dialog(getActivity(), R.style.Theme_Default_Dialog);
        dialog.setContentView(R.layout.dialog_about);
        dialog.setCanceledOnTouchOutside(true);

        String disclaimerText = buildAboutText();
        ViewGroup mainLayout = (ViewGroup) dialog.findViewById(R.id.main);
        TextView messageText = (TextView) mainLayout.findViewById(R.id.main_about_dialog_text);
        // Html.fromHtml turns the br and font tags added by buildAboutText into styled text, and
        // LinkMovementMethod makes any links in it clickable.
        messageText.setText(Html.fromHtml(disclaimerText));
        messageText.setMovementMethod(LinkMovementMethod.getInstance());

        TextView titleText = (TextView) mainLayout.findViewById(R.id.main_about_dialog_title);
        titleText.setText(getString(R.string.about_title));

        // Only direct Button children of the main layout get the listener here, because nested
        // buttons are not reached by this loop; the what's-new button is set explicitly below, and
        // setting the same listener twice is harmless.
        final int count = mainLayout.getChildCount();
        View v;
        for (int i = 0; i < count; i++) {
            v = mainLayout.getChildAt(i);
            if (v instanceof Button) {
                v.setOnClickListener(this);
            }
        }
        Button whatsNewButton = (Button) dialog.findViewById(R.id.main_about_dialog_whats_new_button);
        whatsNewButton.setOnClickListener(this);

        Button tourButton = (Button) dialog.findViewById(R.id.main_about_dialog_help_intro_button);
        // The tour button stays hidden unless the boolean resource enables it; it gets a listener
        // only if it is a direct child reached by the loop.
        tourButton.setVisibility(getResources().getBoolean(R.bool.option_help_intro_supported)? View.VISIBLE : View.GONE);
        return dialog;
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.main_about_dialog_disclaimer_button) {
            // The about dialog closes first, and the disclaimer then takes its place with
            // [current_year] and [app_name] filled in and the license text appended.
            getDialog().dismiss();

            String currentYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
            String copyRight = getResources().getString(R.string.message_disclaimer).replace("[current_year]", currentYear).replace("[app_name]", getString(R.string.app_name));
            copyRight += getString(R.string.message_disclaimer_licenses);
            SimpleMessageDialogFragment messageFragment = SimpleMessageDialogFragment.createWithTitle(getString(R.string.disclaimer), copyRight);
            messageFragment.show(getActivity().getSupportFragmentManager(), SimpleMessageDialogFragment.MESSAGE_DIALOG_TAG);
        } else if (v.getId() == R.id.main_about_dialog_rate_app) {
            try {
                // Opens this app's store listing through the market scheme; when no activity
                // handles that scheme the catch retries with the web address.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
            } catch (ActivityNotFoundException anfe) { // fallback when no market app is installed
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
            }
        } else if (v.getId() == R.id.main_about_dialog_help_intro_button) {
            User user = AccountManager.getUser(getActivity());
            // The first flag is true for any user who is not a registered normal user.
            HelpIntroDialogFragment helpIntro = HelpIntroDialogFragment.newInstance(!user.isRegistedNormalUser(), false);
            helpIntro.show(getActivity().getSupportFragmentManager(), HelpIntroDialogFragment.simpleName);
        } else if (v.getId() == R.id.main_about_dialog_help_button) {
            ManualLauncher.openManual(getActivity(), 0, getString(R.string.manual_type_main));
            // Only the manual button also closes this dialog; what's-new and privacy leave it open
            // behind the opened page.
            dismiss();
        } else if (v.getId() == R.id.main_about_dialog_whats_new_button) {
            ManualLauncher.openWhatsNewPage(getActivity());
        } else if (v.getId() == R.id.main_about_privacy_button) {
            // The privacy URL comes from the url_privacy config property with [lan] replaced by
            // the device language code, for example "en".
            ManualLauncher.openPrivacyPage(getActivity(), AppConfig.configProperties.getProperty("url_privacy").replace("[lan]", Locale.getDefault().getLanguage()));
        }
    }

    /**
     * Collects the version name, version code, build time and current user, chooses one of three
     * account texts, then replaces each placeholder in the about_text resource.
     */
    private String buildAboutText() {
        String versionName = AppConfig.getVersionName();
        String versionCode = AppConfig.getVersionCode();
        // The build time is in epoch milliseconds and is turned into a Date for the build date
        // below.
        long dexTime = DimensionUtils.getDexBuildTime(getActivity());
        User user = AccountManager.getUser(getActivity());
        String account = "";
        // user type 2: registered account, 1: guest
        if ((user != null) && (user.getType() == 2)) {
            account = getString(R.string.account) + ": " + user.getUserName();
        } else if ((user != null) && (user.getType() == 1)) {
            account = getString(R.string.account_guest);
        } else {
            // A null user or any type other than 1 or 2 shows the empty-account text.
            account = getString(R.string.account_empty);
        }
        // The format gives day-month-year followed by 24-hour time; Locale.US keeps the digits the
        // same on every device.
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US);


        String text = getResources().getString(R.string.about_text, getString(R.string.app_name));
        // Newlines become br tags because Html.fromHtml does not keep plain line breaks, and the
        // account text is wrapped in a font tag using the TextTitle color.
        return text.replace("\n", "<br/>")
                .replace("[account]", "<font color='" + ContextCompat.getColor(getContext(), R.color.TextTitle) + "'>" + account + "</font>")
                .replace("[version]", versionName)
                .replace("[build_id]", versionCode)
                .replace("[build_date]", formatter.format(new Date(dexTime)))
                .replace("[copyright_year]", String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
    }

}
