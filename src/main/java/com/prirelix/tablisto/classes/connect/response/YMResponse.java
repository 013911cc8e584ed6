/*
 * Base Gson model holding the status key that every API reply carries.
 */
package com.prirelix.tablisto.classes.connect.response;

import com.google.gson.annotations.Expose;

public class YMResponse {

    @Expose
    private String status;

    public String getStatus() {
        return status;
    }

    /**
     * Only the exact, case-sensitive string OK counts as success; a missing status counts as an
     * error.
     */
    public boolean isSuccessStatus() {
        return status != null && status.equals("OK");
    }

    public boolean isErrorStatus() {
        return !isSuccessStatus();
    }
}
