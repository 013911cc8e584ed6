/*
 * Builds and launches share actions for a licensed document. Mail sharing first asks the server
 * for a body and then hands the result to shareText. Facebook sharing uses the document's stored
 * share URL, or fetches it, stores it and then shows the share dialog. shareText fills a
 * template's placeholders, opens the system chooser and records a tracking event.
 */
package unnamed;

import android.support.v4.util.ArrayMap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import com.facebook.share.model.ShareLinkContent;
import com.prirelix.tablisto.classes.connect.ApiClientYmKiosk;
import com.prirelix.tablisto.classes.connect.response.YMResponseWithResultString;
import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.model.user.User;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public final class ShareHelper
{
    /**
     * Returns without any effect when the license is unknown. Otherwise it shows the loading
     * wheel, which this method does not hide.
     */
    public static void shareQuoteByMail(final Activity activity, String licenseUid, String text, final int contentPageNr)
    {
        final License license = LicenseManager.getInstance().getLicense(licenseUid);
        if (license == null)
        {
            return;
        }

        View loadingWheel = activity.findViewById(R.id.main_loading_wheel);
        if (loadingWheel != null)
        {
            loadingWheel.setVisibility(View.VISIBLE);
        }
        final User user = AccountManager.getUser(activity);
        ArrayMap prms = new ArrayMap();
        TaskManager.addCommonParams(activity, prms, user);
        JSONArray da = new JSONArray();
        da.put(license.getDocument().getUid());
        // The document uid is sent as a one-element JSON array. The template id depends on whether
        // a quote was selected.
        prms.put("da", String.valueOf(da));
        prms.put("te", text != null && !text.isEmpty() ? "sharequote-mail" : "currentlyreading-mail");

        String url = AppConfig.configProperties.getProperty("url_api_exchange") + AppConfig.configProperties.getProperty("path_request_template");
        ServerRequest request = new ServerRequest(prms, url);
        // The license uid, the quote and the page number travel inside the request, so the
        // callback can read them back without capturing them.
        request.requestTag = license.getUid();
        request.putParam("selectedText", text);
        request.putParam("contentPageNr", String.valueOf(contentPageNr));
        request.responseMode = 1;
        request.timeoutSeconds = 3;

        TaskManager.getInstance().executeTask(new ApiRequestTask()
        {
            @Override
            protected void onResult(ServerRequest request)
            {
                // The server's response body becomes the custom body. If it is empty, shareText
                // falls back to the bundled template.
                shareText(activity, request.requestTag, true, request.getParam("selectedText"), Integer.valueOf(request.getParam("contentPageNr")), request.responseBody, AccountManager.getUser(activity).getUid());
            }


            @Override
            protected void onRequestCancelled(ServerRequest request)
            {
                if (request != null)
                {
                    // A cancelled request still opens the share, using whatever body the request
                    // holds.
                    onResult(request);
                }
            }
        }, request);
    }

    /**
     * Returns true once a user and a license with a document are found, even when the URL must
     * still be fetched and that fetch later fails.
     */
    public static boolean shareOnFacebook(final Activity activity, String licenseUid, final String text, int contentPageNr)
    {
        boolean userFoundAndDoing = false;
        final User user = AccountManager.getUser(activity);
        if (LicenseManager.getInstance() != null && user != null)
        {
            final License license = LicenseManager.getInstance().getLicense(licenseUid);
            if (license != null && license.getDocument() != null)
            {
                userFoundAndDoing = true;
                if (!TextUtils.isEmpty(license.getDocument().getFacebookShareUrl()))
                {
                    // A stored URL is used directly; otherwise it is fetched, stored on the
                    // document and then shared.
                    shareLink(activity, license, text, license.getDocument().getFacebookShareUrl());
                }
                else
                {
                    Callback<YMResponseWithResultString> c = new Callback<YMResponseWithResultString>()
                    {
                        private void test(YMResponseWithResultString result)
                        {
                            if (result.isSuccessStatus())
                            {
                                license.getDocument().setFacebookShareUrl(result.getResult());
                                try
                                {
                                    // A failed database write is ignored, and the share still goes
                                    // ahead with the URL held in memory.
                                    DatabaseManager.getHelper().getDocumentDao().createOrUpdate(license.getDocument());
                                }
                                catch (SQLException ignored)
                                {

                                }
                                shareLink(activity, license, text, license.getDocument().getFacebookShareUrl());
                            }

                        }

                        @Override
                        public void success(YMResponseWithResultString result, Response response)
                        {
                            test(result);
                        }

                        // A failed fetch ends silently, with no share and no message.
                        @Override
                        public void failure(RetrofitError retrofitError)
                        {

                        }
                    };
                    ApiClientYmKiosk.getApiClient(activity).getFacebookShareUrl(license.getDocument().getUid(), user.getLoginHash(), user.getUid(), c);

                }
            }
        }
        return userFoundAndDoing;
    }

    static void shareLink(Activity activity, License license, String text, String url)
    {

        ShareLinkContent.a shareLinkContent = new ShareLinkContent.a();
        shareLinkContent.a = Uri.parse(url);
        shareLinkContent.g = license.getDocument().getTitle();

        // The quote is applied only when it is non-null.
        if (text != null)
        {
            shareLinkContent.f = text;
        }

        ShareDialogLauncher.show(activity, shareLinkContent.a());
    }

    /**
     * Builds the share text, fills its placeholders, opens the chooser and tracks the event. It
     * does nothing without a license that has a document, or when the text ends up null or empty.
     */
    public static void shareText(Context context, String licenseUid, boolean viaMail, String text, int contentPageNr, String customBody, String userId)
    {
        if (LicenseManager.getInstance() != null)
        {
            License license = LicenseManager.getInstance().getLicense(licenseUid);
            if (license == null || license.getDocument() == null)
            {
                return;
            }
            String shareText = null;
            if (viaMail)
            {
                // A non-empty server body takes priority over the bundled templates.
                if (customBody != null && !customBody.isEmpty())
                {
                    shareText = customBody;
                }
                else
                {

                    String templatePath = text != null && !text.isEmpty() ? AppConfig.configProperties.getProperty("internal_path_share_quote") : AppConfig.configProperties.getProperty("internal_path_share_currently_reading");
                    // Uses the device language, but only if a file of that name is listed in the
                    // mail_templates assets. For example, with language "fr" and no such file
                    // listed, "[lan]" becomes "en" instead.
                    String text2 = templatePath.replace("[lan]", Locale.getDefault().getLanguage());
                    boolean show = false;

                    try
                    {
                        final List<String> mailtemplates = Arrays.asList(context.getResources().getAssets().list("mail_templates"));
                        if (mailtemplates.contains(text2.replaceFirst("mail_templates/", "")))
                        {
                            show = true;
                        }
                    }
                    catch (IOException e)
                    {
                        // template list unavailable, fall back to English below
                    }

                    if (!show)
                    {
                        text2 = templatePath.replace("[lan]", "en");

                    }
                    shareText = FileUtils.readAssetText(context, text2);
                }
            }
            else
            {
                // Sharing outside mail uses string resources, chosen by whether a quote was given.
                shareText = text != null && !text.isEmpty() ? context.getString(R.string.share_social_text) : context.getString(R.string.share_social_book);
            }
            // The quote is truncated to the length set in resources; with no quote it is empty,
            // and that emptiness later selects the subject and the tracking id.
            String copied_text = TextUtils.isEmpty(text) ? "" : DimensionUtils.truncate(text, context.getResources().getInteger(R.integer.reader_max_copied_text_length));

            // The more-info path uses the EAN-extra pattern only when that value is non-empty,
            // then fills in the EAN and the language.
            String moreinfopath = license.getDocument().getEANExtra() != null && !license.getDocument().getEANExtra().isEmpty() ? AppConfig.configProperties.getProperty("path_more_info_kiosk_ean_extra").replace("[ean_extra]", license.getDocument().getEANExtra()) : AppConfig.configProperties.getProperty("path_more_info_kiosk_ean");
            moreinfopath = moreinfopath.replace("[ean]", license.getDocument().getEAN()).replace("[lan]", Locale.getDefault().getLanguage());

            if (shareText != null && !shareText.isEmpty())
            {
                Intent emailIntent;
                if (viaMail)
                {
                    emailIntent = new Intent(Intent.ACTION_SEND);
                }
                else
                {

                    emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                }


                // A missing title becomes an empty string, so the placeholder does not remain in
                // the text.
                shareText = shareText.replace("[book_title]", license.getDocument().getTitle() != null ? license.getDocument().getTitle() : "");
                shareText = shareText.replace("[social_data]", copied_text);
                shareText = shareText.replace("[more_info_href]", moreinfopath);
                shareText = shareText.replace("[device_model]", DimensionUtils.getDeviceName());
                shareText = shareText.replace("[app_name]", context.getString(R.string.app_name));

                if (viaMail)
                {
                    emailIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                }
                else
                {
                    emailIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                }

                if (viaMail)
                {
                    String subject = TextUtils.isEmpty(copied_text) ? context.getString(R.string.share_email_book) : context.getString(R.string.share_email_text);
                    // For mail, the intent is replaced: the extras set above are discarded, and
                    // the text is sent again as HTML with a subject.
                    emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(shareText));
                    emailIntent.setType("text/html");
                }


                context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.message_share)));
                // Four tracking ids, chosen by the channel and by whether a quote was shared.
                String trackId = viaMail ? TextUtils.isEmpty(copied_text) ? "TRACKBEHAVIOUR_EMAIL_CURRENTLY_READING" : "TRACKBEHAVIOUR_EMAIL_SHARE_QUOTE" : TextUtils.isEmpty(copied_text) ? "TRACKBEHAVIOUR_TWITTER_CURRENTLY_READING" : "TRACKBEHAVIOUR_TWITTER_SHARE_QUOTE";

                BehaviourTracker.getInstance().trackEvent(license, trackId, contentPageNr, userId);
            }

        }
    }
}
