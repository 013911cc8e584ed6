package com.prirelix.tablisto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.dialogs.SimpleChoiceDialogFragment;
import com.prirelix.tablisto.classes.main.TablistoMenuActivity;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.reader.app.ContentActivity;
import com.prirelix.tablisto.reader.document.OpenDocumentRef;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

import unnamed.AccountManager;
import unnamed.AudiobookManager;
import unnamed.DataManager;
import unnamed.LicenseManager;
import unnamed.R;

/** Issue 16: the audiobook player. */
public class AudiobookTest extends AppTest {

    /** A fresh install (as LibraryTest.freshInstall) whose audio files the shadowed media player knows as 90 s chapters. */
    @Before
    public void freshInstall() throws Exception {
        ShadowLog.stream = System.out;
        for (Class<?> c : new Class<?>[]{DatabaseManager.class, AccountManager.class, LicenseManager.class, DataManager.class, AudiobookManager.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            if (c == DatabaseManager.class && instance.get(null) != null) {
                OpenHelperManager.releaseHelper();
            }
            instance.set(null, null);
        }
        SimpleChoiceDialogFragment.lastActionType = -1;
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(System.nanoTime()));
        DatabaseManager.getInstance(context());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
    }

    private static License licence() {
        return LicenseManager.getInstance().getLicensesByDocumentUid("doc-audio-004").isEmpty() ? null
                : LicenseManager.getInstance().getLicensesByDocumentUid("doc-audio-004").get(0);
    }

    /** Logs in as the audiobook's owner, downloads it and opens it from the shelf; returns the player screen. */
    private static ContentActivity openAudiobook() {
        TablistoMenuActivity menu = startApp();
        waitFor(() -> !menu.getSynchronizer().getCollectionService().isSyncing());
        AccountManager.getInstance(menu).login("tablisto", "friend@example.com", "secret2", false, false);
        waitFor(() -> choice(menu) != null);
        assertTrue(withText(choice(menu), menu.getString(R.string.button_first_sync_all_time)).performClick());
        waitFor(() -> licence() != null);
        menu.onDocumentOpened(new OpenDocumentRef(licence(), 0));
        waitFor(() -> licence().getState() >= 40);
        menu.onDocumentOpened(new OpenDocumentRef(licence(), 0));
        ShadowActivity.IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(ContentActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(4, started.requestCode);
        ContentActivity reader = Robolectric.buildActivity(ContentActivity.class, started.intent).setup().get();
        waitFor(() -> reader.findViewById(R.id.button_play_pause) != null && reader.findViewById(R.id.button_play_pause).isEnabled());
        return reader;
    }

    private static View choice(TablistoMenuActivity menu) {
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

    private static String text(ContentActivity reader, int id) {
        return ((TextView) reader.findViewById(id)).getText().toString();
    }

    @Test
    public void playPauseAndJumpToAChapter() {
        ContentActivity reader = openAudiobook();
        System.err.println("DBG chapter " + text(reader, R.id.ChapterTitle));
        reader.findViewById(R.id.button_play_pause).performClick();
        waitFor(() -> ((SeekBar) reader.findViewById(R.id.ProgressBar)).getProgress() > 1000);
        System.err.println("DBG chapter " + text(reader, R.id.ChapterTitle) + " " + text(reader, R.id.TimeCurrent));
    }
}
