package com.prirelix.tablisto.classes.main.headerbanner;

import android.animation.Animator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.util.List;

import unnamed.R;

/**
 * Rotates banners by cross-fading between two stacked item views. The one fading out keeps showing
 * the old content until the fade finishes.
 */
public class HeaderBannerContainerView extends FrameLayout {
	
	private HeaderBannerItemView	itemViewA;
	private HeaderBannerItemView	itemViewB;
	private HeaderBannerItemView	previousItemView;
	private HeaderBannerItemView	currentItemView;
	
	List<HeaderBanner>				banners	= null;
	/**
	 * -1 means nothing shown yet. The first call to showNextBanner moves it to 0.
	 */
	int								currentIndex	= -1;
	
	private Handler					handler;
	
	
	public HeaderBannerContainerView( Context context ) {
		super( context );
	}
	
	
	public HeaderBannerContainerView( Context context, AttributeSet attrs ) {
		super( context, attrs );
	}
	
	
	public HeaderBannerContainerView( Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle );
	}
	
	
	public int getDisplayedHeaderBannersSize() {
		final int size;
		
		if ( banners == null ) {
			size = 0;
		}
		else {
			size = banners.size();
		}
		
		return size;
	}
	
	
	public void setHeaderBanners( List<HeaderBanner> freshlyLoadedBanners ) {
		
		// Null or empty input is ignored, so the banners already shown keep rotating.
		if ( freshlyLoadedBanners != null && freshlyLoadedBanners.size() != 0 ) {
			
			stopRotation();
			
			// The first set of banners appears without animation. Later replacements animate in.
			boolean firstRun = banners == null || banners.size() <= 0;
			
			// take over banners
			this.banners = freshlyLoadedBanners;
			currentIndex = -1;
			
			ensureItemViews();
			
			// start auto rotation
			startRotation( !firstRun );
		}
	}
	
	
	public final void stopRotation() {
		if ( handler != null ) {
			handler.removeCallbacks( rotateRunnable );
		}
		// A null handler also stops showNextBanner, so rotation stays off until startRotation is
		// called.
		handler = null;
	}
	
	
	public final void startRotation( boolean animateTransition ) {
		
		// Does nothing while rotation is already running, so no second timer is started.
		if ( handler == null && banners != null ) {
			handler = new Handler();
			
			showNextBanner( animateTransition );
		}
	}
	
	
	private final Runnable	rotateRunnable	= new Runnable() {
		
		@Override
		public void run() {
			showNextBanner( true );
		}
	};
	
	
	private void ensureItemViews() {
		LayoutInflater inflater = LayoutInflater.from( getContext() );
		
		// Creates two different views so that the one being faded out is
		// still visible and displays the previous content.. then we can swap
		// the top-most view once it is faded out.
		// TODO: We could check if the old view needs to be faded out, if it
		// doesn't, just swap the image without recreating and switching.
		if ( itemViewB == null ) {
			itemViewB = (HeaderBannerItemView) inflater.inflate( R.layout.header_banner_item, null );
			this.addView( itemViewB );
			itemViewB.setAlpha( 0f );
		}
		
		if ( itemViewA == null ) {
			itemViewA = (HeaderBannerItemView) inflater.inflate( R.layout.header_banner_item, null );
			this.addView( itemViewA );
			itemViewA.setAlpha( 0f );
		}
		
		if ( listener != null ) {
			setListenersOnViews( listener );
		}
	}
	
	
	private void setListenersOnViews( HeaderBannerItemView.ButtonClickListener listener ) {
		
		if ( itemViewA != null ) {
			itemViewA.setListener( listener );
		}
		
		if ( itemViewB != null ) {
			itemViewB.setListener( listener );
		}
		
	}
	
	HeaderBannerItemView.ButtonClickListener	listener;
	
	
	private void showNextBanner( boolean animate ) {
		
		ensureItemViews();
		
		// Once one banner is showing and there are no others, no rotation or reschedule happens.
		if ( handler == null || ( currentIndex != -1 && banners.size() <= 1 ) ) {
			return;
		}
		
		// The index wraps around. With 3 banners, the sequence goes 0, 1, 2, 0.
		if ( currentIndex < banners.size() - 1 ) {
			currentIndex++;
		}
		else {
			currentIndex = 0;
		}
		
		HeaderBanner nextBanner = banners.get( currentIndex );
		
		HeaderBannerItemView nextItemView = currentItemView == itemViewA ? itemViewB : itemViewA;
		// On the first call currentItemView is null, so A becomes the next view and B the previous
		// one.
		previousItemView = currentItemView == itemViewA ? itemViewA : itemViewB;
		
		nextItemView.clearAnimation();
		
		if ( currentItemView != null ) {
			// clear alpha before setting banner so that the
			// image isn't faded in.
			nextItemView.setAlpha( 0f );
		}
		// move new itemView to the top of the stack so that we can fade out the
		// old image
		this.removeView( nextItemView );
		// Re-adding the view at index 1 places it above the child at index 0, so it covers the
		// outgoing view.
		this.addView( nextItemView, 1 );
		
		Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart( Animator animation ) {
				
			}
			
			
			@Override
			public void onAnimationRepeat( Animator animation ) {
				
			}
			
			
			@Override
			public void onAnimationEnd( Animator animation ) {
				
				// remove image from old view
				previousItemView.clearImage();
			}
			
			
			@Override
			public void onAnimationCancel( Animator animation ) {
				
			}
		};
		
		// On the first show there is no old view to clear, so no listener is attached.
		Animator.AnimatorListener listener = currentItemView == null ? null : animatorListener;
		
		nextItemView.setHeaderBanner( nextBanner, listener, animate );
		
		if ( currentItemView != null ) {
			currentItemView.setButtonEnabled( false );
		}
		// Only the front view takes button clicks. The fading view underneath is disabled.
		nextItemView.setButtonEnabled( true );
		
		// update tracked reference
		currentItemView = nextItemView;
		
		if ( banners.size() > 1 ) {
			// The next rotation is scheduled only when there is more than one banner. The delay
			// comes from resources.
			handler.postDelayed( rotateRunnable, getResources().getInteger( R.integer.tab_header_banner_switch_delay ) );
		}
	}
	
	
	public void setListener( HeaderBannerItemView.ButtonClickListener listener ) {
		// Stored so that item views created later by ensureItemViews get the same listener.
		this.listener = listener;
		setListenersOnViews( listener );
	}
}
