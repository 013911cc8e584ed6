/*
 * Applies and looks up the reader background. A lazily created singleton caches two lists of
 * resource ids read from arrays: the selectable backgrounds and those to be tiled. applyBackground
 * loads the drawable stored in AppPreferences and sets it on a view, tiling it when it is listed.
 * getBackgroundColorHex maps the stored background to a color through its position in the
 * backgrounds array. The orientation is also set from the lock preferences.
 */
package unnamed;

import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import java.util.List;

public final class ReaderBackground {
	private static ReaderBackground instance;
	
	private List<Integer> colors = null;
	private List<Integer> repeatedColors = null;

	public final boolean isRepeated(Context context, int colorResId) {
		return getRepeatedColors(context).contains(colorResId);
	}

	public final static ReaderBackground getInstance() {
		if (instance == null)
		{
			synchronized (BookManager.class)
			{
				if (instance == null)
					instance = new ReaderBackground();
			}
		}
		return instance;
	}
	
	/**
	 * Read on the first call and cached in the singleton from then on; later contexts are not
	 * consulted.
	 */
	public final List<Integer> getColors(Context context) {
		if (colors == null)
			colors = DimensionUtils.getResourceIds(context, R.array.readerBackgrounds);
		
		return colors;
	}
	
	private List<Integer> getRepeatedColors(Context context) {
		if (repeatedColors == null)
			repeatedColors = DimensionUtils.getResourceIds(context, R.array.readerBackgroundsRepeated);
		
		return repeatedColors;
	}

	public static void applyBackground(View view, Context context) {
		int backgroundResId = new AppPreferences(context).getReaderBackgroundResId();
		try {
            Drawable backgroundDrawable = ResourcesCompat.getDrawable(context.getResources(), backgroundResId, context.getTheme());

			getInstance().setViewBackground(view, backgroundDrawable, backgroundResId);
		} catch (Exception e) {
			// fall back to the default background
			final int defaultResId = R.drawable.background_reader;
			// The default is stored first, so later calls load it directly instead of failing
			// again on the same id.
			new AppPreferences(context).setReaderBackgroundResId(defaultResId);
			backgroundResId = new AppPreferences(context).getReaderBackgroundResId();
			Drawable backgroundDrawable = ResourcesCompat.getDrawable(context.getResources(), backgroundResId, context.getTheme());
			getInstance().setViewBackground(view, backgroundDrawable, backgroundResId);
		}
	}

	private void setViewBackground(View view, Drawable background, int backgroundResId) {
		// Only bitmap drawables can tile; other drawables in the tiled list are set unchanged.
		if (background instanceof BitmapDrawable && isRepeated(view.getContext(), backgroundResId)) {
			((BitmapDrawable) background).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		}
		
		// setBackground exists from API 16; older versions use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(background);
		} else {
			view.setBackgroundDrawable(background);
		}
	}
	

	public static String getBackgroundColorHex(Context context, boolean isEpub) {
		String retColor;
		int displayMode = new AppPreferences(context).getEpubDisplayMode();
		
		// display mode 1 is the night mode
		if (context.getResources().getBoolean(R.bool.reader_support_background_selection) && displayMode != 1) {
			int backgroundResId = new AppPreferences(context).getReaderBackgroundResId();
			ReaderBackground backgroundHelper = getInstance();
			List<Integer> colors = backgroundHelper.getColors(context);
			// readerBackgroundColors is indexed in parallel with readerBackgrounds. A stored id at
			// position 2 takes the third color, and an id not in the list falls back to the first
			// color.
			int index = colors.indexOf(backgroundResId);
			if (index < 0)
				index = 0;
			TypedArray backgroundColors = context.getResources().obtainTypedArray(R.array.readerBackgroundColors);
			retColor = DimensionUtils.toHexColor(backgroundColors.getColor(index, 0));
			// A TypedArray must be recycled once its values are read.
			backgroundColors.recycle();
		} else {
			// Night mode, or builds without background selection, use the fixed colors below.
			retColor = DimensionUtils.toHexColor(getBackgroundColor(context, isEpub));
		}
		return retColor;
	}
	
	public static int getBackgroundColor(Context context, boolean isEpub) {
		int retColor;
		
		if (isEpub) {
			int displayMode = new AppPreferences(context).getEpubDisplayMode();
			// Display modes 0 and 1 have their own colors and any other value takes the sepia
			// color; PDFs use one color.
			if (displayMode == 0)
				retColor = ContextCompat.getColor(context, R.color.epubFluidWindowBackground);
			else if (displayMode == 1)
				retColor = ContextCompat.getColor(context, R.color.epubFluidWindowBackgroundNightmode);
			else
				retColor = ContextCompat.getColor(context, R.color.epubFluidWindowBackgroundSepia);
		} else
			retColor = ContextCompat.getColor(context, R.color.pdfDefaultBackgroundColor);
		return retColor;
	}

	public static void saveBackground(Activity activity, int backgroundResId) {
		new AppPreferences(activity).setReaderBackgroundResId(backgroundResId);
	}
	
	public static void applyOrientationLock(Activity activity) {
		// Without the orientation-lock resource flag, the requested orientation is left as it is.
		if (activity.getResources().getBoolean(R.bool.reader_support_setting_orientation_lock)) {
			AppPreferences tmpSettings = new AppPreferences(activity);
			if (tmpSettings.isOrientationLocked()) {
				// A lock that is not portrait means sensor landscape; an unlocked setting restores
				// the unspecified orientation.
				if (!tmpSettings.isOrientationLockedPortrait())
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); 
				else
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT); 
			} else {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		}
	}
}
