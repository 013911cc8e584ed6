/*
 * Declares one Retrofit GET endpoint with no query values, whose callback receives the raw HTTP
 * Response rather than a parsed body.
 */
package com.prirelix.tablisto.classes.connect;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.GET;

import unnamed.ApiClientFactory;

public final class ApiClientYmUser extends ApiClientFactory {

    public interface ApiClientInterface {

        @GET("/somethingnotinuse.php")
        void tranferBrunaAccount(Callback<Response> response);
    }
}
