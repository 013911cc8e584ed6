/*
 * Translates system broadcasts into commands for AudioService: unplugged headphones pause at once,
 * media-button presses map to play, pause, stop, skip, rewind, fast-forward or toggle, and the
 * notification's toggle broadcast becomes a toggle. Each command reaches the service by starting
 * it with an explicit intent whose action the service switches on, so the receiver keeps no state
 * of its own.
 */
package com.prirelix.tablisto.reader.audiobook.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;

public class AudioIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stays null for any event that maps to no command, so the final check starts nothing.
        Intent actionIntent = null;

        if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            // Pause playback when headphones are unplugged
            context.startService(new Intent(AudioService.ACTION_PAUSE, null, context,
                    AudioService.class));
        } else if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
            Bundle extras = intent.getExtras();
            if (extras == null) {
                return;
            }

            KeyEvent keyEvent = (KeyEvent) extras.get(Intent.EXTRA_KEY_EVENT);
            // A missing key event gets -1, which fails the ACTION_DOWN test below, so it is
            // dropped like a key release; handling only the press gives one command per button
            // push.
            int action = keyEvent == null ? -1 : keyEvent.getAction();
            if (action != KeyEvent.ACTION_DOWN) {
                return;
            }
            // Handle the media button event
            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    actionIntent = new Intent(AudioService.ACTION_PLAY, null, context,
                            AudioService.class);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    actionIntent = new Intent(AudioService.ACTION_PAUSE, null, context,
                            AudioService.class);
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    actionIntent = new Intent(AudioService.ACTION_STOP, null, context,
                            AudioService.class);
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    actionIntent = new Intent(AudioService.ACTION_SKIP, null, context,
                            AudioService.class);
                    break;
                // The previous-track key sends REWIND rather than a step back to an earlier
                // section.
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    actionIntent = new Intent(AudioService.ACTION_REWIND, null, context,
                            AudioService.class);
                    break;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    actionIntent = new Intent(AudioService.ACTION_FAST_FORWARD, null, context,
                            AudioService.class);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Headset hook buttons share the toggle with play/pause keys, so a single button
                // alternates between playing and pausing.
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    actionIntent = new Intent(AudioService.ACTION_TOGGLE_PLAYBACK, null, context,
                            AudioService.class);
                    break;
            }

        } else if (intent.getAction().equals(AudioService.ACTION_TOGGLE_PLAYBACK_EXTERNAL)) {
            actionIntent = new Intent(AudioService.ACTION_TOGGLE_PLAYBACK, null,
                    context, AudioService.class);
        }

        // Key codes outside the switch, such as volume keys, leave this null and are ignored.
        if (actionIntent != null) {
            actionIntent.setClass(context, AudioService.class);
            context.startService(actionIntent);
        }
    }

}
