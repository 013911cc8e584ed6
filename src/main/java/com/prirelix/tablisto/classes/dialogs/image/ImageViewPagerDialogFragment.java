/*
 * Shows a full-screen dialog that pages through a list of image URLs, each page being a
 * TouchImageView filled through the shared ImageLoader instance. newInstance stores the URL list
 * and the start index in the fragment arguments, and onCreateView reads them back, builds an
 * ImagePagerAdapter over the list and jumps to the start page only when there is no saved state.
 * The adapter creates one view per page when the pager asks for it and removes that same view in
 * destroyItem, and the pager matches views to pages by identity. show ignores a call when a
 * fragment with the same tag is already registered.
 */
package com.prirelix.tablisto.classes.dialogs.image;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;

import com.prirelix.tablisto.classes.dialogs.YMDialogFragment;

import java.util.ArrayList;
import java.util.List;

import unnamed.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import unnamed.ManualLauncher;

/**
 * DialogFragment to show a zoomable, scrollable ViewPager with different images. <br>
 * 
 */
public class ImageViewPagerDialogFragment extends YMDialogFragment {
    
    /** The pager. */
    private ViewPager pager;
    
    /* (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#show(android.support.v4.app.FragmentManager, java.lang.String)
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        // A call made while a fragment with this tag is already known to the manager does nothing,
        // so repeated calls with one tag do not stack a second copy of the dialog.
        if (manager.findFragmentByTag(tag) == null) {
            super.show(manager, tag);
        }
    }
    
    /**
     * On attach.
     *
     * @param activity the activity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    
    /**
     * Creates a new instance of this Fragment.
     *
     * @param images List of image urls
     * @param position the current position
     * @return ImageViewPagerDialogFragment
     */
    public static ImageViewPagerDialogFragment newInstance(ArrayList<String> images, int position) {
        ImageViewPagerDialogFragment frag = new ImageViewPagerDialogFragment();
        Bundle args = new Bundle();
        // These two keys must match the ones read in onCreateView; a missing start position falls
        // back to -1 there.
        args.putStringArrayList("image_urls", images);
        args.putInt("start_position", position);
        frag.setArguments(args);

        return frag;
    }
    
    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Dialog_Fullscreen_Grow);
    }
    
    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ArrayList<String> imageUrls = getArguments().getStringArrayList("image_urls");
        // startPosition stays -1 when the fragment is recreated from saved state, so a recreated
        // dialog is not pushed back to the page it was first opened on.
        int startPosition = -1;
        if ( savedInstanceState == null)
            startPosition = getArguments().getInt("start_position", -1);

        ViewGroup rootView = (ViewGroup) (inflater.inflate(R.layout.dialog_image_viewpager, container, false));
        Button closeButton = (Button) rootView.findViewById(R.id.button_close);
        pager = (ViewPager) rootView.findViewById(R.id.pager);
        ImagePagerAdapter adapter = new ImagePagerAdapter(imageUrls);
        pager.setAdapter(adapter );
        // Only positions above 0 need a jump, because 0 is already the pager's first item and -1
        // means no jump; for position 3 the posted task calls setCurrentItem(3, false), switching
        // without a scroll animation.
        if ( startPosition > 0){
            final int position = startPosition;
            pager.post(new Runnable() {
                @Override public final void run() {
                    // The task runs later on the view's message queue, so isAdded skips the jump
                    // if the fragment was removed in the meantime.
                    if (isAdded())
                        pager.setCurrentItem(position, false);
                }
            });
        }
        
        closeButton.setOnClickListener(new OnClickListener() {
            @Override public final void onClick(View v) {
                dismiss();
            }
        });

        // getDialog returns null when the fragment is used as an embedded view rather than a
        // dialog, and then the window settings are skipped; otherwise the window is made full
        // screen and touching outside the dialog cancels it.
        Dialog dlg = getDialog();
        if (dlg != null) {
            dlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dlg.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            dlg.setCanceledOnTouchOutside(true);
        }

        return rootView;
    }
    
    /**
     * The Class ImagePagerAdapter.<br>
     * 
     */
    static final class ImagePagerAdapter extends PagerAdapter {
        
        /** The urls. */
        private List<String> urls = new ArrayList<String>();

        /* (non-Javadoc)
         * @see android.support.v4.view.PagerAdapter#instantiateItem(android.view.ViewGroup, int)
         */
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The page object handed to the pager is the view itself, which is why
            // isViewFromObject can compare by reference.
            return createImageView(container, position);
        }

        /**
         * Instantiates a new image pager adapter.
         *
         * @param urls the list of image urls
         */
        public ImagePagerAdapter(List<String> urls) {
            this.urls = urls;
        }

        /* (non-Javadoc)
         * @see android.support.v4.view.PagerAdapter#getCount()
         */
        @Override
        public final int getCount() {
            // An empty URL list yields zero pages, so the pager shows nothing.
            return urls.size();
        }

        /**
         * Creates the image view.
         *
         * @param container the container
         * @param position the position
         * @return View
         */
        private View createImageView( final ViewGroup container, int position) {
            TouchImageView imageView = new TouchImageView(container.getContext() );
            // This addView overload takes width and height; -1 is LayoutParams.MATCH_PARENT, so
            // each image fills the page, and index is not given so the view is appended.
            container.addView(imageView, -1, -1 );
            ImageLoader.getInstance().displayImage(urls.get(position), imageView, new ImageLoadingListener() {
                @Override public final void onLoadingStarted(String imageUri, View view) {
                    // The image stays hidden while loading and becomes visible only in
                    // onLoadingComplete; after a failure or a cancel it stays hidden.
                    view.setVisibility(View.GONE);
                }
                @Override public final void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // The error snackbar is anchored on the pager container, because the image
                    // view itself is hidden at this point.
                    ManualLauncher.showSnackbarShort(container, R.string.message_error_image);
                }
                @Override public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    view.setVisibility(View.VISIBLE);
                }
                @Override public final void onLoadingCancelled(String imageUri, View view) { }
            });
            return imageView;
        }

        /* (non-Javadoc)
         * @see android.support.v4.view.PagerAdapter#destroyItem(android.view.ViewGroup, int, java.lang.Object)
         */
        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // Removes exactly the view that createImageView added for this page, keeping the
            // container free of pages the pager has dropped.
            container.removeView((View) object);
        }

        /* (non-Javadoc)
         * @see android.support.v4.view.PagerAdapter#isViewFromObject(android.view.View, java.lang.Object)
         */
        @Override
        public final boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the added view and not a
            // separate key.
            return view == object;
        }
    }

}
