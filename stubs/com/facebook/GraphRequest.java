// Stand-in for the Facebook SDK's GraphRequest. Facebook is a sign-in service that can't be had
// here; this lets the app's code run. Every request fails as without a connection to Facebook: the
// callback gets a response without data, the "me" callback gets no user.
package com.facebook;

import android.os.Bundle;

import org.json.JSONObject;

import unnamed.GraphResult;
import unnamed.RequestMethod;

public final class GraphRequest
{
    /** the parameters */
    public Bundle d;

    private final Callback callback;
    private final c meCallback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, RequestMethod method, Callback callback)
    {
        this.d = parameters;
        this.callback = callback;
        this.meCallback = null;
    }

    private GraphRequest(c meCallback)
    {
        this.callback = null;
        this.meCallback = meCallback;
    }

    /** A request for the user of the token ("/me"). */
    public static GraphRequest a(AccessToken accessToken, c callback)
    {
        return new GraphRequest(callback);
    }

    /** Runs the request as a batch. */
    public static void a(GraphRequest request)
    {
        request.a();
    }

    /** Runs the request. */
    public void a()
    {
        if (callback != null)
        {
            callback.a(new GraphResult());
        }
        if (meCallback != null)
        {
            meCallback.a(null);
        }
    }

    public interface Callback
    {
        void a(GraphResult response);
    }

    public interface c
    {
        void a(JSONObject user);
    }
}
