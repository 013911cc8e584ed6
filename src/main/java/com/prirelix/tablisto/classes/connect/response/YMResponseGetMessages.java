package com.prirelix.tablisto.classes.connect.response;

import unnamed.acg;
import unnamed.aci;

public class YMResponseGetMessages extends YMResponse {
    @acg
    @aci(a = "message")
    private NotificationMessageInfo message;

    /**
     * Null unless a message object was filled in. Status comes from YMResponse.
     */
    public NotificationMessageInfo getMessage() {
        return message;
    }
}
