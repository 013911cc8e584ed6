// Stand-in for the ZBar camera scanner's Result (me.dm7 barcodescanner). The scanner needs a camera
// device and ZBar's native decoder, which can't be had here; this lets the app's code run. A result
// is handed to the scanner's ResultHandler as the camera would hand it.
package unnamed;

public final class ScanResult
{
    /** the decoded text */
    public String contents;
}
