/*
 * Abstract RelativeLayout base for license item views: subclasses implement setState to show a
 * license's state and setProgress to show progress against a maximum. InboxFragment finds these
 * views by their license uid tag.
 */
package com.prirelix.tablisto.classes.main.tab;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.prirelix.tablisto.classes.model.License;

import java.text.NumberFormat;

public abstract class LicenseItemView extends RelativeLayout {

	protected NumberFormat numberFormat = null;
	
	public LicenseItemView(Context context) {
		super(context);
	}

	public LicenseItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LicenseItemView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public abstract void setState(License license);
	public abstract void setProgress(int progress, int maxProgress);

}
