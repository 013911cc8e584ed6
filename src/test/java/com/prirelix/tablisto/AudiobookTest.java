package com.prirelix.tablisto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prirelix.tablisto.classes.main.TablistoMenuActivity;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.reader.app.ContentActivity;
import com.prirelix.tablisto.classes.dialogs.SimpleListDialogFragment;
import com.prirelix.tablisto.reader.audiobook.service.AudioIntentReceiver;
import com.prirelix.tablisto.reader.audiobook.service.AudioService;
import com.prirelix.tablisto.reader.document.OpenDocumentRef;
import com.prirelix.tablisto.reader.toc.TocFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;

import backend.BackendServer;
import unnamed.AudiobookManager;
import unnamed.LicenseManager;
import unnamed.R;

/** Issue 16: the audiobook player. */
public class AudiobookTest extends AppTest {

    /** The audio service the player screen binds (hosted as AppTest.install does, kept for the host's part of startService). */
    private static AudioService service;
    private static TablistoMenuActivity menu;
    private static ActivityController<ContentActivity> readerController;

    /**
     * On top of AppTest's fresh install: a fresh backend (as PdfReaderTest), no open audiobook, the audio service hosted
     * and kept, and the shadowed media player knowing the audio files as 10-minute chapters.
     */
    @Before
    public void audiobookHost() throws Exception {
        backend.stop();
        backend = BackendServer.start(18080);
        Field instance = AudiobookManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        hostService();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    /** The host's part of bindService: a new audio service, created as the next bind finds none running. */
    private static void hostService() {
        Intent intent = new Intent().setClassName(context(), AudioService.class.getName());
        service = Robolectric.buildService(AudioService.class, intent).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(context(), AudioService.class), service.onBind(intent));
    }

    private static License licence() {
        return LicenseManager.getInstance().getLicensesByDocumentUid("doc-audio-004").isEmpty() ? null
                : LicenseManager.getInstance().getLicensesByDocumentUid("doc-audio-004").get(0);
    }

    /** Logs in as the audiobook's owner, downloads it and opens it from the shelf; returns the player screen. */
    private static ContentActivity openAudiobook() {
        menu = startAs("friend@example.com", "secret2");
        waitFor(() -> licence() != null);
        menu.onDocumentOpened(new OpenDocumentRef(licence(), 0));
        waitFor(() -> licence().getState() >= 40);
        return open(menu);
    }

    /** Opens the downloaded audiobook from the shelf. */
    private static ContentActivity open(TablistoMenuActivity menu) {
        menu.onDocumentOpened(new OpenDocumentRef(licence(), 0));
        ShadowActivity.IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(ContentActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(4, started.requestCode);
        readerController = Robolectric.buildActivity(ContentActivity.class, started.intent).setup();
        ContentActivity reader = readerController.get();
        waitFor(() -> reader.findViewById(R.id.button_play_pause) != null && reader.findViewById(R.id.button_play_pause).isEnabled());
        startServices();
        return reader;
    }

    /** The host's part of startService: the started intents reach the service's onStartCommand. */
    private static void startServices() {
        waitFor(() -> true);
        for (Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); i != null;
             i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
            if (AudioService.class.getName().equals(i.getComponent().getClassName())) {
                service.onStartCommand(i, 0, 1);
            }
        }
        waitFor(() -> true);
    }

    private static String text(ContentActivity reader, int id) {
        return ((TextView) reader.findViewById(id)).getText().toString();
    }

    private static SeekBar seekBar(ContentActivity reader) {
        return (SeekBar) reader.findViewById(R.id.ProgressBar);
    }

    /** Chooses an entry of the reader's SimpleListDialogFragment (speed, sleep timer) as a tap does. */
    private static void choose(ContentActivity reader, int position) {
        Dialog dialog = tap(reader, position);
        waitFor(() -> !dialog.isShowing());
    }

    /** Taps an entry of the reader's SimpleListDialogFragment; the list closes 250 ms later. */
    private static Dialog tap(ContentActivity reader, int position) {
        waitFor(() -> reader.getSupportFragmentManager().findFragmentByTag(SimpleListDialogFragment.LIST_DIALOG_TAG) != null);
        Dialog dialog = ((DialogFragment) reader.getSupportFragmentManager().findFragmentByTag(SimpleListDialogFragment.LIST_DIALOG_TAG)).getDialog();
        ListView list = dialog.findViewById(R.id.dialog_list_view);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return dialog;
    }

    /** Waits until the screen names the chapter (its number of three and title). */
    private static void showsChapter(ContentActivity reader, int number, String title) {
        waitFor(() -> (reader.getString(R.string.chapter_of, number, 3) + "\n" + title).equals(text(reader, R.id.ChapterTitle)));
    }

    /**
     * The player's position less the clock time that passed since the given uptime: within one idle Robolectric's clock
     * can run an animation's frames and move seconds, and the played position moves with it.
     */
    private static int positionSince(long uptime) {
        return service.mediaPlayer.getCurrentPosition() - (int) (SystemClock.uptimeMillis() - uptime);
    }

    /** Checks that the step moves the position by the given time, within the second before it, however the clock moves. */
    private static void assertSkips(int millis, Runnable step) {
        long start = SystemClock.uptimeMillis();
        int before = service.mediaPlayer.getCurrentPosition();
        step.run();
        int moved = positionSince(start) - before;
        assertTrue("moved " + moved, moved > millis - 1000 && moved <= millis);
    }

    private static void play(ContentActivity reader) {
        reader.findViewById(R.id.button_play_pause).performClick();
        waitFor(() -> service.mediaPlayer != null && service.mediaPlayer.isPlaying());
    }

    @Test
    @Config(instrumentedPackages = "audio1") // a process of its own
    public void playPauseTheCurrentChapterAndJumpToAChapter() {
        ContentActivity reader = openAudiobook();
        play(reader);
        showsChapter(reader, 1, "Departure");
        reader.findViewById(R.id.button_play_pause).performClick();
        waitFor(() -> true);
        assertFalse(service.mediaPlayer.isPlaying());
        assertEquals(AudioService.State.PAUSED, service.state);
        // the chapter list chooses a chapter; played, it starts at its beginning
        shadowOf(reader).clickMenuItem(R.id.menu_toc);
        waitFor(() -> reader.getSupportFragmentManager().findFragmentByTag(TocFragment.TAG) != null);
        ListView toc = ((DialogFragment) reader.getSupportFragmentManager().findFragmentByTag(TocFragment.TAG)).getDialog().findViewById(R.id.TocListView);
        toc.performItemClick(toc.getAdapter().getView(1, null, toc), 1, 1);
        showsChapter(reader, 2, "The border");
        long tapped = SystemClock.uptimeMillis();
        play(reader);
        showsChapter(reader, 2, "The border");
        assertTrue(positionSince(tapped) < 1000);
        // the previous chapter while playing plays at once
        reader.findViewById(R.id.button_last).performClick();
        waitFor(() -> service.mediaPlayer.isPlaying());
        showsChapter(reader, 1, "Departure");
    }

    @Test
    @Config(instrumentedPackages = "audio2") // a process of its own
    public void skipThirtySecondsSpeedAndVolume() {
        ContentActivity reader = openAudiobook();
        play(reader);
        assertSkips(30000, () -> {
            reader.findViewById(R.id.button_forward).performClick();
            waitFor(() -> true);
        });
        // the headset's fast-forward key skips 30 s too (it does not restart the track)
        assertSkips(30000, () -> {
            context().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(context(), AudioIntentReceiver.class)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)));
            startServices();
        });
        waitFor(() -> seekBar(reader).getProgress() >= 60000);
        assertSkips(-30000, () -> {
            reader.findViewById(R.id.button_backward).performClick();
            waitFor(() -> true);
        });
        // playback speed 1.5x
        shadowOf(reader).clickMenuItem(R.id.menu_audio_playback_speed);
        choose(reader, 3);
        assertEquals(1.5f, service.playbackSpeed, 0f);
        // volume
        ((SeekBar) reader.findViewById(R.id.volumeBar)).setProgress(3);
        assertEquals(3, ((AudioManager) context().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
        // a speed tapped just before the reader goes to the background: the list still closes
        shadowOf(reader).clickMenuItem(R.id.menu_audio_playback_speed);
        tap(reader, 0);
        readerController.pause().stop();
        waitFor(() -> reader.getSupportFragmentManager().findFragmentByTag(SimpleListDialogFragment.LIST_DIALOG_TAG) == null);
        assertEquals(0.75f, service.playbackSpeed, 0f);
    }

    @Test
    @Config(instrumentedPackages = "audio3") // a process of its own
    public void sleepTimerStopsPlayback() {
        ContentActivity reader = openAudiobook();
        play(reader);
        shadowOf(reader).clickMenuItem(R.id.menu_sleep);
        choose(reader, 1); // 5 minutes
        assertEquals(View.VISIBLE, reader.findViewById(R.id.SleepTimer).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertTrue(service.mediaPlayer.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1).plusSeconds(2));
        assertEquals(AudioService.State.IDLE, service.state);
        assertNull(service.mediaPlayer);
        assertEquals(View.GONE, reader.findViewById(R.id.SleepTimer).getVisibility());
    }

    @Test
    @Config(instrumentedPackages = "audio4") // a process of its own
    public void notificationAndMediaButtonsAndTheSavedPosition() throws Exception {
        ContentActivity reader = openAudiobook();
        play(reader);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Departure"));
        // tapping the notification pauses, the headset's play/pause key plays on
        notification.contentIntent.send();
        startServices();
        assertEquals(AudioService.State.PAUSED, service.state);
        context().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(context(), AudioIntentReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        startServices();
        waitFor(() -> service.mediaPlayer.isPlaying());
        reader.findViewById(R.id.button_forward).performClick();
        waitFor(() -> seekBar(reader).getProgress() >= 30000);
        // the user stops and leaves the reader; the stopped service ends (the host's part); the reopened reader starts there
        shadowOf(reader).clickMenuItem(android.R.id.home);
        readerController.pause().stop().destroy();
        assertTrue(shadowOf(service).isStoppedBySelf());
        service.onDestroy();
        hostService();
        // this time the service connects at once, before the player's first layout
        shadowOf(RuntimeEnvironment.getApplication()).setBindServiceCallsOnServiceConnectedDirectly(true);
        ContentActivity again = open(menu);
        waitFor(() -> seekBar(again).getProgress() >= 30000);
        play(again);
        assertTrue(service.mediaPlayer.getCurrentPosition() >= 30000);
    }
}
