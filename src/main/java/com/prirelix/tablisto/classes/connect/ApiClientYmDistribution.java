/*
 * Declares one Retrofit GET endpoint that fetches a share URL from a single query value sent as d,
 * answered asynchronously with a status and result string.
 */
package com.prirelix.tablisto.classes.connect;

import com.prirelix.tablisto.classes.connect.response.YMResponseWithResultString;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

import unnamed.ApiClientFactory;

public final class ApiClientYmDistribution extends ApiClientFactory {

    public interface ApiClientInterface {

        @GET("/getCover.php")
        void getFacebookShareUrl(@Query("d") String d,
                                  Callback<YMResponseWithResultString> response);
    }
}
