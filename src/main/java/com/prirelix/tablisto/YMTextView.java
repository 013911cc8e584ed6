/*
 * Gives text views a font picked from the tablistoFont attribute and the bold state set by
 * inflation, turns on single-line mode when max lines is one, and underlines clickable views when
 * AppConfig.underlineLinks is set. The static applyTextStyle runs these steps in that order and is
 * shared by the button and checked text view constructors, so each styled widget gets the same
 * treatment after its super constructor.
 */
package com.prirelix.tablisto;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.TextView;

import unnamed.AppConfig;
import unnamed.R;

public class YMTextView extends AppCompatTextView {

    public YMTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTextStyle(this, context, attrs);
    }

    public YMTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTextStyle(this, context, attrs);
    }

    public YMTextView(Context context) {
        super(context);
        applyTextStyle(this, context, null);
    }

    /**
     * Applies the custom font, single line mode and the click underline to the given view.
     */
    public static void applyTextStyle(TextView tv, Context context, AttributeSet attrs) {
        applyFont(tv, context, attrs);

        // getMaxLines exists only from API 16, so older devices skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && tv.getMaxLines() == 1) {
            tv.setSingleLine(true);
        }
        // Clickability is read once, at construction; a listener attached later makes the view
        // clickable without adding the underline unless applyClickUnderline is called again.
        applyClickUnderline(tv);
    }

    private static void applyFont(TextView tv, Context context, AttributeSet attrs) {
        // Without attributes the typeface and paint flags are left as they are.
        if (attrs != null) {
            Typeface oldTypeface = tv.getTypeface();

            //noinspection WrongConstant
            tv.setPaintFlags(tv.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.YMTextView, 0, 0);
            try {
                Typeface newTypeface;

                // A missing attribute reads as 0, and unknown values also fall to the basic faces.
                // Example: value 2 on a bold view gives the header normal face instead of the
                // light one.
                switch (a.getInteger(R.styleable.YMTextView_tablistoFont , 0)) {
                    case 1:
                        //HEADER
                        if (oldTypeface != null && oldTypeface.isBold()) {
                            newTypeface = AppConfig.getHeaderBoldTypeface();
                        } else {
                            newTypeface = AppConfig.getHeaderNormalTypeface();
                        }
                        break;
                    case 2:
                        //HEADER_LIGHT
                        if (oldTypeface != null && oldTypeface.isBold()) {
                            newTypeface = AppConfig.getHeaderNormalTypeface();
                        } else {
                            newTypeface = AppConfig.getHeaderLightTypeface();
                        }
                        break;
                    case 0:
                    default:
                        //BASIC
                        if (oldTypeface != null && oldTypeface.isBold()) {
                            newTypeface = AppConfig.getDefaultBoldTypeface();
                        } else {
                            newTypeface = AppConfig.getDefaultNormalTypeface();
                        }
                        break;
                }
                tv.setTypeface(newTypeface);
            } finally {
                // Recycled in finally so the TypedArray is returned even when an AppConfig getter
                // throws.
                a.recycle();
            }
        }
    }

    public static void applyClickUnderline(TextView tv) {
        if (AppConfig.underlineLinks && tv.isClickable()) {
            tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
    }
}
