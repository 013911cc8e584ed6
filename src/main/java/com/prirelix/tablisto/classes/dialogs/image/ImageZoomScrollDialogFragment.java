/*
 * Shows one image URL full screen in a zoomable TouchImageView with a progress bar and a close
 * button. When shown as a dialog, onCreateDialog builds the content from the layout and loads the
 * image, while onCreateView returns null; only when embedded does onCreateView inflate the layout
 * and load the image itself. Both paths read imageUrl and enableControls from the arguments set in
 * newInstance and assign parentLayout and progressBar before calling loadImage, which reads those
 * fields. Tapping the background or the close button dismisses it.
 */
package com.prirelix.tablisto.classes.dialogs.image;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;

import com.prirelix.tablisto.classes.dialogs.YMDialogFragment;

import unnamed.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import unnamed.ManualLauncher;

/**
 *  DialogFragment to show a zoomable, scrollable image.<br>
 * 
 */
public class ImageZoomScrollDialogFragment extends YMDialogFragment {
    
    /** The Constant TAG. */
    public static final String TAG = ImageZoomScrollDialogFragment.class.getSimpleName(); 

    /** The image url. */
    private String imageUrl;

    /** The progress bar. */
    private ProgressBar progressBar;

	/** The enable controls. */
	private boolean enableControls;

    /** The parent layout view. */
    private ViewGroup parentLayout;
    
    /* (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#show(android.support.v4.app.FragmentManager, java.lang.String)
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        // Ignores the call while a fragment with this tag is already known to the manager, so
        // repeated calls with one tag do not add a second dialog.
        if (manager.findFragmentByTag(tag) == null) {
            super.show(manager, tag);
        }
    }
    
    /**
     * Creates a new instance of this Fragment.
     *
     * @param imageUrl the image url
     * @return the image zoom scroll dialog fragment
     */
    public static ImageZoomScrollDialogFragment newInstance(String imageUrl) {
    	ImageZoomScrollDialogFragment frag = new ImageZoomScrollDialogFragment();
        Bundle args = new Bundle();
        args.putString("imageUrl", imageUrl);
        // Instances made here always have enableControls set to true, which makes the image view
        // visible before loading and allows the hint snackbar on first show.
        args.putBoolean("enableControls", true);
        frag.setArguments(args);

        return frag;
    }
    
    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When shown as a dialog, the content built in onCreateDialog is kept.
        if (getShowsDialog())
            return null;
        // These fields must be set before loadImage runs, since loadImage reads imageUrl and
        // enableControls from the fields and not from the arguments.
        this.imageUrl = getArguments().getString("imageUrl");
        this.enableControls = getArguments().getBoolean("enableControls");
        
        parentLayout = (ViewGroup)(inflater.inflate(R.layout.dialog_image_zoom_scroll, container, false));
        // progressBar must be assigned before loadImage, whose listener hides it when loading
        // ends.
        progressBar = (ProgressBar) parentLayout.findViewById(R.id.progress_bar);

        Button closeButton = (Button) parentLayout.findViewById(R.id.button_close);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override public final void onClick(View v) {
            	dismiss();
            }
        });
        
        loadImage(parentLayout);
        return parentLayout;
    }
    
    /* (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
     */
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        imageUrl = getArguments().getString("imageUrl");
        this.enableControls = getArguments().getBoolean("enableControls");
        
        // The content comes straight from the layout resource, so the views are looked up through
        // the dialog and not through an inflated root.
        Dialog dialog = new Dialog(getActivity(), R.style.Theme_Dialog_Grow);
        dialog.setContentView(R.layout.dialog_image_zoom_scroll);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // The lookup depends on the layout's root having the id mainLayout; if the id is missing,
        // the next line throws a NullPointerException.
        parentLayout = (ViewGroup)dialog.findViewById(R.id.mainLayout);
        progressBar = (ProgressBar)parentLayout.findViewById(R.id.progress_bar);
        
        loadImage(parentLayout);
        
        // Dismisses on a tap anywhere on the root layout, in addition to cancel on outside touch.
        parentLayout.setOnClickListener(new OnClickListener() {
			@Override public final void onClick(View v) {
	        	dismiss();
	        }
		});

        parentLayout.findViewById(R.id.button_close).setOnClickListener(new OnClickListener() {
            @Override public final void onClick(View v) {
            	dismiss();
            }
        });
        
        // The hint snackbar appears only on first creation, not when the dialog is rebuilt from
        // saved state, and only when controls are enabled.
        if ( savedInstanceState == null && enableControls )
        	ManualLauncher.showSnackbar(parentLayout, R.string.dialog_zoom_scroll_toast);
        
        return dialog;
    }
    
    /**
     * Loads the image.
     *
     * @param rootView the root view
     */
    private void loadImage(final ViewGroup rootView) {
    	// The layout must contain a TouchImageView with id image_zoom, since the result is cast to
    	// it.
    	TouchImageView imageView  = (TouchImageView) rootView.findViewById(R.id.image_zoom);
    	// Without controls the view keeps the visibility set in the layout until onLoadingComplete
    	// makes it visible.
    	if (enableControls )
    		imageView.setVisibility(View.VISIBLE);
    	// The progress bar stays visible until loading completes or fails; onLoadingCancelled
    	// leaves it showing.
    	progressBar.setVisibility(View.VISIBLE);
        ImageLoader.getInstance().displayImage(imageUrl, imageView, new ImageLoadingListener() {
            @Override public final void onLoadingStarted(String imageUri, View view) {
                // The image is hidden while it loads, so only the progress bar shows until
                // onLoadingComplete or a failure.
                view.setVisibility(View.GONE);
            }
            @Override public final void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                progressBar.setVisibility(View.GONE);
                ManualLauncher.showSnackbarShort(rootView, R.string.message_error_image);
            }
            @Override public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            	// The progress bar is hidden once loading ends.
            	progressBar.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }
            @Override public final void onLoadingCancelled(String imageUri, View view) { }
        });
    }
}
