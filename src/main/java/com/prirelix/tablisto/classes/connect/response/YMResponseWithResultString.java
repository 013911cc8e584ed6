package com.prirelix.tablisto.classes.connect.response;

import unnamed.acg;
import unnamed.aci;

public class YMResponseWithResultString extends YMResponse {
    @acg
    @aci(a = "result")
    private String result;

    /**
     * Used by both getFacebookShareUrl calls. Null unless a result was filled in.
     */
    public String getResult() {
        return result;
    }
}
