/*
 * Exposes one lazily built Retrofit proxy for the exchange API, covering user details, license
 * tables, reading progress, social tokens, messages, wishlist entries and push notification
 * subscriptions. Every method is a GET whose arguments become URL-encoded query values; being void
 * with a Callback, each call returns at once and delivers the parsed response or the failure
 * through the callback. Responses decode into YMResponse or one of its subclasses, so callers
 * check isSuccessStatus before reading any payload.
 */
package com.prirelix.tablisto.classes.connect;

import android.content.Context;

import com.prirelix.tablisto.classes.connect.response.YMResponse;
import com.prirelix.tablisto.classes.connect.response.YMResponseGetMessages;
import com.prirelix.tablisto.classes.connect.response.YMResponseSocialFriends;
import com.prirelix.tablisto.classes.connect.response.YMResponseWithMessage;

import java.util.List;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

import unnamed.ApiClientFactory;
import unnamed.AppConfig;

/**
 * Class, using RetroFit library for communications with the exchange api.
 */
public final class ApiClientYmExchange extends ApiClientFactory {

    /**
     * Built on the first getApiClient call and then shared by all callers; it is never reset.
     */
    private static ApiClientInterface apiClient;

    /**
     * Return singleton reference
     */
    public static ApiClientInterface getApiClient(Context context) {
        // init runs on every call, even when the proxy already exists.
        init(context);
        if (apiClient == null) {
            // The base URL is read from the url_api_exchange property only here, so later config
            // changes do not reach the cached proxy.
            apiClient = createRestAdapter(AppConfig.configProperties.getProperty("url_api_exchange")).create(ApiClientInterface.class);
        }
        return apiClient;
    }

    /**
     * Interfaces, describing interactions with api service, communicated trough RetroFit library.
     */
    public interface ApiClientInterface {
        //#region AUTH
        //---- AUTH URLs --------------------------------------------------------------------------

        @GET("/updateuser.php?interestTypeId=91")
        void updateUserDetails(@Query("lh") String lh,
                @Query("u") String userId, @Query("gender") String gender,
                @Query("birthday") String birthday, @Query("interestCategories") String interestCategories,
                Callback<YMResponse> response);

        /**
         * Each element of licenses is sent as its own l[] pair, so an empty list adds no l[]
         * values and only lh and table go out.
         */
        @GET("/updatelicenseTable.php")
        void updatelicenseTable(@Query("lh") String lh,
                @Query("l[]") List<String> licenses, @Query("table") String table,
                Callback<YMResponse> response);
        
        /**
         * done is a primitive int and therefore always sent; the isbn argument travels under the
         * eanextra key.
         */
        @GET("/updateprogressstate.php")
        void saveUserRatingForDocument(@Query("rating") String rating,
                @Query("ean") String ean, @Query("eanextra") String isbn,
                @Query("lh") String lh, @Query("u") String userId,
                @Query("done") int done,
                Callback<YMResponse> response);
        
        //#endregion
        //#region SOCIAL
        //---- SOCIAL URLs ------------------------------------------------------------------------

        @GET("/facebook/document.php")
        void getFacebookFriendsWithBook(@Query("lh") String lh,
                @Query("u") String userId, @Query("doc") String guid,
                Callback<YMResponseSocialFriends> response);

        /**
         * The three token.php endpoints share one path and differ only in the fixed action value;
         * only set carries the token itself.
         */
        @GET("/facebook/token.php?action=set")
        void saveFacebookToken(@Query("token") String token,
                @Query("lh") String lh, @Query("u") String userGuid,
                Callback<YMResponseWithMessage> response);

        @GET("/facebook/token.php?action=delete")
        void removeFacebookToken(@Query("lh") String lh, @Query("u") String userId,
                Callback<YMResponseWithMessage> response);

        @GET("/facebook/token.php?action=get")
        void getFacebookToken(@Query("lh") String lh, @Query("u") String userId,
                Callback<YMResponseWithMessage> response);
        
        //#endregion
        //#region MESSAGE
        //---- MESSAGES URLs ----------------------------------------------------------------------
        
        @GET("/getmessages.php")
        void getMessages(@Query("lh") String headerToken,
                Callback<YMResponseGetMessages> response);

        /**
         * mid names the message to mark as viewed; the reply holds only the status.
         */
        @GET("/viewedmessages.php")
        void viewedMessages(@Query("lh") String lh, 
                @Query("mid") String messageId, 
                Callback<YMResponse> response);
        
        //#endregion
        //#region WISHLIST+NOTIFICATIONS
        //---- WISHLIST+NOTIFICATIONS URLs --------------------------------------------------------

        @GET("/wishlist.php?action=add")
        void addDocumentToWishlist(@Query("doc") String ean,
                @Query("lh") String lh, @Query("u") String userId,
                Callback<YMResponse> response);

        /**
         * Mirrors the add endpoint above with action=remove; the doc key carries the value callers
         * pass as ean.
         */
        @GET("/wishlist.php?action=remove")
        void removeDocumentFromWishlist(@Query("doc") String ean,
                @Query("lh") String lh, @Query("u") String userId,
                Callback<YMResponse> response);

        /**
         * Here the doc key carries the subscription value, and method=push is fixed in both
         * subscription endpoints.
         */
        @GET("/aycrnotify.php?action=remove&method=push")
        void removeNotificationSubscription(@Query("lh") String lh,
                @Query("u") String userId,
                @Query("doc") String subscription,
                Callback<YMResponse> response);

        @GET("/aycrnotify.php?action=add&method=push")
        void addNotificationSubscription(@Query("lh") String lh, @Query("u") String userId,
                @Query("doc") String subscription,
                Callback<YMResponse> response);
        
        //#endregion
    }
}
