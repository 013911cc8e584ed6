/*
 * Status reply whose result key decodes as a single string, the form the share URL endpoints
 * return.
 */
package com.prirelix.tablisto.classes.connect.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class YMResponseWithResultString extends YMResponse {
    @Expose
    @SerializedName("result")
    private String result;

    public String getResult() {
        return result;
    }
}
