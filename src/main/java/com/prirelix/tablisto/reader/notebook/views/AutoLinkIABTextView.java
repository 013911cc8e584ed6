/*
 * Shows text with every auto-link kind turned on and link colors taken from a color resource. Its
 * setText override appends two line breaks when a web address sits at the very end of the text,
 * then stores the text as a spannable.
 */
package com.prirelix.tablisto.reader.notebook.views;

import android.content.Context;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Patterns;

import com.prirelix.tablisto.YMTextView;

import java.util.regex.Matcher;

import unnamed.R;
import android.support.v4.content.ContextCompat;

public class AutoLinkIABTextView extends YMTextView {
	
	public interface OnLinkClickListener {
		
	}

	private OnLinkClickListener linkClickListener;

	public AutoLinkIABTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initLinkStyle();
	}

	public AutoLinkIABTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLinkStyle();
	}

	public AutoLinkIABTextView(Context context) {
		super(context);
		initLinkStyle();
	}

	private void initLinkStyle() {
		setLinkTextColor(ContextCompat.getColorStateList(getContext(), R.color.iab_textview_link_color));
		// Integer.MAX_VALUE sets every bit of the mask, so every link kind the mask can express is
		// enabled.
		setAutoLinkMask(Integer.MAX_VALUE);
	}

	public void setOnLinkClickListener(OnLinkClickListener linkClickListener) {
		this.linkClickListener = linkClickListener;
	}

	/**
	 * All setText calls pass through here, including any made by the superclass constructor before
	 * initLinkStyle runs.
	 */
	@Override
	public void setText(CharSequence text, BufferType type) {
		if (text != null) {
			final Spannable spannableContents = Spannable.Factory.getInstance().newSpannable(text);
			Matcher matcher = Patterns.WEB_URL.matcher(spannableContents);
			while (matcher.find()) {
				int start = matcher.start();
				int end = matcher.end();
				// a link that ends the text gets two trailing line breaks
				if (end == text.length()) {
					setText(TextUtils.concat(text, "\n\n"), type);
					return;
				}
			}
			// The caller's buffer type is replaced by SPANNABLE, and clearing the movement method
			// afterwards removes any movement method that super.setText installed for the links.
			super.setText(spannableContents, BufferType.SPANNABLE);
			setMovementMethod(null);
		} else {
			super.setText(text, type);
		}
	}
}
