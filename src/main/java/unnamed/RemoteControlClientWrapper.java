package unnamed;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;

/**
 * The audiobook player's lock-screen and media-button client: a RemoteControlClient whose media
 * button intent goes to the given PendingIntent. RemoteControlCompat registers it with the
 * AudioManager.
 */
public final class RemoteControlClientWrapper {

    final RemoteControlClient client;

    public RemoteControlClientWrapper(PendingIntent mediaButtonIntent) {
        client = new RemoteControlClient(mediaButtonIntent);
    }

    public static Class<?> getClientClass(ClassLoader classLoader) throws ClassNotFoundException {
        return classLoader.loadClass("android.media.RemoteControlClient");
    }

    public void setPlaybackState(int state) {
        client.setPlaybackState(state);
    }

    /**
     * Play, pause, previous and next, the keys the audiobook service handles.
     */
    public void enableTransportControls() {
        client.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
                | RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
                | RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
    }

    /**
     * Starts a new set of metadata; nothing is shown until apply.
     */
    public MetadataEditor editMetadata() {
        return new MetadataEditor(client.editMetadata(true));
    }

    public static final class MetadataEditor {
        private final RemoteControlClient.MetadataEditor editor;

        MetadataEditor(RemoteControlClient.MetadataEditor editor) {
            this.editor = editor;
        }

        public MetadataEditor putString(int key, String value) {
            editor.putString(key, value);
            return this;
        }

        public MetadataEditor putDuration(long durationMs) {
            editor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
            return this;
        }

        public MetadataEditor putArtwork(Bitmap artwork) {
            editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, artwork);
            return this;
        }

        public void apply() {
            editor.apply();
        }
    }
}
