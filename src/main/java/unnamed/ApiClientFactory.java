/*
 * Builds Retrofit REST adapters that map JSON with Gson and add the same app, device and locale
 * query parameters and a User-Agent header to every request. init must run before the first
 * request because the interceptor reads the app and device IDs it stores, and both are null until
 * then.
 */
package unnamed;

import android.content.Context;
import android.provider.Settings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Locale;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

public class ApiClientFactory {
    static final RequestInterceptor requestInterceptor = new RequestInterceptor() {
        @Override
        public final void intercept(RequestFacade facade) {
            // Locale values are read again on each request, so a change of device language shows
            // up without rebuilding the adapter.
            facade.addQueryParam("appID", appId);
            facade.addQueryParam("v", AppConfig.getVersionName());
            facade.addQueryParam("ln", Locale.getDefault().getLanguage());
            facade.addQueryParam("d", deviceId);
            facade.addQueryParam("c", Locale.getDefault().toString());
            facade.addQueryParam("o", AppConfig.getModelDescription());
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
        GsonBuilder builder = new GsonBuilder();
        builder.serializeNulls();
        // Only fields marked with Gson's Expose annotation are read or written, and serializeNulls
        // writes null fields out as explicit JSON nulls.
        Gson gson = builder.excludeFieldsWithoutExposeAnnotation().create();

        return (new RestAdapter.Builder())
                .setEndpoint(endpoint)
                .setRequestInterceptor(requestInterceptor)
                .setConverter(new GsonConverter(gson))
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build();
    }
}
