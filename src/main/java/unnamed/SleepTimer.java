/*
 * Counts down a sleep period in one-second ticks and, when it runs out, stops the service and
 * broadcasts that sleep has finished. Each tick updates remainingMillis, so a later startTimer
 * resumes from what is left. One minutes value from resources means end of chapter; it marks the
 * timer active without starting any countdown.
 */
package unnamed;

import android.os.CountDownTimer;

import com.prirelix.tablisto.reader.audiobook.service.AudioService;

import java.util.concurrent.TimeUnit;

public final class SleepTimer
{

    private final AudioService service;
    public long remainingMillis = 0L;
    public int selectedMinutes = 0;
    private CountDownTimer countDownTimer;
    private final int endOfChapterOption;

    public SleepTimer(final AudioService service)
    {
        this.service = service;
        endOfChapterOption = service.getResources().getInteger(
                R.integer.sleep_timer_option_end_of_chapter);
    }

    public final void startTimer()
    {
        cancelTimer();
        // Rounds up to a value ending in 999: 60000 becomes 60999 and 1500 becomes 1999.
        remainingMillis += 999 - remainingMillis % 1000;
        countDownTimer = new CountDownTimer(remainingMillis, 1000)
        {

            @Override
            public final void onTick(final long millisUntilFinished)
            {
                remainingMillis = millisUntilFinished;
            }

            @Override
            public final void onFinish()
            {
                onTimerFinished();
            }
        };
        countDownTimer.start();
    }

    public final boolean isActive()
    {
        return countDownTimer != null || selectedMinutes == endOfChapterOption;
    }

    public final void reset()
    {
        cancelTimer();
        selectedMinutes = 0;
    }

    public final void onTimerFinished()
    {
        remainingMillis = 0;
        selectedMinutes = 0;
        service.stop(false);
        service.broadcastSleepFinished();
        // cancelTimer runs last, after the stop and the broadcast, and clears the field that
        // isActive checks.
        cancelTimer();
    }

    private void cancelTimer()
    {
        if (countDownTimer != null)
        {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    public final void setMinutes(final int minutes)
    {
        cancelTimer();
        selectedMinutes = minutes;
        if (minutes != endOfChapterOption)
        {
            // Any other value starts a countdown; 15 minutes is 900000 ms, while 0 or less leaves
            // the timer stopped.
            remainingMillis = TimeUnit.MINUTES.toMillis(minutes);
            if (remainingMillis > 0)
            {
                startTimer();
            }
        }
    }

    public final boolean isEndOfChapter()
    {
        return selectedMinutes == endOfChapterOption;
    }
}
