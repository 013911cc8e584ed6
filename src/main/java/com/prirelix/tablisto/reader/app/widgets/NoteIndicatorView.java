package com.prirelix.tablisto.reader.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Badge on a PDF page that shows how many notebook notes the page has. It sits at the top of the
 * page, on the outer side: left for a left page (position 0), right for a right page (1).
 */
public class NoteIndicatorView extends TextView {

    public NoteIndicatorView(Context context) {
        super(context);
    }

    public NoteIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoteIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setNumber(int number) {
        setText(String.valueOf(number));
    }

    public void setPosition(int position) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).gravity = Gravity.TOP | (position == 1 ? Gravity.RIGHT : Gravity.LEFT);
            setLayoutParams(params);
        }
    }
}
