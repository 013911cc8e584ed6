package com.prirelix.tablisto.classes.connect.response;

import unnamed.ItemList;
import unnamed.acg;
import unnamed.aci;

public class YMResponseSocialFriends extends YMResponse {
    @acg
    @aci(a = "result")
    private ItemList result;

    /**
     * The friends list comes under result and stays null unless filled in.
     */
    public ItemList getResult() {
        return result;
    }
}
