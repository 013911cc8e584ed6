/*
 * Adds no behaviour of its own: the three constructors only pass the context, attributes and
 * default style straight to ProgressableRecyclerView, so this type can be named in layouts.
 */
package com.prirelix.tablisto.classes.main.collections.license;

import android.content.Context;
import android.util.AttributeSet;

import com.prirelix.tablisto.classes.main.collections.ProgressableRecyclerView;

public class LicenseBaseRecyclerView extends ProgressableRecyclerView {

    public LicenseBaseRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LicenseBaseRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LicenseBaseRecyclerView(Context context) {
        super(context);
    }
}
