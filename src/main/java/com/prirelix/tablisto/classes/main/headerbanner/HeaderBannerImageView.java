/*
 * Extends ImageView with extra scale modes selected by customScaleType. Values -4 and -5 map to
 * the built-in FIT_XY and CENTER_CROP. Every other value switches to MATRIX, and setFrame
 * recomputes the image matrix through applyCustomScale each time the view's frame is set.
 */
package com.prirelix.tablisto.classes.main.headerbanner;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class HeaderBannerImageView extends ImageView {
	
	
	
	public HeaderBannerImageView( Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle );
	}
	
	
	public HeaderBannerImageView( Context context, AttributeSet attrs ) {
		super( context, attrs );
	}
	
	
	public HeaderBannerImageView( Context context ) {
		super( context );
	}
	
	
	/**
	 * -1, -2 and -3 select a custom matrix scaling, -4 maps to FIT_XY and -5
	 * to CENTER_CROP.
	 */
	private int	customScaleType;
	
	
	
	@Override
	protected void onLayout( boolean changed, int left, int top, int right, int bottom ) {
		super.onLayout( changed, left, top, right, bottom );
	}
	
	
	/**
	 * The matrix is recomputed after every frame change. The default value 0 and FIT_XY (-4) skip
	 * this step.
	 */
	@Override
	protected boolean setFrame( int l, int t, int r, int b ) {
		
		final boolean frameChanged = super.setFrame( l, t, r, b );
		
		if ( customScaleType != -4 && customScaleType != 0 ) {// don't match xy
			applyCustomScale();
		}
		
		return frameChanged;
	}
	
	
	/**
	 * Compares aspect ratios by cross-multiplying integers to avoid division. For a 200x100
	 * drawable in a 100x100 view, 200*100 > 100*100, so fitToHeight is true and scale = 100/100 =
	 * 1.0.
	 */
	private void applyCustomScale() {
		final Drawable drawable = getDrawable();
		if ( drawable != null ) {
			final int vwidth = getWidth() - getPaddingLeft() - getPaddingRight();
			final int vheight = getHeight() - getPaddingTop() - getPaddingBottom();
			final int dwidth = drawable.getIntrinsicWidth();
			final int dheight = drawable.getIntrinsicHeight();
			final boolean fitToHeight;
			if ( dwidth * vheight > dheight * vwidth ) {
				fitToHeight = true;
			}
			else {
				fitToHeight = false;
			}
			
			final float scale;
			if ( fitToHeight ) {
				scale = (float) vheight / dheight;
			}
			else {
				scale = (float) vwidth / dwidth;
			}
			
			final Matrix matrix = getImageMatrix();
			
			// Scales uniformly from the top-left origin, so any overflow is cut off at the right
			// or bottom.
			if ( customScaleType == -1 ) {
				
				matrix.setScale( scale, scale, 0, 0 );
				
			}
			else if ( customScaleType == -2 ) {
				
				RectF srcRect = null;
				if ( fitToHeight ) {
					// Keeps the right edge when fitting height, or the bottom edge otherwise. With
					// the 200x100 example, srcRect is (100,0,200,100), the right half of the
					// drawable.
					srcRect = new RectF( dwidth - vwidth / scale, 0, dwidth, dheight );
				}
				else {
					srcRect = new RectF( 0, dheight - vheight / scale, dwidth, dheight );
				}
				RectF dstRect = new RectF( 0, 0, vwidth, vheight );
				matrix.setRectToRect( srcRect, dstRect, Matrix.ScaleToFit.FILL );
				
			}
			else if ( customScaleType == -3 ) {
				// now stretch center element and hide left and right
				
				RectF srcRect = null;
				
				if ( fitToHeight ) {
					// Trims half of the surplus from each side. In the example, width = 200 -
					// 100/1.0 = 100, so srcRect is (50,0,150,100), the centered part.
					final double width = dwidth - vwidth / scale;
					srcRect = new RectF( (int) ( width / 2.0 ), 0, (int) ( dwidth - width / 2.0 ), dheight );
				}
				else {
					final double height = dheight - vheight / scale;
					srcRect = new RectF( 0, (int) ( height / 2.0 ), dwidth, (int) ( dheight - height / 2.0 ) );
				}
				
				RectF dstRect = new RectF( 0, 0, vwidth, vheight );
				matrix.setRectToRect( srcRect, dstRect, Matrix.ScaleToFit.FILL );
				
			}
			
			// For values outside -1 to -3, the matrix is set back without any change.
			setImageMatrix( matrix );
		}
	}
	
	
	public int getCustomScaleType() {
		return customScaleType;
	}
	
	
	/**
	 * The matrix is not recomputed here; the new mode takes effect on the next setFrame.
	 */
	public void setCustomScaleType( int customScaleType ) {
		this.customScaleType = customScaleType;
		
		if ( customScaleType == -5 ) {
			setScaleType( ScaleType.CENTER_CROP );
		}
		else if ( customScaleType == -4 ) {
			setScaleType( ScaleType.FIT_XY );
		}
		else {
			setScaleType( ScaleType.MATRIX );
		}
	}
	
	
}
