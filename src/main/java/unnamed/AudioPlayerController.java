/*
 * Turns user playback actions into calls on AudioService for one book: it tracks the current
 * section, decides whether a seek runs now or waits, moves between sections, and saves progress.
 * Play state is read from service.state, where PLAYING and PAUSED count as active and change how
 * seeks and positions are handled. A SleepTimer bound to the same service is resumed whenever a
 * section starts and is reset on stop. Progress goes to the reading-state database, keyed by the
 * license found through the book's basePath.
 */
package unnamed;

import com.prirelix.tablisto.classes.database.DatabaseHelper;
import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.model.DocumentReadingState;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.reader.audiobook.service.AudioService;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioPlayerController implements AudioService.PlaybackController
{

    private final AudioBook audiobook;
    private final AudioService service;
    private final String title;
    private final String basePath;
    private AudioSection currentSection;
    private SleepTimer sleepTimer;

    /**
     * Starts at the given section, or at section 0 when null; an empty book makes getSection(0)
     * throw IndexOutOfBoundsException.
     */
    public AudioPlayerController(final AudioBook audiobook, final String title,
                                 final String basePath, final AudioService service, final AudioSection initial)
    {
        this.service = service;
        sleepTimer = new SleepTimer(service);
        this.title = title;
        this.basePath = basePath;
        this.audiobook = audiobook;

        if (initial != null)
        {
            currentSection = initial;
        } else
        {
            currentSection = audiobook.getSection(0);
        }
    }

    private boolean isActive()
    {
        return isPaused() || isPlaying();
    }

    @Override
    public final void seekTo(final int position)
    {
        if (isActive())
        {
            service.seekTo(position);
        } else
        {
            // applied once playback starts
            service.seekPosition = position;
        }
    }

    @Override
    public final void play(final int trackIndex)
    {
        // The argument is passed on as the start offset within the current section; the section
        // itself is not changed here.
        showNotification(trackIndex);
    }

    @Override
    public final void playSection(final int trackIndex, final int position)
    {
        currentSection = audiobook.getSection(trackIndex);
        showNotification(position);
    }

    private void showNotification(final int offset)
    {
        // Each start of playback, skips included, restarts the sleep countdown from what remains
        // before the service gets the notification title and the full file path.
        resumeSleepTimer();
        final String title = service.getResources().getString(
                R.string.audiobook_notification_currently_playing,
                this.title, currentSection.title);
        service.play(title, basePath + currentSection.path, offset);
    }

    @Override
    public final void selectSection(final int position)
    {
        currentSection = audiobook.getSection(position);
    }

    @Override
    public final void pause()
    {
        service.pause();
    }

    @Override
    public final boolean skipToNext()
    {
        // Finds the section by path equality. On the last section it returns false and keeps that
        // section. A playing player plays the next section from 0; a paused one only selects it.
        final int index = audiobook.sections.indexOf(currentSection);
        // A current section missing from the list gives index -1, which in a non-empty book counts
        // as success and moves to section 0.
        final boolean success = index < audiobook.sections.size() - 1;
        if (success)
        {
            currentSection = audiobook.getSection(index + 1);
            if (isPlaying())
            {
                showNotification(0);
            }
        }
        return success;
    }

    @Override
    public final void skipToPrevious()
    {
        // On the first section the current section stays the same, but a playing player still
        // restarts it from 0.
        final int index = audiobook.sections.indexOf(currentSection);
        // An index of -1, meaning the section is not in the list, also leaves the current section
        // unchanged.
        if (index > 0)
        {
            currentSection = audiobook.getSection(index - 1);
        }
        if (isPlaying())
        {
            showNotification(0);
        }
    }

    @Override
    public final void skipForward()
    {
        if (isActive())
        {
            final int fastForwardAmount = 30000; // 30 seconds
            int targetPosition;
            // Clamps to the section end: at 10000 ms in a 25000 ms section, 40000 is not below
            // 25000, so the seek goes to 25000; in a 60000 ms section it goes to 40000.
            if (service.mediaPlayer.getCurrentPosition() + fastForwardAmount < currentSection.durationMillis)
            {
                targetPosition = service.mediaPlayer.getCurrentPosition() + fastForwardAmount;
            } else
            {
                targetPosition = currentSection.durationMillis;
            }
            service.seekTo(targetPosition);
        }
    }

    @Override
    public final void stop()
    {
        // The sleep selection is cleared before the service is stopped.
        sleepTimer.reset();
        service.stop(true);
    }

    @Override
    public final void setSleepTimer(final int minutes)
    {
        sleepTimer.setMinutes(minutes);
    }

    @Override
    public final void playNextTrack()
    {
        // Ends the sleep timer as if its countdown ran out: the service is stopped with false
        // instead of the true that stop() passes, and the sleep-finished broadcast is sent.
        sleepTimer.onTimerFinished();
    }

    @Override
    public final boolean isPlaying()
    {
        return service.state == AudioService.State.PLAYING;
    }

    @Override
    public final boolean isPaused()
    {
        return service.state == AudioService.State.PAUSED;
    }

    @Override
    public final boolean isPreparing()
    {
        // The LOADED service state is what this controller reports as preparing.
        return service.state == AudioService.State.LOADED;
    }

    @Override
    public final float getSpeed()
    {
        return service.playbackSpeed;
    }

    @Override
    public final void setSpeed(final float speed)
    {
        service.setPlaybackSpeed(speed);
    }

    // Current section
    @Override
    public final AudioSection getCurrentItem()
    {
        return currentSection;
    }

    @Override
    public final int getMaxVolume()
    {
        return service.getMaxVolume();
    }

    @Override
    public final int getVolume()
    {
        return service.getVolume();
    }

    @Override
    public final void setVolume(final int minutes)
    {
        service.setVolume(minutes);
    }

    @Override
    public final int getSleepTimer()
    {
        return sleepTimer.selectedMinutes;
    }

    @Override
    public final long getSleepTimerRemaining()
    {
        return sleepTimer.remainingMillis;
    }

    @Override
    public final boolean isSleepTimerEndOfChapter()
    {
        return sleepTimer.isEndOfChapter();
    }

    @Override
    public final boolean isSleepTimerActive()
    {
        return sleepTimer.isActive();
    }

    @Override
    public final int getPosition()
    {
        // The media player is read only while playing or paused; any other state reports 0.
        return isActive() ? service.mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public final AudioBook getBook()
    {
        return audiobook;
    }

    private void resumeSleepTimer()
    {
        // startTimer cancels any running countdown first, so repeated calls carry on from
        // remainingMillis instead of stacking timers; a remaining time of 0 leaves the timer off.
        if (sleepTimer == null)
        {
            sleepTimer = new SleepTimer(service);
        }
        if (sleepTimer.remainingMillis != 0)
        {
            sleepTimer.startTimer();
        }
    }

    @Override
    public final void updateProgress(final long progress)
    {
        // Finds the license by the book's basePath, then the reading state by document uid, EAN,
        // EAN extra and user uid, and creates a new state when none exists. Progress and speed are
        // stored as JSON, so 125000 at speed 1.25 gives {"t":125000,"s":1.25}; the state is
        // committed before the document row is created or updated. With no license, nothing is
        // saved.
        try
        {
            final DatabaseHelper helper = DatabaseManager.getHelper();
            final License license = LicenseManager.getInstance().getLicense(audiobook.basePath);
            if (license != null)
            {
                final String documentId = license.getDocument().getUid();
                final String documentEan = license.getDocument().getEAN();
                final String documentEanExtra = license.getDocument().getEANExtra();
                final String userId = license.getUser().getUid();
                DocumentReadingState state = helper.getDocumentReadingStateDao()
                        .findReadingState(documentId, documentEan, documentEanExtra, userId);
                if (state == null)
                {
                    state = new DocumentReadingState(license.getDocument().getEAN(),
                            license.getDocument().getEANExtra(), license.getUser().getUid());
                }
                try
                {
                    state.setSlidersString(new JSONObject()
                            .put("t", progress)
                            .put("s", service.playbackSpeed)
                            .toString());
                    state.commit(helper);
                    helper.getDocumentDao().createOrUpdate(license.getDocument());
                } catch (final JSONException e)
                {
                    // progress stays unsaved
                }
            } else
            {
                AudioPlayerController.class.getCanonicalName();
            }
        } catch (final SQLException e)
        {
            // progress stays unsaved
        }
    }
}
