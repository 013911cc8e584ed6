/*
 * Turns a JSON object, keyed by Facebook id and holding JSON text strings as values, into a list
 * of SocialFriend objects.
 */
package unnamed;

import android.text.TextUtils;

import com.prirelix.tablisto.classes.model.collection.SocialFriend;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class FriendsParser
{
    /**
     * Keys with a missing or empty value are skipped, and the order follows root.keys(). For
     * example, {"42":"{\"name\":\"A\",\"rang\":3}"} yields one friend with id 42, name A and rank
     * 3.
     */
    public static List<SocialFriend> parseFriends(final JSONObject root) throws JSONException
    {
        final List<SocialFriend> friends = new ArrayList<>();
        final Iterator<String> keysIterator = root.keys();
        while(keysIterator.hasNext())
        {
            final String key = keysIterator.next();
            if(key != null)
            {
                final SocialFriend friend = parseFriend(key, DimensionUtils.getOptionalString(root, key));
                if(friend != null)
                {
                    friends.add(friend);
                }
            }
        }
        return friends;
    }

    /**
     * The value must be the text of a JSON object; malformed text throws JSONException. A missing
     * rang gives rank 0 through optInt.
     */
    private static SocialFriend parseFriend(final String fbId, final String rawJson) throws JSONException
    {
        SocialFriend friend = null;
        if(! TextUtils.isEmpty(rawJson))
        {
            final JSONObject json = new JSONObject(rawJson);

            final String nickname = DimensionUtils.getOptionalString(json, "name");
            final String avatarUrl = DimensionUtils.getOptionalString(json, "picture");
            final int rank = json.optInt("rang");
            friend = new SocialFriend(fbId, nickname, avatarUrl, rank);
        }
        return friend;
    }
}
