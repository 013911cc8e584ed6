/*
 * Gson model of the messages payload: total and unviewed counts, which stay 0 when absent, and the
 * items kept as an undecoded JsonElement for callers to parse.
 */
package com.prirelix.tablisto.classes.connect.response;

import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NotificationMessageInfo {
    @Expose
    @SerializedName("total")
    private int total;

    @Expose
    @SerializedName("unviewed")
    private int unviewed;

    @Expose
    @SerializedName("items")
    private JsonElement items;

    public int getTotal() {
        return total;
    }

    public int getUnviewed() {
        return unviewed;
    }

    public JsonElement getItems() {
        return items;
    }
}
