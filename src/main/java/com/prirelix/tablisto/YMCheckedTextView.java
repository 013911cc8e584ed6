/*
 * A CheckedTextView styled like YMTextView: each constructor calls the shared applyTextStyle after
 * super, and the context-only constructor passes null attributes, so only the single-line and
 * click underline steps can take effect.
 */
package com.prirelix.tablisto;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

public class YMCheckedTextView extends CheckedTextView {
    public YMCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        YMTextView.applyTextStyle(this, context, attrs);
    }

    public YMCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        YMTextView.applyTextStyle(this, context, attrs);
    }

    public YMCheckedTextView(Context context) {
        super(context);
        YMTextView.applyTextStyle(this, context, null);
    }
}
