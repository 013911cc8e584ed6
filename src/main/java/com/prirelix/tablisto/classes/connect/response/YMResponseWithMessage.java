package com.prirelix.tablisto.classes.connect.response;

import unnamed.acg;

public class YMResponseWithMessage extends YMResponse {
    /**
     * Carries the token and error details for the Facebook token calls.
     */
    @acg
    private Message message;

    public Message getMessage() {
        return message;
    }
}
