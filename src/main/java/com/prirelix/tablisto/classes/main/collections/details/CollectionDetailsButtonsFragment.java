/*
 * Builds the action button row for a document detail view and routes taps on it to downloads,
 * purchases, wishlist, subscription and reading-state requests. updateDocumentView derives
 * download and buy option codes from the document and its local licenses, turns them and optional
 * extras into ButtonSpec entries, and measures real Button widths. When grouping applies, download
 * and buy stay in the row while width remains and every other spec moves into a popup behind a
 * grouped button. Clicks and menu picks meet in onPreviewSelected and onMenuItemClick, which
 * recompute the options and either act on a single choice or open a buy or download popup. Network
 * callbacks update the document object, the document store and the view, and the shared buttons
 * list is enabled or dimmed by refreshDownloadButton according to the download state.
 */
package com.prirelix.tablisto.classes.main.collections.details;

import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import unnamed.ManualLauncher;
import unnamed.AppConfig;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.prirelix.tablisto.classes.connect.ApiClientYmExchange;
import com.prirelix.tablisto.classes.connect.response.YMResponse;
import com.prirelix.tablisto.classes.dialogs.ExchangeCodeDialogFragment;
import com.prirelix.tablisto.classes.dialogs.RatingDialogFragment;
import com.prirelix.tablisto.classes.dialogs.SimpleChoiceDialogFragment;
import com.prirelix.tablisto.classes.main.TablistoMenuActivity;
import com.prirelix.tablisto.classes.main.collections.download.CollectionDownloadFragment;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.model.collection.BuyOptionSubscription;
import com.prirelix.tablisto.classes.model.collection.DocumentInfo;
import com.prirelix.tablisto.classes.model.collection.DocumentInfoExtended;
import com.prirelix.tablisto.classes.model.user.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import unnamed.R;
import unnamed.TaskManager;
import unnamed.LicenseManager;
import unnamed.CollectionCache;
import unnamed.CollectionHelper;
import unnamed.DocumentParser;
import unnamed.DocumentInfoHelper;
import unnamed.AccountManager;
import unnamed.DimensionUtils;
import unnamed.ViewAnimations;

public abstract class CollectionDetailsButtonsFragment extends CollectionDownloadFragment implements ExchangeCodeDialogFragment.ExchangeCodeCallbackListener {

    /**
     * Only these two ids may stay in the row when grouping is used; every other spec is moved into
     * the grouped popup menu.
     */
    private static final List<Integer> groupableButtonIds = Arrays.asList(R.id.button_buy, R.id.button_download);

    /**
     * Row that holds the generated buttons; it is assigned in bindViews, so updateDocumentView and
     * the popup builders need bindViews to have run first.
     */
    private LinearLayout buttonContainer;

    /**
     * Buttons currently attached to buttonContainer, including the grouped button after a grouped
     * build; reloadContent removes exactly these and refreshDownloadButton enables or dims them.
     */
    ArrayList<Button> buttons = new ArrayList<>();

    @Override
    public final void bindViews() {
        // The container is looked up before super.bindViews() so it is already set when the base
        // binding runs.
        buttonContainer = (LinearLayout) rootView.findViewById(R.id.collection_details_buttons);

        super.bindViews();
    }

    @Override
    protected final void reloadContent() {
        // Only the buttons this class added are removed, so any other children of the container
        // stay in place; removeViewInLayout skips the layout request that removeView would make,
        // and the later addView calls request one anyway.
        for (Button b : buttons) {
            buttonContainer.removeViewInLayout(b);
        }
        // Clearing afterwards keeps the list in step with the container, so a second call finds
        // nothing left to remove.
        buttons.clear();
    }


    // option codes: 5 = preview download, 6 = full download
    private List<Integer> collectDownloadOptions(DocumentInfoExtended documentInfoExtended, User user, boolean hasReadableLicense) {

        // Returns the download option codes for the document: an empty list means no download
        // button, and more than one makes the download button open a choice menu. On the AYCR path
        // the full code is always included; otherwise full appears only for a readable license, a
        // complete server license or a free document, and failing those at most the preview code
        // is returned.
        List<Integer> options = new ArrayList<>();


        // Both the document flag and the user's contract must hold for the AYCR branch; either one
        // alone leads to the plain branch below.
        boolean useAycr = documentInfoExtended.getCanAycrByThisUser() && user.hasAYCRContract();

        if (useAycr) {

            if (hasReadableLicense) {
                options.add(6);

            } else if (documentInfoExtended.isUserHasCompleteLicenseAtServer()) {
                options.add(6);

            } else if (documentInfoExtended.isFree()) {
                options.add(6);

            } else {

                // Preview is offered beside the full version only when the two formatted sizes
                // differ and previewsOnly is not set. Example: a 2.1 MB full file and a 2.1 MB
                // preview give identical labels, so only code 6 is returned; with 2.1 MB and 300
                // kB the list becomes [5, 6].
                if (documentInfoExtended.hasPreview() && !previewsOnly) {
                    String normalSize = Formatter.formatShortFileSize(getActivity(), documentInfoExtended.getFilesizeNormal());
                    String previewSize = Formatter.formatShortFileSize(getActivity(), documentInfoExtended.getFilesizePreview());
                    if (!normalSize.equals(previewSize)) {
                        options.add(5);
                    }
                }
                options.add(6);
            }
        } else {
            if (hasReadableLicense) {
                options.add(6);

            } else if (documentInfoExtended.isUserHasCompleteLicenseAtServer()) {
                options.add(6);

            } else if (documentInfoExtended.isFree()) {
                options.add(6);

            } else if (documentInfoExtended.hasPreview() && !previewsOnly) {

                // Reaching here means no readable license, no complete server license and a
                // non-free document with a preview, so the preview code is the only possible
                // entry; for type 2 documents it additionally needs isFree() to be false.
                if (documentInfoExtended.getDocumentType() != 2 ||
                        (documentInfoExtended.getDocumentType() == 2 && !documentInfoExtended.isFree())) {
                    options.add(5);

                }
            }
        }
    return options;
    }


    /**
     * Gives the same answer as LicenseState.hasFullVersion without building the state object: true
     * when either license found locally is available and its document is not a preview.
     */
    private static boolean hasReadableLicense(DocumentInfoExtended documentInfoExtended) {

        // The two lookups differ only in the third argument; the result for 1 is treated as the
        // audio license and the result for 0 as the text license.
        License licenseAudio = LicenseManager.getInstance().findLicenseByEan(documentInfoExtended.getEan(), documentInfoExtended.getEanExtra(), 1, 0, 0);
        License licenseText = LicenseManager.getInstance().findLicenseByEan(documentInfoExtended.getEan(), documentInfoExtended.getEanExtra(), 0, 0, 0);

        boolean hasTextLicense = licenseText != null && licenseText.isAvailable();
        // A license whose document is a preview does not count, so holding only a preview still
        // leaves this false.
        boolean hasCompleteTextLicense = hasTextLicense && !licenseText.getDocument().isPreview();

        boolean hasAudioLicense = licenseAudio != null && licenseAudio.isAvailable();
        boolean hasCompleteAudioLicense = hasAudioLicense && !licenseAudio.getDocument().isPreview();

        return hasCompleteAudioLicense || hasCompleteTextLicense;
    }

    /**
     * Shows a message whose sign-in and register parts are clickable; both link texts are fetched
     * first so the click handler can tell them apart by exact text comparison.
     */
    private void showNotLoggedInMessage() {

        final String signin = getString(R.string.message_collections_not_logged_in_sign_in);
        final String register = getString(R.string.message_collections_not_logged_in_register);
        String message = getString(R.string.message_collections_not_logged_in, signin, register);

        ViewAnimations.linkifyTexts(messageView, message, Arrays.asList(new String[]{signin, register}), new ViewAnimations.OnLinkClickListener() {

            @Override
            public void onLinkClicked(String text) {
                // Link clicks can arrive after the fragment is detached or while it sits in
                // another activity; both guards turn such a click into a no-op instead of failing
                // on the cast below.
                if (!isAdded()) {
                    return;
                }

                if (!(getActivity() instanceof TablistoMenuActivity)) {
                    return;
                }

                TablistoMenuActivity menuActivity = (TablistoMenuActivity) getActivity();

                if (TextUtils.equals(text, signin)) {
                    ((TablistoMenuActivity) getActivity()).onAuthenticationResult();
                    // After handing off to sign-in or registration, the detail view is closed
                    // through broadcastDismiss.
                    broadcastDismiss();
                } else if (TextUtils.equals(text, register)) {
                    ManualLauncher.openRegisterForm(menuActivity);
                    broadcastDismiss();
                }
            }
        });
        messageView.setVisibility(View.VISIBLE);
    }

    private void showAudioRequiresAycr() {
        messageView.setText(R.string.message_collections_audio_requires_aycr);
        messageView.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the whole button row on every call. Old buttons are removed, and specs are
     * collected in a fixed order: download, buy, more info, bundle, remember, subscription, mark
     * as read. Each spec is built and measured, the layout is decided, and the final buttons are
     * attached and refreshed. A guest sees a sign-in message unless the guest-download resource
     * allows otherwise, and a document that is not a DocumentInfoExtended leaves the row empty.
     */
    @Override
    protected final void updateDocumentView() {


        DocumentInfo documentInfo = document;

        final DocumentInfoExtended docInfoExt;
        if (document != null && document instanceof DocumentInfoExtended) {
            docInfoExt = (DocumentInfoExtended) document;
        } else {
            docInfoExt = null;
        }

        // Runs before the branch so that every path, including the message-only ones, starts from
        // an empty row.
        reloadContent();

        User user = AccountManager.getUser(getActivity());

        if (user.isEmptyUser() && !getResources().getBoolean(R.bool.collection_download_as_guest_enabled)) {
            showNotLoggedInMessage();
        } else if (docInfoExt != null && documentInfo instanceof DocumentInfoExtended) {

            final LicenseState licenseState = new LicenseState(docInfoExt);

            final ArrayList<ButtonSpec> buttonSetups = new ArrayList<>();
            addDownloadButton(buttonSetups, user, docInfoExt, licenseState);
            addBuyButton(buttonSetups, user, docInfoExt, licenseState);

            // An audio document that yields neither a download nor a buy button shows the AYCR
            // message instead of buttons, and the extra buttons below are never added.
            if (buttonSetups.isEmpty() && DocumentParser.isAudioType(docInfoExt.getFileType())) {
                showAudioRequiresAycr();
                return;
            }

            addMoreInfoButton(buttonSetups, docInfoExt);
            addMoreFromBundleButton(buttonSetups, licenseState);
            addRememberButton(buttonSetups, docInfoExt);
            addSubscriptionButton(buttonSetups, user);
            addMarkAsReadButton(buttonSetups, docInfoExt);

            messageView.setVisibility(View.GONE);


            // Twice the per-side margin, matching the left and right margins set on each button
            // when it is attached, so measured widths cover the space each button really takes.
            int baseIconMargin = getResources().getDimensionPixelOffset(R.dimen.button_base_margin_horizontal) * 2;

            int i = 0;

            ArrayList<Button> builtButtons = new ArrayList<>();
            // build buttons to measure their size
            for (ButtonSpec setup : buttonSetups) {

                // The first spec gets the important style; because download is added first, it
                // takes that style whenever it is shown, and otherwise buy or the next spec does.
                Button button = createButton(setup, i++ == 0 /* first button is always drawn important */);

                setup.measuredWidth = measureButtonWidth(button, baseIconMargin);

                builtButtons.add(button);
            }


            // The width comes from the last layout pass; before the container has been laid out it
            // is 0, and then every spec ends up in the grouped menu.
            int containerWidth = buttonContainer.getWidth();

            int remainingWidth = containerWidth;
            int groupedButtonsCount = 0;
            for (ButtonSpec buttonSpec : buttonSetups) {
                if (groupableButtonIds.contains(buttonSpec.buttonId)) {
                    groupedButtonsCount++;
                    // remainingWidth ends as the container width minus the widths of download and
                    // buy, so a negative value means those two alone would not fit.
                    remainingWidth -= buttonSpec.measuredWidth;
                }
            }

            int regularButtonsCount = buttonSetups.size() - groupedButtonsCount;

            // check if we need grouped buttons now because not everything fits
            boolean useGrouped = regularButtonsCount > 0
                    || remainingWidth < 0;

            Button groupButton = null;

            ArrayList<Button> groupButtons = new ArrayList<>();
            ArrayList<ButtonSpec> groupButtonSetups = new ArrayList<>();

            ArrayList<Button> definedButtons;
            if (useGrouped) {
                definedButtons = new ArrayList<>();

                // The grouped button is built with no icon and the normal style, and its width is
                // reserved before deciding which groupable buttons stay visible.
                groupButton = createButton(
                        new ButtonSpec(R.id.button_grouped, getString(R.string.button_grouped)),
                        false
                );
                containerWidth -= measureButtonWidth(groupButton, baseIconMargin);

                int j = 0;
                for (ButtonSpec buttonSpec : buttonSetups) {

                    // A groupable button stays in the row if any width was left before it, so the
                    // last one kept may be wider than what remained. Example: a 600 px row minus a
                    // 150 px grouped button leaves 450; download at 200 leaves 250 and buy at 180
                    // leaves 70, so both stay visible and every other spec goes to the menu.
                    // builtButtons is indexed by j because it was built in the same order as
                    // buttonSetups.
                    if (groupableButtonIds.contains(buttonSpec.buttonId) && containerWidth > 0) {
                        containerWidth -= buttonSpec.measuredWidth;
                        definedButtons.add(builtButtons.get(j));
                    } else {
                        groupButtons.add(builtButtons.get(j));
                        groupButtonSetups.add(buttonSpec);
                    }
                    j++;
                }

                // The grouped button is appended last so that it sits after the visible buttons.
                definedButtons.add(groupButton);
            } else {
                // put all buttons in given order
                definedButtons = new ArrayList<>(builtButtons);
            }

            PopupMenu popupMenu = null;

            if (useGrouped) {
                // The menu reads each grouped button's text and spec by position, so the two lists
                // must stay index-aligned as built above.
                popupMenu = createGroupedMenu(groupButton, groupButtons, groupButtonSetups);
            }

            // append children to parent
            for (Button button : definedButtons) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
                // This is the same margin that baseIconMargin doubled during measuring.
                int margin = (int) getResources().getDimension(R.dimen.button_base_margin_horizontal);
                params.setMargins(margin, 0, margin, 0);
                // The index is one below the child count, so each button goes just before the
                // container's current last child, and the buttons keep their list order ahead of
                // it; on an empty container the index is -1, which ViewGroup treats as appending.
                buttonContainer.addView(button, buttonContainer.getChildCount() - 1, params);
            }

            // Replaces the list so the next reloadContent and refreshDownloadButton work on the
            // buttons now attached, the grouped button included.
            buttons = definedButtons;

            // Stored so that a tap on the grouped button can show this menu from
            // onPreviewSelected.
            this.popupMenu = popupMenu;

            buttonContainer.invalidate();

            // New buttons start out enabled, so the download state is applied right away to dim
            // them if a download is running.
            refreshDownloadButton();
        }
    }

    /**
     * Measures with unspecified constraints so the button reports its natural width for its text,
     * padding and icon, then adds the margin allowance.
     */
    private static int measureButtonWidth(Button button, int baseIconMargin) {
        button.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return button.getMeasuredWidth() + baseIconMargin;
    }


    /**
     * Builds an unattached Button from a spec. The first button gets the important background,
     * text color and dark icon variant, and all others get the normal ones. The fragment is set as
     * the click listener, so taps arrive in onClick.
     */
    private Button createButton(ButtonSpec setup, boolean isFirstButton) {

        Button button = new Button(getActivity());
        button.setGravity(Gravity.CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.button_text_size));
        int padding = (int) getResources().getDimension(R.dimen.button_base_padding_horizontal);
        int paddingSmall = (int) getResources().getDimension(R.dimen.button_base_padding_vertical);
        button.setPadding(padding, paddingSmall, padding, paddingSmall);

        if (isFirstButton) {
            button.setBackgroundResource(R.drawable.button_important);
            button.setTextColor(ContextCompat.getColor(getContext(), R.color.buttonImportantText));
        } else {
            button.setBackgroundResource(R.drawable.button_normal);
            button.setTextColor(ContextCompat.getColor(getContext(), R.color.buttonNormalText));
        }

        button.setId(setup.buttonId);
        // Labels are upper-cased with German locale rules, so the text and the measured width do
        // not depend on the device locale.
        button.setText((setup.label + "").toUpperCase(Locale.GERMAN));


        // An iconRes of 0 means no icon; the dark variant is consulted only when iconRes is set.
        if (setup.iconRes != 0) {
            int iconResId = isFirstButton ? setup.iconResDark : setup.iconRes;
            Drawable iconDrawable = ContextCompat.getDrawable(getActivity(), iconResId);
            // mutate() gives this drawable its own state, so the color filter does not tint other
            // users of the same resource.
            iconDrawable.mutate();
            // The icon is tinted with the button's text color, so it follows the important or
            // normal style.
            iconDrawable.setColorFilter(button.getCurrentTextColor(), PorterDuff.Mode.SRC_ATOP);
            // setCompoundDrawables draws with the drawable's existing bounds, so the bounds are
            // set to the intrinsic size first.
            iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
            button.setCompoundDrawablePadding(getResources().getDimensionPixelOffset(R.dimen.collection_list_doc_button_drawable_padding));
            button.setCompoundDrawables(iconDrawable, null, null, null);
        }

        // Single-line, end-ellipsized text keeps a long label on one line instead of wrapping.
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setMaxLines(1);
        button.setSingleLine(true);

        button.setOnClickListener(this);

        return button;
    }


    /**
     * Adds the download spec only when collectDownloadOptions returns at least one code. The label
     * comes from overwriteButtonLabel when that is set. Otherwise a full local or server license
     * gives listen or read, a free document gives free, a preview outside the AYCR path gives a
     * preview label, and anything else gives listen or read again.
     */
    private void addDownloadButton(ArrayList<ButtonSpec> buttonSetups, User user, DocumentInfoExtended docInfoExt, LicenseState licenseState) {
        boolean showDownloadButton = collectDownloadOptions(docInfoExt, user, hasReadableLicense(docInfoExt)).size() > 0;
        // Same AYCR test as in collectDownloadOptions, taken here from the prebuilt LicenseState.
        boolean useAycr = licenseState.canAycrByUser && user.hasAYCRContract();

        String text = overwriteButtonLabel;
        if (showDownloadButton) {
            if (text == null) {
                text = getString(licenseState.hasFullVersion ? (licenseState.isAudio ? R.string.listen : R.string.read)
                        : (docInfoExt.isUserHasCompleteLicenseAtServer() ? (licenseState.isAudio ? R.string.listen : R.string.read)
                        : (docInfoExt.isFree() ? R.string.free
                        : (docInfoExt.hasPreview() &&
                        (!useAycr) ? (licenseState.isAudio ? R.string.button_preview_audio : R.string.button_preview)
                        : (licenseState.isAudio ? R.string.listen : R.string.read)))));
            }

            int iconRes;
            int iconResDark;
            // Audio uses the same headphones drawable for both styles, while text documents get
            // separate light and dark book icons.
            if (licenseState.isAudio) {
                iconRes = R.drawable.ic_headphones;
                iconResDark = R.drawable.ic_headphones;
            } else {
                iconRes = R.drawable.ic_action_book_light;
                iconResDark = R.drawable.ic_action_book_dark;
            }

            buttonSetups.add(new ButtonSpec(R.id.button_download, iconRes, iconResDark, text));
        }
    }

    /**
     * Shown only when LicenseState.isSpecialType is true, that is for document type 7; the spec
     * carries no icon.
     */
    private void addMoreFromBundleButton(ArrayList<ButtonSpec> buttonSetups, LicenseState licenseState) {
        if (licenseState.isSpecialType) {
            ButtonSpec setup = new ButtonSpec(R.id.button_more_from_bundle, 0, 0, getString(R.string.more_from_bundle));
            buttonSetups.add(setup);
        }
    }

    /**
     * Finishes the host activity when closeActivityOnBack is set, before the base dismissal
     * handling runs; the activity null check covers a dismissal that happens after detaching.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (closeActivityOnBack && getActivity() != null) {
            getActivity().finish();
        }

        super.onDismiss(dialog);
    }

    /**
     * Added only when the document reports a commercial URL, which openCommercialUrl later opens
     * using the document uid.
     */
    private void addMoreInfoButton(ArrayList<ButtonSpec> buttonSetups, DocumentInfoExtended docInfoExt) {

        if (docInfoExt.getHasCommercialUrl()) {
            ButtonSpec setup = new ButtonSpec(R.id.button_more_info, R.drawable.ic_action_about_light, R.drawable.ic_action_about_dark, getString(R.string.button_more_info));
            buttonSetups.add(setup);
        }
    }

    /**
     * Adds a single buy spec when collectBuyOptions has any entry; the actual options are computed
     * again when the button is tapped.
     */
    private void addBuyButton(ArrayList<ButtonSpec> buttonSetups, User user, DocumentInfoExtended docInfoExt, LicenseState licenseState) {
        boolean showBuyButton = collectBuyOptions(docInfoExt, user, licenseState).size() > 0;

        if (showBuyButton) {
            ButtonSpec setup = new ButtonSpec(R.id.button_buy, R.drawable.ic_action_basket_light, R.drawable.ic_action_basket_dark, getString(R.string.buy));
            buttonSetups.add(setup);
        }
    }

    /**
     * Gated by a boolean resource. The label switches between forget and remember according to the
     * document's wishlist flag, which updateRating flips on a tap.
     */
    private void addRememberButton(ArrayList<ButtonSpec> buttonSetups, DocumentInfoExtended docInfoExt) {
        if (getResources().getBoolean(R.bool.menu_support_my_document_infos)) {
            ButtonSpec setup = new ButtonSpec(R.id.button_remember);
            setup.iconRes = R.drawable.ic_action_pin_light;
            setup.iconResDark = R.drawable.ic_action_pin_dark;

            if (docInfoExt.isContainedInWishList()) {
                setup.label = getString(R.string.button_my_doc_forget);
            } else {
                setup.label = getString(R.string.button_my_doc_remember);
            }

            buttonSetups.add(setup);
        }
    }

    /**
     * Gated by a resource flag, the button appears when either an author or a series subscription
     * is available. Its on or off state comes from the author subscriptions when an author
     * subscription is available, and otherwise from the document's series notification flag.
     */
    private void addSubscriptionButton(ArrayList<ButtonSpec> buttonSetups, User user) {
        if (getResources().getBoolean(R.bool.collection_details_show_subscription_alarm_as_button)) {

            boolean userHasAuthorSubscription = isAuthorSubscriptionAvailable(document, user);
            boolean userHasSeriesSubscription = isSeriesSubscriptionAvailable(document, user);

            boolean showSubscriptionAlarm = userHasAuthorSubscription ||
                    userHasSeriesSubscription;

            boolean hasOnNotificationSubscription;

            if (userHasAuthorSubscription) {
                // check if any author has subscription
                hasOnNotificationSubscription = DocumentInfoHelper.hasAnyAuthorSubscription(document);
            } else {
                hasOnNotificationSubscription = DocumentInfoHelper.hasSubscriptionNotification(document);
            }

            if (showSubscriptionAlarm) {

                ButtonSpec setup = new ButtonSpec(R.id.button_subscription_notification);
                setup.iconRes = hasOnNotificationSubscription ? R.drawable.ic_action_notification_sub_on_light : R.drawable.ic_action_notification_sub_off_light;
                setup.iconResDark = hasOnNotificationSubscription ? R.drawable.ic_action_notification_sub_on_dark : R.drawable.ic_action_notification_sub_off_dark;
                setup.label = hasOnNotificationSubscription ? getString(R.string.button_my_doc_desubscribe_short) : getString(R.string.button_my_doc_subscribe_short);
                // The short label is shown on the button, while overrideLabel holds the longer
                // text that createGroupedMenu uses as the menu title.
                setup.overrideLabel = hasOnNotificationSubscription ? getString(R.string.button_my_doc_desubscribe) : getString(R.string.button_my_doc_subscribe);
                buttonSetups.add(setup);
            }
        }
    }

    /**
     * Always added and without an icon; the label offers the opposite of the current done-reading
     * state.
     */
    private void addMarkAsReadButton(ArrayList<ButtonSpec> buttonSetups, DocumentInfoExtended docInfoExt) {
        ButtonSpec setup = new ButtonSpec(R.id.button_mark_as_read);
        setup.label = docInfoExt.isDoneReading() ? getString(R.string.button_my_doc_mark_as_unread) : getString(R.string.button_my_doc_mark_as_read);
        buttonSetups.add(setup);
    }

    /**
     * Describes one button before it exists. It holds the view id that onPreviewSelected
     * dispatches on, light and dark icon resources (0 for none), the label, an optional longer
     * menu title, and the width recorded after measuring.
     */
    final class ButtonSpec {

        public final int buttonId;
        public int iconRes;
        public int iconResDark;
        public String label;
        public String overrideLabel = null;
        /**
         * Set in updateDocumentView after measuring, with the margin allowance included; it stays
         * 0 until then.
         */
        public int measuredWidth;

        public ButtonSpec(int buttonId) {
            this.buttonId = buttonId;
        }

        public ButtonSpec(int buttonId, String label) {
            this.buttonId = buttonId;
            this.label = label;
        }

        public ButtonSpec(int buttonId, int iconRes, int iconResDark, String label) {
            this.buttonId = buttonId;
            this.iconRes = iconRes;
            this.iconResDark = iconResDark;
            this.label = label;
        }
    }

    /**
     * Inflates the general options menu and reveals one item for each grouped child, titled with
     * the spec's overrideLabel or else the child's upper-cased text. children and setups are read
     * by the same index, so they must be aligned. Only the six ids checked below get a menu entry,
     * and item clicks go to onMenuItemClick.
     */
    private PopupMenu createGroupedMenu(Button button, ArrayList<Button> children, ArrayList<ButtonSpec> setups) {
        PopupMenu groupedMenu = new PopupMenu(getActivity(), button);
        groupedMenu.getMenuInflater().inflate(R.menu.docinfo_general_options, groupedMenu.getMenu());

        int i = 0;
        for (Button child : children) {

            ButtonSpec buttonSpec = setups.get(i);

            String title = null;
            if (buttonSpec.overrideLabel != null) {
                title = buttonSpec.overrideLabel;
            } else {
                title = child.getText().toString();
            }

            if (child.getId() == R.id.button_more_info) {
                MenuItem item = groupedMenu.getMenu().findItem(R.id.option_info);
                item.setVisible(true);
                item.setEnabled(true);
                item.setTitle(title);
            }

            if (child.getId() == R.id.button_remember) {
                MenuItem item = groupedMenu.getMenu().findItem(R.id.option_remember);
                item.setVisible(true);
                item.setEnabled(true);
                item.setTitle(title);
            }

            if (child.getId() == R.id.button_subscription_notification) {
                MenuItem item = groupedMenu.getMenu().findItem(R.id.option_subscription_notification);
                item.setVisible(true);
                item.setEnabled(true);
                item.setTitle(title);
            }

            if (child.getId() == R.id.button_buy) {
                MenuItem item = groupedMenu.getMenu().findItem(R.id.option_buy);
                item.setVisible(true);
                item.setEnabled(true);
                item.setTitle(title);
            }

            if (child.getId() == R.id.button_download) {
                MenuItem item = groupedMenu.getMenu().findItem(R.id.option_download);
                item.setVisible(true);
                item.setEnabled(true);
                item.setTitle(title);
            }

            if (child.getId() == R.id.button_mark_as_read) {
                MenuItem item = groupedMenu.getMenu().findItem(R.id.option_mark_as_read);
                item.setVisible(true);
                item.setEnabled(true);
                item.setTitle(title);
            }

            i++;
        }

        groupedMenu.setOnMenuItemClickListener(this);

        return groupedMenu;
    }

    /**
     * An unbound download service counts as busy, so every button is disabled while no service is
     * bound; disabled buttons are also faded to half opacity.
     */
    @Override
    protected final void refreshDownloadButton() {
        // all buttons are disabled while the document is busy
        boolean disable = serviceBound ? downloadService.isDownloading(document.getEan(), document.getEanExtra()) : true;
        for (Button button : buttons) {
            if (disable) {
                button.setEnabled(false);
                button.setAlpha(0.5F);
                continue;
            }
            button.setEnabled(true);
            button.setAlpha(1.0F);
        }
    }

    /**
     * Snapshot of the document's local license and type facts. It is taken once per row build or
     * buy tap, read by the add methods and by collectBuyOptions, and never updated afterwards.
     */
    final class LicenseState {

        License audioLicense;
        License textLicense;
        boolean hasAudioLicense;
        boolean audioLicenseDownloaded;
        boolean hasTextLicense;
        boolean textLicenseDownloaded;
        boolean completeLicenseAtServer;
        boolean isBookType;
        boolean isFree;
        boolean isSpecialType;
        boolean isAudio;
        boolean hasFullTextLicense;
        boolean hasFullAudioLicense;
        boolean hasFullVersion;
        boolean canAycrByUser;

        public LicenseState(DocumentInfoExtended docInfoExt) {
            audioLicense = LicenseManager.getInstance().findLicenseByEan(docInfoExt.getEan(), docInfoExt.getEanExtra(), 1, 0, 0);
            textLicense = LicenseManager.getInstance().findLicenseByEan(docInfoExt.getEan(), docInfoExt.getEanExtra(), 0, 0, 0);

            hasAudioLicense = audioLicense != null && audioLicense.isAvailable();
            // The downloaded flags compare the license state with 50, separately from the
            // isAvailable() check used for the has flags.
            audioLicenseDownloaded = audioLicense != null && audioLicense.getState() >= 50;
            hasTextLicense = textLicense != null && textLicense.isAvailable();
            textLicenseDownloaded = textLicense != null && textLicense.getState() >= 50;
            completeLicenseAtServer = docInfoExt.isUserHasCompleteLicenseAtServer();
            // Types 5 and 7 are excluded from isBookType, and type 7 alone sets isSpecialType.
            isBookType = (docInfoExt.getDocumentType() != 5 && docInfoExt.getDocumentType() != 7);
            isFree = docInfoExt.isFree();

            isSpecialType = docInfoExt.getDocumentType() == 7;
            hasFullTextLicense = hasTextLicense && !textLicense.getDocument().isPreview();
            hasFullAudioLicense = hasAudioLicense && !audioLicense.getDocument().isPreview();

            // Same result as hasReadableLicense gives for the same document.
            hasFullVersion = hasFullAudioLicense || hasFullTextLicense;
            canAycrByUser = docInfoExt.getCanAycrByThisUser();
            isAudio = DocumentParser.isAudioType(docInfoExt.getFileType());
        }
    }

    /**
     * Returns buy option codes. It adds 1 when a store entry has a URL, 3 when the first
     * subscription option is real and not yet licensed, 4 for users that pass the account check
     * below, 7 for a purchasable document with a code option, and 2 for a purchasable document.
     * Codes 4, 7 and 2 all require that the user has neither a complete server license nor a local
     * full version.
     */
    private List<Integer> collectBuyOptions(DocumentInfoExtended docInfoExt, User user, LicenseState licenseState) {

        List<Integer> options = new ArrayList<>();

        if (docInfoExt.getBuyOptionStore() != null && !TextUtils.isEmpty(docInfoExt.getBuyOptionStore().getUrl())) {
            options.add(1);
        }

        if (docInfoExt.getBuyOptionsSubscription() != null &&
                docInfoExt.getBuyOptionsSubscription().size() > 0
                && !docInfoExt.getBuyOptionsSubscription().get(0).getUserHasLicense()
                && docInfoExt.getBuyOptionsSubscription().get(0).isRealSubscription()) {
            options.add(3);
        }

        if (AccountManager.getUser(getActivity()).isPrirelixUser()
                && !licenseState.completeLicenseAtServer && !licenseState.hasFullVersion) {
            options.add(4);
        }
        if (docInfoExt.canBuy() && !licenseState.completeLicenseAtServer && !licenseState.hasFullVersion && docInfoExt.getBuyOptionCode() != null) {
            options.add(7);
        }

        // With an AYCR contract, the ebook purchase (2) is offered only when the document cannot
        // be taken through AYCR or is free; without a contract the three common conditions are
        // enough.
        if (user.hasAYCRContract()) {
            if (docInfoExt.canBuy() && !licenseState.completeLicenseAtServer && !licenseState.hasFullVersion &&
                    (!licenseState.canAycrByUser || licenseState.isFree)
                    ) {
                options.add(2);
            }
        } else {
            if (docInfoExt.canBuy() && !licenseState.completeLicenseAtServer && !licenseState.hasFullVersion) {
                options.add(2);
            }
        }

        return options;
    }


    /**
     * Handles items from all three popups. The five matching entries of the grouped menu are
     * forwarded to onPreviewSelected as if their button had been tapped, and every other id goes
     * to handleMenuOption, which maps buy and download items to option codes. It always returns
     * true, so every click counts as consumed.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.option_info) {
            onPreviewSelected(R.id.button_more_info);
        } else if (item.getItemId() == R.id.option_remember) {
            onPreviewSelected(R.id.button_remember);
            updateDocumentView();
        } else if (item.getItemId() == R.id.option_subscription_notification) {
            onPreviewSelected(R.id.button_subscription_notification);
        } else if (item.getItemId() == R.id.option_buy) {
            onPreviewSelected(R.id.button_buy);
        } else if (item.getItemId() == R.id.option_download) {
            onPreviewSelected(R.id.button_download);
        } else {

            if (item.getItemId() == R.id.option_mark_as_read) {
                // Mark as read starts its own request here; its id has no code in
                // handleMenuOption, so option stays 0 and handleBuyOption does nothing for it.
                updateSummary();
            }

            handleMenuOption(item.getItemId());
        }
        return true;
    }

    /**
     * Translates a popup item id into the same numeric codes that collectBuyOptions and
     * collectDownloadOptions produce, then reuses handleBuyOption; the extended document is
     * re-read from CollectionCache by uid.
     */
    private void handleMenuOption(int menuOptionId) {
        DocumentInfoExtended documentInfoExtended = CollectionCache.getInstance().getExtended(document.getUid());

        int option = 0;

        if (menuOptionId == R.id.option_download_ym) {
            option = 4;
        } else if (menuOptionId == R.id.option_buy_ebook) {
            option = 2;
        } else if (menuOptionId == R.id.option_buy_analog_book) {
            option = 1;
        } else if (menuOptionId == R.id.option_buy_subscription) {
            option = 3;
        } else if (menuOptionId == R.id.option_read_download_preview) {
            option = 5;
        } else if (menuOptionId == R.id.option_read_download_full) {
            option = 6;
        } else if (menuOptionId == R.id.option_buy_code) {
            option = 7;
        }

        handleBuyOption(option, documentInfoExtended);
    }


    /**
     * Asks for confirmation and shows the formatted size of the chosen file. Request code 6 on the
     * target fragment keeps this answer apart from the guest dialog's 7 and the exchange dialog's
     * 13.
     */
    private void showDownloadConfirmDialog(DocumentInfoExtended docInfoExt, boolean preview) {
        long size;
        if (preview) {
            size = docInfoExt.getFilesizePreview();
        } else {
            size = docInfoExt.getFilesizeNormal();
        }

        String sizeStr = Formatter.formatShortFileSize(getActivity(), size);

        SimpleChoiceDialogFragment dialog = SimpleChoiceDialogFragment.newWithParcelables(6,
                null,
                "false",
                getResources().getString(R.string.message_confirm_download_title),
                getResources().getString(R.string.message_confirm_download, sizeStr),
                getResources().getString(R.string.download_long),
                getResources().getString(R.string.cancel)
        );
        dialog.setTargetFragment(this, 6);
        dialog.show(getActivity().getSupportFragmentManager(), SimpleChoiceDialogFragment.CHOICE_DIALOG_TAG);
    }


    /**
     * Acts on one option code. 5 and 6 open or download, and 6 opens directly through
     * populateAuthors(false) when a readable license exists. 2 and the non-form subscription path
     * stop guest users with a dialog, for 2 only when the ebook is not free. 1 opens the store
     * URL, 7 opens the exchange-code dialog, and any other code, such as 0, does nothing.
     */
    private void handleBuyOption(int selectedOption, DocumentInfoExtended docInfoExt) {
        if (selectedOption == 5) {
            handleDownloadOption(R.id.option_read_download_preview, docInfoExt);
        } else if (selectedOption == 6) {
            if (hasReadableLicense(docInfoExt)) {
                // hier direkt offnen
                populateAuthors(false);
            } else {
                startDownload(false, false, false, false);
            }
        } else if (selectedOption == 4) {
            // Same call as a plain download except for the third flag, which only this option
            // sets; the subscription path below sets the fourth flag instead.
            startDownload(false, false, true, false);
        } else if (selectedOption == 2) {
            if (!docInfoExt.getBuyOptionEbook().isFree() && AccountManager.getUser(getActivity()).isGuestUser()) {
                showGuestBuyDialog();
            } else {
                startDownload(false, false, false, false);
            }
        } else if (selectedOption == 3) {
            // Only the first subscription option is used, the same entry that collectBuyOptions
            // checked for code 3.
            BuyOptionSubscription subscription = docInfoExt.getBuyOptionsSubscription().get(0);
            if (subscription.showForm()) {
                openSubscriptionForm(subscription.getUid());
            } else {
                if (AccountManager.getUser(getActivity()).isGuestUser()) {
                    showGuestBuyDialog();
                } else {
                    startDownload(false, false, false, true);
                }
            }
        } else if (selectedOption == 1) {
            ManualLauncher.openOverviewBrowser(getActivity(), docInfoExt.getBuyOptionStore().getUrl());
        } else if (selectedOption == 7) {
            showExchangeCodeDialog();
        }
    }

    /**
     * Request code 7 marks the answer as coming from the guest purchase prompt.
     */
    private void showGuestBuyDialog() {
        SimpleChoiceDialogFragment dialog = SimpleChoiceDialogFragment.newWithParcelables(7,
                null,
                "false",
                null,
                getResources().getString(R.string.message_guest_buy),
                getResources().getString(R.string.continue_label),
                getResources().getString(R.string.cancel)
        );
        dialog.setTargetFragment(this, 7);
        dialog.show(getActivity().getSupportFragmentManager(), SimpleChoiceDialogFragment.CHOICE_DIALOG_TAG);
    }

    private void showExchangeCodeDialog()
    {
        // Passing the uid lets onExchangeCompleted ignore results for another document, and
        // registering the fragment as listener is what makes that callback reach it.
        ExchangeCodeDialogFragment dialog = ExchangeCodeDialogFragment.newInstanceWithUid(document.getUid());
        dialog.addListener(this);
        dialog.setTargetFragment(this, 13);
        dialog.show(getActivity().getSupportFragmentManager(), ExchangeCodeDialogFragment.TAG);
    }

    /**
     * Central dispatch for button ids, reached from onClick and from grouped-menu picks. Download
     * and buy recompute their options from the cached extended document and return early when it
     * is not cached. More than one download option opens a popup, and a single option is handled
     * directly.
     */
    @Override
    public final void onPreviewSelected(int buttonId) {

        if (buttonId == R.id.button_back) {
            dismiss();
        } else if (buttonId == R.id.button_download) {
            DocumentInfoExtended docInfoExt = CollectionCache.getInstance().getExtended(document.getUid());
            if (docInfoExt == null) {
                return;
            }

            List<Integer> downloadOptions = collectDownloadOptions(docInfoExt, AccountManager.getUser(getActivity()), hasReadableLicense(docInfoExt));

            if (downloadOptions.size() > 1) {
                createDownloadPopupMenu(docInfoExt, downloadOptions).show();
            } else {
                handleDownloadOption(getDownloadOptionId(downloadOptions.get(0)), docInfoExt);
            }
        } else if (buttonId == R.id.button_more_from_bundle) {
            openBundleEdition(document.getUid(), document.getTitle());
        } else if (buttonId == R.id.button_remember) {
            updateRating();
        } else if (buttonId == R.id.button_subscription_notification) {
            toggleSubscription();
        } else if (buttonId == R.id.button_buy) {
            DocumentInfoExtended docInfoExt = CollectionCache.getInstance().getExtended(document.getUid());
            if (docInfoExt == null) {
                return;
            }

            LicenseState licenseState = new LicenseState(docInfoExt);
            List<Integer> buyOptions = collectBuyOptions(docInfoExt, AccountManager.getUser(getActivity()), licenseState);

            // The popup is shown even for a single buy option unless the resource flag allows
            // skipping it.
            if (buyOptions.size() > 1 ||
                    !getResources().getBoolean(R.bool.collection_buttons_skip_buy_popup_menu_on_one_item)) {
                createBuyPopupMenu(docInfoExt, buyOptions).show();
            } else {
                handleBuyOption(buyOptions.get(0), docInfoExt);
            }
        } else if (buttonId == R.id.button_more_info) {
            openCommercialUrl(document);
        } else if (buttonId == R.id.button_grouped) {
            popupMenu.show();
        }
    }

    /**
     * A preview choice hands off to setupToolbar. Otherwise a readable license opens the document
     * through populateAuthors(false), and without one the download is first confirmed with the
     * full file size.
     */
    private void handleDownloadOption(int downloadOption, DocumentInfoExtended docInfoExt) {

        if (downloadOption == R.id.option_read_download_preview) {
            setupToolbar();
        } else if (hasReadableLicense(docInfoExt)) {
            // open document directly
            populateAuthors(false);
        } else {
            showDownloadConfirmDialog(docInfoExt,
                    downloadOption == R.id.option_read_download_preview
            );
        }
    }

    public abstract void setupToolbar();

    /**
     * Anchors the popup on the buy button, or on the grouped button when buy was moved into the
     * group. Each offered code reveals and enables its item, and the ebook, subscription, store
     * and code items take their titles from the document's buy options; the store label is joined
     * with an empty string, so even a null label gives text.
     */
    private PopupMenu createBuyPopupMenu(DocumentInfoExtended docInfoExt, List<Integer> buyOptions) {
        Button button = (Button) buttonContainer.findViewById(R.id.button_buy);

        if (button == null) {
            button = (Button) buttonContainer.findViewById(R.id.button_grouped);
        }

        PopupMenu popupMenu = new PopupMenu(getActivity(), button);

        popupMenu.getMenuInflater().inflate(R.menu.docinfo_buy_options, popupMenu.getMenu());

        if (buyOptions.contains(4)) {
            MenuItem itemYm = popupMenu.getMenu().findItem(R.id.option_download_ym);
            itemYm.setVisible(true);
            itemYm.setEnabled(true);
        }

        if (buyOptions.contains(2)) {
            MenuItem itemEbook = popupMenu.getMenu().findItem(R.id.option_buy_ebook);
            itemEbook.setVisible(true);
            itemEbook.setEnabled(true);
            itemEbook.setTitle(docInfoExt.getBuyOptionEbook().getLabel());
        }

        if (buyOptions.contains(3)) {
            MenuItem itemSub = popupMenu.getMenu().findItem(R.id.option_buy_subscription);
            itemSub.setVisible(true);
            itemSub.setEnabled(true);
            itemSub.setTitle(docInfoExt.getBuyOptionsSubscription().get(0).getLabel());
        }

        if (buyOptions.contains(1)) {
            MenuItem itemBook = popupMenu.getMenu().findItem(R.id.option_buy_analog_book);
            itemBook.setVisible(true);
            itemBook.setEnabled(true);
            itemBook.setTitle(docInfoExt.getBuyOptionStore().getLabel() + "");
        }

        if (buyOptions.contains(7)) {
            MenuItem itemCode = popupMenu.getMenu().findItem(R.id.option_buy_code);
            itemCode.setVisible(true);
            itemCode.setEnabled(true);
            itemCode.setTitle(docInfoExt.getBuyOptionCode().getLabel());
        }

        popupMenu.setOnMenuItemClickListener(this);

        return popupMenu;
    }

    /**
     * Anchors the popup like the buy menu, looking for the download button first. The preview item
     * shows the listen or read wording plus the formatted preview size, and the full item shows
     * the display format of the file type and the formatted full size.
     */
    private PopupMenu createDownloadPopupMenu(DocumentInfoExtended docInfInf, List<Integer> downloadOptions) {

        Button button = (Button) buttonContainer.findViewById(R.id.button_download);
        if (button == null) {
            button = (Button) buttonContainer.findViewById(R.id.button_grouped);
        }

        PopupMenu downloadPopupMenu = new PopupMenu(getActivity(), button);

        downloadPopupMenu.getMenuInflater().inflate(R.menu.docinfo_download_options, downloadPopupMenu.getMenu());

        if (downloadOptions.contains(5)) {
            int stringId = DocumentParser.isAudioType(docInfInf.getFileType()) ?
                    R.string.button_download_option_listen_preview : R.string.button_download_option_read_preview;
            String previewSize = Formatter.formatShortFileSize(getActivity(), docInfInf.getFilesizePreview());

            MenuItem itemEbook = downloadPopupMenu.getMenu().findItem(getDownloadOptionId(5));
            itemEbook.setVisible(true);
            itemEbook.setEnabled(true);
            itemEbook.setTitle(getString(stringId, previewSize));
        }

        if (downloadOptions.contains(6)) {
            MenuItem itemEbook = downloadPopupMenu.getMenu().findItem(getDownloadOptionId(6));

            String normalSize = Formatter.formatShortFileSize(getActivity(), docInfInf.getFilesizeNormal());

            String label = getString(R.string.button_download_option_read_full, DocumentParser.toDisplayFormat(document.getFileType()), normalSize);

            itemEbook.setVisible(true);
            itemEbook.setEnabled(true);
            itemEbook.setTitle(label);
        }

        downloadPopupMenu.setOnMenuItemClickListener(this);

        return downloadPopupMenu;
    }

    /**
     * Any code other than 5, including 6, maps to the full-download item.
     */
    private static int getDownloadOptionId(int option) {
        return option == 5 ? R.id.option_read_download_preview : R.id.option_read_download_full;
    }

    /**
     * Taps that arrive while the fragment is not added are ignored, since onPreviewSelected needs
     * resources and the activity.
     */
    @Override
    public void onClick(View view) {
        if (isAdded()) {
            onPreviewSelected(view.getId());
        }
    }

    /**
     * Builds the commercial page URL from two config properties plus a query of the common
     * parameters and the document uid, then opens it in the browser.
     */
    private void openCommercialUrl(DocumentInfo docInf) {
        User user = AccountManager.getUser(getActivity());

        ArrayMap<String, String> params = new ArrayMap<>();
        TaskManager.addCommonParams(getActivity(), params, user);
        params.put("doc", docInf.getUid());

        String encodedQueryString = TaskManager.buildQueryString(params);

        String commercialUrl = AppConfig.configProperties.getProperty("url_kiosk_base") + AppConfig.configProperties.getProperty("path_commercial") + "?" + encodedQueryString;

        ManualLauncher.openOverviewBrowser(getActivity(), commercialUrl);
    }

    /**
     * Same construction as openCommercialUrl, using the subscription form path and the given uid.
     */
    private void openSubscriptionForm(String uid) {
        ArrayMap<String, String> params = new ArrayMap<>();
        TaskManager.addCommonParams(getActivity(), params, AccountManager.getUser(getActivity()));
        params.put("doc", uid);

        String encodedQueryString = TaskManager.buildQueryString(params);

        String commercialUrl = AppConfig.configProperties.getProperty("url_kiosk_base") + AppConfig.configProperties.getProperty("path_subscription_form") + "?" + encodedQueryString;

        ManualLauncher.openOverviewBrowser(getActivity(), commercialUrl);
    }

    /**
     * Toggles the document's wishlist membership on the server. Meanwhile the remember button
     * shows a loading icon; both outcomes restore the light pin icon, and only a reply with
     * success status goes on to update the model, the store and the view.
     */
    private void updateRating() {
        if (!isAdded()) {
            return;
        }

        if (document == null) {
            return;
        }

        final DocumentInfoExtended extended = ((DocumentInfoExtended) document);

        final User user = AccountManager.getUser(getContext());
        final Button rememberButton = (Button) buttonContainer.findViewById(R.id.button_remember);

        Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.loading_icon_static);

        // The loading icon is given explicit 34 dp square bounds, because setCompoundDrawables
        // draws with the bounds as they are.
        int pixels = (int) DimensionUtils.dpToPixels(getContext(), 34);
        drawable.setBounds(0, 0, pixels, pixels);

        if (rememberButton != null) {
            rememberButton.setCompoundDrawables(drawable, null, null, null);
        }

        if (extended.isContainedInWishList()) {

            ApiClientYmExchange.getApiClient(getContext()).
                    removeDocumentFromWishlist(document.getUid(), user.getLoginHash(), user.getUid(), new Callback<YMResponse>() {
                        @Override
                        public void success(YMResponse result, Response response) {

                            if (rememberButton != null) {
                                rememberButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_pin_light, 0, 0, 0);
                            }

                            // A reply without success status shows the no-internet snackbar and
                            // leaves the wishlist flag unchanged; a transport failure only
                            // restores the icon.
                            if (!result.isSuccessStatus()) {
                                ManualLauncher.showSnackbarIndefinite(rootView, R.string.message_no_internet);
                                return;
                            }

                            onWishlistForgotten(extended, user);


                        }

                        @Override
                        public void failure(RetrofitError error) {

                            if (rememberButton != null) {
                                rememberButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_pin_light, 0, 0, 0);
                            }

                        }
                    });
        } else {
            ApiClientYmExchange.getApiClient(getContext()).
                    addDocumentToWishlist(document.getUid(), user.getLoginHash(), user.getUid(), new Callback<YMResponse>() {
                        @Override
                        public void success(YMResponse result, Response response) {

                            if (rememberButton != null) {
                                rememberButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_pin_light, 0, 0, 0);
                            }

                            if (!result.isSuccessStatus()) {
                                ManualLauncher.showSnackbarIndefinite(rootView, R.string.message_no_internet);
                                return;
                            }

                            onWishlistRemembered(extended, user);
                        }

                        @Override
                        public void failure(RetrofitError error) {

                            if (rememberButton != null) {
                                rememberButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_pin_light, 0, 0, 0);
                            }

                        }
                    });
        }
    }


    /**
     * Decides the direction from the current state: type 1 documents look at their authors,
     * extended documents at the first subscription option's notification flag, and anything else
     * subscribes. The same callback serves both requests, and the progress wheel is hidden on
     * success, on an error status and on failure.
     */
    @Override
    protected final void toggleSubscription() {
        User user = AccountManager.getUser(getActivity());

        boolean subscribe;

        if (document.getDocumentType() == 1) {
            subscribe = !DocumentInfoHelper.hasAnyAuthorSubscription(document);
        } else if (document instanceof DocumentInfoExtended) {
            DocumentInfoExtended docInfoExt = (DocumentInfoExtended) document;
            if (docInfoExt.getBuyOptionsSubscription().size() > 0) {
                subscribe = !docInfoExt.getBuyOptionsSubscription().get(0).getHasNotificationSubscription();
            } else {
                subscribe = true;
            }
        } else {
            subscribe = true;
        }

        // Copied into a final local so the anonymous callback can read it.
        final boolean subscribeNow = subscribe;
        String uid = document.getUid();

        setProgressWheelVisible(true);

        Callback<YMResponse> callback = new Callback<YMResponse>() {
            @Override
            public void success(YMResponse ymResponse, Response response) {
                if (ymResponse.isSuccessStatus()) {
                    // The document is re-read from the cache by uid, so the notification flags are
                    // set on the cached copy.
                    DocumentInfoExtended documentInfoExtended = CollectionCache.getInstance().getExtended(uid);

                    if (documentInfoExtended.getDocumentType() == 1) {
                        // The plural form is chosen from the number of authors, so one author and
                        // three authors get different wording.
                        ManualLauncher.makeSnackbar(rootView, getResources().getQuantityString(subscribeNow ? R.plurals.message_subscription_author_on : R.plurals.message_subscription_author_off, documentInfoExtended.getAuthors().size()), 0, 0);

                        DocumentInfoHelper.setAuthorsNotification(documentInfoExtended, subscribeNow);
                    } else {
                        ManualLauncher.showSnackbarIndefinite(rootView, subscribeNow ? R.string.message_subscription_series_on : R.string.message_subscription_series_off);
                        DocumentInfoHelper.setSubscriptionNotification(documentInfoExtended, subscribeNow);
                    }

                    // In button mode the row is rebuilt so the subscription button shows its new
                    // state; otherwise only the series subscription view is refreshed.
                    if (getResources().getBoolean(R.bool.collection_details_show_subscription_alarm_as_button)) {
                        updateDocumentView();
                    } else {
                        updateSeriesSubscription();
                    }

                    // Subscribing adds the document under the empty search key, and unsubscribing
                    // removes it through notifyDocumentChanged, which subclasses may override.
                    if (subscribeNow) {
                        documentStore.addDocument(CollectionHelper.emptySearchKey(), document);
                    } else {
                        notifyDocumentChanged(documentInfoExtended);
                    }

                } else {
                    ManualLauncher.showSnackbarIndefinite(rootView, R.string.message_subscription_error);
                }

                setProgressWheelVisible(false);
            }

            @Override
            public void failure(RetrofitError error) {
                setProgressWheelVisible(false);
            }
        };

        if (subscribe) {
            ApiClientYmExchange.getApiClient(getContext()).addNotificationSubscription(user.getLoginHash(), user.getUid(), document.getUid(), callback);
        } else {
            ApiClientYmExchange.getApiClient(getContext()).removeNotificationSubscription(user.getLoginHash(), user.getUid(), document.getUid(), callback);
        }
    }

    /**
     * Clears the wishlist flag on the given object even if the view has moved on. The row and the
     * toast are updated only while the fragment is added, still shows the same EAN and the same
     * user is signed in, and the store entry under "MYDOCS_1" is removed in every case.
     */
    protected void onWishlistForgotten(final DocumentInfoExtended extended, User user) {
        extended.setContainedInWishList(false);
        if (isAdded() && document.eanEquals(extended) && user.equals(AccountManager.getUser(getContext()))) {
            updateDocumentView();
            ManualLauncher.showToast(getContext(), R.string.messages_my_doc_forgotten);
        }

        documentStore.removeDocument("MYDOCS_1", extended.getUid());
    }

    /**
     * Mirror of onWishlistForgotten that sets the flag and adds the document under the same store
     * key; unlike that method, this one is final.
     */
    protected final void onWishlistRemembered(final DocumentInfoExtended extended, User user) {
        extended.setContainedInWishList(true);
        if (isAdded() && document.eanEquals(extended) && user.equals(AccountManager.getUser(getContext()))) {
            updateDocumentView();
            ManualLauncher.showToast(getContext(), R.string.messages_my_doc_remembered);
        }

        documentStore.addDocument("MYDOCS_1", extended);
    }

    /**
     * Overridable hook; by default it removes the document from the entries stored under the empty
     * search key.
     */
    protected void notifyDocumentChanged(DocumentInfoExtended dieToRemove) {
        documentStore.removeDocument(CollectionHelper.emptySearchKey(), dieToRemove.getUid());
    }




    /**
     * Flips the done-reading state on the server. The request sends the current rating bar value,
     * an empty EAN extra when there is none, and 1 or 0 for the new state.
     */
    private void updateSummary() {
        final DocumentInfoExtended extended = ((DocumentInfoExtended) document);

        final User user = AccountManager.getUser(getContext());

        boolean doneReading = !extended.isDoneReading();

        setProgressWheelVisible(true);

        ApiClientYmExchange.getApiClient(getContext()).
                saveUserRatingForDocument(String.valueOf(ratingView.getRating()),
                        extended.getEan(),
                        extended.getEanExtra() == null ? "" : extended.getEanExtra(),
                        user.getLoginHash(),
                        user.getUid(),
                        doneReading ? 1 : 0,
                        new Callback() {
                            @Override
                            public void success(Object result, Response response) {

                                setProgressWheelVisible(false);
                                // The flag is updated before the isAdded check, so the document
                                // object matches the server even when the fragment is gone.
                                extended.setIsDoneReading(doneReading);

                                if (!isAdded()) {
                                    return;
                                }

                                updateReadingProgress();
                                updateDocumentView();

                                int rating = extended.getRating() == null ? 0 : extended.getRating().getMyRating();
                                // The rating prompt appears only when the document was just marked
                                // as read and has no own rating yet; a missing rating object
                                // counts as 0.
                                if (doneReading && rating == 0) {
                                    RatingDialogFragment ratingFragment = RatingDialogFragment.newInstance(12, extended.getEan(), extended.getEanExtra(), rating, null, null);
                                    ratingFragment.show(getFragmentManager(), RatingDialogFragment.TAG);
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                setProgressWheelVisible(false);

                                if (isAdded()) {
                                    ManualLauncher.showToastText(getActivity(), getString(R.string.server_error_cancelled));
                                }

                            }
                        });
    }

    public abstract boolean populateAuthors(boolean b);

    /**
     * Starts a plain download after a code exchange, but only for the document currently shown; a
     * null or different uid is ignored.
     */
    @Override
    public final void onExchangeCompleted(boolean successFlag, String documentUid)
    {
        if (documentUid == null || !documentUid.equals(document.getUid()))
            return;

        startDownload(false,false, false, false);
    }
}
