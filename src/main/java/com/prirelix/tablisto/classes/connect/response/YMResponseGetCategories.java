/*
 * Status reply whose result key decodes into a list of NavBrowseItem entries.
 */
package com.prirelix.tablisto.classes.connect.response;

import com.prirelix.tablisto.classes.main.collections.browse.NavBrowseItem;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class YMResponseGetCategories extends YMResponse {

    /**
     * When the result key is absent, the empty list from the initializer remains, because Gson can
     * call the implicit no-argument constructor.
     */
    @Expose
    @SerializedName("result")
    private final List<NavBrowseItem> result = new ArrayList<>();

    public List<NavBrowseItem> getNavBrowseItems() {
        return result;
    }
}
