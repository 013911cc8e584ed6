/*
 * Shows a download's status text, a horizontal progress bar with a max and a value, and an
 * indeterminate progress bar. Each child is looked up among this layout's own children the first
 * time it is needed and then cached, so the children must already be inflated inside this layout
 * before any public setter is called.
 */
package com.prirelix.tablisto.classes.main.collections;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import unnamed.R;

public class DownloadInfoLayout extends LinearLayout {
	
	private ProgressBar horProgressBar;
	private ProgressBar indetProgressBar;
	private TextView statusTextView;
	
	 public DownloadInfoLayout(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs , defStyle);
	    }
	 public DownloadInfoLayout(Context context, AttributeSet attrs) {
	        super(context, attrs);
	    }
	 public DownloadInfoLayout(Context context) {
	        super(context);
	    }

	/**
	 * The lookup is repeated only while the field is still null; after the first successful find,
	 * the cached bar is reused without searching the tree again.
	 */
	private ProgressBar getHorProgressBar() {
		if (horProgressBar == null)
			horProgressBar = (ProgressBar) findViewById(R.id.download_hor_progressbar);
		return horProgressBar;
	}

	private ProgressBar getIndetProgressBar() {
		if (indetProgressBar == null)
			indetProgressBar = (ProgressBar) findViewById(R.id.progressbar_small);
		return indetProgressBar;
	}

	private TextView getStatusTV() {
		if (statusTextView == null)
			statusTextView = (TextView) findViewById(R.id.download_status);
		return statusTextView;
	}
	
	public void setStatus(String text) {
		getStatusTV().setText(text);
		// Visibility is set on every call, so a status view hidden in the layout appears with its
		// first text.
		getStatusTV().setVisibility(View.VISIBLE);
	}
	
	public void setProgress(int max, int progress) {
		getHorProgressBar().setMax(max);
		getHorProgressBar().setProgress(progress);
	}
	
	/**
	 * INVISIBLE rather than GONE keeps the bar's space, so hiding it does not shift neighbouring
	 * views.
	 */
	public final void setHorProgressVisible(boolean visible) {
		getHorProgressBar().setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}
	
	public final void setIndetProgressVisible(boolean visible) {
		getIndetProgressBar().setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}
}
