package unnamed;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

/**
 * Blurr3d efekt na bilde.
 * 
 */

public class BlurImage {

	private static final String TAG = BlurImage.class.getSimpleName();

	/**
	 * Creates a BlurBuilder for the given context.
	 *
	 * @return an BlurBuilder instance.
	 */
	public static BlurBuilder with(Context context) {

		return new BlurBuilder(context);
	}

	/**
	 * Collects blur options, then hands them to a BlurRequest through load.
	 */
	public static final class BlurBuilder {

		private Context context;

		private BlurOptions options;
		private BlurRequest.Callback2 callback;
		private int fadeDuration = 300;
		private boolean async;
		private View view;

		public BlurBuilder(Context context) {
			this.context = context;
			view = new View(context);
			view.setTag(TAG);
			options = new BlurOptions();
		}

		/**
		 * Sets the blur radius to 25.
		 */
		public BlurBuilder setRadius() {

			// Fixed at 25 and 6. Both setters take no argument.
			options.radius = 25;
			return this;
		}

		/**
		 * Sets the sampling to 6.
		 */
		public BlurBuilder setSampling() {
			options.sampling = 6;
			return this;
		}

		/**
		 * Generate the final BlurRequest instance. We can start an execution for it afterwards.
		 *
		 * @return an BlurRequest used to call BlurRequest.into()
		 */
		public BlurRequest load(View view) {
			return new BlurRequest(context, view, options, async, callback);
		}

	}

	public static final class BlurRequest {

		private Context context;
		private View target;
		private boolean async;
		Callback2 callback;
		private BlurOptions options;

		/**
		 * Construct a new instance of BlurRequest
		 *
		 */
		public BlurRequest(Context context, View target, BlurOptions options, boolean async, Callback2 callback) {

			this.context = context;
			this.target = target;
			this.options = options;
			this.async = async;
			this.callback = callback;
		}

		/**
		 * Execute an BlurRequest.
		 *
		 */
		public void into(final ImageView imageView) {

			// The target must already be measured, otherwise width and height are 0.
			options.width = target.getMeasuredWidth();
			options.height = target.getMeasuredHeight();

			// async is false unless the request is built with true, and then the blur runs on the
			// calling thread.
			if (async) {
				BlurTask task = new BlurTask(target, options, new BlurTask.Callback() {
					@Override
					public void onBlurred(BitmapDrawable bitmapDrawable) {
						// With a callback set, the async result is not applied to the image view.
						if (callback == null) {
							imageView.setImageDrawable(bitmapDrawable);
						}
					}
				});
				task.execute();
			}
			else {
				BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), BlurUtils.blur(target,
						options));
				imageView.setImageDrawable(bitmapDrawable);
			}
		}

		public interface Callback2 {

		}

	}

}
