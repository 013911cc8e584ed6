package com.prirelix.tablisto.classes.connect.response;

import unnamed.ItemList;
import unnamed.acg;
import unnamed.aci;

public class NotificationMessageInfo {
    /**
     * Primitive ints default to 0 when never filled in, while items defaults to null.
     */
    @acg
    @aci(a = "total")
    private int total;

    @acg
    @aci(a = "unviewed")
    private int unviewed;

    @acg
    @aci(a = "items")
    private ItemList items;

    public int getTotal() {
        return total;
    }

    public int getUnviewed() {
        return unviewed;
    }

    public ItemList getItems() {
        return items;
    }
}
