package com.prirelix.tablisto.classes.connect.response;

import unnamed.acg;
import unnamed.aci;

public class Message {
    @acg
    @aci(a = "token")
    private String token;

    /**
     * Boxed Integer, so an absent err_code stays null instead of reading as 0.
     */
    @acg
    @aci(a = "err_code")
    private Integer errCode;

    @acg
    @aci(a = "err_mes")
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
