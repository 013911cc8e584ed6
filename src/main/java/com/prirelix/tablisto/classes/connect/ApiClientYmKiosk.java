/*
 * Provides a lazily created Retrofit proxy for the kiosk server, whose two asynchronous GET
 * endpoints return a share URL for a document and the category list used for browsing.
 */
package com.prirelix.tablisto.classes.connect;

import android.content.Context;

import com.prirelix.tablisto.classes.connect.response.YMResponseGetCategories;
import com.prirelix.tablisto.classes.connect.response.YMResponseWithResultString;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

import unnamed.ApiClientFactory;
import unnamed.AppConfig;

/**
 * Class, using RetroFit library for communications with Kiosk server urls.
 */
public final class ApiClientYmKiosk extends ApiClientFactory {

    private static ApiClientInterface apiClient;

    /**
     * Return singleton reference
     */
    public static ApiClientInterface getApiClient(Context context) {
        init(context);
        if (apiClient == null) {
            // The base URL comes from url_kiosk_base and is read once; later calls return the
            // cached proxy and ignore any config change.
            apiClient = createRestAdapter(AppConfig.configProperties.getProperty("url_kiosk_base")).create(ApiClientInterface.class);
        }
        return apiClient;
    }

    /**
     * Interfaces, describing interactions with api service, communicated trough RetroFit library.
     */
    public interface ApiClientInterface {

        @GET("/facebook.php")
        void getFacebookShareUrl(@Query("doc") String ean, @Query("lh") String lh, @Query("u") String userId,
                                 Callback<YMResponseWithResultString> response);

        /**
         * typeId is a primitive and always sent; the reply's result list decodes into
         * NavBrowseItem entries.
         */
        @GET("/categories.php")
        void getCategories(@Query("typeId") int typeId, @Query("extension") String extension,
                           @Query("lh") String lh, @Query("u") String userId, Callback<YMResponseGetCategories> response);

    }
}
