/*
 * Draws a download icon on a RelativeLayout row whenever the public showDownloadIcon flag is set,
 * right-aligned and vertically centred. Each constructor calls init, which loads the icon and its
 * right padding once. onDraw then moves the canvas to the icon's position, draws it, and restores
 * the canvas.
 */
package com.prirelix.tablisto.classes.main.collections.license.list;

import android.support.v4.content.ContextCompat;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import unnamed.R;

public class LicenseListItem extends RelativeLayout
{
   private int downloadPaddingRight;
   private Drawable downloadIcon;
   public boolean showDownloadIcon;
   
   public LicenseListItem(Context context, AttributeSet attrs, int defStyleAttr) 
   {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public LicenseListItem(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init(context);
	}

	public LicenseListItem(Context context) 
	{
		super(context);
		init(context);
	}
   
	private void init(Context context)
	{
		// ViewGroups skip onDraw by default, so without this line the icon would never be painted.
		setWillNotDraw(false);
		downloadPaddingRight = getResources().getDimensionPixelSize(R.dimen.list_license_download_button_padding_right);
		downloadIcon = ContextCompat.getDrawable(context, R.drawable.ic_action_download);
		downloadIcon.setBounds(0, 0, downloadIcon.getIntrinsicWidth(), downloadIcon.getIntrinsicHeight());
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
		canvas.save();
		if (showDownloadIcon)
		{
   		// For example, with width 400, a 48x48 icon, padding 16 and height 100: x = 400 - 48 - 16
   		// = 336 and y = (100 - 48) / 2 = 26.
   		canvas.translate(getMeasuredWidth() - downloadIcon.getIntrinsicWidth() - downloadPaddingRight, (getMeasuredHeight() - downloadIcon.getIntrinsicHeight()) / 2);
   		downloadIcon.draw(canvas);
		}
		
		canvas.restore();
	}
}
