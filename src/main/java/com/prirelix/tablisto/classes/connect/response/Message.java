/*
 * Gson model of the nested message object, read from the token, err_code and err_mes keys; any
 * absent key leaves its field null, including the boxed error code.
 */
package com.prirelix.tablisto.classes.connect.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Message {
    @Expose
    @SerializedName("token")
    private String token;

    @Expose
    @SerializedName("err_code")
    private Integer errCode;

    @Expose
    @SerializedName("err_mes")
    private String errMes;

    public String getToken() {
        return token;
    }

    public Integer getErrCode() {
        return errCode;
    }

    public String getErrMes() {
        return errMes;
    }
}
