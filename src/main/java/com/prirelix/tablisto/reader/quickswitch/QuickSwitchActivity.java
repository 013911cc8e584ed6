/*
 * A full-screen activity that lists the user's licensed documents as title-and-cover items and
 * returns the chosen license id as its result. A bitmap handed in through the static
 * setTransitionBitmap before launch is placed in a background image that slides in on create. The
 * reverse slide plays on close, and the activity finishes when it ends. Choosing an item, pressing
 * back or touching outside an item all close the activity, and onDestroy recycles the static
 * bitmap.
 */
package com.prirelix.tablisto.reader.quickswitch;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.prirelix.tablisto.classes.model.License;

import java.util.List;

import unnamed.AppConfig;
import unnamed.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.LicenseManager;
import unnamed.AccountManager;
import unnamed.ViewAnimations;

/** @noinspection NullableProblems, ConstantConditions*/
public class QuickSwitchActivity extends Activity {

    public static final byte[] encoded = new byte[]{101, 87, 86, 115, 98, 71, 57, 51, 98, 87, 108, 117, 10};

    private ImageLoader imageLoader;
    /**
     * Static so it can be set before the activity exists; it is shared by all instances and
     * cleared in onDestroy.
     */
    private static Bitmap transitionBitmap;
    /**
     * Guards closeWithAnimation so that repeated taps or back presses start only one close.
     */
    private boolean closing = false;

    /**
     * Set only when a transition bitmap was present; without it, closing finishes at once.
     */
    Animation closeAnimation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppConfig.initialize(this);
        super.onCreate(savedInstanceState);

        imageLoader = ImageLoader.getInstance();
        setContentView(R.layout.reader_quick_switch);
        populateLicenses();

        if (transitionBitmap != null) {
            final ImageView bottomBg = (ImageView)findViewById(R.id.bottom_bg);

            // The height is read from the layout params, so the layout needs a fixed height; match
            // or wrap constants would be read as negative numbers.
            int quickSwitchHeight = findViewById(R.id.quickHorizontalSV).getLayoutParams().height;
            Bitmap bitmap = Bitmap.createBitmap(transitionBitmap, 0, 0, transitionBitmap.getWidth(), transitionBitmap.getHeight());
            bottomBg.setImageBitmap(bitmap);
            bottomBg.setTranslationX(0);
            // The image is pushed down by that height, so a 200 px height puts it at y 200. The
            // close animation then runs from origin (0, 0) to (0, -200).
            bottomBg.setTranslationY(0 + quickSwitchHeight);
            final Point startOrigin = new Point(0, 0);
            Point endOrigin = new Point(0, 0 - quickSwitchHeight);
            ViewAnimations.animateFadeSlide(bottomBg, endOrigin, startOrigin);

            closeAnimation = ViewAnimations.createSlideAnimation(startOrigin, endOrigin);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void populateLicenses() {

        TableRow tableRow = (TableRow) findViewById(R.id.quickTableRow);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        // The numeric arguments are passed as they stand. Each returned license gets one inflated
        // item, added to the row in list order.
        List<License> licenses = LicenseManager.getInstance().getUserLicenses(5, 40, 45, AccountManager.getUser(this).getUid());
        for (final License license : licenses) {

            LinearLayout table = (LinearLayout) inflater.inflate(R.layout.reader_quick_switch_item, null);

            TextView title = (TextView) table.findViewById(R.id.quickItemText);
            ImageView cover = (ImageView) table.findViewById(R.id.quickItemCover);
            // A null title is shown as empty text.
            title.setText(license.getDocument().getTitle() != null ? license.getDocument().getTitle() : "");
            // The cover is loaded from a local file path built from the user and license ids.
            imageLoader.displayImage("file://" + AppConfig.getCoverPath(AccountManager.getUser(QuickSwitchActivity.this).getUid(), license.getUid()), cover);

            table.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent data = new Intent();
                    // The caller reads the chosen license from the LicenseUID extra of a RESULT_OK
                    // result.
                    data.putExtra("LicenseUID", license.getUid());
                    setResult(Activity.RESULT_OK, data);
                    closeWithAnimation();
                }
            });

            tableRow.addView(table);
        }
    }

    public static void setTransitionBitmap(Bitmap bitmap) {
        transitionBitmap = bitmap;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeWithAnimation();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch event that reaches the activity closes it.
        closeWithAnimation();
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static reference as well, so a later launch without a new bitmap skips the
        // slide-in and closes without animation.
        if (transitionBitmap != null) {
            transitionBitmap.recycle();
            transitionBitmap = null;
        }
    }

    public final void closeWithAnimation() {
        if (!closing) {
            closing = true;
            final ImageView bottomBg = (ImageView)findViewById(R.id.bottom_bg);
            // Makes the image fully opaque before the close slide starts.
            bottomBg.setAlpha(1f);

            Animation.AnimationListener animationListener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Drops the hardware layer, which is used only during the animation, before
                    // finishing.
                    bottomBg.setLayerType(View.LAYER_TYPE_NONE, null);
                    QuickSwitchActivity.this.finish();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            };

            if (closeAnimation != null) {
                closeAnimation.setAnimationListener(animationListener);
                // A hardware layer is used for the slide only where the config reports Jelly Bean
                // support.
                if (AppConfig.supportsJellyBean()) {
                    bottomBg.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }
                bottomBg.clearAnimation();
                bottomBg.startAnimation(closeAnimation);
            } else {
                finish();
            }
        }
    }

}
