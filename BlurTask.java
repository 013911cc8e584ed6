package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;

/**
 * Blurs a view off the main thread: the view is drawn at once, the blur runs in the background
 * and the callback gets the result on the main thread.
 */
public final class BlurTask {

    public interface Callback {
        void onBlurred(BitmapDrawable bitmapDrawable);
    }

    private final Resources resources;
    private final BlurOptions options;
    private final Callback callback;
    private final Bitmap capture;

    public BlurTask(View target, BlurOptions options, Callback callback) {
        this.resources = target.getResources();
        this.options = options;
        this.callback = callback;
        this.capture = Bitmap.createBitmap(options.width, options.height, Bitmap.Config.ARGB_8888);
        target.draw(new Canvas(capture));
    }

    public void execute() {
        new AsyncTask<Void, Void, BitmapDrawable>() {
            @Override
            protected BitmapDrawable doInBackground(Void... params) {
                View captured = new View(null) {
                    @Override
                    public void draw(Canvas canvas) {
                        canvas.drawBitmap(capture, 0, 0, null);
                    }
                };
                return new BitmapDrawable(resources, BlurUtils.blur(captured, options));
            }

            @Override
            protected void onPostExecute(BitmapDrawable bitmapDrawable) {
                callback.onBlurred(bitmapDrawable);
            }
        }.execute();
    }
}
