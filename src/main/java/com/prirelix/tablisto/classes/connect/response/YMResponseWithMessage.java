/*
 * Status reply with a nested Message object, mapped from the message key by field name.
 */
package com.prirelix.tablisto.classes.connect.response;

import com.google.gson.annotations.Expose;

public class YMResponseWithMessage extends YMResponse {
    @Expose
    private Message message;

    public Message getMessage() {
        return message;
    }
}
