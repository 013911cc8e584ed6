/*
 * Carries one request's inputs (URL, form parameters, timeout, response mode, tag) to
 * ApiRequestTask and receives its output in jsonResponse or responseBody. The constructors differ
 * in requestAction, tag, and whether gzip is requested. isSuccess interprets the status of a JSON
 * response.
 */
package unnamed;

import android.support.v4.util.ArrayMap;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServerRequest {
	protected ArrayMap<String, String> paramsMap;
	String requestUrl;
    /**
     * Sent as the Accept-Encoding header when not null. ApiRequestTask unwraps gzip only when the
     * server's Content-Encoding is exactly gzip.
     */
    String acceptEncoding = "gzip";

	
	public String requestSecret;
	// 0: json response, 2: url content, other: raw response body
	public int responseMode = 0;
	/**
	 * Separate from paramsMap: putParam and getParam use this map, while getParams returns
	 * paramsMap, the map ApiRequestTask encodes into the request body.
	 */
	private final ArrayMap<String, String> params = new ArrayMap<String, String>();
	public JSONObject jsonResponse;
	public String responseBody;
	public String userName;
	public String userHash;
	public String requestTag;
	/**
	 * ApiRequestTask reports unexpected failures to ACRA only when this is 1, and the short
	 * constructors set 60.
	 */
	int requestAction = 0;
	/**
	 * Used for both the connect and read timeouts after conversion to milliseconds.
	 */
	public int timeoutSeconds = 45;
	
	public ServerRequest(final ArrayMap<String, String> params, final String userName,
            final String userHash, final String requestUrl,
            final int requestAction, final String requestSecret) {
	    
	    this.paramsMap = params;
	    this.userName = userName;
	    this.userHash = userHash;
	    this.requestUrl = requestUrl;
	    this.requestSecret = requestSecret;
	    this.requestAction = requestAction;
	}
	
    public ServerRequest(final ArrayMap<String, String> paramsMap, final String requestUrl) {
        this.paramsMap = paramsMap;
        this.requestUrl = requestUrl;
        this.requestAction = 60;
    }
    
    /**
     * The byte argument is not read. This form only drops the Accept-Encoding header and leaves
     * responseMode at 0, so callers wanting mode 2 must set it themselves.
     */
    public ServerRequest(final ArrayMap<String, String> paramsMap, final String requestUrl, byte urlContentMode) {
        this.paramsMap = paramsMap;
        this.requestUrl = requestUrl;
        this.requestAction = 60;
        this.acceptEncoding = null;
    }
	
	/**
	 * A non-empty tag makes ApiRequestTask unregister the task by tag instead of by task object.
	 */
	public ServerRequest(final ArrayMap<String, String> paramsMap, final String requestUrl, final String requestTag) {
	    this.paramsMap = paramsMap;
	    this.requestUrl = requestUrl;
	    this.requestAction = 60;
	    this.requestTag = requestTag;
	}

	public final ArrayMap<String, String> getParams() {
		return paramsMap;
	}
	
	@Override
	public final String toString() {
		// userHash and requestSecret are left out of the text.
		return "ServerRequestResponse [params=" + paramsMap + ", jsonResponse="
				+ jsonResponse + ", userName=" + userName + ", requestUrl="
				+ requestUrl + ", requestAction=" + requestAction + "]";
	}

	
	public final void putParam(final String key, final String value) {
		params.put(key, value);
	}

	public final String getParam(final String key) {
		return params.get(key);
	}
	
	/**
	 * jsonResponse must be set before calling. A string status of OK gives true and ERROR gives
	 * false. Any other non-null value from getOptionalString is reread as an object and gives true
	 * only for code 0 with message OK, as in {"code":0,"message":"OK"}. A missing status, or one
	 * that is not an object here, leaves false.
	 */
	public final boolean isSuccess() {
		boolean isSuccess = false;
		if (!jsonResponse.isNull("status")) {
			String status = DimensionUtils.getOptionalString(jsonResponse, "status");
			if (status != null) {
				if (status.equals("OK")) {
					isSuccess = true;
				} else if (status.equals("ERROR")) {
					isSuccess = false;
				} else { // status given as an object with code and message
					try {
						JSONObject statusObj = jsonResponse.getJSONObject("status");
						if (statusObj != null) {
							if (!statusObj.isNull("code") && !statusObj.isNull("message")) {
								int code = statusObj.getInt("code");
								String message = statusObj.getString("message");
								if ( (code == 0) && (message != null) &&  (message.equals("OK")) ) {
									isSuccess = true;
								}
							}
						}
					} catch (JSONException e) { }
				}
			}
		}
		return isSuccess;
	}
}
