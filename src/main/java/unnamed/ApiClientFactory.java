package unnamed;

import android.content.Context;
import android.provider.Settings;

import java.util.Locale;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

/**
 * init must run before any request is sent. Until then the appID and d query parameters are null.
 */
public class ApiClientFactory {
    /**
     * Adds the same device, app and locale query parameters to every request as addCommonParams
     * does, but never the user uid or login hash.
     */
    static final RequestInterceptor requestInterceptor = new RequestInterceptor() {
        @Override
        public final void intercept(RequestFacade facade) {
            facade.addQueryParam("appID", appId);
            facade.addQueryParam("v", AppConstants.getVersionName());
            facade.addQueryParam("ln", Locale.getDefault().getLanguage());
            facade.addQueryParam("d", deviceId);
            facade.addQueryParam("c", Locale.getDefault().toString());
            facade.addQueryParam("o", AppConstants.getModelDescription());
            facade.addHeader("User-Agent", "Bookreader Android");
        }
    };
    private static String appId;
    private static String deviceId;

    public static void init(Context context) {
        appId = context.getString(R.string.appID);
        deviceId = Settings.Secure.getString(context.getContentResolver(), "android_id");
    }

    public static RestAdapter createRestAdapter(String endpoint) {
        abo builder = new abo();
        builder.a = true;
        abn gson = builder.a().b();

        return (new RestAdapter.Builder())
                .setEndpoint(endpoint)
                .setRequestInterceptor(requestInterceptor)
                .setConverter(new GsonConverter(gson))
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build();
    }
}
