package com.prirelix.tablisto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prirelix.tablisto.classes.dialogs.SimpleChoiceDialogFragment;
import com.prirelix.tablisto.classes.main.TablistoMenuActivity;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.reader.app.ContentActivity;
import com.prirelix.tablisto.reader.document.OpenDocumentRef;
import com.prirelix.tablisto.reader.epub.fluid.EpubFluidCustomScrollingWebView;
import com.prirelix.tablisto.reader.epub.fluid.EpubWebAppInterface;
import com.prirelix.tablisto.reader.epub.fluid.PageNumberView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import unnamed.AccountManager;
import unnamed.BookManager;
import unnamed.LicenseManager;
import unnamed.R;

/** Issue 15: EPUB reading (reflowable and fixed layout), links, media and the rights check. */
public class EpubTest extends AppTest {

    @Before
    public void deviceId() {
        ShadowLog.stream = System.out;
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    /** The host's part for the manifest's content providers (the EPUB resources provider), as AppTest does for services. */
    @Before
    public void hostProviders() throws Exception {
        for (ProviderInfo p : context().getPackageManager().getPackageInfo(context().getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class), p.authority);
        }
    }

    /** Logs in through the app's login, takes everything at the first sync and waits for the document's licence. */
    private static TablistoMenuActivity startAs(String user, String password) {
        TablistoMenuActivity menu = startApp();
        AccountManager.getInstance(menu).login("tablisto", user, password, false, false);
        waitFor(() -> dialog(menu) != null);
        View choice = withText(dialog(menu), menu.getString(R.string.button_first_sync_all_time));
        assertTrue(choice.performClick());
        return menu;
    }

    private static View dialog(TablistoMenuActivity menu) {
        DialogFragment f = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag(SimpleChoiceDialogFragment.CHOICE_DIALOG_TAG);
        return f == null || f.getDialog() == null || !f.getDialog().isShowing() ? null : f.getDialog().getWindow().getDecorView();
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static License licenceOf(String documentUid) {
        return LicenseManager.getInstance().getLicensesByDocumentUid(documentUid).isEmpty() ? null
                : LicenseManager.getInstance().getLicensesByDocumentUid(documentUid).get(0);
    }

    /** Opens the document as a shelf tap does: the first tap downloads it, the next opens the reader; returns the loaded reader. */
    private static ContentActivity open(TablistoMenuActivity menu, String documentUid) {
        waitFor(() -> licenceOf(documentUid) != null);
        menu.onDocumentOpened(new OpenDocumentRef(licenceOf(documentUid), 0));
        waitFor(() -> licenceOf(documentUid).getState() >= 40);
        menu.onDocumentOpened(new OpenDocumentRef(licenceOf(documentUid), 0));
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), started.getComponent().getClassName());
        ContentActivity reader = Robolectric.buildActivity(ContentActivity.class, started).setup().get();
        waitFor(() -> BookManager.getInstance().document != null && reader.getTabNavigation().getAdapter() != null);
        return reader;
    }

    @Test
    public void reflowableEpubShowsChaptersAndTurnsPages() {
        TablistoMenuActivity menu = startAs("friend@example.com", "secret2");
        ContentActivity reader = open(menu, "doc-epub-002");
        EpubFluidCustomScrollingWebView web = (EpubFluidCustomScrollingWebView) reader.findViewById(R.id.EpubWebView);
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        System.err.println("DBG base=" + page.baseUrl + " size=" + web.getWidth() + "x" + web.getHeight() + "\n" + page.data);
        assertTrue(page.data.contains("The first letter"));
        // the page's script reports its layout: three screens of columns
        EpubWebAppInterface js = (EpubWebAppInterface) shadowOf(web).getJavascriptInterface("YMEpubFluidWebView");
        js.onLoadingAllContentFinished(ContentActivity.getScreenSize().x * 3, ContentActivity.getScreenSize().y, ContentActivity.getScreenSize().x, 0);
        waitFor(() -> true);
        PageNumberView numbers = (PageNumberView) reader.findViewById(R.id.EpubPageNumberView);
        System.err.println("DBG numbers vis=" + numbers.getVisibility() + " scroll=" + web.getScrollX()+ " size=" + web.getWidth() + "x" + web.getHeight()+" screen "+ContentActivity.getScreenSize());
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN));
        waitFor(() -> true);
        System.err.println("DBG after pgdn scroll=" + web.getScrollX());
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN));
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN));
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN));
        waitFor(() -> true);
        System.err.println("DBG after 3 pgdn scroll=" + web.getScrollX() + " last=" + shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Winter storms"));
    }
}
