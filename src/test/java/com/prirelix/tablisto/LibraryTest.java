package com.prirelix.tablisto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;
import com.prirelix.tablisto.classes.dialogs.ArchiveUpdateDeleteDialogFragment;
import com.prirelix.tablisto.classes.dialogs.ExchangeCodeDialogFragment;
import com.prirelix.tablisto.classes.dialogs.SimpleChoiceDialogFragment;
import com.prirelix.tablisto.classes.dialogs.SimpleMessageDialogFragment;
import com.prirelix.tablisto.classes.dialogs.UnArchiveLicenseDialogFragment;
import com.prirelix.tablisto.classes.exchangecode.BarCodeScannerActivity;
import com.prirelix.tablisto.classes.filebrowser.FileBrowserActivity;
import com.prirelix.tablisto.classes.main.TablistoMenuActivity;
import com.prirelix.tablisto.classes.main.collections.license.BaseLicenseFragment;
import com.prirelix.tablisto.classes.main.tab.MultiChoiceModeHandler;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.search.SearchResult;
import com.prirelix.tablisto.reader.app.ContentActivity;
import com.prirelix.tablisto.reader.document.OpenDocumentRef;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;
import java.util.function.IntSupplier;

import unnamed.AccountManager;
import unnamed.AppConfig;
import unnamed.LicenseManager;
import unnamed.NavDrawerAdapter;
import unnamed.R;
import unnamed.ScanResult;
import unnamed.MainTabPagerAdapter;

/** Issue 12: licence sync, downloads, shelves, exchange codes, import and search over the library. */
public class LibraryTest extends AppTest {

    /** Shows the tab at the position, as a swipe does, and returns its fragment. */
    private static BaseLicenseFragment shelf(TablistoMenuActivity menu, int position) {
        ViewPager pager = (ViewPager) menu.findViewById(R.id.pager);
        pager.setCurrentItem(position, false);
        waitFor(() -> true);
        return (BaseLicenseFragment) ((MainTabPagerAdapter) pager.getAdapter()).getFragment(position);
    }

    /** The shelf item of the licence, once it is shown (a list shelf has a header row first). */
    private static View item(BaseLicenseFragment shelf, String uid) {
        IntSupplier position = () -> shelf.licenseAdapter.getPositionForUid(uid) + (shelf.licenseAdapter.hasHeader() ? 1 : 0);
        waitFor(() -> shelf.collectionView.findViewHolderForAdapterPosition(position.getAsInt()) != null);
        return shelf.collectionView.findViewHolderForAdapterPosition(position.getAsInt()).itemView;
    }

    private static void tap(BaseLicenseFragment shelf, String uid) {
        item(shelf, uid).performClick();
        waitFor(() -> true);
    }

    @Test
    public void licencesSyncAfterLoginAndFillTheShelves() {
        TablistoMenuActivity menu = startAs("reader@example.com", "secret");
        waitFor(() -> LicenseManager.getInstance().getLicense("lic-1001") != null
                && LicenseManager.getInstance().getLicense("lic-1001").getDocument().isCoverAvailable());
        BaseLicenseFragment inbox = shelf(menu, 0);
        waitFor(() -> inbox.licenseAdapter.getItems().size() == 1);
        assertEquals("lic-1001", inbox.licenseAdapter.getItems().get(0).getUid());
        assertEquals(20, LicenseManager.getInstance().getLicense("lic-1001").getState());
    }

    @Test
    public void downloadFromTheShelfThenOpenInTheReader() {
        TablistoMenuActivity menu = startAs("reader@example.com", "secret");
        BaseLicenseFragment inbox = shelf(menu, 0);
        tap(inbox, "lic-1001");
        License licence = LicenseManager.getInstance().getLicense("lic-1001");
        waitFor(() -> licence.getState() == 40);
        assertTrue(new File(AppConfig.getDocumentPath("usr-1001", "lic-1001", "pdf")).isFile());
        tap(inbox, "lic-1001");
        Intent reader = shadowOf(menu).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("lic-1001", ((OpenDocumentRef) reader.getParcelableExtra("licenseUIDToOpenDocumentRef")).license.getUid());
    }

    /** The guest opens the exchange-code dialog from the drawer. */
    private static Dialog exchangeCodeDialog(TablistoMenuActivity menu) {
        waitFor(() -> !menu.getSynchronizer().getCollectionService().isSyncing());
        NavDrawerAdapter<?> drawer = (NavDrawerAdapter<?>) ((ListView) menu.findViewById(R.id.nav_drawer_left_listview)).getAdapter();
        int position = drawer.ids.indexOf(R.id.menu_exchange_code);
        assertFalse(drawer.getItem(position).isEmpty());
        ListView list = menu.findViewById(R.id.nav_drawer_left_listview);
        list.performItemClick(drawer.getView(position, null, list), position, position);
        waitFor(() -> root(menu, ExchangeCodeDialogFragment.TAG) != null);
        return ((DialogFragment) menu.getSupportFragmentManager().findFragmentByTag(ExchangeCodeDialogFragment.TAG)).getDialog();
    }

    private static void send(TablistoMenuActivity menu, Dialog dialog, String code) {
        ((EditText) dialog.findViewById(R.id.code_input)).setText(code);
        dialog.findViewById(R.id.send_button).performClick();
        waitFor(() -> true);
    }

    @Test
    public void redeemATypedExchangeCode() {
        TablistoMenuActivity menu = startApp();
        send(menu, exchangeCodeDialog(menu), "GIFT-2024-READ");
        waitFor(() -> root(menu, SimpleMessageDialogFragment.MESSAGE_DIALOG_TAG) != null);
        assertTrue(((TextView) root(menu, SimpleMessageDialogFragment.MESSAGE_DIALOG_TAG).findViewById(R.id.main_dialog_message))
                .getText().toString().contains("Letters from the Lighthouse"));
        waitFor(() -> !LicenseManager.getInstance().getLicensesByDocumentUid("doc-epub-002").isEmpty());
    }

    @Test
    public void aCodeAnsweredWhileTheAppIsInTheBackgroundIsAToastAndTheDialogCloses() {
        TablistoMenuActivity menu = startApp();
        Dialog dialog = exchangeCodeDialog(menu);
        ((EditText) dialog.findViewById(R.id.code_input)).setText("GIFT-2024-READ");
        controller(menu).pause().stop();
        dialog.findViewById(R.id.send_button).performClick();
        waitFor(() -> menu.getSupportFragmentManager().findFragmentByTag(ExchangeCodeDialogFragment.TAG) == null);
        assertTrue(toast(), toast().contains("Letters from the Lighthouse"));
    }

    /** The text of the app's own toast layout last shown. */
    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void anEmptyOrUnknownCodeIsRefused() {
        TablistoMenuActivity menu = startApp();
        Dialog dialog = exchangeCodeDialog(menu);
        send(menu, dialog, "");
        assertEquals(menu.getString(R.string.message_empty_code), toast());
        send(menu, dialog, "NO-SUCH-CODE");
        waitFor(() -> menu.getString(R.string.server_error_general, "This code is not known").equals(toast()));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void scanAnExchangeCode() {
        shadowOf(context().getSystemService(CameraManager.class)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        TablistoMenuActivity menu = startApp();
        Dialog dialog = exchangeCodeDialog(menu);
        dialog.findViewById(R.id.button_barcode).performClick();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(menu).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        menu.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult scan = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(BarCodeScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
        BarCodeScannerActivity scanner = Robolectric.buildActivity(BarCodeScannerActivity.class, scan.intent).setup().get();
        ScanResult result = new ScanResult();
        result.contents = "GIFT-2024-READ";
        scanner.handleResult(result);
        assertTrue(scanner.isFinishing());
        shadowOf(menu).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("GIFT-2024-READ", ((EditText) dialog.findViewById(R.id.code_input)).getText().toString());
    }

    @Test
    public void archiveAndUnarchiveInTheLibraryAndSwitchToAList() throws Exception {
        TablistoMenuActivity menu = startAs("reader@example.com", "secret");
        BaseLicenseFragment library = shelf(menu, 2);
        int gridMode = library.gridMode;
        menu.onOptionsItemSelected(new RoboMenuItem(R.id.menu_switch_grid_list));
        waitFor(() -> library.gridMode != gridMode);
        library.docTypeSpinner.setSelection(3); // PDF: multi-choice needs a document type
        assertTrue(item(library, "lic-1001").performLongClick());
        assertTrue(library.multiChoiceHandler.isActionModeActive());
        Field actionMode = MultiChoiceModeHandler.class.getDeclaredField("actionMode");
        actionMode.setAccessible(true);
        ActionMode mode = (ActionMode) actionMode.get(library.multiChoiceHandler);
        assertTrue(library.multiChoiceHandler.onActionItemClicked(mode, mode.getMenu().findItem(R.id.menu_context_archive)));
        waitFor(() -> root(menu, ArchiveUpdateDeleteDialogFragment.TAG) != null);
        root(menu, ArchiveUpdateDeleteDialogFragment.TAG).findViewById(R.id.main_dialog_simple_choice_go).performClick();
        License licence = LicenseManager.getInstance().getLicense("lic-1001");
        waitFor(() -> licence.getState() == 50);
        tap(library, "lic-1001");
        waitFor(() -> root(menu, UnArchiveLicenseDialogFragment.UNARCHIVE_DIALOG_TAG) != null);
        root(menu, UnArchiveLicenseDialogFragment.UNARCHIVE_DIALOG_TAG).findViewById(R.id.main_dialog_simple_choice_go).performClick();
        waitFor(() -> licence.getState() == 40);
    }

    /** A PDF of the user's own, as another app leaves it on the device. */
    private static File ownPdf() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "harbour-notes.pdf");
        file.getParentFile().mkdirs();
        com.lowagie.text.Document pdf = new com.lowagie.text.Document();
        PdfWriter.getInstance(pdf, new FileOutputStream(file));
        pdf.open();
        pdf.add(new Paragraph("Notes on the harbour tides"));
        pdf.close();
        return file;
    }

    @Test
    public void importAPdfThroughTheFileBrowserThenAgainFromAnotherApp() throws Exception {
        File pdf = ownPdf();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        TablistoMenuActivity menu = startApp();
        menu.onOptionsItemSelected(new RoboMenuItem(R.id.menu_import_from_disk));
        ShadowActivity.IntentForResult browse = shadowOf(menu).getNextStartedActivityForResult();
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, browse.intent).setup().get();
        ListView files = browser.findViewById(R.id.fileListView);
        View row = withText(files, pdf.getName());
        files.performItemClick(row, files.getPositionForView(row), 0);
        assertTrue(browser.isFinishing());
        shadowOf(menu).receiveResult(browse.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        waitFor(() -> LicenseManager.getInstance().getLicensesByLocalOnlyUrl(pdf.getAbsolutePath()).size() == 1);
        License own = LicenseManager.getInstance().getLicensesByLocalOnlyUrl(pdf.getAbsolutePath()).get(0);
        assertEquals(40, own.getState());
        BaseLicenseFragment library = shelf(menu, 2);
        tap(library, own.getUid()); // its type tile, "On this device only", then the PDF in its list
        waitFor(() -> menu.getString(R.string.local_only).equals(library.docTypeSpinner.getSelectedItem()));
        tap(library, own.getUid());
        assertEquals(own.getUid(), ((OpenDocumentRef) shadowOf(menu).getNextStartedActivity().getParcelableExtra("licenseUIDToOpenDocumentRef")).license.getUid());

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf));
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(menu, view);
        waitFor(() -> LicenseManager.getInstance().getLicensesByLocalOnlyUrl(view.getData().toString()).size() == 1);
        License imported = LicenseManager.getInstance().getLicensesByLocalOnlyUrl(view.getData().toString()).get(0);
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(menu, view);
        waitFor(() -> root(menu, SimpleChoiceDialogFragment.CHOICE_DIALOG_TAG) != null);
        click(root(menu, SimpleChoiceDialogFragment.CHOICE_DIALOG_TAG), menu.getString(R.string.open));
        Intent reader = shadowOf(menu).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(imported.getUid(), ((OpenDocumentRef) reader.getParcelableExtra("licenseUIDToOpenDocumentRef")).license.getUid());
    }

    @Test
    public void searchAllPdfsAndOpenAHitAtItsPage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        TablistoMenuActivity menu = startApp();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(ownPdf()));
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(menu, view);
        waitFor(() -> LicenseManager.getInstance().getLicensesByLocalOnlyUrl(view.getData().toString()).size() == 1);
        menu.showSearchAllPdf("tides");
        waitFor(() -> menu.getSupportFragmentManager().findFragmentByTag("SearchAllPdfFragment") != null);
        ListView results = menu.getSupportFragmentManager().findFragmentByTag("SearchAllPdfFragment").getView().findViewById(R.id.reader_pdf_search_listview);
        IntSupplier hit = () -> {
            for (int i = 0; i < results.getAdapter().getCount(); i++) {
                if (results.getAdapter().getItem(i) instanceof SearchResult) {
                    return i;
                }
            }
            return -1;
        };
        waitFor(() -> hit.getAsInt() >= 0);
        SearchResult result = (SearchResult) results.getAdapter().getItem(hit.getAsInt());
        assertTrue(result.text.contains("harbour"));
        results.performItemClick(null, hit.getAsInt(), 0);
        Intent reader = shadowOf(menu).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), reader.getComponent().getClassName());
        OpenDocumentRef ref = reader.getParcelableExtra("licenseUIDToOpenDocumentRef");
        assertEquals(result.licenseUid, ref.license.getUid());
        assertEquals(result.contentPageNumber, ref.contentPageNumber);
    }

    /** A book opened from outside the shelves (widget, push, deep link) goes through onDocumentOpened's checks. */
    private static void openFromOutside(TablistoMenuActivity menu, License licence) {
        Intent open = new Intent(menu, TablistoMenuActivity.class).putExtra("extra_opendocref", new OpenDocumentRef(licence, 0));
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(menu, open);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> true);
    }

    @Test
    public void aNewLicenceIsDownloadedBeforeItOpensAnExpiredOneDoesNotOpen() {
        TablistoMenuActivity menu = startAs("reader@example.com", "secret");
        waitFor(() -> LicenseManager.getInstance().getLicense("lic-1001") != null);
        License licence = LicenseManager.getInstance().getLicense("lic-1001");
        openFromOutside(menu, licence);
        waitFor(() -> licence.getState() == 45); // downloaded (40), then opened
        assertTrue(new File(AppConfig.getDocumentPath("usr-1001", "lic-1001", "pdf")).isFile());
        assertEquals(ContentActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        licence.setEndDate(new Date(System.currentTimeMillis() - 60000)); // the licence has run out
        openFromOutside(menu, licence);
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertEquals(menu.getString(R.string.license_expire_title), ((TextView) root(menu, SimpleChoiceDialogFragment.CHOICE_DIALOG_TAG)
                .findViewById(R.id.main_dialog_title)).getText().toString());
    }

    /** A document another app hands over before the app has made its (guest) account is not imported: the code refuses the empty user. */
    @Test
    public void noImportBeforeTheAppHasAnAccount() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(ownPdf())).setClass(context(), TablistoMenuActivity.class);
        TablistoMenuActivity menu = Robolectric.buildActivity(TablistoMenuActivity.class, view).setup().get();
        waitFor(() -> AccountManager.getUser(menu).isAuthenticatedAtServer(AccountManager.getInstance(menu))
                && !menu.getSynchronizer().getCollectionService().isSyncing());
        assertTrue(AccountManager.getUser(menu).isGuestUser());
        assertNull(menu.findViewById(R.id.progress_bar_import_layout)); // no import ever started
        assertTrue(LicenseManager.getInstance().getLicensesByLocalOnlyUrl(view.getData().toString()).isEmpty());
    }
}
