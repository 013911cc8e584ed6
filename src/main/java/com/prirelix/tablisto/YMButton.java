/*
 * A Button whose every constructor applies the shared YMTextView text styling right after the
 * platform constructor; the context-only form passes no attributes, so the custom font step is
 * skipped.
 */
package com.prirelix.tablisto;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class YMButton extends Button {

    public YMButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        YMTextView.applyTextStyle(this, context, attrs);
    }

    public YMButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        YMTextView.applyTextStyle(this, context, attrs);
    }

    public YMButton(Context context) {
        super(context);
        YMTextView.applyTextStyle(this, context, null);
    }
}
