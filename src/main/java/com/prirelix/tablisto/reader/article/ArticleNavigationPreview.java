/*
 * Builds one preview card for the article navigation list: bind inflates the layout, fills the
 * title, a text excerpt and a reading-time label, and keeps the content view so that onLayout can
 * fade its last lines with a gradient shader; before bind runs, that view is null and onLayout
 * draws no fade.
 */
package com.prirelix.tablisto.reader.article;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.StringTokenizer;

import unnamed.R;

/**
 * An article preview in the article navigation table.
 * Includes the title, the start of the text and the estimated reading time.
 */
public class ArticleNavigationPreview extends LinearLayout {

    TextView contentView;

    public ArticleNavigationPreview(Context context) {
        super(context);
    }

    public ArticleNavigationPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArticleNavigationPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Bind some properties to this view.
     */
    public final void bind(String title, String text) {
        // Each call inflates the layout again into this view, so bind is meant to run once per
        // instance; text must not be null.
        View root = inflate(getContext(), R.layout.reader_article_navigation_preview, this);

        TextView titleView = root.findViewById(R.id.article_preview_header);
        contentView = root.findViewById(R.id.article_preview_content);
        TextView readTimeView = root.findViewById(R.id.article_preview_read_duration);

        titleView.setText(title);
        // A null title hides the header instead of showing empty text.
        titleView.setVisibility(title == null ? GONE : VISIBLE);

        // Only the first 400 characters are shown, e.g. a 1000-character text shows characters 0
        // to 399, while a 250-character text is shown whole.
        int bodyPreviewLength = 400;
        String previewText = text.substring(0, text.length() > bodyPreviewLength ? bodyPreviewLength : text.length());
        contentView.setText(previewText);

        // Reading time is based on the full text, not the excerpt.
        int minutesToRead = readingMinutes(text);

        if (minutesToRead > 0) {
            readTimeView.setText(getResources().getQuantityString(R
                    .plurals.article_navigation_reading_time_in_minutes, minutesToRead, minutesToRead));
        } else {
            readTimeView.setText(getResources().getString(R.string.article_navigation_reading_time_less_than_a_minute));
        }
    }

    /**
     * Counts whitespace-separated tokens and divides by 200 words per minute with integer
     * division, so 399 words give 1 minute and 199 words give 0, which bind shows as the
     * less-than-a-minute label.
     */
    private static int readingMinutes(String text) {

        int readingWordsPerMinute = 200;

        // Computing wordcount function
        StringTokenizer tokenizer = new StringTokenizer(text);
        int wordCount = 0;

        while (tokenizer.hasMoreTokens()) {
            wordCount += 1;
            tokenizer.nextToken();
        }
        return wordCount / readingWordsPerMinute;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        super.onLayout(changed, l, t, r, b);

        if (contentView != null) {
            // The fade starts two lines above the bottom; if the view is shorter than two lines,
            // the start is set to the full height, so the gradient begins at the bottom edge and
            // hardly fades anything.
            int height = contentView.getHeight() - (contentView.getLineHeight() * 2);
            if (height < 0) {
                height = contentView.getHeight();
            }

            int textColor = contentView.getTextColors().getDefaultColor();
            int alphaColor = getResources().getColor(R.color.transparent);
            Shader shader = new LinearGradient(0, height, 0, contentView.getHeight(), textColor, alphaColor, Shader.TileMode.CLAMP);

            contentView.getPaint().setShader(shader);
        }
    }
}
