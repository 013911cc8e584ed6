/*
 * Status reply carrying the messages payload under the message key; the field is null when that
 * key is absent.
 */
package com.prirelix.tablisto.classes.connect.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class YMResponseGetMessages extends YMResponse {
    @Expose
    @SerializedName("message")
    private NotificationMessageInfo message;

    public NotificationMessageInfo getMessage() {
        return message;
    }
}
