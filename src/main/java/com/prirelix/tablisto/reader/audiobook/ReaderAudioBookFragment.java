/*
 * Shows an audiobook player screen and drives playback through a controller obtained from
 * AudioService, which is started and bound in onStart and unbound in onStop. The seek bar, time
 * labels, chapter title, cover, volume bar and sleep-timer label mirror the controller's state.
 * They are refreshed from three sources: a 100 ms polling loop, local broadcasts and the user's
 * own actions. Positions on the bar are either milliseconds within the current chapter or
 * milliseconds from the start of the book, chosen by useTimeLeft. Each call into the controller
 * converts book time back to a section plus an offset using getSectionAt and startMillis. A
 * reading state restored before the service connects is parked in the pending fields and applied
 * once the connection arrives.
 */
package com.prirelix.tablisto.reader.audiobook;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prirelix.tablisto.classes.database.DatabaseHelper;
import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.dialogs.SimpleListDialogFragment;
import com.prirelix.tablisto.classes.model.DocumentReadingState;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.reader.app.ContentActivity;
import com.prirelix.tablisto.reader.app.ReaderFragment;
import com.prirelix.tablisto.reader.audiobook.service.AudioService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.acra.ACRA;

import unnamed.R;
import unnamed.ManualLauncher;
import unnamed.ValueListener;
import unnamed.AppConfig;
import unnamed.AccountManager;
import unnamed.DimensionUtils;
import unnamed.FileUtils;
import unnamed.AudioSliderAdapter;
import unnamed.AudiobookManager;
import unnamed.AudioSection;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.BlurImage;

/**
 * Acts as ValueListener for the sleep-timer and speed dialogs, as the click listener for the five
 * transport buttons, and as the change listener for the progress seek bar.
 */
public class ReaderAudioBookFragment extends ReaderFragment implements ValueListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Null until onServiceConnected assigns it and again after onStop unbinds, so most handlers
     * check it before touching the controller.
     */
    private AudioService.PlaybackController player = null;//Current state
    /**
     * Set false in onStart and true in onStop; progressUpdater reads it to decide whether to keep
     * rescheduling itself.
     */
    private boolean stopped;
    private boolean bound;

    private TextView times;
    private TextView chaptertitle;
    private SeekBar seek;
    private SeekBar volume;
    private ImageView cover;
    private TextView timesmax;
    private TextView sleeptimer;
    private TextView percentageRead;
    private ImageButton mPlayPause;
    private ImageButton mSkipSong;
    private ImageButton mLastSong;
    private ImageButton mSkipThirtySecForward;
    private ImageButton mSkipThirtySecBackward;
    private ImageView coverBackground;

    /**
     * Singleton fetched in onCreateView, so it is null before the view exists; its audiobook
     * supplies sections, totalDuration, coverImage and getSectionAt.
     */
    private AudiobookManager bookSession;
    /**
     * Section passed to obtainController when the service connects; restoreSliders fills it from a
     * saved book position so the controller can start in the right chapter.
     */
    private AudioSection pendingChapter = null;
    /**
     * Restored position waiting for the controller, in milliseconds within pendingChapter once
     * restoreSliders has converted it; -1 means nothing is pending, and onServiceConnected resets
     * it to -1 after use.
     */
    private int pendingPosition = -1;
    /**
     * Restored playback speed waiting for the controller; only values above 0 are applied, and -1
     * marks none pending.
     */
    private float pendingSpeed = -1;

    /**
     * For example, with the current chapter starting at 600000 ms and the player 5000 ms into it,
     * the bar shows 5000 when true and 605000 when false.
     */
    private boolean useTimeLeft = true; //display in chapter or book time
    /**
     * True between the start and end of a drag on the progress bar, so the polling loop does not
     * move the thumb out from under the finger.
     */
    private boolean userSeeking = false;

    /**
     * Folder for this user and license; image names from sections and from the book are appended
     * to it in loadCover, and it is also handed to obtainController.
     */
    private String coverPrefix;

    /**
     * Posts to the looper of the thread that created the fragment; it runs the progress loop and
     * the delayed refresh after a fullscreen change.
     */
    private final android.os.Handler handler = new android.os.Handler();

    /**
     * Registered in onCreate and removed in onDestroy, so it stays registered across stop and
     * start while player may be null; each branch therefore checks player before using it.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.prirelix.tablisto.audioplayer.action.LOCAL_AUDIO_SERVICE_BROADCAST")) {
                if (intent.getExtras() != null && intent.getExtras().containsKey("broadcast.type")) {
                    switch (intent.getExtras().getString("broadcast.type")) {
                        case "com.prirelix.tablisto.audioplayer.broadcast.type.STATE_CHANGED": {
                            setupSliders();
                            break;
                        }
                        // Pauses if playback is still running, then refreshes the sleep label text
                        // before hiding it with a shake animation.
                        case "com.prirelix.tablisto.audioplayer.broadcast.type.SLEEP_FINISHED": {
                            if (player != null && player.isPlaying()) {
                                player.pause();
                            }
                            setupSliders();

                            if (player != null) {
                                ReaderAudioBookFragment.this.openSettings();
                            }
                            hideSleepTimer();
                            break;
                        }
                        case "com.prirelix.tablisto.audioplayer.broadcast.type.END_OF_BOOK_REACHED": {
                            setupSliders();

                            // The toast is shown only when the controller reports it is no longer
                            // playing at the end of the book.
                            if (player != null && !player.isPlaying()) {
                                ManualLauncher.showToast(getActivity().getApplicationContext(), R.string.message_end_of_document);
                            }
                            break;
                        }
                    }
                }

            }
        }
    };

    /**
     * Reschedules itself every 100 ms from onStart until stopped is seen. While a drag is in
     * progress it leaves the bar alone but keeps looping.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (stopped) {
                return;
            }

            if (player != null && isAdded() && !userSeeking) {
                if (player.isPlaying()) {
                    // Book mode adds the section's start to the chapter-relative position, for
                    // example 5000 + 600000 = 605000.
                    int time = useTimeLeft ? player.getPosition() : player.getPosition() + (int) player.getCurrentItem().startMillis;
                    showPosition(time, true);
                }

                // Rewrites the countdown text on every tick so the remaining sleep time stays
                // current.
                if (player.isSleepTimerActive()) {
                    ReaderAudioBookFragment.this.openSettings();
                }
            }

            //Repeat loop, update time roughly every 100 milliseconds
            handler.postDelayed(this, 100);
        }
    };

    /**
     * Flips between chapter time and book time and converts the current bar value into the other
     * unit so the thumb stays on the same moment.
     */
    private final View.OnClickListener timeClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(final View v) {

            if (player != null) {
                useTimeLeft = !useTimeLeft;
                final int progressTime = seek.getProgress();

                // The flag has already flipped, so progressTime is still book time here. The
                // chapter containing it is found and its start subtracted, e.g. 605000 in a
                // chapter starting at 600000 gives 5000.
                if (useTimeLeft) {//Switched to chapter time
                    final AudioSection chapter = bookSession.audiobook.getSectionAt(progressTime);
                    final long book = progressTime - (int) chapter.startMillis;
                    // The smaller chapter-relative value is set before the max shrinks to the
                    // chapter length in updateDurationText, so the value is not clamped on the
                    // way.
                    showPosition((int) book, true);
                    updateDurationText();
                } else {//Switched to book time
                    // The max is raised to the book total first, because SeekBar clamps
                    // setProgress to its max and a book-time value would otherwise be cut to the
                    // chapter length.
                    updateDurationText();
                    final long chapter = player.getCurrentItem().startMillis;
                    showPosition(progressTime + (int) chapter, true);
                }

                // Refreshes the skip buttons and cover, which in book mode depend on the section
                // under the bar.
                setupSliders();
            }
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder) {
            // Gets a controller for this book, its title, the cover folder and any chapter parked
            // by restoreSliders.
            player = ((AudioService.LocalBinder) binder).getService().obtainController(bookSession.audiobook, getLicense().getDocument().getTitle(),
                    coverPrefix, pendingChapter);

            if (isAdded()) {
                setupSliders();

                // A player that is already playing or paused keeps its own position, and any
                // restored position is ignored. Otherwise a pending restored offset is shown and
                // sought to.
                if (player.isPaused() || player.isPlaying()) {
                    updateDurationText();
                    showPosition(useTimeLeft ? player.getPosition() : player.getPosition() + (int) player.getCurrentItem().startMillis, true);
                } else if (pendingPosition >= 0) {
                    updateDurationText();
                    showPosition(pendingPosition, true);
                    player.seekTo(pendingPosition);
                }

                // Speed is applied whenever one was restored, whether or not the position was
                // used.
                if (pendingSpeed > 0) {
                    player.setSpeed(pendingSpeed);
                }

                // The pending values are cleared only when the fragment is attached, so a
                // connection arriving while detached leaves them for a later one.
                pendingPosition = -1;
                pendingSpeed = -1;
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            player = null;
        }
    };

    /**
     * Sets the sleep-timer label. It shows the end-of-chapter text when the timer runs to chapter
     * end, or "Zzz" plus the remaining time formatted by DimensionUtils, or plain "Zzz" when no
     * time remains. Requires a non-null player.
     */
    private void openSettings() {
        String currentTime = "Zzz";

        if (player.isSleepTimerEndOfChapter()) {
            currentTime = getString(R.string.end_of_chapter);
        } else if (player.getSleepTimerRemaining() > 0) {
            currentTime = "Zzz " + DimensionUtils.formatDuration(player.getSleepTimerRemaining(), 1, getActivity());
        }

        sleeptimer.setText(currentTime);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        License license = getLicense();

        // Falls back to the license held by AudiobookManager when the reader has none yet.
        if (license == null) {
            license = AudiobookManager.getInstance().license;
        }

        // The cover folder is keyed by the signed-in account's uid and the license uid.
        coverPrefix = AppConfig.getFolderPath(AccountManager.getUser(getActivity()).getUid(), license.getUid());

        this.setHasOptionsMenu(true);
        // Makes the hardware volume keys adjust the music stream while this screen's activity is
        // in front.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Portrait lock is applied only when the resource flag enables it.
        if (getResources().getBoolean(R.bool.audio_player_portrait)) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver,
                new IntentFilter("com.prirelix.tablisto.audioplayer.action.LOCAL_AUDIO_SERVICE_BROADCAST"));
    }

    @Override
    public void onDestroy() {

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // bookSession is first assigned here, which is why restoreSliders checks it for null.
        bookSession = AudiobookManager.getInstance();
        final View parent = inflater.inflate(R.layout.reader_audiobook_window, container, false);

        // The clickable and dynamic components.
        chaptertitle = (TextView) parent.findViewById(R.id.ChapterTitle);
        seek = (SeekBar) parent.findViewById(R.id.ProgressBar);
        volume = (SeekBar) parent.findViewById(R.id.volumeBar);

        times = (TextView) parent.findViewById(R.id.TimeCurrent);
        timesmax = (TextView) parent.findViewById(R.id.TimeMax);
        cover = (ImageView) parent.findViewById(R.id.CoverImage);
        coverBackground = (ImageView) parent.findViewById(R.id.CoverBackground);
        sleeptimer = (TextView) parent.findViewById(R.id.SleepTimer);
        percentageRead = (TextView) parent.findViewById(R.id.PercentageReadAndTotalLine);

        mPlayPause = (ImageButton) parent.findViewById(R.id.button_play_pause);
        mPlayPause.setOnClickListener(this);

        mSkipThirtySecBackward = (ImageButton) parent.findViewById(R.id.button_backward);
        mSkipThirtySecBackward.setOnClickListener(this);

        mSkipThirtySecForward = (ImageButton) parent.findViewById(R.id.button_forward);
        mSkipThirtySecForward.setOnClickListener(this);

        mLastSong = (ImageButton) parent.findViewById(R.id.button_last);
        mLastSong.setOnClickListener(this);

        mSkipSong = (ImageButton) parent.findViewById(R.id.button_next);
        mSkipSong.setOnClickListener(this);

        // Tapping any of the three time labels toggles between chapter and book time.
        percentageRead.setOnClickListener(timeClickListener);
        times.setOnClickListener(timeClickListener);
        timesmax.setOnClickListener(timeClickListener);

        seek.setOnSeekBarChangeListener(this);

        // The bar value goes straight to the controller as a volume level. setupSliders sets its
        // max from getMaxVolume and its progress from getVolume, and that programmatic change also
        // passes through here, re-setting the same volume.
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onStopTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public final void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                if (player != null) {
                    player.setVolume(progress);
                }
            }
        });

        // Only a fresh creation resets the display to 0; a recreated view keeps whatever the
        // widgets restore.
        if (savedInstanceState == null) {
            showPosition(0, true);
        }

        // Before onStart binds the service, player is null here, so this greys out the transport
        // controls until the connection arrives.
        setupSliders();
        return parent;
    }

    /**
     * Sets the bar's max and the max label to the current chapter's duration in chapter mode or
     * the book total in book mode, e.g. 120000 ms or 3600000 ms. It needs a non-null player
     * because it reads getCurrentItem.
     */
    private void updateDurationText() {
        final long duration = useTimeLeft ? player.getCurrentItem().durationMillis : bookSession.audiobook.totalDuration;
        final String current = DimensionUtils.formatDuration(duration, 1, getActivity());

        seek.setMax((int) duration);
        timesmax.setText(current);
    }

    /**
     * Refreshes every control from the controller, or disables them when there is none. Called
     * after connection, broadcasts, dialog choices, navigation and mode changes.
     */
    public final void setupSliders() {
        if (player != null) {
            AudioSection currentChapter;

            // Book mode takes the section under the thumb, which may differ from the controller's
            // current item after the user has dragged without releasing into a new chapter.
            if (useTimeLeft) {
                currentChapter = player.getCurrentItem();
            } else {
                currentChapter = bookSession.audiobook.getSectionAt(seek.getProgress());
            }

            // indexOf gives -1 when the section is not in the list. In that case the next button
            // stays enabled and the previous button is disabled.
            final int chapter = bookSession.audiobook.sections.indexOf(currentChapter);

            //Restore the once disabled slider
            if (!seek.isEnabled()) {
                seek.setEnabled(true);
                seek.setAlpha(1.0F);
            }

            // The label is shown and its text refreshed only while a timer runs.
            if (player.isSleepTimerActive()) {
                sleeptimer.setVisibility(View.VISIBLE);
                ReaderAudioBookFragment.this.openSettings();
            } else {
                sleeptimer.setVisibility(View.GONE);
            }

            final int vol = player.getVolume();
            volume.setMax(player.getMaxVolume());
            volume.setProgress(vol);

            this.updateDurationText();

            ((ContentActivity) getActivity()).setTabToolbarVisible(0, true, false);

            //Switch play/pause button if necessary
            if (isAdded() && mPlayPause != null && player != null) {
                if (player.isPlaying() || player.isPreparing()) {
                    mPlayPause.setImageResource(R.drawable.ic_pause_outlined);
                } else {
                    mPlayPause.setImageResource(R.drawable.ic_play_outlined);
                }
            }

            //Switch skip buttons on the front and end
            if (chapter < bookSession.audiobook.sections.size() - 1) {
                mSkipSong.setAlpha(1.0F);
                mSkipSong.setEnabled(true);
            } else {
                mSkipSong.setAlpha(0.3F);
                mSkipSong.setEnabled(false);
            }

            if (chapter > 0) {
                mLastSong.setAlpha(1.0F);
                mLastSong.setEnabled(true);
            } else {
                mLastSong.setAlpha(0.3F);
                mLastSong.setEnabled(false);
            }

            // Forward and backward are always disabled together in the branch below, so the
            // forward button's state stands for both.
            if (!mSkipThirtySecForward.isEnabled()) {
                mSkipThirtySecForward.setAlpha(1.0F);
                mSkipThirtySecForward.setEnabled(true);
                mSkipThirtySecBackward.setAlpha(1.0F);
                mSkipThirtySecBackward.setEnabled(true);
            }

            if (!mPlayPause.isEnabled()) {
                mPlayPause.setAlpha(1.0F);
                mPlayPause.setEnabled(true);
            }

            loadCover(currentChapter);
        } else {
            seek.setEnabled(false);
            seek.setAlpha(0.30f);
            mPlayPause.setAlpha(0.30F);
            mPlayPause.setEnabled(false);
            mSkipSong.setAlpha(0.3F);
            mSkipSong.setEnabled(false);
            mLastSong.setAlpha(0.3F);
            mLastSong.setEnabled(false);
            mSkipThirtySecForward.setAlpha(0.3F);
            mSkipThirtySecForward.setEnabled(false);
            mSkipThirtySecBackward.setAlpha(0.3F);
            mSkipThirtySecBackward.setEnabled(false);
        }
    }

    /**
     * Picks the first image that decodes, trying the chapter image, then the book cover, then the
     * app's stored cover path. The chosen path is kept in tag, and the blurred background is
     * redone only when that path changes.
     */
    private void loadCover(AudioSection currentChapter) {
        Bitmap coverBitmap = null;
        final License license = getLicense();
        // The user uid comes from the license here, while coverPrefix was built from the signed-in
        // account.
        final String userUid = license.getUser().getUid();
        String tag = null;

        if (currentChapter.image != null) {
            tag = coverPrefix + currentChapter.image;
            coverBitmap = FileUtils.decodeBitmapFile(tag);
        }

        if (coverBitmap == null && bookSession.audiobook.coverImage != null) {
            tag = coverPrefix + bookSession.audiobook.coverImage;
            coverBitmap = FileUtils.decodeBitmapFile(tag);
        }

        if (coverBitmap == null && AppConfig.getCoverPath(userUid, license.getUid()) != null) {
            tag = AppConfig.getCoverPath(userUid, license.getUid());
            coverBitmap = FileUtils.decodeBitmapFile(tag);
        }

        // Set even when nothing decoded, which clears the cover view.
        cover.setImageBitmap(coverBitmap);

        if (coverBitmap != null) {
            // setupSliders calls this on every refresh, so comparing the stored tag with the new
            // path skips re-blurring the same picture. A non-String or missing tag counts as a
            // change.
            if (coverBackground.getTag() == null || !(coverBackground.getTag() instanceof String) || !coverBackground.getTag().equals(tag)) {
                coverBackground.setImageBitmap(coverBitmap);

                // Blurs in place: the background view is both the source and the target.
                BlurImage.with(getActivity())
                        .setRadius()
                        .setSampling()
                        .load(coverBackground)
                        .into(coverBackground);
            }
            //store the last used cover path for background
            coverBackground.setTag(tag);
        }
    }

    /**
     * Updates the current-time label, chapter title and progress line for a position given in the
     * active mode's unit. moveSeekBar is false during a drag because the thumb is already there.
     */
    private void showPosition(final int position, final boolean moveSeekBar) {
        if (moveSeekBar) {
            seek.setProgress(position);
        }

        if (player != null) {
            times.setText(DimensionUtils.formatDuration(position, 1, getActivity()));

            String percentageLineText;
            AudioSection section;
            if (useTimeLeft) {
                section = player.getCurrentItem();
            } else {
                section = bookSession.audiobook.getSectionAt(position);
            }

            // With no section, both for a player without a current item and for a position outside
            // every section, the title is hidden and the line says start or end depending on
            // whether the position is at most 0.
            if (section == null) {
                this.chaptertitle.setVisibility(View.INVISIBLE);

                if (position <= 0) {
                    percentageLineText = getString(useTimeLeft ? R.string.start_of_chapter : R.string.message_start_of_document);
                } else {
                    percentageLineText = getString(useTimeLeft ? R.string.end_of_chapter : R.string.message_end_of_document);
                }
            } else {
                // Remaining time is measured against the chapter or the whole book, e.g. a 120000
                // ms chapter at 90000 ms leaves 30000 ms. toSeconds truncates, so under 1000 ms
                // left counts as finished.
                final int relevantLength = useTimeLeft ? section.durationMillis : (int) bookSession.audiobook.totalDuration;
                final int msLeft = relevantLength - position;
                final int chapter = bookSession.audiobook.sections.indexOf(section);

                if (TimeUnit.MILLISECONDS.toSeconds(msLeft) >= 1) {
                    final String textType = this.getString(useTimeLeft ? R.string.chapter : R.string.audio_book).toLowerCase();
                    final String timeLeft = DimensionUtils.formatDuration(msLeft, 3, getActivity());

                    percentageLineText = getString(R.string.audiobook_progress_message, timeLeft, textType);
                } else if (chapter == bookSession.audiobook.sections.size() - 1) {
                    percentageLineText = getString(R.string.message_end_of_document);
                } else {
                    percentageLineText = getString(R.string.end_of_chapter);
                }

                // The chapter index is shown 1-based with the section count, e.g. index 1 of 5
                // gives the second of five, followed by the section title on a new line.
                final String sectionTitleText = getString(R.string.chapter_of,
                        chapter + 1,
                        bookSession.audiobook.sections.size()) + "\n" + section.title;

                this.chaptertitle.setVisibility(View.VISIBLE);
                this.chaptertitle.setText(sectionTitleText);
            }

            this.percentageRead.setText(percentageLineText);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // stopped is cleared before posting so the first tick does not end the loop at once.
        stopped = false;
        handler.postDelayed(progressUpdater, 100);

        final Intent mIntent = new Intent(getActivity(), AudioService.class);
        // Starting the service before binding keeps it alive after onStop unbinds, so playback can
        // continue off screen; the bind result is kept in bound.
        getActivity().startService(mIntent);
        bound = getActivity().bindService(mIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes controls each time the fragment returns to the foreground, with or without a
        // controller.
        setupSliders();
    }

    @Override
    public void onStop() {
        // The polling loop sees this on its next tick and stops rescheduling.
        stopped = true;
        super.onStop();
        // bound is set only when bindService succeeds in onStart, so it tells whether there is a
        // connection to unbind. player is cleared by hand because unbinding does not call onServiceDisconnected.
        if (bound) {
            getActivity().unbindService(serviceConnection);
            bound = false;
            player = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.reader_audiobook, menu);
        getActivity();
    }

    @Override
    public final void refreshContent() {
        // Refreshing the content stops playback.
        this.stopPlayback();
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // The speed item is hidden and disabled on API levels below Build.VERSION_CODES.M.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            menu.findItem(R.id.menu_audio_playback_speed).setVisible(false).setEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Home stops playback and still falls through to the superclass. The sleep item is
        // consumed here, while the speed item also falls through after showing its dialog.
        if (item.getItemId() == android.R.id.home) {
            stopPlayback();
        } else if (item.getItemId() == R.id.menu_sleep) {
            showSleepTimerDialog();
            return true;
        } else if (item.getItemId() == R.id.menu_audio_playback_speed) {
            showSpeedDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The label and value arrays are matched by index. The entry whose value equals the
     * controller's current timer is preselected; with no controller the timer counts as 0.
     */
    private void showSleepTimerDialog() {
        final String[] timeStrings = this.getResources().getStringArray(R.array.sleep_timer_dialog_option_strings);
        final ArrayList<String> list = new ArrayList<>(Arrays.asList(timeStrings));
        int selectIndex = -1;
        final int sleepTimer;

        if (player != null) {
            sleepTimer = player.getSleepTimer();
        } else {
            sleepTimer = 0;
        }

        if (player != null) {
            final int[] timeValues = this.getResources().getIntArray(R.array.sleep_timer_dialog_option_values);
            final int len = timeValues.length;

            for (int i = 0; i < len; i++) {
                if (timeValues[i] == sleepTimer) {
                    selectIndex = i;
                    break;
                }
            }
        }

        selectIndex = (selectIndex == -1) ? 0 : selectIndex;//Avoid that the first item is not selected
        final SimpleListDialogFragment fragment = SimpleListDialogFragment.createWithItems(this.getString(R.string.sleep_timer_dialog_title), list, selectIndex, "SleepTimerDialog");
        // The dialog tag "SleepTimerDialog" lets onValueChanged tell this choice apart from the
        // speed dialog.
        fragment.listener = this;
        fragment.setTargetFragment(this, 0);
        fragment.show(getFragmentManager(), SimpleListDialogFragment.LIST_DIALOG_TAG);
    }

    /**
     * Preselects the entry whose parsed value exactly equals the current speed. With no controller
     * the speed is -1, and when nothing matches selectIndex stays -1, with no fallback to 0.
     */
    private void showSpeedDialog() {
        final String[] speedStrings = getResources().getStringArray(R.array.audio_playback_speed_option_strings);
        final String[] speedValues = getResources().getStringArray(R.array.audio_playback_speed_option_values);

        final ArrayList<String> speedList = new ArrayList<>(Arrays.asList(speedStrings));
        final float playBackSpeed = player != null ? player.getSpeed() : -1;
        int selectIndex = -1;

        for (int i = 0; i < speedValues.length; i++) {
            // Float.valueOf throws NumberFormatException for an entry that is not a number.
            final float value = Float.valueOf(speedValues[i]);

            if (value == playBackSpeed) {
                selectIndex = i;
                break;
            }
        }

        final SimpleListDialogFragment fragment = SimpleListDialogFragment.createWithItems(this.getString(R.string.audio_playback_speed_dialog_title), speedList, selectIndex, "AudioPlayBackDialog");
        fragment.listener = this;
        fragment.setTargetFragment(this, 0);
        fragment.show(getFragmentManager(), SimpleListDialogFragment.LIST_DIALOG_TAG);
    }

    @Override
    public final void initPager() {
        // Installs an AudioSliderAdapter as the pager adapter.
        super.setPagerAdapter(new AudioSliderAdapter());
    }

    @Override
    public final boolean navigateToPosition(final int chapter, final double pagePosition, final String identifier, final boolean smooth) {
        // Always returns false; positions are reached through handleNavigation instead.
        return false;
    }

    @Override
    public final void startReadingTimer() {
    }

    /**
     * Saves progress as whole seconds from the start of the book. In chapter mode the chapter
     * start is added, e.g. 5000 + 600000 ms gives 605 s, and fractions are truncated. The page
     * position argument is not used.
     */
    @Override
    public final void saveReadingState(final int currentPagePosition) {
        if (player != null) {
            final AudioSection section = player.getCurrentItem();
            final int progress = seek.getProgress();
            final long inSeconds = useTimeLeft ? TimeUnit.MILLISECONDS.toSeconds(progress + section.startMillis) : TimeUnit.MILLISECONDS.toSeconds(progress);
            player.updateProgress(inSeconds);
        }
    }

    @Override
    public final void stopReadingTimer() {
    }

    @Override
    public final void recordReadingTime() {
    }

    /**
     * position is an index into the values array of the dialog named by dialogTag; indexes past
     * the end are ignored. The controls are refreshed afterwards in every case, even for a null or
     * unknown tag.
     */
    @Override
    public final void onValueChanged(final int position, final String dialogTag) {
        if (dialogTag != null) {
            switch (dialogTag) {
                case "SleepTimerDialog": {
                    final int[] values = this.getResources().getIntArray(R.array.sleep_timer_dialog_option_values);

                    if (player != null) {
                        if (position < values.length) {
                            player.setSleepTimer(values[position]);
                        }

                        // The label is rewritten even when the index was out of range, so it
                        // reflects whatever timer the controller still has.
                        openSettings();
                    }
                    break;
                }
                case "AudioPlayBackDialog": {
                    if (player != null) {
                        final String[] playBackValues = this.getResources().getStringArray(R.array.audio_playback_speed_option_values);

                        if (position < playBackValues.length) {
                            // Float.parseFloat turns the string entry into the speed passed to the
                            // controller.
                            final float value = Float.parseFloat(playBackValues[position]);
                            player.setSpeed(value);
                        }
                    }

                    break;
                }
            }
        }

        setupSliders();
    }

    /**
     * Plays the shake animation only when attached, which needs an activity, and then hides the
     * label regardless.
     */
    private void hideSleepTimer() {
        if (isAdded()) {
            final Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
            sleeptimer.startAnimation(shake);
        }

        sleeptimer.setVisibility(View.GONE);
    }

    @Override
    public final void initSliders() {

    }

    /**
     * Finds the section whose path string equals href and treats page as a millisecond offset
     * inside it. If playback is running it jumps there and keeps playing; otherwise it only
     * selects the section and moves the display. With no match, a silent error report is sent and
     * nothing changes.
     */
    @Override
    public final void handleNavigation(final String href, final int page, final String identifier) {
        if (player != null) {
            int i = 0;

            for (final AudioSection element : bookSession.audiobook.sections) {
                // Appending "" makes a null path compare as the text "null" rather than throwing.
                if ((element.path + "").equals(href)) {
                    if (player.isPlaying()) {
                        player.playSection(i, page);
                    } else {
                        player.selectSection(i);
                        updateDurationText();
                        // Book mode shifts the offset by the section's start, e.g. page 5000 in a
                        // section starting at 600000 shows 605000.
                        showPosition(useTimeLeft ? page : page + (int) element.startMillis, true);
                    }

                    setupSliders();
                    return;
                }

                i++;
            }

            ACRA.getErrorReporter().handleSilentException(new Exception("Error, no TOC item found for AudioFile " + href));
        }
    }

    @Override
    public final void onPageSelected(final int position) {
        super.onPageSelected(position);
    }

    /**
     * Looks up the saved reading state for this document, EAN, EAN extra and user. It restores
     * only when the sliders string is non-empty, and a database error is reported silently.
     */
    @Override
    public final void updateSliders() {
        try {
            final DatabaseHelper databaseManager = DatabaseManager.getHelper();
            final DocumentReadingState state = databaseManager.getDocumentReadingStateDao().findReadingState(getLicense().getDocument().getUid(), getLicense().getDocument().getEAN(), getLicense().getDocument().getEANExtra(), getLicense().getDocument().getUser().getUid());

            if (state != null && state.getSlidersString() != null && !state.getSlidersString().isEmpty()) {
                restoreSliders(state);
            }
        } catch (final SQLException e) {
            ACRA.getErrorReporter().handleSilentException(e);
        }
    }

    @Override
    public final void onProgressChanged(final int position) {

    }

    @Override
    public final void onPageScrolled(final int sepNumber, final float sepLocation, final int mNumber) {

    }

    @Override
    public final void onPageScrollStateChanged(final int position) {

    }

    /**
     * Clicks arriving without a controller are ignored.
     */
    @Override
    public void onClick(final View v) {
        if (player != null) {
            if (v == mPlayPause) {
                togglePlayPause();
            } else if (v == mSkipSong || v == mLastSong) {
                skipChapter(v);
            } else if (v == mSkipThirtySecForward || v == mSkipThirtySecBackward) {
                seekThirtySeconds(v);
            }
        }
    }

    /**
     * play takes an offset within the controller's current item. In book mode the section under
     * the thumb is found and its start subtracted, e.g. 605000 - 600000 = 5000.
     */
    private void togglePlayPause() {
        if (player.isPlaying()) {
            player.pause();
        } else if (useTimeLeft) {
            player.play(seek.getProgress());
        } else {
            final AudioSection section = bookSession.audiobook.getSectionAt(seek.getProgress());
            final int relativeProgress = seek.getProgress() - (int) section.startMillis;
            player.play(relativeProgress);
        }
    }

    /**
     * When the controller is not playing after the skip, the display is moved to the new chapter's
     * start: 0 in chapter mode or its startMillis in book mode. While playing, the polling loop
     * and broadcasts update it.
     */
    private void skipChapter(final View v) {
        if (v == mLastSong) {
            player.skipToPrevious();

            if (!player.isPlaying()) {
                showPosition(!useTimeLeft ? (int) player.getCurrentItem().startMillis : 0, true);
                setupSliders();
            }
        } else {
            player.skipToNext();

            if (!player.isPlaying()) {
                showPosition(!useTimeLeft ? (int) player.getCurrentItem().startMillis : 0, true);
                setupSliders();
            }
        }
    }

    /**
     * Backward clamps at 0, e.g. 12000 - 30000 becomes 0. In book mode the target is split into a
     * section and an offset, and a different section is selected before seeking.
     */
    private void seekThirtySeconds(final View v) {
        if (v == mSkipThirtySecBackward) {
            final int thirtySecBack = seek.getProgress() - 30000;
            final int correctTime = thirtySecBack < 0 ? 0 : thirtySecBack;

            if (useTimeLeft) {
                showPosition(correctTime, true);
                player.seekTo(correctTime);
            } else {
                final AudioSection section = bookSession.audiobook.getSectionAt(correctTime);
                final int relativeTime = correctTime - (int) section.startMillis;
                final int offset;

                // An offset below 0 is clamped to the start of the section.
                if (relativeTime < 0) {
                    offset = 0;
                } else {
                    offset = relativeTime;
                }

                //In case one seeks in the chapter he is currently on:
                if (player.getCurrentItem().equals(section)) {
                    player.seekTo(offset);
                } else {
                    int chapterChange = bookSession.audiobook.sections.indexOf(section);
                    player.selectSection(chapterChange);
                    player.seekTo(offset);
                    updateDurationText();
                }

                showPosition(correctTime, true);
                player.seekTo(offset);
            }
        } else {
            // While playing, the controller handles the forward skip itself and the loop updates
            // the bar. Otherwise the target is clamped to the chapter or book length, e.g. 100000
            // + 30000 in a 120000 ms chapter becomes 120000.
            if (player.isPlaying()) {
                player.skipForward();
            } else {
                final int lengthInMs = useTimeLeft ? player.getCurrentItem().durationMillis : (int) bookSession.audiobook.totalDuration;
                final int thirtySecForward = seek.getProgress() + 30000;
                final int correctTime = thirtySecForward > lengthInMs ? lengthInMs : thirtySecForward;

                if (useTimeLeft) {
                    player.seekTo(correctTime);
                } else {
                    final AudioSection section = bookSession.audiobook.getSectionAt(correctTime);
                    final int relativeTime = correctTime - (int) section.startMillis;
                    final int offset;

                    if (relativeTime < 0) {
                        offset = 0;
                    } else {
                        offset = relativeTime;
                    }

                    //In case one seeks in the chapter he is currently on:
                    if (player.getCurrentItem().equals(section)) {
                        player.seekTo(offset);
                    } else {
                        int chapterChange = bookSession.audiobook.sections.indexOf(section);
                        player.selectSection(chapterChange);
                        player.seekTo(offset);
                        updateDurationText();
                    }
                }

                showPosition(correctTime, true);
            }
        }
    }

    /**
     * Converts the saved progress from seconds to milliseconds, e.g. 605 s gives 605000 ms. With a
     * controller, a playing or paused one keeps its own position and only the speed is applied.
     * Without one, the values are parked for onServiceConnected.
     */
    @Override
    public final void restoreSliders(final DocumentReadingState dbData) {
        if (dbData.getSlidersString() != null) {
            try {
                // The int cast holds positions up to Integer.MAX_VALUE milliseconds, about 24.8
                // days.
                final int value = (int) TimeUnit.SECONDS.toMillis((long) dbData.getSavedPlaybackProgress());
                final float speed = (float) dbData.getSavedPlaybackSpeed();

                if (player != null) {
                    player.setSpeed(speed);
                    updateDurationText();
                    showPosition(player.isPlaying() || player.isPaused()
                            ? (useTimeLeft ? player.getPosition() : player.getPosition() + (int) player.getCurrentItem().startMillis)
                            : value, true);
                } else {
                    pendingPosition = value;
                    pendingSpeed = speed;
                    //If we are not initialized yet, we still can try to load the current title from the cached audio book:
                    if (bookSession != null) {
                        // The book position is split into a chapter and an offset within it, e.g.
                        // 605000 in a chapter starting at 600000 leaves pendingPosition at 5000.
                        pendingChapter = bookSession.audiobook.getSectionAt(pendingPosition);
                        if (pendingChapter != null) {
                            pendingPosition -= pendingChapter.startMillis;
                        }
                    }
                }
            } catch (final Exception e) {
                // Any failure while restoring is reported silently and leaves the current state
                // unchanged.
                ACRA.getErrorReporter().handleSilentException(e);
            }
        }
    }

    @Override
    public final void onFullscreenChanged(final boolean isFullscreenActive) {
        super.onFullscreenChanged(isFullscreenActive);

        // Refreshes the controls 50 ms after the fullscreen change instead of immediately.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ReaderAudioBookFragment.this.setupSliders();
            }
        }, 50);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags update the labels. showPosition itself calls setProgress, which comes
        // back here with fromUser false, so this check keeps that from recursing.
        if (fromUser) {
            showPosition(progress, false);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops the polling loop from moving the thumb until the drag ends.
        userSeeking = true;
    }

    /**
     * On release, seeks to the chosen point. In book mode it converts to a section and offset; a
     * different section is played at once if playback is running, or only selected and shown if
     * not. It assumes a controller is present.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        userSeeking = false;

        if (useTimeLeft) {
            player.seekTo(seekBar.getProgress());
        } else {
            AudioSection section = bookSession.audiobook.getSectionAt(seekBar.getProgress());
            int relativeProgress = seekBar.getProgress() - (int) section.startMillis;
            int offset = 0;
            if (relativeProgress >= 0) {
                offset = relativeProgress;
            }

            //In case one seeks in the chapter he is currently on:
            if (player.getCurrentItem().equals(section)) {
                player.seekTo(offset);
            } else {
                int num = bookSession.audiobook.sections.indexOf(section);
                if (player.isPlaying()) {
                    player.playSection(num, offset);
                } else {
                    player.selectSection(num);
                    updateDurationText();
                    showPosition(seekBar.getProgress(), true);
                }
            }
        }
    }

    /**
     * Stops the controller if one is bound; used for home navigation and refreshContent.
     */
    private void stopPlayback() {
        if (player != null) {
            player.stop();
        }
    }
}
