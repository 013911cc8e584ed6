/*
 * Status reply keeping result as a raw JsonElement, so its shape is decided by whoever reads it
 * rather than by Gson.
 */
package com.prirelix.tablisto.classes.connect.response;

import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class YMResponseSocialFriends extends YMResponse {
    @Expose
    @SerializedName("result")
    private JsonElement result;

    public JsonElement getResult() {
        return result;
    }
}
