package com.prirelix.tablisto.classes.connect.response;

import com.prirelix.tablisto.classes.main.collections.browse.NavBrowseItem;

import java.util.ArrayList;
import java.util.List;

import unnamed.acg;
import unnamed.aci;

public class YMResponseGetCategories extends YMResponse {

    /**
     * Starts as an empty list, so an absent result reads as empty rather than null.
     */
    @acg
    @aci(a = "result")
    private final List<NavBrowseItem> result = new ArrayList<>();

    public List<NavBrowseItem> getNavBrowseItems() {
        return result;
    }
}
