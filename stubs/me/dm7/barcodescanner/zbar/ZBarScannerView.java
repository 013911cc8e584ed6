// Stand-in for the ZBar camera scanner view (me.dm7 barcodescanner). The scanner needs a camera
// device and ZBar's native decoder, which can't be had here; this lets the app's code run. It shows
// no camera preview and decodes nothing, so it never calls the ResultHandler itself: a result reaches
// the handler when it is handed one (handleResult), as the camera would hand it.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.List;

import unnamed.BarcodeFormats;
import unnamed.ScanResult;

public class ZBarScannerView extends FrameLayout
{
    public ZBarScannerView(Context context)
    {
        super(context);
    }

    public ZBarScannerView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }

    public void setFormats(List<BarcodeFormats> formats)
    {
    }

    /** The handler the camera's results go to: without a camera none come. */
    public void setResultHandler(ResultHandler resultHandler)
    {
    }

    /** Starts the camera with the given index: there is none. */
    public void a(int cameraId)
    {
    }

    /** Stops the camera. */
    public void a()
    {
    }

    public void setFlash(boolean flash)
    {
    }

    public interface ResultHandler
    {
        void handleResult(ScanResult result);
    }
}
