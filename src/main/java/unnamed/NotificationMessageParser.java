/*
 * Converts a JSON array of notification entries into NotificationMessage objects and orders them
 * by send time, newest first. Each array element is read as a string and parsed as its own JSON
 * object, and the message text fields are read through DimensionUtils.getOptionalString.
 * NotificationController relies on this order when it treats the first entry as the latest
 * message.
 */
package unnamed;

import android.text.TextUtils;

import com.prirelix.tablisto.classes.model.NotificationMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationMessageParser {

    /**
     * A JSONException from any element ends the whole call, so no partial list is returned. The
     * input order is replaced by the final sort.
     */
    public static List<NotificationMessage> parseMessages(JSONArray messages) throws JSONException {
        List<NotificationMessage> result = new ArrayList<>();

        for (int i = 0; i < messages.length(); i++) {
            String jsonMessage = messages.getString(i);
            NotificationMessage message = parseMessage(jsonMessage);
            result.add(message);
        }

        Collections.sort(result, new NotificationSendDateComparator());
        return result;
    }

    /**
     * A null or empty string gives null instead of a message. send and viewed are required:
     * org.json's getLong and getBoolean throw JSONException when either is missing or has the
     * wrong type.
     */
    private static NotificationMessage parseMessage(String jsonMessage) throws JSONException {
        NotificationMessage result = null;
        if (!TextUtils.isEmpty(jsonMessage)) {
            JSONObject obj = new JSONObject(jsonMessage);
            String id = DimensionUtils.getOptionalString(obj, "id");
            String title = DimensionUtils.getOptionalString(obj, "title");
            String message = DimensionUtils.getOptionalString(obj, "message");
            String ean = DimensionUtils.getOptionalString(obj, "ean");
            String eanExtra = DimensionUtils.getOptionalString(obj, "ean_extra");
            String imageUrl = DimensionUtils.getOptionalString(obj, "image_url");
            String link = DimensionUtils.getOptionalString(obj, "link");
            long send = obj.getLong("send");
            boolean viewed = obj.getBoolean("viewed");

            result = new NotificationMessage(id, title, message, ean, eanExtra, imageUrl, link, send, viewed);
        }
        return result;
    }

    static final class NotificationSendDateComparator
            implements Comparator<NotificationMessage> {

        @Override
        public final int compare(NotificationMessage friend0,
                                 NotificationMessage friend1) {
            return compareBySendDateDesc(friend0, friend1);
        }

        private static int compareBySendDateDesc(
                final NotificationMessage first, final NotificationMessage second) {
            // The arguments are swapped for descending order, e.g. send 200 sorts before 100;
            // Long.compareTo also avoids the overflow a subtraction could cause.
            return Long.valueOf(second.getSend()).compareTo(first.getSend());
        }
    }
}
