package unnamed;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.prirelix.tablisto.classes.main.TablistoMenuActivity;
import com.prirelix.tablisto.classes.main.gcm.GcmService;

/**
 * Shows a received push message in the status bar. Opening it starts the main screen with the
 * push as intent source and the message's EAN, which opens that product. The main screen is also
 * told to reload its in-app messages.
 */
public final class NotificationHelper {

    private NotificationHelper() {
    }

    /**
     * Nothing is shown while the user has turned notifications off in the settings.
     */
    public static void show(Context context, String title, String alert, String ean, String eanExtra, AppPreferences preferences) {
        context.sendBroadcast(new Intent("NOTIFICATION_SEND_INTENT_IDENTIFIER"));
        if (preferences != null && !preferences.isNotificationsEnabled()) {
            return;
        }
        Intent intent = new Intent(context, TablistoMenuActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("extra_intent_source", GcmService.TAG);
        if (ean != null) {
            intent.putExtra("EXTRA_OPEN_KIOSK_EAN", ean);
            intent.putExtra("EXTRA_OPEN_KIOSK_EAN_EXTRA", eanExtra);
        }
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(alert)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(alert))
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(1, builder.build());
    }
}
