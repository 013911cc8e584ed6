package com.prirelix.tablisto.classes.connect.response;

import unnamed.ItemList;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class YMResponseSocialFriends extends YMResponse {
    @Expose
    @SerializedName("result")
    private ItemList result;

    /**
     * The friends list comes under result and stays null unless filled in.
     */
    public ItemList getResult() {
        return result;
    }
}
