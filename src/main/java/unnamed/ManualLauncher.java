/*
 * Static helpers that open help, news, registration, privacy and account pages, and show styled
 * toasts, snackbars and positioned notes. The page launchers read base URLs and paths from
 * AppConfig's configuration properties and fill the [lan], [appID] and [appVersion] placeholders
 * with the device language, app id and version name. They then start WebViewActivity or
 * BrowserActivity for a result, passing size, centring and behaviour flags as intent extras.
 * Manuals and PDF privacy pages can instead appear as a PdfManualFragment dialog, which is shown
 * only when no fragment with its tag is already attached.
 */
package unnamed;

import android.support.v4.util.ArrayMap;

import android.support.v4.content.ContextCompat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prirelix.tablisto.classes.help.PdfManualFragment;
import com.prirelix.tablisto.classes.model.user.User;
import com.prirelix.tablisto.classes.web.BrowserActivity;
import com.prirelix.tablisto.classes.web.WebViewActivity;

import java.util.Locale;

public final class ManualLauncher {

	public static void openWhatsNewPage(Activity activity) {
		String appID = activity.getString(R.string.appID);
		String versionName = AppConfig.getVersionName();

		String url_api = AppConfig.configProperties.getProperty("url_api");
		String path = AppConfig.configProperties.getProperty("path_whatsnew_update");
		String lan = Locale.getDefault().getLanguage();

		// Each placeholder is replaced wherever it occurs; for example, a path
		// news/[lan]/[appVersion] on a German device with version 2.1 becomes news/de/2.1 before
		// the API base is prefixed. getProperty returns null for a missing key, which makes this
		// line throw.
		String uri = url_api + path.replace("[lan]", lan).replace("[appID]", appID)
				.replace("[appVersion]", versionName);

		Intent intent = new Intent(activity, WebViewActivity.class);
		intent.putExtra("url", uri);
		// Passes the API base itself as the value of this link-handling extra.
		intent.putExtra("openLinksInExternalWindowWhenNotStartingWith", url_api);
		// Near full-screen 99 percent sizes are used here, unlike the resource-defined dialog
		// sizes that the other WebView launchers use.
		intent.putExtra("percent_width", 99);
		intent.putExtra("percent_height", 99);
		intent.putExtra("center", true);
		activity.startActivityForResult(intent, 7);
	}

	/**
	 * Chooses by docType: "web" opens the online manual in an overview browser, "html" opens a
	 * bundled asset page, and any other value shows the manual dialog fragment. A null docType
	 * throws NullPointerException, as switching on a null String does.
	 */
	public static void openManual(Activity activity, int type, String docType) {
		switch (docType) {
		case "web":
			String url_web_manual = AppConfig.configProperties.getProperty("url_web_manual");
			url_web_manual = TaskManager.replacePlaceholders(activity, url_web_manual,
					AccountManager.getUser(activity).getUid());

			openOverviewBrowser(activity, url_web_manual);

			break;
		case "html":
			openLocalManual(activity, type);

			break;
		default:
			showManualFragment(activity, type);
		}
	}

	private static void openLocalManual(Activity activity, int type) {
		String lan = Locale.getDefault().getLanguage();

		String uri;
		// Only Dutch has its own main manual; every other language falls back to English, so a
		// French device ("fr") loads mainmanual_en.htm.
		if (type == 0) {
			if (!"nl".equals(lan)) {
				lan = "en";
			}

			uri = "file:///android_asset/manual/html/main/mainmanual_" + lan + ".htm";
		} else {
			// Type 1 selects the PDF reader manual. Every other non-zero type gets the EPUB one.
			if (type == 1) {
				uri = "file:///android_asset/manual/html/reader_pdf/index.html";
			} else {
				uri = "file:///android_asset/manual/html/reader_epub/index.html";
			}
		}

		openWebView(activity, uri);
	}

	/**
	 * Sets the replace_display_name flag, centres the window and sizes it from the dialog width
	 * and height percentage resources.
	 */
	private static void openWebView(Activity activity, String url) {
		Intent intent = new Intent(activity, WebViewActivity.class);
		intent.putExtra("replace_display_name", true);
		intent.putExtra("url", url);

		intent.putExtra("percent_width",
				activity.getResources().getInteger(R.integer.dialog_webview_width_percent));
		intent.putExtra("percent_height",
				activity.getResources().getInteger(R.integer.dialog_webview_height_percent));
		intent.putExtra("center", true);

		activity.startActivityForResult(intent, 7);
	}

	/**
	 * Picks the manual path property by type like openLocalManual (0 main, 1 PDF reader, else
	 * EPUB), but substitutes the raw device language with no Dutch-or-English fallback.
	 */
	private static void showManualFragment(Context context, int type) {
		String url;
		if (type == 0) {
			url = AppConfig.configProperties.getProperty("internal_path_main_manual");
		} else if (type == 1) {
			url = AppConfig.configProperties.getProperty("internal_path_reader_pdf_manual");
		} else {
			url = AppConfig.configProperties.getProperty("internal_path_reader_epub_manual");
		}

		String lan = Locale.getDefault().getLanguage();

		url = url.replace("[lan]", lan);

		// Requires the context to be a FragmentActivity. If a fragment with this tag already
		// exists the call does nothing, so repeated taps never stack a second dialog or swap its
		// URL.
		PdfManualFragment pdfManualFragment = (PdfManualFragment) ((FragmentActivity) context)
				.getSupportFragmentManager().findFragmentByTag(PdfManualFragment.simpleName);
		if (pdfManualFragment == null) {
			pdfManualFragment = PdfManualFragment.newInstance(url);

			pdfManualFragment.show(((FragmentActivity) context).getSupportFragmentManager(),
					PdfManualFragment.simpleName);
		}
	}

	public static void openPrivacyPage(Activity activity, String url) {
		String privacyType = activity.getResources().getString(R.string.privacy_type);

		// The privacy_type string resource decides the viewer: exactly "webpdf" shows the page in
		// the PDF dialog, and anything else opens BrowserActivity.
		if ("webpdf".equals(privacyType)) {
			showPdfFragment(activity, url);
		} else {
			openBrowser(activity, url);
		}
	}

	private static void openBrowser(Activity activity, String url) {
		Intent intent = new Intent(activity, BrowserActivity.class);
		intent.putExtra("webview_uri", url);
		intent.putExtra("syn_on_close", true);

		activity.startActivityForResult(intent, 7);
	}

	/**
	 * Uses the same tag check as showManualFragment, so manuals and privacy PDFs share one dialog
	 * slot: an open manual keeps a privacy PDF from appearing, and the reverse.
	 */
	private static void showPdfFragment(Context context, String url) {
		PdfManualFragment pdfManualFragment = (PdfManualFragment) ((FragmentActivity) context)
				.getSupportFragmentManager().findFragmentByTag(PdfManualFragment.simpleName);
		if (pdfManualFragment == null) {
			pdfManualFragment = PdfManualFragment.newInstance(url);

			pdfManualFragment.show(((FragmentActivity) context).getSupportFragmentManager(),
					PdfManualFragment.simpleName);
		}
	}

	public static void openRegisterForm(Activity activity) {
		String appID = activity.getString(R.string.appID);
		String versionName = AppConfig.getVersionName();

		String url_api = AppConfig.configProperties.getProperty("url_api");
		String path = AppConfig.configProperties.getProperty("path_register_form");

		String lan = Locale.getDefault().getLanguage();

		String uri = url_api + path.replace("[lan]", lan).replace("[appID]", appID).replace("[appVersion]", versionName);

		Intent intent = new Intent(activity, WebViewActivity.class);

		intent.putExtra("backKeyAlwaysClosesView", true);
		intent.putExtra("closeOnTouchOutsideWindow", false);

		intent.putExtra("url", uri);

		intent.putExtra("percent_width",
				activity.getResources().getInteger(R.integer.dialog_webview_width_percent));
		intent.putExtra("percent_height",
				activity.getResources().getInteger(R.integer.dialog_webview_height_percent));
		intent.putExtra("center", true);

		activity.startActivityForResult(intent, 7);
	}

	public static void openOverviewBrowser(Activity activity, String uri) {
		Intent intent = new Intent(activity, BrowserActivity.class);
		intent.putExtra("percent_width",
				activity.getResources().getInteger(R.integer.dialog_webview_width_percent));
		intent.putExtra("percent_height",
				activity.getResources().getInteger(R.integer.dialog_webview_height_percent));

		intent.putExtra("webview_uri", uri);
		intent.putExtra("syn_on_close", true);
		intent.putExtra("start_in_overview_mode", true);
		intent.putExtra("show_close_button", true);
		intent.putExtra("BUNDLE_SHOW_ADDRESS_BAR", false);

		activity.startActivityForResult(intent, 7);
	}

	public static void openMyAccount(Activity activity, boolean createNewBrowser) {
		User user = AccountManager.getUser(activity);

		ArrayMap<String, String> queryParamsMap = new ArrayMap<>();
		TaskManager.addCommonParams(activity, queryParamsMap, user);
		// tb is "nb" when a new browser is wanted, otherwise the text of a string resource.
		queryParamsMap.put("tb", createNewBrowser ? "nb" : activity.getString(R.string.menu_open_my_account_on_page));
		queryParamsMap.put("n", AppConfig.getModelDescription());
		queryParamsMap.put("rt", AccountManager.getUser(activity).getAccountType());

		String query = TaskManager.buildQueryString(queryParamsMap);

		String url = AppConfig.configProperties.getProperty("url_my_account") + "?" + query;

		Intent intent = new Intent(activity, BrowserActivity.class);
		intent.putExtra("percent_width",
				activity.getResources().getInteger(R.integer.dialog_webview_width_percent));
		intent.putExtra("percent_height",
				activity.getResources().getInteger(R.integer.dialog_webview_height_percent));

		intent.putExtra("webview_uri", url);
		intent.putExtra("syn_on_close", true);
		intent.putExtra("show_close_button", true);
		intent.putExtra("start_in_overview_mode", true);

		// Uses request code 5, whereas every other launcher in this class uses 7, so results from
		// the account page arrive under a different code.
		activity.startActivityForResult(intent, 5);
	}

	public static LinearLayout positionPostIt(Activity context, View view, int textResId, float ratioX, float ratioY) {
		// The view must contain post_it_text inside a LinearLayout, otherwise the casts throw.
		TextView postItText = (TextView) view.findViewById(R.id.post_it_text);
		Typeface postItTypeface = Typeface.createFromAsset(context.getAssets(), "Handlee-Regular.ttf");
		postItText.setText(textResId);
		postItText.setTypeface(postItTypeface);

		Display display = context.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
				
		// Position the parent layout relative to the screen size
		LinearLayout layout = (LinearLayout) postItText.getParent();
		// Margins are set only when the note sits in a FrameLayout, since only then can its layout
		// params be cast. Each margin is the screen size divided by the ratio and truncated: on a
		// 1080x1920 screen, ratioX 4 and ratioY 3 give left 270 and top 640.
		if (layout.getParent() instanceof FrameLayout) {
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) layout.getLayoutParams();
			layoutParams.leftMargin = (int) (size.x / ratioX);
			layoutParams.topMargin = (int) (size.y / ratioY);

			layout.setLayoutParams(layoutParams);
		}
		
		return layout;
	}

	public static Toast showToast(Context context, int textResourceId) {
		return showToastText(context, context.getResources().getString(textResourceId));
	}

	public static Toast showToastById(Context context, int id) {
		return showToastText(context, context.getResources().getString(id));
	}

	/**
	 * Inflates the custom toast layout through the application context, sets the text, shows it
	 * centred for the short duration and returns the toast already shown, so a caller can still
	 * cancel it.
	 */
	public static Toast showToastText(Context context, String text) {
		LayoutInflater inflater = (LayoutInflater) context.getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.toast_layout, null);

		TextView toastTextView = (TextView) layout.findViewById(R.id.text);
		toastTextView.setText(text);

		Toast toast = new Toast(context.getApplicationContext());
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();

		return toast;
	}

	/**
	 * The only variant with a delay: the long duration, shown 500 ms after the call.
	 */
	public static Snackbar showSnackbar(View view, int id) {
		return makeSnackbar(view, view.getResources().getString(id), Snackbar.LENGTH_LONG, 500);
	}

	public static Snackbar showSnackbarLong(View view, int id) {
		return makeSnackbar(view, view.getResources().getString(id), Snackbar.LENGTH_LONG, 0);
	}

	public static Snackbar showSnackbarShort(View view, int id) {
		return makeSnackbar(view, view.getResources().getString(id), Snackbar.LENGTH_SHORT, 0);
	}

	public static Snackbar showSnackbarIndefinite(View view, int id) {
		return makeSnackbar(view, view.getResources().getString(id), Snackbar.LENGTH_INDEFINITE, 0);
	}

	/**
	 * Returns null without showing anything when the view has no context. Otherwise the bar gets
	 * the darkest theme background and at most two text lines. It is shown at once when delay is
	 * zero or negative, or posted on the view after delay milliseconds, so the returned bar may
	 * not be visible yet.
	 */
	public static Snackbar makeSnackbar(View view, String text, int duration, final int delay) {
		if (view.getContext() == null) {
			return null;
		}

		final Snackbar bar = Snackbar.make(view, text, duration);
		View bw = bar.getView();
		bw.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.mainThemeColor1Darkest));

		TextView tv = (TextView) bw.findViewById(R.id.snackbar_text);
		tv.setMaxLines(2);

		if (delay > 0) {
			view.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (bar != null) {
						bar.show();
					}
				}
			}, delay);
		} else {
			bar.show();
		}

		return bar;
	}
}
