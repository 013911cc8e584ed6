/*
 * Runs one form-encoded POST per task on the AsyncTask background thread and writes the outcome
 * back into the same ServerRequest it was given. doInBackground passes the first request to
 * sendRequest, which fills either jsonResponse or responseBody according to responseMode. Network
 * and parse failures become JSON error objects instead of escaping as exceptions. Both
 * onPostExecute and onCancelled first remove the task from the TaskManager registry and then hand
 * the request to the subclass callback, so subclasses get a call on either path.
 */
package unnamed;

import android.support.v4.util.ArrayMap;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.zip.GZIPInputStream;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages a single HTTP request, asynchronously.
 */
public abstract class ApiRequestTask extends AsyncTask<ServerRequest, Integer, ServerRequest> {

  @Override
  protected ServerRequest doInBackground(final ServerRequest... params) {
    return performRequest(params);
  }

  @Override
  protected void onCancelled(final ServerRequest response) {
    handleCancelled(response);
  }
  
  @Override
  protected void onPostExecute(final ServerRequest result) {
    handlePostExecute(result);
  }

  /**
   * Reads every setting from the first request and returns that same object, so onPostExecute
   * receives the caller's own request, now carrying its response. An empty array fails with an
   * index error, and any extra requests are ignored.
   */
  private static ServerRequest performRequest(final ServerRequest[] params) {
    sendRequest(params[0], params[0].requestUrl, params[0].getParams(),
            params[0].requestAction, params[0].timeoutSeconds, params[0].responseMode);
    
    return params[0];
  }

  /**
   * Never throws: each failure is turned into a JSON error object with a negative err_code. The
   * connection, request stream and reader are opened in that order, and all of them are closed
   * again in finally whichever branch ran.
   */
  private static void sendRequest(final ServerRequest params, final String url,
      final ArrayMap<String, String> paramsMap, final int requestAction,
      final int timeoutSeconds, final int responseMode) {

    String exceptionMessage = "";
    JSONObject response = null;
    StringBuffer responseBody = null;

    DataOutputStream os = null;
    InputStream is = null;
    HttpURLConnection urlConnection = null;
    BufferedReader bufferedReader = null;

    try {
      // prepare url and headers
      final String query = TaskManager.buildQueryString(paramsMap);

      final URL postUrl = new URL(url);
      urlConnection = (HttpURLConnection) postUrl.openConnection();
      urlConnection.setRequestProperty("User-Agent", "Tablisto Android");      
      if (params.acceptEncoding != null) { 
          urlConnection.addRequestProperty("Accept-Encoding", params.acceptEncoding);
      }
      urlConnection.setUseCaches(false);
      // Both timeouts take the same seconds value in milliseconds, so the default 45 seconds gives
      // 45000 ms for connecting and 45000 ms for each read.
      urlConnection.setConnectTimeout(timeoutSeconds * 1000);
      urlConnection.setReadTimeout(timeoutSeconds * 1000);
      urlConnection.setRequestProperty("charset", "utf-8");
      urlConnection.setDoOutput(true);
      urlConnection.setDoInput(true);
      urlConnection.setRequestMethod("POST");
      urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      // Content-Length is the byte length of the encoded query from getBytes, and it is set before
      // the body is written.
      urlConnection.setRequestProperty("Content-Length", "" + Integer.toString(query.getBytes().length));
      urlConnection.setRequestProperty("Connection", "close");
      
      // request
      os  = new DataOutputStream(urlConnection.getOutputStream());
      // Writing the body sends the request, and the output stream is closed before any response
      // stream is requested.
      os.writeBytes(query);
      os.flush();
      os.close();

      // response
      is = urlConnection.getErrorStream();
      // A non-null error stream means the server answered with an error status. Its body is read
      // as the response, so server error JSON still reaches the caller. Only the normal input
      // stream is unwrapped with GZIPInputStream, and only when the server labels it gzip.
      if (is == null) {
          if ("gzip".equals(urlConnection.getContentEncoding())) {
              is = new GZIPInputStream(urlConnection.getInputStream());
          } else {
              is = urlConnection.getInputStream();
          }
      }

      bufferedReader = new BufferedReader(new InputStreamReader(is));

      // build response as string
      responseBody = new StringBuffer();
      String line = null;
      // readLine drops line breaks, so a multi-line body is joined into one string with no
      // separators.
      while ((line = bufferedReader.readLine()) != null) {
        responseBody.append(line);
      }
      bufferedReader.close();

      exceptionMessage += ("JSONObject result from server: response "
          + (responseBody.length() > 100 ? (responseBody.substring(0, 99) + "...") : responseBody) 
          + " (" + postUrl + ")");

      // generate json response if required (mode 0: json, mode 2: url content)
      if (responseMode == 0) {
        // Mode 0: an empty body gets a local error carrying the HTTP status code. A non-JSON body
        // throws JSONException, which ends in the generic handler below with err_code -5.
        if (responseBody.length() > 0) {
          response = new JSONObject(responseBody.toString());
        } else {
          response = buildErrorResponse(urlConnection.getResponseCode(),
                  "Empty response");
        }
        // Even parsed JSON is replaced by an error when status is missing, null or empty, so
        // mode-0 callers get a status field on this path.
        if (response.isNull("status") || "".equals(response.getString("status"))) {
          response = buildErrorResponse(urlConnection.getResponseCode(),
              "Empty or no response 'status' json object");
        }
      } else if (responseMode == 2) {
        // Mode 2 wraps the whole body under the key url and adds no status field.
        response = new JSONObject();
        response.put("url", responseBody.toString());
      }

      urlConnection.disconnect();

    } catch (SocketException e) {
      exceptionMessage += (" (" + url + ")");
      // Each connection-level failure gets its own code (-6 socket, -7 timeout, -8 unknown host)
      // with the shared no-internet message. SocketTimeoutException and UnknownHostException are
      // not SocketException subclasses, so each one reaches its own branch.
      response = buildErrorResponse(-6,
          AppConfig.noInternetMessage);

    } catch (SocketTimeoutException e) {
      exceptionMessage += (" (" + url + "?" + TaskManager.buildQueryString(paramsMap) + ")");
      response = buildErrorResponse(-7,
          AppConfig.noInternetMessage);

    } catch (UnknownHostException e) {
      exceptionMessage += (" (" + url + "?" + TaskManager.buildQueryString(paramsMap) + ")");
      response = buildErrorResponse(-8,
          AppConfig.noInternetMessage);

    } catch (Exception e) {
      exceptionMessage += (" (" + url + "?" + TaskManager.buildQueryString(paramsMap) + ")");
      // Any other failure, including JSON parsing, becomes err_code -5 with the URL-encoded
      // exception message.
      response = buildExceptionResponse(e);

      // Only requests with requestAction 1 are reported to ACRA. The two-, three- and tag-taking
      // ServerRequest constructors set 60, so failures of those requests are not reported.
      if (requestAction == 1) {
          if (!(e instanceof InterruptedIOException)) {
              // avoid logging error when task is interrupted
              ACRA.getErrorReporter().handleSilentException(e);
          }
      }

    } finally {
      // Cleanup runs on every path. Each close is guarded separately, so a failing close is
      // reported and does not skip the remaining ones.
      if (urlConnection != null) {
        urlConnection.disconnect();
      }
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          ACRA.getErrorReporter().handleSilentException(e);
        }
      }
      if (os != null) {
        try {
          os.close();
        } catch (IOException e) {
          ACRA.getErrorReporter().handleSilentException(e);
        }
      }
      if (bufferedReader != null) {
        try {
          bufferedReader.close();
        } catch (IOException e) {
          ACRA.getErrorReporter().handleSilentException(e);
        }
      }
    }

    // put the result in the request response
    if (responseMode == 0
        || responseMode == 2) {
      // Modes 0 and 2 store the JSON built above, error objects included. Other modes store only
      // the raw text, so if reading never started, responseBody is left unchanged and the error
      // JSON is dropped.
      params.jsonResponse = response;
    } else if (responseBody != null) {
      params.responseBody = responseBody.toString();
    }
  }

  /**
   * Wraps an exception as err_code -5. The message is URL-encoded so quotes or braces cannot break
   * the JSON text assembled by buildErrorResponse, and a null message becomes the text null.
   */
  private static JSONObject buildExceptionResponse(final Exception exception) {
    JSONObject response;

    // error code -5 with the url-encoded exception message
    try {
      response = buildErrorResponse(-5,
          URLEncoder.encode("" + exception.getMessage(), "UTF-8")
      );
    } catch (UnsupportedEncodingException encodingException) {
      response = new JSONObject();
    }

    return response;
  }

  /**
   * Builds {status: ERROR, message: {err_code, err_mes}} by string concatenation, with the code
   * stored as a string: -7 gives err_code "-7". If the message makes the JSON text invalid, an
   * empty object is returned instead.
   */
  private static JSONObject buildErrorResponse(final int errorCode, final String errorMessage) {
    JSONObject response;

    try {
      response = new JSONObject("{\"status\":\"ERROR\",\"message\":{\"err_code\":\"" + errorCode
          + "\",\"err_mes\":\"" + errorMessage + "\"}}"
      );
    } catch (JSONException jsonException) {
      response = new JSONObject();
    }

    return response;
  }

  /**
   * Implement this method to handle the resulting request response.
   *
   * @param response The ServerRequest (with jsonResponse or HTML response)
   */
  protected abstract void onResult(ServerRequest response);

  /**
   * Implement this method to handle the cancelled ServerRequest (with jsonResponse or HTML response)
   *
   * @param response The ServerRequest (with jsonResponse or HTML response)
   */
  protected abstract void onRequestCancelled(ServerRequest response);

  /**
   * Unregisters first so the TaskManager no longer holds this task when the subclass runs, then
   * calls the no-argument AsyncTask onCancelled last.
   */
  private void handleCancelled(final ServerRequest response) {
    unregisterRequest(response);
    // ALWAYS execute callback, form the implementing object
    onRequestCancelled(response);
    super.onCancelled();
  }

  private void handlePostExecute(final ServerRequest result) {
    unregisterRequest(result);
    // ALWAYS execute callback, form the implementing object
    onResult(result);
  }

  /**
   * Tagged requests are removed by tag, while a null request or an empty tag falls back to
   * removing this task object. Nothing happens when no TaskManager instance exists.
   */
  private void unregisterRequest(final ServerRequest request) {
    if (TaskManager.getInstance() != null) {
      if ((request == null) || TextUtils.isEmpty(request.requestTag)) {
        TaskManager.getInstance().removeUnkeyedTask(this);
      } else {
        TaskManager.getInstance().removeTask(request.requestTag);
      }
    }
  }

}
