/*
 * Renders a header banner as a frame holding a background image, a logo, a title and subtitle
 * column and an optional action button. setHeaderBanner is the entry point: on its first call it
 * looks up the child views, then picks the portrait or landscape HeaderBannerItem, styles the
 * texts and button, and aligns the image. It then loads the background through ImageLoader and
 * fades this whole view in once the bitmap arrives. The stored banner is shared with styleButton,
 * which shows the button only when the banner has a link, and with onClick, which hands that link
 * to the registered ButtonClickListener.
 */
package com.prirelix.tablisto.classes.main.headerbanner;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.AppConfig;
import unnamed.R;
import unnamed.DimensionUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class HeaderBannerItemView extends FrameLayout implements
		View.OnClickListener {

	private TextView titleView, subtitleView;
	private Button buttonView;
	private HeaderBannerImageView imageView;
	private LinearLayout subcontainer;
	private View logoView;
	private ButtonClickListener listener;
	private HeaderBanner banner;

	public HeaderBannerItemView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public HeaderBannerItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HeaderBannerItemView(Context context) {
		super(context);
	}

	/**
	 * Called lazily from setHeaderBanner rather than from a constructor, so the lookups run once
	 * the banner layout's children are present in this frame.
	 */
	private void findViews() {
		subcontainer = (LinearLayout) findViewById(R.id.collections_top_banner_subcontainer);
		imageView = (HeaderBannerImageView) findViewById(R.id.collections_top_banner_iv);
		logoView = findViewById(R.id.collections_top_banner_logo);
		titleView = (TextView) findViewById(R.id.collections_top_banner_title);
		subtitleView = (TextView) findViewById(R.id.collections_top_banner_subtitle);
		buttonView = (Button) findViewById(R.id.collections_top_banner_button);
	}

	public void setButtonEnabled(boolean enabled) {
		// buttonView stays null until the first setHeaderBanner call, so an enable request made
		// before then is dropped.
		if (buttonView != null) {
			buttonView.setEnabled(enabled);
		}
	}

	public final void clearImage() {
		imageView.setImageDrawable(null);
	}

	public void setHeaderBanner(final HeaderBanner headerBanner, final Animator.AnimatorListener listener, final boolean animated) {
		// subcontainer doubles as the marker that findViews has already run.
		if (subcontainer == null) {
			findViews();
		}

		// Must be assigned before setHeaderBannerText, because styleButton reads banner.link to
		// decide whether the button is shown.
		banner = headerBanner;

		HeaderBannerItem bannerItem;
		if (AppConfig.isLandscape(getContext())) {
			bannerItem = headerBanner.landscapeHeaderItem;
		} else {
			bannerItem = headerBanner.portraitHeaderItem;
		}

		setHeaderBannerText(bannerItem);

		logoView.setVisibility(bannerItem.logoDisplay ? VISIBLE : GONE);

		// stylize image
		if (bannerItem.isBackgroundAligned()) {
			// Negative codes (-1, -2, -5) are handed to HeaderBannerImageView to interpret itself.
			imageView.setCustomScaleType(bannerItem.backgroundAlign);
		} else {
			// A non-negative alignment, such as Gravity.CENTER from "center", becomes the image's
			// gravity inside this FrameLayout.
			FrameLayout.LayoutParams lp = (LayoutParams) imageView
					.getLayoutParams();
			lp.gravity = bannerItem.backgroundAlign;
			imageView.setLayoutParams(lp);
		}

		// Loading is asynchronous and only onLoadingComplete acts, so on failure or cancellation
		// the image stays empty, no fade runs and the caller's listener is never attached.
		ImageLoader.getInstance().displayImage(bannerItem.background, imageView, (DisplayImageOptions) null, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String url, View view) {

			}
			@Override
			public void onLoadingFailed(String url, View view, FailReason failReason) {

			}

			@Override
			public void onLoadingComplete(String url, View view, Bitmap bitmap) {
				imageView.setImageBitmap(bitmap);

				// ViewPropertyAnimator.withLayer exists from API 16, so older devices run the same
				// fade without a hardware layer; the fade targets this whole view and lasts 2000
				// ms when animated, 0 ms otherwise.
				if (Build.VERSION.SDK_INT >= 16) {
					animate().alpha(1.0f).withLayer().setDuration(animated ? 2000 : 0).setListener(listener);
				} else {
					animate().alpha(1.0f).setDuration(animated ? 2000 : 0).setListener(listener);
				}
			}

			@Override
			public void onLoadingCancelled(String url, View view) {

			}
		});
	}

	private void setHeaderBannerText(HeaderBannerItem item) {
		// stylize text views, placed opposite to the button
		int gravity;
		// Text sits opposite the button: code 4 (bottom-left) puts the text top-right, and code 1
		// (top-center) puts it bottom-center; code 3, -1 and any other value center it.
		if (item.buttonGravity == 4) {
			gravity = Gravity.TOP | Gravity.RIGHT;
		} else if (item.buttonGravity == 0) {
			gravity = Gravity.BOTTOM | Gravity.RIGHT;
		} else if (item.buttonGravity == 6) {
			gravity = Gravity.TOP | Gravity.LEFT;
		} else if (item.buttonGravity == 2) {
			gravity = Gravity.BOTTOM | Gravity.LEFT;
		} else if (item.buttonGravity == 5) {
			gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		} else if (item.buttonGravity == 1) {
			gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		} else {
			gravity = Gravity.CENTER;
		}

		// Apply text styling
		styleTextView(titleView, item.title, item.titleColor, item.titleDisplay,
				gravity);
		styleTextView(subtitleView, item.subtitle, item.subtitleColor,
				item.subtitleDisplay, gravity);
		styleButton(buttonView, item.button, item.buttonColor,
				item.buttonTextColor, item.buttonGravity);

		// Reset view state
		subcontainer.clearAnimation();
	}

	private void styleButton(Button button, String buttonText, int color,
			int textColor, int buttonGravity) {

		// TextUtils.isEmpty treats both null and "" as having no link and hides the button; the
		// banner's link decides this, not the item.
		if (TextUtils.isEmpty(banner.link)) {
			button.setVisibility(View.GONE);
		} else {
			button.setVisibility(View.VISIBLE);
			button.setText(buttonText);
			button.setTextColor(textColor);

			float radius = DimensionUtils.dpToPixels(getContext(), 5);
			// RoundRectShape takes eight values, an x and a y radius for each of the four corners,
			// here all 5 dp.
			float radiusArray[] = new float[] { radius, radius, radius, radius,
					radius, radius, radius, radius };

			ShapeDrawable defaultShapeDrawable = new ShapeDrawable();
			defaultShapeDrawable.setShape(new RoundRectShape(radiusArray, null,
					null));
			defaultShapeDrawable.getPaint().setColor(color);

			ShapeDrawable clickedShapeDrawable = new ShapeDrawable();
			clickedShapeDrawable.setShape(new RoundRectShape(radiusArray, null,
					null));
			// Pure black cannot get any darker, so its pressed shade is lightened instead.
			int pressedColor = color == Color.BLACK ? DimensionUtils
					.lighten(color) : DimensionUtils.darken(color);
			clickedShapeDrawable.getPaint().setColor(pressedColor);

			StateListDrawable stateDrawable = new StateListDrawable();
			// StateListDrawable uses the first entry that matches, so the pressed state must be
			// added before WILD_CARD, which matches every state.
			stateDrawable.addState(new int[] { android.R.attr.state_pressed },
					clickedShapeDrawable);
			stateDrawable.addState(StateSet.WILD_CARD, defaultShapeDrawable);
			DimensionUtils.setBackgroundCompat(button, stateDrawable);

			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) button
					.getLayoutParams();

			// Position codes map to FrameLayout gravities: 0 to 2 along the top, 3 centered, 4 to
			// 6 along the bottom; -1 or any other value falls through to bottom-right.
			if (buttonGravity == 0 || buttonGravity == 1
					|| buttonGravity == 2 /** top */
			) {
				if (buttonGravity == 0) {
					/** left */
					params.gravity = Gravity.TOP | Gravity.LEFT;
				} else if (buttonGravity == 1) {
					/** center */
					params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
				} else {
					/** right */
					params.gravity = Gravity.TOP | Gravity.RIGHT;
				}
			} else if (buttonGravity == 3) {
				params.gravity = Gravity.CENTER;

			} else if (buttonGravity == 4 || buttonGravity == 5
					|| buttonGravity == 6) {
				if (buttonGravity == 4) {
					/** left */
					params.gravity = Gravity.BOTTOM | Gravity.LEFT;
				} else if (buttonGravity == 5) {
					/** center */
					params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
				} else {
					/** right */
					params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
				}

			} else {
				params.gravity = Gravity.BOTTOM | Gravity.RIGHT;// default
			}

			// Sets 10 dp of horizontal padding and zeroes the vertical padding.
			button.setPadding((int) DimensionUtils.dpToPixels(getContext(), 10), 0,
					(int) DimensionUtils.dpToPixels(getContext(), 10), 0);

			button.setOnClickListener(this);
			// Setting the changed params back makes the new gravity take effect on the next
			// layout.
			button.setLayoutParams(params);
		}
	}

	private static void styleTextView(TextView view, String text, int color,
			boolean display, int gravity) {
		if (display) {
			// The cast requires the text view's parent to be a LinearLayout, and the gravity
			// positions the view within that parent.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view
					.getLayoutParams();
			params.gravity = gravity;
			view.setLayoutParams(params);

			view.setText(text);
			view.setTextColor(color);
			view.setVisibility(View.VISIBLE);
		} else {
			// A hidden view keeps its previous text and colour, since only its visibility changes.
			view.setVisibility(View.GONE);
		}
	}

	public void setListener(ButtonClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
        // Clicks that arrive before a banner is set, or with no listener registered, are ignored.
        if (listener != null && banner != null) {
            listener.onButtonClicked(banner.link);
        }
	}

	/**
	 * Implemented by the banner's host to act on the link of the tapped banner.
	 */
	public interface ButtonClickListener {
		public void onButtonClicked(String link);
	}
}
