package unnamed;

import android.support.v4.util.ArrayMap;
import android.content.Context;

import com.prirelix.tablisto.classes.main.headerbanner.HeaderBanner;
import com.prirelix.tablisto.classes.model.user.User;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Load Banners to be shown in the header.
 */
public final class HeaderBannerLoader
{
    private final List<HeaderBannersListener> listeners = new ArrayList<>();
    private final AtomicBoolean loading = new AtomicBoolean(false);

    private Context context;
    private User currentUser;

    public HeaderBannerLoader(Context context)
    {
        this.context = context;
    }

    /**
     * Only one request runs at a time. A call made while loading only records the user; on
     * completion the loader compares the account user with it and reloads if they differ.
     */
    public void refreshForUser(User user)
    {
        if (!loading.getAndSet(true))
        {
            // Switches to the application context so the loader does not keep an activity alive
            // between requests.
            context = context.getApplicationContext();
            currentUser = user;
            // An empty user gets an immediate success with null banners, and no request is made.
            if (user.isEmptyUser())
            {
                loading.set(false);
                notifyListeners(true, null);
            }
            else
            {
                requestBanners();
            }
        }
        else
        {
            currentUser = user;
        }
    }

    /**
     * Builds the request with the common user parameters and the size.
     * Sets the result handler.
     * Executes the request.
     */
    private void requestBanners()
    {
        ArrayMap params = new ArrayMap();
        TaskManager.addCommonParams(context, params, currentUser);
        String url = AppConfig.configProperties.getProperty("url_kiosk_base") + AppConfig.configProperties.getProperty("path_get_header");
        // The column count is sent as the banner size.
        params.put("sz", "" + AppConfig.getColumnCount(context));

        ServerRequest request = new ServerRequest(params, url);
        TaskManager.getInstance().executeTask(new ApiRequestTask()
        {
            @Override
            protected void onResult(ServerRequest request)
            {
                handleResponse(request);
            }

            @Override
            protected void onRequestCancelled(ServerRequest request)
            {
                onRequestFailed();
            }
        }, request);
    }

    /**
     * Reads the JSON response to a list of Banner objects. The request should be a success for that.
     * Notify the listeners.
     *
     * @param request The request with the information about the result and the JSON response.
     */
    final void handleResponse(ServerRequest request)
    {
        if (request.isSuccess())
        {
            ArrayList<HeaderBanner> banners = new ArrayList<>();
            try
            {
                JSONArray jsonBanners = request.jsonResponse.getJSONArray("result");
                for (int i = 0; i < jsonBanners.length(); i++)
                {
                    // Each entry in "result" must be a JSON object; a JSONException fails the
                    // whole load and no banners are delivered.
                    JSONObject exchangeEntry = (JSONObject) jsonBanners.get(i);
                    HeaderBanner banner = new HeaderBanner();
                    banner.populateFromJson(context, exchangeEntry);
                    banners.add(banner);
                }
                deliverBanners(banners);
            }
            catch (JSONException e)
            {
                onRequestFailed();
            }
        }
        else
        {
            onRequestFailed();
        }
    }

    /**
     * The request has failed, notify the listeners and set the 'loading' state to false.
     */
    final void onRequestFailed()
    {
        // The flag is cleared first so that refreshForUser below can start a new request.
        loading.set(false);
        // The account changed during the request, so the result is stale: the loader reloads for
        // the current user instead of notifying.
        if (!AccountManager.getUser(context).equals(currentUser))
        {
            refreshForUser(AccountManager.getUser(context));
        }
        else
        {
            notifyListeners(false, null);
        }
    }

    /**
     * Notify the listeners about the successful result and set the 'loading' state to false.
     *
     * @param banners A list of Banner objects.
     */
    private void deliverBanners(ArrayList<HeaderBanner> banners)
    {
        loading.set(false);
        if (!AccountManager.getUser(context).equals(currentUser))
        {
            refreshForUser(AccountManager.getUser(context));
        }
        else
        {
            notifyListeners(true, banners);
        }
    }

    /**
     * Delivers the banner list to the listeners.
     *
     * @param isSuccess If the load has ended in success.
     * @param banners A list of Banner objects.
     */
    private void notifyListeners(boolean isSuccess, ArrayList<HeaderBanner> banners)
    {
        for (HeaderBannersListener listener : listeners)
        {
            listener.onHeaderBannersLoaded(isSuccess, banners);
        }
    }

    /**
     * The banners bundled with the app (assets/header_banners.json, laid out as the "result"
     * array of the server's answer), shown while the user has none. Null when there are none.
     */
    public static ArrayList<HeaderBanner> loadDefaults(Context context)
    {
        String json = FileUtils.readAssetText(context, "header_banners.json");
        if (json == null || json.length() == 0)
        {
            return null;
        }
        try
        {
            JSONArray jsonBanners = new JSONArray(json);
            ArrayList<HeaderBanner> banners = new ArrayList<>();
            for (int i = 0; i < jsonBanners.length(); i++)
            {
                HeaderBanner banner = new HeaderBanner();
                banner.populateFromJson(context, jsonBanners.getJSONObject(i));
                banners.add(banner);
            }
            return banners;
        }
        catch (JSONException e)
        {
            return null;
        }
    }

    /**
     * @param listener {@link HeaderBannersListener} to be notified about the result of the banners load.
     */
    public void addListener(HeaderBannersListener listener)
    {
        listeners.add(listener);
    }

    /**
     * @param listener Remove this listener
     */
    public void removeListener(HeaderBannersListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Remove all registered listeners.
     */
    public void clearListeners()
    {
        listeners.clear();
    }
}
